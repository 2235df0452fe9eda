/*
 * Carries what a view needs to draw the tab-group row: the list of TabGroupBeans, the user, portal
 * branding, server name, licence message and the active tab group. It has only getters and setters
 * with no checks, so every field stays null until set.
 */
package blackboard.portal.view;

import blackboard.data.navigation.TabGroup;
import blackboard.data.user.User;
import blackboard.portal.data.PortalBranding;

import java.util.List;

public class TabGroupViewClass 
{
  public static final String  PREFIXTABGROUP             = "PREFIXTABGROUP_";

  /**
   * The setter keeps the caller's list reference rather than a copy, so later changes to that list
   * show through the getter.
   */
  private List<TabGroupBean>  _availableGroupBeans;
  private User                _user;
  private PortalBranding      _pb;
  private String              _servername;
  private String              _licenseMessage;
  /**
   * Null until setActiveTabGroup is called; readers must allow for no active group.
   */
  private TabGroup             _activeTabGroup        = null;
  
  public List<TabGroupBean> getAvailableGroupBeans()
  {
    return _availableGroupBeans;
  }

  public void setAvailableGroupBeans(List<TabGroupBean> availableGroupBeans)
  {
    _availableGroupBeans = availableGroupBeans;
  }

  public String getLicenseMessage()
  {
    return _licenseMessage;
  }

  public void setLicenseMessage(String licenseMessage)
  {
    _licenseMessage = licenseMessage;
  }

  public PortalBranding getPb()
  {
    return _pb;
  }

  public void setPb(PortalBranding pb)
  {
    _pb = pb;
  }

  public String getServername()
  {
    return _servername;
  }

  public void setServername(String servername)
  {
    _servername = servername;
  }

  public User getUser()
  {
    return _user;
  }

  public void setUser(User user)
  {
    _user = user;
  }

  /**
   * retrieve the active tab group
   * 
   * @return
   */
  public TabGroup getActiveTabGroup()
  {
    return _activeTabGroup;
  }

  /**
   * sets the active tab group
   * 
   * @param activeTabGroup
   */
  public void setActiveTabGroup(TabGroup activeTabGroup)
  {
    _activeTabGroup = activeTabGroup;
  }
}
