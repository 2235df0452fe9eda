/*
 * Saves and deletes Module rows through ModuleDbMap. After each write that returns normally, it
 * calls refreshLoader on the inherited _pm for the loader named ModuleDbLoader.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.Module;
import blackboard.portal.persist.ModuleDbPersister;

import java.sql.Connection;

public class ModuleDbPersisterImpl extends NewBaseDbPersister<Module> implements ModuleDbPersister
{
  public void persist(Module target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(Module target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ModuleDbMap.MAP, target, con);

    // Runs only after doPersist returns, so a failed write skips the refresh.
    notifyCache();
  }

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(ModuleDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);

    // The same refresh follows a delete, so both saves and deletes trigger it.
    notifyCache();
  }

  private void notifyCache() throws PersistenceException
  {
    // The loader is named by a string, so this must match the name under which the module loader
    // is registered with _pm.
    _pm.refreshLoader("ModuleDbLoader");
  }
}
