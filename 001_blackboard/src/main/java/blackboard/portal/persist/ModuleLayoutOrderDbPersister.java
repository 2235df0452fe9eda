/*
 * Declares how ModuleLayoutOrder objects are saved to the database: callers get an implementation
 * from Default and call persist, either alone or with a Connection they already hold.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.ModuleLayoutOrder;

import java.sql.Connection;

/**
 * Because it extends Persister, any implementation can be used wherever a generic Persister is
 * expected.
 */
public interface ModuleLayoutOrderDbPersister extends Persister
{
  /**
   * Holds the same text as the name passed to the factory below.
   */
  public static final String TYPE = "ModuleLayoutOrderDbPersister";

  /**
   * Interface fields are implicitly static and final, so this factory is created once, from this
   * interface's class and its type name.
   */
  public static final DbPersisterFactory<ModuleLayoutOrderDbPersister> Default = DbPersisterFactory.newInstance(ModuleLayoutOrderDbPersister.class,
      "ModuleLayoutOrderDbPersister");

  /**
   *
   * @param paramModuleLayoutOrder ModuleLayoutOrder
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(ModuleLayoutOrder paramModuleLayoutOrder)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramModuleLayoutOrder ModuleLayoutOrder
   * @param paramConnection Connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(ModuleLayoutOrder paramModuleLayoutOrder,
      Connection paramConnection)
      throws ValidationException, PersistenceException;
}
