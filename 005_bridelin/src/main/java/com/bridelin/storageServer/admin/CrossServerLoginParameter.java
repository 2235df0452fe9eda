/*
 * A boolean parameter for cross-server login that also accepts "T", "F", "1" and "0", rewriting
 * those short forms to "TRUE" or "FALSE" before the parent class stores the value.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * Cross-server login parameter.
 *
 * <pre>
 * $RCSfile: CrossServerLoginParameter.java,v $ - $Revision: #22 $
 * </pre>
 */
public class CrossServerLoginParameter extends BooleanParameter
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/CrossServerLoginParameter.java#22 $"); // version
    }

    public CrossServerLoginParameter (int p_index, String p_name, boolean p_defaultValue, boolean p_isGlobal)
    {
       super(p_index, p_name, p_defaultValue, p_isGlobal);
    }

    /**
     * Matching is exact and case-sensitive, so "t" or "yes" reach the parent unchanged, and a null
     * value throws NullPointerException at the first equals call.
     */
    @Override
    public void setParameterValue(String p_value, Context p_context) throws NumberFormatException, BridelinException
    {
        String l_value = p_value;

        // map short boolean forms (T/F, 1/0) to TRUE/FALSE
        if (l_value.equals("T"))
        {
            l_value = "TRUE";
        }
        else if (l_value.equals("F"))
        {
            l_value = "FALSE";
        }
        else if (l_value.equals("0"))
        {
            l_value = "FALSE";
        }
        else if (l_value.equals("1"))
        {
            l_value = "TRUE";
        }

        // The parent class validates and stores the normalized text, so "1" arrives there as
        // "TRUE".
        super.setParameterValue(l_value, p_context);
    }

}
