/*
 * A StorageServerException subtype built from a message and the user context, passing both
 * straight to the parent constructor.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class OperationTerminatedOnRequestException extends StorageServerException
{
   public OperationTerminatedOnRequestException(String p_message, Context p_context)
   {
   super(p_message, p_context);
   }

   /**
    * Runs once at class initialization, so the version entry is recorded before any instance is
    * made.
    */
   static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/OperationTerminatedOnRequestException.java#1 $");
	}
}
