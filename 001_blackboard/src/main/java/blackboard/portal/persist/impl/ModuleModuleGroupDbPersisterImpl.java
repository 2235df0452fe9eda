package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.ModuleModuleGroup;
import blackboard.portal.persist.ModuleModuleGroupDbPersister;

import java.sql.Connection;

/**
 * Persists and deletes the ModuleModuleGroup rows that put modules into module groups.
 */
public class ModuleModuleGroupDbPersisterImpl extends NewBaseDbPersister<ModuleModuleGroup>
    implements ModuleModuleGroupDbPersister
{
  public void persist(ModuleModuleGroup target) throws ValidationException, PersistenceException
  {
    // Same as the two-argument form with a null connection.
    persist(target, null);
  }

  public void persist(ModuleModuleGroup target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ModuleModuleGroupDbMap.MAP, target, con);
  }

  public void deleteById(Id id) throws ValidationException, PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws ValidationException, PersistenceException
  {
    // "id" is the mapping for the row's own pk1.
    delete(con, "id", id);
  }

  public void deleteByModuleIdAndModuleGroupId(Id moduleId, Id moduleGroupId)
      throws ValidationException, PersistenceException
  {
    deleteByModuleIdAndModuleGroupId(moduleId, moduleGroupId, null);
  }

  public void deleteByModuleIdAndModuleGroupId(Id moduleId, Id moduleGroupId, Connection con)
      throws ValidationException, PersistenceException
  {
    // Removes only the link between this module and this group; the module and group rows
    // themselves stay.
    DeleteProcedureQuery query = new DeleteProcedureQuery(ModuleModuleGroupDbMap.MAP);
    query.addParameter("ModuleId", moduleId);
    query.addParameter("ModuleGroupId", moduleGroupId);
    super.runQuery(query, con);
  }

  public void deleteByModuleId(Id moduleId) throws ValidationException, PersistenceException
  {
    deleteByModuleId(moduleId, null);
  }

  public void deleteByModuleId(Id moduleId, Connection con) throws ValidationException, PersistenceException
  {
    // Takes the module out of every group it is in.
    delete(con, "ModuleId", moduleId);
  }

  /**
   * mappingName must be a mapping name in ModuleModuleGroupDbMap, e.g. "ModuleId".
   */
  private void delete(Connection con, String mappingName, Id id) throws PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(ModuleModuleGroupDbMap.MAP);
    query.addParameter(mappingName, id);
    super.runQuery(query, con);
  }
}
