package blackboard.platform.queue.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.queue.data.QueueTask;

import java.util.List;

/**
 * Loader for queued task rows; obtain it through Default rather than constructing an
 * implementation directly.
 */
public interface QueueTaskDbLoader extends Loader
{
  /**
   * Key passed to the factory; it must stay in step with the registered implementation name.
   */
  public static final String TYPE = "QueueTaskDbLoader";
  /**
   * Shared factory for this loader type, built once from the interface class and TYPE.
   */
  public static final DbLoaderFactory<QueueTaskDbLoader> Default = 
      DbLoaderFactory.newInstance(QueueTaskDbLoader.class, TYPE);

  /**
   * Retrive a task given it's id
   * @param id Id of the task to retrieve
   * @return The task for the id
   * @throws KeyNotFoundException Thrown if the id does not exist
   * @throws PersistenceException Thrown if there is an error retrieving the id
   */
  public QueueTask loadById(Id id) throws KeyNotFoundException,
    PersistenceException;

  /**
   * Retrive a list of all tasks and their id, type, and status, but not their arguments or results
   * for better performance
   * 
   * @return A list of all tasks
   * @throws KeyNotFoundException Thrown if the id does not exist
   * @throws PersistenceException Thrown if there is an error retrieving the id
   */
  public List<QueueTask> loadAllLight() throws KeyNotFoundException, PersistenceException;


  
  /**
   * Retrieve all the tasks with the specified status that were entered from the specified
   * entry node
   * @param strNodeName Entry Node name
   * @param status Status of the tasks
   * @return List of matching tasks
   * @throws KeyNotFoundException Thrown if the key does not exist
   * @throws PersistenceException Thrown in case of any other error
   */
  public List<QueueTask> loadByEntryNodeAndStatus(String strNodeName,
      QueueTask.Status status) throws KeyNotFoundException,
    PersistenceException;

  /**
   * Retrieve all the tasks with the specified status that were processed by the specified
   * node
   * @param strNodeName Process Node name
   * @param status Status of the tasks to look for
   * @return List of matching tasks
   * @throws PersistenceException if there is an error loading the list of tasks
   */
  public List<QueueTask> loadByProcessingNodeAndStatus(String strNodeName, QueueTask.Status status)
    throws PersistenceException;

  /**
   * Retrieve the ids of all tasks in the given state, to minimize memory usage
   * when the task data is not needed.
   * @param status Task status to load
   * @return List of task ids that matched the status
   * @throws PersistenceException if there is an error loading the list of ids
   */
  public List<Id> loadByStatus(QueueTask.Status status) throws PersistenceException;
  
  /**
   * Retrive a list of all the tasks for a specific task type
   * 
   * @param strType String containing the task type
   * @return All the tasks that have the specified task type
   * @throws KeyNotFoundException Thrown if their are no tasks with the specified type
   * @throws PersistenceException Thrown if their is an error retrieving a task
   */
  public List<QueueTask> loadByType(String strType) throws KeyNotFoundException,
    PersistenceException;
  
  /**
   * Retrieve a list of tasks that have the specific title sorting by created date
   * 
   * @param strTitle Task Title to find
   * @return A list of tasks
   */
  public List<QueueTask> loadByTitle(String strTitle) throws KeyNotFoundException,
    PersistenceException;
}
