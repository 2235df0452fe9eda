package blackboard.data.course;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;
import java.util.List;

/**
 * The public course manager API. CourseManagerEx extends it, and CourseManagerImpl implements both
 * through the factories.
 */
@PublicAPI
public interface CourseManager 
{
  /**
   * <p>
   * Removes the given courses and their disk assets.
   * </p>
   * 
   * @param courseIds the list of courses to remove
   * @param fileStatus the queued/deleted status we set the files to
   * @return a list of the courses that were removed correctly
   * 
   * @throws PersistenceException
   * @throws IOException
   * @throws FileSystemException
   */
  public List<Course> remove(List<Id> courseIds, String fileStatus) 
                     throws PersistenceException, IOException, FileSystemException;
  
  /**
   * <p>
   * Removes the course and its disk assets.
   * </p>
   * 
   * @param courseId is the primary key of the target course.
   * 
   * @throws IOException
   * @throws PersistenceException
   * @throws FileSystemException
   */
  public void remove(Id courseId) throws PersistenceException, IOException, FileSystemException;
   
  /**
   * <p>
   * Looks for the specific course
   * </p>
   * 
   * @param id course id to be loaded.
   * @return the single loaded course
   * @throws PersistenceException
   */
  public Course getCourse(Id id) throws PersistenceException;
  
  /**
   * @param course
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void setDefaultSettings(Course course) throws PersistenceException,
      ValidationException;
  
  /**
   * @param sourceCourse
   * @param targetCourse
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void duplicateSettings(Course sourceCourse, Course targetCourse) throws PersistenceException,
      ValidationException;
  
  /**
   * @param sourceCourse
   * @param targetCourse
   * @param imported
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void duplicateSettings(Course sourceCourse, Course targetCourse, boolean imported) throws PersistenceException,
      ValidationException;
  
  /**
   * @param sourceCourse
   * @param targetCourse
   * @param imported
   * @param getDuration
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void duplicateSettings(Course sourceCourse, Course targetCourse, boolean imported, boolean getDuration) throws PersistenceException,
      ValidationException;
  
  /**
   * Gets the course id for the course identified by the provided pk1.
   * @param courseIdPk1 the pk1 of the Course
   * @return String representation of the course id, null if no
   * matching course found
   */
  public String getCourseIdByCoursePkId(Id courseIdPk1);
}
