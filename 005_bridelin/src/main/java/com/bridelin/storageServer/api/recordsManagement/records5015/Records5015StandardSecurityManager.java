/*
 * Narrows the inherited file-system security checks for entries inside the records management root
 * directory. Each read, write, delete and permission check asks the superclass first, and a
 * superclass denial is final. When the superclass allows access and the entry's top-level
 * directory is the records management root for its virtual server, the answer then depends on
 * hasPropertyValueAbilities. That method requires the principal to hold every known ability named
 * in the entry's ability-valued properties. The one-argument variants check the entry's accessing
 * user, and the permission checks first allow anything that
 * RecordsManager5015.allowRecordsManagementCreation accepts.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Principal;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;

public class Records5015StandardSecurityManager extends FileSystemStandardSecurityManager
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/Records5015StandardSecurityManager.java#19 $"); }
	//
	// public methods
	//
	
	//FILE abilities ----------------------------------------------------------------------------------

	public boolean isEntryReadable(FileSystemEntry p_entry)throws BridelinException
	{
		// The records management test can only turn an allowed result into a denial; it never
		// grants what the superclass refused.
		if(super.isEntryReadable(p_entry))
		{
			// Entries outside the records management root keep the superclass result unchanged.
			if(isInRMSpace(p_entry))
				return hasPropertyValueAbilities(p_entry, p_entry.getAccessingUser());
			else
				return true;
		}
		else
			return false;
	}
	
	/**
	 * Same as the one-argument form, but the principal is passed in instead of taken from the
	 * entry's accessing user.
	 */
	public boolean isEntryReadable(FileSystemEntry p_entry, Principal p_principal)throws BridelinException
	{
		if(super.isEntryReadable(p_entry, p_principal))
		{
			if(isInRMSpace(p_entry))
				return hasPropertyValueAbilities(p_entry, p_principal);
			else
				return true;
		}
		else
			return false;
	}
	
	public boolean isEntryWriteable(FileSystemEntry p_entry)throws BridelinException
	{
		if(super.isEntryWriteable(p_entry))
		{
			if(isInRMSpace(p_entry))
				return hasPropertyValueAbilities(p_entry, p_entry.getAccessingUser());
			else
				return true;
		}
		else
			return false;
	}
	public boolean isEntryWriteable(FileSystemEntry p_entry, Principal p_principal)throws BridelinException
	{
		if(super.isEntryWriteable(p_entry, p_principal))
		{
			if(isInRMSpace(p_entry))
				return hasPropertyValueAbilities(p_entry, p_principal);
			else
				return true;
		}
		else
			return false;
	}
	
	public boolean isEntryDeleteable(FileSystemEntry p_entry)throws BridelinException
	{
		if(super.isEntryDeleteable(p_entry))
		{
			if(isInRMSpace(p_entry))
				return hasPropertyValueAbilities(p_entry, p_entry.getAccessingUser());
			else
				return true;
		}
		else
			return false;
	}
	
	public boolean isEntryDeleteable(FileSystemEntry p_entry, Principal p_principal)throws BridelinException
	{
		if(super.isEntryDeleteable(p_entry, p_principal))
		{
			if(isInRMSpace(p_entry))
				return hasPropertyValueAbilities(p_entry, p_principal);
			else
				return true;
		}
		else
			return false;
	}
	
	public boolean isEntryPermissionable(FileSystemEntry p_entry) throws BridelinException
	{
		// Creation allowed by RecordsManager5015 short-circuits to true before any superclass or
		// ability check. The cast means the entry must be a DirectoryEntry.
		if(RecordsManager5015.allowRecordsManagementCreation(p_entry, ((DirectoryEntry)p_entry).getContext()))
			return true;
		else if(super.isEntryPermissionable(p_entry))
		{
			if(isInRMSpace(p_entry))
				return hasPropertyValueAbilities(p_entry, p_entry.getAccessingUser());
			else
				return true;
		}
		else
			return false;
	}
	
	public boolean isEntryPermissionable(FileSystemEntry p_entry, Principal p_principal) throws BridelinException
	{
		if(RecordsManager5015.allowRecordsManagementCreation(p_entry, ((DirectoryEntry)p_entry).getContext()))
			return true;
		else if(super.isEntryPermissionable(p_entry, p_principal))
		{
			if(isInRMSpace(p_entry))
				return hasPropertyValueAbilities(p_entry, p_principal);
			else
				return true;
		}
		else
			return false;
	}
	

    
    //
    // private methods
    //
    private boolean isInRMSpace(FileSystemEntry p_entry)
    {
    	// An entry counts as inside the records management space only when the top-level directory
    	// of its name equals the root returned for the entry's own virtual server.
    	return FileSystemUtil.getTopLevelDirectory(p_entry.getName()).equals(RecordsManager5015.getRMRootDirectory(p_entry.getVirtualServer()));
    }
    
    /**
     * Returns false as soon as one required ability is missing or one ability-valued property has
     * an unhandled datatype. Otherwise it returns true, including when the entry has no
     * ability-valued properties at all.
     */
    private boolean hasPropertyValueAbilities(FileSystemEntry p_entry, Principal p_principal)throws BridelinException
    {
    	Property[] l_props = p_entry.getProperties(false, ((DirectoryEntry)p_entry).getContextImpl());
    	for(int i=0; i<l_props.length; i++)
    	{
    		// Only properties whose definition uses AbilityValuePropertyDefinitionValidator are
    		// checked, and all other properties are ignored.
    		if(l_props[i].getPropertyDefinition().getPropertyDefinitionValidator2() instanceof AbilityValuePropertyDefinitionValidator)
    		{
    			String[] l_abilityNames = null;
    			// Datatype 10 is read as a ShortStringArrayProperty, 2 as a StringArrayProperty,
    			// and 9 or 1 as a single value from getValue. Any other datatype on an
    			// ability-valued property denies access outright.
    			if(l_props[i].getPropertyDefinition().getDatatype() == 10)
    			{
    				ShortStringArrayProperty l_ssap = (ShortStringArrayProperty)l_props[i];
    				l_abilityNames = l_ssap.getStringValues();
    			}
    			else if(l_props[i].getPropertyDefinition().getDatatype() == 2)
    			{
    				StringArrayProperty l_sap = (StringArrayProperty)l_props[i];
    				l_abilityNames = l_sap.getStringValues();
    			}
    			else if(l_props[i].getPropertyDefinition().getDatatype() == 9
    				   ||l_props[i].getPropertyDefinition().getDatatype() == 1)
    			{
    				l_abilityNames = new String[] {l_props[i].getValue()};
    			}
    			else
    				return false;
    				
    			for(int j=0; j<l_abilityNames.length; j++)
    			{
    				// Names that resolve to no ability are skipped, so an unknown ability name
    				// never causes a denial.
    				Ability l_ability = RolesManager.findAbility(l_abilityNames[j], p_entry.getVirtualServer(), ((DirectoryEntry)p_entry).getContextImpl());
    				if(l_ability != null)
    				{
    					// One missing ability is enough to deny, and the remaining names and
    					// properties are not examined.
    					if(!hasAbility(p_principal, l_ability, ((DirectoryEntry)p_entry).getContextImpl()))
    						return false;
    				}
    			}
    		}
    	}
    	return true;
    }
}
