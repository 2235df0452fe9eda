package com.bridelin.storageServer.api.batchedProcessing;

import com.bridelin.common.api.BridelinException;

/**
 * Entity that describes a given set of permissions operations.
 */
public interface PermissionChangeDefinition {

    /**
     * The types of operations that can be applied.
     */
    public static enum CHANGE_TYPE {
        /**
         * The change type is fixed when the definition is made by
         * createEmptyPermissionChangeDefinition and read back through getChangeType.
         */
        OVERWRITE_OP,
        /**
         * The second of the two change types; callers branching on CHANGE_TYPE must handle both
         * constants.
         */
        NON_OVERWRITE_OP
    }
    
    /**
     * Returns type of this entity.
     * 
     * @return CHANGE_TYPE
     */
    public CHANGE_TYPE getChangeType();
    
    /**
     * Deletes specified ACE.
     * 
     * @param p_id ACE handle
     * @throws BridelinException 
     */
    public void deleteAccessControlEntry(String p_id) throws BridelinException;

    /**
     * Modifies list of operations to include specified permission change operation on specified ACE.
     * 
     * @param p_id ACE handle
     * @param p_read true to change read permission
     * @param p_write true to change write permission
     * @param p_list true to change list permission
     * @param p_modifyPermissions true to change modify permission
     * @param p_createSubtree true to change create subtree permission
     * @param p_deleteSubtree true to change delete subtree permission
     * @param p_modifyUserData true to change user data permission
     * @param p_modifyAccessToken true to change access token permission
     * @throws BridelinException 
     */
    public void modifyAccessControlEntry(
            final String p_id,
            final Boolean p_read,
            final Boolean p_write,
            final Boolean p_list,
            final Boolean p_modifyPermissions,
            final Boolean p_createSubtree,
            final Boolean p_deleteSubtree,
            final Boolean p_modifyUserData,
            final Boolean p_modifyAccessToken)  throws BridelinException;
}
