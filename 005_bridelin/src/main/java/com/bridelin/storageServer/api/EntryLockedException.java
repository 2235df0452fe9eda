package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
* Thrown by Bridelin code when an operation cannot complete, because the 
* FileSystemEntry is locked, or some other operation is being performed on the 
* LockableFileSystemEntry.
* 
* @see com.bridelin.storageServer.api.CantDeleteWhileInUseException
*/

public class EntryLockedException extends EntryPermissionDeniedException
{
   /**
    * Registers this class's version string once, when the class loads.
    */
   static 
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/EntryLockedException.java#1 $");
   }

	/**
	* Creates an instance for the given entry.
	*
	* @param p_virtualServer The VirtualServer on which the exception occurred.
	* @param p_entryName The name of the FileSystemEntry involved in the exception.
	* @param p_context Current operating context.
	*/
	public EntryLockedException(VirtualServer p_virtualServer, String p_entryName, Context p_context) {
		// Subclass of the permission-denied type, so handlers catching that type also catch lock
		// conflicts.
		super(p_virtualServer, p_entryName, p_context);
	}
}
