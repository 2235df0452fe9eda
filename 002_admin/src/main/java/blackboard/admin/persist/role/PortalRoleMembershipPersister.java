package blackboard.admin.persist.role;

import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

/*
 * This interface provides methods to persist Portal Role memberships.
 */

public interface PortalRoleMembershipPersister extends Persister, SnapshotPersister<PortalRoleMembership>

{
  /**
   * TYPE is the key the persister factory uses to find the implementation, so it must stay in step
   * with the registered persister.
   */
  public static final String TYPE = "PortalRoleMembershipPersister";
  /**
   * Shared factory for the configured persister; callers go through it rather than choosing the
   * database or remote implementation themselves.
   */
  public static final DbPersisterFactory<PortalRoleMembershipPersister> Default = DbPersisterFactory.newInstance(PortalRoleMembershipPersister.class, TYPE);

  /**
   * Saves a single portal role membership.
   * 
   * @param objToSave The portal role membership to save
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException 
   */
  public void save(PortalRoleMembership objToSave)
      throws PersistenceException, ConstraintViolationException, ValidationException;

  /**
   * Saves a portal role membership using the specified session id.
   * 
   * @param objToSave The object to save.
   * @param strSessionId the session id
   * @throws PersistenceException
   * @throws ValidationException 
   */
  public void save(PortalRoleMembership objToSave, String strSessionId)
     throws PersistenceException, ValidationException;

   /**
   * Inserts a single portal role membership.
   * 
   * @param objToSave The object to insert.
     * @throws PersistenceException
     * @throws ConstraintViolationException 
     * @throws ValidationException 
   */
    public void insert(PortalRoleMembership objToSave)
        throws PersistenceException, ConstraintViolationException, ValidationException;
  
    /**
     * Updates a single portal role membership.
     * 
     * @param objToSave The object to update.
     * @throws PersistenceException
     * @throws ConstraintViolationException 
     * @throws KeyNotFoundException
     * @throws ValidationException 
     */
    public void update(PortalRoleMembership objToSave)
        throws PersistenceException, ConstraintViolationException, KeyNotFoundException, ValidationException;

  /**
   * Deletes a single portal role membership.
   * 
   * @param objToRemove The object to remove.
   * @throws ValidationException 
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
    public void remove(PortalRoleMembership objToRemove)
        throws ValidationException, KeyNotFoundException, PersistenceException;
}
