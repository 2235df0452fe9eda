package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.search.engine.IndexingRequest;
import com.bridelin.storageServer.search.engine.IndexingRequestId;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;

/**
 * A thread that periodically loads indexing requests; when initialized it
 * creates 2 instances of IndexingRequestLoader (one for high priority
 * requests and one for low priority requests).
 */
public class IndexingRequestLoaderThread extends PeriodicDaemonThread
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/IndexingRequestLoaderThread.java#2 $");
  }

  private IndexingRequestLoader m_lowPriorityLoader;
  private IndexingRequestLoader m_highPriorityLoader;
  private static IndexingRequestLoaderThread m_instance;

  /**
   * Milliseconds between runs of performAction.
   */
  private static final long SLEEP_TIME = 2000;  // time after which thread is run
  private static final String THREAD_NAME = "IndexingRequestLoaderThread";

  /**
   * Synchronized so only one thread creates the instance, and initialize runs before the instance
   * is handed out, so the loaders are never null for callers.
   */
  public static synchronized IndexingRequestLoaderThread getInstance()
  {
    if (m_instance == null)
    {
      m_instance = new IndexingRequestLoaderThread();
      m_instance.initialize();
    }
    return m_instance;
  }

  /**
   * Returns the ID of the next indexing request from the loader matching the
   * requested priority; ALL_REQUESTS is served by the high priority loader,
   * any other priority by the low priority loader.
   */
  public IndexingRequestId getNextParsingRequestId(IndexingRequestManager.RequestPriority p_priority)
  {
    // Only ALL_REQUESTS maps to the high priority loader; every other priority, including null,
    // goes to the low priority loader.
    if (IndexingRequestManager.RequestPriority.ALL_REQUESTS == p_priority)
      return m_highPriorityLoader.getNextRequestId();
    else
      return m_lowPriorityLoader.getNextRequestId();
  }

  /**
   * Returns a boolean indicating whether there is any work pending for the
   * specified priority
   */
  public boolean hasWorkPending(IndexingRequestManager.RequestPriority p_priority)
  {
    if (IndexingRequestManager.RequestPriority.ALL_REQUESTS == p_priority)
      return m_highPriorityLoader.hasWorkPending();
    else
      return m_lowPriorityLoader.hasWorkPending();
  }

  /*********************************************************************************
   * PeriodicDaemonThread methods
   ********************************************************************************/

  @Override
  protected long getInitialPeriodicRunIntervalMillis()
  {
    return SLEEP_TIME;
  }

  @Override
  protected void logError(String p_strLoc, String p_strMsg)
  {
    XSSLog.log(50, p_strLoc, p_strMsg);
  }

  @Override
  protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
  {
    XSSLog.logException(50,p_strLoc,p_strMsg,p_e);
  }

  @Override
  protected void logInfo(String p_strLoc, String p_strMsg)
  {
    // Info and trace messages are written only when their log flags are on; errors are always
    // written.
    if (XSSLog.m_bInfo)
      XSSLog.log(49, p_strLoc, p_strMsg);
  }

  @Override
  protected void logTrace(String p_strLoc, String p_strMsg)
  {
    if (XSSLog.m_bSearchTrace)
      XSSLog.log(48, p_strLoc, p_strMsg);
  }

  @Override
  protected void performAction()
  {
    XSSLog.registerThreadForLogging("xyIdxReqLdr");

    Context l_loaderContext = null;
    try
    {
      try
      {
        l_loaderContext = AdminUtil.getContextForAdmin("IndexingRequestLoaderThread");

        // set the operation type (14) before the loaders use the context
        ((ContextImpl)l_loaderContext).setOperationTypeIfNotSet(14);

        // High priority (EVENT) requests load first; both loaders run in the same transaction, so
        // a failure in either undoes both.
        m_highPriorityLoader.loadRequests(l_loaderContext);
        m_lowPriorityLoader.loadRequests(l_loaderContext);

        l_loaderContext.commitContext();
        // Clearing the reference after a successful commit keeps the finally block from rolling
        // back a context that is already committed.
        l_loaderContext = null;
      }
      finally
      {
        // Reached with a live context only when the lookup, a load or the commit threw; both
        // loaders' work is then rolled back together, since they share one context.
        if (l_loaderContext != null)
        {
          l_loaderContext.rollbackContext();
          l_loaderContext = null;
        }
      }
    }
    catch(Exception l_xe)
    {
      // Errors are logged rather than rethrown so the periodic thread keeps running and retries on
      // its next run.
      logError(
          "IndexingRequestLoaderThread:105",
          "Error while loading indexing requests",
          l_xe);
    }
  }

  /*********************************************************************************
   * Private methods, constructor
   ********************************************************************************/

  private IndexingRequestLoaderThread()
  {
    super(THREAD_NAME);
  }

  private void initialize()
  {
    // BATCH requests feed the low priority loader and EVENT requests the high priority one; the
    // routing methods depend on this pairing.
    m_lowPriorityLoader  = new IndexingRequestLoader(IndexingRequest.RequestSource.BATCH, this);
    m_highPriorityLoader = new IndexingRequestLoader(IndexingRequest.RequestSource.EVENT, this);
  }
}
