package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;

/**
 * CLOB values are stored in an array. The Clob Property uses the size of the Clob to determine how many DB records to use.
 */
public class ClobDeadProperty extends StringArrayDeadProperty
{
	public static final int MAX_STRING_LENGTH = 2000;
	public static final int DATATYPE_CLOB = 13;

	/** id and rev strings */
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/ClobDeadProperty.java#8 $");
		}

	/**
	 * Gets the actual human readable value of the property as a single string
	 * @return the value of the String part of the property as a single string
	 */
	public String getValue()
		{
		// The parent's values are used because this class's own getStringValues always returns
		// null.
		String[] l_strings = super.getStringValues();
		// An empty chunk array gives null, not an empty string.
		if(l_strings.length > 0)
			{
			StringBuilder l_builder = new StringBuilder(l_strings[0]);
			for(int i = 1; i < l_strings.length; i++)
				l_builder.append(l_strings[i]);
			return l_builder.toString();
			}
		else
			return null;
		}

	/**
	 * Set the property value - for a native type - non String
	 * @param p_value The Object value to set the property to
	 * @param p_checkPermissions true checks ACLs if the AttachedPrincipalSet of the Context to see if this property can be set, false doesn't perform this check
	 * @param p_context The Context to use for this operation in DB operations
	 * @throws StorageServerException if the value is not any String
	 */
	public void setNativeValue(Object p_value, boolean p_checkPermissions, com.bridelin.security.api.Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
		{
		if(p_value instanceof String == false)
			throw new StorageServerException("Property value is not a string", p_context);

			String l_propValue = (String)p_value;

			String[] l_displayValue = segment(l_propValue);
			super.setNativeValue(l_displayValue, p_checkPermissions, p_context);
		}

	/**
	 * Not supported for Clob values
	 *
	 * @return always null
	 */
	public String[] getStringValues()
		{
		return null;
		}

	/**
	 * constructor, used for internal use only
	 */
	protected ClobDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, InternalPropertyOwner p_owner, int p_versionNumber)
		{
		super(p_def, p_stringValue, p_owner, p_versionNumber);
		}

	/** create a clob type property */
	protected static DeadProperty internalCreateProp(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, com.bridelin.security.api.Context p_context) throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException, InvalidPropertyValueException
		{
		if(p_propValue instanceof String == false)
			throw new PropertyValueFormatException("ClobDeadProperty:126", p_context);

		String l_propValue = (String) p_propValue;

		// Validation is done on the split display value before anything is written to the DB.
		String[] l_displayValue = segment(l_propValue);

		DeadProperty.checkValueValid(p_propDef, l_displayValue, p_owner, p_context);

		String[] l_storedValue = (String[]) interpretStoredFromDisplay(p_propDef, l_displayValue, p_owner, p_context);
		DeadProperty.internalWriteToDB(p_owner, p_versionNumber, p_propDef, null, null, null, l_storedValue, null, null, null, null, p_context);

		// The instance holds the display form rebuilt from what was stored, so it matches what a
		// later read from the DB would give.
		l_displayValue = (String[]) interpretDisplayFromStored(p_propDef, l_storedValue, p_owner, p_context);

		return new ClobDeadProperty(p_propDef, l_displayValue, p_owner, p_versionNumber);
		}

		private static String[] segment(String p_value)
			{
			if(p_value == null)
				return null;

			// An empty string is stored as a single empty chunk, so it differs from null, which
			// gives a null array.
			if(p_value.length() == 0)
				{
				String[] l_ans = new String[1];
				l_ans[0] = "";
				return l_ans;
				}

			//Divide up the long string into smaller string chunks
			int l_numSegments = (p_value.length() / MAX_STRING_LENGTH) + (((p_value.length() % MAX_STRING_LENGTH) == 0)? 0 : 1);
			String[] l_array = new String[l_numSegments];
			int l_start = 0;
			int l_end = 0;
			for(int i = 0; i < l_array.length; i++)
				{
				// The last chunk is cut at the string end, so for 4500 characters the third chunk
				// holds 500.
				l_end = Math.min(l_start + MAX_STRING_LENGTH, p_value.length());
				l_array[i] = p_value.substring(l_start, l_end);
				l_start += MAX_STRING_LENGTH;
				}
			return l_array;
			}
		}
