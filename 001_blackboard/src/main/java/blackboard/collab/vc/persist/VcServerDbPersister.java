package blackboard.collab.vc.persist;

import blackboard.collab.vc.data.VcServer;
import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Persists VcServer objects to the datastore.
 * 
 * @responsibility - Persist VcServer objects to the datastore.
 * @see Persister
 * @see VcServer
 */
public interface VcServerDbPersister extends Persister
{

  /**
   * Persists the given VcServer to the datastore.
   * 
   * @param target
   *          The VcServer object to persist.
   * @throws ValidationException
   *           If the VcServer is not valid.
   * @throws PersistenceException
   *           If the object could not be persisted to the datastore.
   */
  public void persist(VcServer target) throws ValidationException, PersistenceException;

  /**
   * Persists the given VcServer to the datastore using the given connection.
   * 
   * @param target
   *          The VcServer object to persist.
   * @param con
   *          The java.sql.Connection to use.
   * @throws ValidationException
   *           If the VcServer is not valid.
   * @throws PersistenceException
   *           If the object could not be persisted to the datastore.
   */
  public void persist(VcServer target, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deletes the VcServer with the given Id from the datastore
   * 
   * @param id
   *          The Id of the object to be deleted
   * @throws KeyNotFoundException
   *           If the requested VcServer object does not exist in the datastore.
   * @throws PersistenceException
   *           If the object could not be deleted from the datastore.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes the VcServer with the given Id from the datastore using a specified connection
   * 
   * @param id
   *          The Id of the object to be deleted
   * @param con
   *          The connection to use
   * @throws KeyNotFoundException
   *           If the requested VcServer object does not exist in the datastore.
   * @throws PersistenceException
   *           If the object could not be deleted from the datastore.
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
