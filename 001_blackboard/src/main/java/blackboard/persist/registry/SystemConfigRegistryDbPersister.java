package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemConfigRegistry;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Persister for system config records; it offers no delete-by-host method.
 */
public interface SystemConfigRegistryDbPersister
  extends Persister
{

  /**
   * Lookup name used by Default.
   */
  public static final String TYPE = "SystemConfigRegistryDbPersister";

  /**
   * Factory for the configured implementation registered under TYPE.
   */
  public static final DbPersisterFactory<SystemConfigRegistryDbPersister> Default = DbPersisterFactory.newInstance(SystemConfigRegistryDbPersister.class, TYPE);

  /**
   * Persist an entry in the system config registry.
   * 
   * @param config
   *          the entry
   * @throws ValidationException
   *           if there are validation errors
   * @throws PersistenceException
   *           if there are errors accessing the database
   * @see ValidationException
   */
  void persist(SystemConfigRegistry config)
    throws ValidationException, PersistenceException;

  /**
   * Same as persist above, but runs on the given connection.
   */
  void persist(SystemConfigRegistry config, Connection connection)
    throws ValidationException, PersistenceException;

  /**
   * Deletes a config registry entry specified by id.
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

}
