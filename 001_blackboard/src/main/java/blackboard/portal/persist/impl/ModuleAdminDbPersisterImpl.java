/*
 * Writes and deletes ModuleAdmin rows through the ModuleAdminDbMap mapping. Each operation has an
 * overload without a Connection that passes null to the Connection overload. That overload hands
 * the map and target, or a built delete query, to the inherited persister support.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.ModuleAdmin;
import blackboard.portal.persist.ModuleAdminDbPersister;

import java.sql.Connection;

public class ModuleAdminDbPersisterImpl extends NewBaseDbPersister<ModuleAdmin> implements ModuleAdminDbPersister
{
  public void persist(ModuleAdmin target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(ModuleAdmin target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ModuleAdminDbMap.MAP, target, con);
  }

  public void deleteById(Id id) throws PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    // The delete query is built from the same map, and the parameter name must match that map's id
    // mapping.
    DeleteProcedureQuery query = new DeleteProcedureQuery(ModuleAdminDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  public void deleteByModuleIdAndUserId(Id modId, Id userId) throws PersistenceException
  {
    deleteByModuleIdAndUserId(modId, userId, null);
  }

  public void deleteByModuleIdAndUserId(Id modId, Id userId, Connection con) throws PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(ModuleAdminDbMap.MAP);
    // Both the module id and the user id are passed as parameters, named after the ModuleId and
    // UserId mappings in ModuleAdminDbMap.
    query.addParameter("ModuleId", modId);
    query.addParameter("UserId", userId);
    super.runQuery(query, con);
  }
}
