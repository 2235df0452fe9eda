/*
 * Declares how ModuleGroup records are saved: persist only, with an overload that takes a JDBC
 * Connection from the caller, and no delete method. The Default factory is built from this
 * interface's class and TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.ModuleGroup;

import java.sql.Connection;

/**
 * Extension of the {@link Persister} interface for the {@link ModuleGroup} data object
 */
public interface  ModuleGroupDbPersister extends Persister
{
  public static final String TYPE = "ModuleGroupDbPersister";
  public static final DbPersisterFactory<ModuleGroupDbPersister> Default = DbPersisterFactory.newInstance(ModuleGroupDbPersister.class, TYPE);

  /**
   * Callers handle ValidationException apart from PersistenceException.
   */
  public void persist(ModuleGroup moduleGroup) throws ValidationException, PersistenceException;

  public void persist(ModuleGroup moduleGroup, Connection conn) throws ValidationException, PersistenceException;
}
