package blackboard.platform.attributelist.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.ListId;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Loads attribute lists (column sets) with their columns.
 */
public interface AttributeListDbLoader extends Loader
{
  /**
   * The key the loader is registered under.
   */
  public static final String TYPE = "AttributeListDbLoader";

  /**
   * Loads by handle; loadListById below loads by stored id.
   */
  AttributeList loadList(ListId listId, Connection con) throws KeyNotFoundException, PersistenceException;

  AttributeList loadList(ListId listId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the default list of the handle rather than the list loadList returns.
   */
  AttributeList loadDefaultList(ListId listId, Connection con) throws KeyNotFoundException, PersistenceException;

  AttributeList loadDefaultList(ListId listId) throws KeyNotFoundException, PersistenceException;

  AttributeList loadListById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  AttributeList loadListById(Id listId) throws KeyNotFoundException, PersistenceException;

  /**
   * Gives the registered loader instance.
   */
  public static final class Default
  {
    public static AttributeListDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Looked up on every call. If another kind of loader is registered under TYPE, the cast
      // throws ClassCastException.
      return (AttributeListDbLoader) pm.getLoader( TYPE );
    }
  }
}
