package blackboard.portal.view.service;

import blackboard.base.InitializationException;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.BbServiceException;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.view.TabGroupBean;
import blackboard.portal.view.TabGroupViewClass;

import java.util.List;

/**
 *  This class has methods for loading the {@link blackboard.portal.view.TabGroupViewClass}.
 */

public interface TabGroupViewClassManager
{
  /**
   * Loads the object of {@link blackboard.portal.view.TabGroupViewClass} by populating in data
   * from the database. If a valid Tab Group Id is passed, the object will have that Tab Group
   * pre-loaded as well.
   *
   * @param tabTabGroupId - The Tab Group id string to be pre-loaded, if any
   * @param pb - reference to the selected portal branding
   * @param roleId - Id of the user's role.
   * @return the object of {@link blackboard.portal.view.TabGroupViewClass}.
   * @throws Exception if loading fails
   */
  public TabGroupViewClass loadTabGroupViewClass(String tabTabGroupId, PortalBranding pb,
      Id roleId)
      throws ConnectionNotAvailableException,Exception;

  /**
   * Returns a list of all available Tab Group beans that contain the Tab Group
   * VO object, its active status element and URL of prefix tab content pane of each tab group.
   *
   * @param pb - reference to the selected portal branding
   * @param strActiveTabGroupId - The Tab Group Id of the selected tab group
   * @param roleId - the Id of the selected role. WIll be null when roles not used.
   * @return a list of all Tab Group beans
   * @throws PersistenceException  if one occurs.
   */
  public List<TabGroupBean> loadAvailableTabGroupBeans(PortalBranding pb, String strActiveTabGroupId,
      Id roleId) throws PersistenceRuntimeException,PersistenceException, InitializationException, BbServiceException;


  /**
   * Returns the tab groups visible for the given role, or for the current user when the role is
   * null. The result may be null.
   */
  public List<TabGroup> loadAvailableTabGroups(PortalBranding pb, Id roleId) throws KeyNotFoundException, PersistenceException;

  /**
   * Method used to publish tab access tracking data
   *
   * @param tabGroupBeans - List of tab group beans
   * @param strActiveTabGroupId - The Tab Group Id of the selected tab group
   * @throws InitializationException,BbServiceException - if the tracking service fails
   */
  public void setTrackingInfo(List<TabGroupBean> tabGroupBeans, String strActiveTabGroupId)
      throws InitializationException, BbServiceException;

  /**
   * @param internalHandle - The Handle for the Tab
   * @return String The Tab Tab Group Id String
   *
   */
  public String getTabTabGroupIdStr(String internalHandle) throws PersistenceRuntimeException, PersistenceException;
  
  /**
   * Looks up the tab by the handle of the given tab type, then returns the id of its first tab-tab
   * group, or null when none is found.
   */
  public String getTabTabGroupIdStr(Tab.TabType tabType) throws PersistenceException;
  
  
}
