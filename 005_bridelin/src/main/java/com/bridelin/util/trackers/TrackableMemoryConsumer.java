package com.bridelin.util.trackers;

/**
 * For Top Memory Consumers Tracker.
 * Entry points that internal classes consuming lots of memory can implement so the Tracker can hook up with them
 * and get useful info on snapshot basis.
 */
public interface TrackableMemoryConsumer
{
    /**
     * @param p_unit  - improvising a unit describing sort of memory usage unit we are talking about.
     * Example: for folder implementation this method could return the number of entries held in memory for DIRECTORY_ENTRIES
     * @return non-negative viable number. Return 0 if nothing to track. Do not return -1, especially for negative-capable math operations
     */
    public long getNumberOfMemoryUnitsAllocated (TopMemoryConsumersTracker.TYPE_OF_MEMORY_UNIT p_unit);
    /**
     * Returned strings are meant for log and report output.
     */
    public String getIdForLogging ();
    public String getUserDisplayName ();
}
