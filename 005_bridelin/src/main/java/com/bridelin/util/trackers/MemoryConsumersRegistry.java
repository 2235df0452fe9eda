package com.bridelin.util.trackers;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.RuntimeProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Weak reference class to track which objects take up most of
 * of a selected memory resource.  The memory used by an object is presented
 * as a number of memory units.  These are defined depending on
 * the usage of the class and (for ease of implementation) have
 * to be represented as longs.  Those can be, for example,
 * seconds - when measuring the duration that an operation
 * takes - or the amount of bytes occupied by certain
 * memory structures.  
 * 
 * The informations on top consumers
 * will not be guaranteed to be 100% accurate.
 */
public class MemoryConsumersRegistry {
   

    /**
     * Initializes a registry to track the top consumers
     * for a given type of resource.
     * 
     * @param p_unitToTrack Resource to track.
     * @param p_minSizeToTrack Only consumers that allocate at least that amount of resources will be tracked 
     * @param p_trackMaxNumber Number of top consumers (with respect to their memory allocation) that will be tracked
     */
    public MemoryConsumersRegistry(TopMemoryConsumersTracker.TYPE_OF_MEMORY_UNIT p_unitToTrack, long p_minSizeToTrack, int p_trackMaxNumber) {
        m_tracked = p_unitToTrack;
        m_minTracked = p_minSizeToTrack;        
        
        m_absoluteMaxTrackSize = p_trackMaxNumber * RuntimeProperties.getInstance().getIntegerValue("MemoryConsumersRegistry.maxTrackFactor", 3);
        //actual size is often smaller - for example if there are many objects with the same hashtag in the map, or few large objects - to avoid this value set factor to more than 1   
        m_idealMaxTrackSize = p_trackMaxNumber;
    }
    
    /**
     * (Re)registers a consumer as taking up the number of resources it reports
     * for the tracked memory unit.
     * Can handle multiple usages, assuming that the number of units taken is higher.
     * 
     * @param p_consumer Consuming object.
     */
    public synchronized void registerConsumer(TrackableMemoryConsumer p_consumer) { 
        // The consumer is asked for its current size on every call, so re-registering a grown or
        // shrunk consumer updates its entry.
        long l_size = p_consumer.getNumberOfMemoryUnitsAllocated(m_tracked);
        // Dropping below the minimum also removes a consumer that was tracked before, so the
        // registry never holds undersized entries.
        if (l_size < m_minTracked) {
            internalRemove(p_consumer);
            return;
        }

        //fast run-through if there is too much
        if (m_currentMaxTracked >= m_idealMaxTrackSize && l_size < m_minSizeToAddBeyondIdealMax) {
            // Skips are counted; after more than maxIgnored skips (default 30), or after more than
            // half the ideal count of entries have shrunk or gone, a cleanup pass runs.
            if (m_ignoredBecauseOfMinimum > RuntimeProperties.getInstance().getIntegerValue("MemoryConsumersRegistry.maxIgnored", 30) 
                    || m_madeSmallerSinceReachingIdeal > m_idealMaxTrackSize /2)  {
                removeGarbageCollectedData();
            }
            else {
                m_ignoredBecauseOfMinimum++;
            }
        }
        else {
            // A consumer already tracked is always updated here, even when it is below the
            // shortcut minimum, as long as the ideal count is not yet reached.
            addToTracked(p_consumer, l_size);
        }
    }
    
    /**
     * Returns string describing the top N memory consumers - amounts of resources used, along with acompaning information
     * like stack traces and user IDs.
     * 
     * @param p_maxLogged Maximum number of consumers to return
     * @return String describing the top N memory consumers 
     */
    public String getStatusStringForDiagnostics(int p_maxLogged) {
        StringBuilder l_output = new StringBuilder();
        // Sorted ascending by size, so last() is the largest consumer and first() the smallest.
        SortedSet<ConsumerWithData> l_consumers = getCurrentConsumersWithSizes();
       
        long l_topSize = 0;
        long l_count = l_consumers.size();
        if (! l_consumers.isEmpty()) {
            l_topSize = l_consumers.last().getData().getSize();
        }
        
        //get the rest of the details
        long l_sumOfSizes = 0;
        
        for (ConsumerWithData l_consumer : l_consumers) {
            l_sumOfSizes += l_consumer.getData().getSize();
        }
        
        String l_topLog = "";
        if (! l_consumers.isEmpty()) {
            l_topLog = logOneConsumer(l_consumers.last());
            // The top consumer is removed from the local copy only, so the loop below starts from
            // the second largest without logging the top one twice.
            l_consumers.remove(l_consumers.last());     
        }
        
        long l_secondSize = 0;
        if (! l_consumers.isEmpty()) {
            l_secondSize = l_consumers.last().getData().getSize();
        }
              
        //put together
        l_output.append("Memory Unit " + m_tracked + "\n");
        l_output.append("Registered " + l_count + ", top size " + l_topSize + ", second top " + l_secondSize + ", sum " +l_sumOfSizes +"\n");
        l_output.append(l_topLog);
        
        // The top consumer already used one of the p_maxLogged slots.
        p_maxLogged--;
        if (!l_consumers.isEmpty() && p_maxLogged > 0) {
            List<ConsumerWithData> l_list = new ArrayList<ConsumerWithData>(l_consumers);
            // Walks the list backwards from its end, in descending size order.
            for (ListIterator<ConsumerWithData> l_iterator = l_list.listIterator(l_list.size() ); l_iterator.hasPrevious() && p_maxLogged > 0; ) {
                l_output.append(logOneConsumer(l_iterator.previous()));
                p_maxLogged--;
            }
        }
        
        return l_output.toString();
    }
    
    //assumes that will be called in single-thread mode
    private void removeGarbageCollectedData() {
        // A difference between map size and the insertion counter means entries were collected by
        // the garbage collector or removed, so the registry is rebuilt; otherwise only the
        // counters are reset.
        if ( m_registry.size() != m_currentMaxTracked ) {
            truncateToIdealMaxCount();
        }
        else {
            m_ignoredBecauseOfMinimum = 0;
            m_madeSmallerSinceReachingIdeal = 0;
        }
    }
   
    
    //need to be called in sync
    private String logOneConsumer(ConsumerWithData p_consumer) {        
        return "Consumer ID: " + p_consumer.getData().getID() + "\n" + 
          "Units consumed: " + p_consumer.getData().getSize() +  "\n" +
          "User ID: " + p_consumer.getData().getUserName() + "\n" + 
          "Register stacktrace: " + p_consumer.getData().getStacktrace() + "\n";
    }

    //assumes that is called in sync
    private void addToTracked(TrackableMemoryConsumer p_consumer, long p_size) {
        if (contains(p_consumer)) {
            internalAddOrReplace(p_consumer, p_size);
            return;
        }

        // The insertion counter, not the map size, decides when to truncate, since collected weak
        // keys shrink the map silently.
        if (m_currentMaxTracked >= m_absoluteMaxTrackSize) {
            truncateToIdealMaxCount();
        } 
        internalAddOrReplace(p_consumer, p_size);
        // Counted only for new consumers; replacing an existing entry does not move toward the
        // absolute limit.
        m_currentMaxTracked++;
    }
        

    private boolean contains(TrackableMemoryConsumer p_consumer) {
        return m_registry.containsKey(p_consumer);               
    }
    
    private void internalAddOrReplace(TrackableMemoryConsumer p_consumer, long p_size) {
        ConsumerData l_oldData = m_registry.get(p_consumer);
        ConsumerData l_newData = null;
        if (l_oldData == null) {
            //record only significant data for the consumers that are added and not replaced 
            String l_stacktrace = "";
            // A throwaway exception captures the stack of the thread that first registered this
            // consumer, for the diagnostics output.
            try {
                throw new Exception();
            }
            catch (Exception e) {
                l_stacktrace = StringUtil.getExceptionStackTrace(e);
                l_newData = new ConsumerData(p_consumer.getIdForLogging(), p_consumer.getUserDisplayName(), p_size, l_stacktrace);
            }
        }
        else {
            // On replacement the identity, user and stack trace from the first registration are
            // kept; only the size changes.
            l_newData = new ConsumerData(l_oldData.getID(), l_oldData.getUserName(), p_size, l_oldData.getStacktrace());
        }
        ConsumerData l_previousValue = m_registry.put(p_consumer, l_newData);

        //keep minimum updated for shortcuts - if needed
        if (p_size < m_minSizeToAddBeyondIdealMax 
                && m_currentMaxTracked < m_idealMaxTrackSize) {
            m_minSizeToAddBeyondIdealMax = p_size;
        }
        
        //count how often a tracked consumer dropped below the minimum
        if (m_currentMaxTracked >= m_idealMaxTrackSize
                && l_previousValue != null  
                && p_size < m_minSizeToAddBeyondIdealMax) {
            m_madeSmallerSinceReachingIdeal++;
        }
          
    }       

    /**
     * Counts removals only after the ideal count is reached, feeding the cleanup trigger in
     * registerConsumer.
     */
    private void internalRemove(TrackableMemoryConsumer p_consumer) {
        if (m_registry.remove(p_consumer) != null) {
            if (m_currentMaxTracked >= m_idealMaxTrackSize) {
                m_madeSmallerSinceReachingIdeal++;
            }
        }
    } 
       
    private synchronized SortedSet<ConsumerWithData> getCurrentConsumersWithSizes() {        
        SortedSet<ConsumerWithData> l_sortedConsumers = new TreeSet<ConsumerWithData>();

        for (TrackableMemoryConsumer l_consumer : m_registry.keySet()) {
            ConsumerData l_data;
            // Keys of a WeakHashMap can be cleared during iteration, so null keys and values are
            // skipped.
            if (l_consumer != null) { 
                l_data = m_registry.get(l_consumer);
                if (l_data != null) {
                    // TreeSet orders by size alone, so consumers of equal size compare equal and
                    // only the first one is kept; the count can be lower than the map size.
                    l_sortedConsumers.add(new ConsumerWithData(l_consumer, l_data));
                }
            }
        }
        return l_sortedConsumers;
    }
    
    private void truncateToIdealMaxCount() {
        SortedSet<ConsumerWithData> l_sortedConsumers = getCurrentConsumersWithSizes();
        
        //cut the smallest and clear garbage collected
        while (l_sortedConsumers.size() > m_idealMaxTrackSize) {
            // Removes the smallest entries until the ideal count is left, e.g. with ideal 10 and
            // 30 tracked, the 20 smallest go.
            internalRemove(l_sortedConsumers.first().getConsumer());
            l_sortedConsumers.remove(l_sortedConsumers.first());
        }
        
        // Removing the null key drops a null entry, if any.
        internalRemove(null);         
        // Resynchronises the insertion counter with the actual map size after pruning.
        m_currentMaxTracked = m_registry.size();
        
        if (! l_sortedConsumers.isEmpty()) {
            // The smallest survivor becomes the entry threshold; with nothing left, Long.MAX_VALUE
            // makes every new consumer pass the check.
            m_minSizeToAddBeyondIdealMax = l_sortedConsumers.first().getData().getSize();
        }
        else
            m_minSizeToAddBeyondIdealMax = Long.MAX_VALUE;
        
        //restart length measuring
        m_ignoredBecauseOfMinimum = 0;
        m_madeSmallerSinceReachingIdeal = 0;
        
    }

    private static class ConsumerWithData implements Comparable {
        private ConsumerData m_data;
        private TrackableMemoryConsumer m_consumer;
        
        public ConsumerWithData(TrackableMemoryConsumer p_consumer, ConsumerData p_data) {
            m_consumer = p_consumer;
            m_data = p_data;        
        }
        
        /**
         * Compares by size only; equal sizes return 0, which TreeSet treats as duplicates.
         */
        public int compareTo(Object p_other) {
            Long l_size = m_data.getSize();           
            return l_size.compareTo(((ConsumerWithData) p_other).getData().getSize());
        }
        
        public TrackableMemoryConsumer getConsumer() {
            return m_consumer;
        }        
        
        public ConsumerData getData() {
            return m_data;
        }
    }

    private static class ConsumerData {
        private long m_size;
        private String m_id;
        private String m_userName;
        private String m_stacktrace;
        
        public ConsumerData(String p_id, String p_userName, long p_size, String p_stacktrace) {
            m_size = p_size;
            m_id = p_id;
            m_userName = p_userName;
            m_stacktrace = p_stacktrace;
        }
        
        public long getSize() {
            return m_size;
        }        
        
        public String getID() {
            return m_id;
        } 
        
        public String getUserName() {
            return m_userName;
        }       
        
        public String getStacktrace() {
            return m_stacktrace;
        }        
    }
    
    private TopMemoryConsumersTracker.TYPE_OF_MEMORY_UNIT m_tracked;
    private long m_minTracked;

    /**
     * Weak keys let consumers be garbage collected without being unregistered.
     */
    private Map<TrackableMemoryConsumer, ConsumerData> m_registry = new WeakHashMap<TrackableMemoryConsumer, ConsumerData>();
        
    //track lengths by nuber of insertions, not by size of hash map (otherwise it would grow unboundedly
    private int m_currentMaxTracked = 0;
    private int m_absoluteMaxTrackSize;
    private int m_idealMaxTrackSize;

    //set up so that if starting not by 0, have the longest size allowed
    private long m_minSizeToAddBeyondIdealMax = Long.MAX_VALUE;
    private int m_ignoredBecauseOfMinimum = 0;
    private int m_madeSmallerSinceReachingIdeal = 0;
    
   

    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/MemoryConsumersRegistry.java#2 $");
    }
    
}
