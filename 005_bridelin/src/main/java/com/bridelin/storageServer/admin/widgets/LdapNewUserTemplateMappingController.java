/*
 * Saves the LDAP new-user-template selector class name and user attribute name, posted from an
 * admin form, as global parameters. setClassAndAttribute compares each posted value with the value
 * Parameters currently returns and writes only the ones that differ. The writes share one admin
 * context, which is committed at the end or rolled back on any exception. The method is public and
 * static, so the adding and ordered-table controllers run the same save.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.api.ServletUtil;

import javax.servlet.http.HttpServletRequest;

/**
** 
** Setup and Save LDAP New User Template Mapping Attribute Values
** 
**
**/

public class LdapNewUserTemplateMappingController extends AdminUIController {

    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/LdapNewUserTemplateMappingController.java#15 $");
    }

    public void handle(HttpServletRequest p_req) throws AdminInputException, InternalException {
        setClassAndAttribute(p_req);
    }
    
    public static void setClassAndAttribute(HttpServletRequest p_req) throws AdminInputException, InternalException{
        try{
			Context l_context = null;
	    	try {
        		l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
		        // Get data from form
	        	String l_managerClass = ServletUtil.getStringParameter(p_req, "selectorclass", "");
	        	String l_userAttribute = ServletUtil.getStringParameter(p_req, "userattribute", "");
		        // only store the parameters that changed
	        	if(!l_managerClass.equals(Parameters.getLdapNewUserTemplateSelectorClass())){
	        		Parameter l_classParam = Parameters.getGlobalParameter(Parameters.LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS);
	        		l_classParam.setParameterValue(l_managerClass, l_context);
	        	}
	        	if(!l_userAttribute.equals(Parameters.getLdapNewUserTemplateSelectorAttribute())){
	        		Parameter l_attrParam = Parameters.getGlobalParameter(Parameters.LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE);
	        		l_attrParam.setParameterValue(l_userAttribute, l_context);
	        	}
	
				l_context.commitContext();
				// Nulling the reference after commit keeps the finally block from rolling back a
				// context that has already been committed.
				l_context = null;
	    	} finally{
    			if(null!=l_context){
    				l_context.rollbackContext();  //rollback if there are any exceptions
    			}
    		}
        } catch (InternalException l_ie) {
            throw l_ie;
        } catch (AdminInputException l_aie) {
            throw l_aie;
		} catch(BridelinException l_xe){
            throw new InternalException("LdapNewUserTemplateMappingController:74",l_xe);
		}
    }

    public void postMessages(HttpServletRequest p_req){
        // The same success message is posted whatever happened, even when neither parameter
        // differed.
        postSuccess(InternalAdminUtil.translateAdminString(p_req, "LDAP_SUCCESS_MOD_ATTRIBUTE_NAMES"), p_req);
    }
    
}
