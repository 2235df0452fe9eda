/*
 * Validator for property values that must be whole numbers. A value is valid only when its string
 * form parses as a long, and the three interpret methods pass values through unchanged. The
 * validator offers no default value and no fixed choices, and it allows like-searches.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyOwner;

public class TimePeriodValidator implements PropertyDefinitionValidator2
{
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/TimePeriodValidator.java#16 $"); }

    public Object   getDefaultValue()
    {
        return null;
    }

    public Object[] getValueChoices()
    {
        return null;
    }

    public boolean allowLikeSearch()
    {
        return true;
    }

    public Object interpretDisplayValueFromStoredValue( Object p_value, PropertyDefinition p_propDef,
                                                        PropertyOwner p_propertyOwner, Context p_context ) throws
        BridelinException
    {
        return p_value;
    }

    public Object interpretStoredValueFromDisplayValue( Object p_value, PropertyDefinition p_propDef,
                                                        PropertyOwner p_propertyOwner, Context p_context ) throws
        BridelinException
    {
        return p_value;
    }

    public Object interpretSearchValueFromDisplayValue( Object p_value, PropertyDefinition p_propDef,
                                                        VirtualServer p_searchServer, Context p_context ) throws
        BridelinException
    {
        return p_value;
    }

    /**
     * The result is decided entirely by parsing, and no range or sign restriction applies.
     */
    public boolean isValueValid( Object p_value, PropertyOwner p_propertyOwner, Context p_context ) throws
        BridelinException
    {
        boolean l_ret = true;
        try
        {
            // String.valueOf turns null into "null", which fails to parse, so null is invalid.
            // Under the same parsing, "30" and "-5" are valid. "3.5", "" and numbers beyond the
            // long range all throw NumberFormatException and are reported invalid.
            Long.valueOf( String.valueOf( p_value ) );
        }
        catch ( NumberFormatException l_e )
        {
            l_ret = false;
        } // try {...} catch {...}

        return l_ret;
    }
}
