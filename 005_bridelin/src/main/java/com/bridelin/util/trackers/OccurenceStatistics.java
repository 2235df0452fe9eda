package com.bridelin.util.trackers;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.trackers.containers.AbstractStatisticsContainer;
import com.bridelin.util.trackers.containers.StatisticsContainer;

import java.sql.Timestamp;

/**
 * Class to track how many times, and how often different processes occur.
 */
public class OccurenceStatistics extends AbstractStatisticsContainer implements StatisticsContainer {
    
    /**
     * Create a new OccurenceStatistics to track occurences.
     * 
     * @throws InternalException
     */
    public OccurenceStatistics() throws InternalException {
        this(0);        
    }
    
    /**
     * Create a new OccurenceStatistics to track occurences, with the specified occurance
     *   included in the inital lifecycle start time.
     * 
     * @param p_ocurences - the number of occurences to initialize the Statistics object with
     * @throws InternalException
     */
    public OccurenceStatistics(long p_ocurences) throws InternalException {
        // The lifecycle starts now; the start count is not passed to initialize but recorded as a
        // single insertion below.
        initialize(new Timestamp(System.currentTimeMillis()), 0);
        
        // Zero or negative start counts leave the object empty, with min and max at their sentinel
        // values.
        if(p_ocurences > 0) {
            m_insertions++;
            m_occurences += p_ocurences;
            
            if(p_ocurences > m_maxOccurences) {
                m_maxOccurences = p_ocurences; 
            }
            
            if(p_ocurences < m_minOccurences) {
                m_minOccurences = p_ocurences; 
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.bridelin.util.trackers.containers.StatisticsContainer#createEmptyCopy()
     */
    @Override
    public StatisticsContainer createEmptyCopy() throws InternalException {
        
        //capture the start time, and pass it as the initial time
        OccurenceStatistics l_copy = new OccurenceStatistics();
        // The copy keeps this object's start time and lifetime length but none of the counts.
        l_copy.initialize(new Timestamp(getLifetimeStart()), getLifetimeEnd() - getLifetimeStart());
        
        return l_copy;
    }
    
    /**
     * Returns the number of times this container has been updated
     * @return the number of times this object has been updated
     */
    public long getInsertions() {
        return this.m_insertions;
    }
    
    /**
     * Returns the total occurences that have occurred - adds together all of the updates/insertions this container has received.
     * @return the sum of all of its updated values
     */
    public long getOccurences() {
        return this.m_occurences;
    }
    
    /**
     * Returns the largest value this container has been updated with.
     * Defaults to -2^63 (Long.MIN_VALUE), since this should only return over or under-inflated data if it hasn't been updated with any data.
     * @return this container's maximum updated value
     */
    public long getMaximumOccurences() {
        return this.m_maxOccurences;
    }
    
    /**
     * Returns the smallest value this container has been updated with.
     * Defaults to 2^63-1 (Long.MAX_VALUE), since this should only return over or under-inflated data if it hasn't been updated with any data.
     * 
     * @return this container's minimum updated value
     */
    public long getMinimumOccurences() {
        return this.m_minOccurences;
    }
    
    /**
     * The average value of all of the inserted occurences, until the last object is added.
     * 
     * @return the average value of all of the entered updates into this container
     */
    public long getAverageOccurences() {
        // Rounded average of occurrences per insertion, e.g. 10 occurrences over 4 insertions
        // gives about 3.
        return TrackerUtils.getRoundedAverage(m_occurences, m_insertions);
    }

    
    /*
     * (non-Javadoc)
     * @see com.bridelin.util.trackers.containers.AbstractStatisticsContainer#resetStatistics()
     */
    @Override
    protected void resetStatistics() {
        // Sentinels mean any first real value replaces them in the min and max comparisons.
        m_insertions = 0;
        m_occurences = 0;
        m_minOccurences = Long.MAX_VALUE;
        m_maxOccurences = Long.MIN_VALUE;
    }
    
    /*
     * (non-Javadoc)
     * @see com.bridelin.util.trackers.containers.AbstractStatisticsContainer#doAccumulate(com.bridelin.util.trackers.containers.StatisticsContainer)
     */
    @Override
    protected void doAccumulate(StatisticsContainer p_other) {
                
        //If the other stat object is the same as this one
        if(p_other instanceof OccurenceStatistics) {
            OccurenceStatistics l_other = (OccurenceStatistics)p_other;
            
            //Add simple values together
            m_insertions += l_other.getInsertions();
            m_occurences += l_other.getOccurences();
            
            //Compare min and max with current     
            if( l_other.getMaximumOccurences() > getMaximumOccurences() ) { 
                m_maxOccurences = l_other.getMaximumOccurences();
            }
            
            // An empty other container still holds Long.MAX_VALUE as its minimum and so never
            // lowers this one.
            if( l_other.getMinimumOccurences() < getMinimumOccurences() ) {
                m_minOccurences = l_other.getMinimumOccurences();
            }           
        }
    }
    
    
    /**OBJECT VARIABLES**/
    private long m_insertions = 0;
    private long m_occurences = 0;
    private long m_minOccurences = Long.MAX_VALUE;
    private long m_maxOccurences = Long.MIN_VALUE;
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/OccurenceStatistics.java#2 $");
    }

}
