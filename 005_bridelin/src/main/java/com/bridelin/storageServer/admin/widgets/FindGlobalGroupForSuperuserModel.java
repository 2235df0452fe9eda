/*
 * Supplies the fixed strings for picking the superuser group on the security-parameters page. It
 * searches every group location from PrincipalManager, sorted, and posts the chosen group's
 * principal ID as "superuserGroup" to securityparams.jsp. The page type from FindGroupModel picks
 * both help text and action, so the find page searches and the list page sets the group. No hidden
 * parameters are carried, and listed groups cannot be modified.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.api.DefaultLocationComparator;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.InternalAdminUtil;

import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Widget group to find a group for setting the superuser group
 */
public class FindGlobalGroupForSuperuserModel extends FindGroupModel
{

  public FindGlobalGroupForSuperuserModel()
  {
  }

   public String getCategory() 
   {
      return "CATEGORY_SITE_MANAGEMENT";
   }

   public String getSubcategory() 
   {
      return "SUBCATEGORY_SECURITY";
   }
   
   public String getItem() 
   {
      return "ITEM_SECURITY_PARAMETERS_POLICIES";
  }

   public String getTitle() 
   {
      return "TITLE_GROUP_FIND_SUPERUSER_GROUP";
   }

   public String getHelpText() 
   {
      // Page type 0 (FIND_GROUP_PAGE) gets the find help; any other value gets the pick help.
      if (getPageType() == FindGroupModel.FIND_GROUP_PAGE)
         return "HELP_FIND_GROUP_FOR_SUPERUSER";
      else
         return "HELP_GROUP_PICK_SUPERUSER_GROUP";
   }

   public String getAction() 
   {
      // The find page posts a search action; the list page posts the action that stores the chosen
      // group.
      if (getPageType() == FindGroupModel.FIND_GROUP_PAGE)
         return "FindGlobalGroupForSuperuser";
      else
         return "SetSuperuserGroup";
   }

  public HashMap getPassedThroughHiddenParams(HttpServletRequest p_req) 
  {
    // Returns null rather than an empty map.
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

  /**
   * @see FindGroupModel#getListGroupsTargetJSP() 
   */
  public String getListGroupsTargetJSP() 
  {
    return "securityparams.jsp";
  }

  public String getParamNameForChoice() 
  {
    return "superuserGroup";
  }

  public String getParamValueForChoice(Group p_group) throws BridelinException
  {
    // The principal ID is the value posted under "superuserGroup".
    return p_group.getPrincipalID();
  }

  public String getDisplayName(Group p_group, HttpServletRequest p_req) throws BridelinException
  {
    // The display name is built by appendGroupIndicator from the group and the request.
    return InternalAdminUtil.appendGroupIndicator(p_group, p_req);
  }

  public String getButtonText() 
  {
    return "BUTTON_SELECT_SUPERUSER_GROUP";
  }

  /**
   * @see FindGroupModel#isModifyAllowed()
   */
  public boolean isModifyAllowed()
  {
    // The list offers selection only, not editing.
    return false;
  }
  
   static 
   {
     // Runs once at class load, passing this class's identifier string to ClassVersionCache.
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/FindGlobalGroupForSuperuserModel.java#18 $");
   }
}
