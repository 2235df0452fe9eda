package blackboard.admin.persist.course;

import blackboard.admin.data.course.StaffAssignment;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Persister for staff assignments. Like the other persisters here, it supports direct save,
 * insert, update and remove, plus session-based saves inherited from SnapshotPersister.
 */
@PublicAPI
public interface StaffAssignmentPersister extends Persister, SnapshotPersister<StaffAssignment>
{
  /** TYPE */
  public static final String TYPE = "StaffAssignmentPersister";

  /**
  * Save the specified staff assignment.
  * @param assignment The assignment to save
  * @throws PersistenceException
  * @throws ConstraintViolationException
  * @throws ValidationException
  */
  public void save(StaffAssignment assignment) throws PersistenceException,
    ConstraintViolationException, ValidationException;

  /**
   * Saves the AdminObject using a snapshot session. The session ID is required to specify which
   * session to use.
   * 
   * @param staffAssignment
   * @param sessionId
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void save(StaffAssignment staffAssignment, String sessionId) throws PersistenceException, ValidationException;

  /**
  * Insert the specified staff assignment.
  * @param assignment The assignment to insert
  * @throws PersistenceException
  * @throws ConstraintViolationException
  * @throws ValidationException
  */
  public void insert(StaffAssignment assignment) throws PersistenceException,
    ConstraintViolationException, ValidationException;

  /**
  * Update the specified staff assignment.
  * @param assignment The assignment to update
  * @throws PersistenceException
  * @throws ConstraintViolationException
  * @throws KeyNotFoundException
  * @throws ValidationException
  */
  public void update(StaffAssignment assignment) throws PersistenceException,
    ConstraintViolationException, KeyNotFoundException, ValidationException;

  /**
  * Remove the specified staff assignment.
  * @param assignment The assignment to remove
  * @throws ValidationException
  * @throws KeyNotFoundException
  * @throws PersistenceException
  */
  public void remove(StaffAssignment assignment) throws ValidationException, KeyNotFoundException,
    PersistenceException;

  /**
  * Default provides access to an instance of StaffAssignmentPersister.
  */
  public final static class Default
  {
    /**
     * Looks up the persister registered as "StaffAssignmentPersister" with the database
     * persistence manager.
     */
    public static StaffAssignmentPersister getInstance() throws PersistenceException
    {
      // The manager comes from the platform persistence service, so the call fails with
      // PersistenceException if that service cannot provide it.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The object registered under TYPE must implement StaffAssignmentPersister, or this cast
      // throws a ClassCastException.
      return (StaffAssignmentPersister) pm.getPersister(TYPE);
    }
  }
}
