package blackboard.persist.content;

import blackboard.base.BbList;
import blackboard.data.content.Content;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * The ContentDbLoader interface object represents the behavior of the Content database loader.
 * All interactions with the Learning Module Content System database are performed through this
 * interface.
 */
@PublicAPI
public interface ContentDbLoader extends Loader
{

  /**
   * The key used to register and look up this loader in the persistence manager. ContentDbLoaderEx
   * reuses it.
   */
  public static final String TYPE = "ContentDbLoader";

  /**
   * Loads one content item by id. Overloads without a connection let the implementation get its
   * own.
   */
  public Content loadById(Id id) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Uses the given connection, so the call can join the caller's transaction.
   */
  public Content loadById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a Content object.
   * 
   * @param id content id
   * @param con database connection
   * @param loadChildren flag for loading children
   * @param isMembershipId if <code>true</code> then the specified id is
   * a course membership id, otherwise the id is a course id.
   */
  public Content loadById(Id id, Connection con, boolean loadChildren, boolean isMembershipId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Like loadById, but also applies availability rules to the result.
   */
  public Content loadByIdAndAvailability(Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * isAdmin and isMembershipId change which availability rules apply and how the id argument is
   * read.
   */
  public Content loadByIdAndAvailability(Id id, Connection con,
      boolean loadChildren, boolean isAdmin, boolean isMembershipId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a list starting at the given id. The overloads differ only in the connection and in
   * whether children are loaded.
   */
  public BbList<Content> loadListById(Id id)
      throws KeyNotFoundException, PersistenceException;

  public BbList<Content> loadListById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  public BbList<Content> loadListById(Id id, Connection con, boolean loadChildren)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Looks up content by a table-of-contents id rather than by content id.
   */
  public Content loadByTocId(Id id) throws KeyNotFoundException,
      PersistenceException;

  public Content loadByTocId(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  public Content loadByTocId(Id id, Connection con, boolean loadChildren)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the chain of content items leading to the given id.
   */
  public BbList<Content> loadContentPath(Id id)
      throws KeyNotFoundException, PersistenceException;

  public BbList<Content> loadContentPath(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the same path together with status for the given course.
   */
  public List<Content> loadPathAndStatus(Id id, Id courseId, Connection con)
      throws PersistenceException;

  /**
   * Loads direct children of the given content.
   */
  public BbList<Content> loadChildren(Id id) throws KeyNotFoundException,
      PersistenceException;

  public BbList<Content> loadChildren(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  public List<Content> loadChildren(Id id, boolean isAdmin, Connection con)
      throws PersistenceException;

  /**
   * Filters children by what the user can see. includeHidden controls whether hidden items are
   * kept.
   */
  public List<Content> loadAvailableChildren(Id id, Id userId, boolean includeHidden)
      throws KeyNotFoundException, PersistenceException;

  public List<Content> loadAvailableChildren(Id id, Id userId, boolean isAdmin,
      Connection con) throws PersistenceException;

  /**
   * Loads the course's content for a map view, with or without a user.
   */
  public List<Content> loadMapView(Id courseId, Id userId, Connection con)
      throws PersistenceException;

  public List<Content> loadMapView(Id courseId, Connection con)
      throws PersistenceException;

  /**
   * Returns only content that can be marked reviewed in the course.
   */
  public List<Content> loadReviewableByCourseId(Id courseId)
      throws KeyNotFoundException, PersistenceException;

  public List<Content> loadReviewableByCourseId(Id courseId, Connection con)
      throws PersistenceException;

  /**
   * Matches content in a course by title, so several items may come back.
   */
  public List<Content> loadByCourseIdAndTitle(Id courseId, String title)
      throws PersistenceException;

  public List<Content> loadByCourseIdAndTitle(Id courseId, String title, Connection con)
      throws PersistenceException;

  /**
   * Default accesses for <code>ContentDbLoader</code>.
   */
  public static final class Default
  {

    /**
     * Returns a handle to ContentDbLoader.
     * 
     * @return ContentDbLoader of the ContentDbLoader the caller requested.
     */
    public static ContentDbLoader getInstance()
        throws PersistenceException
    {
      // Obtain the PersistenceManager service.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

      // Get a hold of the loader and return it.
      return ((ContentDbLoader)pm.getLoader(TYPE));
    }

  }

}
