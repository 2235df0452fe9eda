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
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.util.WebdavUtil;

import java.util.Set;

/** The dead property that models the java.lang.String[] type
 */
public class StringArrayDeadProperty extends ArrayDeadProperty implements StringArrayProperty {

	// ---------------------- *
	// StringArrayProperty *
	// ---------------------- */

		public String getArrayDelimiter() {
			// Gives the same tag name as the short-string array class.
			return ARRAY_DELIMITER;
		}

		/** Returns the number of values the property has */
		public int getArraySize() {
			// Counts the fifth constructor slot, the one this class fills.
			return m_stringValue.length;
		}

		/** Returns the value of the property, returns a concatenated, wrapped array of <ItemTag>value1</ItemTag><ItemTag>value2</ItemTag>*/
		public String getValue()
		{

			// Yields an empty string when the array is empty; each item carries a namespace
			// declaration and CDATA, so special characters inside a value are not read as markup.
			StringBuffer l_return = new StringBuffer();
			for(int i=0;i<m_stringValue.length;i++) {
				l_return.append("<");
				l_return.append(ARRAY_DELIMITER);
				// add XML schema namespace declaration
				l_return.append(" ");
				l_return.append(WebdavUtil.getNamespaceDeclaration(Namespace.findXmlSchemaNamespace()));
				l_return.append(">");
				l_return.append(Xml.wrapInCDATA(m_stringValue[i]));
				l_return.append("</");
				l_return.append(ARRAY_DELIMITER);
				l_return.append(">");
			}
			return l_return.toString();
		}

		/**
		 * Returns the values of the property, respects the semantics of the StringArrayProperty, will return String[].
		*/
		public String[] getValues()
		{
			return getStringValues();
		}

		/**
		 * Returns the value of the property, respects the semantics of the StringArrayProperty, will return String[].
		*/
		public Object getNativeValue()
		{
			return getStringValues();
		}


		/** Changes the value of the property */
		public void setNativeValue(Object p_value, boolean p_checkPermissions, Context p_context)
			throws InvalidPropertyValueException,PropertyException,StorageServerException,PropertyValueFormatException,PropertyWriteException
		{
			// A single String is rejected here, not parsed; use internalChangePropertyValue for
			// text input.
			if (!(p_value instanceof String[])) {
				throw new InvalidPropertyValueException(getPropertyDefinition(), p_context);
			}
			setStringValues((String[])p_value,p_checkPermissions,p_context);
		}

		/** Returns the value of the property as an array of Strings */
		public String[] getStringValues()
		{
			// The instance array itself is returned, not a copy.
			return m_stringValue;
		}

		/** Changes the values of the property */
		public void setStringValues(String[] p_value, boolean p_checkPermissions, Context p_context)
			throws InvalidPropertyValueException,PropertyException,StorageServerException,PropertyValueFormatException,PropertyWriteException
		{
			// The caller's array is copied first, so their later edits do not change what was
			// validated and stored.
			internalSetStringValues(copyStringArray(p_value),p_checkPermissions,p_context);
		}

	/*--------------------------*
	* Internally Used Methods   *
	*--------------------------*/

		/**
		 * Do not use this method to instantiate a StringArrayDeadProperty!  Constructing one is a complex process
		 * managed by the internalCreateProp() method in this class.
		 */
		protected StringArrayDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, InternalPropertyOwner p_owner, int p_versionNumber)
		{
			// The values go into the fifth slot, not the short-string one, and the stored value
			// keeps its case, with no lower-casing step.
			super(p_def,null,null,null,p_stringValue,null,null,null,p_owner,p_versionNumber);
		}

		/**
		 * Changes the value of the property, given a new value.
		 * The new value is parsed as a string array before it is set.
		 */
		protected void internalChangePropertyValue(String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, Context p_context)
			throws InvalidPropertyValueException,PropertyException,StorageServerException,PropertyValueFormatException,PropertyWriteException
		{
			// A parse failure from parseStringInput becomes a PropertyValueFormatException that
			// names the input.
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
		 * This method handles all of the work that creating a StringArrayDeadProperty
		 * needs to do, including writing the value to the db.
		 * It then creates and returns the resulting StringArrayDeadProperty object.
		 */
		protected static DeadProperty internalCreateProp(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, Context p_context)
			throws StorageServerException,DuplicatePropertyException,PropertyValueFormatException,InvalidPropertyValueException
		{
			// Accepts a String[] or a parseable String; any other type fails before validation or
			// a db write.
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
			// Validation comes before conversion and the write, so a rejected value leaves the db
			// untouched.
			checkValueValid(p_propDef, l_displayValue, p_owner, p_context);
			String[] l_storedValue = (String[])interpretStoredFromDisplay(p_propDef, l_displayValue, p_owner, p_context);
			//  Write the value to the db.
			internalWriteToDB(p_owner, p_versionNumber, p_propDef, null, null, null, l_storedValue, null, null, null, null, p_context);
			//  Interpret the stored value and create the inst values.
			l_displayValue = (String[])interpretDisplayFromStored(p_propDef, l_storedValue, p_owner, p_context);
			// Built from the values read back from the stored form, so the instance matches the
			// db.
			return new StringArrayDeadProperty(p_propDef, l_displayValue, p_owner, p_versionNumber);
		}



	/*-----------------------*
	 * CVS Header Static		*
	 *-----------------------*/

		protected static String ARRAY_DELIMITER = "XS:string";

		static {
			// Registers this class's version string when the class is loaded.
			ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/StringArrayDeadProperty.java#19 $");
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
			internalChangeDBValue(null, null, null, l_storedValue, null, null, null, null, p_context);
			//  Interpret the stored value and set it in the instance.
			String[] l_displayValue = (String[]) interpretDisplayFromStored(l_storedValue, p_context);
			// Only the fifth slot is set; there is no separate display copy, unlike the
			// short-string variant.
			internalChangeInstValue(null, null, null, l_displayValue, null, null, null, null);
		}

}
