/*
 * Implements Log by sending each of the three levels (error, info and trace) to XSSLog under an
 * int type chosen for that level at construction. Each logging method first asks XSSLog whether
 * its level's type is enabled and makes the call only then. When a Throwable is given, the call
 * goes to logException instead of log. Subclasses supply the three types through the protected
 * constructor, and OccasionalLog wraps one such subclass to throttle output.
 */
package com.bridelin.storageServer.notification.log;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

public abstract class AbstractLog
implements Log
{
  static
  {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/log/AbstractLog.java#15 $");
  }
    /**
     * Each check asks XSSLog about that level's own type, so two levels built with the same type
     * are enabled or disabled together.
     */
    public boolean isErrorEnabled()
    {
        return XSSLog.isEnabled(m_errorIType);
    }

    public boolean isInfoEnabled()
    {
        return XSSLog.isEnabled(m_infoIType);
    }

    public boolean isTraceEnabled()
    {
        return XSSLog.isEnabled(m_traceIType);
    }

    public void error(String p_strLoc, String p_strMsg)
    {
        if(isErrorEnabled())
            XSSLog.log(m_errorIType, p_strLoc, p_strMsg);
    }

    public void error(String p_strLoc, String p_strMsg, Throwable p_e)
    {
        if(isErrorEnabled())
            XSSLog.logException(m_errorIType, p_strLoc, p_strMsg, p_e);
    }

    public void info(String p_strLoc, String p_strMsg)
    {
        if(isInfoEnabled())
            XSSLog.log(m_infoIType, p_strLoc, p_strMsg);
    }

    public void info(String p_strLoc, String p_strMsg, Throwable p_e)
    {
        if(isInfoEnabled())
            XSSLog.logException(m_infoIType, p_strLoc, p_strMsg, p_e);
    }

    public void trace(String p_strLoc, String p_strMsg)
    {
        if(isTraceEnabled())
            XSSLog.log(m_traceIType, p_strLoc, p_strMsg);
    }

    public void trace(String p_strLoc, String p_strMsg, Throwable p_e)
    {
        if(isTraceEnabled())
            XSSLog.logException(m_traceIType, p_strLoc, p_strMsg, p_e);
    }

    
    /**
     * The three types are assigned only here, so an instance logs every level under the types it
     * was built with for its whole life.
     */
    protected AbstractLog(int p_errorIType, int p_infoIType, int p_traceIType)
    {
        m_errorIType = p_errorIType;
        m_infoIType = p_infoIType;
        m_traceIType = p_traceIType;
    }
    
    
    private int m_errorIType;
    private int m_infoIType;
    private int m_traceIType;
}
