package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfo;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Data persistence interface for revising staff information objects.
 */
@PublicAPI
public interface StaffInfoDbPersister extends Persister
{
  /**
   * Key passed to getPersister in Default below; it must match the registered persister name.
   */
  public static final String TYPE = "StaffInfoDbPersister";

  /**
   * Persists data for the given staff information object.
   *
   * @param si The staff information object to persist
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(StaffInfo si)
      throws ValidationException, PersistenceException;

  /**
   * Persists data for the given staff information object.
   *
   * @param si The staff information object to persist
   * @param conn An open database connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(StaffInfo si, Connection conn)
      throws ValidationException, PersistenceException;

  /**
   * Deletes a staff information item based on its Id.
   *
   * @param id The Id of the staff information item to delete
   */
  public abstract void deleteById(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes a staff information item based on its Id.
   *
   * @param id The Id of the staff information item to delete
   * @param conn An open database connection
   */
  public abstract void deleteById(Id id, Connection conn)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Simple singleton class that provides easy access to a StaffInfoDbPersister
   * instance
   */
  public final static class Default
  {
    /**
     * @return Returns the singleton instance of StaffInfoDbPersister
     * @throws PersistenceException
     */
    public static StaffInfoDbPersister getInstance() throws PersistenceException
    {
      // The manager is fetched on each call rather than being held in a static field.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast assumes the persister registered under TYPE implements StaffInfoDbPersister;
      // otherwise a ClassCastException is thrown here.
      return (StaffInfoDbPersister) pm.getPersister(TYPE);
    }
  }
}
