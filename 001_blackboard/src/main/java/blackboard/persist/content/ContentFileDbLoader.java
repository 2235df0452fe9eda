package blackboard.persist.content;

import blackboard.base.BbList;
import blackboard.data.content.ContentFile;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.sql.Connection;
import java.util.List;

/**
 * Loads a ContentFile object from the data store.
 */
@PublicAPI
public interface ContentFileDbLoader extends Loader
{

  /** Public string constant identifying this loader. */
  public static final String TYPE = "ContentFileDbLoader";

  /**
   * Loads a ContentFile object from the datastore
   * 
   * @param id Id of the ContentFile to be loaded.
   * @return The populated ContentFile
   * @throws KeyNotFoundException Thrown if the requested id is not found.
   * @throws PersistenceException Thrown if any other problem occurs in the persistence layer.
   */
  public ContentFile loadById(Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Same as loadById(Id), but runs on the caller's connection.
   */
  public ContentFile loadById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * includeAcl controls whether the file's access control list is loaded too.
   */
  public ContentFile loadById(Id id, Connection con, boolean includeAcl)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns all ContentFiles within the specified ContentFolder.
   * 
   * @param id The Id of the ContentFolder whose ContentFiles should be
   *          returned.
   * @return A list of ContentFile objects.
   */
  public BbList<ContentFile> loadByContentFolderId(Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Same as loadByContentFolderId(Id), but runs on the caller's connection.
   */
  public BbList<ContentFile> loadByContentFolderId(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * loadAcl controls whether each file's access control list is loaded too.
   */
  public BbList<ContentFile> loadByContentFolderId(Id id, Connection con,
      boolean loadAcl) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a List of ContentFile objects which are associated with the
   * Content identified by the passed contentId parameter.
   * 
   * @param contentId The Id of the Content whose ContentFiles should be
   *          returned.
   * @return A list of ContentFile Objects.
   * @throws KeyNotFoundException Thrown if the contentId does not exist.
   * @throws PersistenceException Thrown if any other problem occurs in the
   *           persistence layer while accessing data.
   */
  public BbList<ContentFile> loadByContentId(Id contentId)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Same as loadByContentId(Id), but runs on the caller's connection.
   */
  public BbList<ContentFile> loadByContentId(Id contentId, Connection con)
      throws PersistenceException, KeyNotFoundException;

  /**
   * loadFolder and loadAcl each add related data to every returned file.
   */
  public BbList<ContentFile> loadByContentId(Id contentId, Connection con,
      boolean loadFolder, boolean loadAcl)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Returns a List of ContentFile objects which have Content objects that are
   * associated with the course identified by the passed courseId parameter.
   * Only Files with content handlers with the same handle as the content
   * handler passed will be retrieved.
   * 
   * @param courseId The Id of the Course whose ContentFiles should be returned.
   * @param contentHandler The handler type associated with the files sought.
   * @return A list of ContentFile objects.
   * @throws KeyNotFoundException Thrown if the courseId does not exist.
   * @throws PersistenceException Thrown if any other problem occurs in the
   *           persistence layer.
   */
  public BbList<ContentFile> loadByCourseIdAndContentHandler(Id courseId,
      ContentHandlerInfo contentHandler)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Returns a List of Ids of the Content objects associated with a given
   * ContentFile.
   * 
   * @param courseId The Id of the Course whose Content objects should be
   *          returned.
   * @param fileId Id of the ContentFile record from which content items are to
   *          be retrieved.
   * @return A list of Content Ids.
   * @throws PersistenceException Thrown if any other problem occurs in the
   *           persistence layer.
   */
  public List<Id> getContentIdListByCourseIdAndFileId(Id courseId, Id fileId)
      throws PersistenceException;

  /**
   * Provides access to a ContentFileDbLoader instance.
   */
  public static final class Default
  {

    /**
     * Returns a ContentFileDbLoader instance.
     * 
     * @return The requested ContentFileDbLoader.
     */
    public static ContentFileDbLoader getInstance()
        throws PersistenceException
    {
      // Get the persistence manager's service handle.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

      // Obtain a loader handle and return it.
      return ((ContentFileDbLoader)pm.getLoader(TYPE));
    }
  }

}
