/*
 * A VetoEventException subclass whose single constructor passes a message, the FileSystemEvent
 * involved and the caller's Context unchanged to the superclass.
 */
package com.bridelin.storageServer.api.recordsManagement;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;

public class RecordsManagementPolicyException extends VetoEventException
{
	static
	{
		// Runs once when the class loads, registering this class's identifier string with
		// ClassVersionCache.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/RecordsManagementPolicyException.java#14 $");
	}
	
	public RecordsManagementPolicyException(String p_msg, FileSystemEvent p_event, Context p_context)
	{
		super(p_msg, p_event, p_context);
	}

}
