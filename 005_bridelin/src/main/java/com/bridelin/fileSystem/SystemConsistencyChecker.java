package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.sql.SystemConsistencyCheckerSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.CriticalErrorReporterImpl;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.engine.IndexingQueueManager;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

/**
 * Checks system consistency and posts critical alerts about found problems.
 */
public class SystemConsistencyChecker implements CleanlyStoppableThread
{

  public static synchronized SystemConsistencyChecker getInstance()
  {
    if (m_singleton == null)
    {
      m_singleton = new SystemConsistencyChecker();
    }
    return m_singleton;
  }


  public synchronized void start()
  {
    if (m_task == null)
    {
      m_task = new CheckerTimerTask();
      m_timer = new Timer(IS_DAEMON_TIMER);
      // The task is scheduled once, 15 minutes after start. It runs on a daemon timer so the JVM
      // can exit without waiting. Repeated start() calls do nothing, because m_task is never
      // reset, so a stopped checker cannot be restarted.
      m_timer.schedule(m_task, WAIT_AFTER_START);
    }
  }

  /**
   * Calling {@link CleanlyStoppableThread#stopRunning()} for this job doesn't make a lot of sense 
   * since it's not running continuously. We call cancel() immediately
   * to signalize that the job is no longer waiting. cancel() tells the timer
   * to throw the task away and it can make the associated thread available for other tasks.
   * {@link CheckerTimerTask} can be running but stopping it forcefully
   * makes no sense because the job is not expected to run for a long
   * time interval. Finally we issue finishAsap call on the checker task so that
   * it stops running when it finds proper time point.
   */
  @Override
  public synchronized void stopRunning()
  {
    if (m_task != null)
    {
      // Both the task and its timer are cancelled, so a pending run never starts. finishAsap stops
      // a run already in progress at the next check boundary.
      m_task.cancel();
      m_timer.cancel();
      m_task.finishAsap();
    }
  }
  

  @Override
  public synchronized boolean isRunning()
  {
    if (m_task == null)
    {
      return false;
    }
    // After the task has been created, the checker counts as running until shutdown is requested,
    // even if the task has already finished.
    return !m_task.shouldShutdown();
  }
  

  @Override
  public synchronized boolean isWorking()
  {
    if (m_task == null)
    {
      return false;
    }
    return m_task.isWorking();
  }
  

  @Override
  public boolean hasFinished()
  {
    return !isWorking();
  }


  @Override
  public synchronized void notifyOfWorkPending()
  {
  }
  

  private static SystemConsistencyCheckerSql getSqlClass(JDBCConnection p_dbConn) throws InternalException
  {
    return (SystemConsistencyCheckerSql) p_dbConn.sqlClassLookup(SystemConsistencyChecker.class.getName());
  }

  private SystemConsistencyChecker()
  {
  }

  
  /**
   * Timer task runs a single time only after a specified waiting period.
   *
   */
  private static class CheckerTimerTask extends TimerTask
  {
    /**
     * If the job is still running invoking this method will signalize
     * to it that it should stop operating. The job will stop when it
     * finds a proper time point i.e. after it finished processing of
     * current task and before it starts the next.
     * If the job is not running at the moment nothing happens. 
     */
    public synchronized void finishAsap()
    {
      m_shouldShutdown = true;
    }
    
    
    public synchronized boolean isWorking()
    {
      return !m_finished;
    }


    /**
     * Registers thread with the XSS log facility and calls doAction.
     */
    public void run()
    {
      XSSLog.registerThreadForLogging("xySystemConChk");
      try
      {
        // m_finished is written here without the lock that isWorking uses. Its visibility to other
        // threads rests only on this write.
        m_finished = false;
        doAction();
      }
      finally
      {
        m_finished = true;
      }
    }

    /**
     * Checks system consistency. Posts alerts about found problems.
     */
    public void doAction()
    {
      Context l_context = null;
      try
      {
        // A null context means the scheduler declined this run, and then no checks execute. The
        // task is still cancelled in the finally block, so it runs at most once per start().
        l_context = ThreadManager.getInstance().noteThreadRunIfSchedulableForNow(
            "T_SYS_CHECKER", null, TOLERANCE, true, SystemConsistencyChecker.getInstance());
      
        if (l_context != null)
        {
          // The shutdown flag is read once here before any work, and each multi-store check reads
          // it again between stores. Once the checks begin, the order is fixed and each check runs
          // to the end of its current store.
          if (!shouldShutdown())
          {
            checkSystemAlertsEmail();
            checkMoreDocStoresOneDB();
            checkDuplicateTLDOnDocStores();
            checkMissingBlobsInDocStores();
            checkDuplicatePrincipalIDOnDocStores();
            checkForOrphanedWorkflows();
            checkIncorrectEntryTemporaryStorageLocation();
            checkServersTimeSynchronization();
            checkForOrphanedProperties();
            checkVirtualServerNames();
            checkOrphanedParseFiles();
            checkSecurityManager();
            checkQueueSizes();
            // The context is set to null after commit or rollback so the finally block does not
            // roll it back again.
            l_context.commitContext();
            l_context = null;
          }
          else
          {
            ((ContextImpl)l_context).disableDirtyTransactionCheckingOnRollback();
            l_context.rollbackContext();
            l_context = null;
          }
        }
      }
      catch(Exception l_e)
      {
        // Any exception from a check aborts the remaining checks for this run. It is logged and
        // not rethrown.
        XSSLog.logException(0, "SystemConsistencyChecker:161", l_e);
      }
      finally
      {
        if (l_context != null)
        {
          try
          {
            l_context.rollbackContext();
          }
          catch(BridelinException l_xe)
          {
            XSSLog.logException(0, "SystemConsistencyChecker:167", l_xe);
          }
        }
        // The task cancels itself so the timer never reschedules it, whether it succeeded, failed
        // or was skipped.
        cancel();
      }
    }
    

    /**
     * Checks if indexing message queues sizes exceeds threshold.
     * @throws BridelinException
     */
    private void checkQueueSizes() throws BridelinException
    {
      IndexingQueueManager l_queueManager = new IndexingQueueManager();
      int l_threshold = Parameters.getIndexQueueSizeThreshold();
      
      if (l_threshold > 0)
      {
        Context l_context = null;
        try
        {
          l_context = AdminUtil.getContextForAdmin("checkQueueSizes");
          
          if (l_queueManager.queueSizesExceedThreshold(l_threshold, l_context))
          {
            String l_message = translateMessage("XM_MESSAGE_QUEUE_TOO_BIG", new String[] { String.valueOf(l_threshold) });
            CriticalErrorReporterImpl.getInstance().reportCriticalError(20, l_message);
          }
        }
        finally
        {
          if (l_context != null)
          {
            l_context.rollbackContext();
          }
        }
      }
    }

  /**
   * Checks whether the loaded custom security manager is safe for use or not.
   */
  private void checkSecurityManager() throws BridelinException
  {
    Parameter l_param = Parameters.getGlobalParameter(Parameters.FILE_SYSTEM_SECURITY_MANAGER_CLASS);
    // An invalid parameter means no custom class is configured, so there is nothing to validate.
    if(!l_param.isValid())
    {
      // using default security manager
      return;
    }
    String l_className = l_param.getValue();
    try
    {
      if(AdminUtil.isCustomSecMgrClassUnsafe(l_className))
      {
        // custom security manager is marked unsafe
        String l_message = translateMessage("XM_MESSAGE_DETAIL_SECURITY_MGR_UNSAFE", new String[] { l_className });
        CriticalErrorReporterImpl.getInstance().reportCriticalError(19, l_message);
      }
    }
    catch(InternalException l_e)
    {
      // The class name is added to the error for context, and the original failure is kept as the
      // cause.
      throw new InternalException("Validating custom security manager " + l_className + " failed.", l_e);
    }
  }
    
    private synchronized boolean shouldShutdown()
    {
      return m_shouldShutdown;
    }
    
    
    /**
     * Checks for the existence of missing blobs in each document store. 
     * Post system alert and appropriate log messages if problems are found.
     */
    private void checkMissingBlobsInDocStores() throws BridelinException
    {
      Context l_context = null;

      try
      {
        l_context = AdminUtil.getContextForAdmin("SystemConsistencyChecker");
        String[] l_docStoreNames = DocumentStore.getAllDocumentStoreNames(l_context);

        JDBCConnection l_dbConn;
        for (String l_docStoreName : l_docStoreNames)
        {
          if (shouldShutdown())
          {
            return;
          }
          l_dbConn = ((ContextImpl) l_context).getDBConnection(l_docStoreName);
          // This reports at most one missing-blobs alert, for the first store that has them. The
          // alert does not name the store.
          if (getSqlClass(l_dbConn).existsMissingBlobsInDocStore(l_dbConn))
          {
            String l_message = translateMessage("XM_MESSAGE_DETAIL_DOCSTORE_MISSING_BLOBS", null);
            CriticalErrorReporterImpl.getInstance().reportCriticalError(3, l_message);
            return;
          }
        }
      }
      finally
      {
        if (l_context != null)
        {
          l_context.rollbackContext();
        }
      }
    }


    /**
     * Checks if the site-wide email for important system alerts has not been set.
     * Post appropriate log messages if the email isn't set.
     */
    private void checkSystemAlertsEmail()
    {
      // A blank address is only logged, not raised as a critical alert, so alerts still reach the
      // system log.
      if (StringUtils.isBlank(Parameters.getCriticalErrorAdministratorsEmail()))
      {
        String l_message = "Email address for important system alerts has not been entered, alerts will appear in the system log only.";
        XSSLog.log(1, "SystemConsistencyChecker:191", l_message);
      }
    }


    /**
     * Checks for the existence of orphaned workflows.
     */
    private void checkForOrphanedWorkflows() throws BridelinException
    {
      Context l_context = null;
      try
      {
        l_context = AdminUtil.getContextForAdmin("SystemConsistencyChecker");
        JDBCConnection l_dbConn = ((ContextImpl) l_context).getBaseDBConnection();
        if (shouldShutdown())
        {
          return;
        }
        String l_orphanedWorkflowId = getSqlClass(l_dbConn).existsOrphanedWorkflows(l_dbConn);
        // The SQL returns the ID of an orphaned workflow; an empty or null value means none was
        // found.
        if (StringUtils.isNotEmpty(l_orphanedWorkflowId))
        {
          String l_message = translateMessage("XM_MESSAGE_DETAIL_ORPHANED_WORKFLOWS",
              new String[]
              { l_orphanedWorkflowId });
          CriticalErrorReporterImpl.getInstance().reportCriticalError(7, l_message);
        }

      }
      finally
      {
        if (l_context != null)
        {
          l_context.rollbackContext();
        }
      }
    }
    
    
    /**
     * Checks for existence of orphaned parsed files.
     * This check is relevant only when search is properly configured.
     */
    private void checkOrphanedParseFiles() throws BridelinException
    {
      if(!SearchConfiguration.getInstance().isSearchReady())
      {
        // search is not ready no need to check for orphaned parse files
        return;
      }
      String l_parsedFilesLocation = SearchConfiguration.getInstance().getParsedFilesLocation();
      if(StringUtils.isBlank(l_parsedFilesLocation))
      {
        // no parsed files folder 
        return;
      }
      java.io.File l_parent = new java.io.File(l_parsedFilesLocation);
      if(!l_parent.exists())
      {
        // no parent folder for parsed files
        return;
      }
      String[] l_parsedFiles = l_parent.list();
      // list() returns null when the path is not a readable directory.
      if(l_parsedFiles == null)
      {
        // cannot check parent directory
        return;
      }
      Context l_context = null;
      try
      {
        l_context = AdminUtil.getContextForAdmin("SystemConsistencyChecker");
        String[] l_docStoreNames = DocumentStore.getAllDocumentStoreNames(l_context);

        for (String l_docStoreName : l_docStoreNames)
        {
          if (shouldShutdown())
          {
            return;
          }
          int l_queueSize = IndexingRequestManager.getInstance().getPendingRequestCount(
                  DocumentStore.findDocumentStore(l_docStoreName, l_context), 
                  l_parsedFiles.length, IndexingRequestManager.ProcessingMode.INDEXING, l_context);
          // Only the first document store is checked. Its pending indexing request count is
          // compared with the number of entries in the parsed files folder, with that number
          // passed as the count limit. The alert fires when pending requests are under a third of
          // the files; with 30 files and 9 pending requests, 9 < 10 raises it and reports 21
          // orphans. Integer division means fewer than 3 files never alerts.
          if(l_queueSize < l_parsedFiles.length/3)
          {
            String l_message = translateMessage("XM_MESSAGE_DETAIL_ORPHANED_PARSE_FILES",
                    new String[] { String.valueOf(l_parsedFiles.length), l_parsedFilesLocation,
                                   String.valueOf(l_parsedFiles.length-l_queueSize)});
            CriticalErrorReporterImpl.getInstance().reportCriticalError(16, l_message);
          }
          // only the first document store is checked
          return;
        }
      }
      finally
      {
        if(l_context != null)
        {
          l_context.rollbackContext();
        }
      }
    }


    /**
     * Checks the existence of files with incorrect temporary storage location.
     */
    private void checkIncorrectEntryTemporaryStorageLocation() throws BridelinException
    {
      Context l_context = null;
      try
      {
        l_context = AdminUtil.getContextForAdmin("SystemConsistencyChecker");
        String[] l_docStoreNames = DocumentStore.getAllDocumentStoreNames(l_context);
        DocumentStore l_docStore = null;

        for (String l_docStoreName : l_docStoreNames)
        {
          if (shouldShutdown())
          {
            return;
          }
          JDBCConnection l_dbConn = ((ContextImpl) l_context).getDBConnection(l_docStoreName);
          // Unlike the missing-blobs check, this posts one alert for every store that is affected.
          if (getSqlClass(l_dbConn).existFilesWithIncorrectTemporaryStorageLocation(l_dbConn))
          {
            l_docStore = DocumentStore.findDocumentStore(l_docStoreName, l_context);
            String l_message = translateMessage("XM_MESSAGE_INCORRECT_TEMPORARY_STORAGE_LOCATION",
                new String[]
                { l_docStore.getDisplayName() });
            CriticalErrorReporterImpl.getInstance().reportCriticalError(11, l_message);
          }
        }
      }
      finally
      {
        if (l_context != null)
        {
          l_context.rollbackContext();
        }
      }
    }


    /**
     * Checks for the existence of orphaned properties.
     */
    private void checkForOrphanedProperties() throws BridelinException
    {
      Context l_context = null;
      try
      {
        l_context = AdminUtil.getContextForAdmin("SystemConsistencyChecker");
        String[] l_docStoreNames = DocumentStore.getAllDocumentStoreNames(l_context);
        DocumentStore l_docStore = null;

        for (String l_docStoreName : l_docStoreNames)
        {
          if (shouldShutdown())
          {
            return;
          }
          // Each store with orphaned property definitions raises its own alert, named by the
          // store's display name.
          if (!OrphanedPropertiesScript.getOrphanedPropertyDefinitionIDs(l_docStoreName).isEmpty())
          {
            l_docStore = DocumentStore.findDocumentStore(l_docStoreName, l_context);
            String l_message = translateMessage("XM_ERROR_CRITICAL_ORPHANED_PROPERTIES",
                new String[]
                { l_docStore.getDisplayName() });
            CriticalErrorReporterImpl.getInstance().reportCriticalError(14, l_message);
          }
        }
      }
      finally
      {
        if (l_context != null)
        {
          l_context.rollbackContext();
        }
      }
    }


    /**
     * Checks document stores for duplicate TLDs.
     */
    private void checkDuplicateTLDOnDocStores() throws BridelinException
    {
      Context l_context = null;
      JDBCResultSetWrapper l_rset = null;
      try
      {
        l_context = AdminUtil.getContextForAdmin("SystemConsistencyChecker");
        String[] l_docStoreNames = DocumentStore.getAllDocumentStoreNames(l_context);

        JDBCConnection l_dbConn;
        String l_message;
        Set<TLD> l_tlds = new HashSet<TLD>();
        for (String l_docStoreName : l_docStoreNames)
        {
          if (shouldShutdown())
          {
            return;
          }
          try
          {
            l_dbConn = ((ContextImpl) l_context).getDBConnection(l_docStoreName);
            l_rset = getSqlClass(l_dbConn).getTLDsOnDocStore(l_dbConn);
            TLD l_tld;
            while (l_rset.next())
            {
              l_tld = new TLD(l_rset.getString(1), l_rset.getInt(2));
              // TLDs are keyed by name and virtual server ID together, and the set spans all
              // document stores. The first repeat raises one alert and stops the check.
              if (l_tlds.contains(l_tld))
              {
                l_message = translateMessage("XM_MESSAGE_DETAIL_DUPLICATE_TLD", new String[]
                { l_tld.getName(), String.valueOf(l_tld.getVS()) });
                CriticalErrorReporterImpl.getInstance().reportCriticalError(8, l_message);
                return;
              }
              else
              {
                l_tlds.add(l_tld);
              }
            }
          }
          finally
          {
            // The wrapper is closed after each store, but the variable is not reset to null. If
            // the next store fails before a new result set is assigned, the same wrapper is closed
            // a second time.
            if (l_rset != null)
            {
              l_rset.close();
            }
          }
        }
      }
      finally
      {
        if (l_context != null)
        {
          l_context.rollbackContext();
        }
      }
    }


    /**
     * Checks if there isn't more document stores on one database.
     */
    private void checkMoreDocStoresOneDB() throws BridelinException
    {
      Context l_context = null;
      try
      {
        l_context = AdminUtil.getContextForAdmin("SystemConsistencyChecker");
        JDBCConnection l_dbConn = ((ContextImpl) l_context).getBaseDBConnection();
        if (shouldShutdown())
        {
          return;
        }
        String[] l_jdbcConnInfo = getSqlClass(l_dbConn).getDuplicateDocStoresInfo(l_dbConn);

        if ((l_jdbcConnInfo != null) && (l_jdbcConnInfo.length > 0))
        {
          String l_message = null;

          // A one-element result uses the generic message. Two or more elements use the Oracle
          // variant, which reads only the first two entries.
          if (l_jdbcConnInfo.length < 2)
          {
            l_message = translateMessage("XM_MESSAGE_DETAIL_MORE_DOCSTORES_ON_SAME_DB", new String[]
            { l_jdbcConnInfo[0] });
          }
          else
          {
            l_message = translateMessage("XM_MESSAGE_DETAIL_MORE_DOCSTORES_ON_SAME_DB_FOR_ORACLE", new String[]
            { l_jdbcConnInfo[0], l_jdbcConnInfo[1] });
          }
          CriticalErrorReporterImpl.getInstance().reportCriticalError(8, l_message);
        }
      }
      finally
      {
        if (l_context != null)
        {
          l_context.rollbackContext();
        }
      }

    }



    /**
     * Checks document stores for duplicate Internal PrincipalIDs.
     */
    private void checkDuplicatePrincipalIDOnDocStores() throws BridelinException
    {
      Context l_context = null;
      JDBCResultSetWrapper l_rset = null;
      try
      {
        l_context = AdminUtil.getContextForAdmin("SystemConsistencyChecker");
        String[] l_docStoreNames = DocumentStore.getAllDocumentStoreNames(l_context);

        JDBCConnection l_dbConn;
        DocumentStore l_docStoreOld;
        DocumentStore l_docStoreNew;
        String l_message;
        int l_internalPrincipalId;
        Map<Integer, String> l_internalPrincipalId2DocStore = new HashMap<Integer, String> ();
        for (String l_docStoreName : l_docStoreNames)
        {
          if (shouldShutdown())
          {
            return;
          }
          try
          {
            l_dbConn = ((ContextImpl) l_context).getDBConnection(l_docStoreName);
            l_rset = getSqlClass(l_dbConn).getPrincipalIdsOnDocStore(l_dbConn);
            while (l_rset.next())
            {
              l_internalPrincipalId = l_rset.getInt(1);
              // Principal IDs of 5 or less are not reported even when they repeat across stores.
              // Only an ID that an earlier store already added to the map counts as a duplicate.
              // The first duplicate found raises the alert and ends the whole check.
              if (l_internalPrincipalId2DocStore.containsKey(Integer.valueOf(l_internalPrincipalId))
                  && l_internalPrincipalId > 5)
              {
                l_docStoreOld =  DocumentStore.findDocumentStore(l_internalPrincipalId2DocStore.get(Integer
                    .valueOf(l_internalPrincipalId)), l_context);
                l_docStoreNew = DocumentStore.findDocumentStore(l_docStoreName, l_context);
                l_message = translateMessage("XM_MESSAGE_DETAIL_DUPLICATE_INTERNAL_PID", new String[]
                { String.valueOf(l_internalPrincipalId), l_docStoreOld.getDisplayName(), l_docStoreNew.getDisplayName() });
                CriticalErrorReporterImpl.getInstance().reportCriticalError(8, l_message);
                return;
              }
              else
              {
                l_internalPrincipalId2DocStore.put(Integer.valueOf(l_internalPrincipalId), l_docStoreName);
              }
            }
          }
          finally
          {
            if (l_rset != null)
            {
              l_rset.close();
              l_rset = null;
            }
          }
        }
      }
      finally
      {
        if (l_context != null)
        {
          l_context.rollbackContext();
        }
      }
    }

    
    /**
     * Checks existing Virtual Servers for legal names. If illegal name is found
     * posts correspondent critical system alert.
     */
    private void checkVirtualServerNames() throws BridelinException
    {
      for(VirtualServer l_vs : VirtualServer.findVirtualServers())
      {
        if(!VirtualServerImpl.isServerNameValid(l_vs.getName(), l_vs.getID()))
        {
          // found virtual server with invalid name
          String l_message = translateMessage("XM_MESSAGE_DETAIL_VS_WRONG_NAME", new Object[] { l_vs.getName() });
          CriticalErrorReporterImpl.getInstance().reportCriticalError(15, l_message);
        }
      }     
    }


    /**
     * If set to <code>true</code> the executed thread should stop running. 
     * The executed task might or might not end its operation (or reject any new tasks)
     * by checking periodically the value of this flag.
     */
    private boolean m_shouldShutdown = false;
    
    /**
     * <code>False</code> when the timer task is running. This is needed
     * in order to be able to ask if the task is still running. If the associated timer task
     * has never run the value is <code>true</code>.
     */
    private boolean m_finished = true;
  }

  /**
   * Verifies that system clocks on all application servers are synchronized with appropriate tolerance.
   * Posts a critical error if this is not the case.
   *
   * @throws BridelinException if failed to read server time information from database
   */
  private static void checkServersTimeSynchronization() throws BridelinException
  {
    Context l_context = null;
    try
    {
      l_context = AdminUtil.getContextForAdmin("SystemConsistencyChecker:402");

      Server[] l_servers = Server.getAllLiveServers(l_context);

      long l_toleranceSeconds = RuntimeProperties.getInstance().getLongValue("SystemConsistencyChecker.serverTimeCheckToleranceSec", 3L);
      // The window is taken before the servers are queried and closed after, so the time spent
      // asking them widens the allowed range. With the default of 3 seconds, a server reading
      // outside [start-3s, end+3s] is flagged. Only one alert is posted, however many servers
      // drift.
      long l_startTime = System.currentTimeMillis() - (l_toleranceSeconds * 1000);
      List<Date> l_serverTimes = new ArrayList<Date>();
      for (Server l_server : l_servers)
      {
        l_serverTimes.add(l_server.getServerTime());
      }
      long l_endTime = System.currentTimeMillis() + (l_toleranceSeconds * 1000);
      for (Date l_serverTime : l_serverTimes)
      {
        if ((l_serverTime.getTime() < l_startTime) || (l_serverTime.getTime() > l_endTime))
        {
          MessageBundle l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(Parameters.getDefaultLanguage());
          String l_message = l_msgBundle.getFormattedString("XM_ERROR_SERVER_TIME_SYNCHRONIZATION_DETAIL",
              new Object[]
                  { String.valueOf(l_toleranceSeconds) });

          CriticalErrorReporterImpl.getInstance().reportCriticalError(13, 
              l_message);
          break;
        }
      }

      // The context is committed here, unlike the other checks, which always roll back. The
      // finally block rolls back only if an exception skipped this commit.
      l_context.commitContext();
      l_context = null;
    }
    finally
    {
      if (l_context != null)
      {
        l_context.rollbackContext();
      }
    }
  }


  private static String translateMessage(String p_msgKey, Object[] p_msgArgs)
  {
    MessageBundle l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(Parameters.getDefaultLanguage());
    // A null or empty argument list uses the plain string lookup instead of formatting.
    if (p_msgArgs == null || p_msgArgs.length <= 0)
    {
      return l_msgBundle.getString(p_msgKey);
    }
    return l_msgBundle.getFormattedString(p_msgKey, p_msgArgs);
  }
  
  
  /**
   * The objects are used for searching identical TLDs
   */
  private static class TLD
  {
    TLD(String p_name, int p_vs)
    {
      m_name = p_name;
      m_vs = p_vs;
    }
    
    @Override
    public boolean equals(Object p_o)
    {
      if (! (p_o instanceof TLD))
      {
        return false;
      }
      TLD l_tld = (TLD) p_o;
      return m_name.equals(l_tld.m_name) && m_vs == l_tld.m_vs;
    }
    
    @Override
    public int hashCode()
    {
      // The hash is built from the same two fields that equals compares. m_name must not be null,
      // or both methods throw.
      int result = 23 + m_vs;
      result = 37*result + m_name.hashCode();
      return result;
    }
    
    public String getName()
    {
      return m_name;
    }
    
    public int getVS()
    {
      return m_vs;
    }
 
    private String m_name;
    private int m_vs;
  }

  
  private static SystemConsistencyChecker m_singleton = null;
  
  private CheckerTimerTask m_task = null;
  private Timer m_timer;
  
  private static final long WAIT_AFTER_START = 15 * 60 * 1000; //wait 15 minutes after start
  private static final long TOLERANCE = 1000; //tolerance is 1 second
  private static final boolean IS_DAEMON_TIMER = true;

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/SystemConsistencyChecker.java#24 $");
  }
}
