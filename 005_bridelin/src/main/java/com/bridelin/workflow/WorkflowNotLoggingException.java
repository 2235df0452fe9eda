package com.bridelin.workflow;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;

/**
 * Class representing an exception thrown from the workflow engine,
 * that should not be logged automatically.
 */
public class WorkflowNotLoggingException extends WorkflowException
{

	/**
	 * Carries only a message, with no cause.
	 */
	public WorkflowNotLoggingException(String p_msg)
	{
		super(p_msg);
	}

	/**
	 * Exceptions of this type are never logged automatically.
	 */
	@Override
	protected boolean shouldBeAutomaticallyLogged()
	{
		// Lets callers signal expected conditions without adding entries to the log.
		return false;
	}
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/WorkflowNotLoggingException.java#6 $");
	}
}
