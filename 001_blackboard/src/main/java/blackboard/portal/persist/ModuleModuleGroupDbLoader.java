package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.ModuleModuleGroup;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for ModuleModuleGroup records, which link a module to a module group. Every lookup has a
 * form that takes a caller-supplied Connection.
 */
public interface ModuleModuleGroupDbLoader extends Loader
{
  /**
   * Type key. It must match the name registered with the factory below.
   */
  public static final String TYPE = "ModuleModuleGroupDbLoader";

  /**
   * Shared loader factory, registered under the same string as TYPE.
   */
  public static final DbLoaderFactory<ModuleModuleGroupDbLoader> Default = DbLoaderFactory.newInstance(ModuleModuleGroupDbLoader.class,
      "ModuleModuleGroupDbLoader");

  /**
   *
   * @param paramId Id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return ModuleModuleGroup
   */
  public ModuleModuleGroup loadById(Id paramId)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @param paramConnection Connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return ModuleModuleGroup
   */
  public ModuleModuleGroup loadById(Id paramId, Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return List<ModuleModuleGroup>
   */
  public List<ModuleModuleGroup> loadByModuleId(Id paramId)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @param paramConnection Connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return List<ModuleModuleGroup>
   */
  public List<ModuleModuleGroup> loadByModuleId(Id paramId,
      Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId0 Id
   * @param paramId1 Id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return ModuleModuleGroup
   */
  public ModuleModuleGroup loadByModuleIdAndModuleGroupId(Id paramId0, Id paramId1)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId0 Id
   * @param paramId1 Id
   * @param paramConnection Connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return ModuleModuleGroup
   */
  public ModuleModuleGroup loadByModuleIdAndModuleGroupId(Id paramId0, Id paramId1,
      Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;
}
