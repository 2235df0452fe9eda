package com.bridelin.storageServer.api.reports;

import com.bridelin.common.api.VirtualServer;

/**
 * The definition of a report that ReportManager can run, save and load.
 */
public interface Report
{
	/**
	 * @return the name the report is saved under.
	 */
	String getName();

	/**
	 * Sets the name that getName returns and that the report is saved under.
	 */
	void setName(String p_name);

	/**
	 * @return the virtual server the report reads from.
	 */
	VirtualServer getVirtualServer();
}
