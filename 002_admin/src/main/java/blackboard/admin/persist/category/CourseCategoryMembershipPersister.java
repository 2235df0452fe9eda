package blackboard.admin.persist.category;

import blackboard.admin.data.category.CourseCategoryMembership;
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
 * <p>Data persistence interface for CourseCategoryMembership entries.</p>
 *
 */
@PublicAPI
public interface CourseCategoryMembershipPersister extends Persister, SnapshotPersister<CourseCategoryMembership>
{
  /**
   * This is the type, required by the persistence framework so the correct
   * implementation is returned.
   */
  public static final String TYPE = "CourseCategoryMembershipPersister";
  
  /**
   * <p>Performs the implementation dependent operations to persist a CourseCategoryMembership descriptor store.</p> 
   * <p>If the record exists (based upon the primary key values for 'course_category_membership_pk1', the 
   * record will be updated.</p>
   *
   * @param ccMembership The instance to persist.
   * @exception PersistenceException If errors persisting the CourseCategoryMembership occur.
   * @exception ValidationException If the data model fails validation.
   */
  public void save(CourseCategoryMembership ccMembership)
  throws PersistenceException, ValidationException;

  /**
   * <p>Performs the implementation dependent operations to persist a CourseCategoryMembership descriptor store.</p> 
   * <p>If the record exists (based upon the primary key values for 'course_category_membership_pk1', the 
   * record will be updated.</p>
   *
   * @param ccMembership The instance to persist.
   * @param scmd the store command
   * @exception PersistenceException If errors persisting the CourseCategoryMembership occur.
   * @exception ValidationException If the data model fails validation.
   */
  public void save(CourseCategoryMembership ccMembership, String scmd) 
  throws PersistenceException, ValidationException;

  /**
   * <p>Performs the implementation dependent operations to insert a CourseCategoryMembership descriptor in the 
	 * data store. This method should only be used when creating a new CourseCategoryMembership. If the record exists 
	 * (based upon the primary key values for 'course_category_membership_pk1), the operation will fail</p> 
   * 
   * @param ccMembership The instance to insert.
   * @exception PersistenceException If errors inserting the CourseCategoryMembership occur.
   * @exception ConstraintViolationException If the candidate record to insert is already present 
   * in the data store (based on uniqueness criteria or based on primary key values) or exists 
   * a related parent record for that record does not exist.
   * @exception ValidationException If the data model fails validation.
   */
  public void insert(CourseCategoryMembership ccMembership) 
  throws PersistenceException, ConstraintViolationException, ValidationException;

  /**
   * <p>Persists changes to a CourseCategoryMembership descriptor in the data store. A record must already exist in the
   * data store based upon the primary key values for 'course_category_membership_pk1' to perform the update.</p>
   * @param ccMembership The instance to update.
   * @exception PersistenceException If the either occur inserting the CourseCategoryMembership occur.
   * @exception ValidationException If the data model fails validation.
   */
  public void update(CourseCategoryMembership ccMembership)
  throws PersistenceException, ValidationException;

  /**
   * Removes the CourseCategoryMembership in the database. An instance must already exist in the database and the
   * job of this method is to remove it.
   * @param ccMembership The instance to remove.
   * @exception PersistenceException If any errors removing occur.
   * @exception ValidationException If the data model fails validation.
   * @exception KeyNotFoundException If CourseCategoryMembership coulnd't be found for deleting
   */
  public void remove(CourseCategoryMembership ccMembership)
  throws ValidationException, KeyNotFoundException, PersistenceException;
  
  /** 
   * Static class to manage finding a CourseCategoryMembershipPersister implementation
   * from the persistence framework.
   *
   */
  static public final class Default
  {
    /**
     * The persister is resolved through the database persistence manager using TYPE as the
     * registration key.
     */
    public static CourseCategoryMembershipPersister getInstance()
    throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast relies on the implementation registered under TYPE implementing this interface,
      // or a ClassCastException follows.
      return (CourseCategoryMembershipPersister)pm.getPersister(TYPE);
    }
    
  }
  
}
