/*
 * Supplies the fixed strings for picking users while creating a global group or adding members to
 * one. Several users may be selected, each posted by principal ID as "includeuser" to
 * creategroup.jsp. The group's name, server and description pass through the search as hidden
 * fields.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.api.ServletUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Widget group to find a user for creating or adding member to global group
 */
public class FindUserForGlobalGroupModel extends FindUserModel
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
      return "ITEM_ADD_GROUP";
   }

   public String getTitle() 
   {
      return "TITLE_USERADMIN";
   }

   public String getHelpText() 
   {
      return "HELP_USERADMIN";
   }

   public String getAction() 
   {
      return "FindUser";
   }

   public String getParamNameForChoice() 
   {
      return "includeuser";
   }

   public String getParamValueForChoice(UserBase p_user) 
   {
      // The principal ID is the value posted under "includeuser".
      return p_user.getPrincipalID();
   }

   public String getButtonText() 
   {
      return "SELECT_USERS_FOR_GLOBAL_GROUP_MEMBER";
   }

   public boolean selectMultiple() 
   {
      // Several users may be chosen at once.
      return true;
   }

   public String getListUsersTargetJSP() 
   {
      return "creategroup.jsp";
   }

   public String getDisplayName(UserBase p_user) throws BridelinException
   {
      String l_return = p_user.getDisplayName();
      // A null display name becomes an empty string.
      if (l_return == null) l_return = "";
      return l_return;
   }

   public String getUsername(UserBase p_user) throws BridelinException
   {
      // The username shown is the user's ID.
      return p_user.getID();
   }

   public HashMap getPassedThroughHiddenParams(HttpServletRequest p_req) 
   {
     HashMap l_hashMap = new HashMap();
     // Defaults are null here, so a missing request parameter puts a null value into the map.
     l_hashMap.put("groupname", ServletUtil.getStringParameter(p_req, "groupname", null));
     l_hashMap.put("groupvserver", ServletUtil.getStringParameter(p_req, "groupvserver", null));
     l_hashMap.put("description", ServletUtil.getStringParameter(p_req, "description", null));
     return l_hashMap;
   }
   
   
   static 
   {
     // Runs once at class load, passing this class's identifier string to ClassVersionCache.
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/FindUserForGlobalGroupModel.java#14 $");
   }
}
