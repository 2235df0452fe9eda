package blackboard.platform.filesystem;

import blackboard.collab.data.CollabSession;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.data.discussionboard.Message;
import blackboard.persist.DataType;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.filesystem.manager.CollaborationFileManager;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.filesystem.manager.DiscussionBoardFileManager;
import blackboard.platform.filesystem.manager.GradebookFileManager;
import blackboard.platform.filesystem.manager.SessionFileManager;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.portal.data.Module;
import blackboard.portal.data.Sponsorship;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;

/**
 * Implements the deprecated methods of FileSystemService by delegating to the file managers
 * returned by the getFileManager lookup.
 *
 */
abstract class DeprecatedFileSystemService implements FileSystemService
{
  /**
   * Returns the instructor directory for a course.
   *
   * @param courseId
   *          CourseId of the course.
   * @return course instructor directory file object.
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public File getCourseDirectory(String courseId) throws FileSystemException
  {
    // Each deprecated method looks up the manager registered under a DataType and casts it; a
    // manager of another type under that key fails with ClassCastException.
    CourseFileManager mgr = (CourseFileManager)getFileManager(Course.DATA_TYPE);
    return mgr.getRootDirectory(courseId);
  }

  /**
   * Returns the instructor directory for a course.
   *
   * @param course
   *          Course object.
   * @return course instructor directory file object.
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public File getCourseDirectory(Course course) throws FileSystemException
  {
    CourseFileManager mgr = (CourseFileManager)getFileManager(Course.DATA_TYPE);
    return mgr.getRootDirectory(course);
  }

  /**
   * Returns the instructor file system path to the directory for this course.
   *
   * @param courseId
   * @return
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public String getWebCourseDirectory(String courseId) throws FileSystemException
  {
    CourseFileManager mgr = (CourseFileManager)getFileManager(Course.DATA_TYPE);
    return mgr.getWebRootDirectory(courseId);
  }

  /**
   * Retuurns the instructor file system path to the directory for this course.
   *
   * @param course
   *          Course object.
   * @return String path
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public String getWebCourseDirectory(Course course) throws FileSystemException
  {
    CourseFileManager mgr = (CourseFileManager)getFileManager(Course.DATA_TYPE);
    return mgr.getWebRootDirectory(course);
  }

  /**
   * This method returns a File for the root directory of Course Management.
   *
   * @return
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public File getRootCourseDirectory() throws FileSystemException
  {
    CourseFileManager mgr = (CourseFileManager)getFileManager(Course.DATA_TYPE);
    return mgr.getRootDirectory();
  }

  /**
   * Returns the instructor path to the content item directory of a course.
   *
   * @param courseId
   * @param contentId
   * @return
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public String getWebContentDirectory(String courseId, Id contentId) throws FileSystemException
  {
    CourseContentFileManager mgr = (CourseContentFileManager)getFileManager(Content.DATA_TYPE);
    return mgr.getWebRootDirectory(courseId, contentId);
  }

  /**
   * Returns the instructor path to the content item directory of a course.
   *
   * @param course
   * @param contentId
   * @return
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public String getWebContentDirectory(Course course, Id contentId) throws FileSystemException
  {
    CourseContentFileManager mgr = (CourseContentFileManager)getFileManager(Content.DATA_TYPE);
    return mgr.getWebRootDirectory(course, contentId);
  }

  /**
   * Returns the instructor path to the content item directory of a course.
   *
   * @param courseId
   * @param contentId
   * @return
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public String getWebContentDirectory(String courseId, String contentId) throws FileSystemException
  {
    CourseContentFileManager mgr = (CourseContentFileManager)getFileManager(Content.DATA_TYPE);
    try
    {
      // Any failure building the Id from the string, not only persistence errors, is wrapped as a
      // FileSystemException.
      return mgr.getWebRootDirectory(courseId, Id.generateId(Content.DATA_TYPE, contentId));
    }
    catch (Exception e)
    {
      throw new FileSystemException(e);
    }
  }

  /**
   * Returns the instructor directory of a course content item directory.
   *
   * @param courseId
   * @param contentId
   * @return Course-content item directory file object.
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public File getContentDirectory(String courseId, Id contentId) throws FileSystemException
  {
    CourseContentFileManager mgr = (CourseContentFileManager)getFileManager(Content.DATA_TYPE);
    return mgr.getRootDirectory(courseId, contentId);
  }

  /**
   * Returns the instructor directory of a course content item directory.
   *
   * @param course
   * @param contentId
   * @return Course-content item directory file object.
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public File getContentDirectory(Course course, Id contentId) throws FileSystemException
  {
    CourseContentFileManager mgr = (CourseContentFileManager)getFileManager(Content.DATA_TYPE);
    return mgr.getRootDirectory(course, contentId);
  }

  @Deprecated
  @Override
  public String getWebAttemptDirectory(String courseId, Id attemptId, AttemptFile.FileType fileType)
      throws FileSystemException
  {
    GradebookFileManager mgr = (GradebookFileManager)getFileManager(GradableItem.DATA_TYPE);
    // The Id is turned into its external string so this overload shares the manager's String form.
    return mgr.getWebAttemptDirectory(courseId, attemptId.toExternalString(), fileType);
  }

  @Deprecated
  @Override
  public String getWebAttemptDirectory(String courseId, String attemptId, AttemptFile.FileType fileType)
      throws FileSystemException
  {
    GradebookFileManager mgr = (GradebookFileManager)getFileManager(GradableItem.DATA_TYPE);
    return mgr.getWebAttemptDirectory(courseId, attemptId, fileType);
  }

  @Deprecated
  @Override
  public String getWebAttemptDirectory(Course course, Id attemptId, AttemptFile.FileType fileType)
      throws FileSystemException
  {
    GradebookFileManager mgr = (GradebookFileManager)getFileManager(GradableItem.DATA_TYPE);
    // Only the course Id is passed, so the course object must not be null.
    return mgr.getWebAttemptDirectory(course.getId(), attemptId, fileType);
  }

  @Deprecated
  @Override
  public File getAttemptDirectory(String courseId, Id attemptId, AttemptFile.FileType fileType)
      throws FileSystemException
  {
    GradebookFileManager mgr = (GradebookFileManager)getFileManager(GradableItem.DATA_TYPE);
    return mgr.getAttemptDirectory(courseId, attemptId, fileType);
  }

  @Deprecated
  @Override
  public File getAttemptDirectory(Course course, Id attemptId, AttemptFile.FileType fileType)
      throws FileSystemException
  {
    GradebookFileManager mgr = (GradebookFileManager)getFileManager(GradableItem.DATA_TYPE);
    return mgr.getAttemptDirectory(course, attemptId, fileType);
  }

  @Deprecated
  @Override
  public File getBrandingDirectory(Id portalBrandingId) throws FileSystemException
  {
    // Branding, module and sponsorship use the base FileManager methods, so no cast is needed.
    return getFileManager(Branding.DATA_TYPE).getRootDirectory(portalBrandingId);
  }

  @Deprecated
  @Override
  public String getWebBrandingDirectory(Id portalBrandingId) throws FileSystemException
  {
    return getFileManager(Branding.DATA_TYPE).getWebRootDirectory(portalBrandingId);
  }

  @Deprecated
  @Override
  public File getModuleDirectory(Id moduleId) throws FileSystemException
  {
    return getFileManager(Module.DATA_TYPE).getRootDirectory(moduleId);
  }

  @Deprecated
  @Override
  public String getWebModuleDirectory(Id moduleId) throws FileSystemException
  {
    return getFileManager(Module.DATA_TYPE).getWebRootDirectory(moduleId);
  }

  @SuppressWarnings("unchecked")
  @Deprecated
  @Override
  public File getProductDirectory(Integer productId) throws FileSystemException
  {
    try
    {
      // The DataType class is loaded by name at run time, so this works only if that class is
      // present; any failure becomes a FileSystemException.
      Class clazz = Class.forName("blackboard.data.transaction.Transaction");
      DataType dataType = new DataType(clazz);
      // The product number becomes a primary key on the default database container; a null
      // productId throws and is wrapped.
      Id id = new PkId(DatabaseContainer.getDefaultInstance(),
                       dataType,
                       productId.intValue(),
                       1);
      return getFileManager(dataType).getRootDirectory(id);
    }
    catch (Exception e)
    {
      throw new FileSystemException(e);
    }
  }

  @SuppressWarnings("unchecked")
  @Deprecated
  @Override
  public String getWebProductDirectory(Integer productId) throws FileSystemException
  {
    try
    {
      Class clazz = Class.forName("blackboard.data.transaction.Transaction");
      DataType dataType = new DataType(clazz);
      Id id = new PkId(DatabaseContainer.getDefaultInstance(),
                       dataType,
                       productId.intValue(),
                       1);
      return getFileManager(dataType).getWebRootDirectory(id);
    }
    catch (Exception exc)
    {
      throw new FileSystemException(exc);
    }
  }


  @Deprecated
  @Override
  public File getSponsorsDirectory(Id sponsorsId) throws FileSystemException
  {
    return getFileManager(Sponsorship.DATA_TYPE).getRootDirectory(sponsorsId);
  }

  @Deprecated
  @Override
  public String getWebSponsorsDirectory(Id sponsorsId) throws FileSystemException
  {
    return getFileManager(Sponsorship.DATA_TYPE).getWebRootDirectory(sponsorsId);
  }

  @Deprecated
  @Override
  public File getSessionDirectoryRoot() throws FileSystemException
  {
    SessionFileManager mgr = (SessionFileManager) getFileManager(BbSessionImpl.DATA_TYPE);
    return mgr.getRootDirectory();
  }

  @Deprecated
  @Override
  public String getWebSessionDirectoryRoot() throws FileSystemException
  {
    SessionFileManager mgr = (SessionFileManager) getFileManager(BbSessionImpl.DATA_TYPE);
    return mgr.getWebRootDirectory();
  }

  @Deprecated
  @Override
  public File getRecycleDirectory(Course course) throws FileSystemException
  {
    CourseFileManager mgr = (CourseFileManager)getFileManager(Course.DATA_TYPE);
    // Unlike the messaging lookups, this passes the course Id object, so course must not be null.
    return mgr.getRecycleDirectory(course.getId());
  }

  /**
   * Returns the instructor directory for the messaging files.
   *
   * @param courseId
   * @return
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public File getMessagingDirectory(String courseId) throws FileSystemException
  {
    CourseFileManager mgr = (CourseFileManager)getFileManager(Course.DATA_TYPE);
    return mgr.getMessagingDirectory(courseId);
  }

  /**
   * Returns the instructor messaging directory file object.
   *
   * @param course
   * @return
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public File getMessagingDirectory(Course course) throws FileSystemException
  {
    CourseFileManager mgr = (CourseFileManager)getFileManager(Course.DATA_TYPE);
    // Passes the course's String course id, not its Id, to match the String overload.
    return mgr.getMessagingDirectory(course.getCourseId());
  }

  /**
   * Returns the instructor messaging directory file object.
   *
   * @param courseId
   * @return
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public File getMessagingDirectory(Id courseId) throws FileSystemException
  {
    CourseFileManager mgr = (CourseFileManager)getFileManager(Course.DATA_TYPE);
    return mgr.getMessagingDirectory(courseId);
  }

  /**
   * Returns the Path to the instructor messaging directory file object.
   *
   * @param  courseId courseId
   * @return path to messaging directory.
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public String getWebMessagingDirectory(String courseId) throws FileSystemException
  {
    CourseFileManager mgr = (CourseFileManager)getFileManager(Course.DATA_TYPE);
    try
    {
      // A course id string must be resolved through the database first because the manager takes
      // only an Id; a failed load is wrapped.
      Course course = CourseDbLoader.Default.getInstance().loadByCourseId(courseId);
      return mgr.getWebMessagingDirectory(course.getId());
    }
    catch(PersistenceException e)
    {
      throw new FileSystemException(e);
    }
  }

  @Deprecated
  @Override
  public String getWebMessagingDirectory(Course course) throws FileSystemException
  {
    CourseFileManager mgr = (CourseFileManager)getFileManager(Course.DATA_TYPE);
    return mgr.getWebMessagingDirectory(course.getId());
  }

  /**
   * Returns the Path to the instructor messaging directory file object.
   *
   * @param courseId  course Id
   * @return path to messaging directory.
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public String getWebMessagingDirectory(Id courseId) throws FileSystemException
  {
    CourseFileManager mgr = (CourseFileManager)getFileManager(Course.DATA_TYPE);
    return mgr.getWebMessagingDirectory(courseId);
  }

  @Deprecated
  @Override
  public File getCollabDocDirectory() throws IOException
  {
    CollaborationFileManager mgr = (CollaborationFileManager)getFileManager(CollabSession.DATA_TYPE);
    return mgr.getCollabDocDirectory();
  }

  /**
   * Get Discussion Board File path
   * @param strCourseId Course Id
   * @param msgId DB Has Msg Id
   * @return String representation of message directory path
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public String getWebDbDirectory( String strCourseId, Id msgId ) throws FileSystemException
  {
    DiscussionBoardFileManager mgr = (DiscussionBoardFileManager)getFileManager(Message.DATA_TYPE);
    try
    {
      // An empty course id string means no course; UNSET_ID is passed on rather than loading
      // anything.
      Id courseId = Id.UNSET_ID;
      if ( StringUtil.notEmpty( strCourseId ) )
      {
        Course course = CourseDbLoader.Default.getInstance().loadByCourseId(strCourseId);
        courseId = course.getId();
      }
      return mgr.getWebRootDirectory(courseId, msgId);
    }
    catch(PersistenceException exc)
    {
      throw new FileSystemException(exc);
    }
  }

  /**
   * Get Discussion Board File path
   * @param course Course
   * @param msgId DB Has Msg Id
   * @return String representation of message directory path
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public String getWebDbDirectory( Course course, Id msgId ) throws FileSystemException
  {
    // A null course is allowed and means no course, the same as an empty course id string.
    Id courseId = Id.UNSET_ID;
    if(course != null)
    {
      courseId = course.getId();
    }
    DiscussionBoardFileManager mgr = (DiscussionBoardFileManager)getFileManager(Message.DATA_TYPE);
    return mgr.getWebRootDirectory(courseId, msgId);
  }

  /**
   * Get Discussion Board File path
   * @param strCourseId Course Id
   * @param strId String representation of msg Id
   * @return String representation of message directory path
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public String getWebDbDirectory( String strCourseId, String strId ) throws FileSystemException
  {
    DiscussionBoardFileManager mgr = (DiscussionBoardFileManager)getFileManager(Message.DATA_TYPE);
    try
    {
      Id courseId = Id.UNSET_ID;
      if ( StringUtil.notEmpty( strCourseId ) )
      {
        Course course = CourseDbLoader.Default.getInstance().loadByCourseId(strCourseId);
        courseId = course.getId();
      }
      // The message Id is built under the Message DataType; only PersistenceException is caught
      // here, so other errors from building it are not wrapped.
      return mgr.getWebRootDirectory(courseId, Id.generateId(Message.DATA_TYPE, strId));
    }
    catch(PersistenceException e)
    {
      throw new FileSystemException(e);
    }
  }

  /**
   * Get Discussion Board File
   * @param strCourseId Course Id
   * @param msgId DB Has Msg Id
   * @return File object representing path
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public File getDbDirectory( String strCourseId, Id msgId ) throws FileSystemException
  {
    try
    {
      Id courseId = Id.UNSET_ID;
      if ( StringUtil.notEmpty( strCourseId ) )
      {
        Course course = CourseDbLoader.Default.getInstance().loadByCourseId(strCourseId);
        courseId = course.getId();
      }
      // Both public overloads end here so the directory is always created before it is returned.
      return getDbDirectory( courseId, msgId );
    }
    catch( PersistenceException e)
    {
      throw new FileSystemException(e);
    }
  }

  /**
   * Get Discussion Board File
   * @param course Course
   * @param msgId message Id
   * @return File object representing path
   * @throws FileSystemException
   */
  @Deprecated
  @Override
  public File getDbDirectory( Course course, Id msgId ) throws FileSystemException
  {
    Id courseId = Id.UNSET_ID;
    if(course != null)
    {
      courseId = course.getId();
    }

    return getDbDirectory( courseId, msgId );
  }

  /**
   * Get Discussion Board File, creating the directory if needed
   * @param courseId course Id
   * @param msgId message Id
   * @return File object representing path
   * @throws FileSystemException
   */
  private File getDbDirectory( Id courseId, Id msgId ) throws FileSystemException
  {
    DiscussionBoardFileManager mgr = (DiscussionBoardFileManager)getFileManager(Message.DATA_TYPE);
    File rootDirectory = mgr.getRootDirectory(courseId, msgId);
    // Creates missing parent folders too; the web path overloads never create anything.
    FileUtilEx.mkdirs(rootDirectory);
    return rootDirectory;
  }

}
