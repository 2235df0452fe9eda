package com.bridelin.storageServer.search.content.index.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.api.search.IndexSlice;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IndexSliceImplSql {
	static {
		ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/sql/IndexSliceImplSql.java#2 $");
	}
	
	/**
	 * The same id is bound to both placeholders, so a root directory matches whether the slice is
	 * its production index or its preparation index.
	 */
	private static final String SELECT_TLDS_BY_INDEX =
	" SELECT XRD.ROOT_DIRECTORY_NAME, XVS.NAME FROM  " +
	"XY_ROOT_DIRECTORIES XRD JOIN XY_VIRTUAL_SERVERS XVS ON  XVS.ID = XRD.ROOT_DIRECTORY_VIRTUAL_SERVER " +
	"WHERE  XRD.PROD_INDEX_ID = ? OR XRD.PREP_INDEX_ID = ? ";
	
	private static final String COUNT_OF_INDEXES = 
	" SELECT COUNT(SLICE_ID) FROM XY_INDEX_SLICE WHERE STATUS = ? ";
	
	private static final String PREPARATION_STATUS =
	" SELECT PREPARATION_STATUS FROM XY_INDEX_SLICE WHERE SLICE_ID = ? ";
	
	/**
	 * Retrieves full index paths associated with index slice. This method work for both
	 * production and prepared slices.
	 * 
	 * @param p_indexId
	 * 		id of the slice
	 * @param p_dbcon
	 * 		database connection context
	 * @return
	 * 		result set of full index paths (first column is TLD name, second
	 * 		column is virtual server name)
	 */
	public JDBCResultSetWrapper loadIndexingPaths(
    int p_indexId,
    JDBCConnection p_dbcon)
  throws InternalException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset	 = null;

    try {
    	l_stmt = p_dbcon.prepareStatement(SELECT_TLDS_BY_INDEX);
    	l_stmt.setInt(1, p_indexId);
    	l_stmt.setInt(2, p_indexId);
    	l_rset = l_stmt.executeQuery();  
      // On success the statement and result set stay open and pass to the wrapper, so the caller
      // must close the wrapper; they are closed here only when an exception is thrown.
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    }  
    catch (SQLException l_sqe) {
      // Close failures are swallowed so that the original SQL error is the one wrapped and
      // rethrown.
      try {
      	if (l_rset != null)
      		l_rset.close();
      	
      	if (l_stmt != null)
      		l_stmt.close();
      }
      catch(SQLException l_sqe2) {
      	/* don't care if we fail to close resources */
      }      
      throw new InternalException("IndexSliceImplSql:65", l_sqe);
    }
	}
	
	/**
	 * Retrieves number of index slice with provided status.
	 * 
	 * @param p_withStatus
	 * 		status of the index
	 * @param p_dbcon
	 * 		database connection context
	 * @return 
	 * 		number of indexes
	 */
	public int getNumberOfIndexes(IndexSlice.SliceStatus p_withStatus, JDBCConnection p_dbcon)
	throws InternalException {
		int l_indexesCount = 0;
		PreparedStatement l_stmt = null;
		ResultSet l_rset	 = null;
    try {
    	l_stmt = p_dbcon.prepareStatement(COUNT_OF_INDEXES);
    	l_stmt.setInt(1, IndexManagerSql.getSliceStatusCode(p_withStatus));
    	
    	l_rset = l_stmt.executeQuery();
    	// COUNT always returns one row, so the else path only leaves the count at zero.
    	if (l_rset.next()) {
    		l_indexesCount = l_rset.getInt(1);
    	}
    	
    	// Resources are nulled after closing so the catch block does not close them a second time
    	// if a later close throws.
    	if (l_rset != null) {
    		l_rset.close();
    		l_rset = null;
    	}
    	
    	if (l_stmt != null) {
    		l_stmt.close();
    		l_stmt = null;
    	}
    }  
    catch (SQLException l_sqe) {
      try {
      	if (l_rset != null)
      		l_rset.close();
      	
      	if (l_stmt != null)
      		l_stmt.close();
      }
      catch(SQLException l_sqe2) {
      	/* don't care if we fail to close resources */
      }      
      throw new InternalException("IndexSliceImplSql:104", l_sqe);
    }
		return l_indexesCount;
	}
	
	public IndexSlice.PreparationStatus getPreparationStatus(int p_indexId, JDBCConnection p_dbcon)
	throws InternalException {
		// Returned unchanged when no slice has the given id, so a missing slice cannot be told
		// apart from one whose status is not applicable.
		IndexSlice.PreparationStatus l_status = IndexSlice.PreparationStatus.NOT_APPLICABLE;
		
    try {
      try (PreparedStatement l_stmt = p_dbcon.prepareStatement(PREPARATION_STATUS)) {
        l_stmt.setInt(1, p_indexId);
        try (ResultSet l_rset = l_stmt.executeQuery()) {
          // The null check guards against a driver returning no result set.
          if (l_rset != null && l_rset.next()) {
            l_status = IndexManagerSql.getPreparationStatusFromInt(l_rset.getInt(1));
          }
        }
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("IndexSliceImplSql:115", l_sqe);
    }

		return l_status;
	}
}
