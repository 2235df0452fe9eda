package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * Thrown when an operation is requested that a null resource (a locked name without content) does not support.
 */
public class InvalidNullResourceOperationException extends FileSystemEntryException
{
	/**
	 * @param p_virtualServer The VirtualServer on which the exception occurred.
	 * @param p_entryName The name of the FileSystemEntry involved in the exception.
	 * @param p_context Current operating context.
	 */
	public InvalidNullResourceOperationException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
	{
		// Passes the server, entry name and context unchanged to FileSystemEntryException; this
		// class adds no state of its own.
		super(p_virtualServer, p_entryName, p_context);
	}
}
