/*
 * Supplies a creation-date property whose value is read from the owner rather than from storage.
 * File system entries give their creation timestamp and users give their creation date. The
 * property has no default and no value choices, allows like searches and accepts any value. Search
 * values pass through unchanged.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyOwner;

public class CreationDatePropertyDefinitionValidator implements PropertyDefinitionValidator2
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/CreationDatePropertyDefinitionValidator.java#17 $");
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
		return true;
	}

	/**
	 * For FileSystemEntry and UserBase owners the given value is ignored; it is returned only for
	 * owners of any other kind.
	 */
	public Object interpretDisplayValueFromStoredValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
	{
		if(p_propertyOwner instanceof FileSystemEntry)
			return ((FileSystemEntry)p_propertyOwner).getCreationTimestamp();
		else if(p_propertyOwner instanceof UserBase)
			return ((UserBase)p_propertyOwner).getCreationDate();
		else
			return p_value;
	}

	/**
	 * Delegates to the display conversion, so for entries and users whatever is written is
	 * replaced by the owner's creation time, while other owners keep the given value.
	 */
	public Object interpretStoredValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
	{
		return interpretDisplayValueFromStoredValue(p_value, p_propDef, p_propertyOwner, p_context);
	}

	public Object interpretSearchValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, VirtualServer p_searchServer, Context p_context) throws BridelinException
	{
		return p_value; 
	}

	/**
	 * Accepts every value, including null.
	 */
	public boolean isValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
	{
		return true;
	}
}
