package com.bridelin.storageServer.properties.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Interface implemented by all BooleanProperty objects.
 */
public interface BooleanProperty extends Property
{
    /**
     * Get the boolean value.
     */
    public Boolean getBooleanValue();

    /**
     * Sets this object to the given boolean value and saves it to the database.
     *
     * @param p_value the new boolean value
     * @param p_checkPermissions whether write permission of the caller is checked
     * @param p_context A security context identifying the user performing the operation
     */
    public void setBooleanValue(Boolean p_value, boolean p_checkPermissions, Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException;
}
