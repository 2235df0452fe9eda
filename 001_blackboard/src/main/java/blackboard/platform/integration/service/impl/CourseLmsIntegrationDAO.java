package blackboard.platform.integration.service.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.query.Criteria;
import blackboard.util.ContextCachingLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object for the CourseLmsIntegration table.
 */
public final class CourseLmsIntegrationDAO extends SimpleDAO<CourseLmsIntegration>
{

  private CourseLmsIntegrationDAO()
  {
    super(CourseLmsIntegration.class, "CourseLmsIntegration");
  }

  /**
   * Each call creates a new instance; the DAO holds no state of its own.
   */
  public static CourseLmsIntegrationDAO get()
  {
    return new CourseLmsIntegrationDAO();
  }

  @Override
  public void persist(CourseLmsIntegration courseIntegration)
  {
    // After saving, the cached holder for the course is cleared to null so the next lookup reloads
    // from the database.
    super.persist(courseIntegration);

    // Set null value in cache upon save
    ContextCachingLoader.saveCourseLmsIntegration(courseIntegration.getCourseId(), null);

  }

  private static final String SQL_LOAD_BY_COURSE_ID =
      "integration/course/load.by.course.id";
  private static final String SQL_LOAD_BY_INTEGRATION_ID =
      "integration/course/load.by.integration.id";
  private static final String SQL_LOAD_BY_SOURCE_ID_SOURCE_NAME =
      "integration/course/load.by.source.id.source.name";

  /**
   * Loads a CourseLmsIntegration object by the course ID.
   *
   * @param courseId The ID of the course
   * @return A CourseLmsIntegration object, or null if not found
   */
  public CourseLmsIntegration loadByCourseId(Id courseId)
  {
    CourseLmsIntegration courseIntegration = null;
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(SQL_LOAD_BY_COURSE_ID);
    query.addMap(getDAOSupport().getMap());
    query.addMap(LmsIntegrationDbMap.MAP);
    query.setValue("courseId", courseId);
    try
    {
      // A missing row yields null instead of the exception, as callers such as
      // getCourseIntegration rely on.
      courseIntegration = getDAOSupport().load(query);
    } catch (KeyNotFoundException e)
    {
      // Return null per the method docs
    }
    return courseIntegration;
  }

  /**
   * Loads a CourseLmsIntegration object by the imsSourcedId
   *
   * @param imsSourcedId   The imsSourcedid Id of the course
   * @param imsSourcedName The imsSourcedid source of the course
   * @return A CourseLmsIntegration object, or throws RuntimeException if not found
   */
  public CourseLmsIntegration loadBySourcedIdSourcedName(String imsSourcedId, String imsSourcedName)
  {
    CourseLmsIntegration courseIntegration = null;
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(SQL_LOAD_BY_SOURCE_ID_SOURCE_NAME);
    query.addMap(getDAOSupport().getMap());
    query.setValue("sourcedidId", imsSourcedId);
    query.setValue("sourcedidSource", imsSourcedName);
    try
    {
      courseIntegration = getDAOSupport().load(query);
    } catch (KeyNotFoundException e)
    {
      // Unlike loadByCourseId, a missing row raises a RuntimeException whose cause is
      // KeyNotFoundException; setLmsCourseAttributes unwraps it by that cause.
      throw new RuntimeException(e);
    }
    return courseIntegration;
  }

  /**
   * Loads a list of CourseLmsIntegration object by the integration ID.
   *
   * @param integrationId The ID of the integration
   * @return A List of CourseLmsIntegration objects
   */
  public List<CourseLmsIntegration> loadByIntegrationId(Id integrationId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(SQL_LOAD_BY_INTEGRATION_ID);
    query.addMap(getDAOSupport().getMap());
    query.setValue("lmsIntegrationId", integrationId);
    List<CourseLmsIntegration> list = getDAOSupport().loadList(query);
    return list;
  }

  /**
   * Loads a List of Id objects by the integration ID of disabled courses only.
   *
   * @param integrationId The ID of the integration
   * @return A List of course Ids
   */
  public List<Id> getDisabledIntegrationCourses(Id integrationId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "cli");
    // Single-object mode returns only the integration rows, not the joined course.
    query.setSingleObject(true);

    query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseDbMap.MAP, "c", "id", "courseId", false);
    Criteria c = query.getCriteria();
    // Filters joined courses to those whose RowStatus equals 2.
    c.add(c.createBuilder().equal("RowStatus", Integer.valueOf(2)));
    c.add(c.createBuilder().equal("lmsIntegrationId", integrationId));
    List<Id> courses = new ArrayList<>();
    for (CourseLmsIntegration courseLmsInt : getDAOSupport().loadList(query))
    {
      courses.add(courseLmsInt.getCourseId());
    }
    return courses;
  }


  /**
   * Loads a list of CourseMembership objects by the IntegrationId and User IDs
   *
   * @param integrationId The IntegrationId
   * @param userId        User ID
   * @return list of CourseMembership objects
   */
  public List<CourseMembership> loadByIntegrationAndUserId(Id integrationId, Id userId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "cu");
    // Returns only memberships; the integration table is used solely to filter by
    // lmsIntegrationId.
    query.setSingleObject(true);

    query.addJoin(SimpleJoinQuery.JoinType.Inner, getDAOSupport().getMap(), "cli", "courseId", "CourseId", false);
    Criteria c = query.getCriteria();

    c.add(c.createBuilder().equal("lmsIntegrationId", integrationId));
    c.add(c.createBuilder().equal("UserId", userId));

    QueryLoader<CourseMembership> loader = new QueryLoader<CourseMembership>();
    List<CourseMembership> list = loader.executeListQuery(query);
    return list;
  }


}
