package com.bridelin.util.trackers;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.webdav.dasl.DaslStatementImpl;

import java.util.LinkedList;

/**
 * Keeps statistics on DaslStatement (WebDAV DaslQuery) objects. The average runtime/iterations/results should give some 
 * idea as to the load being exerted on the database server.
 * 
 * <p>Implemented as a singleton.
 */
public class DaslStatementTracker
{

    //initialize the class version cache
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/DaslStatementTracker.java#5 $");
    }   
    
    
    /**
     * Get the singleton instance of the tracker
     */
    public static synchronized DaslStatementTracker getInstance()
    {
        // The instance is created lazily on first call; the method lock keeps two threads from
        // each building one.
        if(m_instance == null)
        {
            m_instance = new DaslStatementTracker();
        }
        
        return m_instance;
    }

    
    /**
     * Check if the tracker can track data
     */
    public boolean allowTracking()
    {
        // Fixed at construction from the "DaslStatementTracker.allowed" property (default true);
        // later property changes are not seen by an existing instance.
        return m_trackQueries;
    }
    
    
    /**
     * Tracks a DaslStatement. The statement is serialized for statistics so that only a detached 
     * description of the query is kept.
     */
    public synchronized void trackQuery(long p_runtime, int p_iterations, int p_numResults, DaslStatementImpl p_daslStatement)
    {
        //log statistics that we use to log average runtimes
        m_runtimes += p_runtime;
        // These accumulators only ever grow and nothing here resets them, so averages cover every
        // query since the singleton was created.
        m_iterations += p_iterations;
        m_results += p_numResults;
        // The run count is the divisor for every average in getStatistics, so it must be bumped
        // once per tracked query.
        m_runs++;
        
        //if the max query has never run then set it to this query. 
        //If other has run keep track of the longest running query
        if(m_maximumQuery == null || p_runtime > m_maximumQuery.getRuntime() )
        {
            // Ties keep the earlier query because the test is strictly greater; the statement is
            // serialized only when it becomes the new maximum.
            m_maximumQuery = new DaslQueryData(p_runtime, p_iterations, p_numResults, 
                                               p_daslStatement.serializeForStatistics(false));
        }
    }
    
    
    /**
     * Returns the statistics recorded by this tracker. This will be a small block of HTML that will be 
     * returned to the caller.
     * 
     * @param p_tabStyle CSS style for tables cells in the resulting HTML
     * @param p_languageCode String that specifies the language code for the current locale
     */
    public synchronized String getStatistics(String p_tabStyle, String p_languageCode)
    {
        StringBuilder l_stats = new StringBuilder();
        
        //Display this information if the tracker allows it
        if(allowTracking())
        {
            // Null until the first trackQuery call, so the longest query block is left out before
            // any query has run.
            if(m_maximumQuery != null)
            {
                l_stats.append(InternalAdminUtil.translateAdminString(p_languageCode, 
                                            "XM_DASL_LONGEST_QUERY",
                                            new String[]{StringUtil.formatRuntime(m_maximumQuery.getRuntime()),
                                            p_tabStyle,
                                            String.valueOf(m_maximumQuery.getIterations()),
                                            p_tabStyle,
                                            String.valueOf(m_maximumQuery.getResults()),
                                            m_maximumQuery.getAdditionalInfo()}));
            }
            
            if(!m_timedOutQueries.isEmpty())
            {
                // The header shows the configured capacity, not how many timed out queries are
                // actually held.
                l_stats.append(InternalAdminUtil.translateAdminString(p_languageCode, 
                                    "XM_DASL_LAST_TIMED_OUT",
                                    new String[]{String.valueOf(m_timedOutQueriesCountToTrack)}));
                
                // Numbering starts at 1 with the newest entry, because trackTimedOutQuery adds at
                // the front.
                int l_queryNumber = 1;

                for(DaslQueryData l_oneQueryData : m_timedOutQueries)
                {
                    l_stats.append(InternalAdminUtil.translateAdminString(p_languageCode,
                                    "XM_DASL_TIMED_OUT_QUERY_DETAIL",
                                    new String[]{String.valueOf(l_queryNumber),
                                    StringUtil.formatRuntime(l_oneQueryData.getRuntime()),
                                    p_tabStyle,
                                    String.valueOf(l_oneQueryData.getIterations()),
                                    p_tabStyle,
                                    String.valueOf(l_oneQueryData.getResults()),
                                    l_oneQueryData.getAdditionalInfo()}));

                   l_queryNumber++;
                }
            }
            
            // With m_runs at zero these averages depend on how TrackerUtils.getRoundedAverage
            // treats a zero count.
            double l_avgRuntimes = TrackerUtils.getRoundedAverage(m_runtimes,m_runs);
            double l_avgIterations = TrackerUtils.getRoundedAverage(m_iterations,m_runs);
            double l_avgResults = TrackerUtils.getRoundedAverage(m_results,m_runs);
    
            
            l_stats.append(InternalAdminUtil.translateAdminString(p_languageCode, 
                                        "XM_DASL_SUMMARY",
                                        new String[]{String.valueOf(m_runs),
                                        StringUtil.formatRuntime(l_avgRuntimes),
                                        StringUtil.formatDouble(l_avgIterations),
                                        StringUtil.formatDouble(l_avgResults)}));
        }

        return l_stats.toString();
    }
    
    
    
    /**
     * Tracks a DaslStatement that times out.
     */
    public synchronized void trackTimedOutQuery(long p_runtime, int p_iterations, int p_numResults, 
                                    DaslStatementImpl p_daslStatement)
    {
        DaslQueryData l_timedOutQueryData = new DaslQueryData(p_runtime, p_iterations, p_numResults, 
                p_daslStatement.serializeForStatistics(false));

        // Keeps the list at the configured size by dropping the oldest entry at the tail. With a
        // count of 3 and three entries held, the fourth timeout removes the oldest before being
        // added.
        if(m_timedOutQueries.size() >= m_timedOutQueriesCountToTrack)
        {
            m_timedOutQueries.removeLast();
        }
        
        // Newest first; getStatistics relies on this order for its numbering.
        m_timedOutQueries.addFirst(l_timedOutQueryData);
    }
    
    
    /**
     * Private constructor - basically initializes whether the tracker allows tracking or not
     */
    private DaslStatementTracker()
    {
        // The tracking flag is read once here; a missing property means tracking is on.
        m_trackQueries = RuntimeProperties.getInstance().getBooleanValue("DaslStatementTracker.allowed",true);
    }
    
    
    /**
     * Contains the data for the query that consumed the longest runtime. This class is used to log the query 
     * that takes the longest times take and contains information on this query. This is a detached copy 
     * holding only the serialized description of the query.
     */
    private static class DaslQueryData
    {
        /**
         * Private constructor - note no setter methods
         */
        private DaslQueryData(long p_runtime, int p_iterations, int p_numResults, String p_additionalInfo)
        {
            // Fields are assigned only here, so an instance is never changed after construction
            // and can be shared safely.
            m_runtime = p_runtime;
            m_iterations = p_iterations;
            m_numResults = p_numResults;
            m_additionalInfo = p_additionalInfo;
        }
        
        public long getRuntime()
        {
            return m_runtime;
        }
        
        public int getIterations()
        {
            return m_iterations;
        }
        
        public int getResults()
        {
            return m_numResults;
        }
        
        public String getAdditionalInfo(){
            return m_additionalInfo;
        }
        
        
        
        private long m_runtime;
        private int m_iterations;
        private int m_numResults;
        private String m_additionalInfo;
    }
    
        
    
    //Used to keep track of the query data for recent queries that have timed out. Keeps the last X timed out
    //queries.
    private LinkedList<DaslQueryData> m_timedOutQueries = new LinkedList<DaslQueryData>();

    
    
    //Misc - maximum for recent query and accumulators for getting average runtimes. The number of the statement 
    //with the longest runtime, iterations, and number of results.
    private long m_runtimes = 0;
    private long m_iterations = 0;
    private long m_results = 0;
    /**
     * Sum and count are longs, so long lived totals of int iterations and results are much less
     * likely to overflow.
     */
    private long m_runs = 0;
    private DaslQueryData m_maximumQuery;    
    
    
    //Indicates if we're tracking queries - will be decided when this class is first started up.
    private boolean m_trackQueries;
    
    
    //The number of timed out queries we keep track of - configurable via a runtime.properties setting
    private int m_timedOutQueriesCountToTrack = RuntimeProperties.getInstance().getIntegerValue("DaslStatementTracker.timedOutQueriesCount",3);
    
    
    //Singleton instance of this class
    private static DaslStatementTracker m_instance;
    

}
