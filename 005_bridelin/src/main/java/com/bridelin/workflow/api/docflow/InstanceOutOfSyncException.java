/*
 * Signals a jet-engine failure named by an id, which becomes the exception message, and keeps that
 * failure out of automatic logging.
 */
package com.bridelin.workflow.api.docflow;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.jetengine.JetEngineException;

public class InstanceOutOfSyncException extends JetEngineException
	{
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/api/docflow/InstanceOutOfSyncException.java#1 $");
		}
	
	public InstanceOutOfSyncException(String p_id, Context p_context)
		throws JetEngineException
		{
		super(p_id);
		}
	
	/**
	 * Overrides the logging hook to return false, so this exception is not marked for automatic
	 * logging.
	 */
	protected boolean shouldBeAutomaticallyLogged()
		{
		return false;
		}
	}
