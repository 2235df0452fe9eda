/*
 * Wraps a Log so that at most one message gets through per interval, unless resetReady is used.
 * Every enabled check first calls isReady, which records the current time in m_now, and a
 * successful write copies that time into m_lastLog. One timer serves error, info and trace, so an
 * info message also holds back an error that follows it. If the wrapped log is disabled, nothing
 * is written and the timer is left unchanged.
 */
package com.bridelin.storageServer.notification.log;

import com.bridelin.common.api.ClassVersionCache;

public class OccasionalLog
implements Log
{
  static
  {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/log/OccasionalLog.java#15 $");
  }
    public OccasionalLog(int p_errorIType, int p_infoIType, int p_traceIType, int p_logIntervalMillis)
    {
        m_log = new InternalLog(p_errorIType, p_infoIType, p_traceIType);
        m_logIntervalMillis = p_logIntervalMillis;
    }

    public OccasionalLog(Log p_log, int p_logIntervalMillis)
    {
        m_log = p_log;
        m_logIntervalMillis = p_logIntervalMillis;
    }

    /**
     * The && order matters: isReady runs first and refreshes m_now, which the logging methods then
     * store as the last write time.
     */
    public boolean isErrorEnabled()
    {
        return isReady() && m_log.isErrorEnabled();
    }

    public boolean isInfoEnabled()
    {
        return isReady() && m_log.isInfoEnabled();
    }

    public boolean isTraceEnabled()
    {
        return isReady() && m_log.isTraceEnabled();
    }

    public void error(String p_strLoc, String p_strMsg)
    {
        if(isErrorEnabled())
        {
            m_log.error(p_strLoc, p_strMsg);
            m_lastLog = m_now;
        }
    }

    public void error(String p_strLoc, String p_strMsg, Throwable p_e)
    {
        if(isErrorEnabled())
        {
            m_log.error(p_strLoc, p_strMsg, p_e);
            m_lastLog = m_now;
        }
    }

    public void info(String p_strLoc, String p_strMsg)
    {
        if(isInfoEnabled())
        {
            m_log.info(p_strLoc, p_strMsg);
            m_lastLog = m_now;
        }
    }

    public void trace(String p_strLoc, String p_strMsg)
    {
        if(isTraceEnabled())
        {
            m_log.trace(p_strLoc, p_strMsg);
            m_lastLog = m_now;
        }
    }

    /**
     * Example with a 60000 ms interval: after a write at time 1000000, this returns false until
     * the clock passes 1060000. Because m_lastLog starts at 0, the first call is ready.
     */
    public boolean isReady()
    {
        m_now = System.currentTimeMillis();
        return m_now > m_lastLog + (long)m_logIntervalMillis;
    }

    /**
     * Moves the last write back by one interval, so the next isReady succeeds as soon as the clock
     * has moved past the previous write time.
     */
    public void resetReady()
    {
        m_lastLog -= m_logIntervalMillis;
    }

    /**
     * Counts the present moment as the last write, which holds back all levels for a full
     * interval.
     */
    public void clearTimer()
    {
        m_lastLog = m_now = System.currentTimeMillis();
    }


    
    private static class InternalLog extends AbstractLog{
        public InternalLog(int p_errorIType, int p_infoIType, int p_traceIType)
        {
            super(p_errorIType, p_infoIType, p_traceIType);
            
        }
    
    }
    
    
    
    private Log m_log;
    private long m_lastLog;
    private int m_logIntervalMillis;
    private long m_now;
}
