/*
 * Loads course membership records, on their own or paired with their user, by membership id,
 * course, user, role, group, batch UID, child course and related keys. Most lookups build a mapped
 * select or join query and pass it to the inherited loadObject or loadList, along with a
 * connection that the shorter overloads pass as null. Variants that also need the user go through
 * nested query classes. These run a named external query, bind their own parameters and attach
 * each row's User to its membership. Plain course-and-user lookups go through a shared cache that
 * also records misses, and refreshCache clears entries under the same loader name. A few methods
 * run hand-written SQL instead and build ids or maps row by row.
 */
package blackboard.persist.course.impl;

import blackboard.base.BaseComparator;
import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembershipUID;
import blackboard.data.course.CourseUtil;
import blackboard.data.user.User;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.persist.user.impl.UserDbMapLite;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.Reference;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.platform.security.persist.impl.CourseRoleDbMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most overloads without a connection or flag delegate to the fullest overload of the same name,
 * so a change in behavior belongs in the last method of each chain.
 */
public class CourseMembershipDbLoaderImpl extends NewBaseDbLoader<CourseMembership> implements CourseMembershipDbLoaderEx
{
  /**
   * Sentinel stored in the cache when a course and user pair has no status-0 row. Later misses
   * then throw KeyNotFoundException without querying again. It is recognised with equals and is
   * never handed back to callers of loadByCourseUserStatusAvailable.
   */
  private static final CourseMembership NO_COURSE_MEMBERSHIP = new CourseMembership();
  
  @Override
  public CourseMembership loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, (Connection)null);
  }

  @Override
  public List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIds(final List<Id> ids, final List<Id> courseIds, final List<Id> userIds,
      final List<CourseMembership.Role> roles, final Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Returned when every filter list is null or empty. In that case no query runs, and the caller
    // gets an empty list instead of an unfiltered select over all memberships.
    final List<CourseMembership> emptyList = new ArrayList<CourseMembership>();
    final SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP, "cm");
    final Criteria criteria = query.getCriteria();
    final CriterionBuilder builder = criteria.createBuilder("cm");

    // Each non-empty list adds an IN criterion on its column and sets this flag. For example, with
    // ids empty and courseIds holding c1, the query carries only the CourseId criterion. No row
    // status condition is added, so rows of any status can match.
    boolean runQuery = false;
    if(ids != null && ids.size() > 0)
    {
      criteria.add(builder.in("id", ids.toArray()));
      runQuery = true;
    }

    if(courseIds != null && !courseIds.isEmpty())
    {
      criteria.add(builder.in("CourseId", courseIds.toArray()));
      runQuery = true;
    }

    if(userIds != null && !userIds.isEmpty())
    {
      criteria.add(builder.in("UserId", userIds.toArray()));
      runQuery = true;
    }

    if(roles != null && !roles.isEmpty())
    {
      // Roles are matched by identifier strings, the same form the other role filters in this
      // class put into the Role column.
      criteria.add(builder.in("Role", CourseMembership.getRoleIdentifers(roles).toArray()));
      runQuery = true;
    }

    if(runQuery)
    {
      return super.loadList(query, con);
    }

    return emptyList;
  }
  
  @Override
  public List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIds(final List<Id> ids, final List<Id> courseIds, final List<Id> userIds,
      final List<CourseMembership.Role> roleIds) throws KeyNotFoundException, PersistenceException
  {
    return loadByIdsAndCourseIdsAndUserIdsAndRoleIds(ids, courseIds, userIds, roleIds, null);
  }

  @Override
  public CourseMembership loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, con, false);
  }
  
  @Override
  public CourseMembership loadByIdIgnoreRowStatus(final Id id) throws KeyNotFoundException, PersistenceException
  {
    // Same lookup as the plain path of loadById, but with no RowStatus condition and a null
    // connection, so rows of any status can be returned.
    final SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, null);
  }

  @Override
  public CourseMembership loadById(Id id, Connection con, boolean withUser) throws KeyNotFoundException, PersistenceException
  {
    // With withUser, the named heavy query runs, and its text decides any status filtering.
    // Without it, only rows with status 0 match.
    if (withUser) 
    {
      LoadByIdHeavyQuery  query = new LoadByIdHeavyQuery(id);
      return query.loadObject(con);
    }
    
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("id", id);
    query.addWhere("RowStatus", 0);
    return super.loadObject(query, con);
  }
  
  @Override
  public final BbList<CourseMembership> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, (Connection)null);
  }
  
  @Override
  public final BbList<CourseMembership> loadByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, con, false, false);
  }

  @Override
  public final BbList<CourseMembership> loadByUserId(Id userId, Connection con, boolean withUser, boolean onlyAvailable) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, con, withUser, onlyAvailable, false);
  }
  
  @Override
  public final List<CourseMembership> loadByUserIdExcludeDisabledCourses(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, null, false, false, true);
  }
  
  @Override
  public final BbList<CourseMembership> loadByUserId(Id userId, Connection con, boolean withUser, boolean onlyAvailable, boolean excludeDisabledCourses) throws KeyNotFoundException, PersistenceException
  {
    // Both flags go to the external query as variables, so their effect is defined by that query's
    // text rather than by the criteria built below.
    if (withUser)
    {
      LoadByUserIdHeavyQuery  query = new LoadByUserIdHeavyQuery(userId, onlyAvailable, excludeDisabledCourses);
      return query.loadList(con);
    }
    
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "m");
    // Flagged as a single-object query. loadParentToChildStudentMembershipMap leaves this unset
    // and reads each result as a list of the joined objects.
    query.setSingleObject(true);
    
    CriterionBuilder builder = query.getCriteria().createBuilder("m");
    
    query.getCriteria().add(builder.equal("UserId", userId));
    query.getCriteria().add(builder.equal("RowStatus", Integer.valueOf(0)));
    if (onlyAvailable)
    {
      query.getCriteria().add(builder.equal("IsAvailable", Boolean.TRUE));
    }
    
    // The inner join on course id keeps only memberships whose course row exists with status 0.
    // Without the flag, the course table is not joined at all.
    if (excludeDisabledCourses)
    {
      query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseDbMap.MAP, "c", "id", "CourseId", false);
      CriterionBuilder courseBuilder = query.getCriteria().createBuilder("c");
      query.getCriteria().add(courseBuilder.equal("RowStatus", Integer.valueOf(0)));
    }
    
    // Results come back in ascending enrollment date order.
    OrderBy order = query.getOrderBy();
    
    order.add(order.ascending("EnrollmentDate"));
    
    return super.loadList(query, con);
  }

  
  @Override
  public List<Id> loadCourseIdsByUser(Id userId) throws KeyNotFoundException, PersistenceException
  {
    final List<Id> results = new ArrayList<Id>();
    try
    {
      // Column positions matter because the row callback reads by index: 1 course pk1, 2 duration,
      // 3 and 4 start and end dates, 5 honor-term flag, 6 enrollment date, 7 availability, 8 days
      // of use. Reordering this select list means changing those indexes. Only available status-0
      // memberships in status-0 courses are read.
      String sql = "select c.pk1, c.duration, c.start_date, c.end_date, c.honor_term_avail_ind, cu.enrollment_date, " +
                    "c.available_ind, c.days_of_use " + 
                    " from course_users cu " +
                    " join course_main c on cu.crsmain_pk1 = c.pk1 " +
                    " where cu.available_ind = 'Y' "+
                    " and cu.row_status = 0 and c.row_status = 0 and cu.users_pk1 = ? ";
      JdbcQueryHelper query = new JdbcQueryHelper(sql);
      query.setId(1, userId);
      
      // For each row, builds a bare Course and a bare CourseMembership carrying just the selected
      // columns. The course id is kept only if CourseUtil.courseIsAvailableByDuration accepts the
      // pair at the current time.
      final JdbcQueryHelper.PerRow perRow = new JdbcQueryHelper.PerRow(){
        @Override
        public void row(final JdbcQueryHelper theQuery)
        {
          final Id cId = theQuery.getId(1, Course.DATA_TYPE);
          final Course   bareCourse = new Course();
          bareCourse.setId(cId);
          bareCourse.setDurationType((Course.Duration)CourseDbMap.DURATION_TYPE_MAPPING.stringToEnum(theQuery.getString(2)));
          bareCourse.setStartDate(theQuery.getCalendar(3));
          bareCourse.setEndDate(theQuery.getCalendar(4));
          final Boolean ht = theQuery.getYesNo(5);
          // A null yes/no flag is treated as false and a null days-of-use as 0, so the setters
          // never receive null.
          bareCourse.setHonorTermAvailability( ht == null ? false : ht.booleanValue());
          final Boolean av = theQuery.getYesNo(7);
          bareCourse.setIsAvailable( av == null ? false : av.booleanValue());
          final Integer dou = theQuery.getInt(8);
          bareCourse.setNumDaysOfUse( dou == null ? 0 : dou.intValue() );
          
          final CourseMembership bareMember = new CourseMembership();
          bareMember.setUserId(userId);
          bareMember.setEnrollmentDate(theQuery.getCalendar(6));
          bareMember.setCourseId(cId);
          
          if(CourseUtil.courseIsAvailableByDuration(false, bareCourse, new Date(), null, bareMember))
            results.add(cId);
        }
      };
      query.forEach(perRow);
      
    }
    catch (PersistenceRuntimeException e)
    {
      // The exception is logged and not rethrown, so the caller receives whatever ids were
      // gathered before the failure, possibly an empty list.
      LogServiceFactory.getInstance().logError("Failed to load course ids", e);
    }
    
    return results;
  }
  
  @Override
  public final BbList<CourseMembership> loadByUserIdAndRoles(Id userId, Course.ServiceLevel serviceLevel, List<CourseMembership.Role> roles) throws KeyNotFoundException, PersistenceException
  {
    return (BbList<CourseMembership>)loadByUserIdAndRolesHelper(userId, serviceLevel, roles, false);
  }
  
  @Override
  public final List<CourseMembership> loadByUserIdAndRolesValidCourse(Id userId, Course.ServiceLevel serviceLevel, List<CourseMembership.Role> roles) 
          throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdAndRolesHelper(userId, serviceLevel, roles, true);
  }
  
  /**
   * Shared by the two role-based user loaders. verifyCourse is the only difference between them.
   */
  private final List<CourseMembership> loadByUserIdAndRolesHelper(Id userId, Course.ServiceLevel serviceLevel, List<CourseMembership.Role> roles, boolean verifyCourse) 
          throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "m");
    query.setSingleObject(true);
    
    CriterionBuilder builder = query.getCriteria().createBuilder("m");
    // A membership must match one of the role identifiers and the user, be available and have
    // status 0.
    query.getCriteria().add(builder.in("Role", CourseMembership.getRoleIdentifers(roles).toArray()));
    query.getCriteria().add(builder.equal("UserId", userId));
    query.getCriteria().add(builder.equal("IsAvailable", Boolean.TRUE));
    query.getCriteria().add(builder.equal("RowStatus", Integer.valueOf(0)));

    // join with the course table to check if it's a valid course 
    query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseDbMap.MAP, "c", "id", "CourseId", false);
    // The inner join above applies in both modes, so a membership whose course row is missing is
    // dropped even when verifyCourse is false. verifyCourse additionally requires the course
    // status to be 0.
    CriterionBuilder courseBuilder = query.getCriteria().createBuilder("c");

    if (verifyCourse)
      query.getCriteria().add(courseBuilder.equal("RowStatus", Integer.valueOf(0)));
    
    // A null serviceLevel leaves the course's service level unfiltered.
    if ( serviceLevel != null )
    {
      query.getCriteria().add(courseBuilder.equal("ServiceLevelType", serviceLevel));
    }
    
    return super.loadList(query, (Connection)null);
  }

  @Override
  public CourseMembership loadByBatchUID(String batchUID, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Joins the batch UID mapping on membership id. No status or availability condition applies,
    // so the batch UID alone decides the match.
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "m");
    query.setSingleObject(true);
    query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(CourseMembershipUID.class), "cmuid", "courseMembershipId", "id", false);
    Criteria c = query.getCriteria();
    c.add(c.createBuilder("cmuid").equal("batchUID", batchUID));
    
    return super.loadObject(query, con);
  }

  @Override
  public CourseMembership loadByBatchUID(String batchUID)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByBatchUID(batchUID, (Connection)null);
  }

  @Override
  public BbList<CourseMembership> loadByCourseId(Id courseId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, (Connection)null);
  }

  @Override
  public BbList<CourseMembership> loadByCourseId(Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, con, false);
  }

  @Override
  public BbList<CourseMembership> loadByCourseId(Id courseId, Connection con, boolean withUser)
      throws KeyNotFoundException, PersistenceException
  {
    // The plain path keeps only status-0 rows for the course, ordered by enrollment date. The
    // heavy path leaves filtering to the named query.
    if (withUser) 
    {
      LoadByCourseIdHeavyQuery  query = new LoadByCourseIdHeavyQuery(courseId);
      return query.loadList(con);
    }
    
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("RowStatus", 0);
    query.addOrderBy("EnrollmentDate");
    
    return super.loadList(query, con);
  }
  
  @Override
  public BbList<CourseMembership> loadExplicitlyDisabledByCourseId(Id courseId)
      throws KeyNotFoundException, PersistenceException
  {
    // Only rows with status 2 for the course are returned, with no declared order.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("RowStatus", 2);
    return super.loadList(query, (Connection)null);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdWithUserInfo(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdWithUserInfo(courseId, (Connection)null);
  }
  
  @Override
  public BbList<CourseMembership> loadByCourseIdWithUserInfo(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Uses UserDbMapLite for the user half instead of UserDbMap, so the attached User holds only
    // what that mapping reads.
    LoadByCourseIdLiteQuery query = new LoadByCourseIdLiteQuery(courseId);
    return query.loadList(con);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, CourseMembership.Role role)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndRole(courseId, role, (Connection)null);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, CourseMembership.Role role, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndRole(courseId, role, con, false);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, CourseMembership.Role role, Connection con, boolean withUser)
      throws KeyNotFoundException, PersistenceException
  {
    // role must not be null: both paths read role.getIdentifier(), and the heavy one does so while
    // binding parameters as the query runs.
    if (withUser) 
    {
      LoadByCourseIdAndRoleHeavyQuery  query = new LoadByCourseIdAndRoleHeavyQuery(courseId, role);
      return query.loadList(con);
    }
    
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("Role", role.getIdentifier());
    query.addWhere("RowStatus", 0);
    query.addOrderBy("EnrollmentDate");
    
    return super.loadList(query, con);
  }
  
  @Override
  public List<Id> loadIdsByCourseIdAndRole(Id courseId, CourseMembership.Role role)
  {
    // Raw SQL with no status filter. The role clause and its second parameter are added under the
    // same condition, so placeholders and bound values stay in step. With a null role, every
    // membership id for the course is returned.
    final StringBuilder sql = new StringBuilder("select pk1 from course_users where crsmain_pk1=?");
    if( role != null )
      sql.append(" and role=? ");
    
    JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());
    query.setId(1, courseId);
    if( role != null )
      query.setNString(2, role.getIdentifier());
    return query.getAllIds(CourseMembership.DATA_TYPE);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers(Id courseId, CourseMembership.Role role)
      throws KeyNotFoundException, PersistenceException
  {
    // Runs on a null connection. role must be non-null because bindParameters reads its
    // identifier.
    LoadByCourseIdAndRoleOnlyActiveUsersQuery query = new LoadByCourseIdAndRoleOnlyActiveUsersQuery(courseId, role);
    return query.loadList(null);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId) 
          throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndInstructorFlag(courseId, (Connection)null);
  }
    
  @Override
  public BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId, Connection con) 
          throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndInstructorFlag(courseId, con, false);
  }
  
  @Override
  public BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId, Connection con, boolean withUser)
      throws KeyNotFoundException, PersistenceException
  {
    if (withUser) 
    {
      LoadByCourseIdAndInstructorFlagHeavyQuery  query = new LoadByCourseIdAndInstructorFlagHeavyQuery(courseId);
      return query.loadList(con);
    }
    
    SimpleJoinQuery    query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "cu");
    SimpleJoinQuery.Join crJoin;
    
    // The plain path inner-joins course roles whose Identifier equals the membership's Role and
    // keeps only roles flagged act-as-instructor. Only CourseId is then added on the membership
    // side, with no status condition.
    crJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseRoleDbMap.MAP, "cr", "Identifier", "Role", false);
    crJoin.getCriteria().add(crJoin.getCriteria().equal("IsActAsInstructor", Boolean.valueOf(true)));

    CriterionBuilder criterionBuilder = query.getCriteria().createBuilder();
    Criterion courseIdCriterion = criterionBuilder.equal("CourseId", courseId);
    query.getCriteria().add(courseIdCriterion);
    
    query.setSingleObject(true);
    
    return super.loadList(query, con);
  }

  @Override
  public List<CourseMembership> loadByCourseIdAndRoles(Id courseId, List<CourseMembership.Role> roles)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndRoles(courseId, roles, (Connection)null);
  }

  @Override
  public List<CourseMembership> loadByCourseIdAndRoles(Id courseId, List<CourseMembership.Role> roles, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    Criteria crit = query.getCriteria();
    crit.add(crit.equal("CourseId", courseId));
    crit.add(crit.equal("RowStatus", Integer.valueOf(0)));
    // Keeps status-0 rows whose role identifier is in the list, ordered by enrollment date.
    crit.add(crit.in("Role", CourseMembership.getRoleIdentifers(roles).toArray()));
    query.addOrderBy("EnrollmentDate");

    return super.loadList(query, con);
  }

  @Override
  public List<CourseMembership> loadNonStudentsAndGuests(Id courseId)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    Criteria crit = query.getCriteria();
    crit.add(crit.equal("CourseId", courseId));
    crit.add(crit.equal("RowStatus", Integer.valueOf(0)));
    // The two not-equal conditions drop the student and guest identifiers, so every other role
    // identifier on a status-0 row is returned.
    crit.add(crit.notEqual("Role", CourseMembership.Role.STUDENT.getIdentifier()));
    crit.add(crit.notEqual("Role", CourseMembership.Role.GUEST.getIdentifier()));

    return super.loadList(query, (Connection)null);
  }

  @Override
  public List<CourseMembership> loadByGroupId(Id groupId) throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "cu");
    // Joins group memberships on membership id and filters by group only. Neither the course nor
    // the row status is restricted.
    SimpleJoinQuery.Join gMJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupMembershipDbMap.MAP, "gm",
                                                "courseMembershipId", "id", false);
    gMJoin.getCriteria().add(gMJoin.getCriteria().equal("groupId", groupId));
    return super.loadList(query, (Connection)null);
  }

  @Override
  public List<CourseMembership> loadByCourseAndGroupId(Id courseId, Id groupId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseAndGroupId(courseId, groupId, (Connection)null);
  }

  @Override
  public List<CourseMembership> loadByCourseAndGroupId(Id courseId, Id groupId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery    query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "cu");
    SimpleJoinQuery.Join gMJoin;

    // Same group join as loadByGroupId, narrowed to one course and flagged as a single-object
    // query.
    gMJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupMembershipDbMap.MAP, "gm", "courseMembershipId", "id", false);
    gMJoin.getCriteria().add(gMJoin.getCriteria().equal("groupId", groupId));

    CriterionBuilder criterionBuilder = query.getCriteria().createBuilder();
    Criterion courseIdCriterion = criterionBuilder.equal("CourseId", courseId);
    query.getCriteria().add(courseIdCriterion);

    query.setSingleObject(true);

    return super.loadList(query, con);
  }
  
  /**
   * Helper query object intended to centralize the logic for loading course memberships and user objects.
   */
  private static abstract class MembershipWithUserQuery
  {
    private final String _queryName;
    /**
     * The membership map is the primary map and the user map is added after it. That fixes the
     * order of objects the row transformer reads.
     */
    private final DbObjectMap _courseMembershipDbMap;
    private final DbObjectMap _userDbMap;

    public MembershipWithUserQuery(String queryName)
    {
      // The default pair uses the full membership and user mappings. Subclasses that need fewer
      // columns pass filtered or lite maps instead.
      this(queryName, CourseMembershipDbMap.MAP, UserDbMap.MAP);
    }

    public MembershipWithUserQuery(String queryName, DbObjectMap courseMembershipDbMap, DbObjectMap userDbMap)
    {
      _courseMembershipDbMap = courseMembershipDbMap;
      _userDbMap = userDbMap;
      // Each subclass passes a short name that gets this prefix. For example, load.by.id.heavy
      // becomes coursemembership/coursemembership/load.by.id.heavy.
      _queryName = "coursemembership/coursemembership/" + queryName;
    }

    public CourseMembership loadObject(Connection con) throws PersistenceException
    {
      ExternalSelectQuery query = execute(con);
      // An empty result becomes KeyNotFoundException here. Callers of the heavy single-object
      // paths get that exception rather than null.
      if (query.getResults().isEmpty())
        throw new KeyNotFoundException("No record found");
      
      return (CourseMembership)query.getResult();
    }

    /**
     * Returns every transformed row, each a membership with its User attached.
     */
    public BbList<CourseMembership> loadList(Connection con)
        throws PersistenceException
    {
      ExternalSelectQuery query = execute(con);
      return (BbList<CourseMembership>)new QueryLoader().getResults(query);
    }

    private ExternalSelectQuery execute(Connection con) throws PersistenceException
    {
      // The setup order is: load the named query with the membership map, add the user map, bind
      // parameters, set the transformer. All of it is done before run executes the query on con.
      ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(_queryName,
          _courseMembershipDbMap);
      query.addMap(_userDbMap);
      bindParameters(query);
      query.setRowTransformer(new CourseMembershipAndUserTransformer());
      query.run(con);
      return query;
    }

    /**
     * Implementations bind the named values their external query expects. Each one shown asserts
     * its ids are set first, so an unset id fails before the query runs.
     */
    protected abstract void bindParameters(ExternalSelectQuery paramExternalSelectQuery)
        throws PersistenceException;

    /**
     * Transforms each row retrieved into a CourseMembership object with a user child object
     */
    private static class CourseMembershipAndUserTransformer implements RowTransformer
    {
      @Override
      public Object transformRow(List<Object> objects)
      {
        // Index 0 is the membership and index 1 the user, matching the order the maps were
        // registered in execute. The membership object itself is mutated and returned as the row.
        CourseMembership membership = (CourseMembership)objects.get(0);
        User user = (User)objects.get(1);
        membership.setUser(user);
        return membership;
      }
    }
  }
  
  private static class LoadByIdHeavyQuery extends CourseMembershipDbLoaderImpl.MembershipWithUserQuery
  {
    private final Id _id;

    public LoadByIdHeavyQuery(Id id)
    {
      super("load.by.id.heavy");
      this._id = id;
    }
    
    @Override
    protected void bindParameters(ExternalSelectQuery query) throws PersistenceException
    {
      // Rejects an unset id before binding it.
      this._id.assertIsSet();
      query.setValue("id", this._id);
    }
  }

  private static class LoadByUserIdHeavyQuery extends CourseMembershipDbLoaderImpl.MembershipWithUserQuery
  {
    private final Id _userId;
    private final boolean _onlyAvailable;
    //Used in checking disable status
    private final boolean _excludeDisabledCourses;

    public LoadByUserIdHeavyQuery(Id userId, boolean onlyAvailable, boolean excludeDisabledCourses)
    {
      super("load.by.userid.heavy");
      this._userId = userId;
      this._onlyAvailable = onlyAvailable;
      this._excludeDisabledCourses = excludeDisabledCourses;
    }
    
    @Override
    protected void bindParameters(ExternalSelectQuery query) throws PersistenceException
    {
      this._userId.assertIsSet();
      query.setValue("userId", this._userId);
      // The flags are bound with setVariable, unlike the user id, which is bound with setValue.
      query.setVariable("onlyAvailable", this._onlyAvailable);
      query.setVariable("excludeDisabledCourses", this._excludeDisabledCourses);
    }
  }
  
  private static class LoadByCourseIdHeavyQuery extends CourseMembershipDbLoaderImpl.MembershipWithUserQuery
  {
    private final Id _courseId;

    public LoadByCourseIdHeavyQuery(Id courseId)
    {
      super("load.by.courseid.heavy");
      this._courseId = courseId;
    }
    
    @Override
    protected void bindParameters(ExternalSelectQuery query) throws PersistenceException
    {
      this._courseId.assertIsSet();
      query.setValue("courseId", this._courseId);
    }
  }
  
  private static class LoadByCourseIdLiteQuery extends CourseMembershipDbLoaderImpl.MembershipWithUserQuery
  {
    private final Id _courseId;

    public LoadByCourseIdLiteQuery(Id courseId)
    {
      // Same parameter as the heavy course query, but paired with the lite user mapping.
      super("load.by.courseid.lite", CourseMembershipDbMap.MAP, UserDbMapLite.MAP);
      this._courseId = courseId;
    }
    
    @Override
    protected void bindParameters(ExternalSelectQuery query) throws PersistenceException
    {
      this._courseId.assertIsSet();
      query.setValue("courseId", this._courseId);
    }
  }

  private static class LoadByCourseIdAndRoleHeavyQuery extends CourseMembershipDbLoaderImpl.MembershipWithUserQuery
  {
    private final Id _courseId;
    private final CourseMembership.Role _role;

    public LoadByCourseIdAndRoleHeavyQuery(Id courseId, CourseMembership.Role role)
    {
      super("load.by.courseid.and.role.heavy");
      this._courseId = courseId;
      this._role = role;
    }
    
    @Override
    protected void bindParameters(ExternalSelectQuery query) throws PersistenceException
    {
      this._courseId.assertIsSet();
      query.setValue("courseId", this._courseId);
      // The role is bound by its identifier wrapped in StringWrapper. The active-users variant
      // below binds it the same way.
      query.setValue("roleId", new StringWrapper(this._role.getIdentifier(), true));
    }
  }
  
  private static class LoadByCourseIdAndRoleOnlyActiveUsersQuery extends CourseMembershipDbLoaderImpl.MembershipWithUserQuery
  {
    private final Id _courseId;
    private final CourseMembership.Role _role;

    public LoadByCourseIdAndRoleOnlyActiveUsersQuery(Id courseId, CourseMembership.Role role)
    {
      // Same parameters as the course-and-role heavy query. Only the named query differs.
      super("load.by.courseid.and.role.active.users.heavy");
      this._courseId = courseId;
      this._role = role;
    }
    
    @Override
    protected void bindParameters(ExternalSelectQuery query) throws PersistenceException
    {
      this._courseId.assertIsSet();
      query.setValue("courseId", this._courseId);
      query.setValue("roleId", new StringWrapper(this._role.getIdentifier(), true));
    }
  }
  
  private static class LoadByCourseIdAndInstructorFlagHeavyQuery extends CourseMembershipDbLoaderImpl.MembershipWithUserQuery
  {
    private final Id _courseId;

    public LoadByCourseIdAndInstructorFlagHeavyQuery(Id courseId)
    {
      super("load.by.courseid.and.instructor.flag.heavy");
      this._courseId = courseId;
    }
    
    @Override
    protected void bindParameters(ExternalSelectQuery query) throws PersistenceException
    {
      this._courseId.assertIsSet();
      query.setValue("courseId", this._courseId);
    }
  }

  private static class LoadByCourseIdAndUserIdHeavyQuery extends CourseMembershipDbLoaderImpl.MembershipWithUserQuery
  {
    private final Id _courseId;
    private final Id _userId;

    public LoadByCourseIdAndUserIdHeavyQuery(Id courseId, Id userId)
    {
      super("load.by.courseid.and.userid.heavy");
      this._courseId = courseId;
      this._userId = userId;
    }
    
    @Override
    protected void bindParameters(ExternalSelectQuery query) throws PersistenceException
    {
      // Both ids are asserted before either is bound.
      this._courseId.assertIsSet();
      this._userId.assertIsSet();
      query.setValue("userId", this._userId);
      query.setValue("courseId", this._courseId);
    }
  }

  private static class LoadInstructorsByUserQuery extends CourseMembershipDbLoaderImpl.MembershipWithUserQuery
  {
    /**
     * These field lists restrict both mappings. Users carry only id and name parts, and
     * memberships carry only id, user, course, data source and role.
     */
    private static final String[] USER_FIELDS = { "id", "FamilyName", "GivenName", "Title", "MiddleName",
        "OtherName", "Suffix" };
    private static final DbObjectMap USER_MAP = new FilteredDbObjectMap(
        UserDbMap.MAP, USER_FIELDS);
    private static final String[] COURSE_MEM_FIELDS = { "id", "UserId", "CourseId", "DataSourceId", "Role" };
    private static final DbObjectMap COURSE_MEM_MAP = new FilteredDbObjectMap(
        CourseMembershipDbMap.MAP, COURSE_MEM_FIELDS);
    private final Id _userId;

    public LoadInstructorsByUserQuery(Id userId)
    {
      // Uses the filtered maps instead of the defaults, so the grouping in loadInstructorsByUser
      // works on these reduced objects.
      super("load.instructors.by.user", COURSE_MEM_MAP, USER_MAP);
      this._userId = userId;
    }
    
    @Override
    protected void bindParameters(ExternalSelectQuery query) throws PersistenceException
    {
      this._userId.assertIsSet();
      query.setValue("userId", this._userId);
    }
  }
  
  @Override
  public Id loadUserIdByCourseMembershipId(Id id) throws KeyNotFoundException, PersistenceException
  {
    String[] courseMembershipFields = { "id", "UserId"};
    // The mapping is limited to id and UserId, so only those columns are read. No status condition
    // applies.
    FilteredDbObjectMap filteredMap = new FilteredDbObjectMap(CourseMembershipDbMap.MAP, courseMembershipFields);
    SimpleSelectQuery query = new SimpleSelectQuery(filteredMap);
    query.addWhere("id", id);
    return super.loadObject(query, null).getUserId();
  }
  
  @Override
  public Map<Id, Id> loadIdByCourseIdQuery(Id courseId) throws PersistenceException
  {
    LoadIdByCourseIdQuery query = new LoadIdByCourseIdQuery(courseId);
    try
    {
      // A KeyNotFoundException from the loader becomes a null return, so callers must handle null
      // as well as a map.
      return new QueryLoader<Map<Id, Id>>().loadObject(this, query, null);
    }
    catch (KeyNotFoundException f)
    {
      return null;
    }
  }
  
  private static class LoadIdByCourseIdQuery extends SelectQuery
  {
    private final Id _courseId;
    /**
     * A single map shared across all rows. It maps user id to membership id for the course.
     */
    Map<Id, Id> _resultset = new HashMap<Id, Id>();
    
    LoadIdByCourseIdQuery(Id courseId)
    {
      this._courseId = courseId;
    }
    
    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT pk1, users_pk1");
      // Column names are written out here, while the table name comes from the mapping. No status
      // condition applies.
      sql.append(" FROM " + CourseMembershipDbMap.MAP.getTableName());
      sql.append(" WHERE crsmain_pk1 = ?");
      
      // The course id is checked before the statement is prepared.
      this._courseId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, this._courseId);
      return stmt;
    }
    
    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      try
      {
        // Keyed by user, so a second row for the same user overwrites the first. For example, user
        // U1 with memberships M1 then M2 ends up as U1 mapped to M2, and there is no ORDER BY to
        // fix which one comes last.
        Id courseMembershipId = Id.generateId(CourseMembership.DATA_TYPE, rst.getString(1));
        Id userId = Id.generateId(User.DATA_TYPE, rst.getString(2));
        this._resultset.put(userId, courseMembershipId);
        
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Unexpected exception", e);
        // An id that cannot be generated is logged and rethrown unchecked, which stops row
        // processing.
        throw new RuntimeException(e);
      } 
      
      // The same map object is added as a result for every row, so any result read back is the
      // complete map once all rows are processed. With no rows, nothing is added.
      addResult(_resultset);
    }
  }
  
  @Override
  public List<CourseMembership> loadByCourseIdAndChildCourseId(Id masterCourseId, Id childCourseId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndChildCourseId(masterCourseId, childCourseId, (Connection)null);
  }

  @Override
  public List<CourseMembership> loadByCourseIdAndChildCourseId(Id masterCourseId, Id childCourseId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Memberships in the master course that carry the given child course, status 0 only, ordered
    // by enrollment date.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", masterCourseId);
    query.addWhere("ChildCourseId", childCourseId);
    query.addWhere("RowStatus", 0);
    query.addOrderBy("EnrollmentDate");

    return super.loadList(query, con);
  }

  @Override
  public List<CourseMembership> loadExplicitlyDisabledByCourseIdAndChildCourseId(Id masterCourseId, Id childCourseId)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", masterCourseId);
    query.addWhere("ChildCourseId", childCourseId);
    // The status-2 counterpart of the lookup above, with no ordering.
    query.addWhere("RowStatus", 2);

    return super.loadList(query, (Connection)null);
  }
  
  @Override
  public void refreshCache()
  {
    // Filters by the loader name that loadByCourseUserStatusAvailable also puts into its cache
    // keys. Those entries, including cached misses, are cleared.
    FilterCacheByLoader filter = new FilterCacheByLoader("CourseMembershipDbLoader");
    CoreCache.getInstance().clear(filter);
  }
  
  @Override
  public String getCacheFileName()
  {
    return "course_users.db";
  }

  @Override
  public CourseMembership loadByChildCourseIdAndParentCourseMembershipId(Id childCourseId, Id parentCourseMembershipId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByChildCourseIdAndParentCourseMembershipId(childCourseId, parentCourseMembershipId, (Connection)null);
  }

  @Override
  public CourseMembership loadByChildCourseIdAndParentCourseMembershipId(Id childCourseId, Id parentCourseMembershipId, Connection connection)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP, "cm");
    Criteria c = query.getCriteria();
    c.add(c.createBuilder("cm").equal("CourseId", childCourseId));
    
    // The subquery selects the UserId of the parent membership. For example, parent membership P
    // belongs to user U, so the outer query returns U's membership in the child course. Neither
    // query filters by status.
    DbObjectMapSubquery subq = new DbObjectMapSubquery(query, CourseMembershipDbMap.MAP, "cm1", "UserId");
    Criteria csq = subq.getCriteria();
    csq.add(c.createBuilder("cm1").equal("id", parentCourseMembershipId));
    c.add(c.in("UserId", new Object[] {subq}));
    
    return super.loadObject(query, connection);
  }

  @Override
  public CourseMembership loadByCourseAndUserId(Id courseId, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByCourseAndUserId(courseId, userId, (Connection)null,false,false);
  }
  
  @Override
  public boolean isCourseUserEntrollmentAvailable( Id courseId, Id userId )
  {
    try
    {     
      // Passing -1 removes the status condition and skips the cache. A missing row or any
      // persistence failure yields false.
      final CourseMembership membership = loadByCourseUserStatusAvailable(courseId, userId, null, false, -1);
      return membership.getIsAvailable();
    }
    catch(KeyNotFoundException e)
    {
      return false;
    }
    catch(PersistenceException e)
    {
      return false;
    }    
  }

  
  @Override
  public boolean isCourseUserExplicitlyDisabled( Id courseId, Id userId )
  {
    try
    {
      // True only when a status-2 row exists for the pair. A missing row or other persistence
      // error yields false.
      loadByCourseUserStatusAvailable(courseId, userId, null, false, 2);
      return true;
    }
    catch(KeyNotFoundException e)
    {
      return false;
    }
    catch(PersistenceException e)
    {
      return false;
    }    
  }

  @Override
  public CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByCourseAndUserId(courseId, userId, con, false, false);
  }

  @Override
  public CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con, boolean withUser)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseAndUserId(courseId, userId, con, withUser, false);
  }

  @Override
  public CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con, boolean withUser,
      boolean onlyAvailable) throws KeyNotFoundException, PersistenceException
  {
    // The heavy path binds only the course and user ids, so onlyAvailable does not reach it and
    // the cache is not consulted.
    if (withUser) 
    {
      LoadByCourseIdAndUserIdHeavyQuery  query = new LoadByCourseIdAndUserIdHeavyQuery(courseId, userId);
      return query.loadObject(con);
    }
    
    // Looks up the status-0 row. It goes through the cache only when onlyAvailable is false.
    return loadByCourseUserStatusAvailable(courseId, userId, con, onlyAvailable, 0);
  }
  
  @Override
  public CourseMembership loadByCourseAndUserIdIgnoreRowStatus(Id courseId, Id userId) throws KeyNotFoundException,
  PersistenceException
  {
    // Passing -1 removes the status condition and bypasses the cache.
    return loadByCourseUserStatusAvailable(courseId, userId, null, false, -1);
  }

  /**
   * row_status is the required status, or -1 for no status condition. A status of 0 with
   * onlyAvailable false is the only combination that reads or writes the cache.
   */
  private CourseMembership loadByCourseUserStatusAvailable(Id courseId, Id userId, Connection con, boolean onlyAvailable, int row_status )
    throws KeyNotFoundException, PersistenceException
  {
    CourseMembership value = null;
    CoreCache cache = CoreCache.getInstance();
    CacheKey ck = new CacheKey("CourseMembershipDbLoader", "loadByCourseAndUserId");
    ck.addParameter(courseId);
    ck.addParameter(userId);

    // only the plain active-row lookup is cached, including misses
    if (!onlyAvailable && row_status==0)
    {
      // A hit returns before con is used at all, so a caller supplying its own connection may
      // receive an object loaded earlier through another connection.
      value = (CourseMembership)cache.getValue(ck);
      if (NO_COURSE_MEMBERSHIP.equals(value))
        throw new KeyNotFoundException("Course Membership not found for user:" +
            PersistUtil.getSafeIdString(userId));
    
      if (value != null) 
          return value; 
    }
    
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("UserId", userId);
    // The status condition is omitted only for the -1 case.
    if(row_status!=-1)
      query.addWhere("RowStatus", row_status);
    if (onlyAvailable)
    {
      query.addWhere("IsAvailable", Boolean.TRUE);
    }

    try
    {
      value = super.loadObject(query, con);
    }
    catch(KeyNotFoundException e)
    {
      // Records the miss only in the cacheable case, then rethrows. For example, a first call for
      // a pair with no row caches the sentinel. A second call throws from the cache until
      // refreshCache clears it.
      if(!onlyAvailable && row_status == 0)
        cache.addEntry(ck, NO_COURSE_MEMBERSHIP);
      throw e;
    }
    
    if (!onlyAvailable && row_status == 0)
    {
      // Caches the loaded object itself under the same key the miss path would use.
      cache.addEntry(ck, value);
    }

    return value;
  }

  @Override
  public Map<Id, List<User>> loadInstructorsByUser(Id userId) throws PersistenceException
  {
    return loadInstructorsByUser(userId, null);
  }

  @Override
  public Map<Id, List<User>> loadInstructorsByUser(Id userId, Connection con) throws PersistenceException
  {
    Map<Id, List<User>> map = new HashMap<Id, List<User>>();
    LoadInstructorsByUserQuery query = new LoadInstructorsByUserQuery(userId);
    // Memberships come from the filtered instructor query, each carrying a reduced User.
    List<CourseMembership> courseMems = query.loadList(con);

    // The sort reorders the loaded list in place. Because grouping happens afterwards, each
    // course's list is in ascending family-name order.
    InstructorNameComparator comparator = new InstructorNameComparator(true);
    Collections.sort(courseMems, comparator);
    
    for (int i = 0; i < courseMems.size(); i++)
    {
      CourseMembership courseMem = courseMems.get(i);
      Id courseId = courseMem.getCourseId();
      User instructor = courseMem.getUser();
      // The first membership for a course creates its list. Putting the same list back on later
      // passes leaves the map unchanged.
      List<User> instrNameList = map.get(courseId);
      if (instrNameList == null)
      {
        instrNameList = new ArrayList<User>();
      }
      instrNameList.add(instructor);
      map.put(courseId, instrNameList);
    }
    return map;
  }

  private static class InstructorNameComparator extends BaseComparator<CourseMembership>
  {
    private static final long serialVersionUID = -2913636010632717834L;

    public InstructorNameComparator(boolean ascending)
    {
      super(ascending);
    }
    
    @Override
    protected int doCompare(CourseMembership o1, CourseMembership o2) throws ClassCastException, IllegalArgumentException
    {
      CourseMembership cm1 = o1;
      CourseMembership cm2 = o2;
      User user1 = cm1.getUser();
      User user2 = cm2.getUser();
      
      if (user1 != null && user2 != null)
      {
        String lastname1 = user1.getFamilyName();
        String lastname2 = user2.getFamilyName();
        return LocalizationUtil.compareStrings(lastname1, lastname2, true);
      }
      
      throw new IllegalArgumentException();
    }
  }

  @Override
  public Map<CourseMembership, CourseMembership> loadParentToChildStudentMembershipMap(Id childCourseId)
  {
    Map<CourseMembership, CourseMembership> map = new HashMap<CourseMembership, CourseMembership>();
    
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "cu1");
    // Self join: cu2 is the same user's row, and the join criterion below requires its course to
    // equal cu1's child course. cu1 must be a student-role row pointing at the given child course,
    // and cu2 must have status 0.
    SimpleJoinQuery.Join join = query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu2", "UserId", "UserId", true);
    Criteria c = query.getCriteria();
    
    c.add(join.getCriteria().equal("CourseId", new Reference("cu1", "ChildCourseId")));
    c.add(c.createBuilder("cu1").equal("Role", CourseRole.Ident.Student.getIdentifier()));
    c.add(c.createBuilder("cu1").equal("ChildCourseId", childCourseId));
    c.add(c.createBuilder("cu2").equal("RowStatus", Integer.valueOf(0)));
    
    // The query is not flagged single-object, so each result is read as a list holding cu1 then
    // cu2.
    List<CourseMembership> results;
    try
    {
      results = loadList(query, null);
    }
    catch (PersistenceException e)
    {
      // Any persistence failure returns null instead of a partial map.
      return null;
    }
    
    int numResults = results.size();
    List<Object> resultList = null;
    for (int i = 0; i < numResults; i++)
    {
      resultList = (List<Object>)results.get(i);
      // cu1 becomes the key and the matching cu2 row in the child course becomes its value.
      map.put((CourseMembership)resultList.get(0), (CourseMembership)resultList.get(1));
    }
    
    return map;
  }
  
  @Override
  public CourseMembership loadByCourseAndUserIdFromDB(Id courseId, Id userId)
      throws KeyNotFoundException, PersistenceException
  {
    // Same conditions as the cached status-0 lookup, but it always queries the database and never
    // touches the cache.
    CourseMembership value = null;
    
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("UserId", userId);
    query.addWhere("RowStatus", 0);

    value = super.loadObject(query, (Connection)null);
    return value;
  }

  @Override
  public List<CourseMembership> loadByCourseIdAndEntitlement(Id courseId, String entitlement)
      throws KeyNotFoundException, PersistenceException
  {
    // Course roles carrying the entitlement are turned into membership roles built from each
    // identifier. The role query then filters status-0 memberships of the course by those
    // identifiers.
    List<CourseRole> courseRoles = CourseRoleDbLoader.Default.getInstance().loadWithEntitlement(entitlement);
    List<CourseMembership.Role> roles = new ArrayList<CourseMembership.Role>();
    for(CourseRole role: courseRoles)
      roles.add(new CourseMembership.Role(role.getIdentifier(), 100, role.getIdentifier()));
    List<CourseMembership> members = CourseMembershipDbLoader.Default.getInstance().loadByCourseIdAndRoles(courseId, roles);
    return members;
  }
}
