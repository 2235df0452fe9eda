package blackboard.data.course;

import blackboard.data.ValidationException;
import blackboard.db.Transaction;
import blackboard.persist.PersistenceException;
import blackboard.platform.filesystem.FileSystemException;

/**
 * Queues tasks that copy one course into another.
 */
public interface CourseCloneQueueOperationHandler
{
  /**
   * Submits an exact copy clone request to the queue.
   * 
   * @param originalCourse the course to copy from
   * @param newCourse the course to copy to
   * @param copyContent
   * @throws ValidationException
   * @throws blackboard.persist.PersistenceException
   * @throws blackboard.platform.filesystem.FileSystemException
   */
  @Transaction
  public void queueExactCopyCloneTask(Course originalCourse, Course newCourse, boolean copyContent)
     throws ValidationException,
            PersistenceException,
              FileSystemException;
  
}
