package blackboard.platform.queue.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.queue.data.QueueTask;

public interface QueueTaskDbPersister extends Persister
{
  /**
   * Registration key passed to the factory below together with the interface.
   */
  public static final String TYPE = "QueueTaskDbPersister";
  /**
   * Shared factory for this persister, built from the interface and TYPE.
   */
  public static final DbPersisterFactory<QueueTaskDbPersister> Default =
      DbPersisterFactory.newInstance(QueueTaskDbPersister.class, TYPE);

  public void persist(QueueTask task) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;
}
