package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
* Thrown by Bridelin code when an operation cannot complete because of the
* ownership of the FileSystemEntry.
*/

public class EntryOwnerException extends EntryPermissionDeniedException
{
   /**
    * Registers this class's version string once, when the class loads.
    */
   static 
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/EntryOwnerException.java#1 $");
   }

	/**
	* Creates an instance for the given entry.
	*
	* @param p_virtualServer The VirtualServer on which the exception occurred.
	* @param p_entryName The name of the FileSystemEntry involved in the exception.
	* @param p_context Current operating context.
	*/
	public EntryOwnerException(VirtualServer p_virtualServer, String p_entryName, Context p_context) {
		// Takes the same entry details as the other permission-denied exceptions, with no
		// precondition of its own.
		super(p_virtualServer, p_entryName, p_context);
	}
}
