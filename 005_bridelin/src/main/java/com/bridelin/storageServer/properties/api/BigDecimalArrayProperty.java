package com.bridelin.storageServer.properties.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

import java.math.BigDecimal;

/**
 * Interface implemented by all BigDecimalArrayProperty objects.
 */
public interface BigDecimalArrayProperty extends Property
{
    /**
     * Get the decimal values.
     */
    public BigDecimal[] getBigDecimalValues();

    /**
     * Sets this object to the given decimal values and saves it to the database.
     *
     * @param p_value the new decimal values
     * @param p_checkPermissions whether write permission of the caller is checked
     * @param p_context A security context identifying the user performing the operation
     */
    public void setBigDecimalValues(BigDecimal[] p_value, boolean p_checkPermissions, Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException;
}
