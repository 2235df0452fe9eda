/*
 * A ContextException subclass with two constructors that pass an optional message and the caller's
 * Context unchanged to the superclass.
 */
package com.bridelin.storageServer.api.recordsManagement;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class IllegalRecordsManagementActionException extends ContextException
{
	static
	{
		// Runs once when the class loads, registering this class's identifier string with
		// ClassVersionCache.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/IllegalRecordsManagementActionException.java#13 $");
	}
	
	public IllegalRecordsManagementActionException(Context p_context)
	{
		super(p_context);
	}

	public IllegalRecordsManagementActionException(String p_s, Context p_context)
	{
		super(p_s,p_context);
	}
}
