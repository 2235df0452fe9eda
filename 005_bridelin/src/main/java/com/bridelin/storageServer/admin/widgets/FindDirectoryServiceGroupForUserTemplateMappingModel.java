/*
 * Supplies the fixed strings for finding a directory-service group to map to a user template.
 * Unlike the search-restriction finder, the action is the same on both page types and only the
 * help text switches. Two request values are copied into hidden fields so they survive the search
 * and reach the template-choosing page.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.LdapAdminHandler;
import com.bridelin.util.api.ServletUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Widget group to find a directory service group for mapping to user template
 */
public class FindDirectoryServiceGroupForUserTemplateMappingModel extends FindDirectoryServiceGroupModel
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
      return "ITEM_LDAP_ATTRIBUTES";
   }

   public String getTitle() 
   {
      return "TITLE_GROUP_FOR_TEMPLATE_MAPPING";
   }

   public String getHelpText() 
   {
      // Page type 0 (FIND_GROUP_PAGE) shows the find help; any other page type shows the list
      // help.
      if (getPageType() == FindGroupModel.FIND_GROUP_PAGE) return "HELP_GROUP_FOR_TEMPLATE_MAPPING";
      else return "HELP_GROUP_TEMPLATE_MAPPING_LIST";
   }

   public String getAction() 
   {
      // One LDAP action serves both the find page and the list page.
      return LdapAdminHandler.ACTION_FIND_LDAP_GROUP_FOR_TEMPLATE_MAPPING;
   }

   public HashMap getPassedThroughHiddenParams(HttpServletRequest p_req) 
   {
      HashMap l_hashMap = new HashMap();
      // Copies "userattribute" and "selectorclass" from the request, defaulting each to an empty
      // string when absent.
      l_hashMap.put("userattribute", ServletUtil.getStringParameter(p_req, "userattribute", ""));
      l_hashMap.put("selectorclass", ServletUtil.getStringParameter(p_req, "selectorclass", ""));
      return l_hashMap;
   }

   public String getListGroupsTargetJSP() 
   {
      return "xyc_usertemplateMappingChooseTemplateStep.jsp";
   }

   public String getButtonText() 
   {
      return "BUTTON_SELECT_LDAP_GROUP_FOR_MAPPING";
   }

   static 
   {
     // Runs once at class load, passing this class's identifier string to ClassVersionCache.
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/FindDirectoryServiceGroupForUserTemplateMappingModel.java#14 $");
   }
}
