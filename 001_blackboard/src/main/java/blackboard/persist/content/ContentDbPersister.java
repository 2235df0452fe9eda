package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.Calendar;

/**
 * The ContentDbPersister interface defines the operations that a ContentDbPersister instance
 * provides.  A ContentDbPersister instance is used to provide persistence of any
 * valid <code>Content</code> object to the Content database.
 */
@PublicAPI
public interface ContentDbPersister extends Persister
{

  /**
   * The key used to register and look up this persister.
   */
  public static final String TYPE = "ContentDbPersister";

  /**
   * Inserts new content or updates existing content. The overload with a connection works inside
   * the caller's transaction.
   */
  public void persist(Content content)
      throws ValidationException, PersistenceException;

  public void persist(Content content, Connection con)
      throws ValidationException, PersistenceException;

  /**
   * Deletes by id. KeyNotFoundException signals that no content has that id.
   */
  public void deleteById(Id id) throws KeyNotFoundException,
      PersistenceException;

  public void deleteById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Moves the item to the given position among its siblings.
   */
  public void reposition(Id id, int position)
      throws KeyNotFoundException, PersistenceException;

  public void reposition(Id id, int position, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Records that the user reviewed the item. Overloads without a date leave the timestamp choice
   * to the implementation.
   */
  public void markReviewed(Id id, Id userId)
      throws PersistenceException, ValidationException;

  public void markReviewed(Id id, Id userId, Connection con)
      throws PersistenceException, ValidationException;

  public void markReviewed(Id id, Id userId, Calendar reviewedDate)
      throws PersistenceException, ValidationException;

  public void markReviewed(Id id, Id userId, Calendar reviewedDate,
      Connection con) throws PersistenceException, ValidationException;

  /**
   * Removes the user's reviewed mark from the item.
   */
  public void markUnreviewed(Id id, Id userId)
      throws PersistenceException, ValidationException;

  public void markUnreviewed(Id id, Id userId, Connection con)
      throws PersistenceException, ValidationException;

  /**
   * Creates and sends a notification when content has been created.
   */
  public void handleContentNotification(Content content)
      throws PersistenceException, ValidationException;

  /**
   * Default accesses for <code>ContentDbPersister</code>.
   */
  public static final class Default
  {

    /**
     * Returns a ContentDbPersister instance.
     * 
     * @return Persister of the ContentDbPersister the caller requested.
     */
    public static ContentDbPersister getInstance()
        throws PersistenceException
    {
      // Get the persistence manager's service handle.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

      // Get the appropriate persister handle and return it.
      return ((ContentDbPersister)pm.getPersister(TYPE));
    }

  }

}
