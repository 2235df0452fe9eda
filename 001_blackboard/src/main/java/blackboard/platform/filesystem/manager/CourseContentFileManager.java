package blackboard.platform.filesystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

/**
 * Locations of content item files, under the course area: "&lt;course root&gt;/content/&lt;object id&gt;".
 */
public class CourseContentFileManager extends AbstractFileManager
{
  private static final String DIR = "content";

  /**
   * The overloads name the course by database Id, by Course, or by course id string. All give
   * "<course web root>content/<id>/".
   */
  public String getWebRootDirectory(Id courseId, Id objectId) throws FileSystemException
  {
    return getCourseFileManager().getWebRootDirectory(courseId) + DIR + '/' + objectId.getExternalString() + '/';
  }

  public File getRootDirectory(Id courseId, Id objectId) throws FileSystemException
  {
    // File form of the same location under the course's file root.
    return new File(new File(getCourseFileManager().getRootDirectory(courseId), DIR), objectId.toExternalString());
  }


  public String getWebRootDirectory(Course course, Id contentId) throws FileSystemException
  {
    return getCourseFileManager().getWebRootDirectory(course) + DIR + '/' + contentId.getExternalString() + '/';
  }

  /** @param courseId the course id string (not the database id) */
  public String getWebRootDirectory(String courseId, Id contentId)
  {
    return getCourseFileManager().getWebRootDirectory(courseId) + DIR + '/' + contentId.getExternalString() + '/';
  }

  public File getRootDirectory(Course course, Id contentId) throws FileSystemException
  {
    return new File(new File(getCourseFileManager().getRootDirectory(course), DIR), contentId.toExternalString());
  }

  /** @param courseId the course id string (not the database id) */
  public File getRootDirectory(String courseId, Id contentId) throws FileSystemException
  {
    // The string is the course id, not a database id, the same as in the web form above.
    return new File(new File(getCourseFileManager().getRootDirectory(courseId), DIR), contentId.toExternalString());
  }
}
