package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

/** This exception is thrown when authentication of a user against another server fails.
  */

public class CrossServerAuthenticationException extends AuthenticationException
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/CrossServerAuthenticationException.java#1 $");
	}

    /**
    * Constructor. Constructs a new <code>CrossServerAuthenticationException</code> 
    * with the specified UserID and message.
    * <p>
    * @param p_message <code>String</code> message
    * @param p_userID <code>String</code> userID
    */

 	public CrossServerAuthenticationException(String p_message, String p_userID)
	{
		// The user ID is passed on unchanged to AuthenticationException.
		super(p_message, p_userID);
    }

    /**
    * Constructor. Constructs a new <code>CrossServerAuthenticationException</code> 
    * with the specified UserID, exception, and message.
    * <p>
    * @param p_message <code>String</code> message
    * @param p_userID <code>String</code> userID
    * @param p_e <code>Exception</code>
    */

 	public CrossServerAuthenticationException(String p_message, String p_userID, Exception p_e)
    {
    	// Keeps the underlying cause so the original failure can still be traced.
    	super(p_message, p_userID, p_e);
    }
}
