package blackboard.persist.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;

/**
 * Writes system registry entries and keeps SystemRegistryCache in step after every write or
 * delete.
 */
public class SystemRegistryEntryDbPersisterImpl extends NewBaseDbPersister<SystemRegistryEntry>
  implements SystemRegistryEntryDbPersister
{

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.SystemRegistryEntryDbPersister#
   * persist(blackboard.data.registry.SystemRegistryEntry)
   */
  public void persist(SystemRegistryEntry target)
  throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.SystemRegistryEntryDbPersister#
   * persist(blackboard.data.registry.SystemRegistryEntry, java.sql.Connection)
   */
  public void persist(SystemRegistryEntry target, Connection con)
    throws ValidationException, PersistenceException
  {
    // The database write happens first; the cache is only touched after it succeeds, so a failed
    // write leaves the cache untouched.
    super.doPersist(SystemRegistryEntryDbMap.MAP, target, con);
    updateCache(target);
  }

  public void deleteById(Id id)
  throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Get the entry and its key first
    SystemRegistryEntryDbLoader loader = SystemRegistryEntryDbLoader.Default.getInstance();
    // The entry is loaded before deletion because its key is needed to evict it from the cache
    // afterwards. An unknown id throws KeyNotFoundException here and nothing is deleted.
    SystemRegistryEntry entry = loader.loadById(id, con);

    // Now we can remove the entry from the db
    SimpleDeleteQuery query = new SimpleDeleteQuery(SystemRegistryEntryDbMap.MAP);
    query.addWhere("id", id);
    super.runQuery(query, con);

    // Remove from cache
    flushCache(entry.getKey());

  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.SystemRegistryEntryDbPersister#
   * deleteByKey(java.lang.String)
   */
  public void deleteByKey(String strKey)
  throws KeyNotFoundException, PersistenceException
  {
    deleteByKey(strKey, null);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.SystemRegistryEntryDbPersister#
   * deleteByKey(java.lang.String, java.sql.Connection)
   */
  public void deleteByKey(String strKey, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(SystemRegistryEntryDbMap.MAP);
    query.addWhere("Key", strKey);
    // Deletes by key with no prior load; the cache is flushed for this key afterwards whether or
    // not any row matched.
    super.runQuery(query, con);

    flushCache(strKey);
  }


  /**
   * Puts the entry into the cache.  Falls back to flushing the entry, and
   * then to flushing the entire registry cache, if an exception is thrown.
   * @param entry
   */
  private void updateCache(SystemRegistryEntry entry)
  {
    // Each step falls back to a broader one, from putting the entry to flushing its key to
    // flushing all registries, so a cache failure never propagates to the caller and stale data is
    // discarded instead.
    SystemRegistryCache cache = SystemRegistryCache.getInstance();
    try
    {
      cache.putEntryInCache(entry);
    }
    catch (Exception e)
    {
      try
      {
        String msg = "Error updating system registry entry cache. Flushing the entry instead.";
        LogServiceFactory.getInstance().logError(msg, e);
        cache.flushEntryByKey(entry.getKey());
      }
      catch (Exception ex)
      {
        String msg = "Error updating and flushing system registry entry " +
                     "cache. Flushing the entire registry instead.";
        LogServiceFactory.getInstance().logError(msg, ex);
        // Last resort after both the put and the keyed flush failed.
        cache.flushAllRegistries();
      }
    }
  }

  /**
   * Removes the entry from cache.  Also, flushes the entire registry cache
   * if an exception is thrown.
   * @param key
   */
  private void flushCache(String key)
  {
    // Flush failures are logged and escalated to a full flush, never rethrown.
    SystemRegistryCache cache = SystemRegistryCache.getInstance();
    try
    {
      cache.flushEntryByKey(key);
    }
    catch (Exception e)
    {
      String msg = "Error flushing system registry entry cache. Flushing the entire registry instead.";
      LogServiceFactory.getInstance().logError(msg, e);
      cache.flushAllRegistries();
    }
  }
}
