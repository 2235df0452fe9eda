package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.ModuleModuleGroup;

import java.sql.Connection;

/**
 * Persister for module to module group links. Links can be deleted by their own id, by the module
 * and group pair, or by module id alone, which covers every group of that module.
 */
public interface ModuleModuleGroupDbPersister extends Persister
{
  /**
   * Type key. It must stay equal to the factory name below.
   */
  public static final String TYPE = "ModuleModuleGroupDbPersister";

  /**
   * Default factory, registered under the same string as TYPE.
   */
  public static final DbPersisterFactory<ModuleModuleGroupDbPersister> Default = DbPersisterFactory.newInstance(ModuleModuleGroupDbPersister.class,
      "ModuleModuleGroupDbPersister");

  /**
   *
   * @param paramModuleModuleGroup ModuleModuleGroup
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(ModuleModuleGroup paramModuleModuleGroup)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramModuleModuleGroup ModuleModuleGroup
   * @param paramConnection Connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(ModuleModuleGroup paramModuleModuleGroup,
      Connection paramConnection)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void deleteById(Id paramId)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @param paramConnection Connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void deleteById(Id paramId, Connection paramConnection)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramId0 Id
   * @param paramId1 Id
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void deleteByModuleIdAndModuleGroupId(Id paramId0, Id paramId1)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramId0 Id
   * @param paramId1 Id
   * @param paramConnection Connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void deleteByModuleIdAndModuleGroupId(Id paramId0, Id paramId1,
      Connection paramConnection)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void deleteByModuleId(Id paramId)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @param paramConnection Connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void deleteByModuleId(Id paramId, Connection paramConnection)
      throws ValidationException, PersistenceException;
}
