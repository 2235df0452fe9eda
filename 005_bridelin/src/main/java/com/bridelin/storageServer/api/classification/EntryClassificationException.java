package com.bridelin.storageServer.api.classification;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;

/**
 * Thrown when the user lacks the ability to classify the entry or to set its allowed document
 * classes.
 */
public class EntryClassificationException extends EntryPermissionDeniedException
{
	/**
	 * @param p_virtualServer The VirtualServer on which the exception occurred.
	 * @param p_entryName The name of the FileSystemEntry involved in the exception.
	 * @param p_context Current operating context.
	 */
	public EntryClassificationException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
	{
		// Subclasses EntryPermissionDeniedException, so a classification refusal is caught
		// wherever permission denials are; arguments pass through unchanged.
		super(p_virtualServer, p_entryName, p_context);
	}
}
