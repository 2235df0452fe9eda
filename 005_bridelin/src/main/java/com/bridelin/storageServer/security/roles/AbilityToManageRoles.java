/*
 * Defines the built-in global ability that governs managing roles, with ID 2 and key XY_AB_2,
 * built the same way as AbilityToManageAbilities. The two depend on each other: each
 * getDependencies returns a new instance of the other on the same virtual server, so following
 * dependencies from either one leads back to its own class after two steps. The setters for name,
 * description and dependencies always throw AbilityPermissionsException.
 */
package com.bridelin.storageServer.security.roles;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.AbilityPermissionsException;

public class AbilityToManageRoles extends GlobalAbilityImpl 
{

	/**
	 * GlobalAbilityImpl.createGlobalAbility refuses to create any new ability with this name as
	 * well.
	 */
	public static String ABILITY_TO_MANAGE_ROLES_NAME = "XY_ABILITY_TO_MANAGE_ROLES";
	public static String ABILITY_TO_MANAGE_ROLES_DESC = "XY_ABILITY_TO_MANAGE_ROLES_DESC";
	public static final String ABILITY_TO_MANAGE_ROLES_KEY = "XY_AB_2";

	public void setName(String p_name,Context p_context) throws BridelinException {
		throw new AbilityPermissionsException("AbilityToManageRoles:42 Can not change the Name of the AbilityToManageRoles Ability.",p_context);
	}
	public void setDescription(String p_description,Context p_context) throws BridelinException  {
		throw new AbilityPermissionsException("AbilityToManageRoles:47 Can not change the Description of the AbilityToManageRoles Ability.",p_context);
	}
	/**
	 * This ability depends on AbilityToManageAbilities.
	 */
	public Ability[] getDependencies(Context p_context) throws BridelinException
	{
		// Returns a one-element array holding an ability built on this ability's own virtual
		// server.
		return(new Ability[]{new AbilityToManageAbilities(getVirtualServer(), p_context)});
	}	
	/**
	 * Cannot set the dependencies of this ability
	 */
	public void setDependencies(Ability[] p_dependentOn, Context p_context) throws BridelinException {
		throw new AbilityPermissionsException("AbilityToManageRoles:64 Can not set Dependencies on the AbilityToManageRoles Ability.",p_context);
	}

	/**
	 * ID associated with this Ability
	 * @return unique ID of this Ability within the VirtualServer
	 */ 
	public int getID()
	{
		return ABILITY_TO_MANAGE_ROLES_ID;
	}

	/**
	 * This Ability is always considered used.
	 */
	public boolean isUsed(Context p_context) throws InternalException, StorageServerException
	{
		return true;
	}		

	protected AbilityToManageRoles(VirtualServer p_virtualServer, Context p_context)
	{
		// The ID passed here is ABILITY_TO_MANAGE_ROLES_ID, which getID also returns. As a result,
		// GlobalAbilityImpl's equals and hashCode treat every instance of this class as ability 2.
		super(ABILITY_TO_MANAGE_ROLES_ID,ABILITY_TO_MANAGE_ROLES_NAME,ABILITY_TO_MANAGE_ROLES_DESC,ABILITY_TO_MANAGE_ROLES_KEY,p_virtualServer);
	}

	public static int ABILITY_TO_MANAGE_ROLES_ID = 2;
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/security/roles/AbilityToManageRoles.java#19 $");
	}
}
