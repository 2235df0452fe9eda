package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 *  Admin Interface and support code for boolean i.e. TRUE/FALSE storage server parameters.
 */

public class BooleanParameter extends ParameterImpl
{

    static
    {
        ClassVersionCache
                .addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/BooleanParameter.java#26 $" );
    }

    /**
     * Creates a boolean parameter.
     * 
     * @param p_index parameter index
     * @param p_name parameter name
     * @param p_defaultValue default value
     * @param p_isGlobal global value
     */

    public BooleanParameter( int p_index, String p_name, boolean p_defaultValue, boolean p_isGlobal )
    {
        // The default is always stored in upper-case "TRUE"/"FALSE" form.
        super( p_index, p_name,  ( p_defaultValue ? "TRUE" : "FALSE" ), p_isGlobal );
    }



    
    /**
     * Extracts the boolean value of the stored value for this parameter.
     * 
     * 
     * @return boolean Return boolean value for parameter.
     */
    public boolean getBooleanValue()
    {
        // Case-insensitive, so any value other than "true" in any case reads as false.
        return getValue().equalsIgnoreCase("true");
    }



    /**
     * Override of the superclass set method, which sets
     * the stored value for this parameter to a new,
     * boolean, value.
     * 
     * @param p_context context in the Bridelin WFS
     * @param p_value new parameter value
     */

    @Override
    public void setParameterValue( String p_value, Context p_context ) throws NumberFormatException, BridelinException
    {
        // Shorthands T/F/1/0 are mapped exactly as written, so lower-case "t" is not mapped and is
        // left for checkValid to reject. A null value throws NullPointerException.
        String l_value = p_value;
        if ( l_value.equals("T") )
            l_value = "TRUE";
        else if ( l_value.equals("F") )
            l_value = "FALSE";
        else if ( l_value.equals("0") )
            l_value = "FALSE";
        else if ( l_value.equals("1") )
            l_value = "TRUE";
    
        super.setParameterValue( l_value, p_context );
    }

    /**
     * Tests whether new stored value is either
     *  TRUE or FALSE.
     * 
     * @param p_value new stored value
     *@returns message key for differentiating value checking error messages, or null if valid
     */


    @Override
    protected String checkValid( String p_value )
    {
        // Case-insensitive, so "true" passes validation and is stored as given.
        if( p_value.equalsIgnoreCase( "TRUE" ) || p_value.equalsIgnoreCase( "FALSE" ) )
            {
                return null;
            }

        // else error:
        return "PARAM_MUST_BE_BOOLEAN";
    }

}
