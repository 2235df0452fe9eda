/*
 * Rebuilds user match info rows by paging through user lookup alias rows, first from the base
 * database and then from each loaded document store pool. Each row's principal is resolved through
 * the principal manager for its implementation ID. The match value is the user's ID or email
 * address, chosen by the configured match type, and new rows are written and committed through the
 * base connection in batches. A run happens only when MultipleAppServerProgram grants an admin
 * context; at the end the principal cache is cleared and the context committed, and run catches
 * and logs every exception.
 */
package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.MultipleAppServerProgram;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.sql.PrincipalIDCacheSql;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

import java.sql.SQLException;

/**
 * Rebuilds the user match info records from the user lookup alias records
 * of the base and document store databases.
 */
public class ReseedUserMatchInfoDataThread extends Thread 
{

   /**
    * Program name passed to MultipleAppServerProgram.isAllowedToRun to decide whether this run may
    * go ahead.
    */
   private static final String PROGRAM_NAME = "XY_RESEED_USER_MATCH_INFO_DATA";
   
   static
   {
      // Registers this class's version string with ClassVersionCache when the class is loaded.
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/ReseedUserMatchInfoDataThread.java#11 $");
   }

   /**
    * Returns a new, unstarted thread on every call rather than a shared instance, so the caller
    * must start it.
    */
   public static synchronized ReseedUserMatchInfoDataThread getInstance()
   { 
      return new ReseedUserMatchInfoDataThread(THREAD_NAME); 
   }     

   public void run()
   {
      try
      {
          // Both connections and the result set are declared outside the inner try so the finally
          // block can release whatever is still held when an error interrupts the run.
          JDBCConnection l_bDBCon = null;
          JDBCConnection l_dsDBCon = null;
          JDBCResultSetWrapper l_rset = null;

          Context l_adminContext = null; 

         try
         {
            l_adminContext = MultipleAppServerProgram.isAllowedToRun(PROGRAM_NAME, 0L, true, null);

            //if we get back a null context object, then we're not allowed to run the program so return 
            if (l_adminContext == null)
               return;

            //this thread will only run against base and document store dbs, not application stores
            l_bDBCon = JDBCConnectionPool.borrowBaseConnection();
            // m_sqlForClass names PrincipalIDCache, so the lookup yields that class's SQL helper
            // for this connection's database.
            PrincipalIDCacheSql l_bSql = (PrincipalIDCacheSql)l_bDBCon.sqlClassLookup(m_sqlForClass);

            // Read once per run, so every row in this run uses the same match type.
            final int l_currentMatchTypeValue = Parameters.getUserIdentityMatchType();
            
            //clean up stale records
            l_bSql.deleteStaleUserMatchRecords(l_bDBCon);
            // The stale-row deletion is committed on its own before any new rows are created, so
            // it stays even if the reseed later fails.
            l_bDBCon.commit();
            
            // Paging cursor: the first query is passed 5, and each later query is passed the
            // column-1 value of the last row read.
            int l_currentMaxInternalID = 5;
            // Counts every alias row read in the current page, including rows that produce no
            // match record; a page of zero rows ends the loop.
            int l_aliasRecordsProcessedInBatch = 0;
            // Counts match records created since the last commit, not rows read.
            int l_commitBatchRecordsProcessed = 0;
            boolean l_continue = true;

            //process base connection user lookup alias records
            l_rset =  l_bSql.getLookupAliasRecordsToProcess(l_bDBCon, l_currentMaxInternalID);
            
            while (l_continue)
            {
               while (l_rset.next())
               {
                  // Updated on every row so the next page query starts from the last ID seen.
                  l_currentMaxInternalID = l_rset.getInt(1);
                  final String l_principalID = l_rset.getString(2);
                  final int l_implID = l_rset.getInt(3);
                  
                  // Each alias row names its principal and the implementation ID whose principal
                  // manager can find that user.
                  PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_implID);

                  UserBase l_user = l_instance.findUser(l_principalID);

                  // Rows whose user is not found are skipped but still counted toward the page, so
                  // paging goes on.
                  if (l_user != null)
                  {
                     String l_matchValue = null;
                     
                     // With any match type other than user ID or email, the value stays null and
                     // no record is created.
                     if (l_currentMatchTypeValue == Parameters.USER_IDENTITY_MATCH_TYPE_USERID_MATCH)
                         l_matchValue = l_user.getID();
                     else if(l_currentMatchTypeValue == Parameters.USER_IDENTITY_MATCH_TYPE_EMAIL_MATCH)
                         l_matchValue = l_user.getEmailAddress();
                     
                     // Null or empty values, such as a user with no email address under email
                     // matching, produce no record.
                     if (l_matchValue != null && !l_matchValue.equals(""))
                     {
                        //create UserMatchInfo object
                        PrincipalIDCache.createUserMatchInfo(l_principalID, l_implID, l_currentMatchTypeValue, l_matchValue, l_bDBCon);
                        l_commitBatchRecordsProcessed++;
                     }
                  }
                  
                  // Example: with a batch size of 200, creating 450 records commits after the
                  // 200th and 400th, and the last 50 are committed after the paging loop ends.
                  if (l_commitBatchRecordsProcessed >= USER_MATCH_BATCH_SIZE) 
                  {
                     l_bDBCon.commit();
                     l_commitBatchRecordsProcessed = 0;
                  }     

                  l_aliasRecordsProcessedInBatch++;
               }
               
                  //close the resultset
                  l_rset.close();
                  l_rset = null;

               // A page with no rows means the previous page was the last; otherwise the next page
               // is requested from the last ID read.
               if (l_aliasRecordsProcessedInBatch == 0)
                  l_continue = false;
               else
                  l_rset =  l_bSql.getLookupAliasRecordsToProcess(l_bDBCon, l_currentMaxInternalID);

               l_aliasRecordsProcessedInBatch = 0;
            }

            //final cleanup of resultset
            if (l_rset != null)
            {
               l_rset.close();
               l_rset = null;
            }

            //commit the final batch
            l_bDBCon.commit();
            
            //process all connections to document store records
            JDBCConnectionPool[] l_pools = JDBCConnectionPool.getLoadedConnectionPools("DOCUMENT_STORE");
            // Each loaded document store pool is paged the same way, with the cursor and counters
            // reset for each pool.
            for (JDBCConnectionPool l_pool: l_pools)
            {               
               l_dsDBCon = JDBCConnectionPool.borrowConnection(l_pool.getPoolID());
               PrincipalIDCacheSql l_dsSql = (PrincipalIDCacheSql)l_dsDBCon.sqlClassLookup(m_sqlForClass);

               l_currentMaxInternalID = 5;
               l_aliasRecordsProcessedInBatch = 0;
               l_commitBatchRecordsProcessed = 0;
               l_continue = true;

               // Alias rows are read through the document store connection, while the match
               // records below are written and committed through the base connection.
               l_rset =  l_dsSql.getLookupAliasRecordsToProcess(l_dsDBCon, l_currentMaxInternalID);
               
               while (l_continue)
               {
                  while (l_rset.next())
                  {
                     l_currentMaxInternalID = l_rset.getInt(1);
                     final String l_principalID = l_rset.getString(2);
                     final int l_implID = l_rset.getInt(3);
                     
                     PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_implID);

                     UserBase l_user = l_instance.findUser(l_principalID);

                     if (l_user != null)
                     {
                        String l_matchValue = null;
                        
                        if (l_currentMatchTypeValue == Parameters.USER_IDENTITY_MATCH_TYPE_USERID_MATCH)
                            l_matchValue = l_user.getID();
                        else if(l_currentMatchTypeValue == Parameters.USER_IDENTITY_MATCH_TYPE_EMAIL_MATCH)
                            l_matchValue = l_user.getEmailAddress();
                        
                        if (l_matchValue != null && !l_matchValue.equals(""))
                        {
                            //create UserMatchInfo object
                            int l_userMatchID = SequenceGenerator.getNextval("xy_user_match_info");
                            // Unlike the base pass, the record ID is taken from the
                            // xy_user_match_info sequence and the row is inserted directly through
                            // the base SQL helper.
                            l_bSql.createUserMatchInfo(l_bDBCon, l_userMatchID, l_principalID, l_implID, l_currentMatchTypeValue, l_matchValue);
                            l_commitBatchRecordsProcessed++;
                        
                        }
                     }
                     
                     if (l_commitBatchRecordsProcessed >= USER_MATCH_BATCH_SIZE) 
                     {
                        // Commits go to the base connection because that is where the match
                        // records are written.
                        l_bDBCon.commit();
                        l_commitBatchRecordsProcessed = 0;
                     }     

                     l_aliasRecordsProcessedInBatch++;
                  }
                  
                  //close the resultset
                  l_rset.close();
                  l_rset = null;

                  if (l_aliasRecordsProcessedInBatch == 0)
                     l_continue = false;
                  else
                     l_rset =  l_dsSql.getLookupAliasRecordsToProcess(l_dsDBCon, l_currentMaxInternalID);

                  l_aliasRecordsProcessedInBatch = 0;
               }

               //final cleanup of resultset
               if (l_rset != null)
               {
                  l_rset.close();
                  l_rset = null;
               }

               //commit the final batch
               l_bDBCon.commit();
         
               //done with the DB con -- rollback and return the connection to the pool
               l_dsDBCon.rollback();
               // The document store connection only read data, so it was rolled back above;
               // clearing the reference after the return keeps the finally block from returning it
               // again.
               JDBCConnectionPool.returnConnection(l_dsDBCon);
               l_dsDBCon = null;
            }
 
            //done with the base con, return the connection
            JDBCConnectionPool.returnConnection(l_bDBCon);
            // Cleared so the finally block does not roll back and return it a second time.
            l_bDBCon = null;
            
            // Runs only after the records of every pool have been committed.
            PrincipalManager.clearPrincipalCache();
            
            // The reference is not cleared after this commit, so the finally block still calls
            // rollbackContext on it.
            l_adminContext.commitContext();
         }
         finally
         {
            // On the error path the open result set is closed first, and an InternalException from
            // close is ignored so the connections below are still released.
            if (l_rset != null)
            {
               try
               {
                  l_rset.close();
                  l_rset = null;
               }
               catch (InternalException l_ie) {}
            }

            // Non-null only when an error left the connection borrowed; match records created
            // since the last batch commit are rolled back.
            if (l_bDBCon != null)
            {
               l_bDBCon.rollback();
               JDBCConnectionPool.returnConnection(l_bDBCon);
            }            

            if (l_dsDBCon != null)
            {
               l_dsDBCon.rollback();
               JDBCConnectionPool.returnConnection(l_dsDBCon);
            }
            
            if (l_adminContext != null)
               l_adminContext.rollbackContext();
         }

      }
      catch( SQLException l_se )
      {
         // Errors are logged and not rethrown, so run ends quietly on any failure.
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

   /**
    * The logging helpers write through XSSLog; logInfo and logTrace write only when their XSSLog
    * flags are set.
    */
   protected void logError( String p_strLoc, String p_strMsg )
   {
      XSSLog.log(25, 
                              p_strLoc, 
                              p_strMsg	);
   }
   
   protected void logError( String p_strLoc, String p_strMsg, Throwable p_e )
   {
      XSSLog.logException(25, 
                                    p_strLoc, 
                                    p_strMsg, p_e );
   }
   
   protected void logInfo( String p_strLoc, String p_strMsg )
   {
	   if (XSSLog.m_bInfo)
	   {
		   XSSLog.log(24, 
              p_strLoc, 
              p_strMsg );

	   }
   }

   protected void logTrace( String p_strLoc, String p_strMsg )
   {
	   if (XSSLog.m_bBridelinUserTrace)
	   {
		   XSSLog.log(23, 
              p_strLoc, 
              p_strMsg );
	   }
   }
   
   /**
    * Daemon status keeps this thread from holding the JVM open if a run is still going at
    * shutdown.
    */
   private ReseedUserMatchInfoDataThread( String p_threadName )
   {
      super( p_threadName );
      setDaemon( true );
   }

   /**
    * Number of created match records per commit.
    */
   private static int USER_MATCH_BATCH_SIZE = 200;
   private static String m_sqlForClass = PrincipalIDCache.class.getName();
   private static String THREAD_NAME = "ReseedUserMatchInfoDataThread";
}
