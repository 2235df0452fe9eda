package blackboard.persist.navigation.impl;

import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.NavigationApplicationDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loads navigation applications from navigation_application through NavigationApplicationDbMap.
 */
public class NavigationApplicationDbLoaderImpl extends NewBaseDbLoader<NavigationApplication> implements
    NavigationApplicationDbLoader
{
  @Override
  public NavigationApplication loadByApplication(String application) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationApplicationDbMap.MAP);
    query.addWhere("Application", application);
    // Application is the handle, and a single application is loaded for it.
    return loadObject(query, null);
  }

  @Override
  public List<NavigationApplication> loadByPluginId(Id pluginId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationApplicationDbMap.MAP);
    query.addWhere("PlugInId", pluginId);
    // Returns all applications of the plug-in, on the caller's connection.
    return loadList(query, con);
  }

  /**
   * @return the applications of the platform itself (BB), of plug-ins (PLUGIN) or of proxy tools
   *         (PROXYTOOL).
   */
  @Override
  public List<NavigationApplication> loadByFilter(Filter filter) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationApplicationDbMap.MAP);
    // A null filter makes this switch throw NullPointerException.
    switch (filter)
    {
      case PLUGIN:
        // PLUGIN checks only PlugInId, so a row that also has a ProxyToolId is included.
        query.addNotNullWhere("PlugInId");
        break;
      case PROXYTOOL:
        query.addNotNullWhere("ProxyToolId");
        break;
      // Every other filter value, BB among them, selects rows with neither a plug-in nor a proxy
      // tool.
      default:
        query.addNullWhere("PlugInId");
        query.addNullWhere("ProxyToolId");
        break;
    }
    // Sorted by handle so the list comes back in a set order.
    query.addOrderBy("Application");
    return loadList(query, null);
  }
}
