package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.ModuleModuleGroup;
import blackboard.portal.persist.ModuleModuleGroupDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the ModuleModuleGroup rows that put modules into module groups.
 */
public class ModuleModuleGroupDbLoaderImpl extends NewBaseDbLoader<ModuleModuleGroup> implements ModuleModuleGroupDbLoader
{
  public ModuleModuleGroup loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Same as the two-argument form with a null connection.
    return loadById(id, null);
  }

  public ModuleModuleGroup loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleModuleGroupDbMap.MAP);
    // "id" is the mapping name of the pk1 column.
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  public List<ModuleModuleGroup> loadByModuleId(Id moduleId) throws KeyNotFoundException, PersistenceException
  {
    return loadByModuleId(moduleId, null);
  }

  public List<ModuleModuleGroup> loadByModuleId(Id moduleId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleModuleGroupDbMap.MAP);
    query.addWhere("ModuleId", moduleId);
    // Ordering by id keeps the list order stable between calls.
    query.addOrderBy("id");
    return super.loadList(query, con);
  }

  public ModuleModuleGroup loadByModuleIdAndModuleGroupId(Id moduleId, Id moduleGroupId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByModuleIdAndModuleGroupId(moduleId, moduleGroupId, null);
  }

  /**
   * Throws KeyNotFoundException when the module is not in the group.
   */
  public ModuleModuleGroup loadByModuleIdAndModuleGroupId(Id moduleId, Id moduleGroupId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleModuleGroupDbMap.MAP);
    // Both filters apply together, so this finds the single link between this module and this
    // group.
    query.addWhere("ModuleId", moduleId);
    query.addWhere("ModuleGroupId", moduleGroupId);
    return super.loadObject(query, con);
  }
}
