package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
* Thrown by Bridelin code when a modify operation cannot complete, because
* the entry is in use.
* 
* @see com.bridelin.storageServer.api.CantDeleteWhileInUseException
*/

public class CantModifyWhileInUseException extends ContextException
{
	/**
	 * Registers this class's version string once, when the class loads.
	 */
	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/CantModifyWhileInUseException.java#1 $");
	}

	/**
	* Creates an instance with no specific information.
	* 
	* @param p_context Current operating context.
	*/
	public CantModifyWhileInUseException(Context p_context) {
		// No message is supplied, so callers can tell only the type and the context.
		super(p_context);
	}

	/**
	* Creates an instance with a message.
	* 
	* @param p_msg Message
	* @param p_context Current operating context.
	*/
	public CantModifyWhileInUseException(String p_msg, Context p_context) {
		super(p_msg, p_context);
	}


}
