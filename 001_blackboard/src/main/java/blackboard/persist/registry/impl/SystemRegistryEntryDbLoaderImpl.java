package blackboard.persist.registry.impl;

import java.sql.Connection;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;

/**
 * Loads system registry entries of the current database. Lookups by key go through
 * SystemRegistryCache, which the persister keeps in step with every write.
 */
public class SystemRegistryEntryDbLoaderImpl extends NewBaseDbLoader<SystemRegistryEntry>
  implements SystemRegistryEntryDbLoader
{
  public SystemRegistryEntry loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public SystemRegistryEntry loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRegistryEntryDbMap.MAP);
    query.addWhere("id", id);
    return loadObject(query, con);
  }

  public SystemRegistryEntry loadByKey(String key) throws KeyNotFoundException, PersistenceException
  {
    // On a cache miss the entry is read from the database and then cached. A missing key throws
    // before the put, so absent keys are never cached and are read from the database on every
    // call.
    SystemRegistryEntry entry = SystemRegistryCache.getInstance().getEntryByKey(key);
    if (entry == null)
    {
      entry = loadByKeyFromDb(key);
      SystemRegistryCache.getInstance().putEntryInCache(entry);
    }
    return entry;
  }

  public SystemRegistryEntry loadByKeyFromDb(String key) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRegistryEntryDbMap.MAP);
    query.addWhere("Key", key);
    try
    {
      // The null connection leaves the choice of connection to the base loader.
      return loadObject(query, null);
    }
    catch (KeyNotFoundException e)
    {
      // Rethrown with the key in the message, and the original exception is kept as the cause.
      throw new KeyNotFoundException("System Registry Entry not found for key: " + key, e);
    }
  }

  public SystemRegistryEntry loadByKeyNoException(String key) throws PersistenceException
  {
    try
    {
      // Goes through the cache like loadByKey. Only a missing key becomes null.
      return loadByKey(key);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }
}
