package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/** Class InvalidRoleActionException informs the user that an action on a role is not allowed
 */

public class InvalidRoleActionException extends ContextException
	{

	/**
	 * Base for refused role actions; RolePermissionsException extends it, so catching this also
	 * catches permission failures.
	 */
	public InvalidRoleActionException(Context p_context)
		{
		super(p_context);
		}

	public InvalidRoleActionException(String p_s, Context p_context)
		{
		super(p_s, p_context);
		}
	static
		{
		// Registers this class with ClassVersionCache once, when the class is first loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/security/api/roles/InvalidRoleActionException.java#1 $");
		}
	}
