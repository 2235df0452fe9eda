package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.WebdavUtil;

import java.util.Set;

/*************************************************************
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/LongArrayDeadProperty.java#19 $
 * Represents a long array property
 *************************************************************/
public class LongArrayDeadProperty extends ArrayDeadProperty implements LongArrayProperty
{
    /**
     * Registers this file's revision string when the class is first loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/LongArrayDeadProperty.java#19 $");
    }

    //*************************************************************
    //  ArrayProperty interface functions
    //*************************************************************
    /*************************************************************
     * Gets the delimiter used for this array
     * @return returns the array delimiter for this array property
     *************************************************************/
    public String getArrayDelimiter() {
        // The delimiter is the element tag name ("XS:long"), not a separator character. getValue
        // wraps each element in this tag.
        return ARRAY_DELIMITER;
    }
    /*************************************************************
     * Gets the array size
     * @return returns the array size
     *************************************************************/
    public int getArraySize() {
        // Counts the display values held in memory. A property created from an empty array reports
        // 0.
        return m_numberValue.length;
    }

    //*************************************************************
    //  AbstractProperty interface functions
    //*************************************************************
    /*************************************************************
     * Gets the value as a string
     * @return returns the value
     *************************************************************/
    public String getValue() {
        // Builds one XML element per value with nothing between elements. For values 1 and 2 the
        // result is "<XS:long ns-decl>1</XS:long><XS:long ns-decl>2</XS:long>", where ns-decl is
        // whatever WebdavUtil returns for the XML Schema namespace. An empty array gives an empty
        // string.
        StringBuffer l_return = new StringBuffer();
        for (int i = 0; i < m_numberValue.length; i++) {
            l_return.append("<");
            l_return.append(ARRAY_DELIMITER);
            l_return.append(" ");
            // The namespace declaration is repeated inside every element, so each element can be
            // read on its own.
            l_return.append(WebdavUtil.getNamespaceDeclaration(Namespace.findXmlSchemaNamespace()));
            l_return.append(">");
            l_return.append(m_numberValue[i]);
            l_return.append("</");
            l_return.append(ARRAY_DELIMITER);
            l_return.append(">");
        }
        return l_return.toString();
    }
    /*************************************************************
     * Gets the array values as an array of strings (where array item is the value).
     * e.g. will show <XS:long>1</XS:long><XS:long>2</XS:long> as {"1", "2"}.
     * @return returns the array value
     *************************************************************/
    public String[] getValues() {
        // Produces the bare decimal text of each value, without tags, in the same order as the
        // stored array. A null element would throw here, because toString is called on each one.
        String[] l_values = new String[m_numberValue.length];
        for (int i = 0; i < m_numberValue.length; i++) {
            l_values[i] = m_numberValue[i].toString();
        }
        return l_values;
    }
    /*************************************************************
     * Gets the array's value as a collection (actually an array)
     * of objects (each element in the array of objects is a Long object)
     * @return returns the array value
     *************************************************************/
    public Object getNativeValue() {
        // Returns the same array object as getLongValues, not a copy.
        return getLongValues();
    }
    /*************************************************************
     * Sets the value
     * @param p_value          Property Value (collection of objects) to set. The input
     *                         collection must consist only of Long objects.
     * @param p_checkPermissions Check permissions on the Property
     * @param p_context        Context to use for executing method
     * @throws InvalidPropertyValueException   Thrown if the value is not a Long array
     * @throws PropertyException
     * @throws StorageServerException
     * @throws PropertyValueFormatException
     * @throws PropertyWriteException
     *************************************************************/
    public void setNativeValue(Object p_value,
                               boolean p_checkPermissions,
                               Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException {
        // Only a Long[] is accepted. Other array types, such as long[] or Integer[], are rejected
        // before any permission or constraint check runs. A null value also fails this test.
        if (!(p_value instanceof Long[])) {
            throw new InvalidPropertyValueException(getPropertyDefinition(), p_context);
        }
        // Goes through setLongValues so the caller's array is copied before it is validated and
        // stored.
        setLongValues((Long[]) p_value, p_checkPermissions, p_context);
    }

    //*************************************************************
    //  LongArrayProperty interface functions
    //*************************************************************
    /*************************************************************
     * Gets an array of long values from the property.
     * @return returns value as long array
     *************************************************************/
    public Long[] getLongValues() {
        // Returns the held array itself. A caller that writes into it changes the in-memory value
        // without any permission check, validation or database write.
        return m_numberValue;
    }
    /*************************************************************
     * Sets a long array property to a copy of the given values. The values must be
     * within the constraints on this property; otherwise an exception will be thrown.
     * @param p_value          array of Long values to set the property to
     * @param p_checkPermissions Check permissions on the StoredObject
     * @param p_context        Context to use for executing method
     * @exception PropertyException
     * @throws InvalidPropertyValueException
     *************************************************************/
    public void setLongValues(Long[] p_value, boolean p_checkPermissions, Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException {
        // The array is copied first, so the caller cannot change the value after validation by
        // editing its own array.
        internalSetLongValues(copyLongArray(p_value), p_checkPermissions, p_context);
    }

    //*************************************************************
    //  LongArrayDeadProperty specific fuctions
    //*************************************************************
    //*************************************************************
    //  Constructors
    //*************************************************************
    protected LongArrayDeadProperty(DeadPropertyDefinition p_def, Long[] p_numberValue, InternalPropertyOwner p_owner, int p_versionNumber) {
        // Only the number-array slot is filled. Every other value slot of the base class is passed
        // as null for this type.
        super(p_def, null, p_numberValue, null, null, null, null, null, p_owner, p_versionNumber);
    }

    /**
     * Parses the text form written by getValue back into values. This path never checks
     * permissions (it passes false), so callers must have done that already.
     */
    protected void internalChangePropertyValue(String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, Context p_context) throws InvalidPropertyValueException,
                                                                                                                                              PropertyException,
                                                                                                                                              StorageServerException,
                                                                                                                                              PropertyValueFormatException,
                                                                                                                                              PropertyWriteException {
        // Any parse failure is reported as a format error that contains the raw input text.
        try {
            String[] l_value = parseStringInput(p_value, "long");
            // A single bad element rejects the whole array. No partial value is stored.
            internalSetLongValues(createLongFromString(l_value), false, p_context);
        }
        catch (InternalException l_ie) {
            throw new PropertyValueFormatException(p_value + " not a Long array", p_context);
        }
    }

    /**
     * Factory used when the property does not exist yet. It accepts either a Long[] or the tagged
     * string form. The order is: validate, convert to the stored form, write the row, then build
     * the object from the stored form converted back for display.
     */
    protected static DeadProperty internalCreateProp(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, Context p_context) throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException, InvalidPropertyValueException {
        Long[] l_displayValue = null;
        if (p_propValue instanceof Long[]) {
            // The caller's array is copied, so the new property does not share it.
            l_displayValue = copyLongArray((Long[]) p_propValue);
        } else if (p_propValue instanceof String) {
            try {
                String[] l_value = parseStringInput((String) p_propValue, "long");
                l_displayValue = createLongFromString(l_value);
            }
            catch (InternalException l_ie) {
                // These string codes identify which branch of this class raised the failure.
                throw new PropertyValueFormatException("LongArrayDeadProperty:131", p_context);
            }
        } else {
            // Any value type other than Long[] or String is rejected as a format error, and null
            // also falls here. Nothing is written to the database.
            throw new PropertyValueFormatException("LongArrayDeadProperty:133", p_context);
        }
        // Need to make sure constraints allow this value to be set; if not, exception gets
        // thrown here.
        checkValueValid(p_propDef, l_displayValue, p_owner, p_context);
        // interpret the value to put into the db
        Long[] l_storedValue = (Long[]) interpretStoredFromDisplay(p_propDef, l_displayValue, p_owner, p_context);
        // The row is written before the object is built. If the write throws, no property object
        // is returned.
        internalWriteToDB(p_owner, p_versionNumber, p_propDef, null, l_storedValue, null, null, null, null, null, null, p_context);
        // interpret value to display it
        l_displayValue = (Long[]) interpretDisplayFromStored(p_propDef, l_storedValue, p_owner, p_context);
        LongArrayDeadProperty l_newProp = new LongArrayDeadProperty(p_propDef, l_displayValue, p_owner, p_versionNumber);
        return l_newProp;
    }

    /**
     * Not final, so a reassignment would change both the tag that getValue writes and the value
     * getArrayDelimiter returns.
     */
    protected static String ARRAY_DELIMITER = "XS:long";

    /**
     * The order matters: permissions, then constraints, then the database write, then the
     * in-memory update. A failure at any step leaves the in-memory value unchanged. Unlike the
     * single-value classes, this always writes, even when the value is equal to the current one.
     */
    private void internalSetLongValues(Long[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException,
                                                                                                             StorageServerException,
                                                                                                             InvalidPropertyValueException,
                                                                                                             PropertyValueFormatException,
                                                                                                             PropertyWriteException {
        // check if caller has permissions to set this value
        checkWritePermissions(p_checkPermissions, m_owner, this, p_context);
        // Need to make sure constraints allow this value to be set; if not, exception gets
        // thrown here.
        checkValueValid(p_value, m_owner, p_context);
        // interpret the value to put into the db
        Long[] l_storedValue = (Long[]) interpretStoredFromDisplay(p_value, p_context);
        // Writes the database row before the in-memory value is changed. A failed write therefore
        // leaves memory matching the old row.
        internalChangeDBValue(null, l_storedValue, null, null, null, null, null, null, p_context);
        // interpret value to display it
        Long[] l_displayValue = (Long[]) interpretDisplayFromStored(l_storedValue, p_context);
        // The held value becomes the display form derived from the stored values.
        internalChangeInstValue(null, l_displayValue, null, null, null, null, null, null);
    }

    /**
     * Converts with Long.valueOf. Whitespace, decimal points and values outside the long range all
     * fail. An empty input array returns an empty Long array.
     */
    private static Long[] createLongFromString(String[] p_value) throws InternalException {
        Long[] l_return = new Long[p_value.length];
        for (int i = 0; i < p_value.length; i++) {
            try {
                l_return[i] = Long.valueOf(p_value[i]);
            }
            catch (NumberFormatException l_nfe) {
                // The bad element's text is not included in the message. Callers map this
                // exception to a format error.
                throw new InternalException("LongArrayDeadProperty:186");
            }
        }
        return l_return;
    }
}
