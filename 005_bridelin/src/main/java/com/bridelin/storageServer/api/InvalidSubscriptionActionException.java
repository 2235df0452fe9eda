package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
* Class <code>InvalidSubscriptionActionException</code> extends ContextException,
* Exception when subscribe to an unknown action.
*/
public class InvalidSubscriptionActionException extends ContextException
{
  /**
  * Constructor of InvalidSubscriptionActionException.
  */
	public InvalidSubscriptionActionException(String p_message, Context p_context)
	{
		// p_message usually names the unknown action. It is passed along with the context
		// unchanged.
		super(p_message, p_context);
	}

  /**
  * static block to add class version to cache
  */
  static
  {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/InvalidSubscriptionActionException.java#1 $");
  }
}
