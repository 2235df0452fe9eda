/*
 * Supplies the fixed strings for picking one user as the new owner of a directory template. The
 * chosen user's principal ID is posted as "principalid" to directorytemplate_props.jsp. Hidden
 * parameters carry the template form's state through the search, so the properties page can be
 * rebuilt afterwards.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.api.ServletUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Widget group to find a user for selecting new directory template owner
 */
public class FindUserForDirectoryTemplateOwnerModel extends FindUserModel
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
      return "ITEM_NEW_USER_TEMPLATES";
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
      return "principalid";
   }

   public String getParamValueForChoice(UserBase p_user) 
   {
      // The principal ID is the value posted under "principalid".
      return p_user.getPrincipalID();
   }
   
 
   public String getButtonText() 
   {
      return "SELECT_USER_FOR_DIRECTORY_TEMPLATE_OWNER";
   }

   public boolean selectMultiple() 
   {
      // Only one owner may be chosen.
      return false;
   }

   public String getListUsersTargetJSP() 
   {
      return "directorytemplate_props.jsp";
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
     // "isroot" defaults to "false"; the other template fields default to an empty string.
     l_hashMap.put("isroot", ServletUtil.getStringParameter(p_req, "isroot", "false"));
     l_hashMap.put("newUserTemplate", ServletUtil.getStringParameter(p_req, "newUserTemplate", ""));
     l_hashMap.put("dirCfgName", ServletUtil.getStringParameter(p_req, "dirCfgName", ""));
     l_hashMap.put("dirCfgPath", ServletUtil.getStringParameter(p_req, "dirCfgPath", ""));
     // A controller value already in the request is kept; only when it is absent does the
     // DirectoryTemplatePropertiesController class name take its place.
     l_hashMap.put(AdminUIController.CONTROLLER_PARAMETER, ServletUtil.getStringParameter(p_req, AdminUIController.CONTROLLER_PARAMETER, "com.bridelin.storageServer.admin.widgets.DirectoryTemplatePropertiesController"));
     return l_hashMap;
   }
   
   
   static 
   {
     // Runs once at class load, passing this class's identifier string to ClassVersionCache.
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/FindUserForDirectoryTemplateOwnerModel.java#16 $");
   }
}
