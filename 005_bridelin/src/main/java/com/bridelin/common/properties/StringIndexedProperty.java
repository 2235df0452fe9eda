package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.ShortStringProperty;

import java.util.Set;

/**
 * Indexed property whose value is a String held in m_value; when the definition is not case
 * sensitive the stored copy is lower-cased and the original casing is kept alongside it.
 */
public class StringIndexedProperty extends IndexedDeadProperty implements ShortStringProperty
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/StringIndexedProperty.java#16 $");
	}
	
	public String getValue()
	{
		return (String)m_value;
	}
	
	public Object getNativeValue()
	{
		return getValue();
	}
	
	public void setNativeValue( Object p_value, boolean p_checkPermissions, Context p_context )
		throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
	{
		// Only a String is accepted; any other type, including null, fails here before any write.
		if ( !(p_value instanceof String) )
			throw new InvalidPropertyValueException( getPropertyDefinition(), p_context);
		setPropertyValue( (String)p_value, p_checkPermissions, p_context);
	}
	
	protected StringIndexedProperty( DeadPropertyDefinition p_def, Object p_dateValue, InternalPropertyOwner p_owner, int p_versionNumber )
	{
		super( p_def, p_dateValue, p_owner, p_versionNumber );
	}
	
	protected static DeadProperty internalCreateProp( InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef,
			Object p_propValue, Set<IndexedDeadProperty> p_indexedProps, Context p_context )
	throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException, InvalidPropertyValueException
	{
		String l_displayValue = null;
		if ( p_propValue instanceof String )
		{
			l_displayValue = (String)p_propValue;
		}
		else
			throw new PropertyValueFormatException("StringIndexedProperty:75",p_context);
		
		//step 2: check to ensure value is valid for this property definition
		checkValueValid(p_propDef, l_displayValue, p_owner, p_context);
		
		//step 4: set stored value from display value
		String l_storedValue = (String)interpretStoredFromDisplay(p_propDef, l_displayValue, p_owner, p_context);
		// Stays null for case-sensitive definitions, so no separate display copy is written.
		String l_storedDisplayValue = null;
		// For a case-insensitive definition, "Foo" is written as "foo" with "Foo" kept as the
		// stored display value, so lookups on the lower-cased column match regardless of case.
		if ( !p_propDef.isCaseSensitive() )
		{
			l_storedDisplayValue = l_storedValue;
			l_storedValue = l_storedValue.toLowerCase();
		}
		
		//step 5: write to DB
		IndexedDeadProperty.internalWriteToDB(p_owner, p_versionNumber, p_propDef, l_storedValue, l_storedDisplayValue, p_indexedProps, p_context);
		
		//step 6: set display value from stored
		l_displayValue = (String)interpretDisplayFromStored(p_propDef, l_storedDisplayValue != null ? l_storedDisplayValue : l_storedValue, p_owner, p_context);
		
		//create the StringIndexedProperty with the new value
		return new StringIndexedProperty(p_propDef, l_displayValue, p_owner, p_versionNumber );
	}
	
	/**
	 * Writes to the DB only when the language or the rebuilt display value differs from the
	 * current one; permissions are not checked here.
	 */
	protected void internalChangePropertyValue( String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, Context p_context)
		throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
	{
		//check to ensure value is valid for this property definition
		checkValueValid(p_value, m_owner, p_context);
		

		// Read before any change so the comparison below sees the old value.
		String l_oldValue = getValue();
						
		// A change of language alone is enough to force a write even when the text is the same.
		boolean l_changed = false;
		//if language values are null on one and not on the other, then yes, the value changed
		if ( getValueLang() == null )
		{
			if ( p_valueLang != null )
				l_changed = true;
		}
		//if language is not equal, then the value has changed
		else if ( !getValueLang().equals(p_valueLang) )
			l_changed = true;
		
		//set stored value from display value	
		String l_storedValue = ((String)interpretStoredFromDisplay(p_value, p_context));
		String l_storedDisplayValue = null;
		// The same lower-casing rule as on create, so existing and newly created values are stored
		// alike.
		if ( !( (DeadPropertyDefinition)getPropertyDefinition() ).isCaseSensitive() )
		{
			l_storedDisplayValue = l_storedValue;
			l_storedValue = l_storedValue.toLowerCase();
		}
	
		//set display value from stored
		String l_displayValue = ((String)interpretDisplayFromStored(l_storedDisplayValue != null ? l_storedDisplayValue : l_storedValue, p_context));
		
		//did the value change?
		if ( !(l_displayValue.equals(l_oldValue)) )
			l_changed = true;
		
		//if the value actually changed, change it now
		if ( l_changed )
		{
			// The DB is written before the in-memory value, so a failed write leaves the instance
			// unchanged.
			internalChangeDBValue(l_storedValue, l_storedDisplayValue, p_context);
			internalChangeInstValue( l_displayValue );
		}
	}
}
