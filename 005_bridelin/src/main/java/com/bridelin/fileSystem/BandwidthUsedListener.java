/*
 * Records bandwidth use for file-system events in the database of the document store that holds
 * the file's top-level directory. fileSystemBandwidth works out a byte amount for the event's
 * phase, checks the configured limit mode against the read or write direction, finds the top-level
 * directory, and then passes the figures to the SQL helper looked up on that store's connection. A
 * single shared instance is created when the class loads and is obtained through getInstance.
 * Storage errors are logged, and the caller's context is rolled back instead of the error
 * propagating.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.sql.BandwidthUsedListenerSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemBandwidthEvent;
import com.bridelin.storageServer.api.FileSystemBandwidthListener;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

public class BandwidthUsedListener
  implements FileSystemBandwidthListener
{
  /** obtain OUR instance */
  public static BandwidthUsedListener getInstance()
  {
    // m_singleton is assigned only by its static initializer, so it is null here only if this is
    // called while that class initialization is still running.
    if (m_singleton == null)
      {
        throw new NullPointerException("probable circular dependency");
      }

    return m_singleton;
  }

  public void fileSystemBandwidth(Context p_context, 
                                  FileSystemBandwidthEvent p_event)
  {
    try
      {
        String l_fileFullPath = p_event.getFullPath();
        VirtualServer l_virtualServer = p_event.getVirtualServer();
        long l_amount;

        if (p_event.isRequest())
          {
            l_amount = p_event.getRequestBytes();
          }
        else
          {
            // The response phase records actual minus requested bytes, so together with the
            // request event the total equals the actual bytes: for a request of 1000 and an actual
            // of 1200, 200 is added here; for an actual of 800, -200 is added.
            l_amount = p_event.getActualBytes() - p_event.getRequestBytes();
          }

        // no need to proceed if zero bytes requested/used (likely a 204, or empty file)
        if( l_amount != 0 ) {
          boolean l_isRead = p_event.isRead();
  
          // Any value other than 1, 2 or 3, such as 0, records nothing.
          int l_bandwidthEnabled = Parameters.getBandwidthLimitsEnabled();
          
          // 3 = all traffic, 1 = reads only, 2 = writes only
          if ( (l_bandwidthEnabled == 3) ||
               ((l_bandwidthEnabled == 1) && l_isRead) ||
               ((l_bandwidthEnabled == 2) && !l_isRead) )
            {
              JDBCConnection l_dbcon = null;
            
              // get info we need
              String l_rootDir = FileSystemUtil.getTopLevelDirectory(l_fileFullPath);
              
              // retrieve the top-level-dir if in a dbstore
              FileSystemTopLevelDirectory l_rd = 
                TopLevelDirectory.find(l_virtualServer, l_rootDir, p_context);
            
              // This exception is caught at the bottom of the method, so it is only logged and
              // never reaches the caller.
              if (l_rd == null)
                {
                  throw new StorageServerException("BandwidthUsedListener:10", p_context);
                }
                            
              try
                {
                  String l_dbName = l_rd.getDocumentStoreName();
                  // The connection is picked by the store name of the top-level directory, not of
                  // the file, so everything below that directory is recorded in one database.
                  l_dbcon = ((ContextImpl) p_context).getDBConnection(l_dbName);
                  BandwidthUsedListenerSql l_buls =
                    (BandwidthUsedListenerSql) l_dbcon.sqlClassLookup(m_className);
  
                  // Passes the current GMT time and the quota interval in hours with the amount,
                  // so the helper can place the usage in a time window.
                  l_buls.fileSystemBandwidth(l_dbcon,
                                             ServletUtil.getGMT(),
                                             Parameters.getBandwidthQuotaIntervalHours(),
                                             l_amount,
                                             ((VirtualServerImpl) l_virtualServer).getID(),
                                             l_rootDir,
                                             FileSystemUtil.getSecondLevelDirectory(l_fileFullPath),
                                             l_fileFullPath);
                }
              catch (InternalException l_ie)
                {
                  // rethrow as storage server exception
                  throw new StorageServerException("BandwidthUsedListener:20", l_ie, p_context);
                }
            } // end if bandwidth limits apply
        } // end if( l_amount != 0 )
      }
    catch (StorageServerException l_sse)
      {
        // ugh!! log it, we'll miss it
        com.bridelin.util.XSSLog.logException(0, "BandwidthUsedListener:30", 
                                            "StorageServerException", l_sse);
        
        // rollback possibly "hosed" transaction
        try
          {
            // This rolls back the whole context's transaction, not just this update; a rollback
            // failure is only logged.
            p_context.rollbackContext();
          }
        catch (BridelinException l_xe)
          {
            // still hosed?
            XSSLog.logException(0, "somewhere", "Rollback failed",
                                              l_xe);
          }
      }
  }

  /** singleton */
  private BandwidthUsedListener()
  {
  }

  static
  {
    ClassVersionCache.addClass
      ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/BandwidthUsedListener.java#25 $");
  }

  /**
   * Used as the key for sqlClassLookup, which resolves the BandwidthUsedListenerSql implementation
   * for the connection.
   */
  private static String m_className = "com.bridelin.fileSystem.BandwidthUsedListener";
  /**
   * Declared after the static block, so it is assigned last during class initialization.
   */
  private static BandwidthUsedListener m_singleton = new BandwidthUsedListener();

}
