package blackboard.admin.persist.category;

import blackboard.admin.data.category.CourseCategory;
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
 * <p>Data persistence interface for course categories.</p>
 *
 */
@PublicAPI
public interface CourseCategoryPersister extends Persister, SnapshotPersister<CourseCategory>
{
  /**
   * This is the type, required by the persistence framework so the correct
   * implementation is returned.
   */
  public static final String TYPE = "CourseCategoryPersister";
  
  /**
   * <p>Performs the implementation dependent operations to persist a CourseCategory descriptor store.</p> 
   * <p>If the record exists (based upon the primary key values for 'pk1', the 
   * record will be updated.</p>
   *
   * @param courseCategory The instance to persist.
   * @exception PersistenceException If errors persisting the CourseCategory occur.
   * @exception ValidationException If the data model fails validation.
   */
  public void save(CourseCategory courseCategory)
  throws PersistenceException, ValidationException;

  /**
   * <p>Performs the implementation dependent operations to persist a CourseCategory descriptor store.</p> 
   * <p>If the record exists (based upon the primary key values for 'pk1', the 
   * record will be updated.</p>
   *
   * @param courseCategory The instance to persist.
   * @param scmd the store command
   * @exception PersistenceException If errors persisting the CourseCategory occur.
   * @exception ValidationException If the data model fails validation.
   */
  public void save(CourseCategory courseCategory, String scmd) 
  throws PersistenceException, ValidationException;

  /**
   * <p>Performs the implementation dependent operations to insert a CourseCategory descriptor in the 
	 * data store. This method should only be used when creating a new CourseCategory. If the record exists 
	 * (based upon the primary key values for 'pk1'), the operation will fail</p> 
   * 
   * @param courseCategory The instance to insert.
   * @exception PersistenceException If errors inserting the CourseCategory occur.
   * @exception ConstraintViolationException If the candidate record to insert is already present 
   * in the data store (based on uniqueness criteria or based on primary key values) or exists 
   * a related parent record for that record does not exist.
   * @exception ValidationException If the data model fails validation.
   */
  public void insert(CourseCategory courseCategory) 
  throws PersistenceException, ConstraintViolationException, ValidationException;

  /**
   * <p>Persists changes to a CourseCategory descriptor in the data store. A record must already exist in the
   * data store based upon the primary key values for 'pk1' to perform the update.</p>
   * @param courseCategory The instance to update.
   * @exception PersistenceException If the either occur inserting the CourseCategory occur.
   * @exception ValidationException If the data model fails validation.
   */
  public void update(CourseCategory courseCategory)
  throws PersistenceException, ValidationException;

  /**
   * Removes the CourseCategory in the database. An instance must already exist in the database and the
   * job of this method is to remove it.
   * @param courseCategory The instance to remove.
   * @exception PersistenceException If any errors removing occur.
   * @exception ValidationException If the data model fails validation.
   * @exception KeyNotFoundException If CourseCategory coulnd't be found for deleting
   */
  public void remove(CourseCategory courseCategory)
  throws ValidationException, KeyNotFoundException, PersistenceException;
  
  /**
   * Changes the key for a CourseCategory descriptor in the data store. A record must already exist in the
   * data store based upon the primary key values for 'pk1' to perform the update.
   * The key of the CourseCategory object is set to the given value
   * @param courseCategory The instance to update.
   * @param key the new key
   * @throws PersistenceException If the either occur inserting the CourseCategory occur.
   * @throws ValidationException If the data model fails validation.
   * @throws ConstraintViolationException If the changed record to insert is already present 
   * @throws KeyNotFoundException If copy coulnd't be found for updating
  */
  public void changeKey(CourseCategory courseCategory, String key)
  throws PersistenceException, ValidationException, 
  ConstraintViolationException, KeyNotFoundException;
  
  
 
  /** 
   * Static class to manage finding an CourseCategoryPersister implementation
   * from the persistence framework.
   *
   */
  static public final class Default
  {
    /**
     * The persister is resolved through the database persistence manager using TYPE as the
     * registration key.
     */
    public static CourseCategoryPersister getInstance()
    throws PersistenceException
    {
      // The database manager is used here, as for the loader. The membership XML persister is
      // registered in the XML manager instead.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast relies on the implementation registered under TYPE implementing this interface,
      // or a ClassCastException follows.
      return (CourseCategoryPersister)pm.getPersister(TYPE);
    }
    
  }
  
}
