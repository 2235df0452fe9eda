/*
 * Static numeric helpers for averaging, enforcing a lower bound and computing percentages; each
 * result depends only on its arguments.
 */
package com.bridelin.util.trackers;

import com.bridelin.common.api.ClassVersionCache;

public class TrackerUtils
{
    /**
     * @return rounded <code>p_value / p_count</code>. Never divides by zero.
     */
    public static long getRoundedAverage (long p_value, long p_count)
    {
        // A count of zero or less is treated as 1, so 10 over 0 gives 10; dividing in double lets
        // Math.round round rather than truncate, e.g. 7 over 2 gives 4.
        double l_runs = (p_count > 0) ? p_count : 1.0d;
        return Math.round(p_value / l_runs);
    }

    public static long getMinimumCapped (long p_value, long p_minimalAllowedValue)
    {
        if (p_value < p_minimalAllowedValue)
            return p_minimalAllowedValue;
        return p_value;
    }

    public static double getRatioInPercents (long p_part, long p_whole)
    {
        // A zero part returns 0.0 before any division, and a whole of 1 returns 100.0 whatever the
        // part; otherwise 3 of 12 gives 25.0.
        if (p_part == 0)
            return 0.0;
        else if (p_whole == 1)
            return 100.0;
        return ((double)p_part / p_whole) * 100.0;
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/TrackerUtils.java#4 $");
    }

}
