/*
 * Drives the group-administration search, where found groups are opened for modification rather
 * than picked for a setting. Every selection-related getter returns null, and isModifyAllowed
 * returns true. Locations come from PrincipalManager, sorted. The title is chosen per page: on the
 * find page it depends on the configured user lifecycle class, and on the list page it depends on
 * the groups passed to setGroups.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.api.DefaultLocationComparator;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.api.Parameters;

import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Widget model for searching the list of existing groups for
 * the purpose of modifying a specified group.
 */
public class FindGroupForModificationModel extends FindGroupModel
{
  public String getCategory()
  {
    return "CATEGORY_PRINCIPAL_MANAGEMENT";
  }

  public String getSubcategory()
  {
    return "";
  }

  public String getItem()
  {
    return "ITEM_GROUP_ADMIN";
  }

  public String getTitle()
  {
    // Find page: "TITLE_GROUPADMIN" only when the lifecycle class is exactly the default one. List
    // page: "TITLE_GROUPADMIN" only when at least one group from setGroups is a GlobalGroup; with
    // no groups set, or none global, the general title is used.
    if (getPageType() == FindGroupModel.FIND_GROUP_PAGE)
    {
      if (isDefaultPrincipalManager())
      {
        return "TITLE_GROUPADMIN";
      }
      else
      {
        return "TITLE_GENERALGROUPADMIN";
      }
    }
    else
    {
      if (anyGlobalGroups())
      {
        return "TITLE_GROUPADMIN";
      }
      else
      {
        return "TITLE_GENERALGROUPADMIN";
      }
    }
  }

  public String getHelpText()
  {
    return "HELP_GROUPADMIN";
  }

  public String getAction()
  {
    return "FindGlobalGroup";
  }

  public String getListGroupsTargetJSP()
  {
    // Returns null along with the choice name, value, button text and hidden parameters, since no
    // single group is chosen and posted.
    return null;
  }

  public String getParamNameForChoice()
  {
    return null;
  }

  public String getParamValueForChoice(Group p_group)
  {
    return null;
  }

  public String getButtonText()
  {
    return null;
  }

  public HashMap getPassedThroughHiddenParams(HttpServletRequest p_req)
  {
    return null;
  }


  public String[] getGroupLocations(HttpServletRequest p_req) throws BridelinException
  {
    String l_locs[] = PrincipalManager.getGroupLocations();
    // Arrays.sort reorders the array from getGroupLocations in place, using
    // DefaultLocationComparator.
    Arrays.sort(l_locs, new DefaultLocationComparator());
    return l_locs;
  }

  public String getDisplayName(Group p_group, HttpServletRequest p_req) throws BridelinException
  {
    return InternalAdminUtil.appendGroupIndicator(p_group, p_req);
  }

  public boolean isModifyAllowed()
  {
    // Found groups may be edited.
    return true;
  }

  /**
   * Determines if the default principal manager implementation is configured as the user lifecycle class.
   */
  private boolean isDefaultPrincipalManager()
  {
    String l_ulc = Parameters.getUserLifecycleClass();
    // Exact, case-sensitive match on the full class name; a subclass or any other name counts as
    // non-default.
    boolean l_isDefaultImpl = l_ulc.equals("com.bridelin.security.DefaultPrincipalManager");
    return l_isDefaultImpl;
  }

   static 
   {
     // Runs once at class load, passing this class's identifier string to ClassVersionCache.
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/FindGroupForModificationModel.java#18 $");
   }
}
