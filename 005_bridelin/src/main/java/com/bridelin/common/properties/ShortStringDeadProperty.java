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
 *  Defines semantics for Bridelin supplied ShortStringProperty type. 
 *  The Bridelin-supplied dead property that models the ShortStringProperty type.
 */
public class ShortStringDeadProperty extends DeadProperty implements ShortStringProperty {
 
/* ---------------------- *
 * ShortStringProperty impl *
 * ---------------------- */

	public String getValue()
	{
		// Assumes the short-string array has at least one element; the constructor callers always
		// pass a one-element array.
		return m_shortStringValue[0]; // Get the first element of the array
	}
	
	/**
	 * Returns the value of the property, respects the semantics of the ShortStringProperty, will return String.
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
		// Only String is accepted; anything else is rejected before the permission check.
		if (!(p_value instanceof String)) {
			throw new InvalidPropertyValueException(getPropertyDefinition(), p_context);
		}
		setPropertyValue((String)p_value,p_checkPermissions,p_context);
	}
	
	/**
	 * Do not use this method to instantiate a ShortStringDeadProperty!  Constructing a ShortStringDeadProperty is a complex process
	 * managed by the internalCreateProp() method in this class.
	 */
	protected ShortStringDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, String p_valueLang, Set<Namespace> p_valueNamespaces, InternalPropertyOwner p_owner, int p_versionNumber)
	{
		// Uses the first value slot, the short-string one, together with the language and
		// namespaces.
		super(p_def,p_stringValue,null,null,null,null,p_valueLang,p_valueNamespaces,p_owner,p_versionNumber);
	}

	/*--------------------------*
	* Internally Used Methods   *
	*--------------------------*/

	/**
	 * This method handles all of the work that creating a ShortStringDeadProperty
	 * needs to do, including writing the value to the db.
	 *
	 * It then creates and returns the resulting ShortStringDeadProperty object.
	 */
	protected static DeadProperty internalCreateProp(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, Context p_context)
		throws StorageServerException,DuplicatePropertyException,PropertyValueFormatException,InvalidPropertyValueException
	{
		// Non-String input is rejected with a format error and nothing is written.
		String l_displayValue = null;
		//  Interpret the value as a string.
		if (p_propValue instanceof String) {
			l_displayValue = (String)p_propValue;
			checkValueValid(p_propDef, l_displayValue, p_owner, p_context);
			String l_storedValue = (String)interpretStoredFromDisplay(p_propDef, l_displayValue, p_owner, p_context);
			//  Write the value to the db.
			String l_storedDisplayValue = null;
			// When the definition is not case sensitive, the lower-cased value is stored and the
			// original case is kept separately as the display value; e.g. "AbC" is stored as "abc"
			// with display "AbC".
			if (!p_propDef.isCaseSensitive()) {
				l_storedDisplayValue = l_storedValue;
				l_storedValue = l_storedValue.toLowerCase();
			}
			// When the definition is case sensitive, the display slot gets a one-element array
			// holding null.
			internalWriteToDB(p_owner, p_versionNumber, p_propDef, new String[] {l_storedValue}, null, null, null, new String[] {l_storedDisplayValue}, null, null, null, p_context);
			//  Interpret the stored value and create the inst values.
			l_displayValue = (String)interpretDisplayFromStored(p_propDef, (l_storedDisplayValue==null) ? l_storedValue : l_storedDisplayValue, p_owner, p_context);
		} else {
			throw new PropertyValueFormatException("StringProperty:77", p_context);
		}
		// The language and namespaces are not passed here, even though the instance could hold
		// them.
		return new ShortStringDeadProperty(p_propDef, new String[] {l_displayValue}, null, null, p_owner, p_versionNumber);
	}

	/**
	 * Changes the value of the property, given a new value.
	 * We must also do sanity checks prior to setting it.
	 */
	protected void internalChangePropertyValue(String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, Context p_context)
		throws InvalidPropertyValueException,PropertyException,StorageServerException,PropertyValueFormatException,PropertyWriteException
	{
		// Validation runs first, so an invalid value throws before anything is compared or
		// written.
		checkValueValid(p_value, m_owner, p_context);
		// Throws NullPointerException if the current value is null.
		String l_oldValue = this.getValue();
		//  Check to see if anything changed.  This assumes that the only allowable variations to
		//  the format occur when interpreting the value.
		boolean l_changed = false;
		// A change of language alone is enough to write, even when the text is the same.
		if (getValueLang() == null) {
			if (p_valueLang != null) {
				l_changed = true;
			}
		} else if (!getValueLang().equals(p_valueLang)) {
			l_changed = true;
		}
		String l_storedValue = (String)interpretStoredFromDisplay(p_value, p_context);
		String l_storedDisplayValue = null;
		// The old value is compared with the case-preserved display form, so a change of case
		// alone still counts as a change.
		if (!((DeadPropertyDefinition)getPropertyDefinition()).isCaseSensitive()) {
			l_storedDisplayValue = l_storedValue;
			l_storedValue = l_storedValue.toLowerCase();
		}
		String l_displayValue = (String)interpretDisplayFromStored((l_storedDisplayValue==null) ? l_storedValue : l_storedDisplayValue, p_context);
		// Nothing is written to the db or the instance when neither the language nor the display
		// value has changed.
		if (!l_oldValue.equals(l_displayValue)) {
			l_changed = true;
		}
		//  If anything changed...
		if (l_changed) {
			//  Update the stored and display values.
			internalChangeDBValue(new String[] {l_storedValue}, null, null, null, new String[] {l_storedDisplayValue}, null, p_valueLang, p_valueNamespaces, p_context);
			//  Update the instance values.
			internalChangeInstValue(new String[] {l_displayValue}, null, null, null, new String[] {l_displayValue}, null, p_valueLang, p_valueNamespaces);
		}
  	}	
  	
	/*-------------------*
	* CVS Header			 *
	*--------------------*/
	static {	
		// Registers this class's version string when the class is loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/ShortStringDeadProperty.java#18 $");
	}	
}
