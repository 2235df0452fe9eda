package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.StringProperty;

import java.util.Set;

/**
 * Defines semantics for Bridelin supplied StringProperty type.
 * The Bridelin-supplied dead property that models the StringProperty type.
 *
 * @attrs noInheritableDoc
 */
public class StringDeadProperty extends DeadProperty implements StringProperty {

/* ---------------------- *
 * StringProperty impl *
 * ---------------------- */

	/** Returns the value of the property */
	public String getValue()
	{
		// Assumes the array has at least one element; the constructor callers always pass a
		// one-element array.
		return m_stringValue[0]; // Get the first element of the array
	}

	/**
	 * Returns the value of the property, respects the semantics of the StringProperty, will return String.
	*/
	public Object getNativeValue()
	{
		// Gives a String, not the underlying array.
		return getValue();
	}

	/** Changes the value of the property */
	public void setNativeValue(Object p_value, boolean p_checkPermissions, Context p_context)
		throws InvalidPropertyValueException,PropertyException,StorageServerException,PropertyValueFormatException,PropertyWriteException
	{
		// Non-String values are rejected before any permission check or write.
		if (!(p_value instanceof String)) {
			throw new InvalidPropertyValueException(getPropertyDefinition(), p_context);
		}
		setPropertyValue((String)p_value,p_checkPermissions,p_context);
	}

	/**
	 * Do not use this method to instantiate a StringDeadProperty!  Constructing a StringDeadProperty is a complex process
	 * managed by the internalCreateProp() method in this class.
	 */
	protected StringDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, String p_valueLang, Set<Namespace> p_valueNamespaces, InternalPropertyOwner p_owner, int p_versionNumber)
	{
		// The value goes into the fifth slot, along with the language and namespaces.
		super(p_def,null,null,null,p_stringValue,null,p_valueLang,p_valueNamespaces,p_owner,p_versionNumber);
	}

	/*--------------------------*
	* Internally Used Methods   *
	*--------------------------*/

	/**
	 * This method handles all of the work that creating a StringDeadProperty
	 * needs to do, including writing the value to the db.
	 *
	 * It then creates and returns the resulting StringDeadProperty object.
	 */
	protected static DeadProperty internalCreateProp(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, Set<Namespace> p_valueNamespaces, String p_valueLang, Context p_context)
		throws StorageServerException,DuplicatePropertyException,PropertyValueFormatException,InvalidPropertyValueException
	{
		// Only a String is accepted; anything else throws before any db write.
		String l_displayValue = null;
		//  Interpret the value as a string.
		if (p_propValue instanceof String) {
			l_displayValue = (String)p_propValue;
			checkValueValid(p_propDef, l_displayValue, p_owner, p_context);
			String l_storedValue = (String)interpretStoredFromDisplay(p_propDef, l_displayValue, p_owner, p_context);
			//  Write the value to the db.
			internalWriteToDB(p_owner, p_versionNumber, p_propDef, null, null, null, new String[] {l_storedValue}, null, null, p_valueNamespaces, p_valueLang, p_context);
			//  Interpret the stored value and create the inst values.
			l_displayValue = (String)interpretDisplayFromStored(p_propDef, l_storedValue, p_owner, p_context);
		} else {
			// The language and namespaces are written to the db together with the value.
			throw new PropertyValueFormatException("StringProperty:59", p_context);
		}
		return new StringDeadProperty(p_propDef, new String[] {l_displayValue}, p_valueLang, p_valueNamespaces, p_owner, p_versionNumber);
	}

	/**
	 * Changes the value of the property, given a new value.
	 * We must also do sanity checks prior to setting it.
	 */
	protected void internalChangePropertyValue(String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, Context p_context)
		throws InvalidPropertyValueException,PropertyException,StorageServerException,PropertyValueFormatException,PropertyWriteException
	{
		checkValueValid(p_value, m_owner, p_context);
		// Throws NullPointerException if the current value is null.
		String l_oldValue = this.getValue();
		//  Check to see if anything changed.  This assumes that the only allowable variations to
		//  the format occur when interpreting the value.
		boolean l_changed = false;
		// A change of language alone is enough to write the value again.
		if (getValueLang() == null) {
			if (p_valueLang != null) {
				l_changed = true;
			}
		} else if (!getValueLang().equals(p_valueLang)) {
			l_changed = true;
		}
		String l_storedValue = (String)interpretStoredFromDisplay(p_value, p_context);
		// The comparison uses the round-tripped display form, so an input that differs only in a
		// way the conversion removes counts as unchanged.
		String l_displayValue = (String)interpretDisplayFromStored(l_storedValue, p_context);
		// Nothing is written when neither the language nor the display value has changed.
		if (!l_oldValue.equals(l_displayValue)) {
			l_changed = true;
		}
		//	 If anything changed...
		if (l_changed) {
			//  Update the stored and display values.
			internalChangeDBValue(null, null, null, new String[] {l_storedValue}, null, null, p_valueLang, p_valueNamespaces, p_context);
			//  Update the instance values.
			internalChangeInstValue(null, null, null, new String[] {l_displayValue}, null, null, p_valueLang, p_valueNamespaces);
		}
	}

	/*-------------------*
	* CVS Header			 *
	*--------------------*/
	static {
		// Registers this class's version string when the class is loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/StringDeadProperty.java#17 $");
	}
}
