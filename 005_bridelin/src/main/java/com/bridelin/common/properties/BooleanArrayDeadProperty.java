package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.WebdavUtil;

import java.util.Set;

/**
 * Dead property for Boolean Array type.
 * Implements NativeType methods which use the createStringFromBoolean() and createBooleanFromString()
 */
public class BooleanArrayDeadProperty extends ArrayDeadProperty implements com.bridelin.storageServer.properties.api.BooleanArrayProperty
	{
	/** id and rev strings */
	static
 		{
 		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/BooleanArrayDeadProperty.java#19 $");
 		}

	protected static String ARRAY_DELIMITER = "XS:boolean";

	/**
	 * The delimeter used to represent this value type
	 * @return String delim
	 */
	public String getArrayDelimiter()
		{
		return ARRAY_DELIMITER;
		}

	/**
	 * get the Array Size
	 * @return the size of the array
	 */
	public int getArraySize()
		{
		return m_shortStringValue.length;
		}

	/**
	 * Gets the values as a single String, each wrapped in a tag that tells the system what type is stored
	 * @return the non-human readable value used as the value in other APIs, the raw value
	 */
	public String getValue()
		{
		StringBuffer l_return = new StringBuffer();
		for(int i = 0; i < m_shortStringValue.length; i++)
			{
			// Each element is wrapped in its own typed element with the XML Schema namespace, so
			// two values give two wrapped elements back to back.
			l_return.append("<").append(ARRAY_DELIMITER).append(" ").append(WebdavUtil.getNamespaceDeclaration(Namespace.findXmlSchemaNamespace())).append(">");
			l_return.append(getStringValueFromDBString(m_shortStringValue[i]));
			l_return.append("</").append(ARRAY_DELIMITER).append(">");
			}
		return l_return.toString();
		}

	/**
	 * Gets a String[] for the values, does not include the extra delimeter value, but the human-readable value used in formatting
	 * @return a String[] of the values human-readable for this array
	 */
	public String[] getValues()
		{
		String[] l_values = new String[m_shortStringValue.length];
		for(int i = 0; i < m_shortStringValue.length; i++)
			l_values[i] = getStringValueFromDBString(m_shortStringValue[i]);
		return l_values;
		}

	/**
	 * Get the value of the property, in its NativeType
	 * @return get the value of the property as a native Object
	 */
	public Object getNativeValue()
		{
		return getBooleanValues();
		}

	/**
	 * Set the property value - for a native type - non String
	 * @param p_value The Object value to set the property to
	 * @param p_checkPermissions true checks ACLs if the AttachedPrincipalSet of the Context to see if this property can be set, false doesn't perform this check
	 * @param p_context The Context to use for this operation in DB operations
	 * @throws InvalidPropertyValueException if the value is not of the correct native type
	 */
	public void setNativeValue(Object p_value, boolean p_checkPermissions, com.bridelin.security.api.Context p_context) throws InvalidPropertyValueException, PropertyValueFormatException, PropertyException, StorageServerException, PropertyWriteException
		{
		if(p_value instanceof Boolean[] == false)
			throw new InvalidPropertyValueException(getPropertyDefinition(), p_context);

		setBooleanValues((Boolean[]) p_value, p_checkPermissions, p_context);
		}

	/**
	 * Gets the boolean values for this array, creates it from the stored string values
	 * @return Boolean[] of the values
	 */
	public Boolean[] getBooleanValues()
		{
		// Any stored value other than DB_TRUE reads back as FALSE, so an unexpected DB string
		// becomes false rather than an error.
		Boolean[] l_return = new Boolean[m_shortStringValue.length];
		for(int i = 0; i < m_shortStringValue.length; i++)
			if(m_shortStringValue[i].equals(com.bridelin.common.properties.BooleanDeadProperty.DB_TRUE))
			 	l_return[i] = Boolean.TRUE;
			else
			 	l_return[i] = Boolean.FALSE;
		return l_return;
		}

	/**
	 * Sets the boolean values for this array from a Boolean array
	 * @param p_value Boolean[] array that contains the values to set the boolean array to
	 * @param p_checkPermissions whether or not to check for permissions when set property value
	 */
	public void setBooleanValues(Boolean[] p_value, boolean p_checkPermissions) throws PropertyValueFormatException, InvalidPropertyValueException, PropertyException, StorageServerException, PropertyWriteException
		{
		// The owner must be a FileSystemEntry to supply its own context, and it is then cast to
		// DirectoryEntry; other owners must use the overload that takes a Context.
		if(m_owner instanceof com.bridelin.storageServer.api.FileSystemEntry)
			setBooleanValues(p_value, p_checkPermissions, ((DirectoryEntry)m_owner).getContextImpl());
		else
			{
			throw new StorageServerException("Use Method With Context", null);
			}
		}

	/**
	 * Sets the boolean values for this array from a Boolean array
	 * @param p_value Boolean[] array that contains the values to set the boolean array to
	 * @param p_checkPermissions whether or not to check for permissions when set property value
	 */
	public void setBooleanValues(Boolean[] p_value, boolean p_checkPermissions, com.bridelin.security.api.Context p_context) throws PropertyValueFormatException, InvalidPropertyValueException, PropertyException, StorageServerException, PropertyWriteException
		{
		// Permissions are checked before any write, and the DB is updated before the in-memory
		// value, so a failed DB write leaves the instance unchanged.
		checkWritePermissions(p_checkPermissions, m_owner, this, p_context);
		String[] l_setMe = createStringFromBoolean(p_value);

		internalChangeDBValue(l_setMe, null, null, null, null, null, null, null, p_context);
		internalChangeInstValue(l_setMe, null, null, null, null, null, null, null);
		}

	/**
	 * Converts a Boolean Array to a more easily storable String Array
	 * @param p_value Boolean[] value
	 * @return String array where the "Y" and "N" is stored for true and false values respectively for the enitre array
	 */
	private static String[] createStringFromBoolean(Boolean[] p_value)
		{
		// A null element in the array throws a NullPointerException here, since each element is
		// unboxed.
		String[] l_return = new String[p_value.length];
		for(int i = 0; i < p_value.length; i++)
			if(p_value[i].booleanValue())
			 	l_return[i] = com.bridelin.common.properties.BooleanDeadProperty.DB_TRUE;
			else
			 	l_return[i] = com.bridelin.common.properties.BooleanDeadProperty.DB_FALSE;
		return l_return;
		}

	/**
	 * Converts a String Array to a more easily gettable Boolean Array
	 * @param p_value String[] of "true" and "false" values
	 * @return Boolean[] array where True/False is stored for "true" and "false" respectively for the enitre array
	 */
	private static Boolean[] createBooleanFromString(String[] p_value) throws InternalException
		{
		// Only the exact lowercase strings "true" and "false" are accepted; " TRUE" or "1" raise
		// InternalException, which callers turn into PropertyValueFormatException.
		Boolean[] l_return = new Boolean[p_value.length];
		for(int i = 0; i < p_value.length; i++)
			if(p_value[i].equals("true"))
			 	l_return[i] = java.lang.Boolean.TRUE;
			else if(p_value[i].equals("false"))
			 	l_return[i] = java.lang.Boolean.FALSE;
			else
				throw new InternalException("BooleanArrayDeadProperty:186");
		return l_return;
		}

	/**
	 * Converts an external String Array of "true" and "false" values to the DB String Array
	 * @param p_value String[] of "true" and "false" values
	 * @return String[] array where "Y" and "N" is stored for true and false values respectively for the enitre array for the DB value
	 */
	private static String[] createDBArrayFromExternalArray(String[] p_value) throws InternalException
		{
		String[] l_return = new String[p_value.length];
		for(int i = 0; i < p_value.length; i++)
			if(p_value[i].equals("true"))
			 	l_return[i] = com.bridelin.common.properties.BooleanDeadProperty.DB_TRUE;
			else if(p_value[i].equals("false"))
			 	l_return[i] = com.bridelin.common.properties.BooleanDeadProperty.DB_FALSE;
			else
				throw new InternalException("BooleanArrayDeadProperty:186");
		return l_return;
		}

	/**
	 * gets the String value from the "Y" or "N" as in the database
	 * @param p_dbValue the db value (Y or N)
	 * @return the value "true" or "false" as applicable
	 */
	private static String getStringValueFromDBString(String p_dbValue)
		{
		// Any DB value other than DB_TRUE is shown as "false", matching getBooleanValues.
		if(p_dbValue.equals(com.bridelin.common.properties.BooleanDeadProperty.DB_TRUE))
			return "true";
		else
			return "false";
		}

	/**
	 * constructor for internal use only
	 */
	protected BooleanArrayDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, InternalPropertyOwner p_owner, int p_versionNumber)
		{
		super(p_def, p_stringValue, null, null, null, null, null, null, p_owner, p_versionNumber);
		}

	/** This method will change the stored value in the property */
	protected void internalChangePropertyValue(String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, com.bridelin.security.api.Context p_context) throws PropertyException, StorageServerException, PropertyValueFormatException, InvalidPropertyValueException, PropertyWriteException
		{
		try{
			// Parse and conversion both happen before any write, so a bad element leaves the
			// stored value untouched.
			String[] l_value = parseStringInput(p_value, "boolean");
			//build a Boolean array from the string values
			Boolean[] l_value1 = createBooleanFromString(l_value);
			// Permissions are not checked on this path; false is passed on purpose to
			// setBooleanValues.
			setBooleanValues(l_value1, false, p_context);
			}
		catch(InternalException l_ie)
			{
			throw new PropertyValueFormatException(p_value +" not a Boolean array", p_context);
			}
		}

	/** create an Array property */
	protected static DeadProperty internalCreateProp(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, com.bridelin.security.api.Context p_context) throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException
		{
		String[] l_setMe = null;
		// Accepts either a Boolean array or a tagged String; null or any other type is rejected
		// before the DB write.
		if(p_propValue instanceof Boolean[])
			l_setMe = createStringFromBoolean((Boolean[])p_propValue);
		else if(p_propValue instanceof String)
			try
				{
				String[] l_value = parseStringInput((String)p_propValue, "boolean");
				//verify this parses to the boolean type
				l_setMe = createDBArrayFromExternalArray(l_value);
				}
			catch(InternalException l_ie)
				{
				throw new PropertyValueFormatException("LongArrayDeadProperty:142", p_context);
				}
		else
			throw new PropertyValueFormatException("LongArrayDeadProperty:115", p_context);

		//private method that does write value to the db
		DeadProperty.internalWriteToDB(p_owner, p_versionNumber, p_propDef, l_setMe, null, null, null, null, null, null, null, p_context);
		return new BooleanArrayDeadProperty(p_propDef, l_setMe, p_owner, p_versionNumber);
		}
	}
