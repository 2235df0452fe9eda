package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;

import java.util.List;

/**
 * DAO for the staged gradings of group attempts (one row per delegated grader, plus the anonymous
 * row).
 */
public class GroupAttemptStagedGradingDAO extends SimpleDAO<GroupAttemptStagedGrading>
{
  /**
   * Shared instance. The constructor is private, so get() is the only way to reach it.
   */
  private static final GroupAttemptStagedGradingDAO INSTANCE = new GroupAttemptStagedGradingDAO();

  private GroupAttemptStagedGradingDAO()
  {
    super(GroupAttemptStagedGrading.class, "Grade");
  }

  public static GroupAttemptStagedGradingDAO get()
  {
    return INSTANCE;
  }

  @Override
  public void persist(GroupAttemptStagedGrading attempt)
  {
    super.persist(attempt);
  }

  /**
   * Returns the row still pending anonymous grading for the group attempt, or null if there is none.
   */
  public GroupAttemptStagedGrading loadAnonymousRowByAttemptId(Id groupAttemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    // Only the row flagged as pending anonymous matches. When none matches, the
    // KeyNotFoundException from load is turned into null.
    q.addWhere("pendingAnonymous", Boolean.TRUE);
    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Returns null when the grader has no staged grade for the group attempt.
   */
  public GroupAttemptStagedGrading loadByAttemptAndGrader(Id groupAttemptId, Id graderUserId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    // The grader is matched by user id. A grader with no row gets null, not an exception.
    q.addWhere("graderUserId", graderUserId);
    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  public List<GroupAttemptStagedGrading> loadByAttemptId(Id groupAttemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    return getDAOSupport().loadList(q);
  }

  /**
   * @return true when every delegated grader's row (the anonymous row aside) of the group attempt is
   *         completed
   */
  public boolean isAllCompletedForGroupAttempt(Id groupAttemptId)
  {
    // An attempt with no staged rows counts as all completed. Rows pending anonymous grading are
    // skipped whatever their status.
    for (GroupAttemptStagedGrading row : loadByAttemptId(groupAttemptId))
    {
      if (!row.isPendingAnonymous() && !AttemptStatus.COMPLETED.equals(row.getStatus()))
      {
        return false;
      }
    }
    return true;
  }
}
