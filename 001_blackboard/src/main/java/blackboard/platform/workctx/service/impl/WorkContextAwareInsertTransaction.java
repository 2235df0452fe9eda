package blackboard.platform.workctx.service.impl;

import blackboard.data.ValidationException;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.PersistenceException;
import blackboard.platform.workctx.WorkContext;
import blackboard.platform.workctx.WorkContextAware;
import blackboard.platform.workctx.service.WorkContextDbPersister;

import java.sql.Connection;

/**
 * Transaction that creates a WorkContext row and sets it on the
 * provided WorkContextAware object before the object is persisted.
 * Derived classes should call the insert DB procedure in the persist() method.
 */
public abstract class WorkContextAwareInsertTransaction extends DatabaseTransaction
{
  /**
   * The entity that receives the new work context id. Only the subclass's persist(Connection)
   * inserts it.
   */
  private final WorkContextAware _ctxAwareEntity;
  
  public WorkContextAwareInsertTransaction(WorkContextAware ctxAwareEntity)
  {
    super(WorkContextAwareInsertTransaction.class.getName());
    _ctxAwareEntity = ctxAwareEntity;
  }
  
  protected abstract void persist(Connection con) throws PersistenceException, ValidationException;

  @Override
  public void run(Connection con) throws PersistenceException, ValidationException
  {
    // persist a new work context
    WorkContext ctx = new WorkContext();
  	// This runs first, on the same connection, so the work context row exists in this transaction
  	// before the entity that refers to it is inserted.
  	WorkContextDbPersister.Default.getInstance().persist(ctx, con);
  	
  	// set the context on the entity and perform the insert
  	_ctxAwareEntity.setWorkContextId(ctx.getId());
  	// The entity's work context id must already be set when this call is made.
  	persist(con);
  }

}
