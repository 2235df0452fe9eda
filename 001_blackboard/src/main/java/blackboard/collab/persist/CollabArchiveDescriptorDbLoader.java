package blackboard.collab.persist;

import blackboard.collab.data.CollabArchiveDescriptor;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.util.List;


/**
 * Loader for the archives (recordings) of collaboration sessions.
 */
public interface CollabArchiveDescriptorDbLoader extends Loader
{
  public static final String TYPE = "CollabArchiveDescriptorDbLoader";
  /**
   * Factory for this interface, created with TYPE as its name.
   */
  public static final DbLoaderFactory<CollabArchiveDescriptorDbLoader> Default = DbLoaderFactory.newInstance( CollabArchiveDescriptorDbLoader.class, TYPE );

  /**
   * Loads a single archive by its own id.
   */
  public CollabArchiveDescriptor loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  /**
   * @return the archives recorded in the session
   */
  public List<CollabArchiveDescriptor> loadBySessionId( Id sessionId ) throws KeyNotFoundException, PersistenceException;
}
