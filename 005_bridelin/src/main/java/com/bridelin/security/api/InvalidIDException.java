package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

/** The InvalidIDException is thrown when a global user or group ID is invalid.
*/

public class InvalidIDException extends WFSSecurityException
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/InvalidIDException.java#1 $");
	}

 	/**
 	 * The offending ID is added to the end of the message, for example "bad (offending id is x)".
 	 */
 	public InvalidIDException(String p_ID, String p_msg)
    {
    	super(p_msg +" (offending id is "+p_ID+")");
    }
}
