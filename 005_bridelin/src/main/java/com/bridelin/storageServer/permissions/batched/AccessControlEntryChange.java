/*
 * Describes one pending change to a principal's access control entry for batched permission
 * updates: either a delete or a modify. Each constructor fixes the change type, so callers read
 * getSingleChangeType first to learn which getters apply. A delete carries only the principal ID.
 * A modify carries the ID plus eight optional Boolean flags, four for the entry's own rights and
 * four for the rights children inherit. No setters exist, so an instance keeps the values it was
 * built with.
 */
package com.bridelin.storageServer.permissions.batched;

import com.bridelin.common.api.ClassVersionCache;

public class AccessControlEntryChange{
	
	public static enum SINGLE_CHANGE_TYPE {DELETE_OP, MODIFY_OP}; 
	
	public SINGLE_CHANGE_TYPE getSingleChangeType() {return m_singleChangeType;}
	
	//delete permission change
	public String getPrincipalID() {return m_principalID;}

	//modify permission change
	public Boolean getReadable() {return m_readable;}

	public Boolean getWriteable() {return m_writeable;}

	public Boolean getDeleteable() {return m_deleteable;}

	public Boolean getPermissionable() {return m_permissionable;}
	
	public Boolean getChildInheritReadable() {return m_childInheritReadable;}

	public Boolean getChildInheritWriteable() {return m_childInheritWriteable;}

	public Boolean getChildInheritDeleteable() {return m_childInheritDeleteable;}
	
	public Boolean getChildInheritPermissionable() {return m_childInheritPermissionable;}

	
	//constructors
	AccessControlEntryChange(String p_principalID, Boolean p_readable, Boolean p_writeable, Boolean p_deleteable, Boolean p_permissionable, 
			Boolean p_childInheritReadable, Boolean p_childInheritWriteable, Boolean p_childInheritDeleteable, Boolean p_childInheritPermissionable)
	{
		// The constructor is package-private, so only classes in this package build changes. For
		// example, ("u1", TRUE, null, null, null, null, null, null, null) grants read and leaves
		// the other seven flags unchanged.
		m_singleChangeType = SINGLE_CHANGE_TYPE.MODIFY_OP;
		m_principalID = p_principalID;

		m_readable = p_readable;
		m_writeable = p_writeable;
		m_deleteable = p_deleteable;
		m_permissionable = p_permissionable;
		
		m_childInheritReadable = p_childInheritReadable;
		m_childInheritWriteable = p_childInheritWriteable;
		m_childInheritDeleteable = p_childInheritDeleteable;
		m_childInheritPermissionable = p_childInheritPermissionable;
	}
	
	AccessControlEntryChange(String p_principalID)
	{
		// A delete needs no flags, so all eight Booleans keep their null defaults. Callers must
		// check the change type rather than read those nulls as "no change".
		m_singleChangeType = SINGLE_CHANGE_TYPE.DELETE_OP;
		m_principalID = p_principalID;
	}
	
	
	private SINGLE_CHANGE_TYPE m_singleChangeType = null;
	
	//delete permission change 
	private String m_principalID = null;
	
	//modify permission change - null for no change on this attribute! 
	private Boolean m_readable = null;
	private Boolean m_writeable = null;
	private Boolean m_deleteable = null;
	private Boolean m_permissionable = null;
	
	private Boolean m_childInheritReadable = null;
	private Boolean m_childInheritWriteable = null;
	private Boolean m_childInheritDeleteable = null;
	private Boolean m_childInheritPermissionable = null;

	/**
	 * Registers the class's identifier string with ClassVersionCache once, when the class loads.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/permissions/batched/AccessControlEntryChange.java#1 $");
	}
}
