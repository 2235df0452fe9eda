package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

/** This exception is thrown when an email address is invalid.
  */

public class InvalidEmailAddressException extends WFSSecurityException
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/InvalidEmailAddressException.java#1 $");
	}

 	/**
 	 * The message is passed on unchanged.
 	 */
 	public InvalidEmailAddressException(String p_msg)
    {
    	super(p_msg);
    }
}
