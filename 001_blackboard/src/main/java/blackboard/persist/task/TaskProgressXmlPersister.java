package blackboard.persist.task;

import blackboard.data.task.TaskProgress;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes TaskProgress objects as elements created in the given document.
 */
public interface TaskProgressXmlPersister extends Persister
{
  String TYPE = "TaskProgressXmlPersister";
  DbPersisterFactory<TaskProgressXmlPersister> Default = DbPersisterFactory.newInstance(TaskProgressXmlPersister.class, TYPE);

  Element persist(TaskProgress obj, Document doc) throws PersistenceException;

  /**
   * Returns a single element that holds the whole list.
   */
  Element persistList(List<TaskProgress> list, Document doc) throws PersistenceException;
}
