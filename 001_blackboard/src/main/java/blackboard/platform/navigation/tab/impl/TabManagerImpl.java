package blackboard.platform.navigation.tab.impl;

import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabTabGroup;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.persist.navigation.impl.TabTabGroupDAO;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.navigation.tab.TabManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads tabs through TabDAO and TabTabGroupDAO.
 */
public class TabManagerImpl implements TabManager
{
  public Tab loadById(Id tabId) throws KeyNotFoundException, PersistenceRuntimeException
  {
    return TabDAO.get().loadById(tabId);
  }

  public List<Tab> loadAll() throws PersistenceRuntimeException
  {
    return TabDAO.get().loadAll();
  }

  public Tab loadByNavigationItem(String handle) throws KeyNotFoundException, PersistenceRuntimeException
  {
    return TabDAO.get().loadByNavigationItem(handle);
  }

  public List<Tab> loadAvailableTabsForUser(Id userId) throws PersistenceRuntimeException
  {
    return TabDAO.get().loadAvailableTabsForUser(userId);
  }

  public List<Tab> loadAllAvailableByTabGroupId(Id tabGroupId) throws PersistenceRuntimeException
  {
    return TabDAO.get().loadAllAvailableByTabGroupId(tabGroupId);
  }

  public List<Tab> loadAllAvailableByTabTabGroupId(Id tabTabGroupId)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    // Throws KeyNotFoundException before any tab is read if the membership is missing.
    TabTabGroup ttg = TabTabGroupDAO.get().loadById(tabTabGroupId);
    return loadAllAvailableByTabGroupId(ttg.getTabGroupId());
  }

  public List<Tab> getAvailableTabs(List<Tab> tabs) throws PersistenceRuntimeException
  {
    // The user comes from the current request context, not from a parameter.
    Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
    // The visible tabs are loaded once and their ids kept in a set. Each input tab then costs a
    // hash lookup, not another query.
    Set<Id> visible = new HashSet<Id>();
    for (Tab t : loadAvailableTabsForUser(userId))
    {
      visible.add(t.getId());
    }
    List<Tab> result = new ArrayList<Tab>();
    // Keeps the caller's order and any duplicates. An empty input gives an empty list.
    for (Tab t : tabs)
    {
      if (visible.contains(t.getId()))
      {
        result.add(t);
      }
    }
    return result;
  }

  public String getTabTabGroupIdStr(String handle, Id tabId)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    // The handle is used only when tabId is null. An unknown handle throws KeyNotFoundException.
    Id id = (tabId != null) ? tabId : loadByNavigationItem(handle).getId();
    List<TabTabGroup> ttgs = TabTabGroupDAO.get().loadByTabId(id);
    if (ttgs == null || ttgs.isEmpty())
    {
      return null;
    }
    // With several memberships, the first in the DAO's order wins.
    return ttgs.get(0).getId().toExternalString();
  }
}
