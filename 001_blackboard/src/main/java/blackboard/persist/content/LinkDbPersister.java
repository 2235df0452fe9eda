package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.Link;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Data persistence interface for revising Link objects.
 */
@PublicAPI
public interface LinkDbPersister extends Persister
{
  /**
   * Key passed to getPersister in Default below; it must match the registered persister name.
   */
  public static final String TYPE = "LinkDbPersister";

  /**
   * Persists data for the given Link object.
   *
   * @param l The Link object to persist
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(Link l)
      throws ValidationException, PersistenceException;

  /**
   * Persists data for the given Link object.
   *
   * @param l The Link object to persist
   * @param con The Connection object to use.
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(Link l, Connection con)
      throws ValidationException, PersistenceException;

  /**
   * Deletes Link records by Id.
   *
   * @param Id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id Id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes Link records by Id.
   *
   * @param Id
   * @param con The Connection object to use.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id Id, Connection con)
      throws KeyNotFoundException, PersistenceException;


  /**
   * Finds all self referring course links (e.g. Course A knows about Course A)
   * and deletes them.
   *
   * @param courseId
   * @throws PersistenceException
   * @return Number of rows deleted
   */
  public int deleteSelfReferringCourseLinksByCourseId(Id courseId, Connection conn)
      throws PersistenceException;

  /**
   * Finds all self referring course links (e.g. Course A knows about Course A)
   * and deletes them.
   *
   * @param courseId
   * @throws PersistenceException
   * @return Number of rows deleted
   */
  public int deleteSelfReferringCourseLinksByCourseId(Id courseId)
      throws PersistenceException;

  /**
   * Finds all course loops (e.g. Course B knows about Course A and Course A knows
   * about Course B) and deletes them.
   *
   * @param courseId
   * @throws PersistenceException
   * @return Number of rows deleted
   */
  public int deleteCourseLinkLoopsByCourseId(Id courseId, Connection conn)
      throws PersistenceException;

  /**
   * Finds all course loops (e.g. Course B knows about Course A and Course A knows
   * about Course B) and deletes them.
   *
   * @param courseId
   * @throws PersistenceException
   * @return Number of rows affected
   */
  public int deleteCourseLinkLoopsByCourseId(Id courseId)
      throws PersistenceException;

  /**
   * Simple singleton class that provides easy access to a LinkDbPersister
   * instance
   */
  public final static class Default
  {
    /**
     * @return Returns the singleton instance of LinkDbPersister
     * @throws PersistenceException
     */
    public static LinkDbPersister getInstance() throws PersistenceException
    {
      // The manager is looked up afresh on every call, not cached.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast holds only if the persister registered under TYPE implements LinkDbPersister;
      // otherwise ClassCastException is thrown here.
      return (LinkDbPersister) pm.getPersister(TYPE);
    }
  }
}
