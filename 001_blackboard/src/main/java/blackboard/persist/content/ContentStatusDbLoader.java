package blackboard.persist.content;

import blackboard.data.content.ContentStatus;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Interface for loading ContentStatus objects from the data store.
 */
@PublicAPI
public interface ContentStatusDbLoader extends Loader
{

  /**
   * Public string constant identifying this loader.
   */
  public static final String TYPE = "ContentStatusDbLoader";

  /**
   * Returns a list of ContentStatus objects that are associated with the
   * content identified by contentId. This is potentially a long running method
   * (the table this method loads from has a large amount of data contained
   * within it), use with caution.
   * 
   * @param contentId The Id of the Content whose ContentStatus objects are to
   *          be returned.
   * @return A list of ContentStatus objects.
   */
  public List<ContentStatus> loadByContentId(Id contentId, Connection con) throws PersistenceException;

  /**
   * Returns a list of ContentStatus objects that are associated with the
   * content identified by contentId. This is potentially a long running method
   * (the table this method loads from has a large amount of data contained
   * within it), use with caution.
   * 
   * @param contentId The Id of the Content whose ContentStatus objects are to
   *          be returned.
   * @return A list of ContentStatus objects.
   */
  public List<ContentStatus> loadByContentId(Id contentId)
      throws PersistenceException;

  /**
   * Returns the ContentStatus object identified by contentId, which is
   * associated with user identified by userId. The ContentStatus object is used
   * to store information about the read state of a particular Content item, and
   * who has or has not read the Content item.
   * 
   * @param contentId The Id of the Content.
   * @param userId The Id of the User.
   * @return The ContentStatus object.
   */
  public ContentStatus loadByContentIdAndUserId(Id contentId, Id userId, Connection con) throws PersistenceException;

  /**
   * Returns the ContentStatus object identified by contentId, which is
   * associated with user identified by userId. The ContentStatus object is used
   * to store information about the read state of a particular Content item, and
   * who has or has not read the Content item.
   * 
   * @param contentId The Id of the Content.
   * @param userId The Id of the User.
   * @return The ContentStatus object.
   */
  public ContentStatus loadByContentIdAndUserId(Id contentId, Id userId)
      throws PersistenceException;

  /**
   * Returns the ContentStatus objects that are associated with the Course
   * identified by courseId. The ContentStatus object is used to store
   * information about the read state of a particular Content item, and who has
   * or has not read the Content item.
   * 
   * @param courseId The Id of the Course whose ContentStatus object is to be
   *          returned.
   * @return The list of ContentStatus objects associated with the given Course
   *         Id.
   */
  public List<ContentStatus> loadByCourseId(Id courseId, Connection con) throws PersistenceException;

  /**
   * Returns the ContentStatus objects that are associated with the Course
   * identified by courseId. The ContentStatus object is used to store
   * information about the read state of a particular Content item, and who has
   * or has not read the Content item.
   * 
   * @param courseId The Id of the Course whose ContentStatus object is to be
   *          returned.
   * @return The list of ContentStatus objects associated with the given Course
   *         Id.
   */
  public List<ContentStatus> loadByCourseId(Id courseId)
      throws PersistenceException;

  /**
   * Returns the ContentStatus objects that are associated with the Course
   * identified by courseId and userId. The ContentStatus object is used to
   * store information about the read state of a particular Content item, and
   * who has or has not read the Content item.
   * 
   * @param courseId The Id of the Course whose ContentStatus object is to be
   *          returned.
   * @param userId The Id of the User who the ContentStatus objects in the
   *          course have been read by.
   * @return The list of ContentStatus objects associated with the given Course
   *         Id
   */
  public List<ContentStatus> loadByCourseIdAndUserId(Id courseId, Id userId, Connection con) throws PersistenceException;

  /**
   * Returns the ContentStatus objects that are associated with the Course
   * identified by courseId and userId. The ContentStatus object is used to
   * store information about the read state of a particular Content item, and
   * who has or has not read the Content item.
   * 
   * @param courseId The Id of the Course whose ContentStatus object is to be
   *          returned.
   * @param userId The Id of the User who the ContentStatus objects in the
   *          course have been read by.
   * @return The list of ContentStatus objects associated with the given Course
   *         Id
   */
  public List<ContentStatus> loadByCourseIdAndUserId(Id courseId, Id userId)
      throws PersistenceException;

  /**
   * Default accesses for <code>ContentStatusDbLoader</code>.
   */
  public static final class Default
  {

    /**
     * Returns a ContentStatusDbLoader instance. This static method allows the
     * client to obtain a reference to a ContentStatusDbLoader via the
     * persistence manager for the purpose of loading
     * <code>ContentStatus</code> objects from the data store.
     * 
     * @return Loader of the ContentStatusDbLoader the client requested.
     */
    public static ContentStatusDbLoader getInstance()
        throws PersistenceException
    {
      // The loader comes from the database persistence manager, not from the XML one.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

      // The lookup is by TYPE name. The cast fails if another class is registered under it.
      return ((ContentStatusDbLoader)pm.getLoader(TYPE));
    }

  }

}
