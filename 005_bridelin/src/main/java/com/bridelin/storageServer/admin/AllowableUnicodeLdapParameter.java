/*
 * Stores a string parameter in HTTP-safe encoded form and returns it decoded, with no validity
 * check on the value. setParameterValue encodes non-empty input through ServletUtil before the
 * superclass stores it. getValue and getDefaultValue decode whatever the superclass returns, so
 * callers see the plain text.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.util.api.ServletUtil;

public class AllowableUnicodeLdapParameter extends StringParameter
{

    static
    {
        ClassVersionCache
                .addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/AllowableUnicodeLdapParameter.java#7 $" );
    }
    
    public AllowableUnicodeLdapParameter( int p_index, String p_name, String p_defaultValue, boolean p_isGlobal )
    {
        super( p_index, p_name, p_defaultValue, p_isGlobal );
    }

    public AllowableUnicodeLdapParameter( int p_index, String p_name, String p_defaultValue, boolean p_isGlobal, 
        boolean p_isHidden )
    {
        super( p_index, p_name, p_defaultValue, p_isGlobal, p_isHidden );
    }

    @Override
    protected String checkValid( String p_value )
    {
        // Accepts every value, including empty ones.
        return null;
    }
    
    @Override
    public String getValue() {
        String l_value = super.getValue();

        return convertHttpSafe2String(l_value);
    }

    @Override
    public String getDefaultValue() {
        String l_value = super.getDefaultValue();

        return convertHttpSafe2String(l_value);
    }


     @Override
     public void setParameterValue( String p_value, Context p_context )
            throws BridelinException    {

        // Null and empty values skip encoding and reach the superclass unchanged.
        if( p_value != null && !"".equals(p_value) ){
            p_value = ServletUtil.string2HttpSafe( p_value );}
        
        super.setParameterValue(p_value, p_context);
    }
     
     /**
      * This is the decode step shared by both getters. Null and empty values pass through
      * unchanged.
      */
     private String convertHttpSafe2String(String p_value){
         if( p_value != null && !"".equals(p_value) ){
            p_value = ServletUtil.httpURISafe2String( p_value );}
     return p_value;
    }

}
