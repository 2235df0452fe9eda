/*
 * Wraps a given throwable by passing it to the InternalException constructor, giving callers one
 * distinct exception type to catch.
 */
package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.InternalException;

public class RemoteTaskConnectException extends InternalException
{
	public RemoteTaskConnectException(Throwable p_e)
	{
		super(p_e);
	}
	
	//Version information
	static
	{	com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/RemoteTaskConnectException.java#2 $"); }
	
}
