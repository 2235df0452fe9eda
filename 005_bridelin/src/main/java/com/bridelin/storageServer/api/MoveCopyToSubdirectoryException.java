package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
* Indicates that a copy or move operation
* violated the condition of the destination being an ancestor of the source
*/
public class MoveCopyToSubdirectoryException extends ContextException
{
  /**
  * Construnctor of MoveCopyToSubdirectoryException
  */
	public MoveCopyToSubdirectoryException(Context p_context)
	{
		// A context-only form, with the message left to ContextException.
		super(p_context);
	}

  /**
  * Construnctor of MoveCopyToSubdirectoryException with a customized exception message
  */
	public MoveCopyToSubdirectoryException(String p_message, Context p_context)
	{
		// The message should name the source and destination that make the cycle.
		super(p_message, p_context);
	}

  /**
  * static block to add class version to cache
  */
  static
  {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/MoveCopyToSubdirectoryException.java#1 $");
  }
}
