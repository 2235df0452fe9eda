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
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/LongIndexedProperty.java#17 $
 * Simple property implementation
 * Represents a long property
 *************************************************************/
public class LongIndexedProperty extends IndexedDeadProperty implements LongProperty
{
    /**
     * Registers this file's revision string when the class is first loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/LongIndexedProperty.java#17 $");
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
        // Returns the held Long object, which is immutable.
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
        // Only a Long is accepted. Other Number types and null are rejected before permissions are
        // checked.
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
        // The value lives in the base class's single m_value slot rather than in an array. The
        // cast fails if that slot holds any other type.
        return (Long) m_value;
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
        // The display form is derived from the stored form, and it is that result that is compared
        // with the current value. Equal values cause no write at all.
        Long l_displayValue = (Long) interpretDisplayFromStored(l_storedValue, p_context);
        // Throws if the current value is null.
        if (!(l_oldValue.equals(l_displayValue))) {
            // The row is written first, and memory is updated only after the write succeeds.
            internalChangeDBValue(l_storedValue, null, p_context);
            // set internal in memory value to value that was just stored in db
            internalChangeInstValue(l_displayValue);
        }
    }


    //*************************************************************
    //  LongIndexedProperty specific functions
    //*************************************************************
    //*************************************************************
    //  Constructors
    //*************************************************************
    protected LongIndexedProperty(DeadPropertyDefinition p_def, Object p_value, InternalPropertyOwner p_owner, int p_versionNumber) {
        // The value is held as given, with no copy or parsing.
        super(p_def, p_value, p_owner, p_versionNumber);
    }

    /**
     * Plain decimal parse, as in LongDeadProperty. Permissions are not checked on this path.
     */
    protected void internalChangePropertyValue(String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, Context p_context) throws InvalidPropertyValueException,
                                                                                                                                              PropertyException,
                                                                                                                                              StorageServerException,
                                                                                                                                              PropertyValueFormatException,
                                                                                                                                              PropertyWriteException {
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
     * Same flow as LongDeadProperty.internalCreateProp, but the write also receives the set of
     * indexed properties passed in by the caller.
     */
    protected static DeadProperty internalCreateProp(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, Set<IndexedDeadProperty> p_indexedProps, Context p_context) throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException, InvalidPropertyValueException {
        try {
            Long l_displayValue = null;
            if (p_propValue instanceof String) {
                l_displayValue = Long.valueOf((String) p_propValue);
            } else if (p_propValue instanceof Long) {
                l_displayValue = (Long) p_propValue;
            } else {
                // Null and every unsupported type are rejected before anything is written.
                throw new PropertyValueFormatException("LongIndexedProperty:64", p_context);
            }
            // Need to make sure constraints allow this value to be set; if not, exception gets
            // thrown here.
            checkValueValid(p_propDef, l_displayValue, p_owner, p_context);
            // interpret the value to put into the db
            Long l_storedValue = (Long) interpretStoredFromDisplay(p_propDef, l_displayValue, p_owner, p_context);
            // The stored value is passed as a scalar, not wrapped in an array.
            internalWriteToDB(p_owner, p_versionNumber, p_propDef, l_storedValue, null, p_indexedProps, p_context);
            // interpret stored value to set displayed value
            l_displayValue = (Long) interpretDisplayFromStored(p_propDef, l_storedValue, p_owner, p_context);
            // The object holds the display value converted back from storage, not the caller's
            // input.
            LongIndexedProperty l_newProp = new LongIndexedProperty(p_propDef, l_displayValue, p_owner, p_versionNumber);
            return l_newProp;
        }
        catch (NumberFormatException l_nfe) {
            throw new PropertyValueFormatException("LongIndexedProperty:71", p_context);
        }
    }
}
