/*
 * Holds a multi-valued date-time dead property as a Timestamp array and exposes it as the native
 * array, as ISO 8601 strings, or as an XML fragment with one element per date. Each write runs in
 * the same order: validate against the definition, derive the stored value from the display value,
 * write it to the database, derive the display value back from what was stored, then set or
 * construct the instance. Text input is split by parseStringInput and each piece is parsed by
 * createTimestampFromString.
 */
package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Set;

public class TimestampArrayDeadProperty extends ArrayDeadProperty implements TimestampArrayProperty
{
	/**
	 * Serves as the element name for both the opening and the closing tag of every entry built in
	 * getValue.
	 */
	protected static String ARRAY_DELIMITER = "XS:dateTime";
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/TimestampArrayDeadProperty.java#21 $");
	}
	
	public String getArrayDelimiter()
	{
		return ARRAY_DELIMITER;
	}
	
	public int getArraySize()
	{
		return m_dateValue.length;
	}
	
	public String getValue()
	{
		// Each date becomes one element made of an opening tag with the XML Schema namespace
		// declaration, the ISO 8601 text and a closing tag. Entries are joined with no separator
		// or wrapper, so an empty array yields an empty string and two dates yield two adjacent
		// elements.
		StringBuffer l_return = new StringBuffer();
		for ( int i = 0; i < m_dateValue.length; i++ )
		{
			l_return.append("<");
			l_return.append(ARRAY_DELIMITER);
			l_return.append(" ");
			l_return.append( WebdavUtil.getNamespaceDeclaration( Namespace.findXmlSchemaNamespace() ) );
			l_return.append(">");
			l_return.append( ServletUtil.formatDateToISO8601( m_dateValue[i] ) );
			l_return.append("</");
			l_return.append(ARRAY_DELIMITER);
			l_return.append(">");
		}
		return l_return.toString();
	}
	
	public String[] getValues()
	{
		String[] l_values = new String[m_dateValue.length];
		for ( int i = 0; i < m_dateValue.length; i++ )
		{
			l_values[i] = ServletUtil.formatDateToISO8601( m_dateValue[i] );
		}
		return l_values;
	}
	
	public Object getNativeValue()
	{
		return getTimestampValues();
	}
	
	public void setNativeValue( Object p_value, boolean p_checkPermissions, Context p_context )
		throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
	{
		if ( !(p_value instanceof Timestamp[]) )
			throw new InvalidPropertyValueException( getPropertyDefinition(), p_context);
		setTimestampValues( (Timestamp[])p_value, p_checkPermissions, p_context);
	}
	
	public Timestamp[] getTimestampValues()
	{
		return m_dateValue;
	}
	
	public void setTimestampValues( Timestamp[] p_value, boolean p_checkPermissions, Context p_context )
		throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
	{
		// The caller's array is passed through copyTimestampArray before any check, and the
		// caller's flag decides whether permissions are checked; the text path always passes
		// false.
		internalSetTimestampValues( copyTimestampArray(p_value), p_checkPermissions, p_context);
	}
	
	/**
	 * Writes with no comparison against the current values. All checks come before any write, and
	 * the database write precedes the instance update, so an exception from internalChangeDBValue
	 * leaves the instance unchanged. The array occupies the timestamp slot of the positional value
	 * list, the same slot the constructor and internalCreateProp use.
	 */
	private void internalSetTimestampValues( Timestamp[] p_value, boolean p_checkPermissions, Context p_context )
		throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
	{
		//step 1: check to ensure permissions are valid for this operation
		checkWritePermissions(p_checkPermissions, m_owner, this, p_context);
		
		//step 2: check to ensure value is valid for this property definition
		checkValueValid(p_value, m_owner, p_context);
		
		//step 4: set stored value from display value
		Timestamp[] l_storedValue = (Timestamp[])interpretStoredFromDisplay(p_value, p_context);
		
		//step 5: write to DB
		internalChangeDBValue(null, null, l_storedValue, null, null, null, null, null, p_context);
		
		//step 6: set display value from stored
		Timestamp[] l_displayValue = (Timestamp[])interpretDisplayFromStored(l_storedValue, p_context);
		
		//step 7: set instance variables
		internalChangeInstValue(null, null, l_displayValue, null, null, null, null, null);
	}
	
	protected TimestampArrayDeadProperty( DeadPropertyDefinition p_def, Timestamp[] p_dateValue, InternalPropertyOwner p_owner, int p_versionNumber )
	{
		super( p_def, null, null, p_dateValue, null, null, null, null, p_owner, p_versionNumber);
	}
	
	protected void internalChangePropertyValue( String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, Context p_context)
		throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
	{
		try
		{
			// The language and namespaces are not used; only the text matters, and permission
			// checking is skipped by passing false.
			String[] l_value = parseStringInput(p_value, "dateTime");
			internalSetTimestampValues( createTimestampFromString( l_value ), false, p_context );
		}
		catch (InternalException l_ie)
		{
			// Only InternalException is translated here; exceptions thrown by
			// internalSetTimestampValues itself propagate unchanged.
			throw new PropertyValueFormatException(p_value + " not a timestamp array", p_context);
		}		
	}
	
	/**
	 * Parses each string on its own, and the first element that neither parser accepts aborts the
	 * whole conversion, so no partial array is returned. An empty input array gives an empty
	 * result.
	 */
	private static Timestamp[] createTimestampFromString(String[] p_value) 
	throws InternalException
	{
			Timestamp[] l_return = new Timestamp[p_value.length];
			for(int i = 0; i < p_value.length;i++)
			{
				try
				{
					// Timestamp.valueOf accepts only the JDBC escape form: a date, a space, then a
					// time with optional fractional seconds. Anything else, such as ISO 8601 text
					// with a T separator, throws IllegalArgumentException and falls through to the
					// ISO parser.
					l_return[i] = Timestamp.valueOf(p_value[i]);
				}
				catch(IllegalArgumentException l_iae)
				{
					try
					{
						// Only this path trims, so surrounding whitespace always makes the JDBC
						// attempt fail first.
						l_return[i] = WebdavUtil.convertISO8601ToTimeStamp(p_value[i].trim());
					}
					catch(NumberFormatException l_nfe)
					{
						throw new InternalException(Arrays.toString(p_value) + " not a Date");
					}
				}
			}
			
			return l_return;
	}
	
	/**
	 * Accepts a Timestamp array, passed through copyTimestampArray, or text parsed as in
	 * internalChangePropertyValue; null and other types fail both instanceof tests and are
	 * rejected. No permission check is made, and the new instance is built from the display value
	 * re-derived after the database write.
	 */
	protected static DeadProperty internalCreateProp( InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef,
			Object p_propValue, Context p_context )
		throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException, InvalidPropertyValueException
	{
		Timestamp[] l_displayValue = null;
		if ( p_propValue instanceof Timestamp[] )
		{
			l_displayValue = DeadProperty.copyTimestampArray(  (Timestamp[])p_propValue );
		}
		else if ( p_propValue instanceof String )
		{
			try
			{
				String[] l_valueString = ArrayDeadProperty.parseStringInput((String)p_propValue, "dateTime" );
				l_displayValue = createTimestampFromString( l_valueString );
			}
			catch (InternalException l_ie)
			{
				throw new PropertyValueFormatException("DateArrayDeadProperty:130", p_context);
			}
		}
		else
			throw new PropertyValueFormatException("DateArrayDeadProperty:115", p_context);
		
		//step 2: check to ensure value is valid for this property definition
		DeadProperty.checkValueValid(p_propDef, l_displayValue, p_owner, p_context);
		
		//step 4: set stored value from display value
		Timestamp[] l_storedValue = (Timestamp[])DeadProperty.interpretStoredFromDisplay(p_propDef, l_displayValue, p_owner, p_context);

		//step 5: write to DB
		DeadProperty.internalWriteToDB(p_owner, p_versionNumber, p_propDef, null, null, l_storedValue, null, null, null, null, null, p_context);
		
		//step 6: set display value from stored
		l_displayValue = (Timestamp[])DeadProperty.interpretDisplayFromStored(p_propDef, l_storedValue, p_owner, p_context);
		
		
		//create the TimestampArrayDeadProperty with the new value
		return new TimestampArrayDeadProperty(p_propDef, l_displayValue, p_owner, p_versionNumber );
	}
}
