package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.Parameters;

/**
 * @see Parameter
 * @see ParameterImpl
 */
public class RootViewParameter
extends ParameterImpl
{
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/RootViewParameter.java#21 $"); }

    /**
     * Constructor.
     * <p>
     *
     * @see ParameterImpl
     */
    public RootViewParameter(String p_name, String p_defaultValue, boolean p_isGlobal)
    {
		super(Parameters.ROOT_VIEW_STATE,p_name,p_defaultValue,p_isGlobal);
    }
    
    public int getIntValue()
    {
        // An unrecognised stored value yields -1, not an exception.
        return getCode(getValue());
    }

    /**
     * Confirm that the input value is one of these values
     * (case-insensitive):
     * <ul>
     * <li><strong>none</strong>
	 * <li><strong>all</strong>
	 * <li><strong>auth</strong>
     * </ul>
     * 
     *
     * @param p_value    Value to check.
     * @return  null if valid, otherwise the error key for an invalid value.
     */
    @Override
    protected String checkValid(String p_value)
    {
		int l_tempValue = getCode(p_value);
		
        // The codes 0, 1 and 2 are exactly the strings accepted by getCode, so any recognised
        // value is valid.
        return (l_tempValue == 2 ||
        		l_tempValue == 1 ||
        		l_tempValue == 0) ? null : "MUST_BE_NONE_ALL_AUTH";
    }
    
    // Maps the value to its code: auth = 2, all = 1, none = 0, otherwise -1.
    private int getCode(String p_value)
    {
		// The match ignores case, so "AUTH" and "Auth" give the same code. A null value throws
		// here instead of returning -1.
		if(p_value.equalsIgnoreCase("auth"))
			return 2;
        else if(p_value.equalsIgnoreCase("none"))
			return 0;
		else if(p_value.equalsIgnoreCase("all"))
			return 1;
		else
			return -1;
    }
}
