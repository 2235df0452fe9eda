package blackboard.collab.vc.persist;

import blackboard.collab.vc.data.ArchiveEvent;
import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Persists ArchiveEvent objects to the datastore.
 * 
 * @responsibility - Persist ArchiveEvent objects to the datastore.
 * @see Persister
 * @see ArchiveEvent
 */
public interface ArchiveEventDbPersister extends Persister
{
  /**
   * This key identifies the persister implementation. Unlike the loaders, this interface declares
   * no factory field.
   */
  public static final String TYPE = "ArchiveEventDbPersister";

  /**
   * Persists the given ArchiveEvent to the datastore.
   * 
   * @param target
   *          The ArchiveEvent object to persist.
   * @throws ValidationException
   *           If the ArchiveEvent object is invalid.
   * @throws PersistenceException
   *           If the object could not be persisted to the datastore.
   */
  public void persist(ArchiveEvent target) throws ValidationException, PersistenceException;

  /**
   * Persists the given ArchiveEvent to the datastore using the given connection.
   * 
   * @param target
   *          The ArchiveEvent object to persist.
   * @param con
   *          The java.sql.Connection to use.
   * @throws ValidationException
   *           If the ArchiveEvent object is invalid.
   * @throws PersistenceException
   *           If the object could not be persisted to the datastore.
   */
  public void persist(ArchiveEvent target, Connection con) throws ValidationException, PersistenceException;

}
