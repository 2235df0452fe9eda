package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
* Thrown by Bridelin code when an operation cannot complete because the User
* or Group assigned to the TopLevelDirectory has exceeded its bandwidth quota.
*/

public class BandwidthExceededException extends ContextException
{
	/**
	 * Registers this class's version string with ClassVersionCache once, when the class is first
	 * loaded.
	 */
	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/BandwidthExceededException.java#1 $");
	}

	/**
	* Creates an instance with no specific information.
	* 
	* @param p_context Current operating context.
	*/
	public BandwidthExceededException(Context p_context) {
		// Carries only the context, so any detail about the exceeded quota has to come from the
		// caller's message.
		super(p_context);
	}

	/**
	* Creates an instance with a message.
	* 
	* @param p_msg Message
	* @param p_context Current operating context.
	*/
	public BandwidthExceededException(String p_msg, Context p_context) {
		super(p_msg, p_context);
	}


}
