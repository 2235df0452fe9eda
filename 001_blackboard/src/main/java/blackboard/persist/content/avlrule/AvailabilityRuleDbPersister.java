package blackboard.persist.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves {@link AvailabilityRule} data to the database.
 *
 * @exclude
 */
public interface AvailabilityRuleDbPersister extends Persister
{
  /**
   * Name handed to DbPersisterFactory.newInstance together with the interface class. It matches
   * the interface name.
   */
  public static final String TYPE = "AvailabilityRuleDbPersister";
  /**
   * Created once at interface initialization. persist and deleteById each have a Connection form
   * that leaves the connection with the caller. persist declares ValidationException for an
   * invalid rule. deleteById declares KeyNotFoundException when no rule has the id.
   */
  public static final DbPersisterFactory<AvailabilityRuleDbPersister> Default =
    DbPersisterFactory.newInstance(AvailabilityRuleDbPersister.class, TYPE);

  /**
   * Saves the {@link AvailabilityRule}.
   * 
   * @param rule the {@link AvailabilityRule} to persist.
   * @throws ValidationException if the rule is invalid.
   * @throws PersistenceException for DB errors.
   */
  public void persist(AvailabilityRule rule) throws ValidationException, PersistenceException;

  /**
   * Saves the {@link AvailabilityRule} using a connection managed by the caller.
   * 
   * @param rule the {@link AvailabilityRule} to persist.
   * @param conn a DB connection.
   * @throws ValidationException if the rule is invalid.
   * @throws PersistenceException for DB errors.
   */
  public void persist(AvailabilityRule rule, Connection conn) throws ValidationException, PersistenceException;

  /**
   * Deletes the {@link AvailabilityRule} with the specified id.
   * 
   * @param ruleId the id of the {@link AvailabilityRule} to delete.
   * @throws KeyNotFoundException if the {@link AvailabilityRule} is not found.
   * @throws PersistenceException for DB errors.
   */
  public void deleteById(Id ruleId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Deletes the {@link AvailabilityRule} with the specified id
   * @param ruleId the id of the {@link AvailabilityRule} to delete.
   * @param conn a {@link Connection} to use.
   * @throws KeyNotFoundException if the {@link AvailabilityRule} is not found.
   * @throws PersistenceException for DB errors.
   */
  public void deleteById(Id ruleId, Connection conn) throws KeyNotFoundException, PersistenceException;
}
