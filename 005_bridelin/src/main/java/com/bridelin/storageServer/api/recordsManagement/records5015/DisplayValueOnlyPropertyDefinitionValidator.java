/*
 * Pass-through property handler: each conversion between stored, display and search forms returns
 * the value it is given. Every value is valid, there is no default and no fixed list of choices,
 * and like searches are allowed. Because nothing is transformed, what is stored is exactly what is
 * displayed and searched.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyOwner;

public class DisplayValueOnlyPropertyDefinitionValidator implements PropertyDefinitionValidator2
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/DisplayValueOnlyPropertyDefinitionValidator.java#15 $");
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
	 * The definition, owner and context are unused, so the result is always the same object that
	 * was passed in.
	 */
	public Object interpretDisplayValueFromStoredValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
	{
		return p_value;
	}

	public Object interpretStoredValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
	{
		return p_value; 
	}

	public Object interpretSearchValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, VirtualServer p_searchServer, Context p_context) throws BridelinException
	{
		return p_value; 
	}

	public boolean isValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
	{
		return true; 
	}
}
