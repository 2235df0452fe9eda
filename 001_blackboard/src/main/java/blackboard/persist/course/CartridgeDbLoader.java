/*
 * Declares database lookups of a Cartridge, either by id or by identifier together with publisher
 * name, each with and without a Connection from the caller; the interface is marked as public API.
 * Default.getInstance gets the database persistence manager from the persistence service and
 * returns the loader registered under TYPE.
 */
package blackboard.persist.course;

import blackboard.data.course.Cartridge;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

@PublicAPI
public interface CartridgeDbLoader extends Loader
{
  public static final String TYPE = "CartridgeDbLoader";

  public Cartridge loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public Cartridge loadById(Id id, Connection c) throws KeyNotFoundException, PersistenceException;
  
  public Cartridge loadByIdentifierAndPublisherName(String identifier, String publisherName) throws KeyNotFoundException, PersistenceException;

  public Cartridge loadByIdentifierAndPublisherName(String identifier, String publisherName, Connection c) throws KeyNotFoundException, PersistenceException;

  public final static class Default
  {
    public static CartridgeDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

      // Whatever the manager returns for TYPE must implement CartridgeDbLoader, or this cast
      // throws ClassCastException.
      return (CartridgeDbLoader) pm.getLoader(TYPE);
    }
  }
}
