/*
 * Holds the SQL steps for swapping prepared index slices into production. These steps clear
 * removal records and root-directory references to old production slices, promote a prepared
 * slice's status and timestamp, and move the root directories' preparation reference into the
 * production column. They also delete replaced production slice rows. No method here calls
 * another, so the caller picks the order and the connection. Each method runs its statement or
 * statements on the given connection and wraps any SQLException in an InternalException.
 */
package com.bridelin.storageServer.search.content.index.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.api.search.IndexSlice;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Set;

public class ReconfigureOperationSql {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/sql/ReconfigureOperationSql.java#2 $");
  }

  private static final String DELETE_OLD_PROD_SLICES =
    " DELETE FROM XY_INDEX_SLICE WHERE PREPARATION_STATUS = ? AND SLICE_ID IN ";

  private static final String DELETE_FROM_REMOVAL_BY_INDEX =
  " DELETE FROM XY_INDEX_REMOVE WHERE TARGET_INDEX_ID = ? ";

  private static final String REMOVE_PROD_IDX_REFERENCE =
    " UPDATE XY_ROOT_DIRECTORIES SET PROD_INDEX_ID = ? WHERE PROD_INDEX_ID IN ";

  private static final String CHANGE_PREP_TO_PROD =
  " UPDATE XY_ROOT_DIRECTORIES SET PROD_INDEX_ID = ?, PREP_INDEX_ID = ?  WHERE PREP_INDEX_ID = ? ";

  private static final String PUT_SLICE_TO_PRODUCTION =
		" UPDATE XY_INDEX_SLICE SET  STATUS = ?, PREPARATION_STATUS = ?, IN_PRODUCTION_SINCE = ? WHERE SLICE_ID = ? ";


	public void removeProductionIndexReferenceFromRemoval (Set<Integer> p_removedIndexes, JDBCConnection p_dbcon)
      throws InternalException {
		try {
	  	// One statement is prepared, executed and closed per id, so an empty set runs no statement
	  	// at all.
	  	for (int l_indexId : p_removedIndexes) {
    		try (PreparedStatement l_stmt = p_dbcon.prepareStatement(DELETE_FROM_REMOVAL_BY_INDEX)) {
          l_stmt.setInt(1, l_indexId);
          l_stmt.executeUpdate();
        }
  	  }
    } catch (SQLException l_sqe) {
      throw new InternalException("IndexingRequestManagerSql:175", l_sqe);
    }
	}

	public void removeAllProductionReferences (Set<Integer> p_sliceIds, JDBCConnection p_dbcon)
	throws InternalException {
		// Placeholder 1 carries the new value and the IN list gets one placeholder per id. Three
		// ids therefore bind to positions 2, 3 and 4.
		String l_sql = REMOVE_PROD_IDX_REFERENCE + buildPositionSql(p_sliceIds.size());
		try {
			try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql)) {
				// Setting PROD_INDEX_ID to SQL NULL detaches every root directory from all of the
				// listed production slices in one update.
				l_stmt.setNull(1, Types.INTEGER);
				
				int l_position = 2;
	      for (int l_sliceId : p_sliceIds) {
	      	l_stmt.setInt(l_position++, l_sliceId);
	      }
	      l_stmt.executeUpdate();
			}
		}
		catch(SQLException l_sqe) {
			throw new InternalException("IndexAdminManagerSql:141", l_sqe);
		}
	}

	public void putSliceIntoProduction (int p_preparationIndexId, JDBCConnection p_dbcon)
      throws InternalException {
		try {
  	  try (PreparedStatement l_stmt = p_dbcon.prepareStatement(PUT_SLICE_TO_PRODUCTION)) {
  		  l_stmt.setInt(1, IndexManagerSql.getSliceStatusCode(IndexSlice.SliceStatus.PRODUCTION));
  		  l_stmt.setInt(2, IndexManagerSql.getPreparationStatusCode(IndexSlice.PreparationStatus.NOT_APPLICABLE));
  		  // IN_PRODUCTION_SINCE is taken from this server's clock at the moment of the update.
  		  l_stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
  		  l_stmt.setInt(4, p_preparationIndexId);
  		  l_stmt.executeUpdate();
  	  }
	  } catch (SQLException l_sqe) {
      throw new InternalException("IndexAdminManagerSql:206", l_sqe);
    }
	}

	public void replacePreparationReferenceToProduction (int p_prepIndexId, JDBCConnection p_dbcon)
      throws InternalException {
    try {
  	  try (PreparedStatement l_stmt = p_dbcon.prepareStatement(CHANGE_PREP_TO_PROD)) {
  	    // The WHERE clause matches PREP_INDEX_ID as it was before the update. Each root directory
  	    // prepared with this slice therefore ends with the slice as its production index and with
  	    // no preparation index.
  	    l_stmt.setInt(1, p_prepIndexId);
  	    l_stmt.setNull(2, Types.INTEGER);
  	    l_stmt.setInt(3, p_prepIndexId);
        l_stmt.executeUpdate();
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("IndexAdminManagerSql:215", l_sqe);
    }
	}

	public void removeReplacedProductionSlices (Set<Integer> p_sliceIds, JDBCConnection p_dbcon)
      throws InternalException {
		String l_sql = DELETE_OLD_PROD_SLICES + buildPositionSql(p_sliceIds.size());
    try {
      try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql)) {
        // Only listed slices whose preparation status is NOT_APPLICABLE are deleted. A listed
        // slice still carrying another preparation status stays in the table.
        l_stmt.setInt(1, IndexManagerSql.getPreparationStatusCode(IndexSlice.PreparationStatus.NOT_APPLICABLE));
        int l_position = 2;
        for (int l_sliceId : p_sliceIds) {
          l_stmt.setInt(l_position++, l_sliceId);
        }
        l_stmt.executeUpdate();
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("IndexAdminManagerSql:115", l_sqe);
    }
	}

  /**
   * Utility method that builds sql for each element in collection one position in query
   * (e.g. delete from tab where idx in ({, } - comma between two dynamic positions)
   * The method returns collection number of positions, separated by comma and surrounded by
   * brackets, e.g. ({, } -comma between two dynamic positions). The final sql can be like:
   * (delete from tab where idx in (?, ?, ?, ?))
   *
   * @param p_collectionSize
   *     size of collection
   * @return
   *   dynamic positions in one sql for each element of collection
   */
	private String buildPositionSql (int p_collectionSize) {
		StringBuilder l_sql = new StringBuilder();
		l_sql.append("(");
		// The loop appends "?, " size minus one times and the last "?)" closes the list. A size of
		// 3 gives "(?, ?, ?)" and a size of 1 gives "(?)".
		for (int i=0; i<p_collectionSize-1; i++) {
			l_sql.append("?, ");
		}
		
		l_sql.append("?)");
		return l_sql.toString();
	}
}
