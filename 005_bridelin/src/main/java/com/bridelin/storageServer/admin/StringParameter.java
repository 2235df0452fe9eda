package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.api.ServletUtil;

/**
 * Parameter class for string parameters.
 */

public class StringParameter extends ParameterImpl
{
    public StringParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal)
    {
	super(p_index, p_name, p_defaultValue, p_isGlobal);
    }
    
    public StringParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal, boolean p_isHidden)
    {
	super(p_index, p_name, p_defaultValue, p_isGlobal, p_isHidden);
    }
    /**
     * Set the value for this parameter.
     * @param p_value String the new value for this parameter.
     * @param p_context Context
     */
    public void setParameterValue(String p_value, Context p_context)
        throws BridelinException
    {
	super.setParameterValue(p_value, p_context);
    }

    /**
     * Performs basic checks on the property value<br/>
     * <ul>
     * <li> Checks if p_value is an ASCII string
     * <li> If this parameter is the AUTHENTICATION_TYPE, it must be set to either
     * <code><i>Digest</i></code> or <code><i>Basic</i></code>
     * </ul>
     * @return String localizable message key, or null if the value is valid
     */
    protected String checkValid(String p_value)
    {
	// The ASCII check runs first, so a non-ASCII value reports MUST_BE_ASCII_FORMAT even for
	// AUTHENTICATION_TYPE.
	if (!ServletUtil.isStringAscii(p_value))
	{
	    return "MUST_BE_ASCII_FORMAT";
	}

	// Only the AUTHENTICATION_TYPE parameter is limited to the two values; the match ignores case,
	// so "digest" or "BASIC" pass, and every other string parameter only has to be ASCII.
	if (m_index == Parameters.AUTHENTICATION_TYPE)
	{
	    if (!(p_value.equalsIgnoreCase("Digest") || p_value.equalsIgnoreCase("Basic")))
	    {
		return "MUST_BE_BASIC_OR_DIGEST_FORMAT";
	    }
	}

	// Null means the value is valid; any other return value is a message key.
	return null;
    }

static
{
// Change the Id and check if the string matches the class file

    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/StringParameter.java#19 $");
}
}
