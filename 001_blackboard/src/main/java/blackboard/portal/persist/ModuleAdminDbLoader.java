/*
 * Declares how ModuleAdmin records are read: by their own Id, by module Id, by user Id, or by a
 * module Id and user Id together. Each lookup has an overload that takes a JDBC Connection from
 * the caller, and the Default factory is built from this interface's class and TYPE.
 */
package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.ModuleAdmin;

import java.sql.Connection;
import java.util.List;

/**
 * Extension of the {@link Loader} interface for the {@link ModuleAdmin} data object
 */
public interface ModuleAdminDbLoader extends Loader
{
  public static final String TYPE = "ModuleAdminDbLoader";
  public static final DbLoaderFactory<ModuleAdminDbLoader> Default = DbLoaderFactory.newInstance(ModuleAdminDbLoader.class, TYPE);

  public ModuleAdmin loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public ModuleAdmin loadById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * A module Id alone or a user Id alone each returns a List; only the combined key below returns
   * a single record.
   */
  public List<ModuleAdmin> loadByModuleId(Id moduleId) throws KeyNotFoundException, PersistenceException;

  public List<ModuleAdmin> loadByModuleId(Id moduleId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  public List<ModuleAdmin> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  public List<ModuleAdmin> loadByUserId(Id userId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Pairs the two keys used singly above to select one ModuleAdmin.
   */
  public ModuleAdmin loadByModuleIdAndUserId(Id moduleId, Id userId) throws KeyNotFoundException, PersistenceException;

  public ModuleAdmin loadByModuleIdAndUserId(Id moduleId, Id userId, Connection conn) throws KeyNotFoundException, PersistenceException;
}
