package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.NewUserTemplateSelector;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.util.XSSLog;

/**
* The MappingNewUserTemplateSelector will select a new user template based on specific criteria (domain, department, group membership, etc).
* It contains a list of NewUserTemplateMapping objects, which map a specific criteria (for example: a domain name) to a new user template.  An implementation can choose to base its mappings on a new user's domain and/or department and/or group membership.
* <p>
*
* An implementation can create NewUserTemplateMapping objects and associate them with NewUserTemplate objects that the implementation has already created.  These NewUserTemplateMapping and NewUserTemplate objects can used to create new users.
*/

public abstract class MappingNewUserTemplateSelector extends NewUserTemplateSelector{

    static{ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/MappingNewUserTemplateSelector.java#17 $");}

    /**    
    * Get the list of NewUserTemplate mappings
    */
    public NewUserTemplateMapping []getMappings(Context p_context) throws BridelinException{
        // The cache is filled lazily; setMappings sets it to null so the next call reloads.
        if(m_mappings == null)
            reload(p_context);
        return m_mappings;
    }

    /**    
    * Move a mapping to a new position in the list.  If the new position is at the end of the list, then p_position should be set to l_mappings.length - 1 (where l_mappings is what getMappings returns).
    * @param p_mapping The NewUserTemplateMapping that has a new position in the list
    * @param p_position The new position in the list
    * @param p_context a Context
    */
    public abstract void moveNewUserTemplateMapping(NewUserTemplateMapping p_mapping, int p_position, Context p_context) throws BridelinException;

    /**    
    * Delete a NewUserTemplate mapping from the list.
    */
    public abstract void deleteNewUserTemplateMapping(NewUserTemplateMapping p_mapping, Context p_context) throws BridelinException;

    /**    
    * Add a new value/template pair to the list.
    */
    public abstract NewUserTemplateMapping addNewUserTemplateMapping(String p_value, NewUserTemplate p_template, Context p_context) throws BridelinException;

    /**    
    * Insert a new value/template pair into the list at the specified position.
    */
    public abstract NewUserTemplateMapping insertNewUserTemplateMapping(String p_value, NewUserTemplate p_template, int p_position, Context p_context) throws BridelinException;

    /**
     * Linear search by exact, case-sensitive value; returns the first match in list order or null.
     * Each mapping must have a non-null value.
     */
    protected NewUserTemplateMapping find(String p_value, Context p_context) throws BridelinException{
        if(XSSLog.m_bAdminTrace){XSSLog.log(35, "MappingNewUserTemplateSelector:104", "Finding the new user template mapping whose value = " + p_value);}
        NewUserTemplateMapping []l_mappings = getMappings(p_context);
        for(int i = 0; i < l_mappings.length; i++){
            if(XSSLog.m_bAdminTrace){XSSLog.log(35, "MappingNewUserTemplateSelector:108", "Comparing new user template mapping whose value = " + l_mappings[i].getValue());}
            if(l_mappings[i].getValue().equals(p_value)){ return l_mappings[i]; }
        }
        return null;
    }

    /**
     * Subclasses must fill m_mappings from storage, since getMappings returns it straight after
     * calling this.
     */
    protected abstract void reload(Context p_context) throws BridelinException;

    /**
     * Implementations must persist the given order and clear or refresh m_mappings so the cache
     * does not go stale.
     */
    protected abstract void setMappings(NewUserTemplateMapping []l_newMappingsInOrder, Context p_context) throws BridelinException;
    
    /**
     * Shared per-instance cache of the ordered mappings; null means not yet loaded.
     */
    protected NewUserTemplateMapping []m_mappings = null;
    /**
     * Key used to look up the SQL helper class for mapping storage.
     */
    protected static String m_className = "com.bridelin.storageServer.api.directoryService.MappingNewUserTemplateSelector";
}
