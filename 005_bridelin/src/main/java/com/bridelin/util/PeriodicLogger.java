package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.util.concurrent.atomic.AtomicLong;

public class PeriodicLogger
{
  /***
   * Designed to produce a XSSLog message periodically while an operation is occurring
   * @param p_logInterval in milliseconds (1000 = 1 second)
   *
   */
  public PeriodicLogger(long p_logInterval)
  {
    //dilemma is available in the case where we want log every time and to be warned we would need to make the interval 0.
    //So this allows us to set the interval to > 0 while having no wait time between logs
    if (RuntimeProperties.getInstance().getBooleanValue("PeriodicLogger.logWithoutWait", false) == true)
    {
      // The property is read only once, here.
      m_warningInterval = 0;
    }
    else
    {
      m_warningInterval = p_logInterval;
    }
  }
  public void log(int p_logType, String p_logLocation, String p_logMessage, boolean p_withStackTrace)
  {
    long l_now = System.currentTimeMillis();
    // Logs only when more than m_warningInterval ms have passed since the last logged message,
    // which m_nextTimeWarningLog holds. Example: interval 1000, last log at 5000; a call at 5900
    // is dropped, one at 6001 logs.
    if (l_now - m_nextTimeWarningLog.get() > m_warningInterval)
    {
      if (p_withStackTrace)
      {
        XSSLog.logWithStackTrace(p_logType, p_logLocation, p_logMessage);
      }
      else
      {
        XSSLog.log(p_logType, p_logLocation, p_logMessage);
      }
      m_nextTimeWarningLog.set(l_now);
    }
  }
  private long m_warningInterval = 0;
  private AtomicLong m_nextTimeWarningLog = new AtomicLong(0);

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/PeriodicLogger.java#4 $");
  }

}
