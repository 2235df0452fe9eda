package blackboard.portal.view;

import blackboard.data.navigation.Tab;

/**
 * View holder for one tab and its display state. All flags default to false.
 */
public class TabBean
{
  private Tab     _tab;
  private String  _url;
  private String  _tabTitle;
  private boolean _isActive;
  private boolean _isCustomizable;
  private boolean _hasIntegration;
  private boolean _hasIntegrationError;
  private boolean _isDelegatedAdmin;

  public TabBean(Tab tab)
  {
    _tab = tab;
  }

  /**
   * @return the isActive
   */
  public boolean getIsActive()
  {
    return _isActive;
  }

  /**
   * @param isActive the isActive to set
   */
  public void setIsActive(boolean isActive)
  {
    _isActive = isActive;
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
    _tab = tab;
  }

  /**
   * @return the tabTitle
   */
  public String getTabTitle()
  {
    return _tabTitle;
  }

  /**
   * @param tabTitle the tabTitle to set
   */
  public void setTabTitle(String tabTitle)
  {
    _tabTitle = tabTitle;
  }

  /**
   * @return the url
   */
  public String getUrl()
  {
    return _url;
  }

  /**
   * @param url the url to set
   */
  public void setUrl(String url)
  {
    this._url = url;
  }

  /**
   * @return the isPortalCustomizable
   */
  public boolean getIsPortalCustomizable()
  {
    // A tab is portal-customizable only when it is customizable and has no integration error.
    return getIsCustomizable() && !getHasIntegrationError();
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
  public void setCustomizable(boolean isCustomizable)
  {
    // The setter is named setCustomizable, while the getter is getIsCustomizable.
    _isCustomizable = isCustomizable;
  }

  /**
   * @return the isDelegatedAdmin
   */
  public boolean getDelegatedAdmin()
  {
    return _isDelegatedAdmin;
  }

  /**
   * The pair is getDelegatedAdmin/setDelegatedAdmin, with no "Is" in the names.
   */
  public void setDelegatedAdmin(boolean isDelegatedAdmin)
  {
    _isDelegatedAdmin = isDelegatedAdmin;
  }

  /**
   * @return the hasIntegrationError
   */
  public boolean getHasIntegrationError()
  {
    return _hasIntegrationError;
  }

  /**
   * @param isHasIntegrationError the isHasIntegrationError to set
   */
  public void setHasIntegrationError(boolean isHasIntegrationError)
  {
    _hasIntegrationError = isHasIntegrationError;
  }

  /**
   * @return the hasIntegration
   */
  public boolean getHasIntegration()
  {
    return _hasIntegration;
  }

  /**
   * @param hasIntegration the hasIntegration to set
   */
  public void setHasIntegration(boolean hasIntegration)
  {
    _hasIntegration = hasIntegration;
  }
}
