package blackboard.persist.task;

import blackboard.data.task.Task;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a Task as an element created in the given document.
 */
public interface TaskXmlPersister extends Persister
{
  String TYPE = "TaskXmlPersister";
  DbPersisterFactory<TaskXmlPersister> Default = DbPersisterFactory.newInstance(TaskXmlPersister.class, TYPE);

  Element persist(Task task, Document doc) throws PersistenceException;
}
