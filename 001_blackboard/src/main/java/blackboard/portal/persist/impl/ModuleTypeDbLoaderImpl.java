package blackboard.portal.persist.impl;

import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.ModuleType;
import blackboard.portal.persist.ModuleTypeDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loads ModuleType rows by id, ext ref or plug-in, and clears the cached types on demand.
 */
public class ModuleTypeDbLoaderImpl extends NewBaseDbLoader<ModuleType> implements ModuleTypeDbLoader
{
  public ModuleType loadByExtRef(String extRef) throws KeyNotFoundException, PersistenceException
  {
    // Same as the two-argument form with a null connection.
    return loadByExtRef(extRef, null);
  }

  public ModuleType loadByExtRef(String extRef, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleTypeDbMap.MAP);
    // ext_ref names the type, so a single row is expected.
    query.addWhere("ExtRef", extRef);
    return super.loadObject(query, con);
  }

  public ModuleType loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public ModuleType loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleTypeDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  public List<ModuleType> loadByPluginId(Id plugInId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleTypeDbMap.MAP);
    query.addWhere("PlugInId", plugInId);
    // A plug-in may register several types; they are ordered by id.
    query.addOrderBy("id");
    return super.loadList(query, con);
  }

  public List<ModuleType> loadAll() throws KeyNotFoundException, PersistenceException
  {
    return loadAll(null);
  }

  public List<ModuleType> loadAll(Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleTypeDbMap.MAP);
    // With no filter, every type is returned, ordered by id.
    query.addOrderBy("id");
    return super.loadList(query, con);
  }

  /**
   * Drops every core cache entry filed under ModuleTypeDbLoader.
   */
  public void refreshCache()
  {
    CoreCache.getInstance().clear(new FilterCacheByLoader(TYPE));
  }

  public String getCacheFileName()
  {
    return "module_type.db";
  }
}
