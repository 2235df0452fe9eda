package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
* Thrown by Bridelin code when an operation cannot complete, because another
* FileSystemEntry already exists with the indicated full path within the 
* VirtualServer.
*/

public class DuplicateEntryException extends ContextException
{
	/**
	 * Registers this class's version string once, when the class loads.
	 */
	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/DuplicateEntryException.java#1 $");
	}

	/**
	* Creates an instance with no specific information.
	* 
	* @param p_context Current operating context.
	*/
	public DuplicateEntryException(Context p_context) {
		// No message is supplied, so the duplicated path has to come from context or the caller.
		super(p_context);
	}

	/**
	* Creates an instance with a message.
	* 
	* @param p_msg Message
	* @param p_context Current operating context.
	*/
	public DuplicateEntryException(String p_msg, Context p_context) {
		super(p_msg, p_context);
	}


}
