package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.util.WebdavUtil;

import java.util.Set;

/**
 * Array dead property whose values are kept in the short-string slot; a definition that is not
 * case sensitive stores a lower-cased copy beside the original display values.
 */
public class ShortStringArrayDeadProperty extends ArrayDeadProperty implements ShortStringArrayProperty {
// The Bridelin-supplied dead property that models the ShortStringArrayProperty type

	// ---------------------- *
	// ShortStringArrayProperty *
	// ---------------------- */

		public String getArrayDelimiter() {
			// The same tag name opens and closes each item in getValue.
			return ARRAY_DELIMITER;
		}

		/** Returns the number of values the property has */
		public int getArraySize() {
			// Counts the short-string slot, the one this class fills in its constructor.
			return m_shortStringValue.length;
		}

		/** Returns the value of the property, returns a concatenated, wrapped array of <ItemTag>value1</ItemTag><ItemTag>value2</ItemTag>*/
		public String getValue()
		{

			// Yields an empty string when the array has no items; each item gets its own namespace
			// declaration and a CDATA wrapper, e.g. two values give two sibling elements.
			StringBuffer l_return = new StringBuffer();
			for(int i=0;i<m_shortStringValue.length;i++) {
				l_return.append("<");
				l_return.append(ARRAY_DELIMITER);
				// add XML schema namespace declaration
				l_return.append(" ");
				l_return.append(WebdavUtil.getNamespaceDeclaration(Namespace.findXmlSchemaNamespace()));
				l_return.append(">");
				l_return.append(Xml.wrapInCDATA(m_shortStringValue[i]));
				l_return.append("</");
				l_return.append(ARRAY_DELIMITER);
				l_return.append(">");
			}
			return l_return.toString();
		}

		/**
		 * Returns the values of the property, respects the semantics of the ShortStringArrayProperty, will return String[].
		*/
		public String[] getValues()
		{
			return getStringValues();
		}

		/**
		 * Returns the value of the property, respects the semantics of the ShortStringArrayProperty, will return String[].
		*/
		public Object getNativeValue()
		{
			return getStringValues();
		}


		/** Changes the value of the property */
		public void setNativeValue(Object p_value, boolean p_checkPermissions, Context p_context)
			throws InvalidPropertyValueException,PropertyException,StorageServerException,PropertyValueFormatException,PropertyWriteException
		{
			// Only a String[] is accepted here; a single String goes through
			// internalChangePropertyValue, which parses it.
			if (!(p_value instanceof String[])) {
				throw new InvalidPropertyValueException(getPropertyDefinition(), p_context);
			}
			// setStringValues copies the array first, so later edits by the caller do not reach
			// the stored values.
			setStringValues((String[])p_value,p_checkPermissions,p_context);
		}

		/** Returns the value of the property as an array of Strings */
		public String[] getStringValues()
		{
			// The instance array itself is returned, not a copy.
			return m_shortStringValue;
		}

		/** Changes the values of the property */
		public void setStringValues(String[] p_value, boolean p_checkPermissions, Context p_context)
			throws InvalidPropertyValueException,PropertyException,StorageServerException,PropertyValueFormatException,PropertyWriteException
		{
			// The copy is taken before validation so that later steps never work on the caller's
			// array.
			internalSetStringValues(copyStringArray(p_value),p_checkPermissions,p_context);
		}

		/**
		 * Do not use this method to instantiate a ShortStringArrayDeadProperty!  Constructing one is a complex process
		 * managed by the internalCreateProp() method in this class.
		 */
		protected ShortStringArrayDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, InternalPropertyOwner p_owner, int p_versionNumber)
		{
			// The values go into the first value slot, the short-string one; the fifth slot, the
			// one used by StringArrayDeadProperty, is left null.
			super(p_def,p_stringValue,null,null,null,null,null,null,p_owner,p_versionNumber);
		}

	/*--------------------------*
	* Internally Used Methods   *
	*--------------------------*/

		/**
		 * Changes the value of the property, given a new value.
		 * The new value is parsed as a string array before it is set.
		 */
		protected void internalChangePropertyValue(String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, Context p_context)
			throws InvalidPropertyValueException,PropertyException,StorageServerException,PropertyValueFormatException,PropertyWriteException
		{
			// Parse failures show up as InternalException and are rethrown as a format error that
			// names the rejected input.
			try {

			// check to make sure that value is an array
			String[] l_value=parseStringInput(p_value, "string");

			// Permissions are not checked on this path, since false is passed.
			internalSetStringValues(l_value,false,p_context);
			} catch (InternalException l_ie) {
				throw new PropertyValueFormatException(p_value + " not a string array", p_context);
			}
		}

		/**
		 * This method handles all of the work that creating a ShortStringArrayDeadProperty needs to do,
		 * including writing the value to the db.
		 * It then creates and returns the resulting ShortStringArrayDeadProperty object.
		 */
		protected static DeadProperty internalCreateProp(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, Context p_context)
			throws StorageServerException,DuplicatePropertyException,PropertyValueFormatException,InvalidPropertyValueException
		{
			// A String[] is used as given, a String is parsed into items, and any other type is
			// rejected before anything is written.
			String[] l_displayValue = null;
			//  Interpret the value as a string array.
			if (p_propValue instanceof String[]) {
				l_displayValue = (String[])p_propValue;
			} else if (p_propValue instanceof String) {
				try {
					l_displayValue = parseStringInput((String)p_propValue, "string");
				} catch (InternalException l_ie) {
					throw new PropertyValueFormatException(p_propValue + " not a string array", p_context);
				}
			} else {
				throw new PropertyValueFormatException("StringArrayDeadProperty:131", p_context);
			}
			// Validation and conversion happen before the write, so a rejected value never reaches
			// the db.
			checkValueValid(p_propDef, l_displayValue, p_owner, p_context);
			String[] l_storedValue = (String[])interpretStoredFromDisplay(p_propDef, l_displayValue, p_owner, p_context);
			//  Write the value to the db.
			String[] l_storedDisplayValue = null;
			// The display array has to be copied before lowering, because lowerCaseArray changes
			// its argument in place and would otherwise lower the display values too.
			if (!p_propDef.isCaseSensitive()) {
				l_storedDisplayValue = l_storedValue;
				l_storedValue = copyStringArray(l_storedValue);
				lowerCaseArray(l_storedValue);
			}
			// For definitions that are not case sensitive, the lower-cased array goes in the
			// stored slot and the original-case array in the display slot; otherwise the display
			// slot is null.
			internalWriteToDB(p_owner, p_versionNumber, p_propDef, l_storedValue, null, null, null, l_storedDisplayValue, null, null, null, p_context);
			//  Interpret the stored value and create the inst values.
			l_displayValue = (String[])interpretDisplayFromStored(p_propDef, (l_storedDisplayValue==null) ? l_storedValue : l_storedDisplayValue, p_owner, p_context);
			// The instance is built from the values read back from the stored form, so it matches
			// what was written.
			return new ShortStringArrayDeadProperty(p_propDef, l_displayValue, p_owner, p_versionNumber);
		}


/*-----------------------*
 * CVS Header Static		*
 *-----------------------*/

	protected static String ARRAY_DELIMITER = "XS:string";

	static {
		// Registers this class's version string when the class is loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/ShortStringArrayDeadProperty.java#24 $");
	}




/*-------------------*
 * Private Stuff		 *
 *-------------------*/

	private void internalSetStringValues(String[] p_value, boolean p_checkPermissions, Context p_context)
		throws InvalidPropertyValueException,PropertyException,StorageServerException,PropertyValueFormatException,PropertyWriteException
	{
		//  Check to see if we are authorized.
		checkWritePermissions(p_checkPermissions, m_owner, this, p_context);
		//  Check the validity of the value.
		checkValueValid(p_value, m_owner, p_context);
		//  Interpret the value to convert to stored representation.
		String[] l_storedValue = (String[])interpretStoredFromDisplay(p_value, p_context);
		//  Store the value in the db.
		String[] l_storedDisplayValue = null;
		// The same lower-casing and copying as in internalCreateProp, so a value changed later is
		// stored the same way as a newly created one.
		if (!((DeadPropertyDefinition)getPropertyDefinition()).isCaseSensitive()) {
			l_storedDisplayValue = l_storedValue;
			l_storedValue = copyStringArray(l_storedValue);
			lowerCaseArray(l_storedValue);
		}
		internalChangeDBValue(l_storedValue, null, null, null, l_storedDisplayValue, null, null, null, p_context);
		//  Interpret the stored value and set it in the instance.
		String[] l_displayValue = (String[]) interpretDisplayFromStored((l_storedDisplayValue==null) ? l_storedValue : l_storedDisplayValue, p_context);
		// The display array fills both the value slot and the display slot of the instance.
		internalChangeInstValue(l_displayValue, null, null, null, l_displayValue, null, null, null);
	}

		/**
		 * Changes the array in place; a null element would throw NullPointerException.
		 */
		private static void lowerCaseArray(String[] p_array)
		{
			for (int i=0; i<p_array.length; i++) {
				p_array[i] = p_array[i].toLowerCase();
			}
		}

}
