package blackboard.platform.contentsystem.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.List;

/**
 * Resource defines the data object for a resource of the learning system content collection. Resources can be
 * either files or folders.
 */
@PublicAPI
public interface Resource
{

  /**
   * The static DataType value for this resource.
   */
  public static final DataType DATA_TYPE = new DataType(Resource.class);

  /**
   * The resource types defined for a learning system resource.
   */
  public enum Type
  {
    /**
     * Values for each known resource type
     */
    FILE, FOLDER
  }

  /**
   * Retrieves the date that the resource was created.
   * 
   * @return The date that the resource was created.
   */
  public Calendar getCreatedDate();

  /**
   * Retrieves the date that the resource was last modified.
   *
   * @return The date that the resource was last modified.
   */
  public Calendar getModifiedDate();

  /**
   * Retrieves the size of this resource (in bytes).
   * 
   * @return The size of this resource (in bytes).
   */
  public long getFileSize();

  /**
   * Retrieves the permanent URL that is used to uniquely identify and encode the resource ID for this resource.
   * 
   * @return The permanent URL that is used to uniquely identify and encode the resource ID for this resource.
   */
  public String getPermanentURL();

  /**
   * Retrieves the permanent, unique resource ID for this resource.
   * 
   * @return The permanent, unique resource ID for this resource.
   */
  public String getPermanentId();

  /**
   * Retrieves the view URL for the resource. For file resources, this corresponds to the location where the resource
   * can be downloaded to a local file. For folder resources, this corresponds to the folder listing URL.
   * 
   * @return The view URL for the resource.
   */
  public String getViewURL() throws MalformedURLException;

  /**
   * Retrieves the icon URL path for this resource.
   * 
   * @return The icon URL path for this resource.
   */
  public String getIconURL();

  /**
   * Retrieves the user facing name of the resource.
   * 
   * @return The user facing name of the resource.
   */
  public String getBaseName();

  /**
   * Retrieves the location within the content collection of the resource.
   * 
   * @return The location within the content collection of the resource.
   */
  public String getLocation();

  /**
   * Retrieves the parent path for the resource.
   * 
   * @return The parent path for the resource.
   */
  public String getParentPath();

  /**
   * Retrieves the user ID of the creator of the resource.
   * 
   * @return The user ID of the creator of the resource.
   */
  public String getCreator();

  /**
   * Retrieves the resource type (e.g. Folder or File).
   * 
   * @return The resource type (e.g. Folder or File).
   */
  public Type getType();

  /**
   * Retrieves the status of this particular resource
   */
  public boolean isValidEntry();

  /**
   * Gets the ID (primary key self Id).
   * 
   * @return Id The resource ID
   * @throws PersistenceException
   */
  public Id getId() throws PersistenceException;

  /**
   * Retrieves a list of alignments linked to this file.
   *
   * @return a list of alignments linked to this file
   * @throws PersistenceException
   */
  public List<String> getAlignments() throws PersistenceException;

  /**
   * There is no documented contract for this method. Implementations decide the text.
   */
  public String getFileTypeDescription();
}
