package blackboard.platform.dataintegration.framework;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;

import java.util.List;

/**
 * A class that stores information about a Data Integration Type, <br/>
 * this information can be used to create the frontend Data Integration object.
 *
 */
@Table("data_intgr_hndlr")
public class DataIntegrationHandler extends AbstractIdentifiable
{

  /**
   * The unique data type associated with this type of module.
   */
  public static final DataType DATA_TYPE = new DataType(DataIntegrationHandler.class);


  /**
   * The name of the Data Integration Handler
   */
  @Column(value = "name", multiByte = true)
  private String _name;


  /**
   * The typeHandle of the Data Integration Handler
   */
  @Column(value = "type_handle", multiByte = true)
  private String _typeHandle;


  /**
   * The location of the create page to be used to create a specific handlers desktop object
   */
  @Column(value = "create_url", multiByte = true)
  private String _createURL;


  /**
   * The location of the edit page of a specific handler desktop object
   */
  @Column(value = "edit_url", multiByte = true)
  private String _editURL;


  /**
   * Foreign key to the plugin ID
   */
  @Column("plugins_pk1")
  @RefersTo(PlugIn.class)
  private Id _pluginsId;


  /**
   * Transient field used to store custom links.  Custom links require information from the plugin.  Integations will
   * process this field with information from the plugin to create custom menu items.
   */
  private List<DataIntegrationHandlerLink> _customLinks;

  /**
   * Transient field for the plugin URI.
   */
  private String _pluginUrl;


  /**
   * Returns the name of the handler.
   *
   * @return The name of the handler.
   */
  public String getName()
  {
    // Returns the raw stored name, which doubles as the bundle key in getLocalizedName.
    return _name;
  }


  /**
   * Sets the name of the handler.
   *
   * @param name The name of the handler.
   */
  public void setName(String name)
  {
    _name = name;
  }


  /**
   * Returns the typeHandle for the Data Integration Handler
   *
   * @return The typeHandle for the Data Integration Handler
   */
  public String getTypeHandle()
  {
    return _typeHandle;
  }


  /**
   * Sets the typeHandle for the Data Integration Handler
   *
   * @param typeHandle The type handle for the Data Integration Hadler
   */
  public void setTypeHandle(String typeHandle)
  {
    // The type handle is also a cache key, so changing it on a cached handler needs a flush before
    // reload by handle.
    _typeHandle = typeHandle;
  }


  /**
   * Returns the URL of the create page for the desktop object (datasource) for the procider.
   *
   * @return The URL of the create page for a desktop object handled by this module
   */
  public String getCreateURL()
  {
    return _createURL;
  }


  /**
   * Sets the URL of the create page for the desktop object (datasource) for the provider.
   *
   * @param createURL The URL of the create page for the desktop object handled by this module
   */
  public void setCreateURL(String createURL)
  {
    _createURL = createURL;
  }


  /**
   * Returns the URL for the edit page for the desktop object provided by this module.
   *
   * @return The URL for the edit page
   */
  public String getEditURL()
  {
    return _editURL;
  }


  /**
   * Sets the URL of the edit page for the desktop object provided by this module.
   *
   * @param editURL The URL of the edit page for this modules desktop object
   */
  public void setEditURL(String editURL)
  {
    _editURL = editURL;
  }


  /**
   * Sets the plugin id associated with this Data Integration Handler.
   *
   * @param pluginsId The plugin ID
   */
  public void setPluginsId(Id pluginsId)
  {
    // Persisted as plugins_pk1; loadByPluginId and deleteByPluginId select on this value.
    _pluginsId = pluginsId;
  }


  /**
   * Returns the plugin id associated with this Data Integration Handler.
   *
   * @return The plugin ID
   */
  public Id getPluginsId()
  {
    return _pluginsId;
  }


  /**
   * Sets the custom links for this Data Integration Handler.
   *
   * @param customLinks The DataIntegrationHandlerCustomLinks for this Data Integration Handler.
   */
  public void setCustomLinks(List<DataIntegrationHandlerLink> customLinks)
  {
    // Not persisted; filled in by the manager when loading handlers with links.
    _customLinks = customLinks;
  }


  /**
   * Returns the custom links for this Data Integration Handler.
   *
   * @return The DataIntegrationHandlerCustomLinks for this Data Integration Handler.
   */
  public List<DataIntegrationHandlerLink> getCustomLinks()
  {
    return _customLinks;
  }


  /**
   * Sets the plugin URI.
   *
   * @param pluginUrl The plugin URI.
   */
  public void setPluginUrl(String pluginUrl)
  {
    // Not persisted; set from the plug-in URI with an empty path when links are loaded.
    _pluginUrl = pluginUrl;
  }


  /**
   * Returns the plugin URI.
   *
   * @return The plugin URI.
   */
  public String getPluginUrl()
  {
    return _pluginUrl;
  }


  /**
   * Returns the localized name of this object.
   *
   * @return The localized name.
   */
  public String getLocalizedName()
  {
    // The bundle key is the stored name itself, so a localized plug-in is expected to define that
    // name in its "common" bundle.
    final String key = _name;

    // Compared by reference against UNSET_ID, so a null plug-in id passes this check and reaches
    // the plug-in manager.
    if (_pluginsId != Id.UNSET_ID)
    {
      final PlugInManager plgMgr = PlugInManagerFactory.getInstance();
      // Only plug-ins that report themselves as localized are looked up; all others fall through
      // to the raw name.
      if (plgMgr.isPlugInLocalized(_pluginsId))
      {
        return LocalizationUtil.getBundleString("common", key, _pluginsId);
      }
    }
    // Unlocalized handlers, or those with an unset plug-in id, show the stored name unchanged.
    return _name;
  }

}
