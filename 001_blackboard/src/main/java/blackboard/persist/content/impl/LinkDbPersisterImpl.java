package blackboard.persist.content.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Link;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;

import java.sql.Connection;

/**
 * Writes course links to the links table through LinkDbMap.
 */
public class LinkDbPersisterImpl extends NewBaseDbPersister<Link> implements LinkDbPersister
{
  /** Links of the course whose referrer is the object they refer to. */
  private static final String DELETE_SELF_REFERRING =
      "DELETE FROM links WHERE crsmain_pk1 = ? AND referrer_pk1 = link_source_pk1"
      + " AND referrer_table = link_source_table";

  /** Links of the course for which the course has the link back as well. */
  private static final String DELETE_LOOPS =
      "DELETE FROM links WHERE crsmain_pk1 = ? AND EXISTS (SELECT 1 FROM links back"
      + " WHERE back.crsmain_pk1 = links.crsmain_pk1 AND back.referrer_pk1 = links.link_source_pk1"
      + " AND back.referrer_table = links.link_source_table AND back.link_source_pk1 = links.referrer_pk1"
      + " AND back.link_source_table = links.referrer_table)";

  @Override
  public void persist(Link l) throws ValidationException, PersistenceException
  {
    persist(l, null);
  }

  @Override
  public void persist(Link l, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(LinkDbMap.MAP, l, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(LinkDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  /**
   * Removes every link of the course whose referrer and link source are the same object. Both pk1
   * and table must match, so a referrer 5 in one table with a source 5 in another table is kept.
   * Returns the count from executeUpdate.
   */
  @Override
  public int deleteSelfReferringCourseLinksByCourseId(Id courseId, Connection conn) throws PersistenceException
  {
    return new JdbcQueryHelper(conn, DELETE_SELF_REFERRING).setId(1, courseId).executeUpdate();
  }

  @Override
  public int deleteSelfReferringCourseLinksByCourseId(Id courseId) throws PersistenceException
  {
    return deleteSelfReferringCourseLinksByCourseId(courseId, null);
  }

  /**
   * Removes both links of every pair in the course that point at each other: links A to B and B to
   * A both go, and a lone A to C stays. A self-referring link counts as its own back link, so this
   * removes it as well.
   */
  @Override
  public int deleteCourseLinkLoopsByCourseId(Id courseId, Connection conn) throws PersistenceException
  {
    return new JdbcQueryHelper(conn, DELETE_LOOPS).setId(1, courseId).executeUpdate();
  }

  @Override
  public int deleteCourseLinkLoopsByCourseId(Id courseId) throws PersistenceException
  {
    return deleteCourseLinkLoopsByCourseId(courseId, null);
  }
}
