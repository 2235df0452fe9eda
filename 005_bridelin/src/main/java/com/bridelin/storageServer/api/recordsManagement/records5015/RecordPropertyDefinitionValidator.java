/*
 * Handles properties whose values refer to file system entries: entry IDs are stored and entry
 * names are shown. Display conversion looks up each stored ID with
 * FileSystem.findEntryFromEntryID. Stored and search conversion look up each display path with
 * FileSystem.findEntry on a virtual server and keep the entry ID. Single strings and string arrays
 * are both handled element by element, and any other value type raises StorageServerException. A
 * value that matches no entry is kept as given in either direction.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyOwner;

public class RecordPropertyDefinitionValidator implements PropertyDefinitionValidator2
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/RecordPropertyDefinitionValidator.java#16 $");
	}
	
	public Object getDefaultValue()
	{
		return null;
	}

	public Object[] getValueChoices()
	{
		return null;
	}

	public boolean allowLikeSearch()
	{
		return false;
	}

	/**
	 * For stored {"id1","id2"}, where only "id1" resolves, the display value is {the name of that
	 * entry, "id2"}.
	 */
	public Object interpretDisplayValueFromStoredValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
	{
		if(p_value instanceof String)
		{
			return pathFromID((String)p_value,p_context);
		}
		else if(p_value instanceof String[])
		{
			String[] l_storedValue = (String[])p_value;
			String[] l_displayValue = new String[l_storedValue.length];
			for(int l_iIndex=0;l_iIndex<l_storedValue.length;l_iIndex++)
			{
				l_displayValue[l_iIndex]=pathFromID(l_storedValue[l_iIndex],p_context);
			}
			return l_displayValue;
		}
		else
		{
			throw new StorageServerException("RecordPropertyDefinitionValidator:105 - Attempt to convert invalid datatype. The RecordPropertyDefinitionValidator only supports string, shortstring, string-array and shortstring-array typed properties.",p_context);
		}
	}

	/**
	 * Resolving a path needs a virtual server, so only FileSystemEntry owners get conversion, and
	 * the search conversion does the work with that entry's server. Any other owner, including
	 * null, gets the value back unconverted.
	 */
	public Object interpretStoredValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
	{
		if(p_propertyOwner instanceof FileSystemEntry)
		{
			return interpretSearchValueFromDisplayValue(p_value,p_propDef,((FileSystemEntry)p_propertyOwner).getVirtualServer(),p_context);
		}
		
		return p_value; 
	}

	/**
	 * Each element is converted on its own, so a mixed array can hold both resolved IDs and
	 * unresolved paths.
	 */
	public Object interpretSearchValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, VirtualServer p_searchServer, Context p_context) throws BridelinException
	{
		if(p_value instanceof String)
		{
			return idFromPath((String)p_value,p_searchServer,p_context);
		}
		else if(p_value instanceof String[])
		{
			String[] l_displayValue = (String[])p_value;
			String[] l_searchValue = new String[l_displayValue.length];
			for(int l_iIndex=0;l_iIndex<l_displayValue.length;l_iIndex++)
				l_searchValue[l_iIndex]=idFromPath(l_displayValue[l_iIndex],p_searchServer,p_context);
			return l_searchValue;
		}
		else
		{
			throw new StorageServerException("RecordPropertyDefinitionValidator:158 - Attempt to convert invalid datatype. The RecordPropertyDefinitionValidator only supports string, shortstring, string-array and shortstring-array typed properties.",p_context);
		}
	}

	public boolean isValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
	{
		return true; 
	}
	
	/**
	 * Returns the entry ID of the entry found at the path on the given server, or the path itself
	 * when no entry is found.
	 */
	protected String idFromPath(String p_path, VirtualServer p_server, Context p_context) throws BridelinException
	{
		FileSystemEntry l_entryRelated = FileSystem.findEntry(p_server,p_path,false,p_context);
		if(l_entryRelated!=null)
		{
			return l_entryRelated.getEntryID();
		}
		
		return p_path;
	}
	
	/**
	 * Resolves an entry ID to the entry's name with getName. An unknown ID comes back unchanged,
	 * so a reference to a missing entry still displays as its raw ID.
	 */
	protected String pathFromID(String p_entryID, Context p_context) throws BridelinException
	{
		FileSystemEntry l_entryRelated = FileSystem.findEntryFromEntryID(p_entryID,false,p_context);
		if(l_entryRelated!=null)
		{
			return l_entryRelated.getName();
		}
		
		return p_entryID;
	}
}
