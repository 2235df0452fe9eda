package blackboard.platform.contentsystem.manager;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ICSResourceLink;
import blackboard.platform.contentsystem.data.ICSResourceLinkWrapper;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.service.SaveEmbeddedFilesStrategy;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.Location;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This extends the public DocumentManager with operations that depend on context, course homes,
 * resource links, versioning and quotas. Several methods consult the current context or user.
 */
public interface DocumentManagerEx extends DocumentManager, IDocumentManagerEx
{
  /**
   * The depth of the search, see
   * {@link blackboard.platform.contentsystem.manager.DocumentManagerEx#getDocumentListing(String, SearchDepth)}.
   */
  public enum SearchDepth
  {
    /** Get the top level listing */
    TOP,

    /** Get the listing and include the children */
    INCLUDE_CHILDREN,

    /** Get the listing and include the children, but include a custom view of the folder */
    INCLUDE_CHILDREN_AND_CUSTOM,
  }

  /**
   * Copies data in the content system to a local storage location
   * 
   * @param fileName
   *          The name of the file in the content system
   * @param baseDir
   *          The directory where the function will place the file
   * @throws FileSystemException
   *           If the method fails
   */
  public void writeToLocalFileSystem(String fileName, File baseDir) throws FileSystemException;

  /**
   * Writes data in the content system to a local OutputStream
   * 
   * @param fileName
   *          The path of the file or directory to copy
   * @param os
   *          The OutputStream to which the data will be written
   * @throws FileSystemException
   *           If the method fails
   */
  public void writeToLocalOutputStream(String fileName, OutputStream os) throws FileSystemException;

  /**
   * Write data from the content system to a temp direct in the local storage location
   * 
   * @param fileName
   *          The name of the source file
   * @return The file in the local storage location
   * @throws FileSystemException
   *           If the method fails
   */
  public File writeToLocalTempDir(String fileName, String prefix) throws FileSystemException;

  /**
   * Writes files and directories to the content system
   * 
   * @param baseDir
   *          The base directory containing the files and directories to copy
   * @param fileName
   *          The destination in the Content System
   * @return list of files copied over. All files will keep their original name
   * @throws FileSystemException
   *           If the method fails
   */
  public List<String> writeToContentSystem(File baseDir, String fileName, boolean save) throws FileSystemException;

  /**
   * Writes files and directories to the content system
   * <p>
   * If destination file name is specified, baseDir has to be a file and we rename the copied file to the file name
   * specified.
   * 
   * @param baseDir
   *          The base directory containing the files and directories to copy
   * @param fileName
   *          The destination in the Content System
   * @param destinationFileName
   *          The file name used when storing baseDir into the content system
   * @return list of files copied over. All files will keep their original name
   * @throws FileSystemException
   *           If the method fails
   */
  public List<String> writeToContentSystem(File baseDir, String fileName, String destinationFileName, boolean save)
      throws FileSystemException;

  /**
   * Writes data to the content system
   * 
   * @param fileName
   *          The name under which the data will be stored in the Content System
   * @param is
   *          The InputStream from which the data will be read
   * @return The path of the created file
   * @throws FileSystemException
   *           If the method fails
   */
  public String writeToContentSystem(String fileName, InputStream is, boolean save) throws FileSystemException;

  /**
   * Gets the file or directory from the designated location inside the content collection. If no document exists, then
   * null is returned.
   * 
   * @param path
   *          String representing path to document location
   * @return Resource The document
   */
  public Resource getDocument(String path);

  /**
   * Gets the document with no access check
   * 
   * @param location
   * @return
   */
  public Resource getDocumentWithAdminContext(String location);

  /**
   * Returns the home directory of the course.
   * 
   * @param course
   * @return The home directory
   */
  public String getHomeDirectory(Course course);

  /**
   * Return whether the course is using the default home directory
   * @param course
   * @return
   */
  public boolean isUsingDefaultHomeDirectory(Course course);

  /**
   * Sets a home directory for the course
   * 
   * @param key
   *          The course ID
   * @param path
   *          The relative path to the home directory
   * @throws FileSystemException
   *           If the path cannot be resolved to a valid source
   */
  public void setHomeDirectory(Id key, String path) throws FileSystemException;

  /**
   * Returns the default home directory of a course
   * 
   * @param course
   */
  public String getDefaultHomeDirectory(Course course);

  /**
   * Return how many immediate children under course's home directory
   * @param homeDirecotry
   * @return
   * @throws PersistenceException
   */
  public int getCourseHomeDirImmediateChildNum(String homeDirecotry, boolean onlyCountFolder) throws PersistenceException;
  
  /**
   * This returns a String path for a course given by its id, unlike the Course overload above. The
   * boolean changes the result, but its meaning is not documented here.
   */
  public String getDefaultHomeDirectory(String courseId, boolean isForCopic);
  
  /**
   * Finds the course home directory, create default home folder if not exists.
   * <p>
   * If course is Course and course home register is not set, set course's home directory and return default home folder 
   * If course home register is associated with a folder already which is not folder of organization, return the folder,
   * If course home register is associated with a folder already which is folder of organization, return default home folder 
   * @param course
   */
  public ResourceFolder findOrCreateCourseHomeDirectory(Course course) throws FileSystemException;
  
  /**
   * Unlike setHomeDirectory, this declares no FileSystemException, so it cannot report that a path
   * is unresolvable.
   */
  public void setHomeDirectoryRegistry(Id key, String path);

  /**
   * Gets the home directory associated with the context.
   * 
   * @return String path to folder
   */
  public String getVTBEHomeByContext();

  /**
   * Sets the home directory associated with the context.
   * 
   * @param directory
   *          The home directory to use
   */
  public void setVTBEHomeByContext(String directory) throws FileSystemException;

  /**
   * Gets the home directory associated with the course.
   * 
   * @return String path to course(or org) home folder or null
   */
  public String getVTBEHome(Course course);

  /**
   * Set course(or org) home register
   * 
   * @param key
   *          The course ID
   * @param directory
   *          The relative path to the home directory
   * @throws FileSystemException
   *           If the path cannot be resolved to a valid source
   */
  public void setVTBEHome(Id key, String directory) throws FileSystemException;

  /**
   * Gets resource listing within a particular path, to the given search depth.
   * 
   * @param path
   *          The path to use
   * @param depth
   *          The depth of the search, see {@link SearchDepth}
   * @return List<Resource> containing all the resources matching the search criteria
   * @throws FileSystemException
   *           The exception thrown if an error occurs
   */
  public List<Resource> getDocumentListing(String path, SearchDepth depth) throws FileSystemException;

  /**
   * Gets the location by context
   * 
   * @return String
   */
  public String getLocationByContext();

  /**
   * @param key
   * @return boolean
   */
  public boolean accessedViaWebDAV(String key);

  /**
   * Gets the relative WebDAV URL (without server name and context root included) to a specific resource using its
   * path
   * 
   * @param path
   *          The path whose URL will be obtained
   * @return The WebDAV URL to the specified resource
   */
  public String getRelativeWebDAVURI(String path);

  /**
   * Convert every link in the formatted text so that it points to a valid location in the content system. Local links
   * in the User's collection are converted to links in Content System.
   * 
   * @param saveEmbeddedFilesStrategy
   * @param location
   * @param formattedText
   * @return
   * @throws FileSystemException
   */
  public FormattedText convertVTBELocalToContentSystem(SaveEmbeddedFilesStrategy saveEmbeddedFilesStrategy,
      Location location, FormattedText formattedText) throws FileSystemException;

  /**
   * Checks that the specified path is accessible to the current user. An exception is thrown otherwise.
   * 
   * @param path
   *          Path to check
   * @throws FileSystemException
   *           If the user doesn't have access to the file or directory
   */
  public void assertDocumentIsAccessible(String path) throws FileSystemException;

  /**
   * Checks that the specified path is editable by the current user. An exception is thrown otherwise.
   * 
   * @param path
   *          Path to check
   * @throws FileSystemException
   *           If the user doesn't have access to the file or directory
   */
  public void assertDocumentIsEditable(String path) throws FileSystemException;

  /**
   * Checks that the specified path can be written to for import purposes.
   *
   * @param path Path to check
   * @throws FileSystemException if the user doesn't have access to the file or directory
   */
  public void assertDocumentCanWriteImportData(String path) throws FileSystemException;

  /**
   * Copies a file or folder from one location in the content collection to another, while specifying whether or not to
   * overwrite
   * 
   * @param sourcePath
   *          The source path
   * @param destinationPath
   *          The destination path
   * @param overwrite
   *          the boolean that sets overwrite On for true, throws error for false.
   * @throws FileSystemException
   *           The exception thrown if 1. an error occurs, or 2. the user doesn't have access to the source or
   *           destination path.
   */
  public void copy(String sourcePath, String destinationPath, boolean overwrite) throws FileSystemException;

  /**
   * Loads the versioned file from the location
   * 
   * @param path
   *          The relative path for the file
   * @param version
   *          The 0-based version
   * @return If the versioned resource is found, return resource file, otherwise return null.
   * @throws KeyNotFoundException
   *           If the resource cannot be found
   * @throws PersistenceException
   *           If the method fails
   */
  public ResourceFile loadFile(String path, int version) throws KeyNotFoundException, PersistenceException;

  /**
   * Enable/disable versioning on file. If true, file will be versioned for all write operations. If false, file will
   * NOT be versioned.
   * 
   * @param path
   * @param versions
   *          True to enable versioning, false to disable
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void enableFileVersions(String path, boolean versions) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all versions of a versioned file from the location. Note that File doesn't have to have versions
   * <p>
   * Empty list is returned for unversioned files.
   * 
   * @param path
   *          The relative path of the file.
   * @return List of versions
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ResourceFile> loadAllFileVersions(String path) throws KeyNotFoundException, PersistenceException;

  /**
   * Remove file and/or file version.
   *
   * @param path                  The relative path for the resource
   * @param version               The 0-based version to remove
   * @throws KeyNotFoundException
   *           If the resource cannot be found
   * @throws PersistenceException
   *           If the method fails
   */
  public void removeFile(String path, int version) throws KeyNotFoundException, PersistenceException;

  /**
   * Writes files to the content system, automatically renaming it if a file by the same name already exists
   * 
   * @param baseFile
   *          The base directory containing the files and directories to copy
   * @param destinationDir
   *          The directory where the function will place the file in the context of the CMS
   * @param newName
   *          The new name of the file
   * @return list of files copied over
   * @throws FileSystemException
   */
  public List<String> writeToContentSystemWithAutomaticRename(File baseFile, String destinationDir, String newName)
      throws FileSystemException;

  /**
   * Writes file to the content system, automatically renaming it if a file by the same name already exists
   * 
   * @param baseFile
   *          The base directory containing the files and directories to copy
   * @param destinationDir
   *          The directory where the function will place the file in the context of the CMS
   * @return the path of the file copied over
   * @throws FileSystemException
   */
  public String writeToContentSystemWithAutomaticRename(File baseFile, String destinationDir) throws FileSystemException;

  /**
   * Registers resource link against associated course object.
   *
   * @param id
   *          The Id for the course object(ie. assignment) associated with the link
   * @param courseId
   *          The course Id
   * @param resourceLink
   *          The resource link string
   */
  public void registerResourceLink(Id id, Id courseId, String resourceLink);

  /**
   * Registers resource link against associated course object
   *
   * @param id
   *          The Id for the course object(ie. assignment) associated with the link
   * @param coureId
   *          The course Id
   * @param resourceLink
   *          The resource link string
   * @param storageType
   *          The storage type for the resource link
   */
  public void registerResourceLink(Id id, Id coureId, String resourceLink, ICSResourceLink.StorageType storageType);

  /**
   * Copies alignments of the course object to the linked resource.
   *
   * @param content
   *          source course object
   * @param linkTarget
   *          target resource link
   * @throws PersistenceException
   */
  public void propagateCourseObjectAlignments(Content content, String linkTarget) throws PersistenceException;

  /**
   * Registers embedded resources as resource link
   *
   * @param cId
   *         course Id
   * @param content
   *         course object associated with formattedText
   * @param formattedText
   * @return validated list of registered links
   */
  public List<String> registerEmbeddedResourceLinks(Id cId, Id content, FormattedText formattedText);

  /**
   * Unregisters resource link against associated course object
   * 
   * @param courseId
   *          The Id for the course associated with this resource link
   * @param resourceLink
   *          The resource link string
   */
  public void unregisterResourceLink(Id courseId, String resourceLink);

  /**
   * Unregisters resource link against associated course object
   * 
   * @param courseId
   *          The Id for the course associated with this resource link
   * @param contentId
   *          The Id for the course object(ie. assignment) associated with the link
   */
  public void unregisterResourceLinks(Id courseId, Id contentId);

  /** 
   * Registers orphaned content of course content with associated link resource(folder) upon course removal  
   * 
   * @param resourceLinkPath
   *          The resource to be protected
   */
  public void setOrphanedCourseByLocationProperty(String resourceLinkPath);

  /** 
   * Registers orphaned content of organization content with associated link resource(folder) upon org removal  
   * 
   * @param resourceLinkPath
   *          The resource to be protected
   */
  public void setOrphanedOrgByLocationProperty(String resourceLinkPath);

  /**
   * Get all of the registered link entries for the resource
   * 
   * @param resourceLink
   *          The resource record to use
   * @return The registered entries for the specified resource
   */
  public List<ICSResourceLinkWrapper> getResourceLinks(String resourceLink);

  /**
   * Determines if a resource is being properly protected by the system
   * 
   * @param resourceLink
   *          The resource to be validated
   * @return Boolean that determines if endpoints are already protected
   */
  public boolean isResourceLinked(String resourceLink);

  /**
   * The limit is returned as a String, not a byte count. Parse it before comparing it with
   * getDirectoryQuota values, which are longs in bytes.
   */
  public String getCourseFilesMaxSize();

  /**
   * This is the organization counterpart of getCourseFilesMaxSize and is also a String.
   */
  public String getOrgFilesMaxSize();

  /**
   * Removes invalid characters from an entry name
   * 
   * @param name
   *          The name to verify
   * @return The verified name
   */
  public String removeInvalidEntryNameCharacters(String name);

  /**
   * Moves a file or folder from one location to another.
   * 
   * @param source
   *          The source path
   * @param destination
   *          The destination path
   * @param duplicateFileHandling
   *          The operation performed if a file with the same name already exists in the specified folder
   * @param noWebDAVCall
   *          An indication allowing us to not force a call to WebDAV
   * @throws KeyNotFoundException
   *           If a file exists and the duplicateFileHandling is set to ThrowError, or the source path cannot be found
   * @throws PersistenceException
   *           If the method fails
   */
  public void move(String source, String destination, DuplicateFileHandling duplicateFileHandling, boolean noWebDAVCall)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Change the owner of the managed file/folder in the Content System
   * 
   * @param resource
   *          The full name of the file/folder in the Content System (with path)
   * @param newUserId
   *          The id of the new owner
   * @param recursive
   *          True if the subfolders and files should be changed as well
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void changeOwnership(String resource, Id newUserId, boolean recursive) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Determines if a resource exists within the Content System
   * 
   * @param resource
   * @return True if the resource exists, else false
   * @throws PersistenceException
   */
  public boolean resourceExists(String resource) throws PersistenceException;

  /**
   * Determines if a resource exists within the Content System for the given course
   * 
   * @param course
   * @param resource
   * @return True if the resource exists, else false
   * @throws PersistenceException
   */
  public boolean resourceExists(Course course, String resource) throws PersistenceException;

  /**
   * Loads a resource associated with the given course
   * 
   * @param resource
   * @param courseId
   * @return the loaded Resource
   * @throws PersistenceException
   */
  public Resource loadResource(String resource, Id courseId) throws PersistenceException;

  /**
   * Despite the "assert" name, this returns a boolean and may also throw. Callers must handle both
   * outcomes.
   */
  public boolean assertCourseCSHomeExists(String path) throws Exception;

  /**
   * This is the deleted-course counterpart of assertCourseCSHomeExists, with the same mix of a
   * boolean result and exceptions.
   */
  public boolean assertDeletedCourseCSHomeExists(String path) throws Exception;

  /**
   * This needs the live servlet request and response, so it can only be called inside request
   * handling.
   */
  public String generateVTBEHTMLFileContextualMenu(HttpServletRequest request, HttpServletResponse response, String source)
      throws Exception;

  /**
   * Editability is judged against the current request as well as the content and file, so it can
   * differ between users.
   */
  public boolean isContentFileEditable(HttpServletRequest request, Content content, ContentFile contentFile)
      throws Exception;

  /**
   * Removes course content
   * 
   * @param paths
   *          Paths to remove
   * @throws Exception
   */
  public void removeCourseContent(String... paths) throws Exception;

  /**
   * Checks if a directory is empty
   * @param path
   * @return
   * @throws Exception
   */
  public boolean isEmptyDirectory(String path) throws Exception;

  /**
   * Removes any resource link entries for the given Content that are no longer referenced by the FormattedText.
   * @param content the content owning the links
   * @param text the text referencing the links
   * @throws Exception 
   */
  public void removeOldResourceLinks(Content content, FormattedText text) throws Exception;

  /**
   * Sets the quota value for the given Course instance.
   *
   * @param course a Course instance which the quota value is to be set on
   * @param quota the quota value
   * @param writeToDB whether to write the quota value to database to persist
   */
  public void setDirectoryQuota(Course course, long quota, boolean writeToDB) throws Exception;

  /**
   * Query the quota setting for the given Course instance.
   *
   * @param course a Course instance
   * @return the quota value in bytes
   */
  public long getDirectoryQuota(Course course);

  /**
   * Query the quota setting of a course based on its content system (CS) path location
   * @param path is the content system path location of the course
   * @return the quota value in bytes
   * @throws PersistenceException
   */
  public long getDirectoryQuota(String path) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the amount of content file space to allot to a copy of a course.
   *
   * @param sourceCourse the course being copied
   * @param destCourse the copy of the source course
   * @return disk space quota in bytes that the destination course can have
   */
  public long getQuotaForCourseCopy(Course sourceCourse, Course destCourse);
}
