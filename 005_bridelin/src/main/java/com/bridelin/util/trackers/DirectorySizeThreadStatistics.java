package com.bridelin.util.trackers;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.trackers.containers.AbstractStatisticsContainer;
import com.bridelin.util.trackers.containers.StatisticsContainer;

import java.sql.Timestamp;

/**
 * Tracks statistics about the directory size worker threads
 *
 */
public class DirectorySizeThreadStatistics extends AbstractStatisticsContainer implements
StatisticsContainer {
    // Default constructor
    
    public DirectorySizeThreadStatistics()
    {
        
    }

    /**
     * Constructor for the class
     * @param p_rowsCorrected Indicates the number of rows the worker corrected in the directory size
     * @param p_offsetRowsRemaining Indicates the number of rows remaining for run picking over directories based on offset
     * @param p_committedRowsRemaining Indicates the number of rows remaining for run picking over directories based on committed rows
     * @param p_workTime Indicates the time spent by the worker running
     * @param p_waitTime Indicates the time spent by the worker waiting
     * @throws InternalException Throws exception if negative values are input
     */
    public DirectorySizeThreadStatistics(long p_rowsCorrected, long p_offsetRowsRemaining, long p_committedRowsRemaining, long p_workTime, long p_waitTime) throws InternalException{
        
        this();
        
        // Stamps the container with the current time and a zero length lifetime, making it a
        // single point sample.
        initialize(new Timestamp(System.currentTimeMillis()), 0l);
        
        //Check for negative values
        if((p_rowsCorrected < 0) || (p_workTime < 0) || (p_waitTime < 0)){
            // The remaining row counts are not checked here because -1 is used as the "no run
            // picked" marker.
            throw new InternalException("Negative values may not be entered");
        }
        
        /* Populate the statistics with the appropriate numbers */
        m_sumRowsCorrected = p_rowsCorrected;
        m_sumTimeWorking = p_workTime;
        m_sumTimeWaiting = p_waitTime;
        
        //If some run picked for work
        if(p_offsetRowsRemaining != -1 && p_committedRowsRemaining != -1){
            
            //Populate the remaining rows values
            m_sumOffsetRowsRemaining = p_offsetRowsRemaining;
            m_sumCommittedRowsRemaining = p_committedRowsRemaining;
            
            // The long run count and the maxima are set only when both remaining values are
            // present, so a partial -1 adds nothing to them.
            m_longRunCount = 1;
            m_maximumOffsetRowsRemaining = p_offsetRowsRemaining;
            m_maximumCommittedRowsRemaining = p_committedRowsRemaining;
            
        }
        
    }

    /**
     * Returns the sum of the time spent working by a worker
     * @return The sum of the time spent working
     */
    public synchronized long getSumTimeWorking() {
        return m_sumTimeWorking;
    }
    
    /**
     * Returns the sum of the time spent waiting by a worker
     * @return The sum of the time spent waiting
     */
    public synchronized long getSumTimeWaiting() {
        return m_sumTimeWaiting;
    }
    
    /**
     * Returns the sum of the rows corrected by run workers
     * @return The sum of the rows corrected
     */
    public synchronized long getSumRowsCorrected() {
        return m_sumRowsCorrected;
    }
    
    /**
     * Returns the sum of the number of rows remaining for worker based on an offset algorithm
     * @return The sum of the number of rows remaining for worker based on an offset algorithm
     */
    public synchronized long getSumOffsetRowsRemaining() {
        return m_sumOffsetRowsRemaining;
    }
    
    /**
     * Returns the sum of the number of rows remaining for worker based on a committed rows algorithm
     * @return The sum of the number of rows remaining for worker based on a committed rows algorithm
     */
    public synchronized long getSumCommittedRowsRemaining() {
        return m_sumCommittedRowsRemaining;
    }
    
    /**
     * Returns the number of runs the manager has used over all of the worker's runs.
     * @return The number of runs the manager has used over all of the worker's runs
     */
    public synchronized long getLongRunCount() {
        return m_longRunCount;
    }
    
    /**
     * Returns the maximum number of offset rows remaining for runs over all worker runs
     * @return The maximum number of offset rows remaining for runs over all worker runs
     */
    public synchronized long getMaximumOffsetRowsRemaining() {
        return m_maximumOffsetRowsRemaining;
    }
    
    /**
     * Returns the maximum number of committed rows remaining for runs over all worker runs
     * @return The maximum number of committed rows remaining for runs over all worker runs
     */
    public synchronized long getMaximumCommittedRowsRemaining() {
        return m_maximumCommittedRowsRemaining;
    }

    @Override
    public synchronized StatisticsContainer createEmptyCopy() throws InternalException {
        
        // The copy keeps this container's lifetime window but starts with all counters at zero.
        DirectorySizeThreadStatistics l_copy = new DirectorySizeThreadStatistics();
        l_copy.initialize(new Timestamp(getLifetimeStart()), getLifetimeEnd() - getLifetimeStart());
        
        return l_copy;
        
    }
    
    @Override
    protected synchronized void resetStatistics() {
        
        m_sumTimeWorking = 0;
        m_sumTimeWaiting = 0;
        m_sumRowsCorrected = 0;
        m_sumOffsetRowsRemaining = 0;
        m_sumCommittedRowsRemaining = 0;
        m_longRunCount = 0;
        m_maximumOffsetRowsRemaining = 0;
        m_maximumCommittedRowsRemaining = 0;
        
    }

    
    @Override
    protected synchronized void doAccumulate(StatisticsContainer p_other) {
        
        // Containers of any other type are ignored without error.
        if(p_other instanceof DirectorySizeThreadStatistics){
            
            DirectorySizeThreadStatistics l_other = (DirectorySizeThreadStatistics) p_other;
            
            
            //Accumulate the sums
            m_sumRowsCorrected += l_other.getSumRowsCorrected();
            m_sumTimeWorking += l_other.getSumTimeWorking();
            m_sumTimeWaiting += l_other.getSumTimeWaiting();
            m_sumOffsetRowsRemaining += l_other.getSumOffsetRowsRemaining();
            m_sumCommittedRowsRemaining += l_other.getSumCommittedRowsRemaining();
            
            //Count the number of runs and update the maximum number of remaining rows
            m_longRunCount += l_other.getLongRunCount();
            // The maxima keep the larger value and are never summed, unlike the other fields.
            if(l_other.getMaximumOffsetRowsRemaining() > getMaximumOffsetRowsRemaining()){
                m_maximumOffsetRowsRemaining = l_other.getMaximumOffsetRowsRemaining();
            }
            if(l_other.getMaximumCommittedRowsRemaining() > getMaximumCommittedRowsRemaining()){
                m_maximumCommittedRowsRemaining = l_other.getMaximumCommittedRowsRemaining();
            }
            
        }        
        
    }

    /**
     * Sum of the time spent running
     */
    private long m_sumTimeWorking = 0;
    
    /**
     * Sum of the time spent waiting
     */
    private long m_sumTimeWaiting = 0;
    
    /**
     * Sum of the rows corrected
     */
    private long m_sumRowsCorrected = 0;
    
    /**
     * Sum of the number of rows remaining for runs picked by offset
     */
    private long m_sumOffsetRowsRemaining = 0;
    
    /**
     * Sum of the number of rows remaining for runs picked by committed rows
     */
    private long m_sumCommittedRowsRemaining = 0;
    
    /**
     * Stores the number of times the manager executed runs over all runs by the thread
     */
    private long m_longRunCount = 0;
    
    /**
     * Stores the maximum number of offset rows remaining for runs over all runs by the worker using this offset algorithm
     */
    private long m_maximumOffsetRowsRemaining = 0;
    
    /**
     * Stores the maximum number of committed rows remaining for runs over all runs by the worker using the committed rows algorithm
     */
    private long m_maximumCommittedRowsRemaining = 0;
    
   
    //initialize the class version cache
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/DirectorySizeThreadStatistics.java#2 $");
    }

    
}
