package blackboard.persist.task;

import blackboard.data.task.Task;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.io.InputStream;
import org.w3c.dom.Element;

/**
 * Builds a Task either from an already parsed element or by reading a stream.
 */
public interface TaskXmlLoader extends Loader
{
  String TYPE = "TaskXmlLoader";
  DbLoaderFactory<TaskXmlLoader> Default = DbLoaderFactory.newInstance(TaskXmlLoader.class, TYPE);

  Task load(Element rootElement) throws IllegalArgumentException, PersistenceException;

  Task load(InputStream is) throws IllegalArgumentException, PersistenceException;
}
