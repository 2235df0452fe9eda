package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.DelegatedGrader;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the delegated graders of gradable items (gradebook_delegated_grader), with the course
 * members (gradebook_grader_user) and groups (gradebook_grader_group) given to each.
 */
public class DelegatedGraderDAO extends SimpleDAO<DelegatedGrader>
{
  private static final DelegatedGraderDAO INSTANCE = new DelegatedGraderDAO();

  private DelegatedGraderDAO()
  {
    super(DelegatedGrader.class, "Grade");
  }

  public static DelegatedGraderDAO get()
  {
    return INSTANCE;
  }

  /**
   * @return the grader row of the user for the item, with its members and groups, or null
   */
  public DelegatedGrader loadByItemAndUser(Id gradableItemId, Id graderUserId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradableItemId);
    q.addWhere("userId", graderUserId);
    List<DelegatedGrader> graders = getDAOSupport().loadList(q);
    if (graders.isEmpty())
    {
      return null;
    }
    // Only the first grader row is used. The member and group queries below are keyed by its id.
    DelegatedGrader grader = graders.get(0);
    JdbcQueryHelper users = new JdbcQueryHelper("select course_users_pk1, append_only_ind from gradebook_grader_user where gradebook_delegated_grader_pk1 = ?");
    users.setId(1, grader.getId());
    try
    {
      users.executeQuery();
      while (users.next())
      {
        // An append_only_ind of 'Y' gives true; any other value, null included, gives false.
        grader.addCourseUser(users.getId(1, CourseMembership.DATA_TYPE), "Y".equals(users.getString(2)), true);
      }
    }
    finally
    {
      users.close();
    }
    JdbcQueryHelper groups = new JdbcQueryHelper("select groups_pk1, append_only_ind from gradebook_grader_group where gradebook_delegated_grader_pk1 = ?");
    groups.setId(1, grader.getId());
    try
    {
      groups.executeQuery();
      while (groups.next())
      {
        // Groups use the same 'Y' rule for the append-only flag.
        grader.addGroup(groups.getId(1, Group.DATA_TYPE), "Y".equals(groups.getString(2)));
      }
    }
    finally
    {
      groups.close();
    }
    return grader;
  }

  /**
   * @return the users grading the item who were given the group
   */
  public List<Id> loadAllForColumnAndGroup(Id gradableItemId, Id groupId)
  {
    // The group test sits in the join condition, so graders without the group still give a row
    // with null gg columns. The where clause then keeps type 'A' graders and those who were given
    // the group.
    JdbcQueryHelper query = new JdbcQueryHelper("select dg.users_pk1 from gradebook_delegated_grader dg"
        + " left join gradebook_grader_group gg on gg.gradebook_delegated_grader_pk1 = dg.pk1 and gg.groups_pk1 = ?"
        + " where dg.gradebook_main_pk1 = ? and (dg.grader_type = 'A' or gg.groups_pk1 is not null)");
    // Binding order follows the SQL text: the group id in the join comes before the item id in the
    // where clause.
    query.setId(1, groupId);
    query.setId(2, gradableItemId);
    List<Id> userIds = new ArrayList<Id>();
    try
    {
      query.executeQuery();
      while (query.next())
      {
        userIds.add(query.getId(1, User.DATA_TYPE));
      }
    }
    finally
    {
      query.close();
    }
    return userIds;
  }

  /**
   * @return true when the grader grades the student (or, for a group attempt, the group) on the item
   */
  public boolean isGraderConfiguredForUser(Id graderUserId, Id studentCourseUserId, Id gradableItemId, Id groupId)
  {
    // Runs three queries per call: the grader row, its members and its groups.
    DelegatedGrader grader = loadByItemAndUser(gradableItemId, graderUserId);
    if (grader == null)
    {
      return false;
    }
    // ALL grades everyone. GROUPS grades only group attempts of a given group. Any other type
    // checks the student first, then the group.
    switch (grader.getType())
    {
      case ALL:
        return true;
      case GROUPS:
        // For GROUPS, an individual attempt (null group id) is never allowed.
        return groupId != null && grader.getGroups().containsKey(groupId);
      default:
        return grader.getCourseUsers().containsKey(studentCourseUserId)
               || (groupId != null && grader.getGroups().containsKey(groupId));
    }
  }

  /**
   * @return true when the user is one of the delegated graders of the item
   */
  public boolean userCanGradeDelegatedItem(Id graderUserId, Id gradableItemId)
  {
    DelegatedGrader grader = loadByItemAndUser(gradableItemId, graderUserId);
    // A stored row of type NONE counts as not grading.
    return grader != null && grader.getType() != DelegatedGrader.GraderType.NONE;
  }

  /**
   * Removes the user as delegated grader from every item of the course.
   */
  public void deleteByCourseAndGrader(Id courseId, Id graderUserId)
  {
    // Only gradebook_delegated_grader rows are deleted here. Rows in gradebook_grader_user and
    // gradebook_grader_group are not touched by this statement.
    JdbcQueryHelper query = new JdbcQueryHelper("delete from gradebook_delegated_grader where users_pk1 = ?"
        + " and gradebook_main_pk1 in (select pk1 from gradebook_main where crsmain_pk1 = ?)");
    query.setId(1, graderUserId);
    query.setId(2, courseId);
    query.executeUpdate();
  }
}
