package blackboard.data.course;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Interface which defines data stored by Course, but not immediately visible. 
 * For example, preferences and settings and widgets used to model common
 * behavior.
 * 
 */
public interface CourseManagerEx extends CourseManager
{
  /**
   * This is the course id of the special system course that isSystemCourse identifies.
   */
  public static final String SYSTEM_COURSE_ID = "SYSTEM";
  
  // Service Of Spaces primary key id
  public static final String SOS_PK2 = "1";

  // Matches any character not allowed in a course id
  public static final Pattern COURSE_ID_PATTERN = Pattern.compile("[^0-9a-zA-Z_\\-\\.]");

  /**
   * This takes the course id string and not the Id primary key, and it can fail with file system
   * or I/O errors.
   */
  public void recycle(String courseId) throws FileSystemException, IOException;

  /**
   * Updates the data in the persistence layer.
   * 
   * @param course course
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void persist(Course course) throws PersistenceException,
      ValidationException;
  
  /**
   * Checks whether the given course is the special system course.
   * @param course the course to check
   * @return true if this is the system course
   */
  boolean isSystemCourse(Course course);

  /**
   * Copies the general settings of <code>source</code> over to
   * <code>dest</code>. Preferences and availability will also be copied.
   * 
   * @param source source course
   * @param dest destination course
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Override
  public void duplicateSettings(Course source, Course dest)
      throws PersistenceException, ValidationException;
  
  /**
   * Copies the settings of <code>source</code> over to <code>dest</code>,
   * and allows for enrollments to be copied as well.
   * 
   * @param source source course
   * @param dest destination course
   * @param copyEnrollments if true, then duplicate enrollment as well 
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Override
  public void duplicateSettings(Course source, Course dest, boolean copyEnrollments)
      throws PersistenceException, ValidationException;
  
  /**
   * Copies the settings for the supplied <code>keys</code> over to
   * <code>dest</code>.
   * 
   * @param source source course
   * @param dest destination course
   * @param settings Set of keys to be copied from <code>source</code>.
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void duplicateSettings(Course source, Course dest, Set<String> settings)
      throws PersistenceException, ValidationException;
  
  /**
   * Modifies the course, setting the default preferences and availability. 
   * 
   * @param course the target course
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Override
  public void setDefaultSettings(Course course)
      throws PersistenceException, ValidationException;
  
  /**
   * Sets the welcome page preference for the given course.
   * 
   * @param enableFlag true to remove the welcome page, false otherwise
   */
  public void setWelcomePageCoursePreference(Course course, boolean enableFlag);
  
  /**
   * Returns true if the welcome page is disabled. 
   */
  public boolean isWelcomePageCourseDisabled(Course course);

  /**
   * Widget method to disable the welcome page by default.
   * 
   * @param serviceLevel
   * @param enableFlag
   */
  public void setWelcomePageSystemPreference(Course.ServiceLevel serviceLevel,
      boolean enableFlag);
  
  /**
   * Returns true if the welcome page is disabled. This is a system setting.
   */
  public boolean isWelcomePageSystemDisabled(Course.ServiceLevel serviceLevel);
  
  /**
   * Widget method to add a custom help file for the welcome page according to
   * Service Level.
   * 
   * @param help the additional help
   */
  public void setWelcomePageCustomHelp(Course.ServiceLevel serviceLevel, FormattedText help);
  
  /**
   * Returns custom help markup that should be standard for the service level.
   */
  public FormattedText getWelcomePageCustomHelp(Course.ServiceLevel serviceLevel);
  
  /**
   * Returns custom help markup for this particular course.
   */
  public List<FormattedText> getWelcomePageCustomCourseHelp(Course course);
  
  /**
   * <p>Gets the list of alerts for this user in this course.</p>
   * 
   * @param userId
   * @param courseId
   * @return the alerts
   */
  public List<String> getCourseAlerts(Id userId, Id courseId);
}
