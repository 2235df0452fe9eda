/*
 * Converts relationship properties between stored entry IDs and displayed entry names, the same
 * way as the record handler, and also keeps the name and namespace of the related property. Those
 * two names live in the base class's value-choice list as strings tagged with PROP_NAME_PREFIX or
 * PROP_NAMESPACE_PREFIX. The public getValueChoices, addValueChoice and removeValueChoice are
 * overridden to hide or refuse that list. The related-name setters and getters therefore reach it
 * only through the super versions. The constructor admits only the four listed datatype codes.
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
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBase;
import com.bridelin.storageServer.properties.api.PropertyOwner;

public class RecordRelationshipPropertyDefinitionValidator extends PropertyDefinitionValidatorBase
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/RecordRelationshipPropertyDefinitionValidator.java#16 $");
	}

	/**
	 * The datatype check runs after the base constructor, so a definition with any other datatype
	 * fails before the validator can be used.
	 */
	public RecordRelationshipPropertyDefinitionValidator(PropertyDefinition p_propDef, Context p_context) throws BridelinException
	{
		super(p_propDef,p_context);
		int l_dataType = p_propDef.getDatatype();
		
		// only string, short string, string array and short string array datatypes are allowed
		if(l_dataType != 9 &&
			l_dataType != 1 &&
			l_dataType != 10 &&
			l_dataType != 2)
			throw new StorageServerException("RecordRelationshipPropertyDefinitionValidator:52 Programmer Error, RecordRelationshipPropertyDefinitionValidator is only intended for use with String, Short String, String Array and Short String Array Properties.",p_context);
	}
	
	//Value choices hold the related property data; they are hidden and cannot be edited directly
	public Object[] getValueChoices()
	{
		// Returns null so callers never see the tagged entries that hold the related names; this
		// class reads them itself through super.getValueChoices.
		return null;
	}

	/**
	 * Refuses outside edits to the hidden choice list; the related-name setters change it through
	 * super.addValueChoice instead.
	 */
	public void addValueChoice(Object p_valueChoice, boolean p_isDefault, Context p_context) throws BridelinException
	{
		throw new StorageServerException("RecordRelationshipPropertyDefinitionValidator:62 Programmer Error, RecordRelationshipPropertyDefinitionValidator should never have addValueChoice called on it.",p_context);
	}

	/**
	 * Refused for the same reason as addValueChoice; the setters remove old tagged entries through
	 * super.removeValueChoice.
	 */
	public void removeValueChoice(Object p_valueChoice, Context p_context) throws BridelinException
	{
		throw new StorageServerException("RecordRelationshipPropertyDefinitionValidator:68 Programmer Error, RecordRelationshipPropertyDefinitionValidator should never have removeValueChoice called on it.",p_context);
	}

	//RecordRelationshipPropertyDefinitionValidator should return false in support of this method
	public boolean allowLikeSearch()
	{
		return false;
	}

	/**
	 * Same lookup as the record handler: each ID that is found becomes that entry's name, an ID
	 * that is not found stays as is, and types other than String or String[] raise
	 * StorageServerException.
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
			throw new StorageServerException("RecordRelationshipPropertyDefinitionValidator:186 - Attempt to convert invalid datatype. The RecordPropertyDefinitionValidator only supports string, shortstring, string-array and shortstring-array typed properties.",p_context);
		}
	}

	/**
	 * Only FileSystemEntry owners supply the virtual server needed to look up paths; for other
	 * owners the display value is stored as given.
	 */
	public Object interpretStoredValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
	{
		if(p_propertyOwner instanceof FileSystemEntry)
		{
			return interpretSearchValueFromDisplayValue(p_value,p_propDef,((FileSystemEntry)p_propertyOwner).getVirtualServer(),p_context);
		}
		
		return p_value; 
	}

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
			throw new StorageServerException("RecordRelationshipPropertyDefinitionValidator:239 - Attempt to convert invalid datatype. The RecordPropertyDefinitionValidator only supports string, shortstring, string-array and shortstring-array typed properties.",p_context);
		}
	}

	/**
	 * This implementation always returns true.
	 */
	public boolean isValueValid(Object p_value)
	{
		return true;
	}

	/**
	 * Accepts any value, without checking that the referenced entries exist.
	 */
	public boolean isValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
	{
		return true;
	}
	
	public Object getDefaultValue()
	{
		return null;
	}

	/**
	 * Replaces the related property name. Every choice tagged with PROP_NAME_PREFIX is removed,
	 * then one tagged entry is added unless the argument is null. With choices
	 * {"PROP_NAME_PRE_a","PROP_NAMESPACE_PRE_b"}, a call with "c" leaves the namespace entry plus
	 * "PROP_NAME_PRE_c", and a call with null leaves only the namespace entry. Each existing
	 * choice must be a String, since it is cast.
	 */
	public void setRelatedPropertyName(String p_propertyName, Context p_context) throws BridelinException
	{
		Object[] l_existingValues = super.getValueChoices();
		if(l_existingValues != null &&
			l_existingValues.length > 0)
		{
			for(int i=0;i<l_existingValues.length;i++)
			{
				if(((String)l_existingValues[i]).startsWith(PROP_NAME_PREFIX))
					super.removeValueChoice(l_existingValues[i],p_context);
			}
		}
		
		if(p_propertyName != null)
		{
			super.addValueChoice(PROP_NAME_PREFIX + p_propertyName, false,  p_context);
		}
	}

	/**
	 * Same replacement as setRelatedPropertyName, but for choices tagged with
	 * PROP_NAMESPACE_PREFIX; entries that hold the name are left alone.
	 */
	public void setRelatedPropertyNamespaceName(String p_propertyNamespaceName, Context p_context) throws BridelinException
	{
		Object[] l_existingValues = super.getValueChoices();
		if(l_existingValues != null &&
			l_existingValues.length > 0)
		{
			for(int i=0;i<l_existingValues.length;i++)
			{
				if(((String)l_existingValues[i]).startsWith(PROP_NAMESPACE_PREFIX))
					super.removeValueChoice(l_existingValues[i],p_context);
			}
		}
		
		if(p_propertyNamespaceName != null)
		{
			super.addValueChoice(PROP_NAMESPACE_PREFIX + p_propertyNamespaceName, false,  p_context);
		}
	}

	/**
	 * Returns the text after the prefix of the first choice tagged with PROP_NAME_PREFIX. It
	 * returns null when there is no such choice or the list is null or empty. The loop stops as
	 * soon as a match is found, so for "PROP_NAME_PRE_c" the result is "c".
	 */
	public String getRelatedPropertyName()
	{
		String l_propertyName = null;
		Object[] l_existingValues = super.getValueChoices();
		if(l_existingValues != null &&
			l_existingValues.length > 0)
		{
			for(int i=0;i<l_existingValues.length && (l_propertyName==null);i++)
			{
				if(((String)l_existingValues[i]).startsWith(PROP_NAME_PREFIX))
					l_propertyName = ((String)l_existingValues[i]).substring(PROP_NAME_PREFIX.length());
			}
		}

		return l_propertyName;
	}

	/**
	 * Same search as getRelatedPropertyName, using the namespace prefix, and likewise null when no
	 * tagged choice exists.
	 */
	public String getRelatedPropertyNamespaceName()
	{
		String l_propertyNamespaceName = null;
		Object[] l_existingValues = super.getValueChoices();
		if(l_existingValues != null &&
			l_existingValues.length > 0)
		{
			for(int i=0;i<l_existingValues.length && (l_propertyNamespaceName==null);i++)
			{
				if(((String)l_existingValues[i]).startsWith(PROP_NAMESPACE_PREFIX))
					l_propertyNamespaceName = ((String)l_existingValues[i]).substring(PROP_NAMESPACE_PREFIX.length());
			}
		}

		return l_propertyNamespaceName;
	}

	/**
	 * Entry ID of the entry at the path on the given server, or the path itself when no entry
	 * matches.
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
	 * Name of the entry with the given ID, or the ID itself when no entry matches.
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
	
	/**
	 * Tag for the hidden choice that holds the related property name. Neither prefix begins with
	 * the other, so a name entry never matches the namespace search and a namespace entry never
	 * matches the name search.
	 */
	private static String PROP_NAME_PREFIX = "PROP_NAME_PRE_";
	/**
	 * Tag for the hidden choice that holds the related property's namespace name.
	 */
	private static String PROP_NAMESPACE_PREFIX = "PROP_NAMESPACE_PRE_";
}
