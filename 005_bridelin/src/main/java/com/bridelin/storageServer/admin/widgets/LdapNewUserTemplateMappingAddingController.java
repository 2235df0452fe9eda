/*
 * Adds one value-to-template mapping to the configured new-user-template selector from an admin
 * form post. handle first lets the parent controller save the selector class and the user
 * attribute, then checks the posted value and template name and stores the mapping. Each step
 * opens its own admin context, and the first commits before the second starts, so a rejected
 * mapping leaves the saved settings in place. Bad input surfaces as AdminInputException, and other
 * Bridelin errors become InternalException.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.NewUserTemplateSelector;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup;
import com.bridelin.storageServer.api.directoryService.GroupMembershipNewUserTemplateSelector;
import com.bridelin.storageServer.api.directoryService.MappingNewUserTemplateSelector;
import com.bridelin.storageServer.api.directoryService.NewUserTemplateMapping;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.util.api.ServletUtil;

import javax.servlet.http.HttpServletRequest;

/**
** 
** Adds a new user template mapping into the NewUserTemplateMappings table 
**
**/
public class LdapNewUserTemplateMappingAddingController extends LdapNewUserTemplateMappingController {

    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/LdapNewUserTemplateMappingAddingController.java#15 $");
    }
    
    public void handle(HttpServletRequest p_req) throws AdminInputException, InternalException{
    	super.handle(p_req);
    	addNewUserTemplateMapping(p_req);
    }
    
    private static void addNewUserTemplateMapping(HttpServletRequest p_req) throws AdminInputException, InternalException{
    	try{
        	Context l_context = null;
        	try{
        		// The context comes from the client's remote address; if this call throws,
        		// l_context stays null and the finally block has nothing to roll back.
        		l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
        		
        		String l_value = ServletUtil.getStringParameter(p_req, "new_mapping_value", "");
        		// The cast throws ClassCastException unless the configured selector supports
        		// mappings; a group-membership selector also requires the value to name an
        		// existing directory service group.
        		MappingNewUserTemplateSelector l_manager = (MappingNewUserTemplateSelector)NewUserTemplateSelector.getInstance();
        		if(l_manager instanceof GroupMembershipNewUserTemplateSelector){
        			//need to first check that the group exists...
        			Group l_group = PrincipalManager.findGroup(l_value);
        			// A group that is found by name but is not a directory service group is
        			// rejected the same way as a missing one.
        			if((l_group==null) || !(l_group instanceof DirectoryServiceGroup)){
        				throw new AdminInputException("LdapNewUserTemplateMappingAddingController:87","MSG_LDAP_GROUP_DOES_NOT_EXIST", new String[]{l_value}, l_context);
        			}
        		}
        		String l_templateName = ServletUtil.getStringParameter(p_req, "new_mapping_template", "");
        		
        		// A missing form field reads as the empty default and is rejected here.
        		if(l_value.equals("")) throw new AdminInputException("LdapNewUserTemplateMappingAddingController:91","MSG_NO_LDAP_VALUE_ENTERED", l_context);
        		NewUserTemplateMapping[] l_mappings = l_manager.getMappings(l_context);
        		// The duplicate check uses exact, case-sensitive String.equals: with "Sales"
        		// already mapped, "Sales" is rejected but "sales" passes.
        		for(int i=0; i<l_mappings.length; i++){
        			if(l_mappings[i].getValue().equals(l_value)){
        				throw new AdminInputException("LdapNewUserTemplateMappingAddingController:97","MSG_LDAP_VALUE_ALREADY_MAPPED", new String[]{l_value}, l_context);
        			}
        		}
        		NewUserTemplate l_template = NewUserTemplate.find(l_templateName, l_context);
        		l_manager.addNewUserTemplateMapping(l_value, l_template, l_context);
        		
	            l_context.commitContext();
	            // Clearing the reference after commit keeps the finally block from rolling back;
	            // any exception before this leaves it set and triggers rollbackContext.
	            l_context = null;
        	} finally{
    			if(null!=l_context){
    				l_context.rollbackContext();  //rollback if there are any exceptions
    			}
    		}
    	} catch (AdminInputException l_aie) {
            throw l_aie;
        } catch (InternalException l_ie) {
            throw l_ie;
		} catch(BridelinException l_ex){
            // Input and internal errors pass through unchanged; any other BridelinException is
            // wrapped with this location tag.
            throw new InternalException("LdapNewUserTemplateMappingAddingController:115",l_ex);
		}
    }
    
} // End LdapNewUserTemplateMappingAddingController.java
