package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import java.sql.Timestamp;

/**
 * Interface implemented by all TimestampArrayProperty objects.
 */
public interface TimestampArrayProperty extends Property
{
    /**
     * Get the timestamp values.
     */
    public Timestamp[] getTimestampValues();

    /**
     * Sets this object to the given values, and optionally commits the property value change to the database.  This method does not apply to
     * ENFORCED properties.
     *
     * @param newVals An array of values for this object
     * @param directToDB whether the property value change should be voted and/or committed immediately to the database, passing true is highly recommended.
     * If false, the caller must explicitly call voteTransactionSaveToDB or commitTransactionSaveToDB, if applicable.
     * @param c A security context identifying the user performing the operation
     * @throws PropertyException
     */
    public void setTimestampValues(Timestamp newVals[], boolean directToDB, Context c) throws BridelinException;
}
