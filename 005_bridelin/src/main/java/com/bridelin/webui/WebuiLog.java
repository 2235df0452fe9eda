package com.bridelin.webui;

import com.bridelin.common.api.CustomLog;

/**
 * Trace, info and error logging for the web user interface.
 * Trace messages are only written to the log when tracing is turned on.
 */
public class WebuiLog extends CustomLog
{
	/**
	 * The name to display in the logs for this object.
	 */
	public static String m_name = "Web UI";

	/**
	 * Determines whether or not tracing is turned on for this class.
	 */
	public static boolean m_bTraceOn = false;

	public static void logTrace( String p_location, String p_message )
	{
		// m_bTraceOn is public and read on every call, so tracing can be switched at run time.
		// Info and error messages always pass through.
		if ( m_bTraceOn )
		{
			CustomLog.logTrace( m_name, p_location, p_message );
		}
	}

	public static void logInfo( String p_location, String p_message )
	{
		CustomLog.logInfo( m_name, p_location, p_message );
	}

	public static void logInfo( String p_location, String p_message, Throwable p_exception )
	{
		CustomLog.logInfo( m_name, p_location, p_message, p_exception );
	}

	public static void logError( String p_location, String p_message )
	{
		CustomLog.logError( m_name, p_location, p_message );
	}

	public static void logError( String p_location, String p_message, Throwable p_exception )
	{
		CustomLog.logError( m_name, p_location, p_message, p_exception );
	}
}
