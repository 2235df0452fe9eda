package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.fileSystem.sql.DirectorySizeManagerThreadSql;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.threadconfig.ThreadConfigurationImpl;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.util.ProcessDocstoreThread;
import com.bridelin.util.XSSLog;
import com.bridelin.util.trackers.DirectorySizeThreadTracker;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class DirectorySizeManagerThread extends ProcessDocstoreThread
{

   /** Scheduling tolerance passed to the thread manager. */
   private static final long TOLERANCE = 2 * 60 * 1000;

   /** If this much of time passed since last run, execution is forced */
   private static final long FORCE_RUN_AFTER = 10 * 60 * 1000;
   
   /**
    * Example: 3 h = 3*60*60*1000 = 10,800,000 ms. The long cast keeps the product from being
    * computed in int arithmetic.
    */
   private static final int TIMEOUT_HOURS = 3; // updates that weren't processed in this amount of hours or more will be deleted

   private static final long SECONDS_30 = 1000*30;

   /**
    * Because this single field is shared, starting any docstore moves the stop time for every
    * docstore.
    */
   private long m_stopTime = System.currentTimeMillis(); //shared by all docstores, not kept per docstore

   private static final String m_className = "com.bridelin.fileSystem.DirectorySizeManagerThread";

   /**
    * Holds the timestamps of the last processing attempt for each docstore.
    * For each docstore ID it holds the time when a processing was last attempted.
    * If no processing was attempted so far, the hash does not contain the corresponding docstore's ID.
    */ 
   Map<String, Long> m_docstoreLastRunMap = new HashMap<String, Long>();

   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/DirectorySizeManagerThread.java#46 $");
   }

   private static DirectorySizeManagerThread m_singleton = null;

   public static DirectorySizeManagerThread getInstance()
   {
      // The instance is created in a static block, so it is null only while class initialisation
      // is still running, as in a circular dependency.
      if (m_singleton==null)
      {
         throw new NullPointerException("probable circular dependency");
      }
      else
         return m_singleton;
   }

   static
   {
      m_singleton = new DirectorySizeManagerThread();
   }
   
   @Override
   public boolean isRunning()
   {
      long l_now = System.currentTimeMillis();
      // Reports not running once the 90% budget set in adjustStopTime has passed, which lets long
      // work stop before the next scheduled run.
      return super.isRunning() && l_now < m_stopTime;
   }

   protected DirectorySizeManagerThread(String p_threadName)
   {
      super(p_threadName);
   }

   private DirectorySizeManagerThread()
   {
      super("DirectorySizeManagerThread");
   }
   
   /**
    * Each docstore gets its turn in this method
    */
   @Override
   protected void performDocstoreAction(JDBCConnection p_dbcon, JDBCConnectionPool p_pool, long p_threadStartTime)
   {
      XSSLog.registerThreadForLogging("xyDirSizeMng");
      long l_startTime = System.currentTimeMillis();
      
      adjustStopTime(l_startTime);
      
      Context l_adminContext = null;

      
      try
      {
         try
         {
            long l_lastRunOnThisDocstore = 0;
            //Get time of last run on this docstore:
            if(m_docstoreLastRunMap.get(p_pool.getPoolID())!=null)
            {
               l_lastRunOnThisDocstore = m_docstoreLastRunMap.get(p_pool.getPoolID());
            }
            else
            {
               //I have never ran on this docstore before, set last run on it to now:
               l_lastRunOnThisDocstore = System.currentTimeMillis();
               m_docstoreLastRunMap.put(p_pool.getPoolID(), l_lastRunOnThisDocstore);
            }
            
            //Check if there is some work for this docstore
            //and also check if it was forced to run after ForceRunAfter time
            if(isNewWorkPending(p_dbcon)==false)
            {
               // With no pending work, the docstore is still processed once 10 minutes (600,000
               // ms) have passed since its last recorded run.
               if((System.currentTimeMillis() - l_lastRunOnThisDocstore)<FORCE_RUN_AFTER)
               {
                  //SKIP processing on this docstore, nothing to do here:
                  return;
               }
            }
            
            //Save the time since I am actually processing this docstore:
            m_docstoreLastRunMap.remove(p_pool.getPoolID());
            m_docstoreLastRunMap.put(p_pool.getPoolID(), System.currentTimeMillis());
            
            if(XSSLog.m_bFileSysEntryTrace)
             XSSLog.log(17,"DirectorySizeManagerThread:93","Starting processing of one docstore. Pool ID: " + p_pool.getPoolID());
            
            // Returns null when the thread manager does not schedule this run now. In that case
            // nothing is processed and no context is opened.
            l_adminContext = ThreadManager.getInstance().noteThreadRunIfSchedulableForNow("T_DIRSIZE_MGR", p_pool.getPoolID(), TOLERANCE,true,this);
            if (l_adminContext!=null)
            {
               try
               {
                  // Expired requests are removed before committed ones are applied. Each step logs
                  // its own failure, so one failing does not block the other.
                  removeTimedOutRequests(p_dbcon);
               }
               catch (InternalException l_ie)
               {
                  logError("DirectorySizeManagerThread:83", "Error removing Timed Out Quota Requests", l_ie);
               }

               long l_rowsCorrected=0;
               try
               {
                  l_rowsCorrected = applyCommittedRequests(p_dbcon);
               }
               catch (InternalException l_ie)
               {
                  logError("DirectorySizeManagerThread:88", "Error moving commited requests", l_ie);
               }
               
               trackThreadInformation(l_rowsCorrected, l_startTime, p_dbcon);
               
               // Setting the context to null after the commit keeps the finally block from rolling
               // back work that was already committed.
               l_adminContext.commitContext();
               l_adminContext=null;
            }

            if(XSSLog.m_bFileSysEntryTrace)
             XSSLog.log(17,"DirectorySizeManagerThread:117","Processing of one docstore finished. Pool ID: " + p_pool.getPoolID());
         }
         finally
         {
            // Any path that leaves the block with an open context, including an exception, rolls
            // that context back.
            if (l_adminContext!=null) {l_adminContext.rollbackContext();} 
         }
      }
      catch (BridelinException l_ex)
      {
         XSSLog.logException(0, "DirectorySizeManagerThread:100", l_ex);
      }
   }
   
   @Override
   protected long getInitialPeriodicRunIntervalMillis()
   {
      //Takes value directly from ThreadConfiguration:
      return ThreadConfigurationImpl.getInstance().getConfiguredThreadRunInterval("T_DIRSIZE_MGR");
   }
   
   private boolean isNewWorkPending(JDBCConnection p_dbCon) throws InternalException
   {
    DirectorySizeManagerThreadSql l_directorySizeManagerThreadSql = (DirectorySizeManagerThreadSql)p_dbCon.sqlClassLookup(m_className);
    long l_time = System.currentTimeMillis() - ((long)TIMEOUT_HOURS*60*60*1000);
    Timestamp l_expiration = new Timestamp(l_time);
    return l_directorySizeManagerThreadSql.isNewWorkPending(p_dbCon, l_expiration);
   }

   private long applyCommittedRequests(JDBCConnection p_dbCon) throws InternalException
   {
      DirectorySizeManagerThreadSql l_directorySizeManagerThreadSql = (DirectorySizeManagerThreadSql)p_dbCon.sqlClassLookup(m_className);
      return l_directorySizeManagerThreadSql.applyCommitted(p_dbCon, this); 
   }

   private void removeTimedOutRequests(JDBCConnection p_dbCon) throws InternalException
   {
      long l_time = System.currentTimeMillis() - ((long)TIMEOUT_HOURS*60*60*1000);
      Timestamp l_expiration = new Timestamp(l_time);

      DirectorySizeManagerThreadSql l_directorySizeManagerThreadSql = (DirectorySizeManagerThreadSql)p_dbCon.sqlClassLookup(m_className);
      
      try 
      {
         l_directorySizeManagerThreadSql.removeExpired(p_dbCon, l_expiration);
         p_dbCon.commit();
      }
      catch (SQLException l_se)
      {
         // A failure during rollback is ignored so that the original SQLException is the one
         // reported.
         try {p_dbCon.rollback();} catch (SQLException l_se2) {}
         throw new InternalException("removeTimedOutRequests:DirSizeMgrThrd:122", l_se);
      }
   }
   
   private synchronized void adjustStopTime(long p_startTime)
   {
      /*Stop all execution at roughly 90% of the time scheduled for 
      executing so there is some buffer space before the next run*/
      
      //Takes value directly from ThreadConfiguration:
      long l_runInterval = ThreadConfigurationImpl.getInstance().getConfiguredThreadRunInterval("T_DIRSIZE_MGR");
      // Example: a 600,000 ms interval gives a run duration of 540,000 ms.
      long l_runDuration = (l_runInterval*90)/100;
      
      //now I know the stop time:
      m_stopTime = p_startTime + l_runDuration; 
   }
   
	private void trackThreadInformation(long p_rowsCorrected, long p_startTime, JDBCConnection p_dbCon) throws BridelinException
	{
		long l_now = System.currentTimeMillis();
		long l_runTime = l_now - p_startTime;
		// This is the gap between the end of the previous run and the start of this one, on
		// whichever docstore that run was.
		long l_sleepTimeFromLastRun = l_now - m_lastEndTime - l_runTime;
		
		
		long l_offsetRows = -1;
		long l_committedRows = -1;
		// Table sizes are queried only for runs of 30 s or more. Otherwise -1 is passed on to the
		// tracker to mean not measured.
		if(l_runTime >= SECONDS_30)
		{
			l_offsetRows = getSizeOffsetTableSize(p_dbCon);
			l_committedRows = getSizeOffsetCommittedTableSize(p_dbCon);
		}
		
	
		DirectorySizeThreadTracker.getInstance().trackThread(p_rowsCorrected, l_offsetRows, l_committedRows, l_runTime, l_sleepTimeFromLastRun);		

		m_lastEndTime = l_now;
	}
	
	private long getSizeOffsetTableSize(JDBCConnection p_dbCon) throws InternalException
	{
		DirectorySizeManagerThreadSql l_directorySizeManagerThreadSql = (DirectorySizeManagerThreadSql) p_dbCon.sqlClassLookup(m_className);
		return l_directorySizeManagerThreadSql.getOffsetTableSize(p_dbCon);
	}
	
	private long getSizeOffsetCommittedTableSize(JDBCConnection p_dbCon) throws InternalException
   {
		DirectorySizeManagerThreadSql l_directorySizeManagerThreadSql = (DirectorySizeManagerThreadSql) p_dbCon.sqlClassLookup(m_className);
		return l_directorySizeManagerThreadSql.getOffsetCommittedTableSize(p_dbCon);
   }
	

	private long m_lastEndTime = System.currentTimeMillis();
}
