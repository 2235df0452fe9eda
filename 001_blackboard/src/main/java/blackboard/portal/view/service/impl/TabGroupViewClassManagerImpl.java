package blackboard.portal.view.service.impl;

import blackboard.base.InitializationException;
import blackboard.data.course.Course;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabGroupControl;
import blackboard.data.navigation.TabTabGroup;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.navigation.impl.TabTabGroupDAO;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.navigation.tab.TabGroupManagerFactory;
import blackboard.platform.navigation.tab.TabManager;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.platform.tracking.TrackingEventManager;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.servlet.TabPortalRequestContext;
import blackboard.portal.view.TabGroupBean;
import blackboard.portal.view.TabGroupViewClass;
import blackboard.portal.view.service.TabGroupViewClassManager;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The active tab group is chosen in this order: the id passed in, then the course type of the
 * current context, then the id kept in the temporary session data, then the first available group.
 */
public class TabGroupViewClassManagerImpl implements TabGroupViewClassManager
{


  /**
   * The user data attribute key for session context.
   */
  private static final String ACTIVE_TABGROUP_ID = "active_tabgroup_id";

  /**
   * The method to construct the TabGroupViewClass Object for the TabGroup page with the
   * Tab Group beans (For each of the Tab Group with its corresponding Prefix URL loaded) and
   * also includes the Active Tab Group selected.
   *
   * @param strTabTabGroupId - The Id string of the Tab Tab Group selected, to get the corresponding Tab Group
   * @param pb - reference to the selected portal branding profile
   * @param roleId -  null if no PDE role
   * @return reference to the view class object that has the data of the Tab Group and Tabs.
   * @throws Exception if loading fails
   */
  public TabGroupViewClass loadTabGroupViewClass(String strTabTabGroupId, PortalBranding pb, Id roleId)
      throws Exception
  {
    TabGroupViewClass tabgroupViewObject = new TabGroupViewClass();

    //set PortalBranding object
    tabgroupViewObject.setPb(pb);

    //set User
    tabgroupViewObject.setUser(ContextManagerFactory.getInstance().getContext().getUser());

    //Get the Active Tab Group Id, based on the Tab Tab Group Id passed
    String activeTabGroupId = null;

    // The marker "noActiveTabGroup" is kept apart from real ids because it must not be parsed into
    // an Id.
    if (null != strTabTabGroupId && !strTabTabGroupId.equalsIgnoreCase("noActiveTabGroup"))
    {
      Id tabTabGroupId = Id.generateId(TabTabGroup.DATA_TYPE, strTabTabGroupId);
      // A tab-tab group id resolves to the id of its owning tab group, which is the form later
      // compared against each group.
      activeTabGroupId = TabGroupManagerFactory.getInstance().loadByTabTabGroupId(tabTabGroupId).
          getId().getExternalString();
    }
    // The marker passes through unchanged so that no group matches it and no default group is
    // marked active.
    if (strTabTabGroupId != null && strTabTabGroupId.equalsIgnoreCase("noActiveTabGroup"))
    {
      activeTabGroupId = "noActiveTabGroup";
    }
    //Load all available Tab Group beans after finding the Active Tab Group Id
    List<TabGroupBean> availableTabGroupBeans = loadAvailableTabGroupBeans(pb, activeTabGroupId, roleId);
    tabgroupViewObject.setAvailableGroupBeans(availableTabGroupBeans);

    //For determining the active tab group and setting it to the object.
    for(TabGroupBean tabGrpBean : availableTabGroupBeans)
    {
      // Only the first active bean is used, although a bean from the session and the default can
      // never both be set.
      if(tabGrpBean.isActive() )
      {
        tabgroupViewObject.setActiveTabGroup(tabGrpBean.getTabGroup());
        break;
      }
    }

    //Get license message for the current license status
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("portal_view");
    String licenseStatus = LicenseManagerFactory.getInstance().getLicenseParameter(
        LicenseComponent.BASIC_PLATFORM, "status");
    String strLicenseMessage = "";

    // Any status other than eval or developer leaves the message empty, and the comparison ignores
    // case.
    if (licenseStatus != null && !licenseStatus.equals(""))
    {
      if (licenseStatus.equalsIgnoreCase("eval"))
      {
        strLicenseMessage = bundle.getString("topframe.license.eval");
      }

      if (licenseStatus.equalsIgnoreCase("developer"))
      {
        strLicenseMessage = bundle.getString("topframe.license.dev");
      }
    }

    //set the License Message to the object
    tabgroupViewObject.setLicenseMessage(strLicenseMessage);

    return tabgroupViewObject;
  }

  /**
   * Returns a list of all available Tab Group beans, where each bean should contain its corresponding Tab Group
   * VO object, its active status element and URL of prefix tab content pane of each tab group.
   *
   * If there are no Tab Groups available, an empty list is returned.
   *
   * @param pb - reference to the selected portal branding.
   * @param strActiveTabGroupId - The Tab Group Id of the selected tab group
   * @param roleId - Id of the user's role.
   * @return a list of all available Tab Group beans.
   * @throws PersistenceException  if one occurs.
   */
  public List<TabGroupBean> loadAvailableTabGroupBeans(PortalBranding pb, String strActiveTabGroupId, Id roleId)
      throws PersistenceRuntimeException,PersistenceException
  {
    List<TabGroup> tabGroups = loadAvailableTabGroups(pb, roleId);
    List<TabGroupBean> tabGroupBeans = new ArrayList<TabGroupBean>();
    Context bbCtx = ContextManagerFactory.getInstance().getContext();
    TabManager tabMgr = TabManagerFactory.getInstance();
    String activeTabGrpId = null;

    // When no groups can be loaded, the session entry is left untouched and an empty list is
    // returned.
    if (tabGroups != null)
    {
      // iterate through list of tabgroups and check for tabs under each tabgroup.
      // only tabs and tab groups visible to user should be shown
      for (TabGroup tg : tabGroups)
      {
        List < Tab > tabsList = tabMgr.loadAllAvailableByTabGroupId(tg.getId());
        List < Tab > availableTabsList = tabMgr.getAvailableTabs(tabsList);
        List < TabTabGroup > tabTabGroupList = TabTabGroupDAO.get().loadByTabGroupId(tg.getId());
        // A group is shown only when it has at least one available tab and at least one tab-tab
        // group, since its URL is taken from that list.
        if (!availableTabsList.isEmpty() && tabTabGroupList != null && !tabTabGroupList.isEmpty())
        {
          // populate info about tabgroup - VO, active status and url
          TabGroupBean tabGrpBean = new TabGroupBean();
          tabGrpBean.setTabGroup(tg);

          // Only the first matching group is marked active, even if several would match the course
          // type.
          if (activeTabGrpId == null && isTagGroupActive(tg, strActiveTabGroupId, bbCtx))
          {
            tabGrpBean.setActive(true);
            activeTabGrpId = tg.getId().toExternalString();
          }
          String relUrl = getTabGroupUrl(tg, tabTabGroupList);
          tabGrpBean.setUrl(relUrl);
          tabGroupBeans.add(tabGrpBean);
        }
      }
      // Without this the marker would fall through to the session or default lookup and some group
      // would be marked active.
      if (StringUtil.notEmpty(strActiveTabGroupId) && activeTabGrpId == null)
      {
        //set a flag to not mark default tab group as active when none of available tab groups are explicitly marked as active.
        activeTabGrpId = strActiveTabGroupId.equalsIgnoreCase(
            "noActiveTabGroup") ? strActiveTabGroupId : null;
      }

      UserDataService userDataService = UserDataServiceFactory.getInstance();
      //means none of the tab groups were marked active.
      if (activeTabGrpId == null)
      {
        // The active group stored by an earlier request in this session is reused when nothing in
        // this request selects one.
        String activeTabGrpIdFromSession = userDataService.getString(
            ACTIVE_TABGROUP_ID, UserDataService.Scope.TEMPORARY, null);

        if (activeTabGrpIdFromSession != null)
        {
          // If the stored id no longer matches any shown bean, no bean is marked active, yet the
          // stale id is still written back.
          setActiveTabGroupFromSession(activeTabGrpIdFromSession, tabGroupBeans);
          activeTabGrpId = activeTabGrpIdFromSession;
        }
        else
        {
          activeTabGrpId = setDefaultActiveTagGroup(tabGroupBeans);
        }
      }

      //update user data service.
      userDataService.setString(ACTIVE_TABGROUP_ID, activeTabGrpId, UserDataService.Scope.TEMPORARY);
    }
    return tabGroupBeans;
  }

  /**
   * Helper method that determines default active tab when no tab groups were marked active.
   *
   * @param tabGroupBeans
   *   list of tab group beans
   * @return tab group id of default active tab group
   */
  private String setDefaultActiveTagGroup(List<TabGroupBean> tabGroupBeans)
  {
    String activeTabGrpId = null;
    if (!tabGroupBeans.isEmpty())
    {
      // The first group in the loaded order becomes active; an empty list leaves the result null.
      tabGroupBeans.get(0).setActive(true);
      activeTabGrpId = tabGroupBeans.get(0).getTabGroup().getId().toExternalString();
    }
    return activeTabGrpId;
  }

  /**
   * Helper method that sets the flag on the appropriate {@link TabGroupBean} that was set active in the current
   * session.
   *
   * @param activeTabGrpIdFromSession
   *   id of the tab group that was marked active in this session
   * @param tabGroupBeans
   *   list of tab group beans to check with
   */
  private void setActiveTabGroupFromSession(String activeTabGrpIdFromSession, List<TabGroupBean> tabGroupBeans)
  {
    if (activeTabGrpIdFromSession != null)
    {
      for (TabGroupBean eachTabGrp : tabGroupBeans)
      {
        if (eachTabGrp.getTabGroup().getId().toExternalString().equals(activeTabGrpIdFromSession))
        {
          eachTabGrp.setActive(true);
          break;
        }
      }
    }
  }

  /**
   * Helper method that determines if a tab group should be marked active.
   *
   * @param tg tab group reference
   * @param strActiveTabGroupId id of the selected tab group
   * @param bbCtx reference to platform context
   * @return true if active tab group marked, false otherwise.
   */
  private boolean isTagGroupActive(TabGroup tg, String strActiveTabGroupId, Context bbCtx)
  {
    boolean active = false;
    if (strActiveTabGroupId != null)
    {
      if (tg.getId().toExternalString().equals(strActiveTabGroupId))
      {
        active = true;
      }
    }
    else if (bbCtx.hasCourseContext())
    {
      // based on course type, mark right tab group active
      Course.ServiceLevel level = bbCtx.getCourse().getServiceLevelType();
      // Community courses select the community group, and every other service level selects the
      // courses group.
      if ((level == Course.ServiceLevel.COMMUNITY &&
           tg.getExtRef().equals(Tab.TabType.community.getExtRef())) ||
          (level != Course.ServiceLevel.COMMUNITY &&
           tg.getExtRef().equals(Tab.TabType.courses.getExtRef())))
      {
        active = true;
      }
    }
    return active;
  }

  /**
   * Helper function that retrieves relative url of the prefix tab content pane of the passed tab group.
   *
   * @param tg reference to the target tab group
   * @param tabTabGroupList the list of tab-tab groups associated with this tab group
   * @return relative url of the content pane
   */
  private String getTabGroupUrl(TabGroup tg, List<TabTabGroup> tabTabGroupList)
  {
    // The session keeps a preferred tab per group under a key "PREFIXTABGROUP_" plus the group id;
    // empty means none.
    String defaultTabId =
        UserDataServiceFactory.getInstance().getString("PREFIXTABGROUP_" + tg.getId().toExternalString(),
            UserDataService.Scope.TEMPORARY, "");
    // The list is known to be non-empty here because the caller only calls this for groups with
    // tab-tab groups.
    TabTabGroup tabTabGroup = tabTabGroupList.get(0);
    if (StringUtil.notEmpty(defaultTabId))
    {
      for (TabTabGroup group : tabTabGroupList)
      {
        // With no break, the last match wins if several entries share the tab id.
        if (group.getTabId().toExternalString().equals(defaultTabId))
        {
          tabTabGroup = group;
        }
      }

    }
    return TabPortalRequestContext.getRootRelativeUrl(tabTabGroup.getId().
              toExternalString(), "", "");
  }

  public List<TabGroup> loadAvailableTabGroups(PortalBranding pb, Id roleId)
  {
    List<TabGroup> tabGroups = null;
    if (roleId == null)
    {
      // Guests have no role of their own, so the groups come from the role set on the portal
      // branding.
      if (ContextManagerFactory.getInstance().getContext().getUser().isGuest())
      {
        Id pdeRoleId = pb.getPDERoleId();
        try
        {
          // This loads the role first so a missing role fails before the groups are read; any
          // error is logged and the result stays null.
          PortalRoleDbLoader.Default.getInstance().loadById(pdeRoleId);
          tabGroups = TabGroupControl.getTabGroupsByRoleId(pdeRoleId);
        }
        catch (Exception ex)
        {
          LogServiceFactory.getInstance().logError("Error loading role");
        }
      }
      else
      {
        tabGroups = TabGroupControl.getTabGroupsByUser();
      }
    }
    else
    {
      tabGroups = TabGroupControl.getTabGroupsByRoleId(roleId);
    }
    return tabGroups;
  }

  /**
   * Method used to publish tab access tracking data
   *
   * @param tabGroupBeans - List of tab group beans
   * @param strActiveTabGroupId - The Tab Group Id of the selected tab group
   * @throws  InitializationException,BbServiceException - if the tracking service fails
   */
  public void setTrackingInfo(List<TabGroupBean> tabGroupBeans, String strActiveTabGroupId)
      throws InitializationException, BbServiceException {
    // set-up tracking for active tab group
    ContextManager cm = ContextManagerFactory.getInstance();
    Context bbCtx = cm.getContext();

    for (TabGroupBean tabGroupBean : tabGroupBeans)
    {
      TabGroup tg = tabGroupBean.getTabGroup();
      // A tracking event is posted only for the group whose id equals the given id; a null id
      // posts nothing.
      if (strActiveTabGroupId != null && tg.getId().toExternalString().equals(strActiveTabGroupId))
      {
        TrackingEvent te = new TrackingEvent();
        te.setType(TrackingEvent.Type.TAB_ACCESS);
        te.setUserId(bbCtx.getUserId());
        te.setData(tg.getId().toExternalString());
        TrackingEventManager tMgr = TrackingEventManagerFactory.getInstance();

        tMgr.postTrackingEvent(te);
      }
    }
  }

  /**
   * Method used to retrieve tabTabGroupIdStr of a default Tab
   *
   * @param internalHandle - The Handle for tab
   * @return String - The Tab Tab Group Id for tab
   * @throws PersistenceRuntimeException - tab lookup fails
   */
  public String getTabTabGroupIdStr(String internalHandle) throws PersistenceRuntimeException
  {
    // get the context and tab manager
    List<Tab> tabs = TabManagerFactory.getInstance()
        .loadAvailableTabsForUser(ContextManagerFactory.getInstance().getContext().getUser().getId());
    for (Tab t : tabs)
    {
      // Handles are compared ignoring case, and disabled tabs are skipped.
      if (t.getNavigationItemHandle().equalsIgnoreCase(internalHandle) && t.getIsEnabled())
      {
        List<TabTabGroup> tabTabGroupList = TabTabGroupDAO.get().loadByTabId(t.getId());
        if (tabTabGroupList != null && tabTabGroupList.size() > 0)
        {
          // Only the first tab-tab group of the first matching tab is returned.
          return tabTabGroupList.get(0).getId().toExternalString();
        }
      }
    }
    return null;
  }

  public String getTabTabGroupIdStr(Tab.TabType tabType)
      throws PersistenceException
  {
    return getTabTabGroupIdStr(tabType.getHandle());
  }

}
