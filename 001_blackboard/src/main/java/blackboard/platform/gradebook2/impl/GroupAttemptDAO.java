package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.rubric.CoreGradedRubricRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * DAO for group attempts (the group_attempt table).
 */
public class GroupAttemptDAO extends SimpleDAO<GroupAttempt>
{
  /**
   * Shared instance. The constructor is private, so get() is the only way to reach it.
   */
  private static final GroupAttemptDAO INSTANCE = new GroupAttemptDAO();

  private GroupAttemptDAO()
  {
    super(GroupAttempt.class, "Grade");
  }

  public static GroupAttemptDAO get()
  {
    return INSTANCE;
  }

  /**
   * @throws PersistenceRuntimeException (caused by KeyNotFoundException) if there is no such attempt
   */
  @Override
  public GroupAttempt loadById(Id id)
  {
    // Turns the checked KeyNotFoundException into a runtime exception with it as the cause.
    // Callers that treat a missing attempt as normal test getCause() for it.
    try
    {
      return super.loadById(id);
    }
    catch (KeyNotFoundException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Light view of a group attempt: its id and the group it belongs to.
   */
  public static class GroupAttemptViewHelper
  {
    private final Id _id;
    private final Id _groupId;

    public GroupAttemptViewHelper(Id id, Id groupId)
    {
      _id = id;
      _groupId = groupId;
    }

    public Id getId()
    {
      return _id;
    }

    public Id getGroupId()
    {
      return _groupId;
    }
  }

  /**
   * @return the members of the group that made the attempt
   */
  public Collection<GroupAttempt.Submitter> getSubmitters(Id groupAttemptId)
  {
    // One submitter per member of the attempt's group. An unknown attempt, or a group with no
    // members, gives an empty list.
    JdbcQueryHelper query = new JdbcQueryHelper("select cu.users_pk1, cu.pk1 from group_attempt ga "
        + "join group_users gu on gu.groups_pk1 = ga.groups_pk1 "
        + "join course_users cu on cu.pk1 = gu.course_users_pk1 where ga.pk1 = ?");
    query.setId(1, groupAttemptId);
    try
    {
      query.executeQuery();
      List<GroupAttempt.Submitter> submitters = new ArrayList<GroupAttempt.Submitter>();
      while (query.next())
      {
        submitters.add(new GroupAttempt.Submitter(query.getId(1, User.DATA_TYPE), query.getId(2, CourseMembership.DATA_TYPE)));
      }
      return submitters;
    }
    finally
    {
      // Closes the query on return and on exception.
      query.close();
    }
  }

  /**
   * @return the group attempts made for the gradable item of the given content
   */
  public List<GroupAttempt> loadByContent(Id contentId)
  {
    Id gradableItemId = GradableItemDAO.get().getIdFromContentId(contentId);
    // Content with no gradable item has no attempts, so an empty list is returned without
    // querying.
    if (!Id.isValid(gradableItemId))
    {
      return new ArrayList<GroupAttempt>();
    }
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradableItemId);
    return getDAOSupport().loadList(q);
  }

  public int getNumberOfAttemptsByGroup(Id groupId)
  {
    return JdbcQueryHelper.get("select count(1) from group_attempt where groups_pk1 = ?").setParameters(groupId).getFirstInt(0);
  }

  /**
   * Counts the group attempts of the item that every delegated grader has graded but that are not
   * reconciled yet. For an anonymously graded item the anonymous staged row is left out.
   */
  public long countOutstandingGroupAttemptsNeedingReconciliation(Id gradableItemId, Boolean anonymous)
  {
    // Counts attempts that are unreconciled, have a status other than not attempted, have at least
    // one staged row, and have no staged row short of completed. If anonymous is TRUE, a pending
    // anonymous row does not block the count. If it is null or FALSE, every staged row must be
    // completed. The status values are written into the SQL as numbers, and only the item id is
    // bound.
    String sql = "select count(1) from group_attempt ga where ga.gradebook_main_pk1 = ? and ga.reconciliation_mode is null"
        + " and ga.status <> " + AttemptStatus.NOT_ATTEMPTED.getDbIntValue()
        + " and exists (select 1 from group_attempt_staged_grading s where s.group_attempt_pk1 = ga.pk1)"
        + " and not exists (select 1 from group_attempt_staged_grading s where s.group_attempt_pk1 = ga.pk1"
        + " and s.status <> " + AttemptStatus.COMPLETED.getDbIntValue()
        + (Boolean.TRUE.equals(anonymous) ? " and s.pending_anonymous_ind = 'N'" : "") + ")";
    // The count is read as an int and widened to the long return type.
    return JdbcQueryHelper.get(sql).setParameters(gradableItemId).getFirstInt(0);
  }

  /**
   * Hands the rubric evaluation entered for the group attempt over to the rubric request, which
   * records it as the evaluation of the attempt.
   */
  public void persistRubricEvaluationForGroupAttempt(GroupAttempt attempt, CoreGradedRubricRequest gradedRubric)
  {
    // Nothing is recorded unless both arguments are given and the attempt has a valid id. The
    // attempt is only checked; the request records its own current evaluation.
    if (gradedRubric != null && attempt != null && Id.isValid(attempt.getId()))
    {
      gradedRubric.recordLastEvaluation(gradedRubric.getEvaluation());
    }
  }
}
