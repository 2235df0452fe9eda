package blackboard.platform.term.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.term.CourseTerm;

import java.util.List;

/**
 * Provides persistence services for {@link CourseTerm} objects.
 * 
 */
public class CourseTermDAO extends SimpleCachedDAO<CourseTerm>
{
  /**
   * Instances are only made through get(), and every instance shares the single CourseTermCache.
   */
  private CourseTermDAO()
  {
    super(CourseTerm.class, CourseTermCache.getInstance());
    getDAOSupport().setPermissionTarget("CourseTerm");
  }

  /**
   * Get a new instance of this DAO.
   * 
   * @return a new instance of this DAO.
   */
  public static CourseTermDAO get()
  {
    // Each call returns a fresh DAO, but all of them use the same shared cache, so cached entries
    // outlive any one DAO.
    return new CourseTermDAO();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.persist.dao.impl.SimpleCachedDAO#getMap()
   */
  @Override
  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(CourseTerm.class);
  }

  /**
   * Loads a single course term object by course and term Id.
   * 
   * @param courseId the course id
   * @param termId the term id
   * @return The CourseTerm
   * @throws KeyNotFoundException if no such course term exists
   * @throws PersistenceRuntimeException
   */
  public CourseTerm loadByCourseAndTerm(Id courseId, Id termId) throws KeyNotFoundException,
      PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    // Both course and term must match; loading by a pair whose course is in another term finds no
    // row.
    c.add(cb.equal("courseId", courseId));
    c.add(cb.equal("termId", termId));
    return getDAOSupport().load(q);
  }

  /**
   * Loads a single course term object by course Id.
   * 
   * @param courseId the course id
   * @return The CourseTerm
   * @throws KeyNotFoundException if no such course term exists
   * @throws PersistenceRuntimeException
   */
  public CourseTerm loadByCourse(Id courseId) throws KeyNotFoundException, PersistenceRuntimeException
  {
    // The cache is checked by course id first, so a row deleted from the database can still be
    // returned until the cache is flushed.
    CourseTerm ct = ((CourseTermCache)_cache).getByCourseId(courseId);
    if (null == ct)
    {
      SimpleSelectQuery q = new SimpleSelectQuery(getMap());
      Criteria c = q.getCriteria();
      CriterionBuilder cb = c.createBuilder();
      c.add(cb.equal("courseId", courseId));
      ct = getDAOSupport().load(q);

      // Only a found row is cached, so a missing course is looked up in the database again on
      // every call.
      if (null != ct)
      {
        ((CourseTermCache)_cache).put(ct);
      }
    }
    return ct;
  }

  /**
   * Load all CourseTerm objects for the specified course Ids
   * 
   * @param courseIds the list of course Ids
   * @return the list of CourseTerm objects
   * @throws PersistenceRuntimeException
   */
  public List<CourseTerm> loadByCourseIds(List<Id> courseIds) throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    // Every course id is placed into one IN list, so the length of that list grows with the
    // caller's input.
    c.add(cb.in("courseId", courseIds.toArray()));
    return getDAOSupport().loadList(q);
  }

  /**
   * Deletes a course term object by course id, if it exists
   * 
   * @param courseId the course id
   */
  public void deleteByCourse(Id courseId)
  {
    SimpleDeleteQuery q = new SimpleDeleteQuery(getMap());
    // Deleting goes straight to the database and bypasses the cache, which is why callers flush
    // CourseTermCache afterwards.
    q.addWhere("courseId", courseId);
    getDAOSupport().execute(q);
  }

  /**
   * Load all course terms for a given user.  The external
   * query is found {@code core/term/term.load_course_terms_for_user}
   * 
   * @param userId the user id
   * @return the list of CourseTerm objects for the user
   * @throws PersistenceException 
   */
  public List<CourseTerm> loadByUserId(Id userId) throws PersistenceException
  {
    // The SQL lives in the named external query, and its "users_pk1" parameter must keep this
    // exact name.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "core/term/term.load_course_terms_for_user");
    query.setValue("users_pk1", userId);
    query.addMap(getMap());
    query.run();
    return query.getResults();
  }
}
