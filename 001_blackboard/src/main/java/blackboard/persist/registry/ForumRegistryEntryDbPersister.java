package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Persister for forum registry entries; the forum is identified by a String here, not an Id.
 */
public interface ForumRegistryEntryDbPersister
  extends Persister
{

  /**
   * Lookup name used by Default.
   */
  public static final String TYPE = "ForumRegistryEntryDbPersister";

  /**
   * Factory for the configured implementation registered under TYPE.
   */
  public static final DbPersisterFactory<ForumRegistryEntryDbPersister> Default = DbPersisterFactory.newInstance(ForumRegistryEntryDbPersister.class, TYPE);

  /**
   * Persist an entry in the forum registry.
   * 
   * @param RegistryEntry
   *          the entry
   * @throws ValidationException
   *           if there are validation errors
   * @throws PersistenceException
   *           if there are errors accessing the database
   * @see ValidationException
   */
  void persist(ForumRegistryEntry RegistryEntry)
      throws ValidationException, PersistenceException;

  /**
   * Same as persist above, but runs on the given connection.
   */
  void persist(ForumRegistryEntry RegistryEntry, Connection connection)
      throws ValidationException, PersistenceException;

  /**
   * Deletes a registry entry specified by id.
   * 
   * @param id
   *          the id
   * @throws KeyNotFoundException
   *           if the id is not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * @see KeyNotFoundException
   */
  void deleteById(Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Same as deleteById above, but runs on the given connection.
   */
  void deleteById(Id id, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes a registry entry specified by key and forum Id.
   * 
   * @param key
   * @throws KeyNotFoundException
   *           if the key is not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * @see KeyNotFoundException
   */
  void deleteByKeyAndForumId(String key, String forumId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Same as deleteByKeyAndForumId above, but runs on the given connection.
   */
  void deleteByKeyAndForumId(String key, String forumId, Connection connection)
      throws KeyNotFoundException, PersistenceException;

}
