package com.bridelin.storageServer.api.classification;

import com.bridelin.common.ContextException;
import com.bridelin.security.api.Context;

/**
 * Thrown when a classification action conflicts with the document classes in use, for example
 * when a directory would no longer allow a class its files carry.
 */
public class InvalidClassificationActionException extends ContextException
{
	public InvalidClassificationActionException(Context p_context)
	{
		// Context only; no message is passed to ContextException.
		super(p_context);
	}

	public InvalidClassificationActionException(String p_message, Context p_context)
	{
		// Message and context both go unchanged to ContextException.
		super(p_message, p_context);
	}
}
