package blackboard.persist.task;

import blackboard.data.ValidationException;
import blackboard.data.task.TaskProgress;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

/**
 * Stores TaskProgress rows. Each operation has an overload that takes a connection, so it can run
 * together with other writes.
 */
public interface TaskProgressDbPersister extends Persister
{
  String TYPE = "TaskProgressDbPersister";
  DbPersisterFactory<TaskProgressDbPersister> Default = DbPersisterFactory.newInstance(TaskProgressDbPersister.class, TYPE);

  void persist(TaskProgress obj) throws ValidationException, PersistenceException;

  void persist(TaskProgress obj, Connection con) throws ValidationException, PersistenceException;

  /**
   * Removes the progress row with this id.
   */
  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
