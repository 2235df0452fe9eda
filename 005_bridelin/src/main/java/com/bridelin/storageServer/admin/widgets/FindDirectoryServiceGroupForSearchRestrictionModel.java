/*
 * Supplies the fixed strings a group-finder page uses when an administrator picks a
 * directory-service group for the search-restriction setting. Only help text and action depend on
 * the page type held in FindGroupModel. The chosen group is submitted under its own parameter
 * name, and one hidden parameter routes the post to LdapSearchSettingsController.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.LdapAdminHandler;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Widget group to find a directory service group for setting the search restriction setting
 */
public class FindDirectoryServiceGroupForSearchRestrictionModel extends FindDirectoryServiceGroupModel
{
   public String getCategory() 
   {
      return "CATEGORY_SITE_MANAGEMENT";
   }

   public String getSubcategory() 
   {
      return "SUBCATEGORY_USERMODEL";
   }

   public String getItem() 
   {
      return "ITEM_LDAP_SEARCH_SETTINGS";
   }

   public String getTitle() 
   {
      return "TITLE_GROUP_SEARCH_RESTRICTION_FIND";
   }

   public String getHelpText() 
   {
      // Page type 0 (FIND_GROUP_PAGE, the default) gets the find help; any other value, such as
      // LIST_GROUPS_PAGE, gets the select help.
      if (getPageType() == FindGroupModel.FIND_GROUP_PAGE) return "HELP_GROUP_SEARCH_RESTRICTION_FIND";
      else return "HELP_GROUP_SEARCH_RESTRICTION_SELECT";
   }

   public String getAction() 
   {
      // The find page posts the LDAP find action; the list page posts "FromFindUser".
      if (getPageType() == FindGroupModel.FIND_GROUP_PAGE) return LdapAdminHandler.ACTION_FIND_LDAP_GROUP_FOR_SEARCH_RESTRICTION;
      else return "FromFindUser";   
   }

   public HashMap getPassedThroughHiddenParams(HttpServletRequest p_req) 
   {
      // A new map on each call holding one entry, the controller parameter set to
      // LdapSearchSettingsController's class name; the request is not read.
      HashMap l_extraParams = new HashMap();
      l_extraParams.put(AdminUIController.CONTROLLER_PARAMETER, LdapSearchSettingsController.class.getName());
      return l_extraParams;
   }

   public String getButtonText() 
   {
      return "BUTTON_SELECT_SEARCH_RESTRICTION_GROUP";
   }

   public String getListGroupsTargetJSP() 
   {
      return "xyc_searchConfig.jsp";
   }

   public String getParamNameForChoice() 
   {
      // Replaces the inherited "groupID" name, so the chosen group's principal ID is posted under
      // this name.
      return "WebuiRestrictSearchGroup";
   }

   static 
   {
     // Runs once at class load, passing this class's identifier string to ClassVersionCache.
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/FindDirectoryServiceGroupForSearchRestrictionModel.java#13 $");
   }
}
