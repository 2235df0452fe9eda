/*
 * Abstract base for installer progress events: each event keeps the upgrade step ID given at
 * construction, and subclasses supply the event type, severity and parameters.
 */
package com.bridelin.storageServer.api.installer.events;

import com.bridelin.common.api.ClassVersionCache;

public abstract class ProgressEvent
{
	public abstract String[] getParameters();
	public abstract String getEventType();
	public abstract int getSeverity();

	protected ProgressEvent(String p_upgradeStepID)
	{
		m_upgradeStepID = p_upgradeStepID;
	}

	public String getUpgradeStepID()
	{
		return m_upgradeStepID;
	}

	private String m_upgradeStepID;

	/**
	 * Severity codes declared for getSeverity: WARNING is 0 and PROGRESS is 1.
	 */
	public static final int WARNING   = 0;
	public static final int PROGRESS  = 1;

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/installer/events/ProgressEvent.java#16 $"); }
}
