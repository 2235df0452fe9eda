/*
 * Rewrites the name, location, merge factor, term-info divisor and default flag of one
 * XY_INDEX_SLICE row chosen by SLICE_ID, using one prepared UPDATE on the caller's connection and
 * reporting any SQLException as an InternalException.
 */
package com.bridelin.storageServer.search.content.index.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ChangeIndexParameterOperationSql
{							

   /**
    * Runs once, when the class is initialized, and hands this class's identifier string to
    * ClassVersionCache.
    */
   static
   {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/sql/ChangeIndexParameterOperationSql.java#3 $");
   }

   /**
    * p_memoryDivisor is stored in TERM_INFO_DIVISOR; if no row has SLICE_ID p_indexId the update
    * changes nothing and no error is raised, since the row count is not checked.
    */
   public void updateSliceProperties(int p_indexId, String p_name, String p_location, int p_mergeFactor, int p_memoryDivisor, boolean p_defaultFlag, JDBCConnection p_dbcon) throws InternalException
   {

      try ( PreparedStatement l_stmt = p_dbcon.prepareStatement(UPDATE_SLICE_PROPERTIES); ) {   
         l_stmt.setString(1, p_name);
         ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_location);
         l_stmt.setInt(3, p_mergeFactor);
         l_stmt.setInt(4, p_memoryDivisor);
         l_stmt.setBoolean(5, p_defaultFlag);
         l_stmt.setInt(6, p_indexId);
         l_stmt.executeUpdate();

      } catch (SQLException l_sqe) {
         throw new InternalException("IndexAdminManagerSql:235", l_sqe);
      }
   }

   // SQL String constants
   private static final String UPDATE_SLICE_PROPERTIES  = 
                                         " UPDATE XY_INDEX_SLICE" 
                                         + " SET"
                                         + " NAME = ?,"
                                         + " LOCATION = ?, "
                                         + " MERGE_FACTOR = ?,"
                                         + " TERM_INFO_DIVISOR = ?, "
                                         + " IS_DEFAULT = ?"
                                         + " WHERE SLICE_ID = ? ";
}
