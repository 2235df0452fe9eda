package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;

import java.util.Set;

/*************************************************************
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/LongDeadProperty.java#19 $
 * Simple property implementation
 * Represents a long property
 *************************************************************/
public class LongDeadProperty extends DeadProperty implements LongProperty
{
    /**
     * Registers this file's revision string when the class is first loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/LongDeadProperty.java#19 $");
    }

    //*************************************************************
    //  AbstractProperty interface functions
    //*************************************************************
    /*************************************************************
     * returns value tied to property.
     * @return value of property
     *************************************************************/
    public String getValue() {
        // Throws if the held value is null.
        return getLongValue().toString();
    }
    /*************************************************************
     * Gets the value
     * @return value of property
     *************************************************************/
    public Object getNativeValue() {
        // Returns the Long object itself. Long is immutable, so callers cannot change the held
        // value through it.
        return getLongValue();
    }
    /*************************************************************
     * Sets the value
     * @param p_value          Property Value to set; must be a Long object.
     * @param p_checkPermissions Check permissions on the Property
     * @param p_context        Context to use for executing method
     * @throws InvalidPropertyValueException   Thrown if the value is not a Long
     * @throws PropertyException
     * @throws StorageServerException
     * @throws PropertyValueFormatException
     * @throws PropertyWriteException
     *************************************************************/
    public void setNativeValue(Object p_value,
                               boolean p_checkPermissions,
                               Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException {
        // Only a Long is accepted. Integer and other Number types, and null, are rejected before
        // any permission check runs.
        if (!(p_value instanceof Long)) {
            throw new InvalidPropertyValueException(getPropertyDefinition(), p_context);
        }
        setLongValue((Long) p_value, p_checkPermissions, p_context);
    }

    //*************************************************************
    //  LongProperty interface functions
    //*************************************************************
    /*************************************************************
     * Gets a long value from the property.
     * @return returns value as long
     *************************************************************/
    public Long getLongValue() {
        // The single value is kept as element 0 of the base class's number array. Constructing
        // this class with an empty array makes this throw.
        return m_numberValue[0];
    }
    /*************************************************************
     * Sets a long property. The value must be
     * within the constraints on this property; otherwise an exception will be thrown.
     * @param p_value          value that long property will be set to
     * @param p_checkPermissions Check permissions on the StoredObject
     * @param p_context        Context to use for executing method
     * @exception PropertyException
     * @throws InvalidPropertyValueException
     *************************************************************/
    public void setLongValue(Long p_value, boolean p_checkPermissions, Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException {
        // check if caller has permissions to set this value
        checkWritePermissions(p_checkPermissions, m_owner, this, p_context);
        // Need to make sure constraints allow this value to be set; if not, exception gets
        // thrown here.
        checkValueValid(p_value, m_owner, p_context);
        // interpret the value to put into the db
        Long l_storedValue = (Long) interpretStoredFromDisplay(p_value, p_context);
        // Only write to db if value has changed - dead properties do not have implicit default values.
        Long l_oldValue = getLongValue();
        // The comparison below decides whether anything is written. When it finds the value equal
        // to the current one, neither the database nor memory is touched.
        Long l_displayValue = (Long) interpretDisplayFromStored(l_storedValue, p_context);
        // Throws if the current value is null.
        if (!(l_oldValue.equals(l_displayValue))) {
            // The stored value is wrapped in a one-element array to match the base class's array
            // slot.
            internalChangeDBValue(null, new Long[] {l_storedValue}, null, null, null, null, null, null, p_context);
            // set internal in memory value to value that was just stored in db
            internalChangeInstValue(null, new Long[] {l_displayValue}, null, null, null, null, null, null);
        }
    }


    //*************************************************************
    //  LongDeadProperty specific functions
    //*************************************************************
    //*************************************************************
    //  Constructors
    //*************************************************************
    protected LongDeadProperty(DeadPropertyDefinition p_def, Long[] p_numberValue, InternalPropertyOwner p_owner, int p_versionNumber) {
        // The same base layout as the array type: only the number-array slot is set, and it is
        // expected to hold exactly one element.
        super(p_def, null, p_numberValue, null, null, null, null, null, p_owner, p_versionNumber);
    }

    /**
     * Parses plain decimal text with Long.valueOf, so "12" works and " 12" or "12.0" do not.
     * Permissions are not checked on this path.
     */
    protected void internalChangePropertyValue(String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, Context p_context) throws InvalidPropertyValueException,
                                                                                                                                              PropertyException,
                                                                                                                                              StorageServerException,
                                                                                                                                              PropertyValueFormatException,
                                                                                                                                              PropertyWriteException {
        // Only NumberFormatException is mapped to a format error. Constraint and write failures
        // from setLongValue propagate unchanged.
        try {
            Long l_value = Long.valueOf(p_value);
            setLongValue(l_value, false, p_context);
        }
        catch (NumberFormatException l_nfe) {
            // A null input also lands here, because Long.valueOf(null) throws
            // NumberFormatException.
            throw new PropertyValueFormatException(p_value + " not a long", p_context);
        }
    }

    /**
     * Factory for a new property, taking a String or a Long. It validates, writes the stored form,
     * then builds the object holding the display form converted back from storage.
     */
    protected static DeadProperty internalCreateProp(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, Context p_context) throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException, InvalidPropertyValueException {
        try {
            Long l_displayValue = null;
            if (p_propValue instanceof String) {
                l_displayValue = Long.valueOf((String) p_propValue);
            } else if (p_propValue instanceof Long) {
                l_displayValue = (Long) p_propValue;
            } else {
                // Null and every other type are rejected here, and nothing is written.
                throw new PropertyValueFormatException("LongDeadProperty:64", p_context);
            }
            // Need to make sure constraints allow this value to be set; if not, exception gets
            // thrown here.
            checkValueValid(p_propDef, l_displayValue, p_owner, p_context);
            // interpret the value to put into the db
            Long l_storedValue = (Long) interpretStoredFromDisplay(p_propDef, l_displayValue, p_owner, p_context);
            // Written as a one-element array. The value read back by getLongValue comes from index
            // 0 of this array.
            internalWriteToDB(p_owner, p_versionNumber, p_propDef, null, new Long[] {l_storedValue}, null, null, null, null, null, null, p_context);
            // interpret stored value to set displayed value
            l_displayValue = (Long) interpretDisplayFromStored(p_propDef, l_storedValue, p_owner, p_context);
            // The object is built only after the database write has succeeded.
            LongDeadProperty l_newProp = new LongDeadProperty(p_propDef, new Long[] {l_displayValue}, p_owner, p_versionNumber);
            return l_newProp;
        }
        catch (NumberFormatException l_nfe) {
            // The catch covers only the String branch. A Long input cannot raise this exception.
            throw new PropertyValueFormatException("LongDeadProperty:71", p_context);
        }
    }
}
