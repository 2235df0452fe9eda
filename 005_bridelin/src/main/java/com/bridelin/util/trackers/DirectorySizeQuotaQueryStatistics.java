package com.bridelin.util.trackers;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.util.trackers.DirectorySizeQuotaQueryTracker.QueryType;
import com.bridelin.util.trackers.containers.AbstractStatisticsContainer;
import com.bridelin.util.trackers.containers.StatisticsContainer;

import java.sql.Timestamp;

/**
 * Holds statistics about queries that are run to get directory sizes for quota purposes.
 *
 */
public class DirectorySizeQuotaQueryStatistics extends AbstractStatisticsContainer implements
StatisticsContainer {

    
    /**
     * This method sets some initial statistics for this type of container
     * @param p_queryType The type of query that was run - used to populate the initial statistics
     * @param p_duration The duration of the query - used to populate the initial statistics
     * @param p_directory The directory queried - used to populate the initial statistics
     * @throws InternalException If the duration is negative or the directory is null
     */
    public DirectorySizeQuotaQueryStatistics(QueryType p_queryType, long p_duration, String p_directory) throws InternalException{
        
        // Runs the no argument constructor first so every per type slot exists before getQueryData
        // is used.
        this();
        
        // Stamps the container with the current time and a zero length lifetime, making it a
        // single point sample.
        initialize(new Timestamp(System.currentTimeMillis()), 0l);
        
        // Validation runs after initialize; a rejected value throws and the partly built object is
        // discarded.
        if(p_duration < 0){
            throw new InternalException("Negative values may not be entered");
        }
        
        if(p_directory == null){
            throw new InternalException("Null directory may not be entered");
        }
        
        //Populate the statistics
        QuotaQueryData l_data = getQueryData(p_queryType);
        // The single sample is merged into the slot for its type, leaving the other types' slots
        // empty.
        l_data.accumulate(new QuotaQueryData(p_duration, p_directory));
   
    }
    
    /**
     * Return the quota query data for the given query type
     * @param p_queryType The type of query to return statistics for
     * @return The quota query data
     */
    public synchronized QuotaQueryData getQueryData(QueryType p_queryType) {
        // The array is indexed by enum ordinal, so it must be sized from QueryType.values();
        // adding a type needs no change here.
        return m_data[p_queryType.ordinal()];
    }
    
    
    /**
     * Creates an empty container with data for every query type.
     * 
     *@throws InternalException 
     */
    public DirectorySizeQuotaQueryStatistics() throws InternalException{
        
        // Every slot must be filled, because getQueryData and accumulate dereference the slots
        // without a null check.
        for (QueryType t : QueryType.values())
        {
            m_data[t.ordinal()] = new QuotaQueryData();
        }
        
    }

    @Override
    public synchronized StatisticsContainer createEmptyCopy() throws InternalException {

        DirectorySizeQuotaQueryStatistics l_copy = new DirectorySizeQuotaQueryStatistics();
        // The copy keeps this container's lifetime window but none of its counts.
        l_copy.initialize(new Timestamp(getLifetimeStart()), getLifetimeEnd() - getLifetimeStart());
        
        return l_copy;
        
    }

    @Override
    protected synchronized void resetStatistics() {
        for (QueryType t : QueryType.values())
        {
            getQueryData(t).reset();
        }   
    }

    
    @Override
    protected synchronized void doAccumulate(StatisticsContainer p_other) {
        
        // Containers of any other type are ignored without error, so mixing container types in a
        // gatherer loses their data.
        if (p_other instanceof DirectorySizeQuotaQueryStatistics)
        {
            DirectorySizeQuotaQueryStatistics l_other = (DirectorySizeQuotaQueryStatistics) p_other;
            
            for (QueryType t : QueryType.values())
            {
                getQueryData(t).accumulate(l_other.getQueryData(t)); 
            }
            
        }
        
    }
    
    /**
     * Contains statistics about a single type of quota query
     *
     */
    static class QuotaQueryData
    {
        
        /**
         * Default constructor which initializes the data members to the default
         */
        QuotaQueryData(){
            m_queryCounter = 0;
            m_sumDurations = 0;
            m_longQueryCounter = 0;
            m_sumLongQueryDirectoryDepth = 0;
            m_longestDuration = 0;
            // Empty rather than null, so the longest directory can be shown before any query has
            // been recorded.
            m_longestDurationDirectory = "";
        }
        
        
        /**
         * Constructor which accepts some data to initialize with
         * @param p_duration Duration of the query
         * @param p_directory Directory queried
         */
        QuotaQueryData(long p_duration, String p_directory){
            
            // Starts from zeroed fields; this object then holds exactly one query.
            this();
            
            //Always increment the query counter.
            m_queryCounter++;
            
            //Always increment the sum of durations
            m_sumDurations += p_duration;
            
            //If this was a long query then accumulate additional statistics
            if(p_duration > SECONDS_5){
                
                //Long means one more long query
                m_longQueryCounter++;
                
                //Need to parse the name to determine what it represents
                String [] l_names = FileSystemUtil.parseName(p_directory);
                
                // Depth is added only when the name parses, so the depth sum can cover fewer
                // queries than the long query count. A directory split into 3 names adds 3.
                if(l_names != null){
                    //The length of this is the depth of this directory. Keep a sum of
                    //this for calculating an average
                    m_sumLongQueryDirectoryDepth+= l_names.length;
                }
                
            }

            //If this was the longest duration
            if(p_duration > m_longestDuration){
                
                //Save it and its directory.
                m_longestDuration = p_duration;
                // A duration of 0 never passes the strict test, so the directory stays empty for
                // zero length queries.
                m_longestDurationDirectory = p_directory;
                
            }
            
        }
        
        /**
         * Accumulates data from another copy of this object
         * @param p_other The other instance to add in
         */
        void accumulate(QuotaQueryData p_other){
            
            // A null argument is a no-op.
            if(p_other != null){
                
                m_queryCounter += p_other.getQueryCounter();
                
                m_sumDurations += p_other.getSumDurations();

                m_longQueryCounter += p_other.getLongQueryCounter();
                
                m_sumLongQueryDirectoryDepth += p_other.getSumLongQueryDirectoryDepth();
                
                //If this is the longest duration
                if(p_other.getLongestDuration() > m_longestDuration){
                    
                    //Store it
                    m_longestDuration = p_other.getLongestDuration();
                    
                    // On equal longest durations the existing directory is kept.
                    m_longestDurationDirectory = p_other.getLongestDurationDirectory();
                }
                
            }
            
        }
        
        /**
         * Reset the managed statistics
         */
        void reset(){
            m_queryCounter = 0;
            m_sumDurations = 0;
            m_longQueryCounter = 0;
            m_sumLongQueryDirectoryDepth = 0;
            m_longestDuration = 0;
            // Must match the constructor defaults so a reset slot is indistinguishable from a new
            // one.
            m_longestDurationDirectory = "";
        }
        
        /**
         * Gets the number of queries that were run
         * @return The number of queries that were run
         */
        public long getQueryCounter() {
            return m_queryCounter;
        }
        
        /**
         * Gets the sum of all durations in milliseconds 
         * @return The sum of all the durations in milliseconds 
         */
        public long getSumDurations() {
            return m_sumDurations;
        }
        
        /**
         * Returns the number of queries having a run time longer than 5 seconds - a long query;
         * @return The number of queries having a run time longer than 5 seconds
         */
        public long getLongQueryCounter() {
            return m_longQueryCounter;
        }
        
        /**
         * Returns the the sum of the directory depths for all long queries
         * @return The sum of the directory depths
         */
        public int getSumLongQueryDirectoryDepth() {
            return m_sumLongQueryDirectoryDepth;
        }
        
        /**
         * Returns the duration of the longest running query
         * @return The duration of the longest running query
         */
        public long getLongestDuration() {
            return m_longestDuration;
        }
        
        /**
         * Returns the directory involved in the longest running query
         * @return The directory involved in the longest running query
         */
        public String getLongestDurationDirectory() {
            return m_longestDurationDirectory;
        }
   
        
        //Number of queries - initialized to zero
        private long m_queryCounter = 0;
        
        //Sum of all durations - initialized to zero
        private long m_sumDurations = 0;
        
        //Number of long queries - initialized to zero
        private long m_longQueryCounter  = 0;
        
        //Sum of the directory depths of the long queries
        private int m_sumLongQueryDirectoryDepth = 0;
        
        //Duration of longest query - initialized to zero
        private long m_longestDuration = 0;
        
        //Directory of longest query - initialized to empty
        private String m_longestDurationDirectory = "";
        
    }
    
    //Collection of all of the data for each query type
    private final QuotaQueryData [] m_data = new QuotaQueryData[QueryType.values().length];
    
    //Constant for the number of milliseconds in 5 seconds
    private final static long SECONDS_5 = 5000;
    
  
    //initialize the class version cache
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/DirectorySizeQuotaQueryStatistics.java#2 $");
    }
}
