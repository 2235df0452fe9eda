package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Persister for system registry entries, addressed by id or by key.
 */
public interface SystemRegistryEntryDbPersister
  extends Persister
{

  /**
   * Lookup name used by Default.
   */
  public static final String TYPE = "SystemRegistryEntryDbPersister";

  /**
   * Factory for the configured implementation registered under TYPE.
   */
  public static final DbPersisterFactory<SystemRegistryEntryDbPersister> Default = DbPersisterFactory.newInstance(SystemRegistryEntryDbPersister.class, TYPE);

  /**
   * Persist an entry in the system registry.
   * 
   * @param RegistryEntry the entry
   * @throws ValidationException if there are validation errors
   * @throws PersistenceException if there are errors accessing the database
   * 
   * @see ValidationException
   */
  void persist(SystemRegistryEntry RegistryEntry) throws ValidationException, PersistenceException;

  /**
   * Same as persist above, but runs on the given connection.
   */
  void persist(SystemRegistryEntry RegistryEntry, Connection connection) throws ValidationException,
      PersistenceException;

  /**
   * Deletes a registry entry specified by id.
   * 
   * @param id the id
   * @throws KeyNotFoundException if the id is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see KeyNotFoundException
   */
  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as deleteById above, but runs on the given connection.
   */
  void deleteById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes a registry entry specified by key.
   * 
   * @param key the key
   * @throws KeyNotFoundException if the key is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see KeyNotFoundException
   */
  void deleteByKey(String key) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as deleteByKey above, but runs on the given connection.
   */
  void deleteByKey(String key, Connection connection) throws KeyNotFoundException, PersistenceException;

}
