package com.bridelin.storageServer.properties.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * A property value held by a property owner, such as a file system entry or a user, under one
 * property definition.
 */
public interface Property
{
    /** The property name, taken from its definition. */
    public String getName();

    /** The property namespace name, taken from its definition. */
    public String getNamespaceName();

    /** The value in its string form. */
    public String getValue();

    /**
     * The definition supplies the name, the namespace and the datatype code. The datatype decides
     * which typed property interface applies, so 3 holds a LongProperty and 4 a LongArrayProperty.
     */
    public PropertyDefinition getPropertyDefinition();

    /** The entry or principal this property belongs to. */
    public PropertyOwner getPropertyOwner();

    /** The entry this property belongs to, or null when its owner is not an entry. */
    public FileSystemEntry getFileSystemEntry();

    /**
     * Sets the value from its string form and saves it.
     *
     * @param p_value the new value in string form
     * @param p_checkPermissions whether write permission of the caller is checked
     * @param p_context A security context identifying the user performing the operation
     */
    public void setPropertyValue(String p_value, boolean p_checkPermissions, Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException;
}
