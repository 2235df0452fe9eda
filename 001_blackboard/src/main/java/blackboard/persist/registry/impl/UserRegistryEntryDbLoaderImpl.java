package blackboard.persist.registry.impl;

import blackboard.data.registry.Registry;
import blackboard.data.registry.RegistryEntryDef;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.data.registry.UserRegistryEntryDef;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.UserRegistryEntryDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loads user registry entries from user_registry through UserRegistryEntryDbMap.
 */
public class UserRegistryEntryDbLoaderImpl extends NewBaseDbLoader<UserRegistryEntry> implements
    UserRegistryEntryDbLoader
{
  @Override
  public UserRegistryEntry loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public UserRegistryEntry loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    // "id" maps to pk1 in UserRegistryEntryDbMap.
    return loadObject(queryBy("id", id), connection);
  }

  @Override
  public List<UserRegistryEntry> loadByKey(String key) throws KeyNotFoundException, PersistenceException
  {
    return loadByKey(key, null);
  }

  @Override
  public List<UserRegistryEntry> loadByKey(String key, Connection connection) throws KeyNotFoundException,
      PersistenceException
  {
    // One key can be held by many users, so this returns every matching entry and not a single
    // one.
    return loadList(queryBy(RegistryEntryDef.KEY, key), connection);
  }

  @Override
  public UserRegistryEntry loadByKeyAndUserId(String key, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByKeyAndUserId(key, userId, null);
  }

  @Override
  public UserRegistryEntry loadByKeyAndUserId(String key, Id userId, Connection connection)
      throws KeyNotFoundException, PersistenceException
  {
    // Adding the user id to the key narrows the result to one entry. loadObject then returns that
    // single row.
    SimpleSelectQuery query = queryBy(RegistryEntryDef.KEY, key);
    query.addWhere(UserRegistryEntryDef.USER_ID, userId);
    return loadObject(query, connection);
  }

  @Override
  public Registry loadRegistryByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadRegistryByUserId(userId, null);
  }

  /** @return a registry of all entries of the user (empty if there are none). */
  @Override
  public Registry loadRegistryByUserId(Id userId, Connection connection) throws KeyNotFoundException,
      PersistenceException
  {
    // Loads every entry of the user in one query and wraps the list in a Registry.
    return new Registry(loadList(queryBy(UserRegistryEntryDef.USER_ID, userId), connection));
  }

  @Override
  public List<UserRegistryEntry> loadByKeyAndValue(String key, String value) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByKeyAndValue(key, value, null);
  }

  @Override
  public List<UserRegistryEntry> loadByKeyAndValue(String key, String value, Connection connection)
      throws KeyNotFoundException, PersistenceException
  {
    // Both conditions apply together, so only entries with this key and this value are returned.
    SimpleSelectQuery query = queryBy(RegistryEntryDef.KEY, key);
    query.addWhere(RegistryEntryDef.VALUE, value);
    return loadList(query, connection);
  }

  /**
   * Builds a select on user_registry filtered on one mapped property. Callers may add further
   * conditions to the returned query. The property must be one that is mapped in
   * UserRegistryEntryDbMap.
   */
  private static SimpleSelectQuery queryBy(String property, Object value)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
    query.addWhere(property, value);
    return query;
  }
}
