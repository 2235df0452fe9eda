package com.bridelin.storageServer.search.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.IndexSliceImpl;
import com.bridelin.storageServer.search.content.LuceneDriver;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Periodically refreshes index searchers and checks parser performance.
 */
public class IndexSearcherMaintenanceThread extends PeriodicDaemonThread
{

    /**
     * Get the instance of this class. 
     * Instance is maintained as a singleton 
     */
    public static synchronized IndexSearcherMaintenanceThread getInstance()
    {
        // Lazily creates the single instance; the synchronized method keeps concurrent callers
        // from creating two.
        if( m_instance == null )
        {
            m_instance = new IndexSearcherMaintenanceThread();
        }

        return m_instance;
    }

    @Override
    protected long getInitialPeriodicRunIntervalMillis()
    {
        // Searchers are checked every 2 000 ms (2 seconds), which is far more often than the index
        // maintenance pass.
        return SLEEP_TIME;
    }

    @Override
    protected void logError( String p_strLoc, String p_strMsg )
    {
        XSSLog.log( 50, p_strLoc, p_strMsg );
    }

    @Override
    protected void logError( String p_strLoc, String p_strMsg, Throwable p_e )
    {
        XSSLog.logException( 50, p_strLoc, p_strMsg, p_e );
    }

    @Override
    protected void logInfo( String p_strLoc, String p_strMsg )
    {
        if( XSSLog.m_bInfo )
        {
            XSSLog.log( 49, p_strLoc, p_strMsg );
        }
    }

    @Override
    protected void logTrace( String p_strLoc, String p_strMsg )
    {

        if( XSSLog.m_bSearchTrace )
        {
            XSSLog.log( 48, p_strLoc, p_strMsg );
        }

    }

    @Override
    protected void performAction()
    {
        XSSLog.registerThreadForLogging( "xySearchMaint" );
        try
        {
            // If the searcher refresh throws, the parser probe is skipped for this run; the
            // exception is only logged.
            checkIndexInactivity();
            updateParserProbe();
        } catch( BridelinException l_ex )
        {
            logError( "IndexSearcherMaintenanceThread:54", "An exception occured while running searcher maintenance thread.", l_ex );
        }
    }

    /**
     * Refresh the searchers of the production indexes if needed.
     * @throws BridelinException
     */
    private void checkIndexInactivity() throws BridelinException
    {
        // Nothing is refreshed until search is ready.
        if( SearchConfiguration.getInstance().isSearchReady() )
        {
            IndexManager l_manager = SearchConfiguration.getInstance().getIndexManager();
            List<IndexSlice> l_prodSlices = new ArrayList<IndexSlice>();
            SliceSet l_sliceSet = l_manager.getIndexes();
            // The production slices are copied into a separate list before being walked.
            l_prodSlices.addAll( l_sliceSet.getProductionIndexes() );

            for( IndexSlice l_slice : l_prodSlices )
            {
                LuceneDriver l_driver = ((IndexSliceImpl)l_slice).getLuceneDriver();

                // A searcher is refreshed only when its driver exists and is valid, and the index
                // is mounted for searching. The mount check does not depend on the slice, so it
                // gives the same answer for every slice.
                if( l_driver != null && l_driver.isValid() && SearchConfiguration.getInstance().isIndexProperlyMounted( SearchConfiguration.IndexCheckType.SEARCHING ) )
                {
                    l_driver.refreshSearcherIfNeeded();
                }
            }
        }
    }

    /**
     * Create a probe to check the speed of parsing if one does not exist yet.
     * Then, run the probe.
     * @throws BridelinException 
     */
    private void updateParserProbe() throws BridelinException
    {
        // The probe is created on first use and then reused, so property changes are only read
        // once per thread instance.
        if( m_parserProbe == null )
        {
            RuntimeProperties l_properties = RuntimeProperties.getInstance();
            
            int l_checkInterval = l_properties.getIntegerValue( "IndexSearcherMaintenanceThread.parserCheckInterval", PARSER_CHECK_INTERVAL );
            // The check interval is held to at least 2. The default is 15 * 60 * 1000 = 900 000,
            // so a configured value of 0 or less becomes 2.
            l_checkInterval = Math.max( 2, l_checkInterval );
            
            int l_expectedSpeed = l_properties.getIntegerValue( "IndexSearcherMaintenanceThread.expectedParserSpeed", EXPECTED_PARSER_SPEED );
            // The expected speed is held to at least 1, so a value of zero or less from the
            // properties cannot reach the probe.
            l_expectedSpeed = Math.max( 1, l_expectedSpeed );
            
            m_parserProbe = new ParserPerformanceProbe( l_checkInterval, l_expectedSpeed );
        }
        
        m_parserProbe.checkParsingStalled();
    }

    
    /** Private constructor used in singleton pattern wrapper */
    private IndexSearcherMaintenanceThread()
    {
        super( THREAD_NAME );
    }

    // -------- INSTANCE MEMBERS ------------    


    /** Parser probe instance */
    private ParserPerformanceProbe m_parserProbe;

    /** The default interval between parser performance checks */
    private static final int PARSER_CHECK_INTERVAL = 15 * 60 * 1000;
    
    /** The default expected parser speed */
    private static final int EXPECTED_PARSER_SPEED = 1;
 
    /**
     * The name of this thread.
     */
    private static final String THREAD_NAME = "SearchMaintenanceThread";
    
    /** The amount of time to wait before looking for work to do */
    private static final long SLEEP_TIME = 2 * 1000; 

    /** Instance is maintained as a singleton. */
    private static IndexSearcherMaintenanceThread m_instance;


    // -------- VERSION REGISTRATION ------------    

    static
    {
    	ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/IndexSearcherMaintenanceThread.java#4 $" );
    }
    

}
