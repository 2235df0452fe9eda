package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when a role is created.
 */
public interface RoleCreatedEvent extends FileSystemEvent
{
    /**
     * No key exists for roles; the virtual server and name identify the new role.
     */
    VirtualServer getRoleVirtualServer();
    String getRoleName();
    String getRoleDescription();
    Ability[] getRoleAbilities();
    String[] getRolePrincipalIDs();
    int getRolesProtectedStatus();
}
