package blackboard.platform.filesystem;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * Interface for the controlled file systems service utility class. It helps to manage the files generated and
 * used by the portal.
 * There is a file system for each business object for which files need to be attached
 *
 */
@PublicAPI
public interface FileSystemService extends CorePlatformService, SingletonService
{
   /**
    * Deprecated lookups remain for callers that predate file managers; new code should get the
    * manager for the DataType instead.
    */
   @Deprecated
   File getCourseDirectory(String p_sCourseId)  throws FileSystemException;
   @Deprecated
   File getCourseDirectory(Course p_Course)  throws FileSystemException;
   @Deprecated
   String getWebCourseDirectory(String p_sCourseId)  throws FileSystemException;
   @Deprecated
   String getWebCourseDirectory(Course p_Course)  throws FileSystemException;
   @Deprecated
   File getRootCourseDirectory()  throws FileSystemException;
   @Deprecated
   String getWebContentDirectory(String p_sCourseId, Id contentItemKey) throws FileSystemException;
   @Deprecated
   String getWebContentDirectory(Course p_Course, Id contentItemKey) throws FileSystemException;
   /**
    * String forms take ids as text and may go through a database load or Id parsing, so they can
    * fail in more ways than the Id forms.
    */
   @Deprecated
   String getWebContentDirectory(String strCourseId, String strId ) throws FileSystemException;
   @Deprecated
   File getContentDirectory(String p_sCourseId, Id contentItemKey) throws FileSystemException;
   @Deprecated
   File getContentDirectory(Course p_Course, Id contentItemKey) throws FileSystemException;
   @Deprecated
   String getWebAttemptDirectory(String p_sCourseId, Id attemptId,AttemptFile.FileType fileType) throws FileSystemException;
   @Deprecated
   String getWebAttemptDirectory(String p_sCourseId, String attemptId, AttemptFile.FileType fileType) throws FileSystemException;
   @Deprecated
   String getWebAttemptDirectory(Course p_Course, Id attemptId,AttemptFile.FileType fileType) throws FileSystemException;
   @Deprecated
   File getAttemptDirectory(String p_sCourseId, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException;
   @Deprecated
   File getAttemptDirectory(Course p_Course, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException;
   @Deprecated
   File getBrandingDirectory(Id portalBrandingId) throws FileSystemException;
   @Deprecated
   String getWebBrandingDirectory(Id portalBrandingId) throws FileSystemException;
   @Deprecated
   File getModuleDirectory(Id moduleId) throws FileSystemException;
   @Deprecated
   String getWebModuleDirectory(Id moduleId) throws FileSystemException;
   /**
    * Products are keyed by a plain number rather than an Id.
    */
   @Deprecated
   File getProductDirectory(Integer p_iProductId) throws FileSystemException;
   @Deprecated
   String getWebProductDirectory(Integer p_iProductId) throws FileSystemException;
   @Deprecated
   File getSponsorsDirectory(Id sponsorsId) throws FileSystemException;
   @Deprecated
   String getWebSponsorsDirectory(Id sponsorsId) throws FileSystemException;
   /**
    * The no-argument form and the form taking a VirtualInstallation both give a data directory;
    * the second names which installation.
    */
   File getVIDataDirectory() throws FileSystemException;
   File getVIDataDirectory(VirtualInstallation vi) throws FileSystemException;
   File getVISystemDataDirectory() throws FileSystemException;
   String getWebVISystemDataDirectory() throws FileSystemException;
  /**
   * Gets the session file directory.
   *
   * @return the session file directory
   * @throws FileSystemException the file system exception
   * @see blackboard.platform.filesystem.manager.SessionFileManager - to remove deprecation
   */
   @Deprecated
   File getSessionDirectoryRoot() throws FileSystemException;
   /**
    * Gets the session web file directory.
    *
    * @return the session web file directory
    * @throws FileSystemException the file system exception
 * @see blackboard.platform.filesystem.manager.SessionFileManager - to remove deprecation
    */
   @Deprecated
   String getWebSessionDirectoryRoot() throws FileSystemException;
   
   /**
    * Get the Web Service session directory root (really the parent)
    */
   File getWebServiceSessionDirectoryRoot() throws FileSystemException;
   /**
    * Get the Web Service directory root
    */
   File getWebServiceDirectoryRoot() throws FileSystemException;
   File getTempDirectory() throws FileSystemException;
   File getLogsDirectory() throws FileSystemException;
   /**
    * The no-argument form and the File form are not deprecated, unlike the course form below.
    */
   File getRecycleDirectory() throws FileSystemException;
  /**
   * Gets the course recycle file directory.
   *
   * @param course the course
   * @return the recycle file directory
   * @throws FileSystemException the file system exception
   * @see blackboard.platform.filesystem.manager.CourseFileManager - to remove deprecation
   */
  @Deprecated
  File getRecycleDirectory(Course course) throws FileSystemException;

   /**
    * May also throw IOException, so it can do real disk work rather than only build a path.
    */
   File getRecycleDirectory(File root) throws FileSystemException, IOException ;
    /**
     * Gets the messaging file directory.
     *
     * @param p_sCourseId the course id
     * @return the messaging file directory
     * @throws FileSystemException the file system exception
     * @see blackboard.platform.filesystem.manager.CourseFileManager - to remove deprecation
     */
   @Deprecated
   File getMessagingDirectory(String p_sCourseId) throws FileSystemException;
   @Deprecated
   File getMessagingDirectory(Course p_Course) throws FileSystemException;
   @Deprecated
   File getMessagingDirectory(Id p_iCourseId) throws FileSystemException;
   @Deprecated
   String getWebMessagingDirectory(String p_sCourseId) throws FileSystemException;
   @Deprecated
   String getWebMessagingDirectory(Course p_Course) throws FileSystemException;
   @Deprecated
   String getWebMessagingDirectory(Id p_iCourseId) throws FileSystemException;

   /**
    * Not a directory lookup; handles a multipart upload from the request.
    */
   @Deprecated
   MultipartRequest processUpload(HttpServletRequest request) throws IOException;
   /**
    * Throws IOException rather than FileSystemException, unlike the other lookups here.
    */
   @Deprecated
   File getCollabDocDirectory() throws IOException;
    /**
     * Get Discussion Board File path
     * @param strCourseId Course Id
     * @param msgId DB Has Msg Id
     * @return String representation of message directory path
     * @throws FileSystemException
     * * @see blackboard.platform.filesystem.manager.DiscussionBoardFileManager - to remove deprecation
     */
    @Deprecated
    String getWebDbDirectory( String strCourseId, Id msgId ) throws FileSystemException;

    /**
     * Get Discussion Board File path
     * @param course Course
     * @param msgId DB Has Msg Id
     * @return String representation of message directory path
     * @throws FileSystemException
     * * @see blackboard.platform.filesystem.manager.DiscussionBoardFileManager - to remove deprecation
     */
   @Deprecated
    String getWebDbDirectory( Course course, Id msgId ) throws FileSystemException;


  /**
   * Get Discussion Board File path
   * @param strCourseId Course Id
   * @param strId String representation of msg Id
   * @return String representation of message directory path
   * @throws FileSystemException
   * * @see blackboard.platform.filesystem.manager.DiscussionBoardFileManager - to remove deprecation
   */
  @Deprecated
  String getWebDbDirectory( final String strCourseId, final String strId ) throws FileSystemException;


  /**
   * Get Discussion Board File
   * @param strCourseId Course Id
   * @param msgId DB Has Msg Id
   * @return File object representing path
   * @throws FileSystemException
   * @see blackboard.platform.filesystem.manager.DiscussionBoardFileManager - to remove deprecation
   */
  @Deprecated
  File getDbDirectory( String strCourseId, Id msgId ) throws FileSystemException;

   /**
    * Get Discussion Board File
    * @param course Course
    * @param msgId message Id
    * @return File object representing path
    * @throws FileSystemException
    * @see blackboard.platform.filesystem.manager.DiscussionBoardFileManager - to remove deprecation
    */
   @Deprecated
   File getDbDirectory( Course course, Id msgId ) throws FileSystemException;


    /**
     * This method is responsible for updating rich text content that could potentially embed
     * other files.  It will take all of the files coming in off of the request and store them
     * locally in the data directory and update each file with the new absolute path.
     * @param location
     * @param text
     * @return FormattedText with appropriate updates
     * @throws FileSystemException
     */
    FormattedText processEmbeddedFiles(Location location, FormattedText text) throws FileSystemException;

   /**
    * Move the files from the destination location up to the source location.  The files will no longer
    * be tracked by the destination location.
    * @param srcLocation the locaiton to promote the files to
    * @param dstLocation the source of files
    */
   void processEmbeddedFiles(Location srcLocation, Location dstLocation) throws FileSystemException;

   /**
    * Accessor returning the root directory for Bb docs.
    *
    * @return File for the location of Bb docs.
    * @throws FileSystemException
    */
   File getDocsDirectory() throws FileSystemException;


   /**
    * Returns the manager for accessing the file structures for a given DataType.
    * @param key
    * @return
    */
   <T extends FileManager> T getFileManager(DataType key);

}
