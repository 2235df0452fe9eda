package com.bridelin.util.trackers;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.util.trackers.containers.StatisticsGatherer;

/**
 * Tracks directory size queries, as well as some element of the directory that was queried
 * @see DirectorySizeQuotaQueryStatistics
 *
 */
public class DirectorySizeQuotaQueryTracker {

    
    //enumeration of the different query types that are tracked by this class
    public enum QueryType
    {
        /**
         * The enum order fixes the array index used in DirectorySizeQuotaQueryStatistics;
         * reordering moves data between slots.
         */
        IN_QUERY,                   // Indicates a query done using an IN query
        HIERARCHICAL_QUERY;         // Indicates a query done using a hierarchical query
    }
    
    /**
     * Private constructor for the singleton
     *
     * @throws InternalException 
     */
    private DirectorySizeQuotaQueryTracker() throws InternalException{
                
        
        
    }
    
    
    public static synchronized DirectorySizeQuotaQueryTracker getInstance() throws InternalException {

        if (m_instance == null) {
            // Lazy creation under the class lock makes a single instance across threads.
            m_instance = new DirectorySizeQuotaQueryTracker();
        }//if (m_instance == null)

        return m_instance;
    }
    
    
    /**
     * Tracks a quota directory size query
     * @param p_queryType Indicates which type of directory size query was employed.
     * @param p_duration Indicates how long the query took to run
     * @param p_directory Indicates the primary directory of the query
     * @throws InternalException If the data could not be saved away
     */
    public synchronized void trackQuotaQuery(QueryType p_queryType, long p_duration, String p_directory) throws InternalException{
        
        /* Create a statistics object to track this information.  We'll use the version with the arguments because it will do some of the housekeeping work for us */
        DirectorySizeQuotaQueryStatistics l_newStats = new DirectorySizeQuotaQueryStatistics(p_queryType, p_duration, p_directory);

        //Keep these new statistics in the data containers
        m_queryLastHour.updateStatistics(l_newStats);
        // The same sample object is handed to both gatherers, which keep a one hour and a two day
        // view of it.
        m_queryLast2Days.updateStatistics(l_newStats);
        
    }
    
    /**
     * Builds up the parameters for, then calls the method returning the formatted value for the quota query statistics.
     * 
     * @return        The String that should be output to the administration console
     */
    public synchronized String getQueryStatistics(String p_tabStyle, String p_languageCode) throws InternalException
    {
        
        StringBuilder l_builder = new StringBuilder();
        
        //Create some containers to hold data over the last  hour and 2 days
        DirectorySizeQuotaQueryStatistics l_queryStats1Hour = new DirectorySizeQuotaQueryStatistics();
        // Empty containers that the gatherers fill with the window's totals.
        DirectorySizeQuotaQueryStatistics l_queryStats2Days = new DirectorySizeQuotaQueryStatistics();

        /* Retrieve the information from the StatisticsGatherers created by the class for this type of statistics */
        m_queryLastHour.getStatisticsForOutput(HOURS_1, l_queryStats1Hour);
        m_queryLast2Days.getStatisticsForOutput(DAYS_2, l_queryStats2Days);
      
        //Add the statistics message
        l_builder.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_DIRECTORY_SIZE_QUOTA_STATISTICS", 
                                    new String[]{getStatisticsForQueryTypes(l_queryStats1Hour, p_languageCode),
                                    getStatisticsForQueryTypes(l_queryStats2Days,p_languageCode)}));
        
        return l_builder.toString();
    }
    
    /**
     * Obtains and prints out a String representation of the statistics being saved by a single container. This method can be called for one hour and two day periods
     * to format the output for display in the admin console.  This will display the quantity of all query types executed during a time interval and the duration
     * of the longest running query during that interval
     * @param p_stats DirectorySizeQuotaQueryStatistics object contains statistics for each query type
     * @param p_languageCode Language code used to translate the output
     * 
     * @return String that would be outputted to the admin console
     */
    private static String getStatisticsForQueryTypes(DirectorySizeQuotaQueryStatistics p_stats, String p_languageCode){
        
         StringBuilder l_builder = new StringBuilder();

        boolean l_hasData = false;
        
        //Retrieve individual statistics for each of the query types that are tracked
        for(QueryType l_type : QueryType.values())
        {
            //Grab the container for this query type
            DirectorySizeQuotaQueryStatistics.QuotaQueryData l_data = p_stats.getQueryData(l_type);

            // Types with no queries in the window are left out of the output entirely.
            if(l_data.getQueryCounter() > 0){
                
                //Since we have at least one data point, we want to set the flag to true
                l_hasData = true;
                
                //Get the string representation of the query type
                String l_queryType = getQueryTypeString(l_type);
                
                //Determine the line to be output for the average of all queries of the given type
                double l_avgLastHourMilliseconds = TrackerUtils.getRoundedAverage(l_data.getSumDurations(), l_data.getQueryCounter());
                
                
                
                //Add the query types average duration
                l_builder.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_DIRECTORY_SIZE_QUOTA_STATISTICS_ITEM_PART_1", 
                        new String[]{l_queryType, (l_avgLastHourMilliseconds < 10.0 ? "< 0.01 s" : StringUtil.formatRuntime(l_avgLastHourMilliseconds))}));
                
                
                //Get information about all long queries if need be
                if(l_data.getLongQueryCounter() > 0){
                    
                    //Display the long query average directory depth
                    l_builder.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_DIRECTORY_SIZE_QUOTA_STATISTICS_ITEM_PART_2", 
                            new String[]{l_queryType,
                            String.valueOf(l_data.getLongQueryCounter()),
                            StringUtil.formatDouble(TrackerUtils.getRoundedAverage(l_data.getSumLongQueryDirectoryDepth(), l_data.getLongQueryCounter()))}));

                }
                
                //Display information about the longest running query
                
                 l_builder.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_DIRECTORY_SIZE_QUOTA_STATISTICS_ITEM_PART_3", 
                         new String[]{l_queryType,
                         StringUtil.formatRuntime(l_data.getLongestDuration()),
                         l_queryType,
                         l_data.getLongestDurationDirectory()}));

                
                
            }
            
        }
        
        // If no type had queries, a single "no statistics" message is shown instead.
        if(!l_hasData){
            
            //Output a message about no statistics collected
            l_builder.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_DIRECTORY_SIZE_QUOTA_STATISTICS_ITEM_PART_4"));
            
        }
        
        return l_builder.toString();
        
    }
    
    /**
     * Returns a String useful for user readability which describes a quota query type
     * @param p_type Quota query type to output
     * @return A user readable representation of the query type
     */
    private static String getQueryTypeString(QueryType p_type){
        
        switch(p_type){
        
        case IN_QUERY:{
            return "'IN'";
        }
        case HIERARCHICAL_QUERY:{
            return "'HIERARCHICAL'";
        }
        default:{
            // Only reachable if a new QueryType is added without updating this switch; it yields
            // an empty label.
            return "";
        }
        
        }
        
    }
    
    
    /*
     *   We want to keep track of statistics over the last hour, and last
     *   two days.
     */
    //looks at the last hour of statistics
    private final StatisticsGatherer m_queryLastHour = new StatisticsGatherer(new DirectorySizeQuotaQueryStatistics(), 2, HOURS_1);
    
    //looks at the 2 days of statistics
    private final StatisticsGatherer m_queryLast2Days = new StatisticsGatherer(new DirectorySizeQuotaQueryStatistics(), 8, DAYS_2);

    //Many of these classes use a singleton pattern. Need to store the instance in order to access the class's data
    private static DirectorySizeQuotaQueryTracker m_instance;

    //Time spans in milliseconds
    private final static long DAYS_2 = 172800000;
    /**
     * 3,600,000 ms is 60 × 60 × 1000; DAYS_2 is 48 × 3,600,000 = 172,800,000.
     */
    private final static long HOURS_1 = 3600000;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/DirectorySizeQuotaQueryTracker.java#3 $");
    }
    
    
}
