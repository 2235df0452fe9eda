/*
 * Collects a batch of access control entry changes under one change type. The type is fixed at
 * construction. Delete and modify calls then append entries in call order, and a consumer reads
 * back the type and the list. Deletes are refused when the type is OVERWRITE_OP; modifies are
 * accepted for every type.
 */
package com.bridelin.storageServer.permissions.batched;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.batchedProcessing.PermissionChangeDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/batched/PermissionChangeDefinitionImpl.java#4 $
 */
public class PermissionChangeDefinitionImpl implements PermissionChangeDefinition {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/batched/PermissionChangeDefinitionImpl.java#4 $");
    }
    
    public PermissionChangeDefinitionImpl(CHANGE_TYPE p_changeType) {
        m_aceChangeType = p_changeType;
    }

    public CHANGE_TYPE getChangeType() {
        return m_aceChangeType;
    }
    
    public List<AccessControlEntryChange> getAccessControlEntryChanges() {
        // Returns the internal list itself, not a copy. Entries appended later are visible through
        // it, and changes made through it alter this definition.
        return m_aceConfigList;
    }

   
    public void deleteAccessControlEntry(String p_principalID) throws InternalException {
        // The check runs before anything is appended, so a rejected delete leaves the list
        // unchanged.
        if (m_aceChangeType == CHANGE_TYPE.OVERWRITE_OP) {
            throw new InternalException("Cannot call deleteAccessControlEntry method on PermissionChangeDefinition object of type OVERWRITE_OP");
        }
        m_aceConfigList.add(new AccessControlEntryChange(p_principalID));
    }        

    public void modifyAccessControlEntry(String p_principalID, Boolean p_readable, Boolean p_writeable, Boolean p_deleteable, Boolean 
        p_permissionable, Boolean p_childInheritReadable, Boolean p_childInheritWriteable, Boolean p_childInheritDeleteable, Boolean p_childInheritPermissionable)
        throws InternalException {        
        // No change-type check here. Each call appends one entry, so two calls for the same
        // principal give two separate entries instead of the second replacing the first.
        m_aceConfigList.add(new AccessControlEntryChange(p_principalID, p_readable, p_writeable, p_deleteable, 
            p_permissionable, p_childInheritReadable, p_childInheritWriteable, p_childInheritDeleteable, p_childInheritPermissionable));
    }  
    
    CHANGE_TYPE m_aceChangeType = null;
    /**
     * Starts empty and only grows, in the order of the delete and modify calls.
     */
    List<AccessControlEntryChange> m_aceConfigList = new ArrayList<AccessControlEntryChange>();

}
