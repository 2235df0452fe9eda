package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Persister for system registry entries; each operation has an overload taking a caller-supplied
 * Connection.
 */
public interface AdminSystemRegistryEntryDbPersister
  extends Persister
{

  /**
   * Lookup name for the implementation; Default resolves through it.
   */
  public static final String TYPE = "AdminSystemRegistryEntryDbPersister";

  /**
   * Factory for the configured implementation registered under TYPE.
   */
  public static final DbPersisterFactory<AdminSystemRegistryEntryDbPersister> Default = DbPersisterFactory.newInstance(AdminSystemRegistryEntryDbPersister.class, TYPE);

  /**
   * Persist an entry in the system registry.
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
  void persist(AdminSystemRegistryEntry RegistryEntry)
    throws ValidationException, PersistenceException;

  /**
   * Same as persist above, but runs on the given connection so it can join the caller's
   * transaction.
   */
  void persist(AdminSystemRegistryEntry RegistryEntry, Connection connection)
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
   *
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
   * Deletes a registry entry specified by key.
   * 
   * @param key
   *          the key
   * @throws KeyNotFoundException
   *           if the key is not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   *
   * @see KeyNotFoundException
   */
  void deleteByKey(String key)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Same as deleteByKey above, but runs on the given connection.
   */
  void deleteByKey(String key, Connection connection)
    throws KeyNotFoundException, PersistenceException;

}
