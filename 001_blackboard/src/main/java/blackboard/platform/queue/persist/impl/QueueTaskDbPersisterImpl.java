package blackboard.platform.queue.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbPersister;

/**
 * Stores queued tasks: a task without a valid id is inserted, any other is updated.
 */
public class QueueTaskDbPersisterImpl extends NewBaseDbPersister<QueueTask> implements QueueTaskDbPersister
{
  @Override
  public void persist( QueueTask task ) throws ValidationException, PersistenceException
  {
    // Column mapping comes from QueueTaskDbMap.MAP; the base persister picks insert or update.
    super.doPersist( QueueTaskDbMap.MAP, task, null );
  }

  @Override
  public void deleteById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    // Removes rows by the id column alone, without loading the task first.
    SimpleDeleteQuery query = new SimpleDeleteQuery( QueueTaskDbMap.MAP );
    query.addWhere( "id", id );
    super.runQuery( query, null );
  }
}
