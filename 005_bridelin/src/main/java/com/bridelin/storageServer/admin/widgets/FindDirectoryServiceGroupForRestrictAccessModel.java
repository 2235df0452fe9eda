/*
 * Model for the find-group page used to choose the restrict-access group. It returns fixed
 * resource keys for the category, title and button. Help text and form action depend on the page
 * type: 0 is the find page, and any other value is the group list.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.LdapAdminHandler;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class FindDirectoryServiceGroupForRestrictAccessModel extends FindDirectoryServiceGroupModel {
	
	public String getCategory() { return "CATEGORY_SITE_MANAGEMENT"; }
	public String getSubcategory() { return "SUBCATEGORY_USERMODEL"; }
	public String getItem() { return "ITEM_LDAP_ATTRIBUTES"; }
	public String getTitle() { return "TITLE_GROUP_RESTRICT_ACCESS_FIND"; }
	public String getHelpText() { 
		// page type 0 is the find page
		if (getPageType()==0) {
			return "HELP_GROUP_RESTRICT_ACCESS_FIND";
		} else {
			return "HELP_GROUP_RESTRICT_ACCESS_LIST";
		}
	}
	public String getAction() {
		if (getPageType()==0) {
			return LdapAdminHandler.ACTION_FIND_LDAP_GROUP_FOR_RESTRICT_ACCESS;
		} else {
			return LdapAdminHandler.ACTION_SET_RESTRICT_ACCESS_GROUP;
		}
	}
	/**
	 * No hidden request parameters are carried over to the next page.
	 */
	public HashMap getPassedThroughHiddenParams(HttpServletRequest p_req) { return null; }
	public String getListGroupsTargetJSP() { return "xyc_usergroupConfig.jsp"; }
	public String getButtonText() { return "BUTTON_SELECT_LDAP_GROUP_RESTRICT_ACCESS"; }

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/FindDirectoryServiceGroupForRestrictAccessModel.java#13 $"); }

}
