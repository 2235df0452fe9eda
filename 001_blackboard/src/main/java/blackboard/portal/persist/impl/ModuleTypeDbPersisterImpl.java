package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.ModuleType;
import blackboard.portal.persist.ModuleTypeDbPersister;

import java.sql.Connection;

/**
 * Persists and deletes ModuleType rows.
 */
public class ModuleTypeDbPersisterImpl extends NewBaseDbPersister<ModuleType> implements ModuleTypeDbPersister
{
  public void persist(ModuleType target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(ModuleType target, Connection con) throws ValidationException, PersistenceException
  {
    // Writes the mapped columns of ModuleTypeDbMap for this type.
    super.doPersist(ModuleTypeDbMap.MAP, target, con);
  }

  /**
   * There is no overload without a connection, so callers pass one or null.
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(ModuleTypeDbMap.MAP);
    // Deletes only the module_type row with this pk1.
    query.addParameter("id", id);
    super.runQuery(query, con);
  }
}
