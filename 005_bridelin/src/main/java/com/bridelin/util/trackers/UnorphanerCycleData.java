/*
 * Holds, per instance, a count of finished cycles and the time the last one finished; the caller
 * records these with two separate calls, and no method synchronizes.
 */
package com.bridelin.util.trackers;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.Timestamp;

public class UnorphanerCycleData
{
  /**
   * Track the finished cycle
   */
    public void trackCycleFinished ()
    {
        // Each call adds exactly one, and only getCyclesCount reads the result.
        ++m_cycles;
    }

    /**
     *
     * @return total number of cycles finished till now
     */
    public int getCyclesCount ()
    {
        return m_cycles;
    }
    /**
     * Tracks cycle finished time
     */
    public void trackCycleFinishedTime (Timestamp p_finishedTime)
    {
        m_cyclesLastFinished = p_finishedTime;

    }

    public Timestamp getCycleFinishedTime ()
    {
        return m_cyclesLastFinished;
    }

    private int m_cycles;
    /**
     * The time starts at zero instead of null, so it can be read before any cycle has been
     * tracked.
     */
    private Timestamp m_cyclesLastFinished = new Timestamp(0);

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/UnorphanerCycleData.java#2 $");
    }
}
