package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.CourseUserInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the course members shown in the grade center, and their hidden flag.
 */
public class CourseUserInformationDAO extends SimpleDAO<CourseUserInformation>
{
  private static final CourseUserInformationDAO INSTANCE = new CourseUserInformationDAO();

  private CourseUserInformationDAO()
  {
    super(CourseUserInformation.class, "Grade");
  }

  public static CourseUserInformationDAO get()
  {
    return INSTANCE;
  }

  /**
   * @return the member, or null when there is none with the id
   */
  public CourseUserInformation getStudent(Id courseUserId)
  {
    try
    {
      return loadById(CourseUserInformation.fixDataType(courseUserId));
    }
    catch (KeyNotFoundException e)
    {
      // A missing member is an expected case here, so the caller gets null rather than an
      // exception.
      return null;
    }
  }

  public List<CourseUserInformation> getStudentList(Id courseId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    // Only rows with role 'S' are returned, sorted by last name ascending. Hidden members are not
    // filtered out.
    q.addWhere("role", "S");
    q.addOrderBy("lastName", true);
    return getDAOSupport().loadList(q);
  }

  /**
   * @return the students that share a group with the grader
   */
  public List<CourseUserInformation> getStudentListByLimitedGrader(Id graderCourseMembershipId)
  {
    // gu1 holds the grader's group memberships and gu2 every member of those groups. Distinct
    // lists a student once even when the student shares several groups with the grader.
    JdbcQueryHelper query = new JdbcQueryHelper("select distinct gu2.course_users_pk1 from group_users gu1"
        + " join group_users gu2 on gu2.groups_pk1 = gu1.groups_pk1"
        + " join course_users cu on cu.pk1 = gu2.course_users_pk1"
        + " where gu1.course_users_pk1 = ? and cu.role = 'S'");
    query.setId(1, graderCourseMembershipId);
    List<Id> ids = new ArrayList<Id>();
    try
    {
      query.executeQuery();
      while (query.next())
      {
        ids.add(query.getId(1, CourseUserInformation.DATA_TYPE));
      }
    }
    finally
    {
      query.close();
    }
    // With no ids, loadByIds is not called, and a grader in no group gets a new empty list.
    return ids.isEmpty() ? new ArrayList<CourseUserInformation>() : loadByIds(ids);
  }

  /**
   * @return the number of rows updated
   */
  public int hideStudent(Id courseUserId)
  {
    return setHidden(courseUserId, true);
  }

  /**
   * @return the number of rows updated
   */
  public int showStudent(Id courseUserId)
  {
    return setHidden(courseUserId, false);
  }

  public void showAllStudents(Id courseId)
  {
    // Unhides every member row of the course, whatever its role.
    JdbcQueryHelper query = new JdbcQueryHelper("update course_users set gradebook_hidden_ind = 'N' where crsmain_pk1 = ?");
    query.setId(1, courseId);
    query.executeUpdate();
  }

  private int setHidden(Id courseUserId, boolean hidden)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("update course_users set gradebook_hidden_ind = ? where pk1 = ?");
    // The flag is stored as 'Y' or 'N'. A result of 0 means no member row has that id.
    query.setString(1, hidden ? "Y" : "N");
    query.setId(2, courseUserId);
    return query.executeUpdate();
  }
}
