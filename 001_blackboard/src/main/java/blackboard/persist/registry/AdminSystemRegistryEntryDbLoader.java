package blackboard.persist.registry;

import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * Loader for system-wide registry entries; extends CachingLoader, so loads may be served from
 * cache.
 */
public interface AdminSystemRegistryEntryDbLoader
  extends CachingLoader
{

  /**
   * Name under which implementations are looked up; Default resolves through this string.
   */
  public static final String TYPE = "AdminSystemRegistryEntryDbLoader";

  /**
   * Factory that hands out the configured implementation registered under TYPE.
   */
  public static final DbLoaderFactory<AdminSystemRegistryEntryDbLoader> Default = DbLoaderFactory.newInstance(AdminSystemRegistryEntryDbLoader.class, TYPE);

  /**
   * Load system registry by Id.
   * 
   * @param the Id
   * @return the AdminSystemRegistryEntry object
   * @throws KeyNotFoundException if the Id is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see AdminSystemRegistryEntry#getId()
   * @see KeyNotFoundException
   */
  public AdminSystemRegistryEntry loadById(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load system registry by Id.
   * 
   * @param the Id
   * @param connection
   *          connection to use
   * @return the AdminSystemRegistryEntry object
   * @throws KeyNotFoundException if the Id is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see AdminSystemRegistryEntry#getId()
   * @see KeyNotFoundException
   */
  public AdminSystemRegistryEntry loadById(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load a system registry setting by the setting key.
   * 
   * @param the key
   * @return an AdminSystemRegistryEntry object
   * @throws KeyNotFoundException if the key is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see AdminSystemRegistryEntry#getKey()
   * @see KeyNotFoundException
   */
  public AdminSystemRegistryEntry loadByKey(String key)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load a system registry setting by the setting key.
   * 
   * @param the key
   * @return an AdminSystemRegistryEntry object
   * @throws KeyNotFoundException if the key is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see AdminSystemRegistryEntry#getKey()
   * @see KeyNotFoundException
   */
  public AdminSystemRegistryEntry loadByKey(String key, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load the system registry into memory
   * 
   * @return the registry.
   * @throws KeyNotFoundException if the key is not found.
   * @throws PersistenceException if there is an error accessing the database.
   */
  public Registry loadRegistry()
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load the system registry into memory
   * 
   * @param connection
   *          connection to use
   * @return the registry.
   * @throws KeyNotFoundException if the key is not found.
   * @throws PersistenceException if there is an error accessing the database.
   */
  public Registry loadRegistry(Connection connection)
    throws KeyNotFoundException, PersistenceException;

}
