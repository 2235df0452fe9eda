package blackboard.platform.navigation.tab;

import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;

import java.util.List;

/**
 * Loads portal tabs.
 */
public interface TabManager
{
  /**
   * Throws KeyNotFoundException when no tab has the id.
   */
  public Tab loadById(Id tabId) throws KeyNotFoundException, PersistenceRuntimeException;

  /**
   * Every tab, with no user check; loadAvailableTabsForUser gives the visible ones.
   */
  public List<Tab> loadAll() throws PersistenceRuntimeException;

  /**
   * The tab of the navigation item with this handle.
   */
  public Tab loadByNavigationItem(String handle) throws KeyNotFoundException, PersistenceRuntimeException;

  /**
   * The tabs the user may see.
   */
  public List<Tab> loadAvailableTabsForUser(Id userId) throws PersistenceRuntimeException;

  /**
   * The enabled tabs of a tab group, in their position order.
   */
  public List<Tab> loadAllAvailableByTabGroupId(Id tabGroupId) throws PersistenceRuntimeException;

  /**
   * The enabled tabs of the tab group the given tab tab group belongs to.
   */
  public List<Tab> loadAllAvailableByTabTabGroupId(Id tabTabGroupId)
      throws KeyNotFoundException, PersistenceRuntimeException;

  /**
   * The tabs of the list the current user may see, in list order.
   */
  public List<Tab> getAvailableTabs(List<Tab> tabs) throws PersistenceRuntimeException;

  /**
   * The external id of the first tab tab group of a tab, given by id or, when tabId is null, by its
   * navigation item handle; null when the tab is in no group.
   */
  public String getTabTabGroupIdStr(String handle, Id tabId)
      throws KeyNotFoundException, PersistenceRuntimeException;
}
