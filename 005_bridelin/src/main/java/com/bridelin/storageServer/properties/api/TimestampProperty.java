package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import java.sql.Timestamp;

/**
 * Interface implemented by all TimestampProperty objects.
 */
public interface TimestampProperty extends Property
{
    /**
     * Get the timestamp value.
     */
    public Timestamp getTimestampValue();

    /**
     * Sets this object to the given value and saves it to the database.  This method does not apply to ENFORCED properties.
     *
     * @param newVal a new value for this object.
     * @param directToDB whether the property value change should be voted and/or committed immediately to the database, passing true is highly recommended.
     * If false, the caller must explicitly call voteTransactionSaveToDB or commitTransactionSaveToDB, if applicable.
     * @param c A security context, for permission checking
     * @throws AccessDeniedException If the user does not have write access to the property
     * @throws PropertyException An unexpected error occurred while attempting to save the object.
     */
    public void setTimestampValue(Timestamp newVal, boolean directToDB, Context c) throws BridelinException;
}
