package com.bridelin.storageServer.threadconfig;

import com.bridelin.common.FormatString;
import com.bridelin.common.InternalException;
import com.bridelin.common.MultipleAppServerProgram;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.CriticalErrorReporterImpl;
import com.bridelin.storageServer.admin.ParameterChangeWatcher;
import com.bridelin.storageServer.admin.ParameterImpl;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.notification.NotificationEngine;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.WorkflowDeleteThread;
import com.bridelin.workflow.jetengine.WorkflowExecutor;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

public class ThreadManager extends PeriodicDaemonThread implements ParameterChangeWatcher
{

    /**
     * Constructor. This class is singleton method, so the constructor property
     * is set to private.
     * 
     * @param p_name
     *            the class name.
     */
    private ThreadManager(String p_name)
    {
        super(p_name);
    }

    /**
     * Provide the instance.
     * 
     * @return the instance.
     * @throws NullPointerException
     *             if all fields necessary to construct the instance have not
     *             been initialized yet.
     */
    public static ThreadManager getInstance()
    {
        if (m_singleton == null)
            throw new NullPointerException("probable circular dependency");
        return m_singleton;
    }

    /**
     * Waits until objects are finalized, delegating to the shared
     * {@link ThreadResourceWaiter}.
     * 
     */
    public void waitToFinalizeObjects(long p_minTimeDiffBetweenWaits, long p_maxMillisToWait, ThreadWaitCondition p_condition)
    {
        m_finalizeWait.waitToFinalizeObjects(p_minTimeDiffBetweenWaits, p_maxMillisToWait, p_condition);
    }

    /**
     * Informs the manager that a given parameter has changed so that it may
     * take the appropriate actions.
     * <p>
     * 
     * @param p_parameter
     *            the parameter that has changed.
     * @param p_oldValue
     *            the older version of that parameter.
     */
    public void parameterHasChanged(ParameterImpl p_parameter, String p_oldValue)
    {
        // On any parameter change, the thread count in installation cached by
        // the manager is to be invalidated.
        setClearThreadCount(true);
    }

    /**
     * This method will check and return null for the context if it is not
     * schedulable; otherwise it will return a context that can be used when
     * performing the operation for which this method scheduled the thread to
     * run. It uses the p_useLock parameter to decide whether to acquire a
     * database exclusion lock before returning.
     * 
     * @param p_logicalThreadId
     *            the thread logical name. Note: Must be non-null.
     * @param p_docstoreId
     *            the docstore id for the thread in case the method is for a
     *            docstore thread else null if not a docstore thread.
     * @param p_tolerance
     *            the number of milliseconds subtracted from the configured run
     *            interval of the thread.
     * @param p_useLock
     *            true to acquire a database exclusion lock in scheduling the
     *            thread for running else false.
     * @param p_thread
     *            the thread asking to run.
     * @return the context to be used for the scheduled operation, or null if
     *         the thread is not schedulable now.
     * @throws BridelinException
     *             in case a database error occurs or the thread is not managed.
     */
    public Context noteThreadRunIfSchedulableForNow(String p_logicalThreadId, String p_docstoreId, long p_tolerance, boolean p_useLock, CleanlyStoppableThread p_thread) throws BridelinException
    {
        // Long.MAX_VALUE as the timeout means the caller waits as long as it takes for the answer.
        return noteThreadRunIfSchedulableForNow(p_logicalThreadId, p_docstoreId, p_tolerance, p_useLock, p_thread, Long.MAX_VALUE);
    }

    /**
     * This method will check and return null for the context if it is not
     * schedulable; otherwise it will return a context that can be used when
     * performing the operation for which this method scheduled the thread to
     * run. It uses the p_useLock parameter to decide whether to acquire a
     * database exclusion lock before returning.
     * 
     * @param p_logicalThreadId
     *            the thread logical name. Note: Must be non-null.
     * @param p_docstoreId
     *            the docstore id for the thread in case the method is for a
     *            docstore thread else null if not a docstore thread.
     * @param p_tolerance
     *            the number of milliseconds subtracted from the configured run
     *            interval of the thread.
     * @param p_useLock
     *            true to acquire a database exclusion lock in scheduling the
     *            thread for running else false.
     * @param p_thread
     *            the thread asking to run.
     * @param p_timeout
     *            the number of milliseconds after which this method times out.
     * @return the context to be used for the scheduled operation, or null if
     *         the thread is not schedulable now.
     * @throws BridelinException
     *             in case a database error occurs or the thread is not managed.
     */
    public Context noteThreadRunIfSchedulableForNow(String p_logicalThreadId, String p_docstoreId, long p_tolerance, boolean p_useLock, CleanlyStoppableThread p_thread, long p_timeout)
            throws BridelinException
    {
        SystemThreadDefinitionImpl l_definition = SystemThreadDefinitionImpl.getInstance();
        if (l_definition.isThreadManaged(p_logicalThreadId))
        {
            // The lock and last-run record are keyed by the combined id, so each docstore gets its
            // own schedule for the same logical thread, and threads not tied to a docstore share
            // one key ending in the non-docstore suffix.
            String l_programName = p_logicalThreadId;
            if (p_docstoreId != null)
                l_programName = getCombinedThreadId(l_programName, p_docstoreId);
            else
                // Not tied to a docstore, use the non-docstore suffix.
                l_programName = getCombinedThreadId(l_programName, NON_DOCSTORE_THREAD_SUFFIX);
            ThreadConfigurationImpl l_threadConfig = ThreadConfigurationImpl.getInstance();
            // The configured run interval is shortened by the tolerance so a run that arrives
            // slightly early still counts as due; e.g. a 3600000 ms interval with 5000 ms
            // tolerance lets a run pass after 3595000 ms.
            long l_periodicity = l_threadConfig.getConfiguredThreadRunInterval(p_logicalThreadId) - p_tolerance;
            // Returns null when the thread is not yet due or the lock cannot be had; callers must
            // skip the work on null rather than run unscheduled.
            return MultipleAppServerProgram.isAllowedToRun(l_programName, l_periodicity, p_useLock, p_thread, p_timeout);
        }
        else
            throw new InvalidThreadException("Thread with logical id " + p_logicalThreadId + " is currently not supported.");
    }

    /**
     * This method will try to get an exclusive lock on behalf of the
     * corresponding thread id/docstore combination and return a context that
     * will hold the lock as long as the context is in operation. If the context
     * is rolled back or committed, any locks formed will be lost and other
     * applications stand a chance of acquiring such a lock. The method returns
     * a null context if it cannot acquire the lock.
     * 
     * @param p_logicalThreadId
     *            the thread logical name. Note: Must be non-null.
     * @param p_docstoreId
     *            the docstore id for the thread in case the method is for a
     *            docstore thread else null if not a docstore thread.
     * @param p_thread
     *            the thread asking for the lock.
     * @return a context that was able to lock on with the thread id/docstore
     *         combination for as long as the context lasts. If a lock could not
     *         be acquired, a null context will be returned.
     * @throws BridelinException
     *             in case a database error occurs.
     * @see MultipleAppServerProgram#getExclusiveLock(String,
     *      CleanlyStoppableThread, long)
     */
    public Context getExclusiveLock(String p_logicalThreadId, String p_docstoreId, CleanlyStoppableThread p_thread) throws BridelinException
    {
        String l_programName = null;
        if (p_docstoreId != null)
            l_programName = getCombinedThreadId(p_logicalThreadId, p_docstoreId);
        else
            // Not tied to a docstore, use the non-docstore suffix.
            l_programName = getCombinedThreadId(p_logicalThreadId, NON_DOCSTORE_THREAD_SUFFIX);
        // The combined id must be built exactly as in the scheduling method so both contend for
        // the same database lock row.
        ContextImpl l_lockedContext = (ContextImpl) MultipleAppServerProgram.getExclusiveLock(l_programName, p_thread, Long.MAX_VALUE);
        // The lock lives only as long as this context; committing or rolling it back releases it
        // for other application servers.
        if (l_lockedContext != null)
        {
            // The locked context is not checked for dirty transactions on
            // rollback.
            l_lockedContext.disableDirtyTransactionCheckingOnRollback();
        }
        return l_lockedContext;
    }

    /**
     * Registers to watch for changes in thread influencing parameters for the
     * given server group.
     * 
     * @param p_serverGroupName
     *            name of the server group whose parameters are watched.
     * @throws InternalException
     * @see ParameterChangeWatcher
     */
    public void registerForParameterChange(String p_serverGroupName) throws InternalException
    {
        ThreadConfigurationImpl l_threadConfigurationImpl = ThreadConfigurationImpl.getInstance();
        Parameter[] l_params = l_threadConfigurationImpl.getThreadInfluencingParameters(p_serverGroupName);

        // Null entries in the parameter list are skipped rather than registered.
        for (Parameter l_param : l_params)
            if (l_param != null)
                ((ParameterImpl) l_param).registerParameterChangeWatcher(this);
    }

    /**
     * This method attempts to return the last known thread count if the
     * installation thread last check was done in the given time interval;
     * otherwise, this method gets the number of threads overall in the
     * installation. To reset the last known thread count in installation for
     * any thread, <code>setClearThreadCount(true)</code> should be invoked
     * (which is done on any parameter change).
     * 
     * @param p_logicalThreadId
     *            the logical thread id for which knowing the thread count in
     *            installation is desired. Note: Must be non-NULL.
     * @param p_runningThreadsHere
     *            the number of instances of the thread running on the same
     *            system as the caller of this method. The returned count is
     *            never lower than this number.
     * @param p_timeInterval
     *            the number of milliseconds after which the cached count is
     *            refreshed.
     * @param p_configured
     *            true to get a configured number of threads in the installation.
     *            false is not supported.
     * @return the number of threads in the installation, at least
     *         p_runningThreadsHere.
     * @throws BridelinException
     *             in case a database error occurs or an invalid thread is
     *             passed.
     */
    public synchronized int getThreadCountInInstallation(String p_logicalThreadId, int p_runningThreadsHere, long p_timeInterval, boolean p_configured) throws BridelinException
    {
        // Reset the thread count in installation, if need be.
        if (m_clearThreadCount.getAndSet(false))
        {
            m_installationThreadCount.clear();
            notify();
        }
        int l_returnValue = 0;
        Timestamp l_now = ServletUtil.getGMT();
        ThreadCountInfo l_info = m_installationThreadCount.get(p_logicalThreadId);
        if (l_info != null)
        {
            // See if the time has come to find out the new count
            if (l_info.getLastCheck().getTime() < l_now.getTime() - p_timeInterval)
            {
                // The stored entry is updated in place, so this read and the write stay inside the
                // synchronized method to keep the map and its entries consistent.
                int l_threadCount = getThreadCount(p_logicalThreadId, p_configured);
                l_info.setCount(l_threadCount);
                l_info.setLastCheck(l_now);
            }
            l_returnValue = l_info.getCount();
        }
        else
        {
            // Must find out first entry
            int l_threadCount = getThreadCount(p_logicalThreadId, p_configured);
            ThreadCountInfo l_newInfo = new ThreadCountInfo(l_threadCount, l_now);
            m_installationThreadCount.put(p_logicalThreadId, l_newInfo);
            l_returnValue = l_newInfo.getCount();
        }
        // The installation count can not be lower than the threads running on
        // this server.
        if (l_returnValue < p_runningThreadsHere)
            l_returnValue = p_runningThreadsHere;
        return l_returnValue;
    }

    protected long getInitialPeriodicRunIntervalMillis()
    {
        return SLEEP_TIME;
    }

    public void stopRunning(boolean p_systemStopping)
    {
        // stopRunning is called under this monitor so the wait calls below are legal; the waits
        // give the current action up to 50 ms, then 100 ms more if still working.
        synchronized (this)
        {
            stopRunning();
            try
            {
                // Give the running action a short time to finish.
                wait(50);
                if (isWorking())
                    wait(100);
            }
            catch (InterruptedException l_e)
            {
                // ignored
            }
        }
        // Managed threads are stopped outside the lock so their shutdown cannot block while
        // holding this monitor.
        stopAllAdministeredThreads(p_systemStopping);
    }

    protected void performAction()
    {
        XSSLog.registerThreadForLogging("xyThrManager");
        Context l_context = null;
        try
        {
            try
            {
                l_context = AdminUtil.getContextForAdmin("ThreadManager:61");
                ((ContextImpl) l_context).setOperationTypeIfNotSet(14);
                final ThreadConfigurationImpl l_threadConfig = ThreadConfigurationImpl.getInstance();
                final SystemThreadDefinitionImpl l_threadDef = SystemThreadDefinitionImpl.getInstance();
                ServerGroup l_currentServerGroup = ServerGroup.getCurrentServerGroup();
                final String l_docstores[] = DocumentStore.getAllDocumentStoreNames(l_context);
                final String[] l_managedThreadIds = l_threadDef.getManagedThreadIDs();
                // The first pass seeds a start time for every enabled thread and docstore pair;
                // later passes only add new pairs and drop vanished ones, so existing start times
                // are kept.
                if (m_firstRun)
                {
                    initStartCheckingPeriods(l_managedThreadIds, l_docstores);
                    m_firstRun = false;
                }
                else
                    adjustRegisteredDocstoresForCheckTimes(l_managedThreadIds, l_docstores);
                m_counter++;
                // check configuration settings for running threads
                for (String l_threadId : l_managedThreadIds)
                {
                    int l_threadCount = 0;
                    if (l_threadConfig.isThreadSubsystemEnabled(l_threadId))
                        l_threadCount = l_threadConfig.getConfiguredThreadCount(l_threadId, l_currentServerGroup.getName(), l_context);

                    // The enabled check is repeated after the count lookup and after adjusting, so
                    // a stop request arriving mid-loop returns before more threads are started.
                    if (!isRunning())
                    {
                        return;
                    }

                    // A disabled subsystem leaves the count at 0, which stops that thread here.
                    adjustThreadCount(l_threadId, l_threadCount, false);
                    if (!isRunning())
                    {
                        return;
                    }
                    // based on the counter, de-optimize the work done here and go
                    // looking for
                    // threads that probably were scheduled but did not run
                    if ((m_counter > CHECK_COUNTER_LIMIT) && l_threadDef.mustRunInInstallationAtLeastOnce(l_threadId) && l_threadConfig.isThreadSubsystemEnabled(l_threadId))
                        checkThreadRan(l_threadId, l_docstores, l_threadDef, l_threadConfig, l_context);
                    // Committing per thread id keeps one failing thread from undoing work already
                    // done for the others.
                    l_context.commitContext();
                } // end for
                if (m_counter > CHECK_COUNTER_LIMIT)
                    m_counter = 0;
            }
            catch (BridelinException l_xe)
            {
                logError("ThreadManager:102", "Exception occured while running " + getName(), l_xe);
            }
            finally
            {
                // Rollback in finally releases the context on every path, including the early
                // returns; after a commit it has nothing left to undo.
                if (l_context != null)
                    l_context.rollbackContext();
            }
        }
        catch (Throwable l_e)
        {
            // If any error occurs, just log the error and continue running.
            logError("PeriodicDaemonThread:54", "Exception occured while running " + getName(), l_e);
        }
    }

    protected void logError(String p_strLoc, String p_strMsg)
    {
        XSSLog.log(0, p_strLoc, p_strMsg);
    }

    protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
    {
        XSSLog.logException(0, p_strLoc, p_strMsg, p_e);
    }

    protected void logInfo(String p_strLoc, String p_strMsg)
    {
        if (XSSLog.m_bInfo)
            XSSLog.log(1, p_strLoc, p_strMsg);
    }

    protected void logTrace(String p_strLoc, String p_strMsg)
    {
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, p_strLoc, p_strMsg);
    }

    /**
     * Reports to the administrator if a thread was scheduled but did not run on
     * schedule.
     * 
     * @param p_threadId
     *            the thread id to be checked
     * @param p_allDocstores
     *            a list of all docstores in the installation
     * @param p_threadDef
     *            needed to check if it is a docstore, need fast access there.
     * @param p_threadConfig
     *            needed to check if the thread has a no-run limit set, need
     *            fast access here again.
     * @param p_context
     *            needed to see if the thread last ran or not
     * @throws BridelinException
     *             in case a database error occurs
     */
    private void checkThreadRan(String p_threadId, String[] p_allDocstores, SystemThreadDefinitionImpl p_threadDef, ThreadConfigurationImpl p_threadConfig, Context p_context) throws BridelinException
    {
        long l_reportInterval = p_threadConfig.getConfiguredThreadNoRunLimit(p_threadId);
        Timestamp l_now = ServletUtil.getGMT();
        // -1 means no no-run limit is configured, and the thread is never reported.
        if (l_reportInterval != -1L)
        {
            // A no-run limit is set, so this thread must be checked
            String[] l_threadNames = null;
            boolean l_docstoreThread = p_threadDef.isDocstoreThread(p_threadId);
            if (l_docstoreThread)
                l_threadNames = getCombinedThreadIds(p_threadId, p_allDocstores);
            else
                l_threadNames = getCombinedThreadIds(p_threadId, new String[] { NON_DOCSTORE_THREAD_SUFFIX });
            for (String l_threadCheckName : l_threadNames)
            {
                // A name is checked only after its no-run limit plus one hour has passed since it
                // was first registered, so a newly enabled thread is not reported before it had a
                // chance to run.
                if (l_now.getTime() > getNextTimeForThreadRunCheck(l_threadCheckName, l_reportInterval))
                {
                    // The time has come where the thread needs to be checked
                    Timestamp l_timestamp = MultipleAppServerProgram.getLastRunDate(l_threadCheckName, p_context);
                    boolean l_ranRegularly = false;
                    // A thread with no recorded last run counts as not having run regularly.
                    if (l_timestamp != null)
                        l_ranRegularly = l_now.getTime() - l_timestamp.getTime() < l_reportInterval;
                    if (!l_ranRegularly)
                    {
                        // The thread can be reported to be missing and should
                        // now be reported as a critical error
                        String l_name = SystemThreadDefinitionImpl.getInstance().getTranslatedThreadName(p_threadId, Parameters.getDefaultLanguage());
                        String l_interval = FormatString.millisToLongDHMS(l_reportInterval, Parameters.getDefaultLanguage());
                        MessageBundle l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(Parameters.getDefaultLanguage());
                        String l_message;
                        if (l_docstoreThread)
                        {
                            String l_docstoreName = getDocstoreNameFromCombinedId(l_threadCheckName);
                            String l_docstoreDisplayName = null;
                            if (StringUtils.isNotBlank(l_docstoreName))
                            {
                                // Attempt to retrieve the docstore name.
                                DocumentStore l_store = DocumentStore.findDocumentStore(l_docstoreName, p_context);
                                if (l_store != null)
                                    l_docstoreDisplayName = l_store.getDisplayName();
                            }
                            // When the docstore name cannot be parsed or no longer resolves, a
                            // generic text stands in so the report is still sent.
                            if (l_docstoreDisplayName == null)
                                l_docstoreDisplayName = l_msgBundle.getString("XM_INDETERMINABLE_DOCSTORE");
                            l_message = l_msgBundle.getFormattedString("XM_DOCSTORE_THREAD_NOT_RUNNING_DETAILS", new Object[] { l_name, p_threadId, l_docstoreDisplayName, l_interval });
                        }
                        else
                            l_message = l_msgBundle.getFormattedString("XM_THREAD_NOT_RUNNING_DETAILS", new Object[] { l_name, p_threadId, l_interval });
                        CriticalErrorReporterImpl.getInstance().reportCriticalError(0, l_message);
                    }
                }
            }
        }
    }

    private void handleNotificationDeliverer(boolean p_start)
    {
        // if the thread is to be run
        if (p_start)
            NotificationEngine.getInstance().startThreads();
        // if the thread is to be stopped
        else
            NotificationEngine.getInstance().stopThreads();
    }

    private void handleWorkflowExecutor(boolean p_start, int p_threadCount)
    {
        // if the thread is to be run
        if (p_start)
        {
            // The executor's thread count is set before starting so it starts with the configured
            // size; stopping is done by setting the count to 0.
            WorkflowExecutor.getInstance().changeNumberOfThreads(p_threadCount);
            WorkflowExecutor.getInstance().startThreads();
        }
        else
            // stop the threads
            WorkflowExecutor.getInstance().changeNumberOfThreads(0);

    }

    private void initStartCheckingPeriods(String[] p_managedThreadIds, String[] p_currentDocstores) throws BridelinException
    {
        final Map<String, String[]> l_combinedThreadNames = new HashMap<String, String[]>();
        for (String l_threadId : p_managedThreadIds)
        {
            if (SystemThreadDefinitionImpl.getInstance().isDocstoreThread(l_threadId))
                l_combinedThreadNames.put(l_threadId, getCombinedThreadIds(l_threadId, p_currentDocstores));
            else
                l_combinedThreadNames.put(l_threadId, getCombinedThreadIds(l_threadId, new String[] { NON_DOCSTORE_THREAD_SUFFIX }));
        }
        for (String l_threadId : l_combinedThreadNames.keySet())
            if (ThreadConfigurationImpl.getInstance().isThreadSubsystemEnabled(l_threadId))
                resetThreadStartCheckingPeriod(l_combinedThreadNames.get(l_threadId));
    }

    private void adjustRegisteredDocstoresForCheckTimes(String[] p_managedThreadIds, String[] p_currentDocstores) throws BridelinException
    {
        // Get all needed ids
        final Set<String> l_retainedThreadNames = new HashSet<String>();
        for (String l_threadId : p_managedThreadIds)
            if (ThreadConfigurationImpl.getInstance().isThreadSubsystemEnabled(l_threadId))
            {
                String[] l_checkedThreadNames = null;
                if (SystemThreadDefinitionImpl.getInstance().isDocstoreThread(l_threadId))
                    l_checkedThreadNames = getCombinedThreadIds(l_threadId, p_currentDocstores);
                else
                    l_checkedThreadNames = getCombinedThreadIds(l_threadId, new String[] { NON_DOCSTORE_THREAD_SUFFIX });
                l_retainedThreadNames.addAll(Arrays.asList(l_checkedThreadNames));
            }

        // Find out the new ids so that we update the entries with new ids
        final Set<String> l_newThreadNames = new HashSet<String>();
        l_newThreadNames.addAll(l_retainedThreadNames);
        // Only names without a recorded start time get a fresh one, so existing names keep their
        // original start and are not checked later than due.
        l_newThreadNames.removeAll(m_threadEnabledTimes.keySet());
        resetThreadStartCheckingPeriod(l_newThreadNames.toArray(new String[0]));

        // Retain only the ids that we need
        m_threadEnabledTimes.keySet().retainAll(l_retainedThreadNames);
    }

    private void resetThreadStartCheckingPeriod(String[] p_combinedThreadNames)
    {
        for (String p_threadName : p_combinedThreadNames)
            m_threadEnabledTimes.put(p_threadName, ServletUtil.getGMT());
    }

    private long getNextTimeForThreadRunCheck(String p_threadCheckName, long p_noRunLimit)
    {
        // No run interval means do not check anything
        if (p_noRunLimit == ThreadConfigurationImpl.NO_RUN_INTERVAL)
            return Long.MAX_VALUE;
        Timestamp l_threadEnabledTime = m_threadEnabledTimes.get(p_threadCheckName);
        if (l_threadEnabledTime == null)
        {
            // This is bad, someone is calling this method when we do not expect
            // it should be called.
            if (System.currentTimeMillis() - m_nextTimeErrorLog > NEXT_TIME_ERROR_LOG_INTERVAL)
            {
                XSSLog.log(0, "ThreadManager:571", "Thread " + p_threadCheckName + " has been checked " + "for next run time but it should be disabled");
                m_nextTimeErrorLog = System.currentTimeMillis();
            }
            return Long.MAX_VALUE;
        }
        else
        {
            // The next time the thread needs to be checked, one hour after the
            // no-run limit has passed since it was enabled
            return p_noRunLimit + l_threadEnabledTime.getTime() + 3600000L;
        }
    }

    private void handleWorkflowDeleter(boolean p_start)
    {
        // if the thread is to be run
        if (p_start)
        {
            if (!WorkflowDeleteThread.getInstance().isRunning())
                WorkflowDeleteThread.getInstance().startRunning();
        }
        // if the thread is currently running and is to be stopped
        else if (WorkflowDeleteThread.getInstance().isRunning())
            WorkflowDeleteThread.getInstance().stopRunning();
    }

    /**
     * Stops all configurable threads. Called when this thread is requested to
     * be stopped.
     * 
     */
    private void stopAllAdministeredThreads(boolean p_systemStopping)
    {
        final String[] l_managedThreadIds = SystemThreadDefinitionImpl.getInstance().getConfigurableThreadIDs();
        for (String l_threadId : l_managedThreadIds)
        {
            // A count of 0 stops every configurable thread; when the system stops, the workflow
            // executor is also shut down.
            adjustThreadCount(l_threadId, 0 /* stoppage intention */, p_systemStopping);
        }
    }

    private void adjustThreadCount(String p_threadId, int p_count, boolean p_systemIsStopping)
    {
        // Only the three named thread ids are acted on; other ids are ignored here.
        final boolean l_threadShouldRun = (p_count > 0);
        if (p_threadId.equals("T_NOTIFICATION_DELIVERER"))
            handleNotificationDeliverer((p_count > 0) ? true : false);
        else if (p_threadId.equals("T_WORKFLOW_EXECUTOR"))
        {
            handleWorkflowExecutor(l_threadShouldRun, p_count);
            if (p_systemIsStopping)
                WorkflowExecutor.getInstance().shutdownExecutor();
        }
        else if (p_threadId.equals("T_WORKFLOW_DELETER"))
            handleWorkflowDeleter(l_threadShouldRun);
    }

    /**
     * Given a logical thread id for a thread and a list of docstores to check
     * the thread for, this method creates the associated docstore combined
     * thread ids.
     * 
     * @param p_logicalThreadId
     *            the logical thread id for which the docstore combined thread
     *            ids are needed.
     * @param p_docstoreIds
     *            a string of docstore ids
     * @return the combined thread ids for the logical thread and the docstores
     *         provided.
     */
    private String[] getCombinedThreadIds(String p_logicalThreadId, String[] p_docstoreIds)
    {
        String[] l_threadIds = new String[p_docstoreIds.length];
        for (int i = 0; i < p_docstoreIds.length; i++)
            l_threadIds[i] = getCombinedThreadId(p_logicalThreadId, p_docstoreIds[i]);
        return l_threadIds;
    }

    /**
     * Given a logical thread name and a docstore name, this method constructs
     * the corresponding combined thread id.
     * 
     * @param p_logicalThreadName
     *            the thread name
     * @param p_docStoreName
     *            the name of the docstore where the thread runs
     * @return the id that identifies the particular thread and the docstore.
     */
    private String getCombinedThreadId(String p_logicalThreadName, String p_docStoreName)
    {
        // '#' separates thread and docstore, and the docstore is read back after the first '#', so
        // it cannot appear in a logical thread id.
        return p_logicalThreadName + '#' + p_docStoreName;
    }

    /**
     * Parses a combined thread id and returns the part after the first '#'.
     * For instance, for a combined id of 230#corp, you should receive corp.
     * null is returned for a blank id or if no '#' follows a non-empty thread
     * id.
     * 
     * @param p_combinedThreadId
     *            the combined thread id of a particular logical thread for a
     *            particular docstore or a thread not related to a docstore.
     * @return the docstore name stripped from the combined id or null.
     */
    private String getDocstoreNameFromCombinedId(String p_combinedThreadId)
    {
        if (StringUtils.isNotBlank(p_combinedThreadId))
        {
            int l_hashIndex = p_combinedThreadId.indexOf('#');
            // A '#' at index 0 means an empty thread id and yields null, the same as when no '#'
            // is present.
            if (l_hashIndex > 0)
                return p_combinedThreadId.substring(l_hashIndex + 1);
        }
        return null;
    }

    /**
     * Get the configured number of threads summed over all live servers of the
     * installation.
     * 
     * @param p_logicalThreadId
     *            the logical id of a thread which needs to be checked. Note:
     *            the thread should be managed by the SystemThreadDefinition.
     * @param p_configured
     *            true if the configured number of threads is required. false
     *            is not supported and causes an InternalException.
     * @return the number of configured threads in the installation summed over
     *         all live servers.
     * @throws BridelinException
     *             in case a database error occurs or an invalid thread is
     *             passed.
     */
    private int getThreadCount(String p_logicalThreadId, boolean p_configured) throws BridelinException
    {
        SystemThreadDefinitionImpl l_threadDef = SystemThreadDefinitionImpl.getInstance();
        int l_threadCount = 0;
        if (l_threadDef.isThreadManaged(p_logicalThreadId))
        {
            if (p_configured)
            {
                Context l_context = null;
                try
                {
                    ThreadConfigurationImpl l_threadConfig = ThreadConfigurationImpl.getInstance();
                    // A disabled subsystem leaves the count at 0 and no context is opened.
                    if (l_threadConfig.isThreadSubsystemEnabled(p_logicalThreadId))
                    {
                        // Get context only if the thread can run. Otherwise,
                        // the 0 default value will be right anyway.
                        l_context = AdminUtil.getContextForAdmin("ThreadManager:653");
                        // Attempt optimization on background queries by
                        // minimizing server group specific queries
                        Map<String, Integer> l_serverGroupServersCount = new HashMap<String, Integer>();
                        // Live servers are grouped by server group first so the configured count
                        // is looked up once per group rather than once per server.
                        Server l_servers[] = Server.getAllLiveServers(l_context);
                        for (Server l_server : l_servers)
                        {
                            ServerGroup l_sg = l_server.getServerGroupOfServer(l_context);
                            // Keep increasing the count of servers under this
                            // group
                            Integer l_serversCount = l_serverGroupServersCount.get(l_sg.getName());
                            if (l_serversCount == null)
                            {
                                l_serversCount = 1;
                                l_serverGroupServersCount.put(l_sg.getName(), l_serversCount);
                            }
                            else
                                l_serverGroupServersCount.put(l_sg.getName(), l_serversCount + 1);
                        }
                        // For each group, get the server group configured
                        // thread count and multiply it with the count of those
                        // servers.
                        for (String l_serverGroup : l_serverGroupServersCount.keySet())
                        {
                            int l_count = l_threadConfig.getConfiguredThreadCount(p_logicalThreadId, l_serverGroup, l_context);
                            Integer l_serverCount = l_serverGroupServersCount.get(l_serverGroup);
                            if (l_serverCount == null)
                                l_serverCount = 0;
                            // E.g. two groups set to 2 and 3 threads, with 4 and 1 live servers,
                            // give 2*4 + 3*1 = 11.
                            l_threadCount += (l_count * l_serverCount);
                        }
                        if (l_context != null)
                        {
                            // Setting the context to null after commit keeps the finally block
                            // from rolling back a committed context.
                            l_context.commitContext();
                            l_context = null;
                        }
                    }
                }
                finally
                {
                    if (l_context != null)
                        l_context.rollbackContext();
                }
            }
            else
                throw new InternalException("Operation not implemented yet.");
        }
        else
            throw new InvalidThreadException("Thread with logical id " + p_logicalThreadId + " is currently not supported.");
        return l_threadCount;
    }

    /**
     * Instructs this to take action to check if the installation thread count
     * values are in need of refresh. This will happen when another thread
     * invoking the getThreadCountInInstallation will check the flag and will
     * attempt to do the necessary action.
     */
    private void setClearThreadCount(boolean p_flag)
    {
        m_clearThreadCount.set(p_flag);
    }

    /**
     * A Helper class to provide a more informative unit of information that we
     * store in the installation thread count map. The class also keeps track of
     * when the number for the given thread was last changed.
     */
    private static class ThreadCountInfo
    {
        public ThreadCountInfo(int p_count, Timestamp p_currentTime)
        {
            m_count = p_count;
            m_lastCheck = p_currentTime;
        }

        /**
         * Sets the last time this information was checked by the thread manager
         * 
         * @param lastCheck
         *            the last time when the number was used.
         */
        public void setLastCheck(Timestamp lastCheck)
        {
            m_lastCheck = lastCheck;
        }

        /**
         * Obtains the last acquired time for the number in the installation
         * 
         * @return the time when the information was last acquired.
         */
        public Timestamp getLastCheck()
        {
            return m_lastCheck;
        }

        /**
         * Set the number to act as a counter for how many instances of the
         * thread are allowed to run for that given installation.
         * 
         * @param count
         *            the number of instances of the thread that we can allow to
         *            run without going over the configured limit.
         */
        public void setCount(int count)
        {
            m_count = count;
        }

        /**
         * Get the number to act as a counter for how many instances of the
         * thread are allowed to run for that given installation.
         * 
         * @return the number of instances of the thread that we can allow to
         *         run without going over the limit set by Bridelin admin
         *         configuration.
         */
        public int getCount()
        {
            return m_count;
        }

        /**
         * A number, how many threads we can run in the installation.
         */
        private int m_count;
        /**
         * The time when this information was last used to check if this VM is
         * allowed to run any more of the given thread.
         */
        private Timestamp m_lastCheck;
    }

    /**
     * The instance is created during class initialization; getInstance fails with
     * NullPointerException if reached before then, as in circular static initialization.
     */
    private static ThreadManager m_singleton = new ThreadManager("ThreadManager");
    /**
     * Time to sleep between intervals of time checking if the threads should be
     * checked / activated
     * <P>
     * Current Value: 3 minutes
     * </P>
     */
    private static final long SLEEP_TIME = 3 * 60 * 1000;
    /**
     * Once the check counter exceeds this, it's time to check for threads that
     * did not run
     */
    private static final int CHECK_COUNTER_LIMIT = 5;
    /**
     * A counter to count up to CHECK_COUNTER_LIMIT
     */
    private int m_counter = 0;
    /**
     * true for the very first timer invocation else false
     */
    private boolean m_firstRun = true;
    /**
     * Minimum interval between repeated error logs about unexpected next run
     * time checks. Set to 1 day
     */
    private static final long NEXT_TIME_ERROR_LOG_INTERVAL = 86400 * 1000;
    /**
     * Keep track of this time so that repeated attempts are not made to nag the
     * administrator
     */
    private long m_nextTimeErrorLog = 0;
    /**
     * Holds, per combined thread name, when checking for missed runs started; written only by this
     * manager's own periodic cycle.
     */
    private Map<String, Timestamp> m_threadEnabledTimes = new HashMap<String, Timestamp>();
    /**
     * Cache of installation-wide counts per logical thread id; read and written only inside the
     * synchronized count method.
     */
    private Map<String, ThreadCountInfo> m_installationThreadCount = new HashMap<String, ThreadCountInfo>();
    /**
     * Set by parameter changes from any thread and cleared by the next count lookup, so it is
     * atomic rather than guarded by the monitor.
     */
    private AtomicBoolean m_clearThreadCount = new AtomicBoolean(false);
    private ThreadResourceWaiter m_finalizeWait = ThreadResourceWaiter.getInstance();
    // to be appended to the thread that is not a docstore thread and needs to
    // be locked
    // without affecting any other thread that runs off of docstore connections.
    private static final String NON_DOCSTORE_THREAD_SUFFIX = "{?}";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/threadconfig/ThreadManager.java#26 $");
    }

}
