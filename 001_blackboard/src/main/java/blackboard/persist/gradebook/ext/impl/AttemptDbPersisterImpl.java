package blackboard.persist.gradebook.ext.impl;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.IAttempt;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.gradebook.ext.AttemptDbPersister;
import blackboard.persist.gradebook.impl.GradebookDbMaps;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;

import java.sql.Connection;
import java.util.Calendar;

/**
 * Writes attempts to the attempt table through GradebookDbMaps.ATTEMPT_MAP. An attempt belongs to
 * a grade (gradebook_grade), which belongs to a gradable item (gradebook_main).
 */
public class AttemptDbPersisterImpl extends NewBaseDbPersister<Attempt> implements AttemptDbPersister
{
  /**
   * One placeholder, the gradable item's key. It matches every grade row of that item.
   */
  private static final String GRADES_OF_ITEM = "SELECT pk1 FROM gradebook_grade WHERE gradebook_main_pk1 = ?";

  @Override
  public long persist(Attempt attempt) throws ValidationException, PersistenceException
  {
    // A null connection here and in the other short overloads means no caller connection is passed
    // down.
    return persist(attempt, null, null);
  }

  @Override
  public long persist(Attempt attempt, Id userId) throws ValidationException, PersistenceException
  {
    return persist(attempt, userId, null);
  }

  /**
   * @param userId the user whose attempt it is; the attempt's grade row already names the user
   * @return the key of the stored attempt
   */
  @Override
  public long persist(Attempt attempt, Id userId, Connection connection) throws ValidationException,
      PersistenceException
  {
    // The returned key is read from the id doPersist leaves on the attempt, which must be a PkId.
    super.doPersist(GradebookDbMaps.ATTEMPT_MAP, attempt, connection);
    return ((PkId) attempt.getId()).getKey();
  }

  @Override
  public long persist(Attempt attempt, Connection connection) throws ValidationException, PersistenceException
  {
    return persist(attempt, null, connection);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    // Removes the one attempt row with this key.
    DeleteProcedureQuery query = new DeleteProcedureQuery(GradebookDbMaps.ATTEMPT_MAP);
    query.addParameter("id", id);
    super.runQuery(query, connection);
  }

  @Override
  public void deleteByOutcomeDefIdAndType(Id outcomeDefinitionId, String typeName) throws KeyNotFoundException,
      PersistenceException
  {
    deleteByOutcomeDefIdAndType(outcomeDefinitionId, typeName, null);
  }

  /** Deletes the attempts of the item, if its score provider (its type) is the one named. */
  @Override
  public void deleteByOutcomeDefIdAndType(Id outcomeDefinitionId, String typeName, Connection connection)
      throws KeyNotFoundException, PersistenceException
  {
    // The item key and the score provider handle must both match. An item with another handle
    // loses no attempts.
    new JdbcQueryHelper(connection, "DELETE FROM attempt WHERE gradebook_grade_pk1 IN (SELECT g.pk1"
                                    + " FROM gradebook_grade g, gradebook_main m WHERE m.pk1 = g.gradebook_main_pk1"
                                    + " AND m.pk1 = ? AND m.score_provider_handle = ?)")
        .setId(1, outcomeDefinitionId).setString(2, typeName).executeUpdate();
  }

  @Override
  public void deleteByOutcomeIdAndDate(Id attemptId, Calendar start, Calendar end) throws KeyNotFoundException,
      PersistenceException
  {
    deleteByOutcomeIdAndDate(attemptId, start, end, null);
  }

  @Override
  public void deleteByOutcomeIdAndDate(Id attemptId, Calendar start, Calendar end, Connection conn)
      throws KeyNotFoundException, PersistenceException
  {
    // The first id is matched against gradebook_grade_pk1, so it is a grade's key. BETWEEN
    // includes both ends, and a null bound matches no row.
    new JdbcQueryHelper(conn, "DELETE FROM attempt WHERE gradebook_grade_pk1 = ? AND attempt_date BETWEEN ? AND ?")
        .setId(1, attemptId).setCalendar(2, start).setCalendar(3, end).executeUpdate();
  }

  @Override
  public void deleteByOutcomeDefIdAndDate(Id outcomeDefId, Calendar start, Calendar end)
      throws KeyNotFoundException, PersistenceException
  {
    deleteByOutcomeDefIdAndDate(outcomeDefId, start, end, null);
  }

  @Override
  public void deleteByOutcomeDefIdAndDate(Id outcomeDefId, Calendar start, Calendar end, Connection conn)
      throws KeyNotFoundException, PersistenceException
  {
    // The subquery's placeholder comes first, so the item id is parameter 1 and the dates 2 and 3.
    // Both date ends are included.
    new JdbcQueryHelper(conn, "DELETE FROM attempt WHERE gradebook_grade_pk1 IN (" + GRADES_OF_ITEM
                              + ") AND attempt_date BETWEEN ? AND ?")
        .setId(1, outcomeDefId).setCalendar(2, start).setCalendar(3, end).executeUpdate();
  }

  /**
   * Moves attempts from needs-grading to completed across all grades of the item. Other statuses
   * stay as they are.
   */
  @Override
  public void completeSurveyAttemptsInNeedsGradingStatus(Id outcomeDefId)
  {
    // The statuses are compared in the stored form EnumValueMappingHelper gives. The item id is
    // parameter 3 because the subquery comes last.
    new JdbcQueryHelper("UPDATE attempt SET status = ? WHERE status = ? AND gradebook_grade_pk1 IN ("
                        + GRADES_OF_ITEM + ")")
        .setString(1, EnumValueMappingHelper.getMapping(IAttempt.Status.COMPLETED))
        .setString(2, EnumValueMappingHelper.getMapping(IAttempt.Status.NEEDS_GRADING))
        .setId(3, outcomeDefId).executeUpdate();
  }
}
