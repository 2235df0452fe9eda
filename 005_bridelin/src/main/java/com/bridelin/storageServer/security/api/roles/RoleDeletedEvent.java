package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when a role is deleted.
 */
public interface RoleDeletedEvent extends FileSystemEvent
{
    /**
     * The values the role had when it was deleted, including who held it.
     */
    VirtualServer getDeletedRoleVirtualServer();
    String getDeletedRoleName();
    String getDeletedRoleDescription();
    Ability[] getDeletedRoleAbilities();
    String[] getDeletedRolePrincipalIDs();
    int getDeletedRolesProtectedStatus();
}
