package blackboard.persist.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves {@link AvailabilityCriteria} data to the database.
 *
 * @exclude
 */
public interface AvailabilityCriteriaDbPersister extends Persister
{
  /**
   * Name handed to DbPersisterFactory.newInstance with the interface class. It matches the
   * interface name, as the other persisters here do.
   */
  public static final String TYPE = "AvailabilityCriteriaDbPersister";
  /**
   * Created once at interface initialization. persist and deleteById each have a Connection form
   * that leaves the connection with the caller. persist declares ValidationException for invalid
   * criteria. deleteById declares KeyNotFoundException when no criteria has the id.
   */
  public static final DbPersisterFactory<AvailabilityCriteriaDbPersister> Default =
    DbPersisterFactory.newInstance(AvailabilityCriteriaDbPersister.class, TYPE);

  /**
   * Saves the {@link AvailabilityCriteria}.
   * 
   * @param criteria the {@link AvailabilityCriteria} to persist.
   * @throws ValidationException if the criteria is invalid.
   * @throws PersistenceException for DB errors.
   */
  public void persist(AvailabilityCriteria criteria) throws ValidationException, PersistenceException;

  /**
   * Saves the {@link AvailabilityCriteria} using a connection managed by the caller.
   * 
   * @param criteria the {@link AvailabilityCriteria} to persist.
   * @param conn a DB connection.
   * @throws ValidationException if the criteria is invalid.
   * @throws PersistenceException for DB errors.
   */
  public void persist(AvailabilityCriteria criteria, Connection conn) throws ValidationException, PersistenceException;

  /**
   * Deletes the {@link AvailabilityCriteria} with the specified id.
   * 
   * @param criteriaId the id of the {@link AvailabilityCriteria} to delete.
   * @throws KeyNotFoundException if the {@link AvailabilityCriteria} is not found.
   * @throws PersistenceException for DB errors.
   */
  public void deleteById(Id criteriaId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Deletes the {@link AvailabilityCriteria} with the specified id
   * @param criteriaId the id of the {@link AvailabilityCriteria} to delete.
   * @param conn a {@link Connection} to use.
   * @throws KeyNotFoundException if the {@link AvailabilityCriteria} is not found.
   * @throws PersistenceException for DB errors.
   */
  public void deleteById(Id criteriaId, Connection conn) throws KeyNotFoundException, PersistenceException;
}
