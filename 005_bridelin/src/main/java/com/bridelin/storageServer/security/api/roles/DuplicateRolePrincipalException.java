package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/** Class DuplicateRolePrincipalException throws when an caller tries to add a RolePrincipal to a role when the RolePrincipal is already a member.
 *
 */

public class DuplicateRolePrincipalException extends ContextException
	{

	/**
	 * Thrown when the RolePrincipal being added is already a member of the role, so a member is
	 * never listed twice.
	 */
	public DuplicateRolePrincipalException(Context p_context)
		{
		super(p_context);
		}

	public DuplicateRolePrincipalException(String p_s, Context p_context)
		{
		super(p_s, p_context);
		}
	static
		{
		// Registers this class with ClassVersionCache once, when the class is first loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/security/api/roles/DuplicateRolePrincipalException.java#1 $");
		}
	}
