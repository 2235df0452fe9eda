/*
 * Supplies what an ordered table widget needs to show new-user-template mappings: rows, row ids,
 * header labels and cell text. It is built from an array of mappings and a selector class name,
 * and most choices branch on whether that name equals the group-membership selector's class name.
 * For that selector, rows show the group's display name and domain, and reordering is allowed. For
 * any other selector, the mapped attribute name feeds the header and rows show the raw value. Row
 * ids are mapping values, which the matching controller uses to find the mapping to move or
 * delete.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup;
import com.bridelin.storageServer.api.directoryService.GroupMembershipNewUserTemplateSelector;
import com.bridelin.storageServer.api.directoryService.NewUserTemplateMapping;
import com.bridelin.util.XSSLog;

import java.util.HashMap;

/**
** 
** Reads current LDAP New User Template Mappings data and displays in HTML table
**
**/
public class LdapNewUserTemplateMappingOrderedTableModel implements OrderedTableModel{
    private String m_targetJSP;
    private String m_controllerClassName;
    /**
     * The array is kept as passed and returned as-is by getOrderedObjects, so its order is the
     * display order.
     */
    private NewUserTemplateMapping[] m_mappings;
    private String m_selectedMappingValue;
    private String m_newUserTemplateSelectorClassName;
    /**
     * Stored and returned as the same map reference; no copy is made.
     */
    private HashMap m_extraHiddenItems;
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/LdapNewUserTemplateMappingOrderedTableModel.java#15 $");
    }
    
    public LdapNewUserTemplateMappingOrderedTableModel(
    		String p_newUserTemplateSelectorClassName,
    		NewUserTemplateMapping[] p_mappings, 
    		String p_targetJSP, 
    		String p_controllerClassName, 
    		String p_selectedMappingValue,
    		HashMap p_extraHiddenItems){
    	m_newUserTemplateSelectorClassName = p_newUserTemplateSelectorClassName;
    	m_mappings = p_mappings;
    	m_targetJSP = p_targetJSP;
    	m_controllerClassName = p_controllerClassName;
    	m_selectedMappingValue = p_selectedMappingValue;
    	m_extraHiddenItems = p_extraHiddenItems;
    }
    
    public boolean canChangeOrder(){
    	// Reordering needs the group-membership selector and at least two mappings; with zero or
    	// one row there is nothing to move.
    	return(
    			m_newUserTemplateSelectorClassName.equals(GroupMembershipNewUserTemplateSelector.class.getName()) &&
    			(m_mappings.length>1)
    	);
    }
    
    public Object[] getOrderedObjects(){
    	return m_mappings;
    }
    
    public String[][] getHeaderParams(){
    	// Group-membership tables take no header parameters; otherwise the first row holds the
    	// configured attribute name and the second is left null.
    	if(m_newUserTemplateSelectorClassName.equals(GroupMembershipNewUserTemplateSelector.class.getName())) return null;
    	
    	//for "some other mapping", return the value of the attribute mapped in the heading...
    	String[][] l_returnStrings = new String[2][];
    	l_returnStrings[0] = new String[]{Parameters.getLdapNewUserTemplateSelectorAttribute()};
    	l_returnStrings[1] = null;
    	return l_returnStrings;
    }
    
    public String[] getUntranslatedHeaders(){
    	if(m_newUserTemplateSelectorClassName.equals(GroupMembershipNewUserTemplateSelector.class.getName())){
    		return new String[]{"LABEL_LDAP_USER_TEMPLATE_MAPPING_GROUP_NAME", "LABEL_LDAP_USER_TEMPLATE_MAPPING_TEMPLATE"};
    	}
    	// There are three cases: the group selector gets group-name labels, a non-empty configured
    	// attribute gets the value label, and a null or empty attribute falls back to the generic
    	// value label.
    	if((Parameters.getLdapNewUserTemplateSelectorAttribute()!=null) && !Parameters.getLdapNewUserTemplateSelectorAttribute().equals("")){
    		return new String[]{"LABEL_LDAP_USER_TEMPLATE_MAPPING_VALUE", "LABEL_LDAP_USER_TEMPLATE_MAPPING_TEMPLATE"};
    	}
    	return new String[]{"LABEL_LDAP_USER_TEMPLATE_MAPPING_VALUE_GENERIC", "LABEL_LDAP_USER_TEMPLATE_MAPPING_TEMPLATE"};
    }
    
    public String getTargetJSP(){
        return m_targetJSP;
    }

    public String getAssociatedController() {
        return m_controllerClassName;
    }
    
    public String getRowID(Object l_rowObject) throws Exception{
        if (!(l_rowObject instanceof NewUserTemplateMapping)) throw new Exception("Object l_rowObject not instance of NewUserTemplateMapping");
        NewUserTemplateMapping l_mapping = (NewUserTemplateMapping)l_rowObject;
        // The mapping value is the row id that the controller's moveUp, moveDown and delete
        // compare against.
        return l_mapping.getValue();
    }
    
    public boolean isRowSelected(Object l_rowObject) throws Exception{
        if (!(l_rowObject instanceof NewUserTemplateMapping)) throw new Exception("Object l_rowObject not instance of NewUserTemplateMapping");
        NewUserTemplateMapping l_mapping = (NewUserTemplateMapping)l_rowObject;
        // When no value is selected (null), equals returns false, so no row is marked.
        return l_mapping.getValue().equals(m_selectedMappingValue);
    }
    
    public String[] getTableData(Object l_rowObject) throws Exception{
        if (!(l_rowObject instanceof NewUserTemplateMapping)) throw new InternalException("LdapNewUserTemplateMappingOrderedTableModel:83 - Object l_rowObject not instance of NewUserTemplateMapping");
        
        NewUserTemplateMapping l_mapping = (NewUserTemplateMapping)l_rowObject;
        String l_templateName = "";
        // A mapping whose template is missing shows an empty template cell and logs an info
        // message rather than failing.
        if(l_mapping.getNewUserTemplate()!=null){
        	l_templateName = l_mapping.getNewUserTemplate().getName();
        } else if(XSSLog.m_bInfo) XSSLog.log(36, "LdapNewUserTemplateMappingOrderedTableModel:129", 
	   	            		 "The new user template mapping from the group: " + l_mapping.getValue() + " is to a nonexistant template. " +
	   	            "The new user template may have been renamed or perhaps deleted.  Please delete the mapping."
        );
        
        if(m_newUserTemplateSelectorClassName.equals(GroupMembershipNewUserTemplateSelector.class.getName())){
        	// we need to do a little more work with the groups!
	   	     DirectoryServiceGroup l_group = (DirectoryServiceGroup)PrincipalManager.findGroup(l_mapping.getValue());
	   	     if(l_group==null){
	   	    	 //the group was not found...
	   	    	 if(XSSLog.m_bInfo) XSSLog.log(36, "LdapNewUserTemplateMappingOrderedTableModel:128", 
	   	            		 "The new user template mapping from the group: " + l_mapping.getValue() + " to template " + l_templateName + " is " +
	   	            "not valid, as the group does not exist.  Please delete the mapping."
	   	            );
	   	    	 // An unknown group falls back to the raw stored value, so the row still renders
	   	    	 // and can still be deleted by its id.
	   	    	 return new String[]{
	   	        	     l_mapping.getValue(),
	   	        	     l_templateName
	   	    	 };  //just put down the group name
	   	     }
	   	     // For example, a group shown as "Sales Team" in domain "corp" appears as "Sales Team
	   	     // @ corp".
	   	     return new String[]{
	   	    	 l_group.getDisplayName() + " @ " + l_group.getDomain().getName(),
	   	    	 l_templateName
	   	     };
        } else {
	   	     return new String[]{
	   	        l_mapping.getValue(),
	   	        l_templateName
	   	     };
       }
    }
    
    public HashMap getExtraHiddenItems(){
        return m_extraHiddenItems;
    }
	
}
