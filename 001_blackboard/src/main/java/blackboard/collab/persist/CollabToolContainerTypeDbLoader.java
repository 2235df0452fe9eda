package blackboard.collab.persist;

import blackboard.collab.data.CollabToolContainerType;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.sql.Connection;


/**
 * Loader for the kinds of container (e.g. course, group) collaboration tools live in.
 */
public interface CollabToolContainerTypeDbLoader extends Loader
{
  public static final String TYPE = "CollabToolContainerTypeDbLoader";
  /**
   * Default is built from this interface and TYPE, so renaming either changes what the shared
   * factory is created with.
   */
  public static final DbLoaderFactory<CollabToolContainerTypeDbLoader> Default = DbLoaderFactory.newInstance( CollabToolContainerTypeDbLoader.class, TYPE );

  public CollabToolContainerType loadById( Id containerId ) throws KeyNotFoundException, PersistenceException;

  /**
   * Each lookup has a twin that takes a Connection, so it can run on a connection the caller
   * already holds.
   */
  public CollabToolContainerType loadById( Id containerId, Connection con ) throws KeyNotFoundException, PersistenceException;

  public CollabToolContainerType loadByName( String name ) throws KeyNotFoundException, PersistenceException;

  public CollabToolContainerType loadByName( String name, Connection con ) throws KeyNotFoundException, PersistenceException;
}
