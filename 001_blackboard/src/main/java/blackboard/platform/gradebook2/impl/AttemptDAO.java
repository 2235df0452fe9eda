package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.rubric.CoreGradedRubricRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO for attempts (the attempt table).
 */
public class AttemptDAO extends SimpleDAO<AttemptDetail>
{
  /**
   * Created eagerly. get() always returns this same instance.
   */
  private static final AttemptDAO INSTANCE = new AttemptDAO();

  private AttemptDAO()
  {
    super(AttemptDetail.class, "Grade");
  }

  public static AttemptDAO get()
  {
    return INSTANCE;
  }

  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  /**
   * @return the attempts of the grade, oldest first
   */
  public List<AttemptDetail> getAttemptsOrderedByDate(Id gradeId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradeId", gradeId);
    // Ascending by date, so the list runs oldest first. The FIRSTATTEMPT and LASTATTEMPT choices
    // in AttemptManagerImpl depend on this order.
    q.addOrderBy("attemptDate", true);
    return getDAOSupport().loadList(q);
  }

  /**
   * @return the attempts of every grade of the item, by grade id, each list oldest first
   */
  public Map<Id, List<AttemptDetail>> getAttemptsByGradeForItem(Id gradableItemId)
  {
    // Every grade of the item gets a key, even one with no attempts. Iteration order over the
    // grades is unspecified.
    Map<Id, List<AttemptDetail>> result = new HashMap<Id, List<AttemptDetail>>();
    for (GradeDetail grade : GradeDetailDAO.get().getGradeDetails(gradableItemId))
    {
      result.put(grade.getId(), getAttemptsOrderedByDate(grade.getId()));
    }
    return result;
  }

  /**
   * @return the attempts of the grade as the grader sees them: where the grader has a staged grade
   *         for an attempt, the staged values replace the attempt's own
   */
  public List<AttemptDetail> getAttemptsByGradeAndGrader(Id gradeId, Id graderUserId)
  {
    List<AttemptDetail> attempts = getAttemptsOrderedByDate(gradeId);
    for (AttemptDetail attempt : attempts)
    {
      // One staged lookup per attempt. Nothing is saved here, so staged values copied into these
      // objects are seen only by the caller.
      AttemptStagedGrading staged = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(attempt.getId(), graderUserId);
      if (staged != null)
      {
        staged.copyOverAttempt(attempt);
      }
    }
    return attempts;
  }

  /**
   * @return the attempt of the grade that was made as part of the group attempt, or null
   */
  public AttemptDetail getAttemptByGradeAndGroup(Id gradeId, Id groupAttemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradeId", gradeId);
    q.addWhere("groupAttemptId", groupAttemptId);
    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      // No matching row gives null instead of KeyNotFoundException.
      return null;
    }
  }

  /**
   * @return the member attempts copied from the group attempt
   */
  public List<AttemptDetail> loadAttemptsByGroupAttempt(Id groupAttemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    return getDAOSupport().loadList(q);
  }

  public List<Id> getExemptedAttemptIds(Id gradeId)
  {
    List<Id> ids = new ArrayList<Id>();
    for (AttemptDetail attempt : getAttemptsOrderedByDate(gradeId))
    {
      if (attempt.isExempt())
      {
        ids.add(attempt.getId());
      }
    }
    return ids;
  }

  /**
   * Counts the attempts of the item that every delegated grader has graded but that are not
   * reconciled yet. For an anonymously graded item the anonymous staged row is left out.
   */
  public long countOutstandingAttemptsNeedingReconciliation(Id gradableItemId, Boolean anonymous)
  {
    // Counts attempts of the item that are not reconciled and not NOT_ATTEMPTED, that have at
    // least one staged row, and whose staged rows are all COMPLETED. When anonymous is TRUE, an
    // unfinished anonymous row does not stop an attempt from counting. A null anonymous counts the
    // same as false. Only the item id is bound. The status numbers are part of the SQL text.
    String sql = "select count(1) from attempt a join gradebook_grade gg on gg.pk1 = a.gradebook_grade_pk1"
        + " where gg.gradebook_main_pk1 = ? and a.reconciliation_mode is null"
        + " and a.status <> " + AttemptStatus.NOT_ATTEMPTED.getDbIntValue()
        + " and exists (select 1 from attempt_staged_grading s where s.attempt_pk1 = a.pk1)"
        + " and not exists (select 1 from attempt_staged_grading s where s.attempt_pk1 = a.pk1"
        + " and s.status <> " + AttemptStatus.COMPLETED.getDbIntValue()
        + (Boolean.TRUE.equals(anonymous) ? " and s.pending_anonymous_ind = 'N'" : "") + ")";
    return JdbcQueryHelper.get(sql).setParameters(gradableItemId).getFirstInt(0);
  }

  /**
   * Updates only the score of the attempt, after the grading schema of its column changed.
   */
  public void updateScoreForColumnSchemaChange(AttemptDetail attempt)
  {
    // Writes the score column only. Grade text and status stay as stored, no history is logged and
    // the grade row is not refreshed.
    JdbcQueryHelper query = new JdbcQueryHelper("update attempt set score = ? where pk1 = ?");
    query.setDouble(1, attempt.getScore());
    query.setId(2, attempt.getId());
    query.executeUpdate();
  }

  /**
   * Saves the attempt and logs the change in the grade history under <code>eventKey</code>.
   *
   * @param attempt the attempt to save
   * @param eventKey key of the history event
   * @param overrideCleared true when the change removed the grade override of the grade
   * @param byGrader true when a grader (the context user) made the change, false for a student's
   *          submission
   * @param logGrade true to log the change as a grade change, false as a submission
   * @param graderUserId user to log as the grader; null takes the context user
   * @param gradedRubric rubric evaluation entered with the grade, or null
   * @param refreshGrade true to refresh the grade of the attempt's grade row
   * @param refreshCalculated true to refresh the calculated grades of the course member
   */
  public void persistAttemptGradeWithHistoryLog(AttemptDetail attempt, String eventKey, boolean overrideCleared,
                                                boolean byGrader, boolean logGrade, Id graderUserId,
                                                CoreGradedRubricRequest gradedRubric, boolean refreshGrade,
                                                boolean refreshCalculated)
  {
    // The attempt is saved first, because the history entry and the lookup of the grade by attempt
    // id below work from the saved attempt.
    persist(attempt);
    if (gradedRubric != null)
    {
      gradedRubric.recordLastEvaluation(gradedRubric.getEvaluation());
    }
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id modifierId = graderUserId;
    String ipAddress = null;
    if (ctx != null)
    {
      ipAddress = ctx.getIPAddress();
      // A student's change (byGrader false) is logged with no modifier unless graderUserId is
      // given. With no context, the IP address stays null and only graderUserId can name the
      // modifier.
      if (modifierId == null && byGrader)
      {
        modifierId = ctx.getUserId();
      }
    }
    // overrideCleared takes precedence over logGrade. Example: both true logs OVERRIDE_CLEARED.
    GradeHistoryDAO.OperationType operation = overrideCleared ? GradeHistoryDAO.OperationType.OVERRIDE_CLEARED
        : (logGrade ? GradeHistoryDAO.OperationType.GRADE_MODIFIED : GradeHistoryDAO.OperationType.ATTEMPT_SUBMITTED);
    GradeHistoryDAO.get().logAttemptChange(attempt, null, ipAddress, modifierId, null, eventKey, operation);
    if (refreshGrade)
    {
      // The attempt's grade row is refreshed before the calculated grades of the course member.
      GradeDetailDAO.get().updateGrade(attempt.getGradeId());
    }
    if (refreshCalculated)
    {
      GradeDetail grade = GradeDetailDAO.get().getGradeDetailByAttempt(attempt.getId());
      // With no grade row or no item, the calculated refresh is skipped without error.
      GradableItem item = (grade == null) ? null : grade.getGradableItem();
      if (item != null)
      {
        new GradeManagerImpl(false).refreshCalculatedGrades(item.getCourseId(), grade.getCourseUserId());
      }
    }
  }
}
