/*
 * Persists and loads AttemptStagedGrading rows, which are keyed by attempt and grader, through one
 * shared instance. Lookups on mapped fields use SimpleSelectQuery. Single-row lookups turn
 * KeyNotFoundException into a null return. Item-wide reads, needs-grading reads and deletes, and
 * the completion check run named external queries, filling in their values and template variables.
 * One score-only update goes through JdbcQueryHelper with raw SQL against the
 * attempt_staged_grading table.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.log.LogServiceFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttemptStagedGradingDAO extends SimpleDAO<AttemptStagedGrading>
{
  /**
   * Built once when the class loads; get returns this same object on every call.
   */
  private static final AttemptStagedGradingDAO INSTANCE = new AttemptStagedGradingDAO();

  private AttemptStagedGradingDAO()
  {
    super(AttemptStagedGrading.class, "Grade");
  }

  public static AttemptStagedGradingDAO get()
  {
    return INSTANCE;
  }

  @Override
  public void persist(AttemptStagedGrading attempt)
  {
    // Only delegates to the inherited persist and adds no behavior.
    super.persist(attempt);
  }

  public List<AttemptStagedGrading> loadByGradableItemId(Id gradableItemId, boolean anonymous)
  {
    String queryName = "gradebook2/gradebook/gradebook.get_attempt_staged_grading_by_item";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());

    query.setValue("item_id", gradableItemId);
    // The boolean is passed to the named query as the string "Y" or "N".
    query.setValue("anonymous", anonymous ? "Y" : "N");

    return getDAOSupport().loadList(query);
  }

  public AttemptStagedGrading loadAnonymousRowByAttemptId(Id attemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("attemptId", attemptId);
    // Selects the one row for the attempt that has pendingAnonymous set. It returns null when
    // there is none.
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

  public List<AttemptStagedGrading> loadAllButAnonymousRowByAttemptId(Id attemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("attemptId", attemptId);
    // The complement of loadAnonymousRowByAttemptId: every row of the attempt whose
    // pendingAnonymous is false.
    q.addWhere("pendingAnonymous", Boolean.FALSE);

    return getDAOSupport().loadList(q);
  }

  public AttemptStagedGrading loadByAttemptAndGrader(Id attemptId, Id graderUserId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("attemptId", attemptId);
    q.addWhere("graderUserId", graderUserId);

    try
    {
      return getDAOSupport().load(q);
    }
    catch(KeyNotFoundException e)
    {
      return null;
    }
  }

  public List<AttemptStagedGrading> loadByAttemptId(Id attemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("attemptId", attemptId);
    return getDAOSupport().loadList(q);
  }

  /**
   * Updates only the score of the given staged grade.
   */
  public void updateScoreForColumnSchemaChange(AttemptStagedGrading staged)
  {
    // Writes only the score column of the row whose pk1 is the staged grade's id, so every other
    // field of the row keeps its stored value.
    final JdbcQueryHelper query = new JdbcQueryHelper("update attempt_staged_grading set score = ? where pk1 = ?");
    query.setDouble(1, staged.getScore());
    query.setId(2, staged.getId());
    query.execute();
  }

  public List<Id> loadNeedsGradingByItemIdAndGrader(Id gradableItemId, Id graderUserId)
  {
    String queryName = "gradebook2/gradebook/gradebook.load_staged_needs_grading_attempts_by_item_and_grader";
    // Loaded without the object map, because the custom result handler below reads raw ids rather
    // than mapped objects.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName);

    query.setValue("item_id", gradableItemId);
    query.setValue("grader_user_id", graderUserId);

    // Sets byStudent to false and supplies no course_user_id value, the same choice
    // deleteNeedsGrading makes when no valid student id is given.
    query.setVariable("byStudent", false);
    query.setVariable("staged_table_alias", "asg");

    final List<Id> stagedAttemptIds = new ArrayList<Id>();
    // The handler reads column 1 of each row as an AttemptStagedGrading Id into the enclosing list
    // and returns an empty list. The result is therefore taken from stagedAttemptIds, not from the
    // query run.
    query.setResultHandler(new ResultHandler()
    {
      @SuppressWarnings("unchecked")
      public List<Object> processResults(SelectQuery selectQuery, ResultSet rst) throws SQLException, PersistenceException
      {
        JdbcQueryHelper resultSetHelper = new JdbcQueryHelper(rst);
        while(resultSetHelper.next())
          stagedAttemptIds.add(resultSetHelper.getId(1, AttemptStagedGrading.DATA_TYPE));
        return Collections.EMPTY_LIST;
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      // A PersistenceException is only logged. The method then returns whatever ids were collected
      // before the failure, possibly none.
      LogServiceFactory.getInstance().logError("Failed to load staged ids", e);
    }

    return stagedAttemptIds;
  }

  public void deleteNeedsGradingByGradableItemAndGrader(Id gradableItemId, Id graderUserId)
  {
    // Id.UNSET_ID is passed so that the Id.isValid check in deleteNeedsGrading fails, and the
    // delete is not narrowed to one student.
    deleteNeedsGrading(gradableItemId, graderUserId, Id.UNSET_ID);
  }

  public void deleteNeedsGradingByGradableItemAndGraderAndStudent(Id gradableItemId, Id graderUserId, Id studentCourseUserId)
  {
    deleteNeedsGrading(gradableItemId, graderUserId, studentCourseUserId);
  }

  private void deleteNeedsGrading(Id gradableItemId, Id graderUserId, Id studentCourseUserId)
  {
    String queryName = "gradebook2/gradebook/gradebook.delete_needs_grading_staged_attempts_by_item_and_grader";
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(queryName, getDAOSupport().getMap());

    query.setValue("item_id", gradableItemId);
    query.setValue("grader_user_id", graderUserId);

    // Only a valid student id adds the course_user_id value and sets byStudent to true.
    if (Id.isValid(studentCourseUserId)) {
      query.setValue("course_user_id", studentCourseUserId);
      query.setVariable("byStudent", true);
    }
    else
      query.setVariable("byStudent", false);

    query.setVariable("staged_table_alias", "asg");

    getDAOSupport().delete(query);
  }

  public boolean isAllCompletedForAttempt(Id attemptId)
  {
    String queryName = "gradebook2/gradebook/gradebook.count_not_completed_staged_by_attempt";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());
    query.setValue("attempt_id", attemptId);

    // 1L is passed as the second argument to getFirstLong. Any nonzero count that comes back,
    // including that value, makes the method report false.
    Long notCompleted = ExternalQueryPatterns.getFirstLong(query, 1L);

    // The above query returns the count of incomplete for the attempt, so if this count is 0, all are completed
    return notCompleted == 0;
  }

}
