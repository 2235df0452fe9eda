/*
 * Records in the database that one index slice has finished preparation. It writes the PREPARED
 * preparation-status code into that slice's XY_INDEX_SLICE row with a single parameterised update
 * on the caller's connection.
 */
package com.bridelin.storageServer.search.content.index.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.api.search.IndexSlice;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MarkSliceForProductionOperationSql {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/sql/MarkSliceForProductionOperationSql.java#2 $");
  }

  private static final String MARK_SLICE_PREPARED =
      " UPDATE XY_INDEX_SLICE SET PREPARATION_STATUS = ? WHERE SLICE_ID = ?";


  public void markSlicePrepared (int p_indexId, JDBCConnection p_dbcon)
      throws InternalException {
    try {
      try (PreparedStatement l_stmt = p_dbcon.prepareStatement(MARK_SLICE_PREPARED)) {
        // IndexManagerSql maps the enum to its stored integer code, so the column holds that code.
        // An id with no matching row updates nothing and raises no error.
        l_stmt.setInt(1, IndexManagerSql.getPreparationStatusCode(IndexSlice.PreparationStatus.PREPARED));
        l_stmt.setInt(2, p_indexId);
        l_stmt.executeUpdate();
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("IndexAdminManagerSql:235", l_sqe);
    }
  }
}
