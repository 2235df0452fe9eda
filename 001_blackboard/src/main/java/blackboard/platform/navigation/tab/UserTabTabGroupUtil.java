package blackboard.platform.navigation.tab;

import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.platform.session.ScopeNotSupportedException;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;

/**
 * This class provides methods for managing set and get operations on the user tab-tabgroup combination
 *
 */
public class UserTabTabGroupUtil
{
  /** Key prefix that is used for getting and setting the user data values */
  public static final String TAB_TAB_GROUP_FOR_TAB_GRP = "tab_tab_group_for";

  /**
   * This method will use UserDataService to store the current active tab-tabgroup detail of user for this
   * tabGroupId.
   *
   * @param tabGroupId tabgroup id
   * @param tabTabGroupId id of TabTabGroup
   */
  public static void setTabTabGroupForTabGroup(Id tabGroupId, Id tabTabGroupId)
  {
    try
    {
      // The id must be a PkId; any other Id type throws ClassCastException, which is rethrown as
      // PersistenceRuntimeException.
      long tabTabGrpId = ((PkId) tabTabGroupId).getKey();

      UserDataService userDataService = UserDataServiceFactory.getInstance();

      // The key is the prefix with the group's external id appended, so each tab group keeps its
      // own active tab tab group.
      String key = TAB_TAB_GROUP_FOR_TAB_GRP + tabGroupId.getExternalString();

      userDataService.setLong(key, tabTabGrpId, UserDataService.Scope.TEMPORARY);
    }
    catch (ScopeNotSupportedException ex)
    {
    }
    catch (Exception pe)
    {
      throw new PersistenceRuntimeException(pe);
    }
  }

  /**
   * This method will be used to fetch the active tabTabGroup for a specific tabgroup for the particular
   * user from the temporary user data
   *
   * @param tabGroupId the id of the tab group for which we have to fetch TabTabGroups.
   * @return the id of the active tabTabGrp, or -1 if none is stored
   */
  public static long getTabTabGroupForTabGroup(Id tabGroupId)
  {
    // -1 is returned when no value is stored for this tab group.
    long tabTabGroupId = -1;
    try
    {
      UserDataService userDataService = UserDataServiceFactory.getInstance();
      String key = TAB_TAB_GROUP_FOR_TAB_GRP + tabGroupId.getExternalString();

      tabTabGroupId = userDataService.getLong(key, UserDataService.Scope.TEMPORARY, tabTabGroupId);
    }
    catch (Exception pe)
    {
      throw new PersistenceRuntimeException(pe);
    }
    return tabTabGroupId;
  }
}
