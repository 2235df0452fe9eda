package blackboard.platform.filesystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;

import java.io.File;
import java.io.IOException;

/**
 * This FileManager implementation manages the directories pertaining to a course. (e.g. base
 * directory, documents directory, and content directory)
 * 
 * 
 */
@PublicAPI
public class CourseFileManager extends AbstractFileManager
{
  /**
   * Returns the base course file directory representing: /courses/
   * 
   * @return a File object pointing to the root of all course files
   * @throws FileSystemException directory structure is invalid
   */
  public File getRootDirectory() throws FileSystemException
  {
    try
    {
      // Returns the shared "courses" parent without creating it on disk.
      String strCourseDir = "courses";
      File fCourseDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), strCourseDir);
      return fCourseDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.courseroot");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns the course directory where the course level files for a specific course should be
   * stored
   * 
   * @param id course Id
   * @return a File object pointing to a course directory
   * @throws FileSystemException directory structure is invalid
   */
  @Override
  public File getRootDirectory(Id id) throws FileSystemException
  {
    try
    {
      // Goes through the loaded Course so the folder is named by its course id string, not by the
      // database id.
      return getRootDirectory(getCourseObject(id));
    }
    catch (Exception exc)
    {
      String errMsg = buildMessage("filesys.err.dir.course");
      throw new FileSystemException(errMsg, exc);
    }
  }

  /**
   * Returns the web course directory where the course level files for a specific course should be
   * stored
   * 
   * @param courseId a Course Id
   * @return a string from the web root directory
   * @throws FileSystemException directory structure is invalid
   */
  @Override
  public String getWebRootDirectory(Id courseId) throws FileSystemException
  {
    try
    {
      Course crs = getCourseObject(courseId);

      return getWebRootDirectory(crs);
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.course");
      throw new FileSystemException(errMsg, e);
    }
  }

  public File getMessagingDirectory(Id crs) throws FileSystemException
  {
    try
    {
      Course course = getCourseObject(crs);
      // The Id overload loads the course and then uses its course id string, so both overloads
      // give the same folder.
      return getMessagingDirectory(course.getCourseId());
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.messaging");
      throw new FileSystemException(errMsg, e);
    }
  }

  public File getMessagingDirectory(String courseId) throws FileSystemException
  {
    try
    {
      // Not created on disk; callers must create the messaging folder before writing.
      File fMessagingDir = new File(getRootDirectory(courseId), "messaging");
      return fMessagingDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.messaging");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Get the web messaging directory. Format is: /courses/1/COURSE_ID/messaging/
   * 
   * @param crs the course ID
   * @return messaging url
   * @throws FileSystemException
   */
  public String getWebMessagingDirectory(Id crs) throws FileSystemException
  {
    StringBuilder messagingUrl = new StringBuilder();
    // Inherits the trailing '/' from the course web root, so "messaging/" is simply appended.
    messagingUrl.append(getWebRootDirectory(crs));
    messagingUrl.append("messaging");
    messagingUrl.append('/');
    return messagingUrl.toString();
  }

  /**
   * Returns the directory where banner images are stored for content areas within the specific
   * course.
   * 
   * @param course course Id where the banner is used
   * @param id uniquely identifies an area where the banner image will be saved
   * @return a File object pointing to the banner directory
   * @throws FileSystemException directory structure is invalid
   */
  public File getPageBannerDirectory(Id course, Id id) throws FileSystemException
  {
    // types are part of the path name
    String strBannerDir = "pagebanner" + File.separatorChar + id.getDataType().getName() + File.separatorChar + id.toExternalString() + File.separatorChar;

    try
    {
      Course crs = null;
      // A null or unset course falls back to the system course, so banners with no course still
      // get a course folder.
      if (course != null && course.isSet())
      {
        crs = getCourseObject(course);
      }
      else
      {
        // get system course
        crs = CourseDbLoader.Default.getInstance().loadSystemCourse();
      }
      // The banner path ends in the data type name and external id of the area, so different
      // object types with equal ids do not clash.
      File fDbDir = new File(getRootDirectory(crs), strBannerDir);

      return fDbDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.pagebanner");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns the web directory where banner images are stored for content areas within the specific
   * course.
   * 
   * @param course Course id
   * @param id unique identifier for a content area
   * @return a String representation for the web directory
   * @throws FileSystemException If the directory structure is invalid
   */
  public String getWebPageBannerDirectory(Id course, Id id) throws FileSystemException
  {
    // Built with '/' for URLs, mirroring the File.separatorChar layout of the disk variant.
    String strBannerDir = "pagebanner" + '/' + id.getDataType().getName() + '/' + id.toExternalString() + '/';

    try
    {
      Course crs = null;
      if (course != null && course.isSet())
      {
        crs = getCourseObject(course);
      }
      else
      {
        // get system course
        crs = CourseDbLoader.Default.getInstance().loadSystemCourse();
      }

      String strWebBannerDir = getWebRootDirectory(crs) + strBannerDir;

      return strWebBannerDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.pagebanner");
      throw new FileSystemException(errMsg, e);
    }
  }

  public File getRecycleDirectory(Id course) throws FileSystemException
  {
    File courseRecycleDir = null;

    try
    {
      File recycleDir = FileSystemServiceFactory.getInstance().getRecycleDirectory();
      // A null course returns the shared recycle root itself, not a per-course folder.
      if (null == course)
      {
        return recycleDir;
      }

      Course crs = getCourseObject(course);
      String localCourseDirName = getCourseDirectoryLocalName(crs.getCourseId());
      courseRecycleDir = new File(recycleDir, localCourseDirName);

      // Creation failure is turned into an IOException so it is reported with the temp-directory
      // message.
      if (!courseRecycleDir.exists() && !courseRecycleDir.mkdirs())
      {
        throw new IOException("Could not create recycle directory: " + courseRecycleDir.toString());
      }

      return courseRecycleDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.temp");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns the local dir address for a course: courses/1/COURSE_ID/
   * 
   * @param courseId the course id (name) of the course
   * @return String: local dir address
   */
  private String getCourseDirectoryLocalName(String courseId)
  {
    StringBuilder courseDir = new StringBuilder();
    courseDir.append("courses");
    courseDir.append(File.separatorChar);
    // The fixed "1" segment is part of every course path, e.g. "courses/1/<course id>/".
    courseDir.append("1");
    courseDir.append(File.separatorChar);
    courseDir.append(courseId);
    courseDir.append(File.separatorChar);
    return courseDir.toString();
  }

  /**
   * Returns the course directory where the course level files for a specific course should be
   * stored
   * 
   * @param crs the course instance,
   * @return a File object pointing to a course directory
   * @throws FileSystemException directory structure is invalid
   */
  public File getRootDirectory(Course crs) throws FileSystemException
  {
    return getRootDirectory(crs.getCourseId());
  }

  public File getRootDirectory(String courseId) throws FileSystemException
  {
    String strCourseDir = getCourseDirectoryLocalName(courseId);
    // Not created on disk; callers must create the folder before writing.
    File fCourseDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), strCourseDir);
    return fCourseDir;
  }

  public String getWebRootDirectory(Course crs)
  {
    return getWebRootDirectory(crs.getCourseId());
  }

  public String getWebRootDirectory(String courseId)
  {
    // Must match the disk layout above, e.g. "/courses/1/<course id>/".
    StringBuilder webCourseDir = new StringBuilder();
    webCourseDir.append('/');
    webCourseDir.append("courses");
    webCourseDir.append('/');
    webCourseDir.append("1");
    webCourseDir.append('/');
    webCourseDir.append(courseId);
    webCourseDir.append('/');
    return webCourseDir.toString();
  }

}
