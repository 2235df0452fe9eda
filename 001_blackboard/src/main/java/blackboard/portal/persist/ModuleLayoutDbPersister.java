package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.ModuleLayout;

import java.sql.Connection;

/**
 * Persister for module layout rows, addressed by module and layout id pairs. Each operation comes
 * as a pair: one form without a Connection, and one that runs on a Connection the caller passes in
 * and still owns.
 */
public interface ModuleLayoutDbPersister extends Persister
{
  /**
   * Type key for this persister. It equals the name given to the factory below, so both must be
   * changed together.
   */
  public static final String TYPE = "ModuleLayoutDbPersister";

  /**
   * Shared factory for the configured implementation. The string argument has to match TYPE.
   */
  public static final DbPersisterFactory<ModuleLayoutDbPersister> Default = DbPersisterFactory.newInstance(ModuleLayoutDbPersister.class,
      "ModuleLayoutDbPersister");

  /**
   *
   * @param paramId0
   * @param paramId1
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void minimizeByModuleIdAndLayoutId(Id paramId0, Id paramId1)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramId0
   * @param paramId1
   * @param paramConnection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void minimizeByModuleIdAndLayoutId(Id paramId0, Id paramId1,
      Connection paramConnection)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramId0
   * @param paramId1
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void maximizeByModuleIdAndLayoutId(Id paramId0, Id paramId1)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramId0
   * @param paramId1
   * @param paramConnection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void maximizeByModuleIdAndLayoutId(Id paramId0, Id paramId1,
      Connection paramConnection)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramId0
   * @param paramId1
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByModuleIdAndLayoutId(Id paramId0, Id paramId1)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId0
   * @param paramId1
   * @param paramConnection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByModuleIdAndLayoutId(Id paramId0, Id paramId1,
      Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId0
   * @param paramId1
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByModuleIdAndLayoutFamilyId(Id paramId0, Id paramId1)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramId0
   * @param paramId1
   * @param paramConnection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByModuleIdAndLayoutFamilyId(Id paramId0, Id paramId1,
      Connection paramConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param paramModuleLayout ModuleLayout
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(ModuleLayout paramModuleLayout)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramModuleLayout ModuleLayout
   * @param paramConnection Connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(ModuleLayout paramModuleLayout,
      Connection paramConnection)
      throws ValidationException, PersistenceException;
}
