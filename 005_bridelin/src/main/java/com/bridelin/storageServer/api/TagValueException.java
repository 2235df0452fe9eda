package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.security.api.Context;

/**
 * Thrown when a tag is null or contains spaces.
 */
public class TagValueException extends ContextException
{
	/**
	 * @param p_str Message describing the failure.
	 * @param p_context Current operating context.
	 */
	public TagValueException(String p_str, Context p_context)
	{
		// Message and context go unchanged to ContextException; no tag value is kept.
		super(p_str, p_context);
	}
}
