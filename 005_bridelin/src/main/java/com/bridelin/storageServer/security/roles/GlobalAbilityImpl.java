package com.bridelin.storageServer.security.roles;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.events.AbilityCreatedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.DuplicateAbilityException;
import com.bridelin.storageServer.security.roles.sql.AbilitySql;

/**
 * The GlobalAbilityImpl class is an extension of AbilityImpl for abilities that are not bound to a single VirtualServer, 
 * including the built-in abilities to manage roles and to manage abilities.
 */
public class GlobalAbilityImpl extends AbilityImpl
{
	/**
	 * Checks that the object is of the same class and uses getID() to determine equality.
	 */
	public boolean equals(Object p_other)
	{
		// Equality needs the exact same runtime class, so a GlobalAbilityImpl and a subclass with
		// the same ID are not equal.
		if(p_other == null || getClass().equals(p_other.getClass()) == false)
	 		return false;
	 	else
	 		return ((GlobalAbilityImpl) p_other).getID() == getID();
	 }
	 
	 /**
	  * Uses the ID as the hash, consistent with equals comparing IDs.
	  */
	 public int hashCode()
	 {
	 	return this.getID();
	 }
	 
	/**
	 * Returns the built-in ability to manage roles.
	 */
	static public Ability getAbilityToManageRoles(VirtualServer p_virtualServer, Context p_context)
	{
		return new AbilityToManageRoles(p_virtualServer, p_context);
	}

	/**
	 * Returns the built-in ability to manage abilities.
	 */
	static public Ability getAbilityToManageAbilities(VirtualServer p_virtualServer, Context p_context)
	{
		return new AbilityToManageAbilities(p_virtualServer, p_context);
	}
	
	/**
	 * Creates a new global ability in the database and fires an AbilityCreated event.
	 */
	static public GlobalAbilityImpl createGlobalAbility(String p_name, String p_description, Context p_context) throws StorageServerException, InternalException, DuplicateAbilityException
	{
		// The two built-in names are rejected before any sequence value or database row is used.
		if(AbilityToManageRoles.ABILITY_TO_MANAGE_ROLES_NAME.equals(p_name) || AbilityToManageAbilities.ABILITY_TO_MANAGE_ABILITIES_NAME.equals(p_name))
			throw new DuplicateAbilityException("GlobalAbilityImpl:51 cannot create an ability with the same name as the ability to manage roles or the ability to manage abilities",p_context);
		
		// A sequence value is consumed even when the insert below fails as a duplicate.
		int l_abilityID = SequenceGenerator.getNextval("xy_abilities");
		String l_key = AbilityImpl.createKey(l_abilityID);

		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		AbilitySql l_abilitySql = (AbilitySql) l_dbcon.sqlClassLookup(m_className);
		
		// The last argument -1 is passed in place of a virtual server ID; a result other than one
		// row created is treated as a duplicate name.
		int l_result = l_abilitySql.create(l_dbcon, l_abilityID, p_name, p_description, l_key, -1);
		if(l_result != 1)
			throw new DuplicateAbilityException("GlobalAbilityImpl:59 Ability by this name already exists in this VirtualServer.",p_context);
			
		// Created with a null VirtualServer because global abilities are not bound to one.
		GlobalAbilityImpl l_newAbility = new GlobalAbilityImpl(l_abilityID, p_name, p_description, l_key, null);
		((ContextImpl) p_context).addEvent(new AbilityCreatedEventImpl(l_newAbility, p_context.getContextUser().getPrincipalID()), true);
		return l_newAbility;
	}
	
	protected GlobalAbilityImpl(int p_id, String p_name, String p_description, String p_key, VirtualServer p_virtualServer)
	{
		super(p_id, p_name, p_description, p_key, p_virtualServer);
	}
	private static String m_className = "com.bridelin.storageServer.security.roles.GlobalAbilityImpl";

	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/security/roles/GlobalAbilityImpl.java#14 $");
	}
}
