package com.bridelin.util.trackers;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.util.trackers.containers.StatisticsGatherer;

/**
 * This class tracks all thread work in the directory size computation background thread.
 * It stores information divided into several categories based on main content (thread 
 * work time is number of rows, wait time waiting for connections/work). For every category,
 * values for last hour and for last two days are stored.  
 *
 */
public class DirectorySizeThreadTracker
{
  // initialize class version cache
  static 
  {
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/DirectorySizeThreadTracker.java#3 $");
  }
  
  /** This value might be passed to trackThread() method as a value of rowsRemaining parameter.*/
  public static final long ROW_NUMBER_UNKNOWN = -1;
  
  /** Milliseconds within last hour.*/
  private static final long HOURS_1 = 60*60*1000;
  
  /** Milliseconds within last 2 days.*/
  private static final long DAYS_2 = 2*24*60*60*1000;
  
  /**
   * Thread collected statistics for last hour.
   */
  private final StatisticsGatherer m_threadLastHour;
  
  /**
   * Thread collected statistics for last two days.
   */
  private final StatisticsGatherer m_threadLast2Days;
  
  /**
   * Created lazily by getInstance(); every access goes through that synchronized method, so only
   * one tracker exists.
   */
  private static DirectorySizeThreadTracker m_instance;
  
  /**
   * Synchronized on the class so two first callers cannot each build a tracker and lose samples
   * recorded on the discarded one.
   */
  public static synchronized DirectorySizeThreadTracker getInstance() throws InternalException
  {
    if (m_instance == null)
    {
      m_instance = new DirectorySizeThreadTracker();
    }
    return m_instance;
  }
  
  /**
   * Tracks one run of directory size computation thread.
   * @param p_rowsCorrected count of directory size rows corrected within this round.
   * @param p_offsetRowsRemaining the count of rows with higher directory.uniqueId which
   *                had higher directory.totalBytes at the moment a thred started to
   *                correct rows. Zero means no thread workload. The value is equal to
   *                ROW_NUMBER_UNKNOWN if at least one exception was catched during the  
   *                row correcting (rowsRemaining could not be read).
   * @param p_committedRowsRemaining the count of rows with higher directory.uniqueId 
   *                which had higher directory.totalBytes minus p_rowsCorrected at the moment
   *                a thred ended correcting rows. Zero means no thread workload. The value is 
   *                equal to ROW_NUMBER_UNKNOWN 
   *                if at least one exception was catched during the correcting rows.
   * @param p_workTime thread working time in milliseconds.
   * @param p_waitTime thread wait time in milliseconds.
   */
  public synchronized void trackThread(long p_rowsCorrected, long p_offsetRowsRemaining,
                                       long p_committedRowsRemaining, long p_workTime, long p_waitTime) 
                                       throws InternalException
  {
    // One sample is built and handed to both gatherers, so the hourly and two-day views always
    // count the same runs.
    DirectorySizeThreadStatistics newStats = new DirectorySizeThreadStatistics(p_rowsCorrected,
                            p_offsetRowsRemaining, p_committedRowsRemaining, p_workTime, p_waitTime);
    
    m_threadLastHour.updateStatistics(newStats);
    m_threadLast2Days.updateStatistics(newStats);
  }
  
  /**
   * Returns informations about the thread in a string format.
   */
  public synchronized String getThreadStatistics(String tabStyle, String languageCode) throws InternalException
  {
    StringBuilder builder = new StringBuilder();
    
    // Fresh empty containers receive the merged output, so the gatherers' own buckets are not
    // changed by reading them.
    DirectorySizeThreadStatistics threadStats1Hour = new DirectorySizeThreadStatistics();
    DirectorySizeThreadStatistics threadStats2Days = new DirectorySizeThreadStatistics();
    
    // The window passed here matches the one each gatherer was constructed with, so the whole
    // tracked period is reported.
    m_threadLastHour.getStatisticsForOutput(HOURS_1, threadStats1Hour);
    m_threadLast2Days.getStatisticsForOutput(DAYS_2, threadStats2Days);
                                            
    builder.append(InternalAdminUtil.translateAdminString(languageCode, 
                        "XM_THREAD_STATISTICS",
                        new String[] {
                                        getStatisticsDetails(threadStats1Hour, languageCode),
                                        getStatisticsDetails(threadStats2Days, languageCode)
                                     }));
    
    return builder.toString();
  }
  
  /**
   * Create statistic details based on given statistics.
   */
  private static String getStatisticsDetails(DirectorySizeThreadStatistics stats, String languageCode)
  {
    StringBuilder builder = new StringBuilder();
    // Share of time spent working, in percent; for example 30000 ms working and 10000 ms waiting
    // gives 75.
    double workTimeRatio1hour = TrackerUtils.getRatioInPercents(stats.getSumTimeWorking(), 
        stats.getSumTimeWorking() + stats.getSumTimeWaiting());
    
    
    builder.append(InternalAdminUtil.translateAdminString(languageCode, 
        "XM_THREAD_STATISTICS_DETAILS_PART_1",
        new String[] {
                        StringUtil.formatDouble(workTimeRatio1hour), 
                        String.valueOf(stats.getSumRowsCorrected())
                     }));
    
    // The second part is added only when there were long runs, so the averages below never divide
    // by a zero run count.
    if (stats.getLongRunCount() > 0)
    {
      builder.append(InternalAdminUtil.translateAdminString(languageCode, 
          "XM_THREAD_STATISTICS_DETAILS_PART_2",
           new String[] {
                              String.valueOf(stats.getLongRunCount()),
                              String.valueOf(stats.getMaximumOffsetRowsRemaining()),
                              String.valueOf(stats.getMaximumCommittedRowsRemaining()),
                              StringUtil.formatDouble(TrackerUtils.getRoundedAverage(stats.getSumOffsetRowsRemaining(), stats.getLongRunCount())),
                              StringUtil.formatDouble(TrackerUtils.getRoundedAverage(stats.getSumCommittedRowsRemaining(), stats.getLongRunCount()))
                       }));
    }
    
    return builder.toString();
  }
  
  /**
   * Constructs an object of the class, initializes data structures.
   */
  private DirectorySizeThreadTracker() throws InternalException
  {
    // The hourly view uses 2 buckets over one hour and the two-day view uses 8 buckets over two
    // days; both windows match the periods asked for on output.
    m_threadLastHour = new StatisticsGatherer(new DirectorySizeThreadStatistics(), 2, HOURS_1);
    m_threadLast2Days = new StatisticsGatherer(new DirectorySizeThreadStatistics(), 8, DAYS_2);
  }
}
