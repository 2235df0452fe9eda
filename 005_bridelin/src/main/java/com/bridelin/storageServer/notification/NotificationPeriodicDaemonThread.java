/*
 * Base for notification daemon threads. It routes their logging to Log and, through
 * updateLastRunDate, tells the NotificationEngine singleton that the thread named by
 * getProgramName has run.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.PeriodicDaemonThread;

public abstract class NotificationPeriodicDaemonThread extends PeriodicDaemonThread
{
	public String getProgramName()
	{
		return getName();
	}

	protected void logError(String p_strLoc, String p_strMsg)
	{
		Log.error(p_strLoc, p_strMsg);
	}

	protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
	{
		Log.error(p_strLoc, p_strMsg, p_e);
	}

	protected void logInfo(String p_strLoc, String p_strMsg)
	{
		Log.error(p_strLoc, p_strMsg);
	}

	protected void logTrace(String p_strLoc, String p_strMsg)
	{
		Log.trace(p_strLoc, p_strMsg);
	}

	protected NotificationPeriodicDaemonThread(String p_name)
	{
		super(p_name);
	}

	protected void updateLastRunDate()
	{
		// NotificationUnorphaner calls this after every pass, and the report is keyed by the
		// thread's name.
		NotificationEngine.getInstance().reportSubthreadRan(getProgramName());
	}

	static
	{
		ClassVersionCache.addClass("$"+"Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/NotificationPeriodicDaemonThread.java#20 $");
	}
}
