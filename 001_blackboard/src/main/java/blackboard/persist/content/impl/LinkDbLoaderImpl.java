package blackboard.persist.content.impl;

import blackboard.base.BbList;
import blackboard.data.content.Link;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads course links from the links table through LinkDbMap.
 */
public class LinkDbLoaderImpl extends NewBaseDbLoader<Link> implements LinkDbLoader
{
  @Override
  public Link loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public Link loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // An id identifies a single link, so one object is loaded rather than a list.
    return loadObject(queryBy("id", id), con);
  }

  @Override
  public BbList<Link> loadByCourseId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(id, null);
  }

  @Override
  public BbList<Link> loadByCourseId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadList(queryBy("CourseId", id), con);
  }

  @Override
  public Link loadByReferrerIdAndType(Id referrerId, Link.ReferrerType referrerType) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByReferrerIdAndType(referrerId, referrerType, null);
  }

  @Override
  public Link loadByReferrerIdAndType(Id referrerId, Link.ReferrerType referrerType, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy("ReferrerId", referrerId);
    // The referrer type is matched through the referrer_table enum mapping in LinkDbMap.
    query.addWhere("ReferrerType", referrerType);
    return loadObject(query, con);
  }

  @Override
  public List<Link> loadByReferrerTypeAndCourseId(Id courseId, Link.ReferrerType referrerType)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByReferrerTypeAndCourseId(courseId, referrerType, null);
  }

  @Override
  public List<Link> loadByReferrerTypeAndCourseId(Id courseId, Link.ReferrerType referrerType, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy("CourseId", courseId);
    query.addWhere("ReferrerType", referrerType);
    return loadList(query, con);
  }

  @Override
  public List<Link> loadByLinkIdsAndCourseId(List<Id> linkIds, Id courseId) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByLinkIdsAndCourseId(linkIds, courseId, null);
  }

  /** @return the links of the ids that belong to the course and refer to a module (home) page. */
  @Override
  public List<Link> loadByLinkIdsAndCourseId(List<Id> linkIds, Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // There is one query per id, and results follow the order of the ids. Ids from another course
    // or not referring to a module page add nothing. A repeated id adds its link again, and an
    // empty list runs no query.
    List<Link> links = new ArrayList<Link>();
    for (Id linkId : linkIds)
    {
      SimpleSelectQuery query = queryBy("id", linkId);
      query.addWhere("CourseId", courseId);
      // Only links to module pages are returned.
      query.addWhere("ReferredToType", Link.ReferredToType.MODULE_PAGE);
      links.addAll(loadList(query, con));
    }
    return links;
  }

  @Override
  public BbList<Link> loadByReferredToIdAndType(Id referredToId, Link.ReferredToType referredToType)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByReferredToIdAndType(referredToId, referredToType, null);
  }

  @Override
  public BbList<Link> loadByReferredToIdAndType(Id referredToId, Link.ReferredToType referredToType,
      Connection connection) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy("ReferredToId", referredToId);
    query.addWhere("ReferredToType", referredToType);
    return loadList(query, connection);
  }

  @Override
  public List<Link> loadByReferredToTypeAndCourseId(Id courseId, Link.ReferredToType referredToType)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByReferredToTypeAndCourseId(courseId, referredToType, null);
  }

  @Override
  public List<Link> loadByReferredToTypeAndCourseId(Id courseId, Link.ReferredToType referredToType,
      Connection conn) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy("CourseId", courseId);
    query.addWhere("ReferredToType", referredToType);
    return loadList(query, conn);
  }

  @Override
  public List<Id> loadExistingReferrerIds(Id referredToId) throws PersistenceException
  {
    List<Id> ids = new ArrayList<Id>();
    // There is one referrer id per link, repeats kept, read without a caller's connection.
    for (Link link : loadList(queryBy("ReferredToId", referredToId), null))
    {
      ids.add(link.getReferrerId());
    }
    return ids;
  }

  /**
   * The property is a mapping name of LinkDbMap, not a column name.
   */
  private static SimpleSelectQuery queryBy(String property, Object value)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LinkDbMap.MAP);
    query.addWhere(property, value);
    return query;
  }
}
