package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * Validates the values of a property definition, and converts values between the form stored in
 * the database, the form shown to users and the form used in searches.
 */
public interface PropertyDefinitionValidator2 extends PropertyDefinitionValidatorBridge
{
    /** May values of this property be searched with "like"? */
    public boolean allowLikeSearch();

    /** Convert a stored value into the value shown to users. */
    public Object interpretDisplayValueFromStoredValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context)
        throws BridelinException;

    /** Convert a value given by a user into the value stored. */
    public Object interpretStoredValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context)
        throws BridelinException;

    /** Convert a value given by a user into the value searched for. */
    public Object interpretSearchValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, VirtualServer p_searchServer, Context p_context)
        throws BridelinException;

    /** Is the value valid for this property on the given owner? */
    public boolean isValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException;
}
