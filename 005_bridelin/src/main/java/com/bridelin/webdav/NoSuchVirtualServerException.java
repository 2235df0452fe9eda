/*
 * A StorageServerException subtype that holds only a message and a security context, both passed
 * unchanged to the parent constructor.
 */
package com.bridelin.webdav;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

public class NoSuchVirtualServerException extends StorageServerException
{

	static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/NoSuchVirtualServerException.java#17 $"); }

	public NoSuchVirtualServerException(String p_string, Context p_context)
	{
		super(p_string, p_context);
	}
	
}
