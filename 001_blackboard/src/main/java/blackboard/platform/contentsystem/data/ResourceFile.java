package blackboard.platform.contentsystem.data;

import blackboard.platform.api.PublicAPI;

import java.io.InputStream;
import java.util.List;

/**
 * A file resource whose version numbers are 0-based. The value -1 means the file is not versioned.
 */
@PublicAPI
public interface ResourceFile extends Resource
{
  /**
   * getVersion and getVersionCount return this value for unversioned files, so check for it before
   * using either as an index or a size.
   */
  public static final int NOT_VERSIONED = -1;

  /**
   * Retrieves the MIME type of the file.
   * 
   * @return The MIME type of the file.
   */
  public String getMimeType();

  /**
   * Retrieves the binary contents of the file.
   * 
   * @return The binary contents of the file.
   */
  public InputStream getContents();

  /**
   * Retrieve the version of the file. 0 is the first version in the list.
   * 
   * @return -1 if file isn't versioned, else the 0-based version
   */
  public int getVersion();

  /**
   * Retrieve the size of version list.
   * 
   * @return -1 if the file isn't versioned, else the array size
   */
  public int getVersionCount();

  /**
   * Retrieves the persistent permanent, unique resource ID with version for this resource
   * 
   * @return The permanent, unique resource ID with version for this resource
   */
  public String getPermanentVersionedId();

  /**
   * Retrieve the list of versions for this file. Empty list indicates no versioning is present.
   * Additionally, list isn't vetted against permissions or configuration, so there may be versions
   * that will not be usable by the consumer.
   */
  public List<ResourceFile> getVersions();
}
