package blackboard.platform.contentsystem.manager;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;

import java.io.InputStream;

/**
 * The learning system DocumentManager is a service that can be used for managing user files. The manager exposes an
 * API that can be used to manage resources (folders and files).
 */
@PublicAPI
public interface DocumentManager extends IDocumentManager
{

  /** This key is used in the bb_registry table. This specifies the target location string to be used. */
  public static final String CS_REGISTRY_KEY = "bbcms_target_location";

  /** The value used to configure the file manager to use the owner's home directory. */
  public static final String FILE_MANAGER_HOME_LOCATION = "home_directory";

  /**
   * Creates a new directory.
   * 
   * @param parentPath
   *          Parent path
   * @param folderName
   *          Folder name
   * @return If the operation is successful, return folder
   * @throws KeyNotFoundException
   *           If the parentDirectory cannot be found
   * @throws PersistenceException
   *           If the method fails
   */
  public ResourceFolder createFolder(String parentPath, String folderName) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads a folder from the location.
   * 
   * @param path
   *          The relative path for the folder
   * @return If the resource is found, return folder, otherwise return null.
   * @throws KeyNotFoundException
   *           If the resource cannot be found
   * @throws PersistenceException
   *           If the method fails
   */
  public ResourceFolder loadFolder(String path) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes a folder or file from the location.
   * 
   * @param path
   *          The relative path for the resource
   * @throws KeyNotFoundException
   *           If the resource cannot be found
   * @throws PersistenceException
   *           If the method fails
   */
  public void remove(String path) throws KeyNotFoundException, PersistenceException;

  /**
   * Creates a new file.
   * 
   * @param folderPath
   *          The folder path for the file
   * @param fileName
   *          The name of the file
   * @param contents
   *          The file content as an input stream
   * @param duplicateFileHandling
   *          The operation performed if a file with the same name already exists in the specified folder
   * @return If the operation is successful, return resource file
   * @throws KeyNotFoundException
   *           If a file exists and the duplicateFileHandling is set to ThrowError
   * @throws PersistenceException
   *           If the method fails
   */
  public ResourceFile createFile(String folderPath, String fileName, InputStream contents,
      DuplicateFileHandling duplicateFileHandling) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a file from the location.
   * 
   * @param path
   *          The relative path for the file
   * @return If the resource is found, return resource file, otherwise return null.
   * @throws KeyNotFoundException
   *           If the resource cannot be found
   * @throws PersistenceException
   *           If the method fails
   */
  public ResourceFile loadFile(String path) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a Resource from the path
   * 
   * @param path
   *          The relative path for the resource
   * @return Resource if found, otherwise returns null
   * @throws PersistenceException
   *           If the method fails
   */
  public Resource loadResource(String path) throws PersistenceException;

  /**
   * Copies a file or folder from one location to another.
   * 
   * @param source
   *          The source path
   * @param destination
   *          The destination path
   * @param duplicateFileHandling
   *          The operation performed if a file with the same name already exists in the specified folder
   * @return Path of copied resource.
   * @throws KeyNotFoundException
   *           If a file exists and the duplicateFileHandling is set to ThrowError
   * @throws PersistenceException
   *           If the method fails
   */
  public String copy(String source, String destination, DuplicateFileHandling duplicateFileHandling)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Moves a file or folder from one location to another.
   * 
   * @param source
   *          The source path
   * @param destination
   *          The destination path
   * @param duplicateFileHandling
   *          The operation performed if a file with the same name already exists in the specified folder
   * @throws KeyNotFoundException
   *           If a file exists and the duplicateFileHandling is set to ThrowError, or the source path cannot be found
   * @throws PersistenceException
   *           If the method fails
   */
  public void move(String source, String destination, DuplicateFileHandling duplicateFileHandling)
      throws KeyNotFoundException, PersistenceException;
}
