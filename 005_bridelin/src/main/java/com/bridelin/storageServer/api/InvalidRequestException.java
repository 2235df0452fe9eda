package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
* Class <code>InvalidRequestException</code>
* Exception thrown when invalid request encountered.
*/
public class InvalidRequestException extends ContextException
{
  /**
  * General constructor of InvalidRequestException
  */
	public InvalidRequestException(String p_str, Exception p_e, Context p_context)
	{
		// Keeps p_e as the cause so the underlying failure stays in the exception chain.
		super(p_str, p_e, p_context);
	}

  /**
  * Contructor with a customized exception message
  */
	public InvalidRequestException(String p_str, Context p_context)
	{
		// Builds the exception with a message but no cause.
		super(p_str, p_context);
	}

 //static block to add class version to cache
  static
  {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/InvalidRequestException.java#1 $");
  }
}
