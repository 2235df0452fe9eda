package com.bridelin.storageServer.api.batchedProcessing;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import java.util.List;

/**
 * Executor of possibly complex and long running operations that can be invoked 
 * recursively on the tree of entries.
 */
public interface LargeOperationsExecutor
    {
    /** Create an PermissionChangeDefinition for given operation type. The instance returned can be later passed to modifyPermissions().
     *  @param p_permissionChangeType operation type
     *  @return PermissionChangeDefinition that can be applied using modifyPermissions().
     */
    PermissionChangeDefinition createEmptyPermissionChangeDefinition(PermissionChangeDefinition.CHANGE_TYPE p_permissionChangeType);
    
    /**
     * Changes permissions on the entries residing under pathOfEntryToStartFrom path and down the subtree under it. The type of operation and set of permissions 
     * is described by the p_permissionsDefinition object. The operation can be recursive or not, depending on the recurse parameter. If the operation is 
     * not complete  and unlockLockedEntries paramter is set to true it will unlock all entries that where immediately locked  be permissions change operation
     * Results are described by the LargeOperationResult instance returned from this method.
     * 
     * @param p_permissionsDefinition definition of the operation to perform
     * @param pathOfEntryToStartFrom path of an entry to start from
     * @param p_vServer the virtual server
     * @param p_recurse true to recurse, false otherwise
     * @param p_unlockLockedEntries if true entries that where locked in given operation execution but nor changed will be unlocked
     * @param p_context Context for this operation
     * @return LargeOperationResult describing results of operation
     * @throws BridelinException
     */
    public LargeOperationResult modifyPermissions(
        PermissionChangeDefinition p_permissionsDefinition, 
        String pathOfEntryToStartFrom, 
        VirtualServer p_vServer, 
        boolean p_recurse, 
        boolean p_unlockLockedEntries,
        Context p_context) throws BridelinException;

    /**
     * Archives the selected entries of the given parent directory into a zip written through p_zipOutputMethod.
     */
    LargeOperationResult archiveDirectoryEntries(List<String> p_selectedEntries, String p_parentDirPath, VirtualServer p_vServer, String p_zipFileName, ZipOutput p_zipOutputMethod, Context p_context);
    
}
