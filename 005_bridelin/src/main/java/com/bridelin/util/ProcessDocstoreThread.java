/*
 * Runs a periodic task over the document stores managed by the current server group. Each cycle of
 * performAction fetches the store names, then handles each name whose connection pool has type
 * DOCUMENT_STORE: it opens an admin context and a database connection and passes them to the
 * subclass's performDocstoreAction. That work is committed on success and rolled back on failure.
 * Exceptions from a cycle are logged here rather than thrown. The logging hooks the base thread
 * needs write through XSSLog, with the thread name prefixed to the location.
 */
package com.bridelin.util;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;

import java.sql.SQLException;

public abstract class ProcessDocstoreThread extends PeriodicDaemonThread
{

  protected String[] getFileSystems() throws BridelinException
  {
    Context l_adminContext = null;
    try
    {
      // The admin context is used only for this name lookup and is always rolled back. The null
      // check covers the case where getContextForAdmin itself throws.
      l_adminContext = AdminUtil.getContextForAdmin("ProcessDocstoreThread.getFileSystems");
      return ((ServerGroupImpl)ServerGroup.getCurrentServerGroup()).getManagedDocumentStoreNames(l_adminContext);
    }
    finally
    {
      if (l_adminContext != null)
      {
        l_adminContext.rollbackContext();
      }
    }
  }

  protected abstract void performDocstoreAction(JDBCConnection p_con, JDBCConnectionPool p_pool, long p_startTime) throws BridelinException, SQLException;

  @Override
  protected void performAction()
  {
    String[] l_fileSystems = null;
    // One timestamp is taken per cycle and passed to every store, so all stores in a cycle see the
    // same start time.
    long l_now = System.currentTimeMillis();

    try
    {
      l_fileSystems = getFileSystems();
      for (int i = 0; i < l_fileSystems.length; i++)
      {
        performAction(l_fileSystems[i], l_now);
      }
    }
    catch (SQLException l_se)
    {
      logError("", "ProcessDocstoreThread:30", l_se);
    }
    catch (InternalException l_sse)
    {
      logError("", "ProcessDocstoreThread:40", l_sse);
    }
    catch (Exception l_e)
    {
      // Runtime exceptions get a fixed hint message, while other checked exceptions are logged
      // under location 60.
      if (l_e instanceof RuntimeException)
      {
        logError("ProcessDocstoreThread:50", "Cannot access store turn on trace for more details", l_e);
      }
      else
      {
        logError("", "ProcessDocstoreThread:60", l_e);
      }
    }
  }

  protected void performAction(String p_fileSystem, long p_startTime) throws BridelinException, SQLException
  {
    JDBCConnectionPool l_pool = JDBCConnectionPool.getJDBCConnectionPool(p_fileSystem);

    // We're only interested in DOCUMENT_STORE database pools
    if (l_pool.getType().equals("DOCUMENT_STORE") == false)
    {
      // Pools of other types are skipped silently, without opening a context.
      return;
    }
    // Get an admin context
    ContextImpl l_adminContext = (ContextImpl) AdminUtil.getContextForAdmin("ProcessDocstoreThread:86");
    // Be sure to set operation type
    l_adminContext.setOperationTypeIfNotSet(14);

    JDBCConnection l_dbcon = null;
    try
    {
      l_dbcon = l_adminContext.getDBConnection(l_pool.getPoolID());
      // Since we might be working from a pooled connection make sure we have
      // transactional control

      l_dbcon.setNeedToCommit(true);
      performDocstoreAction(l_dbcon, l_pool, p_startTime);
      l_adminContext.commitContext();
      // Clearing the reference after the commit keeps the finally block from rolling back
      // committed work. If performDocstoreAction or the commit throws, the reference is still set
      // and the context is rolled back.
      l_adminContext = null;
      l_dbcon = null;
    }
    finally
    {
      if ((l_adminContext != null))
      {
        l_adminContext.rollbackContext();
        l_adminContext = null;
      }
    }

  }

  protected void logError(String p_strLoc, String p_strMsg)
  {
    XSSLog.log(13, getName() + "-" + p_strLoc, p_strMsg);
  }

  protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
  {
    XSSLog.logException(13, getName() + "-" + p_strLoc, p_strMsg, p_e);
  }

  protected void logInfo(String p_strLoc, String p_strMsg)
  {
    // Info and trace output are written only when the matching XSSLog flag is on.
    if (XSSLog.m_bInfo)
      XSSLog.log(12, getName() + "-" + p_strLoc, p_strMsg);
  }

  protected void logTrace(String p_strLoc, String p_strMsg)
  {
    if (XSSLog.m_bStorageTrace)
      XSSLog.log(11, getName() + "-" + p_strLoc, p_strMsg);
  }


  protected ProcessDocstoreThread(String p_name)
  {
    super(p_name);
  }


  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/ProcessDocstoreThread.java#26 $");
  }
}
