package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Persister for per-course registry entries; every operation also has a Connection overload.
 */
public interface CourseRegistryEntryDbPersister extends Persister
{
  /**
   * Lookup name used by Default.
   */
  public static final String TYPE = "CourseRegistryEntryDbPersister";

  /**
   * Factory for the configured implementation registered under TYPE.
   */
  public static final DbPersisterFactory<CourseRegistryEntryDbPersister> Default = DbPersisterFactory.newInstance(CourseRegistryEntryDbPersister.class, TYPE);

  /**
   * Persist an entry in the course registry.
   * 
   * @param RegistryEntry
   *          the entry
   * @throws ValidationException
   *           if there are validation errors
   * @throws PersistenceException
   *           if there are errors accessing the database
   * 
   * @see ValidationException
   */
  void persist(CourseRegistryEntry RegistryEntry) throws ValidationException, PersistenceException;

  /**
   * Same as persist above, but runs on the given connection.
   */
  void persist(CourseRegistryEntry RegistryEntry, Connection connection) throws ValidationException,
      PersistenceException;

  /**
   * Deletes a registry entry specified by id.
   * 
   * @param id
   *          the id
   * @throws KeyNotFoundException
   *           if the id is not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * 
   * @see KeyNotFoundException
   */
  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as deleteById above, but runs on the given connection.
   */
  void deleteById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes a registry entry specified by key and course id.
   * 
   * @param key
   * @throws KeyNotFoundException
   *           if the key is not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * 
   * @see KeyNotFoundException
   */
  void deleteByKeyAndCourseId(String key, Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as deleteByKeyAndCourseId above, but runs on the given connection.
   */
  void deleteByKeyAndCourseId(String key, Id courseId, Connection connection) throws KeyNotFoundException,
      PersistenceException;

}
