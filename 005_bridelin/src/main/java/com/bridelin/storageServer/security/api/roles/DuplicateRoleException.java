package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/** Class DuplicateRoleException throws when an user tries to create a role that already exists.
 *
 */

public class DuplicateRoleException extends ContextException
	{

	/**
	 * Thrown on create when a role of that identity is already present; carries the Context like
	 * every ContextException.
	 */
	public DuplicateRoleException(Context p_context)
		{
		super(p_context);
		}

	public DuplicateRoleException(String p_s, Context p_context)
		{
		super(p_s, p_context);
		}
	static
		{
		// Registers this class with ClassVersionCache once, when the class is first loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/security/api/roles/DuplicateRoleException.java#1 $");
		}
	}
