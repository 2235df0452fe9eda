package blackboard.persist.registry;

import blackboard.data.registry.Registry;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.sql.Connection;
import java.util.List;

/**
 * Marked as public API, so changes to these signatures affect outside callers. A key alone may
 * match many users, so the key and value lookups return lists, while key plus user id returns one
 * entry.
 */
@PublicAPI
public interface UserRegistryEntryDbLoader
  extends Loader
{

  /**
   * Lookup name used by Default.
   */
  public static final String TYPE = "UserRegistryEntryDbLoader";

  /**
   * Factory for the configured implementation registered under TYPE.
   */
  public static final DbLoaderFactory<UserRegistryEntryDbLoader> Default = DbLoaderFactory.newInstance(UserRegistryEntryDbLoader.class, TYPE);

  /**
   * Load user registry entry by Id.
   * 
   * @param the Id
   * @return the UserRegistryEntry object
   * @throws KeyNotFoundException if the Id is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see UserRegistryEntry#getId()
   * @see KeyNotFoundException
   */
  public UserRegistryEntry loadById(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load user registry entry by Id.
   * 
   * @param the Id
   * @param connection the connection to use
   * @return the UserRegistryEntry object
   * @throws KeyNotFoundException if the Id is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see UserRegistryEntry#getId()
   * @see KeyNotFoundException
   */
  public UserRegistryEntry loadById(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load user registry entries by key.
   * 
   * @param the key
   * @return the List of UserRegistryEntry objects
   * @throws KeyNotFoundException if the key is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see UserRegistryEntry#getKey()
   * @see KeyNotFoundException
   */
  public List<UserRegistryEntry> loadByKey(String key)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load user registry entries by key.
   * 
   * @param the key
   * @param connection the connection to use
   * @return the List of UserRegistryEntry objects
   * @throws KeyNotFoundException if the key is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see UserRegistryEntry#getKey()
   * @see KeyNotFoundException
   */
  public List<UserRegistryEntry> loadByKey(String key, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load a user registry entry by userId and given key string.
   * 
   * @param key the key
   * @param userId the user id
   * @return an UserRegistryEntry object
   * @throws KeyNotFoundException if the key is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see UserRegistryEntry#getKey()
   * @see KeyNotFoundException
   */
  public UserRegistryEntry loadByKeyAndUserId(String key, Id userId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load a user registry entry by userId and given key string.
   * 
   * @param key the key
   * @param userId the user id
   * @param connection the connection to use
   * @return an UserRegistryEntry object
   * @throws KeyNotFoundException if the key is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see UserRegistryEntry#getKey()
   * @see KeyNotFoundException
   */
  public UserRegistryEntry loadByKeyAndUserId(String key, Id userId, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load user registry for a given user as a Registry object
   * 
   * @param userId the user id
   * @return the Registry object
   * @throws KeyNotFoundException if the user id not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see UserRegistryEntry#getUserId()
   * @see KeyNotFoundException
   */
  public Registry loadRegistryByUserId(Id userId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load user registry for a given user as a Registry object
   * 
   * @param userId the user id
   * @param connection the connection to use
   * @return the Registry object
   * @throws KeyNotFoundException if the user id not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see UserRegistryEntry#getUserId()
   * @see KeyNotFoundException
   */
  public Registry loadRegistryByUserId(Id userId, Connection connection)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load user registry entries by key and given value string.
   * 
   * @param key the key
   * @param value the value
   * @return the List of UserRegistryEntry objects
   * @throws KeyNotFoundException if the key is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see UserRegistryEntry#getKey()
   * @see KeyNotFoundException
   */
  public List<UserRegistryEntry> loadByKeyAndValue(String key, String value)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load user registry entries by key and given value string.
   * 
   * @param key the key
   * @param value the value
   * @param connection the connection to use
   * @return the List of UserRegistryEntry objects
   * @throws KeyNotFoundException if the key is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see UserRegistryEntry#getKey()
   * @see KeyNotFoundException
   */
  public List<UserRegistryEntry> loadByKeyAndValue(String key, String value, Connection connection)
    throws KeyNotFoundException, PersistenceException;

}
