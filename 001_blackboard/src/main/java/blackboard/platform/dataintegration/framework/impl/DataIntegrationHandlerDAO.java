package blackboard.platform.dataintegration.framework.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.dataintegration.framework.DataIntegrationHandler;

import java.util.List;

public class DataIntegrationHandlerDAO extends SimpleCachedDAO<DataIntegrationHandler>
{
  private final DataIntegrationHandlerCache _dihCache;

  /**
   * Constructor.
   */
  public DataIntegrationHandlerDAO()
  {
    super(DataIntegrationHandler.class, DataIntegrationHandlerCache.getInstance());
    // Keeps a typed reference to the shared cache for the type-handle lookup.
    _dihCache = (DataIntegrationHandlerCache) _cache;
  }


  public List<DataIntegrationHandler> loadByPluginId(Id pluginId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "dih");
    // A handler with no matching rows gives an empty list.
    query.addWhere("pluginsId", pluginId);
    return getDAOSupport().loadList(query);
  }


  /**
   * Deletes all handlers that belong to the provided pluginId.
   *
   * @param pluginId The plugin id that handlers belong to.
   */
  public void deleteByPluginId(Id pluginId)
  {
    DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
    query.getCriteria().add(query.getCriteria().equal("pluginsId", pluginId));
    // The delete removes rows by plug-in without loading them, so the cached entries are not
    // known.
    getDAOSupport().execute(query);

    // Flush the whole cache to be safe.
    _cache.flushAll();
  }


  /**
   * Loads the given handler from the cache or the database if it's not found.
   *
   * @param typeHandle The type handle.
   * @return The data integration handler.
   * @throws KeyNotFoundException If not found.
   * @throws PersistenceRuntimeException If there is an issue retrieving from the database.
   */
  public DataIntegrationHandler loadByTypeHandle(String typeHandle) throws KeyNotFoundException,
      PersistenceRuntimeException
  {
    // Cache first; on a miss the database is queried and the result is cached.
    DataIntegrationHandler handler = _dihCache.getByTypeHandle(typeHandle);
    if (handler == null)
    {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "dih");
      query.addWhere("typeHandle", typeHandle);
      // Throws KeyNotFoundException when no row matches, so nothing is put in the cache.
      handler = getDAOSupport().load(query);
      _dihCache.put(handler);
    }

    return handler;
  }


  /**
   * Flushes the handler from the cache
   *
   * @param handler The handler to be flushed.
   */
  public void flushCache(DataIntegrationHandler handler)
  {
    _dihCache.flush(handler);
  }
}
