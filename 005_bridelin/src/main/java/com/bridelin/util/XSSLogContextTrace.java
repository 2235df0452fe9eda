package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;

/**
 * Class that allows custom Context debugging trace messages to be turned on and logged
 * 
 */

public class XSSLogContextTrace extends CustomLog
{
    /**
     * The name of this class as it appears in the log file
     */
    public static String m_name = "Context Debugging";
    
    /**
     * The flag used to determine if trace messages for this class
     * will be turned on or not.
     */
    public static boolean m_bTraceOn = false;
    
    /**
     * Log a trace message, if m_bTraceOn is true
     * @param p_location The location where this custom trace message occurred
     * @param p_message The text of the trace message
     */
    public static void logTrace(String p_location, String p_message)
    {
        // Only trace output is gated by the flag; info and error messages are always passed
        // through.
        if (m_bTraceOn)
            CustomLog.logTrace(m_name, p_location, p_message);
    }
    
    /**
     * Log an info message
     * @param p_location The location where this custom info message occurred
     * @param p_message The text of the info message
     */
    public static void logInfo(String p_location, String p_message)
    {
        CustomLog.logInfo(m_name, p_location, p_message);
    }
    
    /**
     * Log an error message
     * @param p_location The location where this custom error message occurred
     * @param p_message The text of the error message
     */
    public static void logError(String p_location, String p_message)
    {
        CustomLog.logError(m_name, p_location, p_message);
    }
    
    /**
     * Log an info message with exception information
     * @param p_location The location where this custom info message occurred
     * @param p_message The text of the info message
     * @param p_exception The exception to log
     */
    public static void logInfo(String p_location, String p_message, Exception p_exception)
    {
        CustomLog.logInfo(m_name, p_location, p_message, p_exception);
    }
    
    /**
     * Log an error message with exception information
     * @param p_location The location where this custom error message occurred
     * @param p_message The text of the error message
     * @param p_exception The exception to log
     */
    public static void logError(String p_location, String p_message, Exception p_exception)
    {
        CustomLog.logError(m_name, p_location, p_message, p_exception);
    }

    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/XSSLogContextTrace.java#5 $");
    }
}
