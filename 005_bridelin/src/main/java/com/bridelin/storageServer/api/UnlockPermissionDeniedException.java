package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * Thrown when the user may not remove the lock from the entry being unlocked.
 */
public class UnlockPermissionDeniedException extends EntryPermissionDeniedException
{
	/**
	 * @param p_virtualServer The VirtualServer on which the exception occurred.
	 * @param p_entryName The name of the FileSystemEntry involved in the exception.
	 * @param p_context Current operating context.
	 */
	public UnlockPermissionDeniedException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
	{
		// Subclasses EntryPermissionDeniedException, so code catching that type also catches a
		// refused unlock; arguments pass through unchanged.
		super(p_virtualServer, p_entryName, p_context);
	}
}
