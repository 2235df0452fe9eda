package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.ButtonStyleDbLoader;
import blackboard.persist.course.CartridgeDbLoader;
import blackboard.persist.course.ClassificationDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.term.CourseTerm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

/**
 * Loads courses through CourseDbMap. Active courses (row status 0) are returned unless a method
 * says otherwise; the courses of a user are those where the user has an active membership. Loads by
 * id go through the {@link CourseCache}, which the persisters flush when a course changes.
 */
public class CourseDbLoaderImpl extends NewBaseDbLoader<Course> implements CourseDbLoaderEx
{
  /** What the text given to loadBySearchAndFilterCriteria is matched against. */
  public enum SearchCriteria
  {
    /** the course id */
    COURSE_ID,
    /** the user name or family name of an instructor of the course */
    INSTRUCTOR,
    /** the course title */
    TITLE
  }

  /** How recently the courses found by loadBySearchAndFilterCriteria were created. */
  public enum FilterCriteria
  {
    /**
     * CREATED_IN_LAST_DAY looks back one calendar day from the time of the search, and
     * CREATED_IN_LAST_MONTH one calendar month.
     */
    CREATED_IN_LAST_MONTH, CREATED_IN_LAST_DAY
  }

  /** Name of the attribute that holds the instructors (a List of User) of a searched course. */
  private static final String INSTRUCTORS_ATTRIBUTE = "Instructors";

  /**
   * The course cache is a single shared instance, so a course put here is visible to every loader
   * and persister that uses it.
   */
  private final CourseCache _courseCache = CourseCache.getInstance();

  @Override
  public Course loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public Course loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The cache is keyed by the external string of the id, so callers must use the same form when
    // they put or flush a course.
    Course course = _courseCache.getCourseById(id.toExternalString());
    if (course == null)
    {
      // Only active rows are loaded on a miss, so this path puts only active courses into the
      // cache.
      course = loadActiveBy("id", id, con);
      _courseCache.putCourse(course);
    }
    return course;
  }

  @Override
  public Course loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByIdIgnoreRowStatus(id, null, false);
  }

  /**
   * @param heavy true to attach the registry, button style, cartridge and classification of the
   *          course as well
   */
  @Override
  public Course loadByIdIgnoreRowStatus(Id id, Connection con, boolean heavy) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP);
    query.addWhere("id", id);
    // The heavy loads below reuse con, so they run on the same connection as the course row.
    Course course = super.loadObject(query, con);
    if (heavy)
    {
      // With heavy set, the registry is always loaded; the other parts below are loaded only when
      // their id is set.
      course.setRegistry(CourseRegistryEntryDbLoader.Default.getInstance().loadRegistryByCourseId(id, con));
      // Null and unset ids are skipped, so a course without a button style loads with none
      // attached instead of failing.
      if (isSet(course.getButtonStyleId()))
      {
        course.setButtonStyle(ButtonStyleDbLoader.Default.getInstance().loadById(course.getButtonStyleId(), con));
      }
      if (isSet(course.getCartridgeId()))
      {
        course.setCartridge(CartridgeDbLoader.Default.getInstance().loadById(course.getCartridgeId(), con));
      }
      if (isSet(course.getClassificationId()))
      {
        course.setClassification(ClassificationDbLoader.Default.getInstance().loadById(course.getClassificationId(),
                                                                                           con));
      }
    }
    return course;
  }

  @Override
  public Course loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    return loadByBatchUid(batchUid, null);
  }

  @Override
  public Course loadByBatchUid(String batchUid, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadActiveBy("BatchUid", batchUid, con);
  }

  @Override
  public Course loadByCourseId(String courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadActiveBy("CourseId", courseId, null);
  }

  @Override
  public Course loadByCourseIdIgnoreRowStatus(String courseId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP);
    query.addWhere("CourseId", courseId);
    return super.loadObject(query, null);
  }

  /** @return true if a course row (whatever its row status) has the course id. */
  @Override
  public boolean doesCourseIdExist(String courseId) throws PersistenceException
  {
    // The filtered map reads only the id column, and one row is enough to answer, so at most one
    // row is fetched.
    SimpleSelectQuery query = new SimpleSelectQuery(new FilteredDbObjectMap(CourseDbMap.MAP, "id"));
    query.addWhere("CourseId", courseId);
    query.setMaxRows(1);
    runQuery(query, null);
    return !query.getResults().isEmpty();
  }

  @Override
  public List<Course> loadByTermId(Id termId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP, "c");
    // This subquery selects ct.courseId from the course term rows whose termId matches.
    DbObjectMapSubquery termCourses = new DbObjectMapSubquery(query, AnnotationMappingFactory.getMap(CourseTerm.class),
                                                              "ct", "courseId");
    termCourses.getCriteria().add(termCourses.getCriteria().createBuilder("ct").equal("termId", termId));
    CriterionBuilder builder = query.getCriteria().createBuilder("c");
    query.getCriteria().add(builder.equal("RowStatus", 0));
    // IN with a subquery, rather than a join, returns a course once even if it is linked to the
    // term more than once.
    query.getCriteria().add(builder.in("id", new Object[] { termCourses }));
    query.addOrderBy("CourseId");
    return super.loadList(query, null);
  }

  @Override
  public List<Course> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, 0);
  }

  /** @param maxCourses the most courses to return; 0 or less for all */
  @Override
  public List<Course> loadByUserId(Id userId, int maxCourses) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdAndSortColumns(userId, null, null, maxCourses);
  }

  @Override
  public List<Course> loadByUserIdAndSortColumns(Id userId, List<String> sortColumns, Course.ServiceLevel serviceLevel)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdAndSortColumns(userId, sortColumns, serviceLevel, 0);
  }

  /**
   * @param sortColumns course properties (of CourseDbMap) to order by, in turn; other names are
   *          ignored. With none, the courses are ordered by course id.
   * @param serviceLevel the service level of the courses, or null for all
   * @param maxCourses the most courses to return; 0 or less for all
   */
  @Override
  public List<Course> loadByUserIdAndSortColumns(Id userId, List<String> sortColumns, Course.ServiceLevel serviceLevel,
                                                 int maxCourses) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP, "c");
    CriterionBuilder builder = query.getCriteria().createBuilder("c");
    query.getCriteria().add(builder.equal("RowStatus", 0));
    // As with the term subquery, a course with several active memberships of the user is still
    // returned once.
    query.getCriteria().add(builder.in("id", new Object[] { enrolledCourses(query, userId) }));
    if (serviceLevel != null)
    {
      query.getCriteria().add(builder.equal("ServiceLevelType", serviceLevel));
    }
    boolean ordered = false;
    if (sortColumns != null)
    {
      for (String column : sortColumns)
      {
        // Only names that CourseDbMap maps reach ORDER BY. If none of the names match, the courses
        // are ordered by course id.
        if (CourseDbMap.MAP.getMapping(column) != null)
        {
          query.addOrderBy(column);
          ordered = true;
        }
      }
    }
    if (!ordered)
    {
      query.addOrderBy("CourseId");
    }
    query.setMaxRows(maxCourses);
    return super.loadList(query, null);
  }

  /** @return the number of active courses of the service level where the user has an active membership */
  @Override
  public int countByUserId(Id userId, Course.ServiceLevel serviceLevel) throws KeyNotFoundException,
      PersistenceException
  {
    // This is hand-written SQL over course_main and course_users. A rename of row_status,
    // service_level, pk1 or the membership columns must be made here as well.
    JdbcQueryHelper query = new JdbcQueryHelper("select count(*) from course_main c where c.row_status = 0"
                                                + " and c.service_level = ? and c.pk1 in (select cu.crsmain_pk1"
                                                + " from course_users cu where cu.users_pk1 = ? and cu.row_status = 0)");
    // The service level is bound as its stored code, not its enum name; for example, FULL binds
    // "F".
    query.setString(1, CourseDbMap.SERVICE_LEVEL_TYPE_MAPPING.enumToString(serviceLevel));
    query.setId(2, userId);
    try
    {
      return query.getFirstInt(0);
    }
    catch (PersistenceRuntimeException e)
    {
      // The runtime failure is wrapped so that callers get the checked exception this method
      // declares.
      throw new PersistenceException(e);
    }
  }

  /** @return the system course: the active course of the system service level. */
  @Override
  public Course loadSystemCourse() throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP);
    query.addWhere("ServiceLevelType", Course.ServiceLevel.SYSTEM);
    query.addWhere("RowStatus", 0);
    return super.loadObject(query, null);
  }

  /**
   * Finds active courses of the service level, each with its instructors in the "Instructors"
   * attribute (a List of User).
   *
   * @param searchCriteria what the text is matched against (case-insensitive, anywhere in the
   *          value); null for no text match
   * @param filterCriteria how recently the courses were created; null for any time
   * @param userId if set, only courses where this user has an active membership
   */
  @Override
  public List<Course> loadBySearchAndFilterCriteria(Course.ServiceLevel serviceLevel, SearchCriteria searchCriteria,
                                                    FilterCriteria filterCriteria, String searchText, Id userId)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP, "c");
    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder("c");
    criteria.add(builder.equal("RowStatus", 0));
    criteria.add(builder.equal("ServiceLevelType", serviceLevel));
    if (isSet(userId))
    {
      criteria.add(builder.in("id", new Object[] { enrolledCourses(query, userId) }));
    }
    // With a null searchCriteria no branch runs, so there is no text match. With a criteria but a
    // null searchText, the pattern is "%%", which matches any non-null value.
    if (searchCriteria == SearchCriteria.COURSE_ID)
    {
      criteria.add(containsIgnoreCase(CourseDbMap.MAP, "c", "CourseId", searchText));
    }
    else if (searchCriteria == SearchCriteria.TITLE)
    {
      criteria.add(containsIgnoreCase(CourseDbMap.MAP, "c", "Title", searchText));
    }
    else if (searchCriteria == SearchCriteria.INSTRUCTOR)
    {
      // This subquery selects the course ids of active instructor memberships; the user join and
      // the name match narrow it to instructors whose name holds the text.
      DbObjectMapSubquery taught = instructorMemberships(query, "CourseId");
      // The inner join leaves out any membership that has no matching user row.
      taught.addJoin(SimpleJoinQuery.JoinType.Inner, UserDbMap.MAP, "u", "id", "UserId", false);
      taught.getCriteria().add(taught.getCriteria().createBuilder("u")
          .or(containsIgnoreCase(UserDbMap.MAP, "u", "UserName", searchText),
              containsIgnoreCase(UserDbMap.MAP, "u", "FamilyName", searchText)));
      // A course with two matching instructors is still returned once, because it is matched by
      // IN.
      criteria.add(builder.in("id", new Object[] { taught }));
    }
    if (filterCriteria != null)
    {
      Calendar since = Calendar.getInstance();
      // Calendar.add clamps the day. On 31 March, going back a month gives the last day of
      // February; on 1 March, going back a day also gives the last day of February.
      since.add(filterCriteria == FilterCriteria.CREATED_IN_LAST_DAY ? Calendar.DAY_OF_MONTH : Calendar.MONTH, -1);
      criteria.add(builder.greaterThanEqual("createdDate", since));
    }
    query.addOrderBy("CourseId");
    List<Course> courses = super.loadList(query, null);
    for (Course course : courses)
    {
      // One instructor query runs for each course found, so the cost grows with the number of
      // results.
      course.getBbAttributes().setObject(INSTRUCTORS_ATTRIBUTE, loadInstructors(course.getId()));
    }
    return courses;
  }

  /** @return the active users with an active instructor membership in the course, by user name. */
  @SuppressWarnings("unchecked")
  private List<User> loadInstructors(Id courseId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP, "u");
    DbObjectMapSubquery instructors = instructorMemberships(query, "UserId");
    // "cm" has to match the alias that instructorMemberships gives the membership map.
    instructors.getCriteria().add(instructors.getCriteria().createBuilder("cm").equal("CourseId", courseId));
    CriterionBuilder builder = query.getCriteria().createBuilder("u");
    query.getCriteria().add(builder.equal("RowStatus", 0));
    query.getCriteria().add(builder.in("id", new Object[] { instructors }));
    query.addOrderBy("UserName");
    runQuery(query, null);
    // The query runs over UserDbMap, so its results are User objects.
    return (List<User>) query.getResults();
  }

  /** @return a subquery of the field of the active instructor memberships ("cm"). */
  private static DbObjectMapSubquery instructorMemberships(Query query, String field)
  {
    DbObjectMapSubquery memberships = new DbObjectMapSubquery(query, CourseMembershipDbMap.MAP, "cm", field);
    CriterionBuilder builder = memberships.getCriteria().createBuilder("cm");
    // The role is compared by its identifier, the form in which the membership map stores it.
    memberships.getCriteria().add(builder.equal("Role", CourseMembership.Role.INSTRUCTOR.getIdentifier()));
    memberships.getCriteria().add(builder.equal("RowStatus", 0));
    return memberships;
  }

  /** @return a subquery of the ids of the courses where the user has an active membership. */
  private static DbObjectMapSubquery enrolledCourses(Query query, Id userId)
  {
    DbObjectMapSubquery memberships = new DbObjectMapSubquery(query, CourseMembershipDbMap.MAP, "cm", "CourseId");
    CriterionBuilder builder = memberships.getCriteria().createBuilder("cm");
    memberships.getCriteria().add(builder.equal("UserId", userId));
    memberships.getCriteria().add(builder.equal("RowStatus", 0));
    return memberships;
  }

  /** @return alias.column of the property LIKE '%text%', both sides lower-cased. */
  private static Criterion containsIgnoreCase(DbObjectMap map, final String alias, String property, final String text)
  {
    // Only the first column of the mapping is used, so the property must map to a single column.
    final String column = map.getMapping(property).getColumns()[0];
    return new Criterion()
    {
      public String generateSql()
      {
        // The alias and column come from the mapping; the search text is never put into the SQL
        // and is only bound as a parameter.
        return "lower(" + alias + "." + column + ") LIKE ?";
      }

      public void bind(PreparedStatement stmt, BindIndex index) throws SQLException
      {
        // The text is lower-cased and wrapped in wildcards; for example, "Bio" binds "%bio%".
        stmt.setString(index.next(), "%" + (text == null ? "" : text.toLowerCase()) + "%");
      }
    };
  }

  private Course loadActiveBy(String property, Object value, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP);
    query.addWhere(property, value);
    // Every lookup through this helper also requires row status 0, so inactive courses are never
    // found by it.
    query.addWhere("RowStatus", 0);
    return super.loadObject(query, con);
  }

  private static boolean isSet(Id id)
  {
    // A null id and an unset id both count as absent.
    return id != null && id.isSet();
  }
}
