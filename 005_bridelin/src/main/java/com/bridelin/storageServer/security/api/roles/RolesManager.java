package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.StorageServerException;

/** Class RolesManager creates, retrieves and deletes Roles and Abilities
 */

public class RolesManager
	{
	/**
	 * Copied from the built-in ability classes so callers of this API need not reference the
	 * implementation package.
	 */
	public static final String ABILITY_TO_MANAGE_ROLES_NAME = com.bridelin.storageServer.security.roles.AbilityToManageRoles.ABILITY_TO_MANAGE_ROLES_NAME;
	public static final String ABILITY_TO_MANAGE_ABILITIES_NAME = com.bridelin.storageServer.security.roles.AbilityToManageAbilities.ABILITY_TO_MANAGE_ABILITIES_NAME;

	/**
	 * Flag values passed on to RoleImpl; only deleteRole takes such a flag here, as
	 * p_checkProtectedStatus.
	 */
	public static final int CHECK_ROLE_PERMISSIONS = 1;
	public static final int IGNORE_ROLE_PERMISSIONS = 0;

	public static final int PROTECTED_ROLE = 1;
	public static final int NOT_PROTECTED_ROLE = 0;

	/**  Method createRole creates a new Role
	 */


	public static Role createRole(String p_name, String p_description, int p_protectedStatus, VirtualServer p_virtualServer, Context p_context) throws BridelinException
		{
		// Check permission
		checkAbilityToManageRoles(p_virtualServer, p_context);

		// create role
		return (com.bridelin.storageServer.security.roles.RoleImpl.createRole(p_name, p_description, p_protectedStatus, p_virtualServer, p_context));
		}

	/**  Method getRoles returns all the roles in a virtual server
	 */


	public static Role[] getRoles(VirtualServer p_virtualServer, Context p_context) throws BridelinException
		{
		// Check permission
		checkAbilityToManageRoles(p_virtualServer, p_context);

		// The permission check above runs first, so no roles are read for a caller lacking the
		// ability.
		return (com.bridelin.storageServer.security.roles.RoleImpl.getRoles(p_virtualServer, p_context));
		}

	/**  Method getRoleMembership gets all of the role memberships of a user
	 */


	public static Role[] getRoleMembership(UserBase p_user, Context p_context) throws BridelinException
		{
		// No permission check here, unlike getRoles; any caller can list a user's memberships.
		return (com.bridelin.storageServer.security.roles.RoleImpl.getRoleMembership(p_user, p_context));
		}

	/** Method findRole finds the role with the given Role Name.
	 */

	public static Role findRole(String p_roleName, VirtualServer p_virtualServer, Context p_context) throws BridelinException
		{
		// Unchecked lookup; getRole does the same lookup but first requires the ability to manage
		// roles.
		return (com.bridelin.storageServer.security.roles.RoleImpl.findRole(p_roleName, p_virtualServer, p_context));
		}

	/** Method getRole gets a role
	 */


	public static Role getRole(String p_roleName, VirtualServer p_virtualServer, Context p_context) throws BridelinException
		{
		// Check permission
		checkAbilityToManageRoles(p_virtualServer, p_context);

		return (com.bridelin.storageServer.security.roles.RoleImpl.findRole(p_roleName, p_virtualServer, p_context));
		}

	/**  Method deleteRole deletes the given role
	 */


	public static void deleteRole(Role p_role, int p_checkProtectedStatus, Context p_context) throws BridelinException
		{
		// Check permission
		checkAbilityToManageRoles(p_role.getVirtualServer(), p_context);

		// delete
		com.bridelin.storageServer.security.roles.RoleImpl.delete(p_role, p_checkProtectedStatus, p_context);
		}

	//****************************************  Ability Stuff

	/**  Method createAbility creates a new Ability
	 */


	public static Ability createAbility(String p_name, String p_description, VirtualServer p_virtualServer, Context p_context) throws BridelinException
		{
		// Check permissions
		checkAbilityToManageAbilities(p_virtualServer, p_context);

		// create the ability
		return (com.bridelin.storageServer.security.roles.AbilityImpl.createAbility(p_name, p_description, p_virtualServer, p_context));
		}


	/**
	 * Create a global (non-tenant specific) ability.
	 */
	public static Ability createGlobalAbility(String p_name, String p_description, Context p_context) throws BridelinException
		{
		// create the ability
		return (com.bridelin.storageServer.security.roles.GlobalAbilityImpl.createGlobalAbility(p_name, p_description, p_context));
		}

	/**  Method getAbilities returns all the abilities in a virtual server
	 */


	public static Ability[] getAbilities(VirtualServer p_virtualServer, Context p_context) throws BridelinException
		{
		// Check permissions
		checkAbilityToManageAbilities(p_virtualServer, p_context);

		return (com.bridelin.storageServer.security.roles.AbilityImpl.getAbilities(p_virtualServer, p_context));
		}

	/**  Method getAbility gets an Ability
	 */


	public static Ability getAbility(String p_name, VirtualServer p_virtualServer, Context p_context) throws BridelinException
		{
		// Check permissions
		checkAbilityToManageAbilities(p_virtualServer, p_context);

		return (com.bridelin.storageServer.security.roles.AbilityImpl.findAbility(p_name, p_virtualServer, p_context));
		}

	/**  Method getAbilityByKey gets an Ability via a key
	 */


	public static Ability getAbilityByKey(String p_key, Context p_context) throws BridelinException
		{
		// The ability is loaded before the check because its virtual server is only known from the
		// loaded object; a null result would fail on getVirtualServer.
		Ability l_ability = com.bridelin.storageServer.security.roles.AbilityImpl.findAbilityByKey(p_key, p_context);

		// Check permissions
		checkAbilityToManageAbilities(l_ability.getVirtualServer(), p_context);

		return (l_ability);
		}

	/**  Method findAbility finds an Ability
	 */


	public static Ability findAbility(String p_name, VirtualServer p_virtualServer, Context p_context) throws BridelinException
		{
		// Unchecked counterpart of getAbility.
		return (com.bridelin.storageServer.security.roles.AbilityImpl.findAbility(p_name, p_virtualServer, p_context));
		}

	/**  Method findAbilityByKey finds an Ability via a key
	 */


	public static Ability findAbilityByKey(String p_key, Context p_context) throws BridelinException
		{
		// Unchecked counterpart of getAbilityByKey.
		return (com.bridelin.storageServer.security.roles.AbilityImpl.findAbilityByKey(p_key, p_context));
		}

	/**  Method deleteAbility deletes the given ability
	 */


	public static void deleteAbility(Ability p_ability, Context p_context) throws BridelinException
		{
		// Check permissions
		checkAbilityToManageAbilities(p_ability.getVirtualServer(), p_context);

		// Deletion happens only after the check passes, using the ability's own virtual server.
		com.bridelin.storageServer.security.roles.AbilityImpl.delete(p_ability, p_context);
		}

	/**  Private constructor to prevent this class from being instantiated.
	 */

	private RolesManager()
		{
		}

	/**
	 * Throws AbilityPermissionsException, carrying the looked-up ability, when the context lacks
	 * the manage-abilities ability in that virtual server.
	 */
	private static void checkAbilityToManageAbilities(VirtualServer p_virtualServer, Context p_context) throws AbilityPermissionsException, StorageServerException, InternalException
		{
		Ability l_ability = com.bridelin.storageServer.security.roles.AbilityImpl.findAbility(ABILITY_TO_MANAGE_ABILITIES_NAME, p_virtualServer, p_context);
		if (!hasAbility(l_ability, p_context))
			{
			throw new AbilityPermissionsException("RolesManager:200 CheckAbility", l_ability, p_context);
			}
		}

	/**
	 * Same check as checkAbilityToManageAbilities but for the manage-roles ability; the two differ
	 * only in name and message.
	 */
	private static void checkAbilityToManageRoles(VirtualServer p_virtualServer, Context p_context) throws AbilityPermissionsException, StorageServerException, InternalException
		{
		Ability l_ability = com.bridelin.storageServer.security.roles.AbilityImpl.findAbility(ABILITY_TO_MANAGE_ROLES_NAME, p_virtualServer, p_context);
		if (!hasAbility(l_ability, p_context))
			{
			throw new AbilityPermissionsException("RolesManager:210 CheckAbility", l_ability, p_context);
			}
		}

	private static boolean hasAbility(Ability p_ability, Context p_context) throws StorageServerException
		{
		try {
			// Other BridelinExceptions are rewrapped so callers only see StorageServerException,
			// keeping this method's throws clause narrow.
			return (p_context.hasAbility(p_ability, p_context));
		} catch (BridelinException l_xe)
			{
			if (l_xe instanceof StorageServerException) throw (StorageServerException) l_xe;
			// Reads p_ability.getName(), so a null ability reaching this path would fail with
			// NullPointerException.
			throw new StorageServerException("RolesManger 160: Error checking for Ability " + p_ability.getName(), p_context);
			}
		}
	
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/security/api/roles/RolesManager.java#1 $");
		}
	}
