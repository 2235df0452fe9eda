package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyOwner;

/**
 * Records search criteria property magic field
 */
public class UserPropertyDefinitionValidator
    implements PropertyDefinitionValidator2
{

    /**
     * The value is a plain name string, so partial-match searches are permitted.
     */
    public boolean allowLikeSearch()
    {
        //we allow like searches for userName fields
        return true;
    }

    public Object getDefaultValue()
    {
        // No default is supplied, so the property starts unset.
        return null;
    }

    public Object[] getValueChoices()
    {
        // Null means free entry with no fixed list of choices.
        return null;
    }



    /**
     * marshalls a value from the storage format to the display format of the value
     * @param p_value - a String, Long, or Boolean object
     * @param p_propDef - the definition for the property
     * @param p_propertyOwner - the object that will use/own the property
     * @param p_context - execution context via Context object
     * @exception BridelinException if something goes wrong communicating w/database or underlying services
    */
    public Object interpretDisplayValueFromStoredValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context)
        throws BridelinException
    {
        // Stored and display forms are the same string, so no conversion is done.
        return p_value;
    }


    /**
     * marshalls a value from the display format of the value to the storage format
     * should throw an exception if the value display format is invalid to help
     * prevent invalid values from getting set into properties
     * @param p_value - a String, Long, or Boolean object
     * @param p_propDef - the definition for the property
     * @param p_propertyOwner - the object that will use/own the property
     * @param p_context - execution context via Context object
     * @exception BridelinException if something goes wrong communicating w/database or underlying services
    */
    public Object interpretStoredValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context)
        throws BridelinException
    {
        // Passed through unchanged; isValueValid is the only check on the value.
        return p_value;
    }


    /**
     * marshalls a value using the search's virtual server to marshall values
     * this is necessary due to things like timezones, formats, etc
     * @param p_value - a String, Long, or Boolean object
     * @param p_propDef - the definition for the property
     * @param p_searchServer - the server we are searching
     * @param p_context - execution context via Context object
     * @exception BridelinException if something goes wrong communicating w/database or underlying services
    */
    public Object interpretSearchValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, VirtualServer p_searchServer, Context p_context)
        throws BridelinException
    {
        // Search values need no per-server formatting such as time zones for a user name, so they
        // pass through as entered.
        return p_value;
    }


    /**
     * determines if a value is valid for the property with this validator
     * @param p_value - the value, will be a String, Long or Boolean
     * @param p_propertyOwner - the object owning the property
     * @param p_context - execution context via Context object
     * @return true - if the value is valid, else false
     * @exception BridelinException if something goes wrong communicating w/database or underlying services
    */
    public boolean isValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_context)
        throws BridelinException
    {
        //we allow any String
        if (p_value instanceof String)
        {
            return true;
        }
        else
        {
            return false;
        }
    }



    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/UserPropertyDefinitionValidator.java#17 $");
    }

}
