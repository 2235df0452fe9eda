/*
 * Restricts a string-valued property to names of abilities known on the owning entry's virtual
 * server. The constructor accepts only the four datatype codes listed below and keeps the code.
 * isValueValid later uses that code to decide whether a value is a single string or a string
 * array. Both checks resolve names through RolesManager.findAbility against the virtual server of
 * a FileSystemEntry owner, and owners of any other kind get no ability lookups.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBase;
import com.bridelin.storageServer.properties.api.PropertyOwner;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;

import java.util.Vector;

public class AbilityValuePropertyDefinitionValidator extends PropertyDefinitionValidatorBase
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/AbilityValuePropertyDefinitionValidator.java#18 $");
	}

	/**
	 * Datatype code of the definition, fixed at construction; codes 10 and 2 make isValueValid
	 * treat the value as a String array.
	 */
	private int m_dataType;
	
	public AbilityValuePropertyDefinitionValidator(PropertyDefinition p_propDef, Context p_context) throws BridelinException
	{
		super(p_propDef,p_context);
		m_dataType = p_propDef.getDatatype();
		
		// only string, short string, string array and short string array datatypes are allowed
		if(m_dataType != 9 &&
			m_dataType != 1 &&
			m_dataType != 10 &&
			m_dataType != 2)
			throw new StorageServerException("AbilityValuePropertyDefinitionValidator:52 Programmer Error, AbilityValuePropertyDefinitionValidator is only intended for use with String, Short String, String Array and Short String Array Properties.",p_context);
	}

	/**
	 * Returns true only if the owner is a FileSystemEntry and every name resolves to an ability on
	 * its virtual server. An empty array passes, since the loop never runs. The value is cast to
	 * String or String[] according to the datatype code, so it must match that type.
	 */
	public boolean isValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
	{
		if(p_propertyOwner instanceof FileSystemEntry)
		{
			VirtualServer l_vs = ((FileSystemEntry)p_propertyOwner).getVirtualServer();
			
			// array datatypes
			if(m_dataType == 10 || m_dataType == 2)
			{
				String[] l_values = (String[])p_value;
				for(int i=0;i<l_values.length;i++)
				{
					if(RolesManager.findAbility(l_values[i],l_vs,p_context)==null)
						return false;
				}
			}
			else
			{
				if(RolesManager.findAbility((String)p_value,l_vs,p_context)==null)
					return false;
			}
		}
		else
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Filters the base value choices down to those that name a known ability the context also
	 * holds. For choices {"A","B","C"}, where "B" is not found and "C" is found but not held, the
	 * result is {"A"}. A non-FileSystemEntry owner or a null choice list gets the unfiltered list
	 * back.
	 */
	public Object[] getConstrainedValueChoices(PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
	{
		Object[] l_allValues = super.getValueChoices();
		if(p_propertyOwner instanceof FileSystemEntry &&
			l_allValues!=null)
		{
			FileSystemEntry l_entry = (FileSystemEntry)p_propertyOwner;
			Vector l_vector = new Vector();
			Ability l_ability = null;
			for(int i=0;i<l_allValues.length;i++)
			{
				l_ability = RolesManager.findAbility((String)l_allValues[i],l_entry.getVirtualServer(),p_context);
				if(l_ability != null && p_context.hasAbility(l_ability,p_context))
					l_vector.add(l_allValues[i]);
			}

			// Sized exactly to the matches, so toArray fills and returns this same array.
			Object[] l_constrainedValues = new Object[l_vector.size()];
			l_constrainedValues = l_vector.toArray(l_constrainedValues);
			return l_constrainedValues;
		}
		else
		{
			return l_allValues;
		}
	}
	
}
