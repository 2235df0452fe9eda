package blackboard.persist.calendar.impl;

import blackboard.data.calendar.CalendarEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.calendar.CalendarEntryDbLoader;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;

import java.util.Calendar;
import java.util.List;

/**
 * Loads calendar entries from calendar through CalendarEntryDbMap. A date window selects the
 * entries that overlap it; null bounds leave that side open. A user's calendar holds the entries of
 * the courses the user is enrolled in, the institution's entries and the user's personal ones.
 */
public class CalendarEntryDbLoaderImpl extends NewBaseDbLoader<CalendarEntry> implements CalendarEntryDbLoader
{
  /**
   * Every criterion builder must use this same alias as the query, or the conditions would not
   * refer to its table.
   */
  private static final String ALIAS = "cal";

  @Override
  public CalendarEntry loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CalendarEntryDbMap.MAP, ALIAS);
    query.addWhere("id", id);
    return loadObject(query, null);
  }

  @Override
  public List<CalendarEntry> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    // Null bounds leave both sides open, so every entry of the course is returned.
    return loadByCourseId(courseId, null, null);
  }

  @Override
  public List<CalendarEntry> loadByCourseId(Id courseId, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = windowQuery(startDate, endDate);
    query.getCriteria().add(builder(query).equal("CourseId", courseId));
    return loadList(query, null);
  }

  /** @return the course's entries and the user's personal entries. */
  @Override
  public List<CalendarEntry> loadByCourseIdAndUserId(Id courseId, Id userId, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = windowQuery(startDate, endDate);
    CriterionBuilder b = builder(query);
    // Personal entries are limited to the user's own, so other users' personal entries never
    // match.
    query.getCriteria().add(b.or(b.equal("CourseId", courseId), personal(b, userId)));
    return loadList(query, null);
  }

  @Override
  public List<CalendarEntry> loadByCreatorUserId(Id userId, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = windowQuery(startDate, endDate);
    query.getCriteria().add(builder(query).equal("CreatorUserId", userId));
    return loadList(query, null);
  }

  @Override
  public List<CalendarEntry> loadByType(CalendarEntry.Type type, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = windowQuery(startDate, endDate);
    query.getCriteria().add(builder(query).equal("Type", type));
    return loadList(query, null);
  }

  @Override
  public List<CalendarEntry> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, null, null);
  }

  @Override
  public List<CalendarEntry> loadByUserId(Id userId, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = windowQuery(startDate, endDate);
    // Subquery of the course ids from the user's memberships.
    DbObjectMapSubquery courses = new DbObjectMapSubquery(query, CourseMembershipDbMap.MAP, "cm", "CourseId");
    CriterionBuilder cm = courses.getCriteria().createBuilder("cm");
    courses.getCriteria().add(cm.equal("UserId", userId));
    // Only memberships with RowStatus 0 count.
    courses.getCriteria().add(cm.equal("RowStatus", 0));
    CriterionBuilder b = builder(query);
    // Institution entries match every user whatever their courses.
    query.getCriteria().add(b.or(b.in("CourseId", new Object[] { courses }),
                                 b.equal("Type", CalendarEntry.Type.INSTITUTION), personal(b, userId)));
    return loadList(query, null);
  }

  @Override
  public List<CalendarEntry> loadPersonalByUserId(Id userId, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = windowQuery(startDate, endDate);
    query.getCriteria().add(personal(builder(query), userId));
    return loadList(query, null);
  }

  private static Criterion personal(CriterionBuilder b, Id userId)
  {
    // Both conditions are needed: the type alone would also match other users' personal entries.
    return b.and(b.equal("Type", CalendarEntry.Type.PERSONAL), b.equal("CreatorUserId", userId));
  }

  private static CriterionBuilder builder(SimpleSelectQuery query)
  {
    return query.getCriteria().createBuilder(ALIAS);
  }

  /** @return a query of the entries overlapping the window, by start date. */
  private static SimpleSelectQuery windowQuery(Calendar startDate, Calendar endDate)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CalendarEntryDbMap.MAP, ALIAS);
    Criteria criteria = query.getCriteria();
    CriterionBuilder b = criteria.createBuilder(ALIAS);
    if (endDate != null)
    {
      criteria.add(b.lessThanEqual("StartDate", endDate));
    }
    if (startDate != null)
    {
      criteria.add(b.greaterThanEqual("EndDate", startDate));
    }
    // Results always come back in start date order.
    query.addOrderBy("StartDate");
    return query;
  }
}
