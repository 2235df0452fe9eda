/*
 * Defines the built-in global ability that governs managing abilities, with ID 1 and key XY_AB_1.
 * Its name, description and dependencies are fixed: each of the three setters always throws
 * AbilityPermissionsException, and getDependencies builds a fresh AbilityToManageRoles on the same
 * virtual server. Instances come from the protected constructor, reached through
 * GlobalAbilityImpl.getAbilityToManageAbilities.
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

public class AbilityToManageAbilities extends GlobalAbilityImpl 
{

	/**
	 * GlobalAbilityImpl.createGlobalAbility refuses to create any new ability whose name equals
	 * this value and throws DuplicateAbilityException instead.
	 */
	public static String ABILITY_TO_MANAGE_ABILITIES_NAME = "XY_ABILITY_TO_MANAGE_ABILITIES";
	public static String ABILITY_TO_MANAGE_ABILITIES_DESC = "XY_ABILITY_TO_MANAGE_ABILITIES_DESC";
	public static final String ABILITY_TO_MANAGE_ABILITIES_KEY = "XY_AB_1";

	public void setName(String p_name, Context p_context) throws BridelinException{
		throw new AbilityPermissionsException("AbilityToManageAbilities:42 Can not change the Name of the AbilityToManageAbilities Ability.",p_context);
	}
	public void setDescription(String p_description, Context p_context) throws BridelinException {
		throw new AbilityPermissionsException("AbilityToManageAbilities:47 Can not change the Description of the AbilityToManageAbilities Ability.",p_context);
	}
	public Ability[] getDependencies(Context p_context) throws BridelinException
	{
		// A new object on each call is enough because GlobalAbilityImpl.equals compares class and
		// getID, so any two AbilityToManageRoles objects are equal.
		return(new Ability[]{new AbilityToManageRoles(getVirtualServer(),p_context)});
	}	
	/**
	 * Cannot set the dependencies of this ability
	 */
	public void setDependencies(Ability[] p_dependentOn, Context p_context) throws BridelinException{
		throw new AbilityPermissionsException("AbilityToManageAbilities:64 Can not set Dependencies on the AbilityToManageAbilities Ability.",p_context);
	}
	public int getID()
	{
		return ABILITY_TO_MANAGE_ABILITIES_ID;
	}
	public boolean isUsed(Context p_context) throws InternalException, StorageServerException
	{
		// Reports the ability as used for every context, without any storage lookup.
		return true;
	}
	protected AbilityToManageAbilities(VirtualServer p_virtualServer, Context p_context)
	{
		super(ABILITY_TO_MANAGE_ABILITIES_ID,ABILITY_TO_MANAGE_ABILITIES_NAME,ABILITY_TO_MANAGE_ABILITIES_DESC,ABILITY_TO_MANAGE_ABILITIES_KEY,p_virtualServer);
	}

	static protected int ABILITY_TO_MANAGE_ABILITIES_ID = 1;
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/security/roles/AbilityToManageAbilities.java#19 $");
	}
}
