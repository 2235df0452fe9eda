package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * A subclass of StorageServerException for generally indicating that an operation
 * did not complete in the prescribed time.
 **/
public abstract class OperationTimedOutException extends StorageServerException
{
   /**
    * Abstract, so callers catch this type while a subclass names the specific timeout.
    */
   public OperationTimedOutException(String p_msg, Context p_context)
   {
   super(p_msg, p_context);
   }
   
   /**
    * Keeps the underlying cause; note the superclass takes the cause before the context.
    */
   public OperationTimedOutException(String p_msg, Context p_context, Throwable p_cause)
   {
   super(p_msg, p_cause, p_context);
   }

   static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/OperationTimedOutException.java#1 $");
	}
}
