/*
 * Signals a principal ID that already exists. It keeps that ID for callers and also appends it to
 * the message.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

public class DuplicatePrincipalException extends WFSSecurityException
{

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/DuplicatePrincipalException.java#1 $");
    }


    String m_principalID;

    public DuplicatePrincipalException(String p_principalID, String p_msg)
    {
    	// For example, message "exists" with ID "x" becomes "exists (duplicate principal id is
    	// x)".
    	super(p_msg +" (duplicate principal id is "+p_principalID+")");
        m_principalID = p_principalID;
    }

    public String getDuplicatePrincipalID()
    {
    	return m_principalID;
    }
}
