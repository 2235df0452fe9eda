package blackboard.admin.persist.course;

import blackboard.admin.data.course.CourseSite;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * Contract for persisting admin-layer course sites, directly and through snapshot sessions.
 * Callers obtain an implementation through Default instead of constructing one.
 */
@PublicAPI
public interface CourseSitePersister extends Persister, SnapshotPersister<CourseSite>
{
  //Constants
  String TYPE = "CourseSitePersister";

  // ////////////////////////////////////////////////////////////////
  // METHODS
  // ////////////////////////////////////////////////////////////////

  /**
   * Save the specified course site.
   * 
   * @param course The course to save
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public void save(CourseSite course)
      throws PersistenceException, ConstraintViolationException, ValidationException;

  /**
   * Saves the AdminObject using a snapshot session. The session ID is required to specify which
   * session to use.
   * 
   * @param course
   * @param sessionId
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void save(CourseSite course, String sessionId)
      throws PersistenceException, ValidationException;

  /**
   * Insert the specified course.
   * 
   * @param course The course to insert
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public void insert(CourseSite course)
      throws PersistenceException, ConstraintViolationException, ValidationException;

  /**
   * Update the specified course.
   * 
   * @param course The course to update
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws KeyNotFoundException
   * @throws ValidationException
   */
  public void update(CourseSite course)
      throws PersistenceException, ConstraintViolationException, KeyNotFoundException, ValidationException;

  /**
   * Remove the specified course.
   * 
   * @param course The course to remove
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void remove(CourseSite course) throws KeyNotFoundException, PersistenceException;

  /**
   * Remove the given course sites. Results are returned with success/fail objects
   * corresponding to the given course sites.
   * 
   * @param lstCourseSiteBatchUids the course sites to remove
   * @param forceRemove whether removal is forced
   * @throws PersistenceException
   */
  public Results remove(List<CourseSite> lstCourseSiteBatchUids, boolean forceRemove) throws PersistenceException;

  /**
   * Changes the key of the CourseSite to the new key.
   * 
   * @param course
   * @param newKey
   * @throws PersistenceException
   * @throws ValidationException
   * @throws ConstraintViolationException
   * @throws KeyNotFoundException
   */
  public void changeKey(CourseSite course, String newKey)
      throws PersistenceException, ValidationException, ConstraintViolationException, KeyNotFoundException;

  /**
   * Clone the course from one course site to another with the given configuration
   * 
   * @param sourceSiteBatchUid batch uid of the original course site
   * @param destSiteBatchUid batch uid of the destination course site
   * @param cloneConfig configuration for the cloning process
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws ValidationException
   * @throws ConstraintViolationException
   */
  public void clone(String sourceSiteBatchUid, String destSiteBatchUid, CloneConfig cloneConfig)
      throws PersistenceException, KeyNotFoundException, ValidationException, ConstraintViolationException;

  // ////////////////////////////////////////////////////////////////
  // INNER CLASSES
  // ////////////////////////////////////////////////////////////////
  /**
   * Default provides access to an instance of CourseSitePersister.
   */
  public final static class Default
  {
    /**
     * Returns whichever implementation the database persistence manager has registered under TYPE.
     * A new instance may or may not come back on each call; callers should not rely on either.
     */
    public static CourseSitePersister getInstance() throws PersistenceException
    {
      // The lookup goes through the database persistence manager, so the instance returned is
      // bound to that manager's persisters.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast assumes the object registered under TYPE implements this interface. If it does
      // not, a ClassCastException is thrown here, not a PersistenceException.
      return (CourseSitePersister) pm.getPersister(TYPE);
    }
  }
}
