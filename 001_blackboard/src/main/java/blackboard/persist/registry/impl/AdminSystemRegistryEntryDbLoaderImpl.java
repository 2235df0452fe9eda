/*
 * Reads system-wide registry entries from the system_info_registry table as mapped by
 * AdminSystemRegistryEntryDbMap. Each method without a Connection borrows an administration
 * connection, delegates to its Connection overload and releases the connection in finally. Key
 * lookups and whole-registry loads go through loadRegistry, which keeps one Registry of all rows
 * in CoreCache under a fixed cache key. loadById alone queries the table directly. refreshCache
 * clears CoreCache through a filter on the same loader name that forms the first part of that key.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.AdminSystemRegistryEntryDbLoader;

import java.sql.Connection;

public class AdminSystemRegistryEntryDbLoaderImpl extends NewBaseDbLoader<AdminSystemRegistryEntry>
  implements AdminSystemRegistryEntryDbLoader
{

  /**
   * A ConnectionNotAvailableException is rewrapped as PersistenceException, so callers see only
   * the declared persistence errors. A KeyNotFoundException from the delegate passes through
   * unchanged.
   */
  public final AdminSystemRegistryEntry loadById(Id id)
      throws KeyNotFoundException, PersistenceException
  {
    Connection con = null;
    try
    {
      con = ConnectionManager.getAdministrationConnection();
      return loadById(id, con);
    }
    catch (ConnectionNotAvailableException cna)
    {
      throw new PersistenceException(cna);
    }
    finally
    {
      // Runs on every exit path, including when getAdministrationConnection threw, in which case
      // con is still null here.
      ConnectionManager.releaseAdministrationConnection(con);
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.persist.registry.AdminSystemRegistryEntryDbLoader#loadById(
   * blackboard.persist.Id, java.sql.Connection)
   */
  public final AdminSystemRegistryEntry loadById(Id id, Connection con)
          throws KeyNotFoundException, PersistenceException
  {
    // Skips the registry cache and reads the row straight from the table. It can therefore return
    // a row added or changed after the cached registry was built.
    SimpleSelectQuery query = new SimpleSelectQuery(AdminSystemRegistryEntryDbMap.MAP);
    query.addWhere("id", id);
    return (super.loadObject(query, con));
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.AdminSystemRegistryEntryDbLoader#loadByKey(
   * java.lang.String)
   */
  public final AdminSystemRegistryEntry loadByKey(String strKey)
          throws KeyNotFoundException, PersistenceException
  {
    Connection con = null;
    try
    {
      con = ConnectionManager.getAdministrationConnection();
      return loadByKey(strKey, con);
    }
    catch (ConnectionNotAvailableException cna)
    {
      throw new PersistenceException(cna);
    }
    finally
    {
      ConnectionManager.releaseAdministrationConnection(con);
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.AdminSystemRegistryEntryDbLoader#loadByKey(
   * java.lang.String, java.sql.Connection)
   */
  public final AdminSystemRegistryEntry loadByKey(String strKey, Connection con)
          throws KeyNotFoundException, PersistenceException
  {
    // Finds the key in the whole, possibly cached, registry instead of querying one row, so on a
    // cache hit con is never used. The cast holds because the registry is built only from rows of
    // this loader's map. A missing key becomes KeyNotFoundException rather than a null return.
    Registry sysReg = loadRegistry(con);
    AdminSystemRegistryEntry value = (AdminSystemRegistryEntry)sysReg.getEntry(strKey);
    if (value != null)
    {
      return (value);
    }
    else
    {
      throw new KeyNotFoundException("System Registry Entry not found for key: " + strKey);
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.AdminSystemRegistryEntryDbLoader#loadRegistry()
   */
  public final Registry loadRegistry()
          throws KeyNotFoundException, PersistenceException
  {
    Connection con = null;
    try
    {
      con = ConnectionManager.getAdministrationConnection();
      return loadRegistry(con);
    }
    catch (ConnectionNotAvailableException cna)
    {
      throw new PersistenceException(cna);
    }
    finally
    {
      ConnectionManager.releaseAdministrationConnection(con);
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.AdminSystemRegistryEntryDbLoader#
   * loadRegistry(java.sql.Connection)
   */
  public final Registry loadRegistry(Connection con)
          throws KeyNotFoundException, PersistenceException
  {
    // The key is a fixed pair with no arguments, so a single Registry serves every caller. Its
    // first string must stay identical to the loader name that refreshCache filters on.
    CacheKey ck = new CacheKey("AdminSystemRegistryEntryDbLoader", "loadRegistry");
    CoreCache cache = CoreCache.getInstance();

    Registry value = (Registry)cache.getValue(ck);
    if (value != null)
    {
      return (value);
    }
    else
    {
      // On a miss the query has no where clause, so every row of system_info_registry is loaded
      // into one Registry and stored for later calls.
      SimpleSelectQuery query = new SimpleSelectQuery(AdminSystemRegistryEntryDbMap.MAP);
      value = new Registry(super.loadList(query, con));
      cache.addEntry(ck, value);
      return (value);
    }
  }

  @Override
  public void refreshCache()
  {
    FilterCacheByLoader filter = new FilterCacheByLoader("AdminSystemRegistryEntryDbLoader");
    CoreCache.getInstance().clear(filter);
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.persist.impl.NewBaseDbLoader#getCacheFileName()
   */
  @Override
  public String getCacheFileName()
  {
    return "admin_system_registry.db";
  }
}
