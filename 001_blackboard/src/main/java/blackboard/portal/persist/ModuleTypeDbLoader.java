package blackboard.portal.persist;

import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.ModuleType;

import java.sql.Connection;
import java.util.List;

/**
 * Module type loader. It extends CachingLoader rather than Loader, so results may come from a
 * cache instead of a fresh database read.
 */
public interface ModuleTypeDbLoader extends CachingLoader
{
  /**
   * Type key. It must match the name passed to the factory below.
   */
  public static final String TYPE = "ModuleTypeDbLoader";

  /**
   * Shared loader factory, registered under the same string as TYPE.
   */
  public static final DbLoaderFactory<ModuleTypeDbLoader> Default = DbLoaderFactory.newInstance(ModuleTypeDbLoader.class,
      "ModuleTypeDbLoader");

  /**
   *
   * @param paramString String
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return ModuleType
   */
  public ModuleType loadByExtRef(String paramString)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramString String
   * @param paramConnection Connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return ModuleType
   */
  public ModuleType loadByExtRef(String paramString, Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return ModuleType
   */
  public ModuleType loadById(Id paramId)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @param paramConnection Connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return ModuleType
   */
  public ModuleType loadById(Id paramId, Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId Id
   * @param paramConnection Connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return List<ModuleType>
   */
  public List<ModuleType> loadByPluginId(Id paramId, Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return List<ModuleType>
   */
  public List<ModuleType> loadAll()
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramConnection Connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @return List<ModuleType>
   */
  public List<ModuleType> loadAll(Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;
}
