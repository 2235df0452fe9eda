package blackboard.collab.persist;

import blackboard.collab.data.CollabTool;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.sql.Connection;
import java.util.List;


/**
 * Loader for collaboration tools.
 */
public interface CollabToolDbLoader extends Loader
{
  public static final String TYPE = "CollabToolDbLoader";
  public static final DbLoaderFactory<CollabToolDbLoader> Default = DbLoaderFactory.newInstance( CollabToolDbLoader.class, TYPE );

  public CollabTool loadById( Id toolId ) throws KeyNotFoundException, PersistenceException;

  public CollabTool loadById( Id toolId, Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * Declared to throw KeyNotFoundException as well as PersistenceException, so callers handle it
   * as for loadById.
   */
  public List<CollabTool> loadByContainerId( Id containerId ) throws KeyNotFoundException, PersistenceException;

  public List<CollabTool> loadByContainerId( Id containerId, Connection con ) throws KeyNotFoundException, PersistenceException;
}
