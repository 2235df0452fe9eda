package blackboard.platform.filesystem;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

import java.io.File;

/**
 * Classes implementing FileManager are expected to return File or String objects for use.  These
 * values can then be used to manipulate files in Blackboard.
 *
 * Note: FileManager interfaces should be registered with FileSystemService under the appropriate
 * DataType key.
 *
 */
@PublicAPI
public interface FileManager
{
  /**
   * Separator for web paths, which is fixed to a forward slash whatever the host system uses.
   */
  public static final char WEB_DELIMITER = '/';

  /**
   * Expected to return the root directory for storing and retrieving files objects. The root directory
   * is defined as the top level of the hierarchy for a given key.
   *
   * @param key DataType key
   * @return File object
   * @throws blackboard.platform.filesystem.FileSystemException
   */
  File getRootDirectory(final Id key) throws FileSystemException;

  /**
   * Returns the web root directory for the given Id.  This directory will be protected by
   * permissions.
   *
   * @param key DataType Id
   * @return
   * @throws blackboard.platform.filesystem.FileSystemException
   */
  String getWebRootDirectory(final Id key) throws FileSystemException;

  /**
   * Returns the root directory.  This directory is unrestricted (and needs to be carefully controlled).
   *
   * @param key DataType key
   * @return File object
   * @throws FileSystemException
   */
  File getUnprotectedRootDirectory(final Id key) throws FileSystemException;

  /**
   * Returns the root directory for web access.  This directory is unrestricted (and needs to be carefully controlled).
   *
   * @param key DataType key
   * @return String representation of the file object
   * @throws FileSystemException
   */
  String getUnprotectedWebRootDirectory(final Id key) throws FileSystemException;

}
