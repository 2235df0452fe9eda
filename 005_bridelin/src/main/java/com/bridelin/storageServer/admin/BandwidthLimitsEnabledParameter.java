package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.Parameters;

/**
 *  Bandwidth limit options:  off, read, write or read/write
 *
 */

public class BandwidthLimitsEnabledParameter extends ParameterImpl
{

    public static final String OFF = "off";

    public static final String READ_WRITE = "read/write";

    public static final String READ = "read";
    
    public static final String WRITE = "write";
    

    static
    {
        ClassVersionCache
                .addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/BandwidthLimitsEnabledParameter.java#23 $" );
    }

    
     
    /**
     * Creates the bandwidth limits parameter.
     * 
     * @param p_name parameter name
     * @param p_defaultValue default value
     * @param p_isGlobal global value
     */

    public BandwidthLimitsEnabledParameter( String p_name, String p_defaultValue, boolean p_isGlobal )
    {
        // The parameter index is fixed, so only name, default and scope vary.
        super( Parameters.BANDWIDTH_LIMITS_ENABLED, p_name, p_defaultValue, p_isGlobal );
    }
    
    
    /**
     * Returns 4 for off, 1 read, 2 write, 3 read/write, and -1 for an unrecognised stored value.
     */
    public int getIntValue()
    {
        return getCode( getValue() );
    }

    
    
    @Override
    public String startupSetValue( String p_value )
    {
        return super.startupSetValue( p_value );
    }
    

    /**
     * Tests whether new stored value is valid.
     * 
     * @param p_value new stored value
     * @returns message key for differentiating error messages.
     */

    @Override
    protected String checkValid( String p_value )
    {
        // Matching ignores case, so "READ" is accepted; the value is stored as given.
        int l_tempValue = getCode( p_value );
        
        if( ( l_tempValue == 4 )
                || ( l_tempValue == 1  ) 
                || ( l_tempValue == 2  ) 
                || ( l_tempValue == 3  ) 
        )
            return null;


        return "MUST_BE_OFF_READ_WRITE";
    }



    // codes: 4 = off, 1 = read, 2 = write, 3 = read/write, -1 = unknown
    private int getCode( String p_value )
    {
        if( p_value.equalsIgnoreCase( OFF ) )
            return 4;

        if( p_value.equalsIgnoreCase( READ ) )
            return 1;

        if( p_value.equalsIgnoreCase( WRITE ) )
            return 2;

        if( p_value.equalsIgnoreCase( READ_WRITE ) )
            return 3;

        return -1;
    }
    
}
