/*
 * Collects session idle timeouts in a static in-memory Hashtable through updateIdleTimeout, and
 * each time performAction runs, flushes them to the base database and deletes expired sessions and
 * nonces. performAction first takes the T_SESS_TIMEOUT exclusive lock from ThreadManager, so only
 * the holder does the work. checkExpiredSessions swaps the shared cache for an empty one under its
 * lock, writes the swapped entries as one batch update, and puts back any entries that were not
 * committed. It also reloads the directory service cache after a set number of runs when an LDAP
 * type is configured.
 */
package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.sql.SessionManagerBaseSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.storageServer.threadconfig.ThreadConfigurationImpl;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Periodically writes cached session idle timeouts to the database and
 * removes expired sessions and nonces.
 */
public class SessionTimeoutCacheThread extends PeriodicDaemonThread
{
    static
    {
       ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/SessionTimeoutCacheThread.java#41 $");
    }

    /**
     * m_singleton is the last static field initialized, so a call made during class initialization
     * before that assignment finds null and gets this exception.
     */
    public static SessionTimeoutCacheThread getInstance()
    {
       if (m_singleton == null)
          throw new NullPointerException("probable circular dependency");
       return m_singleton;
    }

    /*
     * update the SessionTimeout cache with p_expires.
     */
    public static void updateIdleTimeout( String p_sessionID, long p_expires ) 
    {
       // Null session IDs are dropped because a Hashtable cannot hold a null key.
       if( p_sessionID == null )
       {
          return;
       }

       // A later call for the same session replaces the earlier value, so only the latest expiry
       // is flushed.
       synchronized (m_timeoutCache)
       {
          m_timeoutCache.put( p_sessionID, p_expires );
       }

       // Calls getInstance, so this throws if used before the singleton exists.
       getInstance().logTrace( "SessionTimeoutCacheThread:70", "Session " + p_sessionID + " idle timeout set to " + SessionTimeoutCacheThread.format(p_expires ) );
    }

    protected long getInitialPeriodicRunIntervalMillis()
    {
       // Returns the configured T_SESS_TIMEOUT interval, the same value reloadOtherCaches divides
       // into one hour.
       return ThreadConfigurationImpl.getInstance().getConfiguredThreadRunInterval("T_SESS_TIMEOUT"); 
    }

    protected void logError( String p_strLoc, String p_strMsg )
    {
       XSSLog.log(28, 
                               p_strLoc, 
                               p_strMsg	);
    }
    
    protected void logError( String p_strLoc, String p_strMsg, Throwable p_e )
    {
       XSSLog.logException(28, 
                                     p_strLoc, 
                                     p_strMsg, p_e );
    }
    
    protected void logInfo( String p_strLoc, String p_strMsg )
    {
       // Writes only when the XSSLog info flag is set; logTrace below likewise depends on the
       // session trace flag.
       if (XSSLog.m_bInfo)
       {
          XSSLog.log(27, 
                       p_strLoc, 
                       p_strMsg );
       }
    }

    protected void logTrace( String p_strLoc, String p_strMsg )
    {
       if (XSSLog.m_bBridelinSessionTrace)
       {
          XSSLog.log(26, 
                       p_strLoc, 
                       p_strMsg );
       }
    }

    protected void performAction()
    {
       Context l_adminContext = null; 
       
       try
       {
          try
          {
             //take the exclusive lock to ensure another node is not doing this too 
             l_adminContext = ThreadManager.getInstance().getExclusiveLock("T_SESS_TIMEOUT", null, this); 
             
             // A null context means the lock was not granted, so this run does nothing.
             if( l_adminContext != null )
             {
                checkExpiredSessions();
                deleteExpiredNonces();	  
             }
          }
          finally
          {
             // The lock context is always rolled back here, whether or not the work succeeded;
             // each task commits on its own database connection.
             if (l_adminContext != null)
             {
                l_adminContext.rollbackContext();
             }
          }
       }
       catch( SQLException l_se )
       {
          // Failures are logged and swallowed, so performAction never throws.
          XSSLog.logException( 34, "SessionTimeoutCacheThread:112", l_se );
       }
       catch( com.bridelin.common.InternalException l_sse )
       {
          XSSLog.logException( 34, "SessionTimeoutCacheThread:114", l_sse );
       }
       catch (Exception l_e) 
       {
          XSSLog.logException( 28, "SessionTimeoutCacheThread:116", l_e );
       }
    }

    private SessionTimeoutCacheThread( String p_threadName )
    {
       super( p_threadName );
    }

    /**
     * Uses the default pattern and locale, building a new formatter on each call.
     */
    private static String format( long p_long )
    {
       SimpleDateFormat  l_formatter = new SimpleDateFormat();
       return l_formatter.format( new Date( p_long ) );
    }

    private void reloadOtherCaches() 
    {
       //check to see if a directory server is being used, and if so refresh the cache
       
       //don't need to do anything if the type is NONE
       if (Parameters.getLdapType() != 0  )
       {
          //for all option types other than NONE, refresh the cache every hour
          m_noofTimesBetweenReloadingDirSvcUtil++;
          // Example: with a 300000 ms run interval the limit is 3600000 / 300000 = 12, so the
          // cache reloads on every 12th run; an interval above one hour gives 0 and reloads on
          // every run.
          if (m_noofTimesBetweenReloadingDirSvcUtil >= DIR_SVC_UTIL_SLEEP_TIME / ThreadConfigurationImpl.getInstance().getConfiguredThreadRunInterval("T_SESS_TIMEOUT"))
          {
             logTrace( "SessionTimeoutCacheThread:136", "Reloading the DirectoryServiceUtil's cache" );
             DirectoryServiceUtil.reload(); 
             m_noofTimesBetweenReloadingDirSvcUtil = 0;
          }
       }
    }

    private void checkExpiredSessions() throws SQLException, BridelinException 
    {
       //clone the cache and work on the clone
       //so that nothing gets put on the real cache
       //during the interactive write to the database

       //the processing flow:
       //a. make a copy of the timeoutcache
       //b. update database with copy of cache
       //c. remove sessions that have expired
       //d. reload the directory service cache when due
       
       JDBCConnection l_dbcon = null;
       PreparedStatement l_stmt = null;
       Hashtable<String, Long> l_timeoutCacheCopy = null;
       
       try
       {
          
          synchronized (m_timeoutCache)
          {
             // The old table becomes this run's private copy and new updates go into a fresh
             // table, so the lock is held only for the swap, not during database work.
             l_timeoutCacheCopy = m_timeoutCache;
             m_timeoutCache = new Hashtable<String, Long>( INITIAL_CACHE_SIZE );
          }
  
          l_dbcon = JDBCConnectionPool.borrowBaseConnection();
          SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup( m_sqlForClass );
   
          // With nothing cached, the update batch is skipped but expired sessions are still
          // removed.
          if( l_timeoutCacheCopy != null && l_timeoutCacheCopy.size() > 0 ) 
          {
             l_stmt = l_sessionFactorySql.getUpdateIdleTimeoutStatement(l_dbcon);
           
             Enumeration<String> l_timeouts = l_timeoutCacheCopy.keys();
             // Stops adding to the batch once isRunning() is false; entries already batched are
             // still executed.
             while ( l_timeouts.hasMoreElements() && isRunning() )
             {
                String l_sessionID = l_timeouts.nextElement();
                long l_expires = l_timeoutCacheCopy.get( l_sessionID ).longValue();
   
                // An expiry of -1 is not written.
                if( l_sessionID != null && l_expires != -1 )
                {
                   l_sessionFactorySql.batchUpdateIdleTimeout(l_stmt, l_expires, l_sessionID);
                   logTrace( "SessionTimeoutCacheThread:91", 
                               "Stored expiration " + format( l_expires ) + " for session " + l_sessionID + " in database.");
                }
             }
             // All cached timeouts reach the database in one batch execution.
             l_stmt.executeBatch();
             l_stmt.close();
             l_stmt = null;
          }
          
          /*
           * iteratively remove all expired sessions
           */
          Timestamp l_rightNow = ServletUtil.getGMT();
          
          l_stmt = l_dbcon.prepareStatement( l_sessionFactorySql.getRemoveExpiredSessionStatement() );
          // The removal statement takes the current GMT time twice, as milliseconds and as a
          // Timestamp.
          l_stmt.setLong(1, l_rightNow.getTime());
          l_stmt.setTimestamp( 2, l_rightNow );

          // The statement is run again until an execution removes no rows or the thread stops
          // running.
          while( l_stmt.executeUpdate() > 0 && isRunning() ) 
          {
             //Delete committed so that other transactions do not 
             //block on large row level locks if we happen to be running long
             l_dbcon.commit();
          }
          l_stmt.close();
          l_stmt = null;
          
          l_dbcon.commit();
          // Cleared only after the commit, so the finally block restores the copy whenever an
          // earlier step failed.
          l_timeoutCacheCopy = null;
          JDBCConnectionPool.returnConnection( l_dbcon );
          l_dbcon = null;

          // Runs only after a successful pass, since an exception above skips it.
          reloadOtherCaches();
       }
       finally
       {
          //put back timeouts that were not committed, keeping any newer values
          if (l_timeoutCacheCopy != null)
          {
             synchronized (m_timeoutCache)
             {
                Enumeration<String> l_keys = l_timeoutCacheCopy.keys();
                while (l_keys.hasMoreElements())
                {
                   String l_key = l_keys.nextElement();
                   // Entries written since the swap are newer, so a restored value never
                   // overwrites one.
                   if (!m_timeoutCache.containsKey(l_key))
                      m_timeoutCache.put(l_key, l_timeoutCacheCopy.get(l_key));
                }
             }
          }

          //if we're here with something in l_stmt then chances are
          //we are responding to an exception
          if (l_stmt != null)
          {
             l_stmt.close();
             l_stmt = null;
          }
          
          if( l_dbcon != null )
          {
             // Still held only on failure; rollback drops the uncommitted batch, whose entries
             // were put back above.
             l_dbcon.rollback();
             JDBCConnectionPool.returnConnection( l_dbcon );
          }
       }
    }

    private void deleteExpiredNonces() throws SQLException, BridelinException
    {
       JDBCConnection l_dbcon = null;

       try
       {
          // Uses its own connection and commit, separate from checkExpiredSessions.
          l_dbcon = JDBCConnectionPool.borrowBaseConnection();
          SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup(m_sqlForClass);
          l_sessionFactorySql.deleteExpiredNonces(l_dbcon);
          l_dbcon.commit();
          JDBCConnectionPool.returnConnection(l_dbcon);
          l_dbcon = null;
       }
       finally
        {
           // Set only if the delete or the commit failed; the connection is rolled back before it
           // is returned.
           if (l_dbcon != null)
           {
              l_dbcon.rollback();
              JDBCConnectionPool.returnConnection(l_dbcon);
           }
        }
    }

    private static final int INITIAL_CACHE_SIZE = 20;
    /**
     * Shared between threads calling updateIdleTimeout and this thread; the reference is replaced
     * on each flush, so code must read the field afresh rather than keep it.
     */
    private static Hashtable<String, Long> m_timeoutCache = new Hashtable<String, Long>( INITIAL_CACHE_SIZE );
    private static final int MINUTES = 60000;
    /**
     * One hour in milliseconds: 60 * 60000 = 3600000.
     */
    private static final int DIR_SVC_UTIL_SLEEP_TIME = 60 * MINUTES;
    /**
     * Counts runs since the last directory service reload; changed only in reloadOtherCaches.
     */
    private static int m_noofTimesBetweenReloadingDirSvcUtil = 0;
    /**
     * Class name used to look up the SessionManagerBaseSql helper for the connection's database.
     */
    private static String m_sqlForClass = "com.bridelin.security.api.SessionManagerBase";

    private static SessionTimeoutCacheThread m_singleton = new SessionTimeoutCacheThread("SessionTimeoutCacheThread");
}
