package com.bridelin.util.trackers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.threadconfig.ThreadResourceWaiter;
import com.bridelin.util.RuntimeProperties;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * To be used in high-risk areas of WFS only!!! Because it can potentially collect a huge number of objects/Info to the memory!!
 * Basic usage is supposed to be like:
 * *) in the areas where potentially a lot of memory can be allocated some tracking line can be added like this one:
 * TopMemoryConsumersTracker.trackMemoryChange(TopMemoryConsumersTracker.TYPE_OF_MEMORY_UNIT.DIRECTORY_ENTRIES, someFolderimpl);
 * Where types of units and types of accepted TrackableMemoryConsumers can be extended later.
 * *) after multiple similar events like this are tracked, the most "greedy" objects can be reported via createHeapHTMLReport().
 */
public class TopMemoryConsumersTracker
{

    /**
     * Keyed by unit type; each type gets its own registry, created on first tracked change.
     */
    private static Map <TYPE_OF_MEMORY_UNIT, MemoryConsumersRegistry> m_trackers;
    static
    {
        // Synchronized wrapper makes single get and put calls thread safe, but the get-then-put in
        // trackMemoryChange is not atomic, so two threads may each create a registry and the later
        // put wins.
        m_trackers = Collections.synchronizedMap(new HashMap <TYPE_OF_MEMORY_UNIT, MemoryConsumersRegistry> ());
    }

    /**
     * Main tracking call. Does nothing unless tracking is turned on.
     * @param p_unitsChanged - an improvised type of the memory consumed by the TrackableMemoryConsumer.
     * Example: two folders that can co-exist in the same area of WFS can be tracked like this:
     * 1st folder:
     * TopMemoryConsumersTracker.trackMemoryChange(TopMemoryConsumersTracker.TYPE_OF_MEMORY_UNIT.DIRECTORY_ENTRIES, firstFolderA);
     *
     * In the area/method where 2nd folder is in live and read all its contents again:
     * TopMemoryConsumersTracker.trackMemoryChange(TopMemoryConsumersTracker.TYPE_OF_MEMORY_UNIT.DIRECTORY_ENTRIES, secondFolderA);
     *
     * @param p_consumer - a TrackableMemoryConsumer instance to track.
     */
    public static void trackMemoryChange (TYPE_OF_MEMORY_UNIT p_unitsChanged, TrackableMemoryConsumer p_consumer)
    {
        GlobalSettings l_instance = GlobalSettings.getInstance();
        // Cheap early exit so call sites in hot paths cost almost nothing while tracking is off.
        if (!l_instance.isTurnedOn()) return;
        MemoryConsumersRegistry l_registry = m_trackers.get(p_unitsChanged);
        if (l_registry == null)
        {
            // Threshold and capacity are read only when the registry is first created; later
            // property changes do not reach an existing registry.
            l_registry = new MemoryConsumersRegistry(p_unitsChanged, l_instance.getMinimumInteresting(p_unitsChanged), l_instance.maxCountTracked());
            m_trackers.put(p_unitsChanged, l_registry);
        }
        l_registry.registerConsumer(p_consumer);
        // Every tracked change also checks for a heap peak, so a peak is noticed right after
        // memory use grows.
        checkHeapStatus();
    }

    /**
     * True if used is above critical allowed level for memory usage
     */
    public static boolean isMemoryAboveCriticalLevel ()
    {
        // Strictly greater than: with the default 90, exactly 90% used is not critical.
        return ThreadResourceWaiter.getInstance().getPercentOfUsedMemory() > GlobalSettings.getInstance().getCriticalHeapPercentage();
    }

    /**
     * Rough determination of some memory "pressure" on the heap.
     *
     * @return true if the used heap percentage is above the sub-critical level, so memory-hungry operations may take
     * some preventive measures like reducing batch sizes of data loaded in memory.
     */
    public static boolean isMemoryAboveSubCriticalLevel ()
    {
        // Strictly greater than the default 70; callers can use this to shrink batches before the
        // critical level is reached.
        return ThreadResourceWaiter.getInstance().getPercentOfUsedMemory() > GlobalSettings.getInstance().getSubCriticalHeapPercentage();
    }

    /**
     * Builds a plain-text report despite the name; only DIRECTORY_ENTRIES consumers are listed,
     * and that section is left out if none were ever tracked.
     */
    public static String createHeapHTMLReport ()
    {
        StringBuilder l_output = new StringBuilder();
        l_output.append("\nWFS Heap alert report on " + (new Date()).toString() + "\n");
        l_output.append("Heap used: " + ThreadResourceWaiter.getInstance().getAbsoluteUsedMemory() + " total: " +
                                                    ThreadResourceWaiter.getInstance().getAbsoluteMemorySize() +
                                                    " (" + ThreadResourceWaiter.getInstance().getPercentOfUsedMemory() + "%)\n");
        MemoryConsumersRegistry l_registry = m_trackers.get(TYPE_OF_MEMORY_UNIT.DIRECTORY_ENTRIES);
        if (l_registry != null)
            l_output.append(l_registry.getStatusStringForDiagnostics(GlobalSettings.getInstance().getNumberOfLoggedConsumers()));
        return l_output.toString();
    }

    // holds the runtime-configurable criteria deciding what is interesting enough to track and log
    private static class GlobalSettings
    {
        private static GlobalSettings m_singleton = null;

        /**
         * Read once when the singleton is created; the other settings below are re-read from
         * RuntimeProperties on each call.
         */
        private boolean m_turnedOn = RuntimeProperties.getInstance().getBooleanValue("TopMemoryConsumersTracker.turnedOn", false);

        public static synchronized GlobalSettings getInstance ()
        {
            if (m_singleton == null)
                m_singleton = new GlobalSettings();
            return m_singleton;
        }

        public boolean isTurnedOn ()
        {
            return m_turnedOn;
        }

        /**
         * @return minimum number of "units" for a consumer to be interesting; Long.MAX_VALUE for unknown unit types
         */
        public long getMinimumInteresting (TYPE_OF_MEMORY_UNIT p_unit)
        {
            if (p_unit == TYPE_OF_MEMORY_UNIT.DIRECTORY_ENTRIES)
            {
                return RuntimeProperties.getInstance().getLongValue("TopMemoryConsumersTracker.minimumEntries", 2000);
            }
            // Unknown unit types get a threshold no consumer can reach, so nothing of that type is
            // ever considered interesting.
            return Long.MAX_VALUE;
        }

        public int maxCountTracked ()
        {
            return RuntimeProperties.getInstance().getIntegerValue("TopMemoryConsumersTracker.maxCountTracked", 20);
        }

        /**
         * @return % of heap used that we'd have to consider critical for further processing and sound an alarm!
         */
        public int getCriticalHeapPercentage ()
        {
            return RuntimeProperties.getInstance().getIntegerValue("TopMemoryConsumersTracker.criticalHeapPercentage", 90);
        }

        /**
         * @return some preventive threshold when it worth limiting memory consumption but no emergency yet.
         */
        public int getSubCriticalHeapPercentage ()
        {

            return RuntimeProperties.getInstance().getIntegerValue("TopMemoryConsumersTracker.subCriticalHeapPercentage", 70);
        }

        /**
         * @return number of memory consumers to be included in the report
         * for the purpose of troubleshooting.
         */
        public int getNumberOfLoggedConsumers ()
        {
            return RuntimeProperties.getInstance().getIntegerValue("TopMemoryConsumersTracker.numberOfLoggedConsumers", 3);
        }
    }

    public static enum TYPE_OF_MEMORY_UNIT
    {
        /**
         * Directory entries held in memory for folders.
         */
        DIRECTORY_ENTRIES
    }


    // do something to the peak if it happened
    private static void checkHeapStatus ()
    {
        // Delegated to a singleton monitor so peak handling is shared by all unit types.
        HeapPeakMonitor.getInstance().lookForHeapPeak();

    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/TopMemoryConsumersTracker.java#2 $");
    }
}
