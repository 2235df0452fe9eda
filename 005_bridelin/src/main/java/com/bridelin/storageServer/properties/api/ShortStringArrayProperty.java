package com.bridelin.storageServer.properties.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Interface implemented by all ShortStringArrayProperty objects.
 */
public interface ShortStringArrayProperty extends Property
{
    /**
     * Get the string values.
     */
    public String[] getStringValues();

    /**
     * Sets this object to the given string values and saves it to the database.
     *
     * @param p_value the new string values
     * @param p_checkPermissions whether write permission of the caller is checked
     * @param p_context A security context identifying the user performing the operation
     */
    public void setStringValues(String[] p_value, boolean p_checkPermissions, Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException;
}
