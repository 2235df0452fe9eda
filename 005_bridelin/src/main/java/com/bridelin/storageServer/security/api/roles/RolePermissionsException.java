package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/** Class RolePermissionsException informs the user of a lack of permissions for an action on a role
 */

public class RolePermissionsException extends InvalidRoleActionException
	{

	/**
	 * A subclass of InvalidRoleActionException, so handlers for the parent also receive this one.
	 */
	public RolePermissionsException(Context p_context)
		{
		super(p_context);
		}

	public RolePermissionsException(String p_s, Context p_context)
		{
		super(p_s, p_context);
		}
	static
		{
		// Registers this class with ClassVersionCache once, when the class is first loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/security/api/roles/RolePermissionsException.java#1 $");
		}
	}
