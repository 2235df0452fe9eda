/*
 * Manages tab groups: it saves a group together with its tab links and role restrictions after
 * entitlement checks, passes loads through to DAOs, and picks the tab-tab-group link a user should
 * currently see. The DAO fields are set once in the constructor and shared by every method except
 * getCurrentTabTabGroup, which calls TabTabGroupDAO.get() and TabGroupDAO.get() directly. That
 * method also reads the per-user choice stored through UserTabTabGroupUtil. Within save, the group
 * is written first, and then its tab and role links are brought in line with the given id lists.
 */
package blackboard.platform.navigation.tab.impl;

import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabGroupControl;
import blackboard.data.navigation.TabGroupInstRoles;
import blackboard.data.navigation.TabTabGroup;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.navigation.impl.NavigationCache;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.persist.navigation.impl.TabGroupDAO;
import blackboard.persist.navigation.impl.TabGroupInstRolesDAO;
import blackboard.persist.navigation.impl.TabTabGroupDAO;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.navigation.tab.TabGroupManager;
import blackboard.platform.navigation.tab.TabManager;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.platform.navigation.tab.UserTabTabGroupUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.portal.data.PortalEntitlement;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete implementation of the {@code TabGroupManager} interface. See that class for details.
 */
public class TabGroupManagerImpl implements TabGroupManager
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void save(TabGroup t,
                   List<String> selectedTabIdList,
                   List<String> unselectedTabIdList,
                   List<String> rolesIdList)
      throws PersistenceException
  {
    // Either the create or the modify entitlement is enough to save; only a user with neither is
    // refused, and the denial is wrapped in a PersistenceException with a localized message.
    if (!PortalEntitlement.MANAGE_TAB_GROUPS_CREATE.isEntitled() &&
        !PortalEntitlement.MANAGE_TAB_GROUPS_MODIFY.isEntitled())
    {
      throw new PersistenceException(new BbSecurityException(
          BundleUtil.getMessage("common", "common.accessdenied.text")));
    }

    // The group is written before its links, which are all keyed by t.getId().
    _tabGrpDAO.persist(t);

    modifyGroupMembership(selectedTabIdList, unselectedTabIdList, t.getId());

    // For a restricted group, the role links are synced to rolesIdList and the cached institution
    // roles for the group are flushed. Otherwise every role link is removed and rolesIdList is
    // ignored.
    if (t.isRestrictToRoles())
    {
      modifyAvailableRoles(rolesIdList, t.getId());
      NavigationCache.getInstance().flushInstRolesByTabGroupId(t.getId());
    }
    else
    {
      _roleDAO.deleteByGroupId(t.getId());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteTabGroupById(Id id)
  {
    PortalEntitlement.MANAGE_TAB_GROUPS_DELETE.checkEntitlement();
    _tabGrpDAO.deleteById(id);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void repositionTabGroup(Id tabGrpId, int newPos) throws KeyNotFoundException, PersistenceException
  {
    PortalEntitlement.MANAGE_TAB_GROUPS_MODIFY.checkEntitlement();
    _tabGrpDAO.repositionTabGroup(tabGrpId, newPos);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TabGroup loadById(Id tabGroupId) throws KeyNotFoundException
  {
    return _tabGrpDAO.loadById(tabGroupId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TabGroup loadByTabTabGroupId(Id tabTabGroupId) throws KeyNotFoundException
  {
    return _tabGrpDAO.loadByTabTabGroupId(tabTabGroupId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Tab> loadAllTabsByTabGroupId(Id tabGroupId)
  {
    return _tabDAO.loadAllByTabGroupId(tabGroupId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<TabGroup> loadAllTabGroups()
  {
    return _tabGrpDAO.loadOrderedTabGroupsList();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<TabGroup> loadEnabledTabGroups()
  {
    return _tabGrpDAO.loadEnabledTabGroups();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<TabGroup> loadAllManageableForUser(Id userId) throws PersistenceException
  {
    // Manageable means visible under the tab-group view entitlement, which is passed to the DAO by
    // its uid.
    return _tabGrpDAO.loadAllForUser(userId, PortalEntitlement.MANAGE_TAB_GROUPS_VIEW.getEntitlementUid());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<TabTabGroup> loadTabTabGroupsByTabId(Id tabId)
  {
    return _ttgDAO.loadByTabId(tabId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TabTabGroup loadByTabGrpReferenceName(String refName)
  {
    // Only tabs available to the context user are searched. The first whose external reference
    // matches refName, ignoring case, supplies its first tab-tab-group link; if no tab matches,
    // the result is null.
    List<Tab> tabs =  TabManagerFactory.getInstance().loadAvailableTabsForUser(
        ContextManagerFactory.getInstance().getContext().getUser().getId());

    for (Tab t : tabs)
    {
      if (t.getExtRef().equalsIgnoreCase(refName))
      {
        return _ttgDAO.loadByTabId(t.getId()).get(0);
      }
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TabTabGroup loadByTabReferenceName(String refName) throws KeyNotFoundException, PersistenceRuntimeException
  {
    return _ttgDAO.loadByTabReferenceName(refName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void modifyTabMembership(Id tabId, List<String> selectedGroupIdList) throws PersistenceException
  {
    PortalEntitlement.MANAGE_TAB_GROUPS_MODIFY.checkEntitlement();
    // The copy becomes the list of groups still to link: each group already linked is removed from
    // it, and a link whose group is not selected is deleted. Example: existing {A,B}, selected
    // {B,C} gives A deleted, B kept, C created.
    List<String> newGroupIds = new ArrayList<String>(selectedGroupIdList);
    List<TabTabGroup> existingGroupsList = _ttgDAO.loadByTabId(tabId);
    for (TabTabGroup ttg : existingGroupsList)
    {
      String tabGroupIdStr = ttg.getTabGroupId().getExternalString();
      newGroupIds.remove(tabGroupIdStr);
      if (!selectedGroupIdList.contains(tabGroupIdStr))
      {
        _ttgDAO.deleteById(ttg.getId());
      }
    }

    // Whatever is left in the copy was selected but not yet linked, so each entry gets a new link.
    for (String groupToAddId : newGroupIds)
    {
      TabTabGroup ttgToAdd = new TabTabGroup();
      ttgToAdd.setTabId(tabId);
      ttgToAdd.setTabGroupId(Id.generateId(TabTabGroup.DATA_TYPE, groupToAddId));
      _ttgDAO.persist(ttgToAdd);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeTabFromGroup(Id tabId, Id tabGroupId) throws KeyNotFoundException, PersistenceException
  {
    PortalEntitlement.MANAGE_TAB_GROUPS_MODIFY.checkEntitlement();
    // The pair's link is loaded first because deletion works by the link's own id.
    TabTabGroup ttg = _ttgDAO.loadByTabIdAndTabGroupId(tabGroupId, tabId);
    _ttgDAO.deleteById(ttg.getId());
  }

  /**
   * Unlike modifyTabMembership, an existing link is deleted only if its tab is missing from the
   * selected list and also present in the unselected list, so tabs in neither list keep their
   * links. Example: existing {t1,t2,t3}, selected {t1}, unselected {t2} gives t2 deleted, t1 and
   * t3 kept, nothing created.
   */
  private void modifyGroupMembership(List<String> selectedTabIdList, List<String> unselectedTabIdList, Id groupId) throws PersistenceException
  {
    List<String> newTabIds = new ArrayList<String>(selectedTabIdList);
    List<TabTabGroup> existingTabsList = _ttgDAO.loadByTabGroupId(groupId);

    for (TabTabGroup ttg : existingTabsList)
    {
      String tabIdStr = ttg.getTabId().getExternalString();
      newTabIds.remove(tabIdStr);

      if (!selectedTabIdList.contains(tabIdStr) && unselectedTabIdList.contains(tabIdStr))
      {
        _ttgDAO.deleteById(ttg.getId());
      }
    }

    // Entries left here were selected but not yet linked to the group, so each gets a new link.
    for (String tabToAddId : newTabIds)
    {
      TabTabGroup tabTabGroup = new TabTabGroup();
      tabTabGroup.setTabId(Id.generateId(TabGroup.DATA_TYPE, tabToAddId));
      tabTabGroup.setTabGroupId(groupId);
      _ttgDAO.persist(tabTabGroup);
    }
  }

  /**
   * Uses the same diff as modifyTabMembership, deleting every existing role link not in the
   * selected list. Example: existing {r1,r2}, selected {r2,r3} gives r1 deleted, r3 added.
   */
  private void modifyAvailableRoles(List<String> selectedRoleIdList, Id groupId) throws PersistenceException
  {
    List<String> newRoleIdList = new ArrayList<String>(selectedRoleIdList);
    List<TabGroupInstRoles> existingRolesList = _roleDAO.loadByTabGroupId(groupId);

    for (TabGroupInstRoles role : existingRolesList)
    {
      String roleIdStr = role.getInstitutionRoleId().getExternalString();
      newRoleIdList.remove(roleIdStr);
      if (!selectedRoleIdList.contains(roleIdStr))
      {
        _roleDAO.deleteById(role.getId());
      }
    }

    for (String roleToAddId : newRoleIdList)
    {
      TabGroupInstRoles role = new TabGroupInstRoles();
      role.setInstitutionRoleId(Id.generateId(PortalRole.DATA_TYPE, roleToAddId));
      role.setTabGroupId(groupId);
      _roleDAO.persist(role);
    }
  }

  /**
   * Get the current tab tab group. We first check the passed-in id; if it does not lead to an accessible tab
   * group with available tabs, we pick the first enabled tab group the user can access that has available tabs,
   * falling back to the my_institution tab. Finally a stored non-HREF tab tab group for the chosen group is
   * preferred when no id was passed in.
   */
  @Override
  public TabTabGroup getCurrentTabTabGroup(String strTabTabGroupId, Id pdeRoleId, boolean isGuestUser)
      throws PersistenceException
  {
    TabGroup tg = null;
    TabTabGroup ttg = null;
    List<TabTabGroup> tabTabGroupList = null;

    TabManager tabMgr = TabManagerFactory.getInstance();

    // The marker "noActiveTabGroup", in any case, is handled like an absent id and skips straight
    // to the search below.
    if (StringUtil.notEmpty(strTabTabGroupId) &&
        !strTabTabGroupId.equalsIgnoreCase("noActiveTabGroup"))
    {
      // A malformed id or a failed load is swallowed, leaving tg null so the fallback search runs.
      // ttg may still hold the passed-in link, and it is kept if the fallback finds nothing to
      // replace it.
      try
      {
        Id tabTabGroupId = Id.generateId(TabTabGroup.DATA_TYPE, strTabTabGroupId);

        ttg = TabTabGroupDAO.get().loadById(tabTabGroupId);

        // Only accept the tab group if it has available tabs and the user can access it
        List<Tab> tabList = tabMgr.loadAllAvailableByTabTabGroupId(tabTabGroupId);

        List<Tab> availableTabs = tabMgr.getAvailableTabs(tabList);

        if (availableTabs.size() > 0)
        {
          TabGroup tempTabGroup = TabGroupDAO.get().loadById(ttg.getTabGroupId());

          TabGroupControl tempTGC = TabGroupControl.createInstance(tempTabGroup);

          // Guest users are checked against the given pdeRoleId, while other users go through the
          // no-argument access check.
          if (isGuestUser)
          {
            if (tempTGC.userHasAccess(pdeRoleId))
              tg = tempTabGroup;
          }
          else if (tempTGC.userHasAccess())
            tg = tempTabGroup;
        }
      }
      catch (IllegalArgumentException iae)
      {
      }
      catch (PersistenceException pe)
      {
      }
    }

    // if there was no longer an enabled tabtabgroup, so lets find one for the user
    if (tg == null)
    {
      // Each accessible group overwrites tg, and the loop stops at the first one with available
      // tabs. tg is never reset, so if no accessible group has available tabs, it ends as the last
      // accessible group checked.
      List<TabGroup> enabledTabGroups = TabGroupDAO.get().loadEnabledTabGroups();

      // now lets iterate through all tab groups,
      for (TabGroup tempTabGroup : enabledTabGroups)
      {
        TabGroupControl tempTGC = TabGroupControl.createInstance(tempTabGroup);

        if (isGuestUser)
        {
          if (tempTGC.userHasAccess(pdeRoleId))
            tg = tempTabGroup;
        }
        else if (tempTGC.userHasAccess())
        {
          tg = tempTabGroup;  // this accepts the tab group!!!
        }

        if (tg == null)
          continue;

        List<Tab> tabList = tabMgr.loadAllAvailableByTabGroupId(tg.getId());

        List<Tab> availableTabs = tabMgr.getAvailableTabs(tabList);

        if (availableTabs.size() > 0)
          break;
      }

      // now check our result
      if (tg != null)
      {
        // The chosen group's first link is taken and then reloaded by its id.
        tabTabGroupList = TabTabGroupDAO.get().loadByTabGroupId(tg.getId());

        if (tabTabGroupList != null && tabTabGroupList.size() > 0)
          ttg = TabTabGroupDAO.get().loadById(tabTabGroupList.get(0).getId());
      }
      else
      {
        // fall back to the tab tab group of the my_institution tab
        List<Tab> tabs = TabManagerFactory.getInstance().loadAll();
        // The loop does not break, so if several tabs match "my_institution", the last one that
        // has links decides ttg.
        for (Tab t : tabs)
        {
          if (t.getExtRef().equalsIgnoreCase("my_institution"))
          {
            List<TabTabGroup> ttgLst = TabTabGroupDAO.get().loadByTabId(t.getId());
            if (ttgLst != null && ttgLst.size() > 0)
              ttg = ttgLst.get(0);
          }
        }
      }
    }

    // -1 matches the default the util returns when nothing is stored, and it is also used when no
    // group was chosen.
    long storedId = -1;
    if (tg != null)
      storedId = UserTabTabGroupUtil.getTabTabGroupForTabGroup(tg.getId());

    // if I have a stored ID, and there is no passed-in id then use this.
    if (storedId != -1 && StringUtil.isEmpty(strTabTabGroupId))
    {
      // check for tab that is not HREF
      try
      {
        // The stored choice applies only when strTabTabGroupId is null or empty, so the
        // "noActiveTabGroup" marker does not enable it. Any failure while loading the stored link
        // or its tab leaves ttg as chosen above.
        Id tabTabGroupId = Id.generateId(TabTabGroup.DATA_TYPE, storedId);

        TabTabGroup tempTtg = TabTabGroupDAO.get().loadById(tabTabGroupId);

        Tab tab = tabMgr.loadById(tempTtg.getTabId());

        // A stored link whose tab is of type HREF is never taken as the current one.
        if (tab.getType() != Tab.Type.HREF)
          ttg = tempTtg;
      }
      catch (Exception e)
      {
      }
    }

    return ttg;
  }

  // Access the DB through a TabGroupDAO object
  private final TabGroupDAO _tabGrpDAO;

  // Access the DB through tabtabgroup objects
  private final TabTabGroupDAO _ttgDAO;

  // Access the DB through a TabDAO object
  private final TabDAO _tabDAO;

  // Access the DB through a TabGroupInstRolesDAO object
  private final TabGroupInstRolesDAO _roleDAO;

  /**
   * The DAOs are obtained once here; the role DAO is a new instance, while the others come from
   * get().
   */
  public TabGroupManagerImpl()
  {
    _tabGrpDAO = TabGroupDAO.get();
    _ttgDAO = TabTabGroupDAO.get();
    _tabDAO = TabDAO.get();
    _roleDAO = new TabGroupInstRolesDAO();
  }
}
