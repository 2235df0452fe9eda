package blackboard.platform.attributelist.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.ListId;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves the column definitions of attribute lists.
 */
public interface AttributeListColumnDefinitionDbPersister extends Persister
{
  /**
   * The key the persister is registered under.
   */
  public static final String TYPE = "AttributeListColumnDefinitionDbPersister";

  /**
   * The overloads taking a Connection run on the caller's connection, so several calls can share
   * one transaction.
   */
  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike the other deletes, it declares no checked exceptions.
   */
  void deleteCustomizedColumns(ListId id, Connection con);

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void persist(AttributeColumnDefinition columnDef, Connection con) throws ValidationException, PersistenceException;

  void persist(AttributeColumnDefinition columnDef) throws ValidationException, PersistenceException;

  /**
   * Deletes every column of the column set, not a single column.
   */
  void deleteByColumnSetId(Id columnSetId) throws KeyNotFoundException, PersistenceException;

  void deleteByColumnSetId(Id columnSetId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Gives the registered persister instance.
   */
  public static final class Default
  {
    public static AttributeListColumnDefinitionDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Looked up on every call. If another kind of persister is registered under TYPE, the cast
      // throws ClassCastException.
      return (AttributeListColumnDefinitionDbPersister) pm.getPersister( TYPE );
    }
  }
}
