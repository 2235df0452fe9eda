/*
 * Signals that a caller may not manage an Ability, and can carry that Ability so a handler can
 * read it back through getAbility. Each constructor passes its message and Context to
 * ContextException.
 */
package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/** Class AbilityPermissionsException is used to inform a user's lack of permissions to manage a specific Ability.
 *
 */

public class AbilityPermissionsException extends ContextException
	{
	/**
	 * Stays null when a constructor without an Ability parameter was used.
	 */
	private com.bridelin.storageServer.security.api.roles.Ability m_ability;

	public AbilityPermissionsException(Context p_context)
		{
		super(p_context);
		}

	public AbilityPermissionsException(String p_s, Context p_context)
		{
		super(p_s, p_context);
		}

	public AbilityPermissionsException(com.bridelin.storageServer.security.api.roles.Ability p_ability, Context p_context)
		{
		super(p_context);
		m_ability = p_ability;
		}

	public AbilityPermissionsException(String p_s, com.bridelin.storageServer.security.api.roles.Ability p_ability, Context p_context)
		{
		super(p_s, p_context);
		m_ability = p_ability;
		}

	public com.bridelin.storageServer.security.api.roles.Ability getAbility()
		{
		// May return null; see the field.
		return m_ability;
		}
	/**
	 * Runs once, when the class is loaded, and registers this class's identifier string with
	 * ClassVersionCache.
	 */
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/security/api/roles/AbilityPermissionsException.java#1 $");
		}
	}
