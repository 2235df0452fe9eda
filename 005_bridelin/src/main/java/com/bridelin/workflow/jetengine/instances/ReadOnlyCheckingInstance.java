/*
 * Holds a one-way read-only flag: after setReadOnly records a message, every checkReadOnly call
 * throws JetEngineException carrying that message. Nothing here ever clears the flag.
 */
package com.bridelin.workflow.jetengine.instances;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.jetengine.JetEngineException;

/**
 * Shared read-only flag for instances.
 */
public abstract class ReadOnlyCheckingInstance
{

	private boolean m_readOnly = false;

	private String m_message = "";

	public void setReadOnly(String p_exceptionMessage)
	{
		m_message = p_exceptionMessage;
		m_readOnly = true;
	}

	public void checkReadOnly() throws JetEngineException
	{
		if (m_readOnly)
		{
			throw new JetEngineException("This instance is read only: " + m_message);
		}
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/instances/ReadOnlyCheckingInstance.java#6 $");
	}
}
