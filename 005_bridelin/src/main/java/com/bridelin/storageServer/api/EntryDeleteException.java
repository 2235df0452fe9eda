package com.bridelin.storageServer.api;

import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
* Thrown by Bridelin code when the <code>FileSystemEntry</code> cannot be
* deleted.
* 
* @see com.bridelin.storageServer.api.EntryPermissionDeniedException
*/

public class EntryDeleteException extends EntryPermissionDeniedException implements PreconditionException
{
   /**
    * Registers this class's version string once, when the class loads.
    */
   static 
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/EntryDeleteException.java#1 $");
   }

	/**
	* Creates an instance for the given entry.
	*
	* @param p_virtualServer The VirtualServer on which the exception occurred.
	* @param p_entryName The name of the FileSystemEntry involved in the exception.
	* @param p_context Current operating context.
	*/
	public EntryDeleteException(VirtualServer p_virtualServer, String p_entryName, Context p_context) {
		super(p_virtualServer, p_entryName, p_context);
	}

    public int getStatusCode()
    {
        // Fixed HTTP status reported to clients for this failure.
        return 403; // Forbidden
    }

    public String getPrecondition()
    {
        // Asks for the need-privileges body with privilege code 5; an empty string comes back
        // outside a servlet context.
        return getEntryPrecondition( 5 );
    }


}
