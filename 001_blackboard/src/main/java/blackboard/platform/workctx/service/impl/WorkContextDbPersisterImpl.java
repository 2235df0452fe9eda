package blackboard.platform.workctx.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.workctx.WorkContext;
import blackboard.platform.workctx.service.WorkContextDbPersister;

import java.sql.Connection;

/**
 * Persists and deletes WorkContext rows through WorkContextDbMap.MAP, so a change to that map
 * affects both paths.
 */
public class WorkContextDbPersisterImpl extends NewBaseDbPersister<WorkContext> implements WorkContextDbPersister
{

	public WorkContextDbPersisterImpl()
  {
		super(false);
	}

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The delete procedure takes the row id under the parameter name "id".
    DeleteProcedureQuery query = new DeleteProcedureQuery(WorkContextDbMap.MAP);
    query.addParameter("id", id);

    super.runQuery(query, con);
  }
  
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // default calls the overloaded version with a null connection
    deleteById(id, null);
  }

  @Override
  public void persist(WorkContext ctx, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(WorkContextDbMap.MAP, ctx, con);
  }
  
  /**
   * Persist a WorkContext object to the database.
   * 
   * @param ctx The WorkContext object to save.
   * @throws ValidationException If the supplied data violates database constraints.
   * @throws PersistenceException If failed to store the WorkContext object to the database.
   */
  @Override
  public void persist(WorkContext ctx) throws ValidationException, PersistenceException
  {
    // Passes a null connection, as deleteById(Id) does. To join an open transaction, call
    // persist(WorkContext, Connection) with that connection, as WorkContextAwareInsertTransaction
    // does.
    persist(ctx, null);
  }
}
