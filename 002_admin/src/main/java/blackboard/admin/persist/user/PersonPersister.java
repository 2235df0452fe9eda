/*
 * Declares the write operations on Person records (save, insert, update, remove and system key
 * change) alongside the snapshot-persister contract. Callers get an implementation through
 * Default, which asks the database persistence manager for whatever is registered under TYPE and
 * casts it.
 */
package blackboard.admin.persist.user;

import blackboard.admin.data.user.Person;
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
 * Used for persisting Person objects to the database.
 *  
 *  
 */
@PublicAPI
public interface PersonPersister extends Persister, SnapshotPersister<Person>
{
  /**
   * Registry key that Default.getInstance hands to getPersister; it must equal the name the
   * implementation is registered under.
   */
  public final static String TYPE = "PersonPersister";
  
  /**
   * Declares ConstraintViolationException, so callers must handle a write that conflicts with
   * database constraints as well as validation failures.
   */
  public void save(Person adminObj)
     throws PersistenceException, 
        ConstraintViolationException,
        ValidationException;

  
  /**
   * Takes a password string alongside the person; unlike the one-argument save, it does not
   * declare ConstraintViolationException.
   */
  public void save(Person adminObj, String sPassword)
     throws PersistenceException,
        ValidationException;
 
  
  /**
   * Declares the same three exceptions as the one-argument save, so callers need the same handling
   * for both.
   */
  public void insert(Person adminObj)
     throws PersistenceException, 
            ConstraintViolationException,
            ValidationException;

  /**
   * Updates the given Person
   * @param adminObj
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws KeyNotFoundException
   * @throws ValidationException 
   */
  public void update(Person adminObj)
     throws PersistenceException,
     ConstraintViolationException,
     KeyNotFoundException,
             ValidationException;
  
  
  /**
   * Declares KeyNotFoundException, so callers must handle removing a person who is not stored.
   */
  public void remove(Person obj)
     throws ValidationException, KeyNotFoundException,
     PersistenceException;
  
  /**
   * Changes the person's totally unique, app internal system key.
   * @param person
   * @param newSystemKey
   * @throws PersistenceException
   * @throws ValidationException 
   */
  public void changeKey(Person person, String newSystemKey)
     throws PersistenceException, 
     ValidationException,
     ConstraintViolationException,
     KeyNotFoundException;
  
  /**
   * Each getInstance call asks the persistence manager again; nothing is held in a field here.
   */
  public final static class Default
  {
    public static PersonPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Throws ClassCastException if the persister registered under TYPE does not implement
      // PersonPersister.
      return ((PersonPersister) pm.getPersister(TYPE));
    }
  }

}
