package com.bridelin.common.api;

import com.bridelin.util.PeriodicLogger;

/**
 * Class to periodically skip a message in a custom log
 *
 */
public class CustomPeriodicLogger {

	/**
	 * Constructor to turn on as much, or as little, PeriodicLogger logging as you'd like for your message.
	 *
	 * @param p_logInterval 		The actual number of times the log call will take. If set to 2, for example, every other time the message is logged.
	 */
	public CustomPeriodicLogger(long p_logInterval) {
		// The interval is handed to PeriodicLogger unchanged; this class does not check it for
		// zero or negative values.
		m_periodicLogger = new PeriodicLogger(p_logInterval);
	}

	/**
	 * Logging command to output message to the log at INFO level.
	 *
	 * @param p_logLocation		The message location information to be logged
	 * @param p_logMessage		The actual message to be logged
	 * @param p_withStackTrace 	Whether or not this message should include a stack trace
	 */
	public void logInfo(String p_logLocation, String p_logMessage, boolean p_withStackTrace) {
		// Always logs at the same level value that CustomLog uses for info (21), and does not
		// check XSSLog.m_bInfo first.
		m_periodicLogger.log(21, p_logLocation, p_logMessage, p_withStackTrace);
	}

	// ---------------- Private Class Variables --------------------

	/**
	 * The periodicLogger used to log things for you
	 */
	private PeriodicLogger m_periodicLogger = null;

	static {
		ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/CustomPeriodicLogger.java#2 $");
	}

}
