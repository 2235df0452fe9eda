package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;
import java.util.Calendar;

/**
 * Persister for persisting Attempts
 */
@Deprecated
public interface AttemptDbPersister extends Persister {

  /**
   * The type of the persister.
   */
  public static final String TYPE = "AttemptDbPersister";

  /**
   * Default AttemptDbPersister.
   */
  public static final DbPersisterFactory<AttemptDbPersister> Default =
          DbPersisterFactory.newInstance(AttemptDbPersister.class, TYPE);

    /**
     * To persist new or to update existing Attempt in the database.
     * @throws ValidationException
     * @throws PersistenceException
     */
    public long persist(Attempt attempt) throws ValidationException,
     PersistenceException;

    /**
     * To persist new or to update existing Attempt in the database.
     * @throws ValidationException
     * @throws PersistenceException
     */
    public long persist(Attempt attempt, Id userId) throws ValidationException,
     PersistenceException;

  /**
   * To persist new or to update existing Attempt in the database.
   * @throws ValidationException
   * @throws PersistenceException
   */
  public long persist(Attempt attempt, Id userId, Connection connection) throws ValidationException,
      PersistenceException;

    /**
     * To persist new or to update existing Attempt in the database.
     * @throws ValidationException
     * @throws PersistenceException
     */
    public long persist(Attempt attempt, Connection connection) throws ValidationException,
     PersistenceException;

    /**
     * This will delete a row from attempt table with the id passed.
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public void deleteById(Id id) throws KeyNotFoundException,
     PersistenceException;

  /**
   * This will delete a row from attempt table with the id passed.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id id, Connection connection) throws KeyNotFoundException,
      PersistenceException;

    /**
     * This will delete one row or more than one row depending on outcomeDefId
     * and typeName.
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public void deleteByOutcomeDefIdAndType(Id outcomeDefinitionId, String typeName)
        throws KeyNotFoundException, PersistenceException;

  /**
   * This will delete one row or more than one row depending on outcomeDefId
   * and typeName.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByOutcomeDefIdAndType(Id outcomeDefinitionId, String typeName, Connection connection)
      throws KeyNotFoundException, PersistenceException;

    /**
     * This will only delete the attempts between the start date
     * and end date for the outcome.
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public void deleteByOutcomeIdAndDate(Id attemptId,  Calendar start,
        Calendar end) throws KeyNotFoundException, PersistenceException;

  /**
   * This will only delete the attempts between the start date
   * and end date for the outcome.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByOutcomeIdAndDate(Id attemptId, Calendar start, Calendar end, Connection conn)
      throws KeyNotFoundException, PersistenceException;
    /**
     * This will only delete the attempts between the start date
     * and end date for the outcomeDef.
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public void deleteByOutcomeDefIdAndDate(Id outcomeDefId,  Calendar start,
        Calendar end) throws KeyNotFoundException, PersistenceException;

  /**
   * This will only delete the attempts between the start date
   * and end date for the outcomeDef.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByOutcomeDefIdAndDate(Id outcomeDefId, Calendar start, Calendar end, Connection conn)
      throws KeyNotFoundException, PersistenceException;

    /**
     * This will only complete the attempts, whose status="NeedsGrading" for the outcomeDef.
     * After this method, every attempt, whose status="NeedsGrading" for the outcomeDef, will have
     * status="Completed".
     * @param outcomeDefId
     */
    public void completeSurveyAttemptsInNeedsGradingStatus(Id outcomeDefId);

}
