/*
 * Applies move-up, move-down and delete actions to the table of new-user-template mappings,
 * finding the target row by its mapping value, which is the row id that
 * LdapNewUserTemplateMappingOrderedTableModel produces. Each action re-reads the mappings from the
 * configured selector with the caller's context, acts on the first match and records a message key
 * saying whether anything changed. postMessages later translates that key for the response. These
 * methods neither commit nor roll back the context they are given.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.NewUserTemplateSelector;
import com.bridelin.storageServer.api.directoryService.MappingNewUserTemplateSelector;
import com.bridelin.storageServer.api.directoryService.NewUserTemplateMapping;
import com.bridelin.util.XSSLog;

import javax.servlet.http.HttpServletRequest;

/**
** 
** Change order, delete New User Template Mappings
** 
** 
**/
public class LdapNewUserTemplateMappingOrderedTableController extends OrderedTableController {
	
    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/LdapNewUserTemplateMappingOrderedTableController.java#16 $");
    }

    /**
    ** the untranslated message of the last operation; it is translated only once, in postMessages
    **/
    private static String m_untranslatedMessage = "";
    
    public void moveUp(String p_id, Context p_context) throws InternalException{
    	try{
        	// The trace-flag guard means the log string is only built when admin tracing is on.
        	if(XSSLog.m_bAdminTrace) XSSLog.log(35, "LdapNewUserTemplateMappingOrderedTableController:63", "Moving " + p_id + " up.");
        	MappingNewUserTemplateSelector l_selector = (MappingNewUserTemplateSelector)NewUserTemplateSelector.getInstance();
        	NewUserTemplateMapping[] l_mappings = l_selector.getMappings(p_context);
        	// Starting at index 1 means the first mapping can never move up: with [A, B, C],
        	// moveUp("B") moves B to index 0, while moveUp("A") matches nothing and reports
        	// unchanged.
        	for(int i=1; i<l_mappings.length; i++){
        		if(l_mappings[i].getValue().equals(p_id)){
        			l_selector.moveNewUserTemplateMapping(l_mappings[i], i-1, p_context);
        			m_untranslatedMessage = "USERTEMPLATE_MAPPINGS_REORDERED"; //only set here if we move mapping
        			return;
        		}
        	}
        	m_untranslatedMessage = "USERTEMPLATE_MAPPINGS_UNCHANGED";  //if the above for loop hasn't returned already, then we haven't changed anything!
    	} catch(InternalException l_ie){
    	    throw l_ie;
    	} catch(BridelinException l_ex){
			throw new InternalException("LdapNewUserTemplateMappingOrderedTableController:97",l_ex);
    	}
    }
    
    public void moveDown(String p_id, Context p_context) throws InternalException{
    	try{
    		if(XSSLog.m_bAdminTrace) XSSLog.log(35, "LdapNewUserTemplateMappingOrderedTableController:83", "Moving " + p_id + " down.");
    		MappingNewUserTemplateSelector l_selector = (MappingNewUserTemplateSelector)NewUserTemplateSelector.getInstance();
    		NewUserTemplateMapping[] l_mappings = l_selector.getMappings(p_context);
    		// Stopping before the last index means the last mapping can't move down: with [A, B,
    		// C], moveDown("B") moves B to index 2, while moveDown("C") reports unchanged.
    		for(int i=0; i<l_mappings.length-1; i++){
    			if(l_mappings[i].getValue().equals(p_id)){
    				l_selector.moveNewUserTemplateMapping(l_mappings[i], i+1, p_context);
    				m_untranslatedMessage = "USERTEMPLATE_MAPPINGS_REORDERED";  //only set here if we move mapping
    				return;
    			}
    		}
        	m_untranslatedMessage = "USERTEMPLATE_MAPPINGS_UNCHANGED";  //if the above for loop hasn't returned already, then we haven't changed anything!
    	} catch(InternalException l_ie){
    	    throw l_ie;
    	} catch(BridelinException l_ex){
			throw new InternalException("LdapNewUserTemplateMappingOrderedTableController:124",l_ex);
    	}
    }
    
    public void delete(String p_id, Context p_context) throws InternalException{
    	try{
        	if(XSSLog.m_bAdminTrace) XSSLog.log(35, "LdapNewUserTemplateMappingOrderedTableController:105", "Deleting " + p_id);
        	MappingNewUserTemplateSelector l_selector = (MappingNewUserTemplateSelector)NewUserTemplateSelector.getInstance();
        	NewUserTemplateMapping[] l_mappings = l_selector.getMappings(p_context);
        	// Only the first mapping whose value matches is deleted; an unknown id or an empty
        	// list changes nothing and reports unchanged.
        	for(int i=0; i<l_mappings.length; i++){
        		if(l_mappings[i].getValue().equals(p_id)){
        			l_selector.deleteNewUserTemplateMapping(l_mappings[i], p_context);
        			m_untranslatedMessage = "USERTEMPLATE_MAPPING_DELETED"; //only set here if we delete it 
        			return;
        		}
        	}
        	m_untranslatedMessage = "USERTEMPLATE_MAPPINGS_UNCHANGED";  //if the above for loop hasn't returned already, then we haven't changed anything!
    	} catch(InternalException l_ie){
    	    throw l_ie;
    	} catch(BridelinException l_ex){
			throw new InternalException("LdapNewUserTemplateMappingOrderedTableController:145",l_ex);
    	}
    	
    }
    
    public void preHandlingCode(HttpServletRequest p_req) throws AdminInputException, InternalException{
    	// Saves the posted selector class and attribute through the shared static method, in its
    	// own context that commits apart from the one passed to the move and delete methods.
    	LdapNewUserTemplateMappingController.setClassAndAttribute(p_req);
    }
    
    public void postMessages(HttpServletRequest p_req){
    	// Translates whichever key the latest action stored; if no action has run, the empty key
    	// is translated.
    	postSuccess(InternalAdminUtil.translateAdminString(p_req, m_untranslatedMessage), p_req);
    }
}
