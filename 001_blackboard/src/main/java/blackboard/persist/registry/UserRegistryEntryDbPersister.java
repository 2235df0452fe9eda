package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;

import java.sql.Connection;

/**
 * The interface for all db persistence operations,
 * i.e., write-save-delete operations, that are associated with the
 * blackboard.data.registry.UserRegistryEntry class.
 * 
 */
@PublicAPI
public interface UserRegistryEntryDbPersister extends Persister
{
  /**
   * Key under which this persister type is registered; Default is built from it, so changing the
   * string changes which implementation the factory resolves.
   */
  public static final String TYPE = "UserRegistryEntryDbPersister";

  /**
   * Shared factory for obtaining the configured implementation of this interface; callers should
   * go through it rather than constructing one.
   */
  public static final DbPersisterFactory<UserRegistryEntryDbPersister> Default = DbPersisterFactory.newInstance(UserRegistryEntryDbPersister.class, TYPE);

  /**
   * Saves the given UserRegistryEntry to the DB.
   * 
   * @param target The UserRegistryEntry to save.
   * 
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(UserRegistryEntry target)
  throws ValidationException, PersistenceException;

  /**
   * Saves the given UserRegistryEntry to the DB with the input Connection.
   * 
   * @param target The UserRegistryEntry to save.
   * 
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(UserRegistryEntry target, Connection con)
  throws ValidationException, PersistenceException;

  /**
   * Deletes the UserRegistryEntry having the specified id.
   * 
   * @param id A UserRegistryEntry id
   * 
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id id)
  throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes the UserRegistryEntry having the specified id.
   * 
   * @param id A UserRegistryEntry id
   * 
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id id, Connection con)
  throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes the UserRegistryEntry having the specified key and user id.
   * 
   * @param strKey A UserRegistryEntry key
   * @param userId A UserRegistryEntry user id
   * 
   * @throws KeyNotFoundException
   */
  public void deleteByKeyAndUserId(String strKey, Id userId)
  throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes the UserRegistryEntry having the specified key and user id.
   * 
   * @param strKey A UserRegistryEntry key
   * @param userId A UserRegistryEntry user id
   * 
   * @throws KeyNotFoundException
   */
  public void deleteByKeyAndUserId(String strKey, Id userId, Connection con)
  throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes the UserRegistryEntry having the specified key, for all users.
   * 
   * @param strKey A UserRegistryEntry key
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByKey(String strKey, Connection con)
  throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes the UserRegistryEntry having the specified key, for all users.
   * 
   * @param strKey A UserRegistryEntry key
   * 
   * @throws PersistenceException
   */
  public void deleteByKey(String strKey)
  throws PersistenceException;
}
