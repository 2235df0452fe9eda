package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.PortalExtraInfo;

import java.sql.Connection;

/**
 * Loader for PortalExtraInfo records. Records can be found by their own id or by a composite of
 * two ids, optionally narrowed by a string.
 */
public interface PortalExtraInfoDbLoader extends Loader
{
  /**
   * Type key. It must match the name registered with the factory below.
   */
  public static final String TYPE = "PortalExtraInfoDbLoader";

  /**
   * Shared loader factory, registered under the same string as TYPE.
   */
  public static final DbLoaderFactory<PortalExtraInfoDbLoader> Default = DbLoaderFactory.newInstance(PortalExtraInfoDbLoader.class,
      "PortalExtraInfoDbLoader");

  /**
   *
   * @param paramId Id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return PortalExtraInfo
   */
  public PortalExtraInfo loadById(Id paramId)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @param paramConnection Connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return PortalExtraInfo
   */
  public PortalExtraInfo loadById(Id paramId, Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId0 Id
   * @param paramId1 Id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return PortalExtraInfo
   */
  public PortalExtraInfo loadByCompositeId(Id paramId0, Id paramId1)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId0 Id
   * @param paramId1 Id
   * @param paramConnection Connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return PortalExtraInfo
   */
  public PortalExtraInfo loadByCompositeId(Id paramId0, Id paramId1,
      Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId0 Id
   * @param paramId1 Id
   * @param paramString String
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return PortalExtraInfo
   */
  public PortalExtraInfo loadByCompositeId(Id paramId0, Id paramId1, String paramString)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId0 Id
   * @param paramId1 Id
   * @param paramString String
   * @param paramConnection Connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return PortalExtraInfo
   */
  public PortalExtraInfo loadByCompositeId(Id paramId0, Id paramId1, String paramString,
      Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;
}
