/*
 * Hourly daemon, created once in its static initializer, that asks EventHistory to unorphan
 * notifications. Each pass hands over the GMT time of the previous pass, so the first pass after
 * loading only records a time.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

public class NotificationUnorphaner extends NotificationPeriodicDaemonThread
{
	public static NotificationUnorphaner getInstance()
	{
		if(m_singleton == null)
			throw new NullPointerException("probable circular dependency");
		return m_singleton;
	}

	private NotificationUnorphaner()
	{
		super("NotificationUnorphaner");
	}

	protected void performAction()
	{
		XSSLog.registerThreadForLogging("xyNtfUnorph");

		unorphan();

		updateLastRunDate();
	}

	protected long getInitialPeriodicRunIntervalMillis()
	{
		return 3600L * 1000L; // one hour
	}

	private void unorphan()
	{
		if (l_lastRun != null)
		{
			try
			{
				EventHistory.unorphanNotifications(l_lastRun);
			}
			catch(Exception l_e)
			{
				Log.error("NotificationUnorphaner:68", "Unable to unorphan notifications", l_e);
			}
		}
		else
		{
			Log.trace("NotificationUnorphaner:72","Skipping first run");
		}
		// The time is stored after every pass, including one that failed, so the next pass uses
		// the previous pass's time rather than the last successful one.
		l_lastRun = ServletUtil.getGMT();
	}

	private static Timestamp l_lastRun = null;

	private static final String PROGRAM_NAME = "NotificationUnorphaner";
	private static NotificationUnorphaner m_singleton;

	static
	{
		ClassVersionCache.addClass("$"+"Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/NotificationUnorphaner.java#26 $");
		m_singleton = new NotificationUnorphaner();
	}
}
