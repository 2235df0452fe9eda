package blackboard.persist.registry;

import blackboard.data.registry.CourseRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for per-course registry entries; unlike its siblings it exposes Default as a nested
 * class, not a factory field.
 */
public interface CourseRegistryEntryDbLoader
  extends Loader
{

  /**
   * Name passed to the persistence manager by Default.getInstance().
   */
  public static final String TYPE = "CourseRegistryEntryDbLoader";

  /**
   * Load course registry entry by Id.
   * 
   * @param the
   *          Id
   * @return the CourseRegistryEntry object
   * @throws KeyNotFoundException
   *           if the Id is not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * 
   * @see CourseRegistryEntry#getId()
   * @see KeyNotFoundException
   */
  CourseRegistryEntry loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Load course registry entry by Id.
   * 
   * @param the
   *          Id
   * @param connection
   *          Connection to use
   * @return the CourseRegistryEntry object
   * @throws KeyNotFoundException
   *           if the Id is not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * 
   * @see CourseRegistryEntry#getId()
   * @see KeyNotFoundException
   */
  CourseRegistryEntry loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Load a course registry entry by courseId and given key string.
   * 
   * @param key
   *          the key
   * @param courseId
   *          the course id
   * @return an CourseRegistryEntry object
   * @throws KeyNotFoundException
   *           if the key is not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * 
   * @see CourseRegistryEntry#getKey()
   * @see KeyNotFoundException
   */
  CourseRegistryEntry loadByKeyAndCourseId(String key, Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Same lookup as above, but runs on the given connection.
   */
  CourseRegistryEntry loadByKeyAndCourseId(String key, Id courseId, Connection connection) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Load course registry entries by any key string from the given keys and given course id.
   * 
   * @param keys
   *          string list of keys to search on
   * @param courseId
   *          the course id
   * @return a result List of CourseRegistryEntry objects
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * 
   */
  List<CourseRegistryEntry> loadByKeysAndCourseId(String[] keys, Id courseId) throws PersistenceException;

  /**
   * Same multi-key lookup, but runs on the given connection; entries match any of the given keys.
   */
  List<CourseRegistryEntry> loadByKeysAndCourseId(String[] keys, Id courseId, Connection connection)
      throws PersistenceException;

  /**
   * Load course registry for a given course as a Registry object
   * 
   * @param courseId
   *          the course id
   * @return the Registry object
   * @throws KeyNotFoundException
   *           if the course id not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * 
   * @see CourseRegistryEntry#getCourseId()
   * @see KeyNotFoundException
   */
  Registry loadRegistryByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as loadRegistryByCourseId above, but runs on the given connection.
   */
  Registry loadRegistryByCourseId(Id courseId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * The default Loader.
   * 
   */
  public final static class Default
  {
    /**
     * Resolves the loader from the database persistence manager on every call; the cast assumes
     * the implementation registered under TYPE implements this interface.
     */
    public static CourseRegistryEntryDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (CourseRegistryEntryDbLoader) pm.getLoader(TYPE);
    }
  }
}
