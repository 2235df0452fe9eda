package blackboard.admin.persist.course;

import blackboard.admin.data.course.OrganizationMembership;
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
 * Persister for {@link OrganizationMembership} data object.
 *
 */
@PublicAPI
public interface OrganizationMembershipPersister extends Persister, SnapshotPersister<OrganizationMembership>
{
  /**
   * TYPE.
   */
  String TYPE = "OrganizationMembershipPersister";

  /**
   * Save the specified organizationmembership.
   * 
   * @param organizationMembership The organizationMembership to save
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public void save(OrganizationMembership organizationMembership)
      throws PersistenceException, ConstraintViolationException, ValidationException;

  /**
   * Saves the AdminObject using a snapshot session. The session ID is required to specify which
   * session to use.
   * 
   * @param organizationMembership
   * @param sessionId
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void save(OrganizationMembership organizationMembership, String sessionId)
      throws PersistenceException, ValidationException;

  /**
   * Insert the specified organizationmembership.
   * 
   * @param organizationMembership The organizationMembership to insert
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public void insert(OrganizationMembership organizationMembership)
      throws PersistenceException, ConstraintViolationException, ValidationException;

  /**
   * Update the specified organizationmembership.
   * 
   * @param organizationMembership The organizationMembership to update
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws KeyNotFoundException
   * @throws ValidationException
   */
  public void update(OrganizationMembership organizationMembership)
      throws PersistenceException, ConstraintViolationException, KeyNotFoundException, ValidationException;

  /**
   * Remove the specified organizationmembership.
   * 
   * @param organizationMembership The organizationMembership to remove
   * @throws ValidationException
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void remove(OrganizationMembership organizationMembership)
      throws ValidationException, KeyNotFoundException, PersistenceException;

  /**
   * Default provides access to an instance of OrganizationMembershipPersister.
   */
  public final static class Default
  {
    /**
     * Returns the persister registered under TYPE with the database persistence manager.
     */
    public static OrganizationMembershipPersister getInstance() throws PersistenceException
    {
      // Same lookup path as the other Default accessors in this package. Only the registry name
      // differs.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Fails with a ClassCastException if the object registered under TYPE implements a different
      // interface.
      return (OrganizationMembershipPersister) pm.getPersister(TYPE);
    }
  }
}
