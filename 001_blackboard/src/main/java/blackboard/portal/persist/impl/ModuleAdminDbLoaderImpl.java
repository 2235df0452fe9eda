package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.ModuleAdmin;
import blackboard.portal.persist.ModuleAdminDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loads ModuleAdmin rows (a user's right to administer a module) by id, module, user or both.
 */
public class ModuleAdminDbLoaderImpl extends NewBaseDbLoader<ModuleAdmin> implements ModuleAdminDbLoader
{
  public ModuleAdmin loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Same as the two-argument form with a null connection.
    return loadById(id, null);
  }

  public ModuleAdmin loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleAdminDbMap.MAP);
    // Filter keys are mapping names of ModuleAdminDbMap, such as "id" and "ModuleId", not column
    // names.
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  public List<ModuleAdmin> loadByModuleId(Id moduleId) throws KeyNotFoundException, PersistenceException
  {
    return loadByModuleId(moduleId, null);
  }

  public List<ModuleAdmin> loadByModuleId(Id moduleId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleAdminDbMap.MAP);
    query.addWhere("ModuleId", moduleId);
    // Ordering by id keeps the list order stable between calls.
    query.addOrderBy("id");
    return super.loadList(query, con);
  }

  public List<ModuleAdmin> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, null);
  }

  public List<ModuleAdmin> loadByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleAdminDbMap.MAP);
    query.addWhere("UserId", userId);
    query.addOrderBy("id");
    return super.loadList(query, con);
  }

  public ModuleAdmin loadByModuleIdAndUserId(Id moduleId, Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadByModuleIdAndUserId(moduleId, userId, null);
  }

  public ModuleAdmin loadByModuleIdAndUserId(Id moduleId, Id userId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Both filters apply together, so this looks for the single admin row of one user on one
    // module.
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleAdminDbMap.MAP);
    query.addWhere("ModuleId", moduleId);
    query.addWhere("UserId", userId);
    return super.loadObject(query, con);
  }
}
