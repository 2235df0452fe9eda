package com.bridelin.storageServer.properties.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Interface implemented by all BooleanArrayProperty objects.
 */
public interface BooleanArrayProperty extends Property
{
    /**
     * Get the boolean values.
     */
    public Boolean[] getBooleanValues();

    /**
     * Sets this object to the given boolean values and saves it to the database.
     *
     * @param p_value the new boolean values
     * @param p_checkPermissions whether write permission of the caller is checked
     * @param p_context A security context identifying the user performing the operation
     */
    public void setBooleanValues(Boolean[] p_value, boolean p_checkPermissions, Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException;
}
