package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;

import java.util.Set;

/**
 * Dead property for boolean type.
 * 
 */
public class BooleanDeadProperty extends DeadProperty implements com.bridelin.storageServer.properties.api.BooleanProperty
	{
	/** id and rev strings */
	static
 		{
 		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/BooleanDeadProperty.java#16 $");
 		}

	/** this is the boolean representation stored in the DB */
	public static final String DB_TRUE = "Y";
	/** this is the boolean representation stored in the DB */
	public static final String DB_FALSE = "N";

	/**
	 * Get the value of the property, in its human readable string form
	 * @return the human-readable string representation of the property, as it is returned by default in webdav
	 */
	public String getValue()
		{
		if(getBooleanValue())
			return "true";
		return "false";
		}

	/**
	 * Get the value of the property, in its NativeType
	 * @return get the value of the property as a native Object
	 */
	public Object getNativeValue()
		{
		return getBooleanValue();
		}

	/**
	 * Set the property value - for a native type - non String
	 * @param p_value The Object value to set the property to
	 * @param p_checkPermissions true checks ACLs if the AttachedPrincipalSet of the Context to see if this property can be set, false doesn't perform this check
	 * @param p_context The Context to use for this operation in DB operations
	 * @throws InvalidPropertyValueException if the value is not of the correct native type
	 */
	public void setNativeValue(Object p_value, boolean p_checkPermissions, com.bridelin.security.api.Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
		{
		if(p_value instanceof Boolean == false)
			throw new InvalidPropertyValueException(getPropertyDefinition(), p_context);

		setBooleanValue((Boolean) p_value, p_checkPermissions, p_context);
		}

	/**
	 * Gets the boolean value, created from the stored string value
	 * @return boolean of the value
	 */
	public Boolean getBooleanValue()
		{
		// Only the first stored string is read; a value other than DB_TRUE reads as false.
		if(m_shortStringValue[0].equals(DB_TRUE))
		 	return Boolean.TRUE;
		else
		 	return Boolean.FALSE;
		}

	/**
	 * Sets the boolean value
	 * @param p_value boolean value to set the value to
	 * @param p_checkPermissions whether or not to check for permissions when set property value
	 */
	public void setBooleanValue(Boolean p_value, boolean p_checkPermissions, com.bridelin.security.api.Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
		{
		// Permission is checked even when the value ends up unchanged.
		checkWritePermissions(p_checkPermissions, m_owner, this, p_context);
		Boolean l_oldValue = getBooleanValue();
		// The write is skipped when the value is unchanged, so setting the same value costs no DB
		// update.
		if(l_oldValue.equals(p_value) == false)
			{
			String l_value;
			// A null Boolean fails the equals check above and then throws a NullPointerException
			// here when unboxed.
			if(p_value)
			 	l_value = DB_TRUE;
			else
			 	l_value = DB_FALSE;
			internalChangeDBValue(new String[]{l_value}, null, null, null, null, null, null, null, p_context);
			internalChangeInstValue(new String[]{l_value}, null, null, null, null, null, null, null);
			}
		}

	/**
	 * constructor for internal use only
	 */
	protected BooleanDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, InternalPropertyOwner p_owner, int p_versionNumber)
		{
		super(p_def, p_stringValue, null, null, null, null, null, null, p_owner, p_versionNumber);
		}

	/** This method will change the stored value in the property */
	protected void internalChangePropertyValue(String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, com.bridelin.security.api.Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
		{
		boolean l_value;
		// Surrounding whitespace is trimmed, but case matters: "True" is rejected.
		if(p_value.trim().equals("true"))
			l_value = true;
		else if(p_value.trim().equals("false"))
			l_value = false;
		else
			throw new PropertyValueFormatException(p_value +" not a Boolean", p_context);

		// Permissions are not checked on this path.
		setBooleanValue(l_value, false, p_context);
		}

	/** create a boolean type property */
	protected static DeadProperty internalCreateProp(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, com.bridelin.security.api.Context p_context) throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException
		{
		String l_value;
		// The String form is trimmed and must be exactly "true" or "false"; a Boolean is mapped
		// straight to DB_TRUE or DB_FALSE.
		if(p_propValue instanceof String)
			{
			if(((String) p_propValue).trim().equals("true"))
				l_value = DB_TRUE;
			else if(((String) p_propValue).trim().equals("false"))
				l_value = DB_FALSE;
			else
				throw new PropertyValueFormatException("BooleanProperty:138", p_context);
			}
		else if(p_propValue instanceof Boolean)
			{
			if(((Boolean) p_propValue).booleanValue())
				l_value = DB_TRUE;
			else
				l_value = DB_FALSE;
			}
		else
			throw new PropertyValueFormatException("BooleanProperty:64", p_context);

		String[] l_setMe = {l_value};
		//private method that does write value to the db
		DeadProperty.internalWriteToDB(p_owner, p_versionNumber, p_propDef, l_setMe, null, null, null, null, null, null, null, p_context);

		return new BooleanDeadProperty(p_propDef, l_setMe, p_owner, p_versionNumber);
		}
	}
