/*
 * Keeps a pool of content parser worker threads so that about five idle workers stay available,
 * never letting the running and stopping workers together grow past the count configured for the
 * current server group. A periodic pass every two seconds (performAction) reaps finished workers,
 * moves workers that are no longer running out of the run queue, grows or shrinks the pool, and
 * then wakes idle workers according to how full the parse and index queues are. The run and stop
 * queues are guarded by the instance monitor and are read through copies. A per-docstore, per-mode
 * check-time map throttles pending-request queries, and a shared next-notification time throttles
 * wake-ups.
 */
package com.bridelin.storageServer.search.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.IndexingStatistics;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.search.engine.IndexingRequestManager.ProcessingMode;
import com.bridelin.storageServer.threadconfig.ThreadConfigurationImpl;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;
import com.bridelin.util.trackers.IndexingStatisticsTracker;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ParserCountAdjusterThread extends PeriodicDaemonThread
{
    /**
     * Lazily creates the single instance; the static synchronization stops two callers from each
     * creating one.
     */
    public static synchronized ParserCountAdjusterThread getInstance()
    {
        if(m_instance == null)
        {
            m_instance = new ParserCountAdjusterThread();
        }
        return m_instance;
    }

    @Override
    public synchronized void stopRunning()
    {        
        // Stops every running worker and moves it to the stop queue before this thread itself
        // stops; the nested calls re-enter this same monitor.
        List<ContentParserThread> l_running = getRunningThreadsQueueCopy();
        for(ContentParserThread l_worker : l_running)
        {
            stopContentParser(l_worker);
        }                
        super.stopRunning();
    }
    
    public void notifyDocstoreWorkPending(DocumentStore p_docstore)
    {
        if(p_docstore != null)
        {
            // Clearing the PARSING check time lets the next hasPendingRequests call for this
            // docstore query at once instead of waiting out its minimum interval.
            resetDocumentStoreCheckTime(p_docstore,ProcessingMode.PARSING);
        }
        // Wakes at most one idle worker, and only when no worker is busy.
        notifyWorker(1,true);
    }
    
    /**
     * Returns true if one or more parsing requests are waiting to be processed for
     * input docstore, honoring minimum time diffs between checks for each docstore.
     * 
     * @param p_docstore
     * @return true or false
     * @throws StorageServerException
     */
    public boolean hasPendingRequests(DocumentStore p_docstore, long p_minimumTimeDiffBetweenChecks,
                                      ProcessingMode p_mode, Context p_context) throws StorageServerException
    {
        boolean l_hasPending = false;
        try
        {            
            // The eligibility check also records now as the docstore's check time, so a second
            // call within the interval returns false without querying. For example, with a 10000
            // ms minimum, a check at t=0 and another call at t=4000, the result is false.
            if(docstoreEligibleForProcessing(p_docstore,p_minimumTimeDiffBetweenChecks,p_mode))
            {
                l_hasPending = IndexingRequestManager.getInstance().hasPendingRequests(
                                            p_docstore,p_minimumTimeDiffBetweenChecks,p_mode,p_context);
                if(l_hasPending)
                {
                    // Pending work clears the check time so the following call queries again right
                    // away.
                    resetDocumentStoreCheckTime(p_docstore,p_mode);
                }
            }
            return l_hasPending;
        }
        catch(StorageServerException l_sse)
        {
            throw l_sse;
        }        
    }
    
    public List<CleanlyStoppableThread> getActiveSubthreadsToFinish()
    {
        // Joins snapshots of both queues, so workers that are stopping but not yet killed are
        // included.
        List<CleanlyStoppableThread> l_ret = new ArrayList<CleanlyStoppableThread> (getRunningThreadsQueueCopy());
        l_ret.addAll(getStoppedThreadsQueueCopy());
        return l_ret;                           
    }
    
    @Override
    protected long getInitialPeriodicRunIntervalMillis()
    {
        return SLEEP_TIME;
    }

    @Override
    protected void logError(String p_strLoc, String p_strMsg)
    {
        XSSLog.log(50,p_strLoc,p_strMsg);
    }

    @Override
    protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
    {
        XSSLog.logException(50,p_strLoc,p_strMsg,p_e);
    }

    @Override
    protected void logInfo(String p_strLoc, String p_strMsg)
    {
        if(XSSLog.m_bInfo){
            XSSLog.log(49,p_strLoc,p_strMsg);
        }
    }

    @Override
    protected void logTrace(String p_strLoc, String p_strMsg)
    {
        if(XSSLog.m_bSearchTrace)
        {
            XSSLog.log(48, p_strLoc, p_strMsg);
        }
    }

    @Override
    protected void performAction()
    {
        XSSLog.registerThreadForLogging("xyAdjuster");
        // Workers already told to stop are killed and dropped only once they have no work in hand.
        // Busy ones stay queued until a later pass.
        for(ContentParserThread l_worker : getStoppedThreadsQueueCopy())
        {
            if(!l_worker.isWorking())
            {
                l_worker.kill();
                removeFromStoppedQueue(l_worker);
            }
        }                
        for(ContentParserThread l_worker : getRunningThreadsQueueCopy())
        {
            // Running-queue workers that have stopped on their own are moved aside so the next
            // loop above reaps them on a later pass.
            if(!l_worker.isRunning())
            {
                moveToStopQueue(l_worker);
            }
        }        
        
        List<ContentParserThread> l_free = getFreeThreads();
        
        int l_configuredThreads = MINIMUM_FREE_THREADS;
        Context l_context = null;
        
        try
        {
            try
            {
                // getAndSet flips the flag in one step, so the startup queue sizes are reset on
                // the first pass only.
                if(m_resetQueueSizes.getAndSet(false))
                {
                    IndexingStatistics.getInstance().resetStartupQueueSizes();            
                }            

                l_context = AdminUtil.getContextForAdmin("ParserCountAdjusterThread");
                ((ContextImpl) l_context).setOperationTypeIfNotSet(14);                        
                l_configuredThreads = ThreadConfigurationImpl.getInstance().getConfiguredThreadCount("T_CONTENT_PARSER",
                    ServerGroup.getCurrentServerGroup().getName(),l_context);

                // Example: with 2 free workers, 8 running, 1 stopping and 10 configured, the loop
                // may make up to 3 workers. The first brings the total to 10, and the loop then
                // ends because the running and stopping workers together reach the configured
                // count.
                if(l_free.size() < MINIMUM_FREE_THREADS)    // need more threads to make up minimum?
                {
                    for(int i=0; (i < MINIMUM_FREE_THREADS - l_free.size()) && ((getRunningQueueSize() + getStopQueueSize())
                                                                                < l_configuredThreads); i++)
                    {
                        ContentParserThread l_worker = ContentParserThread.createInstance(); // create a new worker
                        l_worker.startRunning();
                        enqueueToRunningQueue(l_worker);
                    }
                }
                else if(l_free.size() > MINIMUM_FREE_THREADS)   // too many threads over minimum?
                {
                    // Stops the surplus from the front of the free list. With 8 free workers, the
                    // first 3 are stopped, though any that turn active meanwhile are restarted.
                    for(int i=0; i < (l_free.size() - MINIMUM_FREE_THREADS); i++)
                    {                    
                        stopInactiveContentParser(l_free.get(i));
                    }
                }
                // Enforces the configured cap even on busy workers, always taking the first worker
                // in the run queue.
                while(getRunningQueueSize() > l_configuredThreads)
                {
                    stopContentParser(getRunningThreadsQueueCopy().get(0));
                }

                IndexingStatisticsTracker.getInstance().trackContentParserThreadCount(getRunningQueueSize());
                notifyWorkersOfWorkPending();
                // The context is rolled back and nulled here so that the finally block only rolls
                // it back when an exception skipped this line.
                l_context.rollbackContext();
                l_context = null;
            }    
            finally
            {
                if(l_context!=null)
                {
                    l_context.rollbackContext();
                }
                l_context=null;        
            }    
        }
        catch(Throwable l_t)
        {
            // Any failure in the pass is logged rather than thrown out of performAction.
            logError("ParserCountAdjusterThread:115","Error reporting running content parsers count",l_t);
        }            
    }
    
    
    private ParserCountAdjusterThread()
    {
        super(THREAD_NAME);
    }
        
    private synchronized List<ContentParserThread> getRunningThreadsQueueCopy()
    {
        // Returns a read-only snapshot taken under the monitor, so callers can loop without
        // holding the lock while workers are moved between queues.
        return Collections.unmodifiableList(new ArrayList<ContentParserThread>(m_runQueue));
    }
    
    private synchronized List<ContentParserThread> getStoppedThreadsQueueCopy()
    {
        return Collections.unmodifiableList(new ArrayList<ContentParserThread>(m_stopQueue));
    }
    
    private void stopContentParser(ContentParserThread p_thread)
    {
        p_thread.stopRunning();
        moveToStopQueue(p_thread);
    }
    
    /**
     * The worker is stopped first and then checked. If it picked up work in between, it is
     * restarted and left in the run queue rather than interrupted.
     */
    private void stopInactiveContentParser(ContentParserThread p_thread)
    {
        p_thread.stopRunning();        
        if(!p_thread.isActive())
        {
            moveToStopQueue(p_thread);
        }
        else
        {
            p_thread.startRunning();
        }
    }
    
    private synchronized void removeFromStoppedQueue(ContentParserThread p_thread)
    {
        m_stopQueue.remove(p_thread);
    }
    
    private synchronized void moveToStopQueue(ContentParserThread p_thread)
    {
        m_runQueue.remove(p_thread);
        m_stopQueue.add(p_thread);
    }

    private void notifyWorker(int p_countToNotify, boolean p_onlyWhenNobodyWorking)
    {
        // Free means in the run queue and not active. With none free there is nobody to wake.
        List<ContentParserThread> l_running = getFreeThreads();        
        if(l_running.isEmpty())
        {
            return;
        }
        int l_working = getWorkingThreadsCount();
        if(p_onlyWhenNobodyWorking && l_working > 0)
        {
            return;
        }
        
        // Until the throttle time has passed, nothing is notified and the throttle is left
        // unchanged.
        boolean l_limitReached = !canNotifyWorkers();
        
        if(l_limitReached)
        {
            return;
        }
        
        try
        {
            // A full pre-parsed files store pauses wake-ups for 1500 ms. Otherwise the throttle is
            // set just behind now so the next call is not held back.
            if(IndexingRequestManager.getInstance().isPreparsedFilesLimitReached())
            {
                m_nextWorkersNotificationTime.set(System.currentTimeMillis() + PAUSE_WORKERS_ON_QUEUES_FULL);
                l_limitReached=true;
            }
            else
            {
                m_nextWorkersNotificationTime.set(System.currentTimeMillis()-1);
                l_limitReached=false;
            }
        }
        catch(BridelinException l_xe)
        {
            logError("ParserCountAdjusterThread:232","Error notifying workers",l_xe);
            // On error no workers are woken, and the throttle time is left as it was.
            l_limitReached=true;
        }
        
        if(!l_limitReached)
        {
            // Wakes the first min(p_countToNotify, free count) idle workers. For example, a count
            // of 50 with 3 free workers wakes all 3.
            for(int l_i=0; l_i < l_running.size() && l_i < p_countToNotify; l_i++)
            {
                l_running.get(l_i).notifyOfWorkPending();
            }
        }
    }
    
    private List<ContentParserThread> getFreeThreads()
    {
        List<ContentParserThread> l_free = new ArrayList<ContentParserThread>();
        for(ContentParserThread l_worker : getRunningThreadsQueueCopy())
        {
            if(!l_worker.isActive())
            {
                l_free.add(l_worker);
            }
        }
        return l_free;
    }
    
    private int getWorkingThreadsCount()
    {
        int l_result = 0;
        for(ContentParserThread l_worker : getRunningThreadsQueueCopy())
        {
            if(l_worker.isActive())
            {
                l_result++;
            }
        }
        return l_result;
    }

    private synchronized int getRunningQueueSize()
    {
        return m_runQueue.size();
    }
                
    private synchronized int getStopQueueSize()
    {
        return m_stopQueue.size();
    }
    
    private synchronized void enqueueToRunningQueue(ContentParserThread p_thread)
    {
        m_runQueue.add(p_thread);
    }
    
    private boolean docstoreEligibleForProcessing(DocumentStore p_docstore, long p_minimumTimeDiffBetweenChecks,
                                                  ProcessingMode p_mode)
    {
        String l_key = getDocstoreChecktimeKey(p_docstore,p_mode);
        // A missing or null time (never checked, or cleared by resetDocumentStoreCheckTime) counts
        // as eligible.
        Timestamp l_timestamp = m_docstoreCheckTimes.get(l_key);
        long l_now = System.currentTimeMillis();
        if(l_timestamp == null)
        {
            m_docstoreCheckTimes.put(l_key,new Timestamp(l_now));
            return true;
        }
        
        if((l_now - l_timestamp.getTime()) >= p_minimumTimeDiffBetweenChecks)
        {
            m_docstoreCheckTimes.put(l_key,new Timestamp(l_now));
            return true;
        }
        
        return false;
    }
    
    private void resetDocumentStoreCheckTime(DocumentStore p_docstore, ProcessingMode p_mode)
    {
        String l_key = getDocstoreChecktimeKey(p_docstore,p_mode);
        Timestamp l_timestamp = m_docstoreCheckTimes.get(l_key);
        if(l_timestamp != null)
        {
            // Stores null rather than removing the key. The eligibility check treats both the same
            // way.
            m_docstoreCheckTimes.put(l_key,null);
        }
    }
    
    private void notifyWorkersOfWorkPending() throws BridelinException
    {
        if(canNotifyWorkers())
        {
            // Up to 200 parse requests: wake one worker, and only if nobody is working. With more
            // requests, wake 2 when the index queue is at least 45 percent occupied and up to 50
            // otherwise.
            if(!minimumParsingRequestsCountReached())
            {
                notifyWorker(1,true);
            }
            else if(IndexingRequestManager.getInstance().getIndexQueueOccupancy() >= 45.0d)
            {
                notifyWorker(2,false);
            }
            else
            {
                notifyWorker(50,false);
            }
        }
    }

    private boolean minimumParsingRequestsCountReached() throws BridelinException
    {
        // True only when the count is strictly above 200.
        return IndexingRequestManager.getInstance().getParseQueueRequestCount(201L) > STOP_COUNTING_REQUESTS_AT;
    }
    
    private boolean canNotifyWorkers()
    {
        // Strictly later than the stored time. The initial 0 lets the first notification through.
        return System.currentTimeMillis() > m_nextWorkersNotificationTime.get();
    }
        
    private static String getDocstoreChecktimeKey(DocumentStore p_docstore, ProcessingMode p_mode) 
    { 
        // Builds a key from the docstore name and the mode's ordinal, e.g. "docs::0" for the first
        // mode.
        return p_docstore.getName() + "::" + p_mode.ordinal();
    }
    
    /**
     * Epoch millis before which workers must not be woken; it is written only by notifyWorker.
     */
    private AtomicLong m_nextWorkersNotificationTime = new AtomicLong(0);
    private AtomicBoolean m_resetQueueSizes = new AtomicBoolean(true);
    /**
     * Workers eligible for work. m_stopQueue holds workers that were told to stop but have not yet
     * been killed. Both lists are accessed only through synchronized methods.
     */
    private List<ContentParserThread> m_runQueue = new ArrayList<ContentParserThread>();
    private List<ContentParserThread> m_stopQueue  = new ArrayList<ContentParserThread>();
    /**
     * Last check time per docstore-and-mode key; the synchronized wrapper lets any caller thread
     * update it.
     */
    private Map<String,Timestamp> m_docstoreCheckTimes = Collections.synchronizedMap(new HashMap<String,Timestamp>());
    private static ParserCountAdjusterThread m_instance;
    private static final String THREAD_NAME                     = "ParserCountAdjuster";
    /**
     * Target number of idle workers kept by each periodic pass.
     */
    private static final int MINIMUM_FREE_THREADS               = 5;  
    private static final long STOP_COUNTING_REQUESTS_AT         = 200;
    /**
     * Period between performAction runs, in milliseconds.
     */
    private static final long SLEEP_TIME                        = 2000;
    private static final long PAUSE_WORKERS_ON_QUEUES_FULL      = 1500;
    
    static
    {
        // Registers this class's identifier string with ClassVersionCache when the class loads.
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/search/engine/ParserCountAdjusterThread.java#3 $");
    }
}
