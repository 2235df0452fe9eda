package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
* Thrown by Bridelin code when an operation cannot complete, because there is
* no FileSystemEntry with the indicated full path within the VirtualServer.
*/

public class EntryMissingException extends StorageServerException
{
	/**
	 * Registers this class's version string once, when the class loads.
	 */
	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/EntryMissingException.java#1 $");
	}

	/**
	* Creates an instance with a message.
	* 
	* @param msg Message
	* @param p_context Current operating context.
	*/
	public EntryMissingException(String msg, Context p_context) 
	{
		super(msg, p_context);
	}

	/**
	* Creates an instance with a message and a cause.
	*/
	public EntryMissingException(String msg, Exception e, Context p_context) 
	{
		// Keeps the underlying exception as the cause.
		super(msg, e, p_context);
	}
}
