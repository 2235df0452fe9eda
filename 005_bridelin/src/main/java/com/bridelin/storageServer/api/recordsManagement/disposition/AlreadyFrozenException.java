/*
 * An InvalidDispositionActionException subclass whose two constructors, with or without a message,
 * pass their arguments unchanged to the superclass.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class AlreadyFrozenException extends InvalidDispositionActionException
{
	static{
	    // Runs once when the class loads, registering its identifier string with
	    // ClassVersionCache.
	    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/AlreadyFrozenException.java#14 $");
	}
	
	public AlreadyFrozenException(String p_msg, Context p_context)
	{
		super(p_msg,p_context);
	}

	public AlreadyFrozenException(Context p_context)
	{
		super(p_context);
	}
}
