package blackboard.platform.navigation.tab;

import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabTabGroup;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import java.util.List;

/**
 * Manages tab groups, their member tabs (tab tab groups) and the roles that may see them.
 */
public interface TabGroupManager
{
  /**
   * Inserts or updates the group, then adds the selected and removes the unselected tabs; the
   * role list applies when the group is restricted to roles.
   */
  public void save(TabGroup t, List<String> selectedTabIdList, List<String> unselectedTabIdList,
      List<String> rolesIdList) throws PersistenceException;

  /**
   * Takes no checked exception, unlike the other writes here.
   */
  public void deleteTabGroupById(Id id);

  /**
   * newPos is the group's new place among the tab groups.
   */
  public void repositionTabGroup(Id tabGrpId, int newPos) throws KeyNotFoundException, PersistenceException;

  /**
   * Throws KeyNotFoundException when no group has the id.
   */
  public TabGroup loadById(Id tabGroupId) throws KeyNotFoundException;

  /**
   * The group that the given tab-to-group membership points to.
   */
  public TabGroup loadByTabTabGroupId(Id tabTabGroupId) throws KeyNotFoundException;

  public List<Tab> loadAllTabsByTabGroupId(Id tabGroupId);

  /**
   * Every group, disabled ones included; loadEnabledTabGroups filters them.
   */
  public List<TabGroup> loadAllTabGroups();

  public List<TabGroup> loadEnabledTabGroups();

  public List<TabGroup> loadAllManageableForUser(Id userId) throws PersistenceException;

  /**
   * A tab may belong to several groups, so this returns one membership per group.
   */
  public List<TabTabGroup> loadTabTabGroupsByTabId(Id tabId);

  public TabTabGroup loadByTabGrpReferenceName(String refName);

  public TabTabGroup loadByTabReferenceName(String refName) throws KeyNotFoundException, PersistenceRuntimeException;

  /**
   * Group ids come as strings, like the id lists of save.
   */
  public void modifyTabMembership(Id tabId, List<String> selectedGroupIdList) throws PersistenceException;

  public void removeTabFromGroup(Id tabId, Id tabGroupId) throws KeyNotFoundException, PersistenceException;

  /**
   * The tab tab group to show: the requested one if the user may use it, else a stored or default
   * one.
   */
  public TabTabGroup getCurrentTabTabGroup(String strTabTabGroupId, Id pdeRoleId, boolean isGuestUser)
      throws PersistenceException;
}
