/*
 * Implements the handler manager by passing work to a handler DAO and a link DAO, both created in
 * the constructor. Most methods forward straight to one DAO. loadDataIntegrationHandlersWithLinks
 * joins each handler with its plugin and its Integration-type links. saveHandlerAndCustomLinks
 * writes the handler before its links so the links can take its id. The type-handle lookups turn a
 * missing handler into either null or an inactive result.
 */
package blackboard.platform.dataintegration.framework.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.dataintegration.DataIntegration;
import blackboard.platform.dataintegration.framework.DataIntegrationHandler;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerLink;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerManager;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbLoader;
import blackboard.platform.plugin.PlugInUtil;

import java.util.List;

public class DataIntegrationHandlerManagerImpl implements DataIntegrationHandlerManager
{

  /**
   * Handler DAO backed by the handler cache, so type-handle lookups may be answered from the cache
   * instead of the database.
   */
  private DataIntegrationHandlerDAO _dihDAO;

  private DataIntegrationHandlerLinkDAO _dihlDAO;


  public DataIntegrationHandlerManagerImpl()
  {
    _dihDAO = new DataIntegrationHandlerDAO();
    _dihlDAO = new DataIntegrationHandlerLinkDAO();
  }


  @Override
  public void saveDataIntegrationHandler(DataIntegrationHandler dih)
  {
    _dihDAO.persist(dih);
  }


  @Override
  public List<DataIntegrationHandler> loadDataIntegrationHandlers()
  {
    return _dihDAO.loadAll();
  }


  @Override
  public void saveDataIntegrationHandlerLink(DataIntegrationHandlerLink dihLink)
  {
    _dihlDAO.persist(dihLink);
  }


  @Override
  public List<DataIntegrationHandlerLink> loadLinksByHandlerId(Id dataIntegrationHandler)
  {
    return _dihlDAO.loadByHandlerId(dataIntegrationHandler);
  }


  @Override
  public List<DataIntegrationHandlerLink> loadLinksByHandlerIdAndType(Id dataIntegrationHandler,
      DataIntegrationHandlerLink.Type type)
  {
    return _dihlDAO.loadByHandlerIdAndType(dataIntegrationHandler, type);
  }


  /**
   * Loads all of the Data Integration Handlers for the UI.
   *
   * @return List<DataIntegrationHandler>
   * @throws KeyNotFoundException Throws this if we're unable to find a key.  Which should never happen.
   * @throws PersistenceException If we have an issue with the database.
   */
  @Override
  public List<DataIntegrationHandler> loadDataIntegrationHandlersWithLinks() throws PersistenceException
  {
    // Plugin loader.  We'll need the plugins to build up custom links.
    final PlugInDbLoader piLoader = PlugInDbLoader.Default.getInstance();

    // Get the Data Integration Type objects.
    List<DataIntegrationHandler> handlers = _dihDAO.loadAll();
    // For each handler, loads its plugin and attaches only its Integration-type links, leaving
    // AdvancedConfig links out. Each link is tagged with the plugin id so its getLocalizedName can
    // use the plugin's bundle. The handler's plugin URI comes from PlugInUtil with an empty path.
    for (DataIntegrationHandler handler : handlers)
    {
      // get the plugin
      PlugIn plugin = piLoader.loadById(handler.getPluginsId(), null);

      // get all of the custom links.
      List<DataIntegrationHandlerLink> customLinks =
          _dihlDAO.loadByHandlerIdAndType(handler.getId(), DataIntegrationHandlerLink.Type.Integration);

      // Set the pluginId
      for (DataIntegrationHandlerLink customLink : customLinks)
        customLink.setPlugInId(plugin.getId());

      // Set the custom links
      handler.setCustomLinks(customLinks);

      // Set the handlers pluginUrl.
      handler.setPluginUrl(PlugInUtil.getUri(plugin, ""));
    }

    return handlers;
  }


  @Override
  public void deleteHandler(DataIntegrationHandler handler)
  {
    _dihDAO.deleteById(handler.getId());
  }


  @Override
  public List<DataIntegrationHandler> loadHandlersByPluginId(Id pluginId)
  {
    return _dihDAO.loadByPluginId(pluginId);
  }


  @Override
  public void deleteHandlersByPluginId(Id pluginId)
  {
    _dihDAO.deleteByPluginId(pluginId);
  }


  @Override
  public void saveHandlerAndCustomLinks(DataIntegrationHandler handler, List<DataIntegrationHandlerLink> customLinks)
  {
    // The handler is persisted first so that handler.getId() below gives the id stored as each
    // link's handler reference.
    _dihDAO.persist(handler);

    // A null list saves only the handler, and an empty list does the same.
    if (customLinks != null)
    {
      for (DataIntegrationHandlerLink customLink : customLinks)
      {
        customLink.setDataIntegrationHandlerId(handler.getId());
        _dihlDAO.persist(customLink);
      }
    }
  }


  @Override
  public boolean isParentPlugInInactive(DataIntegration di) throws PersistenceRuntimeException, PersistenceException
  {
    try
    {
      // Finds the handler by the integration's type handle, possibly from the cache. A
      // KeyNotFoundException from the DAO falls through to the catch below.
      DataIntegrationHandler handler = _dihDAO.loadByTypeHandle(di.getTypeHandle());
      PlugIn plugin = PlugInDbLoader.Default.getInstance().loadById(handler.getPluginsId(), null);
      // Only the INACTIVE status returns true; any other plugin status returns false.
      return plugin.getStatus() == PlugIn.Status.INACTIVE;
    }
    catch (KeyNotFoundException e)
    {
      // no handler found, so consider the plugin inactive.
      return true;
    }
  }


  @Override
  public DataIntegrationHandler loadByTypeHandle(String typeHandle) throws PersistenceRuntimeException
  {
    try
    {
      // A missing handler is reported as null rather than an exception, so callers must check the
      // result for null.
      return _dihDAO.loadByTypeHandle(typeHandle);
    }
    catch (KeyNotFoundException e)
    {
      // no handler for this type handle.
      return null;
    }
  }


  @Override
  public void flushCache(DataIntegrationHandler handler)
  {
    // Removes only this handler's cache entries. deleteHandlersByPluginId, by contrast, flushes
    // the whole cache inside the DAO.
    _dihDAO.flushCache(handler);
  }

}
