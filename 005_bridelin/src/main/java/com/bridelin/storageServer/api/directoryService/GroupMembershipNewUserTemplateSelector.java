package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.directoryService.sql.MappingNewUserTemplateSelectorSql;
import com.bridelin.util.XSSLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
* The GroupMembershipNewUserTemplateSelector will select a new user template based on the new user's group membership.
* It contains a list of GroupMembershipNewUserTemplateMapping objects, which map a group name to a specific new user template.
* A user's group membership will be examined to find the first group name that matches value in the GroupMembershipNewUserTemplateMapping objects.  If we can't find a matching group name, then we'll return the default new user template.  If we can find a matching group name, then we'll return its corresponding new user template.
* <p>
*
* An implementation can create GroupMembershipNewUserTemplateMapping objects and associate them with NewUserTemplate objects that the implementation has already created.  These GroupMembershipNewUserTemplateMapping and NewUserTemplate objects can used to create new users.
*/


public class GroupMembershipNewUserTemplateSelector extends MappingNewUserTemplateSelector{

    static{ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/GroupMembershipNewUserTemplateSelector.java#24 $");}

    /**    
    * Create and persist a new group mapping at the given position.
    */
    public NewUserTemplateMapping insertNewUserTemplateMapping(String p_value, NewUserTemplate p_template, int p_position, Context p_context) throws BridelinException {
        // The cast needs the cached array to be a GroupMembershipNewUserTemplateMapping[];
        // internalLoadMappings always builds one of that runtime type.
        GroupMembershipNewUserTemplateMapping []l_oldMappings = (GroupMembershipNewUserTemplateMapping []) getMappings(p_context);
        // Position equal to the length is allowed and appends; addNewUserTemplateMapping relies on
        // this. With three mappings, positions 0 to 3 are accepted.
        if(p_position > l_oldMappings.length)
            throw new StorageServerException("GroupMembershipNewUserTemplateSelector:98 - Unable to insert a new mapping after the end of the list.", p_context);
        if(p_position < 0)
            throw new StorageServerException("GroupMembershipNewUserTemplateSelector:101 - Unable to insert a new mapping into a position before the start of the list.", p_context);
        // The id is drawn before the insert is stored, so a later failure consumes a sequence
        // value without leaving a row.
        int l_id = SequenceGenerator.getNextval("xy_ldap_user_templates");
        List<NewUserTemplateMapping> l_mappingList = new ArrayList<NewUserTemplateMapping>(Arrays.asList(getMappings(p_context)));
        // The group name is stored as its internal principal id in the pool named here;
        // internalLoadMappings turns it back into a name through the same pool.
        int l_internalValue = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_value, p_context);
        GroupMembershipNewUserTemplateMapping l_mapping = new GroupMembershipNewUserTemplateMapping(p_value, l_internalValue, p_template, l_id);
        // ArrayList.add shifts the mapping at p_position and everything after it one place toward
        // the end.
        l_mappingList.add(p_position, l_mapping);
        // The target array is sized to the new length so toArray fills it rather than allocating
        // an Object-typed one, which keeps the cast and the type check in setMappings valid.
        setMappings(l_mappingList.toArray(new GroupMembershipNewUserTemplateMapping[l_oldMappings.length + 1]), p_context);
        return l_mapping;
    }

    /**    
    * Create and persist a new group mapping.
    */
    public NewUserTemplateMapping addNewUserTemplateMapping(String p_value, NewUserTemplate p_template, Context p_context) throws BridelinException {
        // Passing the current length inserts at the end, which the range check accepts.
        return insertNewUserTemplateMapping(p_value, p_template, getMappings(p_context).length, p_context);
    }

    /**    
    * Move a new group mapping to a new position in the list.  If the new position is at the end of the list, then p_position should be set to l_mappings.length - 1 (where l_mappings is what getMappings returns).
    * @param p_mapping The GroupMembershipNewUserTemplateMapping that has a new position in the list
    * @param p_position The new position in the list
    * @param p_context A context
    */
    public void moveNewUserTemplateMapping(NewUserTemplateMapping p_mapping, int p_position, Context p_context) throws BridelinException {
        // Rejects any other mapping type before it can be put into the group list.
        ensureGroupMembershipNewUserTemplateMapping(p_mapping);
        GroupMembershipNewUserTemplateMapping []l_mappings = (GroupMembershipNewUserTemplateMapping []) getMappings(p_context);
        // p_position is not range checked, so a value outside 0 to length - 1 throws
        // ArrayIndexOutOfBoundsException here.
        if(!l_mappings[p_position].equals(p_mapping)){  // if the mapping is already in the correct position, we won't bother to move it!
            List<NewUserTemplateMapping> l_mappingList = new ArrayList<NewUserTemplateMapping>(Arrays.asList(l_mappings));
            // remove relies on equals; it drops the first matching entry, so the list keeps its
            // length and the array below is sized to the old length.
            l_mappingList.remove(p_mapping);
            l_mappingList.add(p_position, p_mapping);
            setMappings(l_mappingList.toArray(new GroupMembershipNewUserTemplateMapping[l_mappings.length]), p_context);
        }
    }

    /**    
    * Delete a new group mapping.
    */
    public void deleteNewUserTemplateMapping(NewUserTemplateMapping p_mapping, Context p_context) throws BridelinException {
        ensureGroupMembershipNewUserTemplateMapping(p_mapping);
        GroupMembershipNewUserTemplateMapping []l_mappings = (GroupMembershipNewUserTemplateMapping []) getMappings(p_context);
        // The stored list is rewritten in full without the given mapping.
        setMappings(ArrayUtil.remove(l_mappings, p_mapping), p_context);
    }

    /**    
    * Find the new user template based on the new user's group membership.
    */
    public NewUserTemplate getSelectedNewUserTemplate(UserBase p_user, Context p_context) throws BridelinException {
        // Only directory service users carry group membership here; every other user gets the
        // default template.
        if(p_user instanceof com.bridelin.storageServer.api.directoryService.DirectoryServiceUser){
            String []l_groups = PrincipalManager.getGroupMembership(p_user);
            NewUserTemplateMapping []l_mappings = getMappings(p_context);
            // Mapping order, not group order, decides the winner: the first mapping that matches
            // any of the user's groups is used.
            for(int i = 0; i < l_mappings.length; i++){
                for(int j = 0; j < l_groups.length; j++){
                    if(XSSLog.m_bAdminTrace){XSSLog.log(35, "GroupMembershipNewUserTemplateSelector:37", "Checking if " + l_mappings[i].getValue() + " equals " + l_groups[j]);}
                    if (l_mappings[i].getValue().equals(l_groups[j])){
                        NewUserTemplate l_mappedTemplate = l_mappings[i].getNewUserTemplate();
                        // A mapping whose template could not be found on load still matches, but
                        // falls back to the default template instead of returning null.
                        if(l_mappedTemplate == null){
                            if(XSSLog.m_bInfo){XSSLog.log(36, "GroupMembershipNewUserTemplateSelector:172",  "Unable to find the NewUserTemplate that " + l_groups[j] + " is mapped to.  Fix your new user template mappings as soon as possible.");}
                            return NewUserTemplate.getDefaultTemplate(p_context);
                        }
                        return l_mappedTemplate;
                    }
                }
            }
        }
        return NewUserTemplate.getDefaultTemplate(p_context);
    }

    /**    
    * Find mapping by group name.  This method creates its own administration context.
    */
    public GroupMembershipNewUserTemplateMapping findMapping(String p_value) throws BridelinException {
        Context l_context = null;
        try{
            // The admin context is used only for reading, so it is always rolled back, including
            // when the lookup throws.
            l_context = AdminUtil.getContextForAdmin("127.0.0.1");
            return findMapping(p_value, l_context);
        }
        finally{
            if(l_context != null) l_context.rollbackContext();
        }
    }

    /**    
    * Find mapping by group name.
    */
    public GroupMembershipNewUserTemplateMapping findMapping(String p_value, Context p_context) throws BridelinException {
        NewUserTemplateMapping l_mapping = find(p_value, p_context);
        // find returns null when no mapping has that value, and null fails this check, so a
        // missing group raises InternalException instead of returning null.
        ensureGroupMembershipNewUserTemplateMapping(l_mapping);
        return (GroupMembershipNewUserTemplateMapping) l_mapping;
    }

    protected void reload(Context p_context) throws BridelinException {
        // Replaces the cache with a fresh read from the database for the group mapping type.
        m_mappings = internalLoadMappings(p_context);
    }

    protected void setMappings(NewUserTemplateMapping []l_newMappingsInOrder, Context p_context) throws BridelinException{
        // Arrays of any other runtime type are not written, but the cache is still cleared below.
        if(l_newMappingsInOrder instanceof GroupMembershipNewUserTemplateMapping[])
            internalSetMappings((GroupMembershipNewUserTemplateMapping []) l_newMappingsInOrder, p_context);
        // Clearing the cache makes the next getMappings reload from the database, so the cached
        // order always matches what was stored.
        m_mappings = null;
    }

    /**    
    * Ensure mapping is a GroupMembershipNewUserTemplateMapping object
    */
    private void ensureGroupMembershipNewUserTemplateMapping(NewUserTemplateMapping l_mapping) throws InternalException{
        if(!(l_mapping instanceof GroupMembershipNewUserTemplateMapping))
            throw new InternalException("GroupMembershipNewUserTemplateSelector:308 - unable to modify a NewUserTemplateMapping that isn't a GroupMembershipNewUserTemplateMapping");
    }

    /**
     * The whole ordered list is written in one dump for the group type and committed, so array
     * order becomes the stored order.
     */
    private void internalSetMappings(GroupMembershipNewUserTemplateMapping []l_newMappingsInOrder, Context p_context) throws BridelinException{
        JDBCConnection l_dbConn = null;
        try{
            l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
            MappingNewUserTemplateSelectorSql l_selectorSql = (MappingNewUserTemplateSelectorSql) l_dbConn.sqlClassLookup(m_className);
            l_selectorSql.dump(l_newMappingsInOrder, GROUP_MEMBERSHIP_TYPE, l_dbConn);
            l_dbConn.commit();
            // Clearing the local only skips later use of it; the connection itself belongs to the
            // context.
            l_dbConn = null;
        }
        catch(com.bridelin.common.InternalException l_ex){
            throw new StorageServerException("GroupMembershipNewUserTemplateSelector:249", l_ex, p_context);
        }
        catch(SQLException l_sqe){
            throw new StorageServerException("GroupMembershipNewUserTemplateSelector:251", l_sqe, p_context);
        }
    }

    private static GroupMembershipNewUserTemplateMapping []internalLoadMappings(Context p_context) throws StorageServerException{
        JDBCResultSetWrapper l_jdbcRset = null;
        JDBCConnection l_dbConn = null;
        try{
            try{
                l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
                MappingNewUserTemplateSelectorSql l_serverSql = (MappingNewUserTemplateSelectorSql) l_dbConn.sqlClassLookup(m_className);
                l_jdbcRset = l_serverSql.getLdapNewUserTemplateMappingsFromDB(l_dbConn, GROUP_MEMBERSHIP_TYPE);
                List<GroupMembershipNewUserTemplateMapping> l_mappingsFromDBVector = new ArrayList<GroupMembershipNewUserTemplateMapping>();
                while(l_jdbcRset.next()){
                    //first column = ID
                    int l_id = l_jdbcRset.getInt(1);
                    //second column = INTERNAL VALUE
                    String l_internalValueAsString = l_jdbcRset.getString(2);
                    // A row with no internal value keeps -1 and an empty group name, which matches
                    // no group name a user has.
                    int l_internalValue = -1;
                    String l_value = ""; // this should NEVER EVER get set to the default value: it should ALWAYS have an actual value.
                    if(l_internalValueAsString != null){
                        l_internalValue = Integer.parseInt(l_internalValueAsString);
                        l_value = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_internalValue, p_context).getPrincipalID();
                    }
                    //fourth column = NEW USER TEMPLATE NAME
                    String l_newUserTemplateName = l_jdbcRset.getString(4);
                    // The template is looked up by name; getSelectedNewUserTemplate treats a null
                    // result as a broken mapping.
                    NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName, p_context);
                    GroupMembershipNewUserTemplateMapping l_mapping = new GroupMembershipNewUserTemplateMapping(l_value, l_internalValue, l_newUserTemplate, l_id);
                    l_mappingsFromDBVector.add(l_mapping);
                }
                GroupMembershipNewUserTemplateMapping l_mappings[] = new GroupMembershipNewUserTemplateMapping[l_mappingsFromDBVector.size()];
                l_mappingsFromDBVector.toArray(l_mappings);
                return l_mappings;
            }
            finally{
                try{
                    if(l_jdbcRset != null)
                        l_jdbcRset.close();
                    // Only the result set is closed here; the connection stays with the context.
                    l_jdbcRset = null;
                    l_dbConn = null;
                }
                catch(com.bridelin.common.InternalException l_ex){
                }
            }
        }
        catch(com.bridelin.storageServer.api.StorageServerException l_sse){
            // Rethrown as is so it is not wrapped a second time by the broader catch below.
            throw l_sse;
        }
        catch(BridelinException l_ex){
            throw new StorageServerException("MappingNewUserTemplateSelector:102", l_ex, p_context);
        }
    }

    /**
     * Type code that keeps group mappings apart from other mapping types in the shared table.
     */
    private static final String GROUP_MEMBERSHIP_TYPE = "G";
}
