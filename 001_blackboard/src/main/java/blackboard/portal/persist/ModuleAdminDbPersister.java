/*
 * Declares the write contract for ModuleAdmin records: persist saves one, and deletion goes either
 * by the record's Id or by a module Id and user Id pair. Each method has an overload that takes a
 * JDBC Connection from the caller, and the Default factory is built from this interface's class
 * and TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.ModuleAdmin;

import java.sql.Connection;

/**
 * Extension of the {@link Persister} interface for the {@link ModuleAdmin} data object
 */
public interface  ModuleAdminDbPersister extends Persister
{
  public static final String TYPE = "ModuleAdminDbPersister";
  public static final DbPersisterFactory<ModuleAdminDbPersister> Default = DbPersisterFactory.newInstance(ModuleAdminDbPersister.class, TYPE);

  public void persist(ModuleAdmin moduleAdmin) throws ValidationException, PersistenceException;

  public void persist(ModuleAdmin moduleAdmin, Connection conn) throws ValidationException, PersistenceException;
  
  /**
   * Both delete forms declare ValidationException rather than KeyNotFoundException, so callers
   * catch that type.
   */
  public void deleteById(Id moduleAdminId) throws ValidationException, PersistenceException;
  
  public void deleteById(Id moduleAdminId, Connection conn) throws ValidationException, PersistenceException;
  
  public void deleteByModuleIdAndUserId(Id moduleId, Id userId) throws ValidationException, PersistenceException;
  
  public void deleteByModuleIdAndUserId(Id moduleId, Id userId, Connection conn) throws ValidationException, PersistenceException;
}
