/*
 * Holds a single date-time dead property as element zero of the timestamp array slot and renders
 * it as ISO 8601 text in getValue. Setting a Timestamp directly and setting it from text both end
 * in setTimestampValue. That method checks permissions and validity, derives the stored and
 * display forms, and writes to the database and the instance only when the display value differs
 * from the current one. Creation follows the same order but always writes.
 */
package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.Set;

public class TimestampDeadProperty extends DeadProperty implements TimestampProperty
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/TimestampDeadProperty.java#17 $");
	}
	
	public String getValue()
	{
		return ServletUtil.formatDateToISO8601(getTimestampValue());
	}
	
	public Object getNativeValue()
	{
		return getTimestampValue();
	}
	
	public void setNativeValue( Object p_value, boolean p_checkPermissions, Context p_context )
		throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
	{
		if ( !(p_value instanceof Timestamp) )
			throw new InvalidPropertyValueException( getPropertyDefinition(), p_context);
		setTimestampValue( (Timestamp)p_value, p_checkPermissions, p_context);
	}
	
	public Timestamp getTimestampValue()
	{
		// Reads index 0, where setTimestampValue and internalCreateProp place the single value in
		// a one-element array.
		return m_dateValue[0];
	}
	
	public void setTimestampValue( Timestamp p_value, boolean p_checkPermissions, Context p_context )
		throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
	{
		//step 1: check to ensure permissions are valid for this operation
		checkWritePermissions(p_checkPermissions, m_owner, this, p_context);
		
		//step 2: check to ensure value is valid for this property definition
		checkValueValid(p_value, m_owner, p_context);
		
		// Read after validation but before interpretation, then compared below against the
		// re-derived display value rather than the raw argument.
		Timestamp l_oldValue = getTimestampValue();
			
		//step 4: set stored value from display value
		Timestamp l_storedValue = (Timestamp)interpretStoredFromDisplay(p_value, p_context);
			
		//set display value from stored
		Timestamp l_displayValue = (Timestamp)interpretDisplayFromStored(l_storedValue, p_context);
			
		// Timestamp.equals compares down to nanoseconds, so setting a value equal to the current
		// one does nothing: there is no database write and no instance change.
		if ( !(l_oldValue.equals(l_displayValue)) )
		{
			//step 5: write to DB
			if ( l_storedValue != null )
				l_storedValue = (Timestamp)l_storedValue.clone();
			// The stored value was cloned above, so this write receives an object separate from
			// l_storedValue as interpreted. Both updates wrap their value in a one-element array
			// placed in the timestamp slot, with every other slot null.
			internalChangeDBValue(null, null, new Timestamp[]{l_storedValue}, null, null, null, null, null, p_context);
			
			//step 7: set instance variables
			internalChangeInstValue(null, null, new Timestamp[]{l_displayValue}, null, null, null, null, null);
		}
	}
	
	protected TimestampDeadProperty( DeadPropertyDefinition p_def, Timestamp[] p_dateValue, InternalPropertyOwner p_owner, int p_versionNumber )
	{
		super( p_def, null, null, p_dateValue, null, null, null, null, p_owner, p_versionNumber);
	}
		
	protected void internalChangePropertyValue( String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, Context p_context)
		throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
	{
		try
		{
			// The JDBC escape form is tried first, and on IllegalArgumentException the trimmed
			// text is parsed as ISO 8601. Because setTimestampValue sits inside the same try, an
			// IllegalArgumentException it throws also leads to a second attempt through the ISO
			// parser. Language and namespaces are ignored, and permissions are not checked.
			Timestamp l_value = Timestamp.valueOf(p_value);
			setTimestampValue( l_value, false, p_context );
		}
		catch(IllegalArgumentException l_iae)
		{
			try
			{
				Timestamp l_value = WebdavUtil.convertISO8601ToTimeStamp(p_value.trim());
				setTimestampValue( l_value, false, p_context );
			}
			catch(NumberFormatException l_nfe)
			{
				throw new PropertyValueFormatException(p_value + " not a Date", p_context);
			}
		}
	}
	
	protected static DeadProperty internalCreateProp( InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef,
			Object p_propValue, Context p_context )
		throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException, InvalidPropertyValueException
	{
		// The outer catch turns any IllegalArgumentException raised during validation,
		// interpretation or the write into a PropertyValueFormatException. A
		// PropertyValueFormatException thrown by the inner parse passes through it untouched.
		try
		{
			//step 1: ensure that type is correct and ensure Date object has no side effects
			Timestamp l_displayValue = null;
			// A string goes through the same two parsers as internalChangePropertyValue. A
			// Timestamp is cloned so later changes to the caller's object do not reach the
			// property, and null or any other type is rejected.
			if ( p_propValue instanceof String )
			{
				try
				{
					l_displayValue = Timestamp.valueOf((String)p_propValue);
				}
				catch (IllegalArgumentException l_iae)
				{
					try
					{
						l_displayValue = WebdavUtil.convertISO8601ToTimeStamp(((String)p_propValue).trim());
					}
					catch(NumberFormatException l_nfe)
					{
						throw new PropertyValueFormatException((String)p_propValue + " not a Date",p_context);
					}
				}
			}
			else if ( p_propValue instanceof Timestamp )
				l_displayValue = (Timestamp)(((Timestamp)p_propValue).clone());
			else
				throw new PropertyValueFormatException("LongDeadProperty:64",p_context);

			
			//step 2: check to ensure value is valid for this property definition
			checkValueValid(p_propDef, l_displayValue, p_owner, p_context);
			
			//step 4: set stored value from display value
			Timestamp l_storedValue = (Timestamp)interpretStoredFromDisplay(p_propDef, l_displayValue, p_owner, p_context);
			
			//step 5: write to DB
			internalWriteToDB(p_owner, p_versionNumber, p_propDef, null, null, new Timestamp[]{l_storedValue}, null, null, null, null, null, p_context);
			
			//step 6: set display value from stored
			l_displayValue = (Timestamp)interpretDisplayFromStored(p_propDef, l_storedValue, p_owner, p_context);
			
			//create the TimestampDeadProperty with the new value
			return new TimestampDeadProperty(p_propDef, new Timestamp[]{l_displayValue}, p_owner, p_versionNumber);
		}
		catch(IllegalArgumentException l_nfe)
		{
			throw new PropertyValueFormatException("LongDeadProperty:71",p_context);
		}
	}
}
