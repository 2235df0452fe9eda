package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
* Class <code>InvalidContentTypeException</code>
*
*/
public class InvalidContentTypeException extends ContextException
{
  /**
  * Construnctor for InvalidContentTypeException
  */
	public InvalidContentTypeException(Context p_context)
	{
		// This constructor has no message. The message is left to ContextException's defaults for
		// the given context.
		super(p_context);
	}

  /**
  * Construnctor with a customized exception message.
  */
	public InvalidContentTypeException(String p_str, Context p_context)
	{
		// p_str is the custom message, and the context is kept by ContextException.
		super(p_str, p_context);
	}

 //static block to add class version to cache
  static
  {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/InvalidContentTypeException.java#1 $");
  }
}
