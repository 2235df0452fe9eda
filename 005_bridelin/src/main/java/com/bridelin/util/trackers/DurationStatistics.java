/*
 * Counts how many positive durations were seen and keeps their total and maximum. Each constructed
 * instance records at most one duration, and doAccumulate adds another instance's count and total
 * and keeps the larger maximum. For example, merging containers built from 30 and 50 gives 2
 * occurrences, a total of 80 and a maximum of 50.
 */
package com.bridelin.util.trackers;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.trackers.containers.AbstractStatisticsContainer;
import com.bridelin.util.trackers.containers.StatisticsContainer;

import java.sql.Timestamp;

/**
 * Collects duration data statistics for given time frame.
 */
public class DurationStatistics extends AbstractStatisticsContainer implements StatisticsContainer
{
  // initialize class version cache
  static
  {
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/DurationStatistics.java#2 $");
  }
  
  /**
   * Contructs an 'empty' statistics container.
   */
  public DurationStatistics() throws InternalException
  {
    this(0);
  }
  
  /**
   * Contructs a statistics container with this duration tracked.
   */
  public DurationStatistics(long p_duration) throws InternalException
  {
    initialize(new Timestamp(System.currentTimeMillis()), 0);
    
    // A duration of zero or less leaves the container empty: occurrences stay 0 and the maximum
    // stays Long.MIN_VALUE. The no-argument constructor relies on this by passing 0.
    if (p_duration > 0)
    {
      m_totalDuration += p_duration;
      m_occurences++;
      if (p_duration > m_maximumDuration)
      {
        m_maximumDuration = p_duration;
      }
    }
  }
  
  public StatisticsContainer createEmptyCopy() throws InternalException
  {
    // The copy holds no durations but gets this container's lifetime start and length.
    DurationStatistics out = new DurationStatistics();
    // set the same timestamp
    out.initialize(new Timestamp(getLifetimeStart()), getLifetimeEnd() - getLifetimeStart());
    return out;
  }
  
  public long getOccurences()
  {
    return m_occurences;
  }
  
  public long getTotalDuration()
  {
    return m_totalDuration;
  }
  
  public long getAverageDuration()
  {
    return TrackerUtils.getRoundedAverage(m_totalDuration, m_occurences);
  }
  
  public long getMaximumDuration()
  {
    return m_maximumDuration;
  }
  
  protected void resetStatistics()
  {
    m_occurences = 0;
    m_totalDuration = 0;
    // Long.MIN_VALUE as the starting maximum means the first accumulated container always sets the
    // maximum, even when its own maximum is small.
    m_maximumDuration = Long.MIN_VALUE;
  }
  
  protected void doAccumulate(StatisticsContainer other)
  {
    // A container of any other type is ignored and leaves these totals unchanged.
    if (other instanceof DurationStatistics)
    {
      DurationStatistics stats = (DurationStatistics)other;
      m_occurences += stats.getOccurences();
      m_totalDuration += stats.getTotalDuration();
      if (stats.getMaximumDuration() > m_maximumDuration)
      {
        m_maximumDuration = stats.getMaximumDuration();
      }
    }
  }
  
  private long m_occurences = 0;
  private long m_totalDuration = 0;
  private long m_maximumDuration = Long.MIN_VALUE;
}
