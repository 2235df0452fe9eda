package blackboard.persist.task;

import blackboard.data.task.TaskProgress;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.io.InputStream;
import org.w3c.dom.Element;

/**
 * Builds a TaskProgress either from an already parsed element or by reading a stream.
 */
public interface TaskProgressXmlLoader extends Loader
{
  String TYPE = "TaskProgressXmlLoader";
  DbLoaderFactory<TaskProgressXmlLoader> Default = DbLoaderFactory.newInstance(TaskProgressXmlLoader.class, TYPE);

  /**
   * Throws IllegalArgumentException when the element cannot be read as task progress.
   */
  TaskProgress load(Element rootElement) throws IllegalArgumentException, PersistenceException;

  TaskProgress load(InputStream is) throws IllegalArgumentException, PersistenceException;
}
