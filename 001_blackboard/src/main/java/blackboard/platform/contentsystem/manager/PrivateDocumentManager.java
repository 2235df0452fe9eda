package blackboard.platform.contentsystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The learning system PrivateDocumentManager is a service that can be used for managing course files. The manager
 * exposes an API that can be used to manage resources (folders and files).
 */
public interface PrivateDocumentManager extends IDocumentManager, IDocumentManagerEx
{
  /**
   * Creates a new directory.
   * 
   * @param course
   *          The Course instance
   * @param parentFolder
   *          The directory path
   * @return If the operation is successful, folder is the object class which represents the folder.
   * @throws KeyNotFoundException
   *           If the parentDirectory cannot be found
   * @throws PersistenceException
   *           If the method fails
   */
  public ResourceFolder createFolder(Course course, String parentFolder) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads a folder from the location.
   * 
   * @param course
   *          The Course instance
   * @param folder
   *          The relative path representing the folder
   * @return If the resource exists, folder is the object returned representing the folder.
   * @throws KeyNotFoundException
   *           If the resource cannot be found
   * @throws PersistenceException
   *           If the method fails
   */
  public ResourceFolder loadFolder(Course course, String folder) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a Resource from the course directory. The returned resource can be either a folder or a file.
   * 
   * @param course
   *          The Course instance
   * @param path
   *          The relative path representing the resource
   * @return The object representing the resource
   * @throws KeyNotFoundException
   *           If the resource cannot be found
   * @throws PersistenceException
   *           If the method fails
   */
  public Resource loadResource(Course course, String path) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes a file or folder from a Course instance
   * 
   * @param course
   *          The Course instance
   * @param location
   *          The relative path to the file or folder in the Course instance
   * @throws KeyNotFoundException
   *           If the resource cannot be found
   * @throws PersistenceException
   *           If the method fails
   */
  public void removeResource(Course course, String location) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes the resources of a course
   * 
   * @param course
   *          The Course instance
   * @param docmgrLoc
   *          a local location
   * @throws PersistenceException
   *           If the method fails
   */
  public void purgeCourseResources(Course course, File docmgrLoc) throws PersistenceException;

  /**
   * Creates a file resource within the Course instance.
   * 
   * @param course
   *          The Course instance
   * @param path
   *          The destination relative path for the file
   * @param iStream
   *          The file content as an input stream
   * @param duplicateFileHandling
   *          The operation performed if a file with the same name already exists in the specified folder
   * @param userId
   *          The user id of the file's owner
   * @return If the operation is successful, ResourceFile represents the file resource.
   * @throws KeyNotFoundException
   *           If a file exists and the duplicateFileHandling is set to ThrowError
   * @throws PersistenceException
   *           If the method fails
   */
  public ResourceFile createFile(Course course, String path, InputStream iStream,
      DuplicateFileHandling duplicateFileHandling, Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * Creates a file resource within the Course instance.
   * 
   * @param course
   *          The Course instance
   * @param fileName
   *          The name of the file
   * @param destination
   *          The destination relative path for the file
   * @param iStream
   *          The file content as an input stream
   * @param duplicateFileHandling
   *          The operation performed if a file with the same name already exists in the specified folder
   * @param userId
   *          The user id of the file's owner
   * @return If the operation is successful, ResourceFile represents the file resource.
   * @throws KeyNotFoundException
   *           If a file exists and the duplicateFileHandling is set to ThrowError
   * @throws PersistenceException
   *           If the method fails
   */
  public ResourceFile createFile(Course course, String fileName, String destination, InputStream iStream,
      DuplicateFileHandling duplicateFileHandling, Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the content of a file resource from the specified location.
   * 
   * @param course
   *          The Course instance
   * @param path
   *          The relative path for the file
   * @return If the resource is found, the return value is the ResourceFile representing the resource, otherwise null
   *         is returned.
   * @throws KeyNotFoundException
   *           If the resource cannot be found
   * @throws PersistenceException
   *           If the method fails
   */
  public ResourceFile loadFile(Course course, String path) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns whether a resource exists or not in a Course instance
   * <p>
   * Useful to avoid KeyNotFoundException
   * 
   * @param course
   *          The Course instance
   * @param path
   *          The relative path for the resource
   * @return true if the file exists, false otherwise
   */
  public boolean resourceExists(Course course, String path) throws PersistenceException;

  /**
   * Copies a file or folder from a Course instance to another Course instance.
   * 
   * @param source
   *          The source Course instance
   * @param destination
   *          The destination Course instance
   * @param sourcePath
   *          The source relative path to the file or folder
   * @param destinationPath
   *          The destination relative path
   * @throws PersistenceException
   *           If the method fails
   */
  public void copyResources(Course source, Course destination, String sourcePath, String destinationPath)
      throws PersistenceException;

  /**
   * Copies a file or folder from a Course instance to another Course instance.
   * 
   * @param source
   *          The source Course instance
   * @param destination
   *          The destination Course instance
   * @param sourcePath
   *          The source relative path to the file or folder
   * @throws PersistenceException
   *           If the method fails
   */
  public void copyResources(Course source, Course destination, String sourcePath) throws PersistenceException;

  /**
   * Moves a file or folder from one location to another in a Course instance.
   * 
   * @param course
   *          The Course instance
   * @param sourcepath
   *          The source relative path
   * @param destination
   *          The destination relative path
   * @throws PersistenceException
   *           If the method fails
   */
  public void moveResources(Course course, String sourcepath, String destination) throws PersistenceException;

  /**
   * Moves a file or folder from the content repository to the local file system.
   * 
   * @param course
   *          The Course instance
   * @param sourcepath
   *          The source relative path
   * @param destination
   *          A java.io.File directory on the local file system
   * @throws PersistenceException
   *           If the method fails
   */
  public void moveResources(Course course, String sourcepath, java.io.File destination) throws PersistenceException;

  /**
   * Copies a file or folder from the content repository to the local file system.
   * 
   * @param course
   *          The Course instance
   * @param source
   *          The source relative path to the file or folder
   * @param destination
   *          The destination on the local file system
   * @param overwriteExisting
   *          Whether an existing destination may be overwritten
   * @throws PersistenceException
   *           If the method fails
   */
  public void copyToLocalResources(Course course, String source, File destination, boolean overwriteExisting)
      throws PersistenceException;

  /**
   * Copies a file or folder from the local filesystem into the content repository for a given Course instance.
   * 
   * @param course
   *          The Course instance
   * @param source
   *          Source of local filesystem
   * @param destination
   *          Destination relative to the Course instance
   * @throws PersistenceException
   *           If the method fails
   */
  public void copyToPrivateResources(Course course, File source, File destination) throws PersistenceException;

  /**
   * Dispatch a document request
   * 
   * @param request
   * @param response
   * @param servletContext
   * @exception IOException
   */
  public void dispatchDocument(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
      throws IOException;

  /**
   * Dispatch a WebDAV OPTIONS request
   * 
   * @param request
   * @param response
   * @param servletContext
   * @exception IOException
   */
  public void dispatchWebDAVOptions(HttpServletRequest request, HttpServletResponse response,
      ServletContext servletContext) throws IOException;

  /**
   * Load the Folder from the destination
   * 
   * @param destination
   * @return ResourceFolder built from the Location
   * @throws PersistenceException
   */
  public ResourceFolder loadFolder(String destination) throws KeyNotFoundException, PersistenceException;

  /**
   * Makes a duplicate of a file or directory.
   * 
   * @param source
   *          The resource location to copy
   * @param destination
   *          The new destination
   * @throws PersistenceException
   *           If the method fails
   */
  public void copy(String source, String destination) throws PersistenceException;

  /**
   * This returns the course's location in the content system as a path string.
   */
  public String getCourseLocation(Course course);

  /**
   * This is the same lookup keyed by a course id string, for callers that have no Course object.
   */
  public String getCourseLocation(String courseId);
}
