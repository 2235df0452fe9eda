package blackboard.admin.persist.course;

import blackboard.admin.data.course.Enrollment;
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
 * Persister for {@link Enrollment} data object.
 *
 */
@PublicAPI
public interface EnrollmentPersister extends Persister, SnapshotPersister<Enrollment>
{
  /**
   * TYPE.
   */
  String TYPE = "EnrollmentPersister";

  /**
   * Save the specified enrollment.
   * 
   * @param enrollment The enrollment to save
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public void save(Enrollment enrollment)
      throws PersistenceException, ConstraintViolationException, ValidationException;

  /**
   * Saves the AdminObject using a snapshot session. The session ID is required to specify which
   * session to use.
   * 
   * @param enrollment
   * @param sessionId
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void save(Enrollment enrollment, String sessionId)
      throws PersistenceException, ValidationException;

  /**
   * Insert the specified enrollment.
   * 
   * @param enrollment The enrollment to insert
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public void insert(Enrollment enrollment)
      throws PersistenceException, ConstraintViolationException, ValidationException;

  /**
   * Update the specified enrollment.
   * 
   * @param enrollment The enrollment to update
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws KeyNotFoundException
   * @throws ValidationException
   */
  public void update(Enrollment enrollment)
      throws PersistenceException, ConstraintViolationException, KeyNotFoundException, ValidationException;

  /**
   * Remove the specified enrollment.
   * 
   * @param enrollment The enrollment to remove
   * @throws ValidationException
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void remove(Enrollment enrollment)
      throws ValidationException, KeyNotFoundException, PersistenceException;

  /**
   * Default provides access to an instance of EnrollmentPersister.
   */
  public final static class Default
  {
    /**
     * Resolves the persister registered under TYPE, the same way every Default class in this
     * package does. TYPE must match the name the implementation is registered under, or lookup
     * fails.
     */
    public static EnrollmentPersister getInstance() throws PersistenceException
    {
      // The persister is looked up through the database-backed persistence manager from the
      // platform factory.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // An implementation registered under this name that does not implement EnrollmentPersister
      // fails at this cast with a ClassCastException.
      return (EnrollmentPersister) pm.getPersister(TYPE);
    }
  }
}
