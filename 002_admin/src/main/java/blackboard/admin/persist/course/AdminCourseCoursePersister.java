package blackboard.admin.persist.course;

import blackboard.admin.data.course.AdminCourseCourse;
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
 * Interface to describe common service methods for the Administration Panel API AdminCourse entity.
 */
@PublicAPI
public interface AdminCourseCoursePersister extends Persister, SnapshotPersister<AdminCourseCourse>
{
  /**
   * The persister type.
   */
  public static final String TYPE = "AdminCourseCoursePersister";

  /**
   * Saves/commits the pending changes to the database.
   * If the context is new, then insert is performed.
   * Else, update is performed.
   *
   * @param context The persistable context.
   * @throws PersistenceException          If any error occurred during the save operation.
   * @throws ConstraintViolationException  If content dependency rules are violated
   * @throws ValidationException  If content dependency rules are violated
   */
  public void save(AdminCourseCourse context) throws PersistenceException, ConstraintViolationException, ValidationException;

  /**
   * Saves/commits the pending changes to the database.
   * If the context is new, then insert is performed.
   * Else, update is performed.
   *
   * @param context The persistable context.
   * @param keyName The key that is used to identify the persisted object.
   * @throws PersistenceException          If any error occurred during the save operation.
   * @throws ValidationException  If content dependency rules are violated
   *
   */
  public void save(AdminCourseCourse context, String keyName) throws PersistenceException, ValidationException;

  /**
   * Persists the data to the database. If the data represents a new context, then a new record is added to the database.
   *
   * @param context The persistable context.
   * @throws PersistenceException          If any error occurred during the persist operation
   * @throws ConstraintViolationException   If any error occurred during constraints verification
   * @throws ValidationException  If content dependency rules are violated
   *
   */
  public void insert(AdminCourseCourse context) throws PersistenceException, ConstraintViolationException, ValidationException;

  /**
   * Updates the persisted data in the database.
   *
   * @param context The persistable context.
   * @throws PersistenceException          If any error occurred during the update operation.
   * @throws ConstraintViolationException   If any error occurred during constraints verification
   * @throws ValidationException  If content dependency rules are violated
   */
  public void update(AdminCourseCourse context) throws PersistenceException, ConstraintViolationException, KeyNotFoundException, ValidationException;

  /**
   * Persists a remove operation  to delete the data from the database.
   *
   * @param context The persistable context.
   * @throws ValidationException If the context is not valid.
   * @throws PersistenceException          If any error occurred during the deletion.
   * @throws KeyNotFoundException           If the deletion attempt is on a non-existing record.
   *
   */
  public void remove(AdminCourseCourse context) throws ValidationException, KeyNotFoundException, PersistenceException;

  /**
   * Retrieves a concrete instance of the AdminCourseCoursePersister
   */
  public final static class Default
  {
    /**
     * Retrieves a concret implementation of the AdminCourseCoursePersister.
     *
     * @return An AdminCourseCoursePersister instance.
     * @throws PersistenceException
     */
    public static AdminCourseCoursePersister getInstance() throws PersistenceException
    {
      // The persister is looked up from the database persistence manager by its registered TYPE
      // name, so the name must match the registration for this lookup to succeed.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast assumes the persister registered under TYPE implements this interface; a
      // different registration fails here with a ClassCastException rather than later.
      AdminCourseCoursePersister persister = (AdminCourseCoursePersister) pm.getPersister(TYPE);

      // A new lookup is made on every call; callers that need the same persister repeatedly can
      // keep the returned reference.
      return persister;
    }
  }
}
