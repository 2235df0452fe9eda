package blackboard.persist.content;

import blackboard.base.BbList;
import blackboard.data.content.Link;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Data persistence interface for loading Link objects.
 */
@PublicAPI
public interface LinkDbLoader extends Loader
{
  /**
   * Lookup key used by Default.getInstance through getLoader; changing it without changing the
   * registration breaks every caller.
   */
  public static final String TYPE = "LinkDbLoader";

  /**
   * Loads a Link record based on its Id.
   *
   * @param Id
   * @return The Link object
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Link loadById(Id Id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a Link record based on its Id.
   *
   * @param Id
   * @param con
   * @return The Link object
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Link loadById(Id Id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads and returns a BbList&lt;Link&gt; based on the courseId that was passed in.
   *
   * @param Id course id
   * @return BbList of Link
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbList<Link> loadByCourseId(Id Id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads and returns a BbList&lt;Link&gt; based on the courseId that was passed in.
   *
   * @param Id course id
   * @param con
   * @return BbList of Link
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbList<Link> loadByCourseId(Id Id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a Link record based on its Referrer Id.
   *
   * @param referrerId
   * @param referrerType
   * @return The Link object
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Link loadByReferrerIdAndType(Id referrerId, Link.ReferrerType referrerType)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a Link record based on its Referrer Id.
   *
   * @param referrerId
   * @param referrerType
   * @param con
   * @return The Link object
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Link loadByReferrerIdAndType(Id referrerId, Link.ReferrerType referrerType, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads and returns a List&lt;Link&gt; of Link records based on the referrerType and courseId
   * that is passed in. Note that in this case, referrer /referredTo Ids are not used. The
   * referrerType and courseId being uniquely sufficient for both parent and child records.
   *
   * @param courseId
   * @param referrerType
   * @return A List<Link> object
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @throws SQLException
   * @throws ConnectionNotAvailableException
   */
  public List<Link> loadByReferrerTypeAndCourseId(Id courseId, Link.ReferrerType referrerType)
      throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException,
      SQLException;

  /**
   * Loads and returns a List&lt;Link&gt; of Link records based on the referrerType and courseId
   * that is passed in. Note that in this case, referrer /referredTo Ids are not used. The
   * referrerType and courseId being uniquely sufficient for both parent and child records.
   *
   * @param courseId
   * @param referrerType
   * @param con
   * @return A List<Link> object
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @throws SQLException
   * @throws ConnectionNotAvailableException
   */
  public List<Link> loadByReferrerTypeAndCourseId(Id courseId, Link.ReferrerType referrerType,
      Connection con) throws KeyNotFoundException, PersistenceException,
      ConnectionNotAvailableException, SQLException;

  /**
   * Loads and returns a List&lt;Link&gt; of Link records based on the link Ids and courseId
   * that are passed in.
   * Only Home Page type Link records are returned.
   *
   * @param linkIds
   * @param courseId
   * @return A List<Link> object
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @throws SQLException
   * @throws ConnectionNotAvailableException
   */
  public List<Link> loadByLinkIdsAndCourseId(List<Id> linkIds, Id courseId)
      throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  /**
   * Loads and returns a List&lt;Link&gt; of Link records based on the link Ids and courseId
   * that are passed in.
   * Only Home Page type Link records are returned.
   *
   * @param linkIds
   * @param courseId
   * @param con
   * @return A List<Link> object
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @throws SQLException
   * @throws ConnectionNotAvailableException
   */
  public List<Link> loadByLinkIdsAndCourseId(List<Id> linkIds, Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  /**
   * Loads and returns a BbList&lt;Link&gt; based on the referredtoId and referredToType that
   * is passed in. The appropriate method should be used based on the value of the referredToType.
   *
   * @param referredToId
   * @param referredToType
   * @return BbList of Course Links
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbList<Link> loadByReferredToIdAndType(Id referredToId, Link.ReferredToType referredToType)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads and returns a BbList&lt;Link&gt; based on the referredtoId and referredToType that
   * is passed in. The appropriate method should be used based on the value of the referredToType.
   *
   * @param referredToId
   * @param referredToType
   * @param connection
   * @return BbList of Course Links
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbList<Link> loadByReferredToIdAndType(Id referredToId, Link.ReferredToType referredToType,
      Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads and returns a List&lt;Link&gt; of Link records based on the referredToType and courseId
   * that is passed in. Note that in this case, referrer /referredTo Ids are not used. The
   * referredToType and courseId being uniquely sufficient for both parent and child records.
   *
   * @param courseId
   * @param referredToType
   * @return A List<Link> object
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @throws SQLException
   * @throws ConnectionNotAvailableException
   */
  public List<Link> loadByReferredToTypeAndCourseId(Id courseId, Link.ReferredToType referredToType)
      throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException,
      SQLException;

  /**
   * Loads and returns a List&lt;Link&gt; of Link records based on the referredToType and courseId
   * that is passed in. Note that in this case, referrer /referredTo Ids are not used. The
   * referredToType and courseId being uniquely sufficient for both parent and child records.
   *
   * @param courseId
   * @param referredToType
   * @param conn
   * @return A List<Link> object
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @throws SQLException
   * @throws ConnectionNotAvailableException
   */
  public List<Link> loadByReferredToTypeAndCourseId(Id courseId,
      Link.ReferredToType referredToType, Connection conn) throws KeyNotFoundException,
      PersistenceException, ConnectionNotAvailableException, SQLException;

  /**
   * Loads and returns a List&lt;Id&gt; of Referrer ids based on the Referred to Id
   * that is passed in.
   *
   * @param referredToId
   * @return A List<Id> object
   * @throws PersistenceException*/
  public List<Id> loadExistingReferrerIds(Id referredToId)
      throws PersistenceException;


  /**
   * Simple singleton class that provides easy access to a LinkDbLoader
   * instance
   */
  public final static class Default
  {
    /**
     * @return Returns the singleton instance of LinkDbLoader
     * @throws PersistenceException
     */
    public static LinkDbLoader getInstance() throws PersistenceException
    {
      // The manager is resolved on each call, so the returned loader follows the persistence
      // manager the service factory holds at that moment.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast assumes the loader registered under TYPE implements LinkDbLoader; a mismatched
      // registration throws ClassCastException here, not at startup.
      return (LinkDbLoader) pm.getLoader(TYPE);
    }
  }
}
