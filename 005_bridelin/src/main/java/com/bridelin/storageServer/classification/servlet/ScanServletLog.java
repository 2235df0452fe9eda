package com.bridelin.storageServer.classification.servlet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;

/**
 * Trace and info logging for the Scan servlet.
 * Trace messages are only written to the log when tracing is turned on.
 */
public class ScanServletLog extends CustomLog
{
	/**
	* The name to display in the logs for this object.
	*/
	public static String m_name = "Scan Servlet";

	/**
	* Determines whether or not tracing is turned on for this class.
	*/
	public static boolean m_bTraceOn = false;

	/**
	 * Registers the version string of this class when the class is loaded.
	 */
	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/servlet/ScanServletLog.java#1 $" );
	}

	/**
	* Writes the given debug message to the log with the name and location specified.
	* This is only done if tracing is turned on.
	*/
	public static void logTrace( String p_location, String p_message )
	{
		// m_bTraceOn is public, static and not final, so tracing can be switched on or off while
		// running; when it is off, trace messages are dropped.
		if ( m_bTraceOn )
			{
			CustomLog.logTrace( m_name, p_location, p_message );
			}
	}

	/**
	* Writes the given exception to the log with the name and location specified.
	*/
	public static void logInfo( String p_location, String p_message, Exception p_exception )
	{
		// Info messages are always written, whatever m_bTraceOn is set to.
		CustomLog.logInfo( m_name, p_location, p_message, p_exception );
	}
}
