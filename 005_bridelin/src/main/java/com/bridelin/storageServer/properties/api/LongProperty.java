package com.bridelin.storageServer.properties.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Interface implemented by all LongProperty objects.
 */
public interface LongProperty extends Property
{
    /**
     * Get the long value.
     */
    public Long getLongValue();

    /**
     * Sets this object to the given long value and saves it to the database.
     *
     * @param p_value the new long value
     * @param p_checkPermissions whether write permission of the caller is checked
     * @param p_context A security context identifying the user performing the operation
     */
    public void setLongValue(Long p_value, boolean p_checkPermissions, Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException;
}
