package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.ModuleType;

import java.sql.Connection;

/**
 * Persister for module types. Deletion is offered only in a Connection form.
 */
public interface ModuleTypeDbPersister extends Persister
{
  /**
   * Type key. It must stay equal to the factory name below.
   */
  public static final String TYPE = "ModuleTypeDbPersister";

  /**
   * Default factory, registered under the same string as TYPE.
   */
  public static final DbPersisterFactory<ModuleTypeDbPersister> Default = DbPersisterFactory.newInstance(ModuleTypeDbPersister.class,
      "ModuleTypeDbPersister");

  /**
   *
   * @param paramModuleType ModuleType
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(ModuleType paramModuleType)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramModuleType ModuleType
   * @param paramConnection Connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(ModuleType paramModuleType, Connection paramConnection)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @param paramConnection Connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id paramId, Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;
}
