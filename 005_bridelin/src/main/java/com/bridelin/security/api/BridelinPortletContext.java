package com.bridelin.security.api;

import com.bridelin.common.api.VirtualServer;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

/**
 * The Bridelin context of one portlet request/response.
 */
public interface BridelinPortletContext
	extends Context
{
	/**
	 * The request and response of the one portlet request this context stands for.
	 */
	public PortletRequest getPortletRequest();

	public PortletResponse getPortletResponse();

	public VirtualServer getVirtualServer();
}
