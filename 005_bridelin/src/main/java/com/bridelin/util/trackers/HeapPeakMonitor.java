package com.bridelin.util.trackers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.threadconfig.ThreadResourceWaiter;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

/**
 * <p>This monitor observes the amount of heap memory free and logs heap heavy users when the
 * value stays below certain threshold.</p>
 * <p>The monitor is implemented as a singleton.</p>
 */
public class HeapPeakMonitor
{
  /*
   * Configuration parameters stored in RuntimeProperties:
   *
   * HeapPeakMonitor.pauseBetweenChecks:   time between two memory checks (in miliseconds)
   * HeapPeakMonitor.pauseBetweenCritical: time between two critical and/or not critical heap reports  (in miliseconds)
   */

  private long m_lastCheck = 0;
  /**
   * Critical and sub-critical reports keep separate timers, so one level's report does not hold
   * back the other's.
   */
  private long m_lastCritical = 0;
  private long m_lastNonCritical = 0;
  /**
   * Once a peak has been reported, no further report is made until memory drops below the
   * sub-critical level.
   */
  private boolean m_wasLastStatePeak = false;
  private String m_lastCriticalReport = "";
  private String m_lastNonCriticalReport = "";
  private long m_msecBetweenChecks;
  private long m_msecBetweenCritical;

  private static HeapPeakMonitor m_singleton = null;

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/HeapPeakMonitor.java#3 $");
  }

  /**
   * Get an implementation of a heap peak monitor.
   *
   * @return the implementation
   */
  public static synchronized HeapPeakMonitor getInstance()
  {
    if (m_singleton == null)
    {
      m_singleton = new HeapPeakMonitor();
    }
    return m_singleton;
  }

  /**
   * Checks the amount of heap memory free and logs heap heavy users as requested.
   */
  public synchronized void lookForHeapPeak() {
    long l_now = System.currentTimeMillis();
    // Checks closer together than the configured pause return at once, so frequent callers pay
    // almost nothing.
    if ((l_now - m_lastCheck) > m_msecBetweenChecks) {
      m_lastCheck = l_now;
      // Both levels are read on every due check; critical is tested before sub-critical below, so
      // a critical peak is reported as critical.
      boolean l_isSubCritical = TopMemoryConsumersTracker.isMemoryAboveSubCriticalLevel();
      boolean l_isCritical = TopMemoryConsumersTracker.isMemoryAboveCriticalLevel();
      // While a reported peak lasts, staying above the sub-critical level is treated as the same
      // peak and not reported again.
      if (m_wasLastStatePeak) {
        // right now or last time, we observed a heap memory peak
        if (l_isSubCritical) {
          return;
        } else {
          // the peak finished
          m_wasLastStatePeak = false;
          return;
        }
      } else if (l_isCritical) {
        // Within the pause since the last critical report nothing is logged, and the peak flag is
        // left unset so the next due check tries again.
        if ((l_now - m_lastCritical) > m_msecBetweenCritical) {
          reportCriticalHeap(true);
          m_wasLastStatePeak = true;
          m_lastCritical = l_now;
        }
      } else if (l_isSubCritical) {
        if ((l_now - m_lastNonCritical) > m_msecBetweenCritical) {
          reportCriticalHeap(false);
          m_wasLastStatePeak = true;
          m_lastNonCritical = l_now;
        }
      } else {
        // right now we observe no heap memory peak
        m_wasLastStatePeak = false;
        return;
      }

    }
  }


  /**
   * Returns a current report on heap free.
   *
   * @param p_languageCode Locale language code.
   * @return Current heap memory usage.
   */
  public String getCurrentHeapReport(String p_languageCode)
  {
    return InternalAdminUtil.translateAdminString(p_languageCode, "XM_MEMORY_USAGE",
      new String[]{String.valueOf(ThreadResourceWaiter.getInstance().getAbsoluteMemorySize()),
                   String.valueOf(ThreadResourceWaiter.getInstance().getAbsoluteUsedMemory()),
                   String.valueOf(ThreadResourceWaiter.getInstance().getPercentOfUsedMemory())
                  });
  }
  
  /**
   * Returns last heap report.
   *
   * @param p_critical When true then returns the last critical report, otherwise a watermark
   * report is returned instead.
   * @return Last heap snapshot in a HTML format.
   */
  public String getLastHeapReport(boolean p_critical)
  {
    // Before any peak has been seen this returns an empty string.
    if (p_critical)
    {
      return m_lastCriticalReport;
    } else {
      return m_lastNonCriticalReport;
    }
  }
  
  /**
   * Compute the snapshot and save it.
   *
   * @param p_critical When true then the critical level was hit, a warmark otherwise.
   */
  private void reportCriticalHeap(boolean p_critical)
  {
    String l_report = TopMemoryConsumersTracker.createHeapHTMLReport();
    if (p_critical)
    {
      m_lastCriticalReport = l_report;  
    } else {
      m_lastNonCriticalReport = l_report;
    }
    // log the info only for the critical level
    if (p_critical && XSSLog.m_bInfo)
    {
      XSSLog.log(1, "HeapPeakMonitor:88", l_report);
    }
  }

  /**
   * Prevents from creating an implementation through the key word new.
   */
  private HeapPeakMonitor()
  {
    // Defaults are 3000 ms between checks and 60000 ms between reports of the same level.
    m_msecBetweenChecks = RuntimeProperties.getInstance().getLongValue("HeapPeakMonitor.pauseBetweenChecks", 3000);
    m_msecBetweenCritical = RuntimeProperties.getInstance().getLongValue("HeapPeakMonitor.pauseBetweenCritical", 60000);
  }


}
