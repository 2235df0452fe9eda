package blackboard.platform.syllabus;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;

import java.io.File;

/**
 * Locates the stored syllabus of a syllabus content item.
 */
public class CourseSyllabusManager
{
  /**
   * The name of the file holding the syllabus in the item's content directory.
   */
  private static final String SYLLABUS_FILE_NAME = "syllabus.xml";

  public File getSyllabusFile(Course course, Id contentId) throws FileSystemException
  {
    // Syllabus files live with the course content files, under each item's own directory.
    CourseContentFileManager mgr = FileSystemServiceFactory.getInstance().getFileManager(
        Content.DATA_TYPE);
    // Only the path is built here; the file may not exist yet.
    return new File(mgr.getRootDirectory(course, contentId), SYLLABUS_FILE_NAME);
  }
}
