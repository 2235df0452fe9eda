/*
 * Declares the write contract for Module records: persist saves one and deleteById removes one by
 * Id, each with an overload that takes a JDBC Connection from the caller. The Default factory is
 * built from this interface's class and TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.Module;

import java.sql.Connection;

/**
 * Extension of the {@link Persister} interface for the {@link Module} data object
 */
public interface  ModuleDbPersister extends Persister
{
  public static final String TYPE = "ModuleDbPersister";
  public static final DbPersisterFactory<ModuleDbPersister> Default = DbPersisterFactory.newInstance(ModuleDbPersister.class, TYPE);
 
  public void persist(Module module) throws ValidationException, PersistenceException;

  public void persist(Module module, Connection conn) throws ValidationException, PersistenceException;
  
  /**
   * Unlike ModuleAdminDbPersister, deletion here declares KeyNotFoundException for callers to
   * handle.
   */
  public void deleteById(Id moduleId) throws KeyNotFoundException, PersistenceException;
  
  public void deleteById(Id moduleId, Connection conn) throws KeyNotFoundException, PersistenceException;
}
