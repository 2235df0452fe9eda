package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Something that holds properties, such as a file system entry or a user.
 */
public interface PropertyOwner
{
    /**
     * Get the property of this owner for a definition.
     *
     * @param p_propDef the property definition
     * @param p_checkPermissions whether read permission of the caller is checked
     * @param p_context A security context identifying the user performing the operation
     * @return the property, or null if the owner has no value for it
     */
    public Property getProperty(PropertyDefinition p_propDef, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /**
     * Get all properties of this owner.
     *
     * @param p_checkPermissions whether read permission of the caller is checked
     */
    public Property[] getProperties(boolean p_checkPermissions, Context p_context) throws BridelinException;

    /**
     * Removes a property from this owner.
     *
     * @param p_checkPermissions whether write permission of the caller is checked
     */
    public void deleteProperty(Property p_prop, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /*
     * Each add method gives this owner a property for the definition with the value and saves it.
     * The definition's datatype must match the method; p_checkPermissions tells whether write
     * permission of the caller is checked.
     */

    /** Adds a property holding the value in string form, converted to the definition's datatype. */
    public Property addProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /** Adds a property holding a string value. */
    public StringProperty addStringProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /** Adds a property holding string values. */
    public StringArrayProperty addStringArrayProperty(PropertyDefinition p_propDef, String[] p_value, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /** Adds a property holding a short string value. */
    public ShortStringProperty addShortStringProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /** Adds a property holding short string values. */
    public ShortStringArrayProperty addShortStringArrayProperty(PropertyDefinition p_propDef, String[] p_value, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /** Adds a property holding a long value. */
    public LongProperty addLongProperty(PropertyDefinition p_propDef, Long p_value, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /** Adds a property holding long values. */
    public LongArrayProperty addLongArrayProperty(PropertyDefinition p_propDef, Long[] p_value, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /** Adds a property holding a decimal value. */
    public BigDecimalProperty addBigDecimalProperty(PropertyDefinition p_propDef, BigDecimal p_value, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /** Adds a property holding decimal values. */
    public BigDecimalArrayProperty addBigDecimalArrayProperty(PropertyDefinition p_propDef, BigDecimal[] p_value, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /** Adds a property holding a boolean value. */
    public BooleanProperty addBooleanProperty(PropertyDefinition p_propDef, Boolean p_value, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /** Adds a property holding boolean values. */
    public BooleanArrayProperty addBooleanArrayProperty(PropertyDefinition p_propDef, Boolean[] p_value, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /** Adds a property holding a timestamp value. */
    public TimestampProperty addTimestampProperty(PropertyDefinition p_propDef, Timestamp p_value, boolean p_checkPermissions, Context p_context) throws BridelinException;

    /** Adds a property holding timestamp values. */
    public TimestampArrayProperty addTimestampArrayProperty(PropertyDefinition p_propDef, Timestamp[] p_value, boolean p_checkPermissions, Context p_context) throws BridelinException;
}
