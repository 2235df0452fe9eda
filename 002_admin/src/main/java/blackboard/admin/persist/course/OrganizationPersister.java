package blackboard.admin.persist.course;

import blackboard.admin.data.course.Organization;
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
 * Persister for {@link Organization} data object.
 *
 */
@PublicAPI
public interface OrganizationPersister extends Persister, SnapshotPersister<Organization>
{
  //Constants
  String TYPE = "OrganizationPersister";

  // ////////////////////////////////////////////////////////////////
  // METHODS
  // ////////////////////////////////////////////////////////////////

  /**
   * Save the specified organization.
   * 
   * @param organization The organization to save
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public void save(Organization organization)
      throws PersistenceException, ConstraintViolationException, ValidationException;

  /**
   * Saves the AdminObject using a snapshot session. The session ID is required to specify which
   * session to use.
   * 
   * @param organization
   * @param sessionId
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void save(Organization organization, String sessionId)
      throws PersistenceException, ValidationException;

  /**
   * Insert the specified organization.
   * 
   * @param organization The organization to insert
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public void insert(Organization organization)
      throws PersistenceException, ConstraintViolationException, ValidationException;

  /**
   * Update the specified organization.
   * 
   * @param organization The organization to update
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws KeyNotFoundException
   * @throws ValidationException
   */
  public void update(Organization organization)
      throws PersistenceException, ConstraintViolationException, KeyNotFoundException, ValidationException;

  /**
   * Remove the specified organization.
   * 
   * @param organization The organization to remove
   * @throws ValidationException
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void remove(Organization organization)
      throws ValidationException, KeyNotFoundException, PersistenceException;

  /**
   * Changes the key of the Organization to the new key.
   * 
   * @param organization
   * @param newKey
   * @throws PersistenceException
   * @throws ValidationException
   * @throws ConstraintViolationException
   * @throws KeyNotFoundException
   */
  public void changeKey(Organization organization, String newKey)
      throws PersistenceException, ValidationException, ConstraintViolationException, KeyNotFoundException;

  /**
   * Clone the organization from one organization to another with the given configuration
   * 
   * @param sourceOrgBatchUid batch uid of the original organization
   * @param destOrgBatchUid batch uid of the destination organization
   * @param cloneConfig configuration for the cloning process
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws ValidationException
   * @throws ConstraintViolationException
   */
  public void clone(String sourceOrgBatchUid, String destOrgBatchUid, CloneConfig cloneConfig)
      throws PersistenceException, KeyNotFoundException, ValidationException, ConstraintViolationException;

  // ////////////////////////////////////////////////////////////////
  // INNER CLASSES
  // ////////////////////////////////////////////////////////////////

  /**
   * Default provides access to an instance of OrganizationPersister.
   */
  public final static class Default
  {
    /**
     * Resolves OrganizationPersister by its registry name. TYPE must match the implementation's
     * registration exactly, including case.
     */
    public static OrganizationPersister getInstance() throws PersistenceException
    {
      // The instance comes from the database persistence manager, not from a remote or SOAP-backed
      // one.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // An implementation registered under TYPE that is not an OrganizationPersister makes this
      // cast throw a ClassCastException.
      return (OrganizationPersister) pm.getPersister(TYPE);
    }
  }
}
