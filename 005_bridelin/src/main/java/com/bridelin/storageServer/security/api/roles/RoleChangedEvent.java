package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when a role changes.
 */
public interface RoleChangedEvent extends FileSystemEvent
{
    /**
     * Roles have no key, so the virtual server and names before and after identify the role.
     */
    VirtualServer getRoleVirtualServer();
    String getRoleNameBefore();
    String getRoleNameAfter();
    String getRoleDescriptionBefore();
    String getRoleDescriptionAfter();
    Ability[] getRoleAbilitiesBefore();
    Ability[] getRoleAbilitiesAfter();
    String[] getRolePrincipalIDsBefore();
    String[] getRolePrincipalIDsAfter();
    /**
     * Uses the values of Role.getProtectedStatus: 1 for protected, 0 for not.
     */
    int getRolesProtectedStatusBefore();
    int getRolesProtectedStatusAfter();
}
