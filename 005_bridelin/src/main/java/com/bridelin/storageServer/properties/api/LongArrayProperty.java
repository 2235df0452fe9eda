package com.bridelin.storageServer.properties.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Interface implemented by all LongArrayProperty objects.
 */
public interface LongArrayProperty extends Property
{
    /**
     * Get the long values.
     */
    public Long[] getLongValues();

    /**
     * Sets this object to the given long values and saves it to the database.
     *
     * @param p_value the new long values
     * @param p_checkPermissions whether write permission of the caller is checked
     * @param p_context A security context identifying the user performing the operation
     */
    public void setLongValues(Long[] p_value, boolean p_checkPermissions, Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException;
}
