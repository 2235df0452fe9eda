package blackboard.admin.persist.user;

import blackboard.admin.data.user.ObserverAssociation;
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
 * Persister for observer associations. Like the other persisters here, it supports direct save,
 * insert, update and remove, plus session-based saves inherited from SnapshotPersister.
 */
@PublicAPI
public interface ObserverAssociationPersister extends Persister, SnapshotPersister<ObserverAssociation>
{
  /** TYPE */
  public static final String TYPE = "ObserverAssociationPersister";

  /**
  * Save the specified observer association.
  * @param association The association to save
  * @throws PersistenceException
  * @throws ConstraintViolationException
  * @throws ValidationException
  */
  public void save(ObserverAssociation association) throws PersistenceException,
    ConstraintViolationException, ValidationException;

  /**
   * Saves the AdminObject using a snapshot session. The session ID is required to specify which
   * session to use.
   * 
   * @param observerAssociation
   * @param sessionId
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void save(ObserverAssociation observerAssociation, String sessionId) throws PersistenceException, ValidationException;

  /**
  * Insert the specified observer association.
  * @param association The association to insert
  * @throws PersistenceException
  * @throws ConstraintViolationException
  * @throws ValidationException
  */
  public void insert(ObserverAssociation association) throws PersistenceException,
    ConstraintViolationException, ValidationException;

  /**
  * Update the specified observer association.
  * @param association The association to update
  * @throws PersistenceException
  * @throws ConstraintViolationException
  * @throws KeyNotFoundException
  * @throws ValidationException
  */
  public void update(ObserverAssociation association) throws PersistenceException,
    ConstraintViolationException, KeyNotFoundException, ValidationException;

  /**
  * Remove the specified observer association.
  * @param association The association to remove
  * @throws ValidationException
  * @throws KeyNotFoundException
  * @throws PersistenceException
  */
  public void remove(ObserverAssociation association) throws ValidationException, KeyNotFoundException,
    PersistenceException;

  /**
  * Default provides access to an instance of ObserverAssociationPersister.
  */
  public final static class Default
  {
    /**
     * Looks up the persister registered as "ObserverAssociationPersister" with the database
     * persistence manager.
     */
    public static ObserverAssociationPersister getInstance() throws PersistenceException
    {
      // The manager comes from the platform persistence service, so the call fails with
      // PersistenceException if that service cannot provide it.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The object registered under TYPE must implement ObserverAssociationPersister, or this cast
      // throws a ClassCastException.
      return (ObserverAssociationPersister) pm.getPersister(TYPE);
    }
  }
}
