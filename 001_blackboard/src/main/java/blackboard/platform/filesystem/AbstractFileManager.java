package blackboard.platform.filesystem;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.io.File;

/**
 * Base of the file managers: error messages from the file system bundle, course lookups, and no
 * unprotected area unless a manager defines one.
 */
@PublicAPI
public abstract class AbstractFileManager implements FileManager
{
  private static final String BUNDLE = "filesystem";

  /** @return the localized message of the file system bundle key */
  protected String buildMessage(String key)
  {
    return BundleManagerFactory.getInstance().getBundle(BUNDLE).getString(key);
  }

  /** @return the course with the id (loaded from the database) */
  protected Course getCourseObject(Id courseId) throws PersistenceException
  {
    // Goes to the database on every call; nothing is cached here.
    return CourseDbLoader.Default.getInstance().loadById(courseId);
  }

  /** @return the file manager of courses, for managers whose files live in the course area */
  protected CourseFileManager getCourseFileManager()
  {
    // Resolved through the file system service on each call, under the course data type.
    return FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
  }

  /**
   * Managers whose files are kept per course and object (two keys) have no root for a single key.
   *
   * @throws FileSystemException always, unless a manager defines a single-key root
   */
  public File getRootDirectory(Id key) throws FileSystemException
  {
    throw new FileSystemException(buildMessage("filesys.err.dir.course"));
  }

  public String getWebRootDirectory(Id key) throws FileSystemException
  {
    throw new FileSystemException(buildMessage("filesys.err.dir.course"));
  }

  /** This manager has no unprotected area: its root is used. */
  public File getUnprotectedRootDirectory(Id key) throws FileSystemException
  {
    // Throws unless getRootDirectory is overridden; override this too if unprotected files live
    // elsewhere.
    return getRootDirectory(key);
  }

  public String getUnprotectedWebRootDirectory(Id key) throws FileSystemException
  {
    // Same delegation for web paths.
    return getWebRootDirectory(key);
  }
}
