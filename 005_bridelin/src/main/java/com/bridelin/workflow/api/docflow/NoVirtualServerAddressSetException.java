/*
 * Reports a workflow error for a virtual server that has no address. It keeps the server object so
 * a handler can read it back through getVirtualServer.
 */
package com.bridelin.workflow.api.docflow;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.workflow.api.WorkflowException;

public class NoVirtualServerAddressSetException extends WorkflowException
	{
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/api/docflow/NoVirtualServerAddressSetException.java#1 $");
		}
	
	/**
	 * Builds the message from the server's name, so p_vServer must not be null here; the other
	 * constructor takes any message and stores the server without using it.
	 */
	public NoVirtualServerAddressSetException(VirtualServer p_vServer)
		{
		super("No address is set for virtual server: " + p_vServer.getName());
		m_vServer = p_vServer;
		}
	
	public NoVirtualServerAddressSetException(String p_msg, VirtualServer p_vServer)
		{
		super(p_msg);
		m_vServer = p_vServer;
		}
	
	public VirtualServer getVirtualServer()
		{
		return m_vServer;
		}
	
	private VirtualServer m_vServer;
	}
