package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.PortalViewer;

import java.sql.Connection;

/**
 * Loader for PortalViewer records. A viewer can be looked up by its own id or by a user id.
 */
public interface PortalViewerDbLoader extends Loader
{
  /**
   * Type key. It must match the factory name below.
   */
  public static final String TYPE = "PortalViewerDbLoader";

  /**
   * Shared loader factory, registered under the same string as TYPE.
   */
  public static final DbLoaderFactory<PortalViewerDbLoader> Default = DbLoaderFactory.newInstance(PortalViewerDbLoader.class,
      "PortalViewerDbLoader");

  /**
   *
   * @param paramId Id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return PortalViewer
   */
  public PortalViewer loadById(Id paramId)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @param paramConnection Connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return PortalViewer
   */
  public PortalViewer loadById(Id paramId, Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return PortalViewer
   */
  public PortalViewer loadByUserId(Id paramId)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @param paramConnection Connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return PortalViewer
   */
  public PortalViewer loadByUserId(Id paramId, Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;
}
