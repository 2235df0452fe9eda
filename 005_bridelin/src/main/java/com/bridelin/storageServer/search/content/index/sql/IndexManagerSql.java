/*
 * Maps slice and preparation status enums to the integer codes stored in XY_INDEX_SLICE and back,
 * and runs the query that reads every slice row. The static converters are shared:
 * IndexOperationBaseSql calls the enum-to-code ones when writing STATUS and PREPARATION_STATUS,
 * and the code-to-enum ones are their inverses.
 */
package com.bridelin.storageServer.search.content.index.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.api.search.IndexSlice.PreparationStatus;
import com.bridelin.storageServer.api.search.IndexSlice.SliceStatus;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This contains methods used by multiple classes. 
 *
 */
public class IndexManagerSql
{
   static
   {
       ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/sql/IndexManagerSql.java#2 $");
   }
   
   /**
    * PRODUCTION is 0 and PREPARATION 1; any other constant gives -1, which getSliceStatusFromInt
    * does not map back. A null argument makes the switch throw NullPointerException.
    */
   public static int getSliceStatusCode(SliceStatus p_status)
   {
      switch(p_status)
      {
         case PRODUCTION: return 0;
         case PREPARATION: return 1;
         default: return -1;
      }
   }
   
   /**
    * Inverse of getSliceStatusCode: 0 and 1 give an enum, every other code, including -1, gives
    * null, so callers must handle a null result.
    */
   public static SliceStatus getSliceStatusFromInt(int p_code)
   {
      switch(p_code)
      {
         case 0: return SliceStatus.PRODUCTION;
         
         case 1 : return SliceStatus.PREPARATION;
         
         default: return null;
      }
   }

   /**
    * Codes are 0, 1 and 2 for PREPARED, NOT_PREPARED and NOT_APPLICABLE; the same -1 and
    * null-argument rules as getSliceStatusCode apply.
    */
   public static int getPreparationStatusCode(PreparationStatus p_status)
   {
      switch(p_status)
      {
         case PREPARED: return 0;
         case NOT_PREPARED: return 1;
         case NOT_APPLICABLE: return 2;
         
         default: return -1;
      }
   }
   
   public static PreparationStatus getPreparationStatusFromInt(int p_code)
   {
      switch(p_code)
      {
         case 0: return PreparationStatus.PREPARED;
         
         case 1 : return PreparationStatus.NOT_PREPARED;
         
         case 2: return PreparationStatus.NOT_APPLICABLE;
         
         default: return null;
      }
   }

   public JDBCResultSetWrapper loadAllIndexSlices(JDBCConnection p_dbcon) throws InternalException
   {
      PreparedStatement l_stmt = null;
      ResultSet l_rset = null;
      
      try
      {
         l_stmt = p_dbcon.prepareStatement(SELECT_ALL_INDEXES);
         l_rset = l_stmt.executeQuery();
         
         // On success the statement and result set stay open and are handed together to
         // getJDBCResultSetWrapper; this method does not close them.
         return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
      }
      catch(SQLException l_sqe)
      {
         // On failure both are closed before rethrowing; errors while closing are ignored so the
         // original SQLException is the cause that gets reported.
         try
         {
            if(l_rset != null)
            {
               l_rset.close();
            }
            if(l_stmt != null)
            {
               l_stmt.close();
            }
         }
         catch(SQLException l_sqe2)
         {}
         
         throw new InternalException("IndexManagerSql:62", l_sqe);
      }
   }
   
   // SQL String constants
   private static final String SELECT_ALL_INDEXES = " SELECT SLICE_ID, NAME, LOCATION, IS_DEFAULT, " 
                                                   + " STATUS, MERGE_FACTOR, TERM_INFO_DIVISOR"
                                                   + " FROM XY_INDEX_SLICE ";

}
