package blackboard.portal.view;

import blackboard.data.navigation.Tab;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.data.ModuleType;
import blackboard.portal.servlet.PortalRequestContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * View data for one portal tab. Each field is filled by its setter, and all flags default to
 * false.
 */
public class TabViewClass
{
  private User                   _user;
  private Tab                    _tab;
  private PortalRequestContext   _portalRequestContext;
  private List<TabBean>          _personalTabBeans;
  private List<TabBean>          _systemTabBeans;

  private LayoutFamily           _layoutFamily = null;
  private Layout                 _layout;

  private Module                 _headerModule = null;
  private ModuleType             _headerModuleType = null;
  private Module                 _footerModule = null;
  private ModuleType             _footerModuleType = null;
  private Module[]               _columnTopModules;
  private ModuleType[]           _columnTopModuleTypes;

  private List<List<ModuleLayout>> _layoutColumns;
  private List<List<Module>>     _columnsModule;
  private List<List<ModuleType>> _columnsModuleType;

  /**
   * Lazily built cache of the ids of column-top modules. It is filled on the first
   * isColumnTopModule call and never rebuilt afterwards.
   */
  private Set<Id>                _columnTopModuleIds = null;

  private boolean                _isCustomizable;
  private boolean                _hasIntegration;
  private boolean                _hasIntegrationError;
  private boolean                _isDelegatedAdmin;

  /**
   * @return the _headerModule
   */
  public Module getHeaderModule()
  {
    return _headerModule;
  }

  /**
   * @param headerModule the _headerModule to set
   */
  public void setHeaderModule(Module headerModule)
  {
    _headerModule = headerModule;
  }

  /**
   * @return the headerModuleType
   */
  public ModuleType getHeaderModuleType()
  {
    return _headerModuleType;
  }

  /**
   * @param headerModuleType the _headerModuleType to set
   */
  public void setHeaderModuleType(ModuleType headerModuleType)
  {
    _headerModuleType = headerModuleType;
  }

  /**
   * @return the footerModule
   */
  public Module getFooterModule()
  {
    return _footerModule;
  }

  /**
   * @param footerModule the _footerModule to set
   */
  public void setFooterModule(Module footerModule)
  {
    _footerModule = footerModule;
  }

  /**
   * @return the footerModuleType
   */
  public ModuleType getFooterModuleType()
  {
    return _footerModuleType;
  }

  /**
   * @param footerModuleType the _footerModuleType to set
   */
  public void setFooterModuleType(ModuleType footerModuleType)
  {
    this._footerModuleType = footerModuleType;
  }

  /**
   * @return the columnTopModules
   */
  public Module[] getColumnTopModules()
  {
    return _columnTopModules;
  }

  /**
   * @return true if the module is at the starting position in a column.
   */
  public boolean isColumnTopModule(Id moduleId)
  {
    // The cache is built once. Setting columnTopModules or layoutFamily later does not change it,
    // and the code has no synchronization.
    if (null == _columnTopModuleIds)
    {
      // Explicit column-top modules take precedence over the layout family. Null entries in the
      // array are skipped.
      if (null != _columnTopModules)
      {
        _columnTopModuleIds = new HashSet<Id>(_columnTopModules.length);
        for (Module topModule: _columnTopModules)
        {
          if (null != topModule)
          {
            _columnTopModuleIds.add(topModule.getId());
          }
        }
      }
      else if (null != _layoutFamily)
      {
        _columnTopModuleIds = new HashSet<Id> (_layoutFamily.getColumnTopModuleIds());
      }
    }

    // False when neither source is set, when the set is empty, or when moduleId is not a valid
    // primary-key id.
    return (null != _columnTopModuleIds && !_columnTopModuleIds.isEmpty() &&
            Id.isValidPkId(moduleId) &&  _columnTopModuleIds.contains(moduleId));
  }

  /**
   * @param columnTopModules the _columnTopModules to set
   */
  public void setColumnTopModules(Module[] columnTopModules)
  {
    // Does not reset _columnTopModuleIds, so this must be called before the first
    // isColumnTopModule call to take effect.
    _columnTopModules = columnTopModules;
  }

  /**
   * @return the columnTopModuleTypes
   */
  public ModuleType[] getColumnTopModuleTypes()
  {
    return _columnTopModuleTypes;
  }

  /**
   * @param columnTopModuleTypes the _columnTopModuleTypes to set
   */
  public void setColumnTopModuleTypes(ModuleType[] columnTopModuleTypes)
  {
    _columnTopModuleTypes = columnTopModuleTypes;
  }
  
  /**
   * @return the _layoutColumns
   */
  public List<List<ModuleLayout>> getLayoutColumns()
  {
    return _layoutColumns;
  }

  /**
   * @param layoutColumns the _layoutColumns to set
   */
  public void setLayoutColumns(List<List<ModuleLayout>> layoutColumns)
  {
    _layoutColumns = layoutColumns;
  }

  /**
   * @return the columnsModule
   */
  public List<List<Module>> getColumnsModule()
  {
    return _columnsModule;
  }
  
  /**
   * @param moduleColumns the _columnsModule to set
   */
  public void setColumnsModule(List<List<Module>> moduleColumns)
  {
    _columnsModule = moduleColumns;
  }
  
  /**
   * @return the columnsModuleType
   */
  public List<List<ModuleType>> getColumnsModuleType()
  {
    return _columnsModuleType;
  }

  /**
   * @param moduleTypeColumns the _columnsModuleType to set
   */
  public void setColumnsModuleType(List<List<ModuleType>> moduleTypeColumns)
  {
    _columnsModuleType = moduleTypeColumns;
  }

  /**
   * @return the isHasIntegration
   */
  public boolean getIsHasIntegration()
  {
    return _hasIntegration;
  }

  /**
   * @param hasIntegration the hasIntegration to set
   */
  public void setIsHasIntegration(boolean hasIntegration)
  {
    _hasIntegration = hasIntegration;
  }


  /**
   * @return the hasIntegrationError
   */
  public boolean getIsHasIntegrationError()
  {
    return _hasIntegrationError;
  }

  /**
   * @param hasIntegrationError the hasIntegrationError to set
   */
  public void setIsHasIntegrationError(boolean hasIntegrationError)
  {
    this._hasIntegrationError = hasIntegrationError;
  }


  /**
   * @return the isCustomizable
   */
  public boolean getIsCustomizable()
  {
    return _isCustomizable;
  }

  /**
   * @param isCustomizable the isCustomizable to set
   */
  public void setIsCustomizable(boolean isCustomizable)
  {
    this._isCustomizable = isCustomizable;
  }

  /**
   * @return the isDelegatedAdmin
   */
  public boolean getIsDelegatedAdmin()
  {
    return _isDelegatedAdmin;
  }

  /**
   * @param isDelegatedAdmin the _isDelegatedAdmin to set
   */
  public void setIsDelegatedAdmin(boolean isDelegatedAdmin)
  {
    this._isDelegatedAdmin = isDelegatedAdmin;
  }

  /**
   * @return the _layout
   */
  public Layout getLayout()
  {
    return _layout;
  }

  /**
   * @param layout the _layout to set
   */
  public void setLayout(Layout layout)
  {
    _layout = layout;
  }

  /**
   * @return the _layoutFamily
   */
  public LayoutFamily getLayoutFamily()
  {
    return _layoutFamily;
  }

  /**
   * @param layoutFamily the _layoutFamily to set
   */
  public void setLayoutFamily(LayoutFamily layoutFamily)
  {
    // Only used for the column-top cache when no columnTopModules were set before the first
    // lookup.
    _layoutFamily = layoutFamily;
  }

  /**
   * @return the user
   */
  public User getUser()
  {
    return _user;
  }

  /**
   * @param user the user to set
   */
  public void setUser(User user)
  {
    this._user = user;
  }

  /**
   * @return the tab
   */
  public Tab getTab()
  {
    return _tab;
  }

  /**
   * @param tab the tab to set
   */
  public void setTab(Tab tab)
  {
    this._tab = tab;
  }

  /**
   * @return the portalRequestContext
   */
  public PortalRequestContext getPortalRequestContext()
  {
    return _portalRequestContext;
  }

  /**
   * @param portalRequestContext the portalRequestContext to set
   */
  public void setPortalRequestContext(PortalRequestContext portalRequestContext)
  {
    this._portalRequestContext = portalRequestContext;
  }

  /**
   * @return the personalTabBeans
   */
  public List<TabBean> getPersonalTabBeans()
  {
    return _personalTabBeans;
  }

  /**
   * @param personalTabBeans the personalTabBeans to set
   */
  public void setPersonalTabBeans(List<TabBean> personalTabBeans)
  {
    _personalTabBeans = personalTabBeans;
  }

  /**
   * @return the systemTabBeans
   */
  public List<TabBean> getSystemTabBeans()
  {
    return _systemTabBeans;
  }

  /**
   * @param systemTabBeans the systemTabBeans to set
   */
  public void setSystemTabBeans(List<TabBean> systemTabBeans)
  {
    _systemTabBeans = systemTabBeans;
  }

}
