package com.bridelin.storageServer.api;

import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
* Thrown by Bridelin code when an operation cannot complete, because the
* needed permission on the FileSystemEntry is missing.
*/

public class EntryPermissionException extends EntryPermissionDeniedException implements PreconditionException
{
   /**
    * Registers this class's version string once, when the class loads.
    */
   static 
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/EntryPermissionException.java#1 $");
   }

	/**
	* Creates an instance for the given entry.
	*
	* @param p_virtualServer The VirtualServer on which the exception occurred.
	* @param p_entryName The name of the FileSystemEntry involved in the exception.
	* @param p_context Current operating context.
	*/
	public EntryPermissionException(VirtualServer p_virtualServer, String p_entryName, Context p_context) 
    {
		super(p_virtualServer, p_entryName, p_context);
	}

    public int getStatusCode()
    {
        // Fixed HTTP status reported to clients for this failure.
        return 403; // Forbidden
    }

    public String getPrecondition()
    {
        // Builds the need-privileges body with privilege code 8; outside a servlet context it is
        // empty.
        return getEntryPrecondition( 8 );
    }

}
