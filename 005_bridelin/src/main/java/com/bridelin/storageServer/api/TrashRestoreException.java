package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.security.api.Context;

/**
 * Thrown when an entry cannot be restored from the trash: it is missing, lacks the saved restore information, or is not in a trash directory.
 */
public class TrashRestoreException extends ContextException
{
	/**
	 * @param p_str Message describing the failure.
	 * @param p_context Current operating context.
	 */
	public TrashRestoreException(String p_str, Context p_context)
	{
		// Passes message and context to ContextException; the class keeps no entry or path of its
		// own.
		super(p_str, p_context);
	}
}
