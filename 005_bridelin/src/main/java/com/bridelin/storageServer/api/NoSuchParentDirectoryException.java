package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Signals that an entry's parent directory does not exist; carries the user context of the failed
 * request.
 */
public class NoSuchParentDirectoryException extends com.bridelin.common.ContextException
{
   /** 
   Creates a new NoSuchParentDirectoryException instance
   @param p_context the user context
   */
   public NoSuchParentDirectoryException(Context p_context)
   {
   super(p_context);
   }	
   /** 
   Creates a new NoSuchParentDirectoryException instance
   @param p_errorMsg the error message
   @param p_context the user context
   */
   public NoSuchParentDirectoryException(java.lang.String p_errorMsg,
      Context p_context)
   {
   super(p_errorMsg,p_context);
   }	
   static
	{
		// Registers this class's version string once, when the class is first loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/NoSuchParentDirectoryException.java#1 $");
	}
};
