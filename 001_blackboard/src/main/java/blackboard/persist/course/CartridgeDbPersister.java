/*
 * Declares saving a Cartridge and deleting one by id, each with and without a Connection from the
 * caller. Default.getInstance gets the database persistence manager and returns the persister
 * registered under TYPE.
 */
package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Cartridge;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

@PublicAPI
public interface CartridgeDbPersister extends Persister
{
  public static final String TYPE = "CartridgeDbPersister";

  void persist(Cartridge obj) throws ValidationException, PersistenceException;

  void persist(Cartridge obj, Connection c) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection c) throws KeyNotFoundException, PersistenceException;

  public final static class Default
  {
    public static CartridgeDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

      // The object registered under TYPE must implement CartridgeDbPersister, or this cast throws
      // ClassCastException.
      return (CartridgeDbPersister) pm.getPersister(TYPE);
    }
  }
}
