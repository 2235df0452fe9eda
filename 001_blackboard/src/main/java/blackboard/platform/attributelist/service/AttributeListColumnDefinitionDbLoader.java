package blackboard.platform.attributelist.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataType;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.ListId;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the column definitions of attribute lists.
 */
public interface AttributeListColumnDefinitionDbLoader extends Loader
{
  /**
   * The key the loader is registered under.
   */
  public static final String TYPE = "AttributeListColumnDefinitionDbLoader";

  /**
   * Columns of the list for listId, as opposed to the default list's columns below.
   */
  List<AttributeColumnDefinition> loadListColumns(ListId listId) throws KeyNotFoundException, PersistenceException;

  List<AttributeColumnDefinition> loadDefaultListColumns(ListId listId) throws KeyNotFoundException, PersistenceException;

  /**
   * Runs on the given connection, so it can take part in the caller's transaction.
   */
  int loadCountByAttributeNameAndEntityDatatype(String attributeName, DataType entityDatatype, Connection con) throws PersistenceException;

  /**
   * Gives the registered loader instance.
   */
  public static final class Default
  {
    public static AttributeListColumnDefinitionDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Looked up on every call. If another kind of loader is registered under TYPE, the cast
      // throws ClassCastException.
      return (AttributeListColumnDefinitionDbLoader) pm.getLoader( TYPE );
    }
  }
}
