package blackboard.platform.attributelist.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves and deletes attribute lists (column sets) with their columns.
 */
public interface AttributeListDbPersister extends Persister
{
  /**
   * The key the persister is registered under.
   */
  public static final String TYPE = "AttributeListDbPersister";

  /**
   * The Connection overloads run on the caller's connection, so a save can join the caller's
   * transaction.
   */
  void persist(AttributeList list, Connection con) throws ValidationException, PersistenceException;

  void persist(AttributeList list) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  void persistHeavy(AttributeList list) throws ValidationException, PersistenceException;

  void persistHeavy(AttributeList list, Connection con) throws ValidationException, PersistenceException;

  /**
   * Gives the registered persister instance.
   */
  public static final class Default
  {
    public static AttributeListDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Looked up on every call. If another kind of persister is registered under TYPE, the cast
      // throws ClassCastException.
      return (AttributeListDbPersister) pm.getPersister( TYPE );
    }
  }
}
