package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
* Class <CODE>InvalidTrashCanException</CODE> extends ContextException,throws when trash can should be used when it is disabled.
*/

public class InvalidTrashCanException extends ContextException
{
  /**
  * Constructor of InvalidTrashCanException
  */
	public InvalidTrashCanException(String p_str, Exception p_e, Context p_context)
	{
		// Keeps the underlying exception as the cause, so the reason the trash can was unusable is
		// not lost.
		super(p_str, p_e, p_context);
	}

  /**
  * Constructor of InvalidTrashCanException
  */
	public InvalidTrashCanException(String p_str, Context p_context)
	{
		// Builds the exception from a message and context only, with no cause.
		super(p_str, p_context);
	}

  /**
  * Static Block,cache class version
  */
  static
  {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/InvalidTrashCanException.java#1 $");
  }
}
