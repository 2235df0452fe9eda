/*
 * Stores the progress of an unorphaning pass. Per slice, it keeps the last checked document id and
 * the last cycle-completion time in XY_INDEX_SLICE. For the batch pass, it keeps a cursor of
 * position, path and virtual server id in XY_LAST_UNORPH_DOC. Every method runs on a connection
 * the caller supplies, turns SQLException into InternalException, and neither commits nor closes
 * that connection. setLastReindexedBatch reads the cursor through getLastReindexedBatch and passes
 * the result to getUpdateBatchSql to choose between update and insert.
 */
package com.bridelin.storageServer.search.engine.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.api.search.IndexSlice;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class IndexUnorphanerSql {

	/**
	 * Returned when the slice has no row, which callers read as no document checked yet.
	 */
	private static final int LAST_UNORPHANED_NONE = 0;
	private static final String SELECT_LAST_DOC_SQL = " SELECT LAST_UNORPHANED_DOC FROM XY_INDEX_SLICE WHERE SLICE_ID = ? ";
	private static final String UPDATE_LAST_DOC_SQL = " UPDATE XY_INDEX_SLICE SET LAST_UNORPHANED_DOC = ? WHERE SLICE_ID = ? ";

	private static final String SELECT_CYCLE_COMPLETED_SQL = " SELECT UNORPHANE_COMPLETED FROM XY_INDEX_SLICE WHERE SLICE_ID = ? ";
	private static final String UPDATE_CYCLE_COMPLETED_SQL = " UPDATE XY_INDEX_SLICE SET UNORPHANE_COMPLETED = ? WHERE SLICE_ID = ? ";

	/**
	 * There is no WHERE clause, so the table is treated as a single-row cursor, and the matching
	 * UPDATE rewrites every row it holds.
	 */
	private static final String SELECT_NEXT_IN_BATCH_SQL = " SELECT NEXT_IN_BATCH, LAST_PATH, LAST_VS_ID FROM XY_LAST_UNORPH_DOC ";
	private static final String UPDATE_NEXT_IN_BATCH_SQL = " UPDATE XY_LAST_UNORPH_DOC SET NEXT_IN_BATCH = ?, LAST_PATH = ?, LAST_VS_ID = ? ";
	private static final String INSERT_NEXT_IN_BATCH_SQL = " INSERT INTO XY_LAST_UNORPH_DOC (NEXT_IN_BATCH, LAST_PATH, LAST_VS_ID) VALUES (?, ?, ?) ";

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/sql/IndexUnorphanerSql.java#5 $");
	}

	public int getLastCheckedDocumentId(IndexSlice p_targetSlice, JDBCConnection p_dbcon) throws InternalException {
		ResultSet l_rset = null;

		try {
			try {
				try (PreparedStatement l_stmt = p_dbcon.prepareStatement(SELECT_LAST_DOC_SQL)) {
					l_stmt.setInt(1, p_targetSlice.getId());

					l_rset = l_stmt.executeQuery();
					// If no row matches the slice id, control falls through to return
					// LAST_UNORPHANED_NONE. A SQL NULL column also yields 0, because getInt maps
					// NULL to 0.
					if (l_rset != null && l_rset.next()) {
						return l_rset.getInt(1);
					}
				}
			} finally {
				if (l_rset != null) {
					l_rset.close();
				}
			}
		} catch (SQLException l_sqe) {
			throw new InternalException("IndexUnorphanerSql:59", l_sqe);
		}

		return LAST_UNORPHANED_NONE;
	}

	public void setLastCheckedDocumentId(int p_documentId, IndexSlice p_targetSlice, JDBCConnection p_dbcon) throws InternalException {
		ResultSet l_rset = null;

		try {
			try {
				try (PreparedStatement l_stmt = p_dbcon.prepareStatement(UPDATE_LAST_DOC_SQL)) {
					l_stmt.setInt(1, p_documentId);
					l_stmt.setInt(2, p_targetSlice.getId());

					// If the slice has no row, no row is updated and no error is raised, so the
					// position is silently not stored.
					l_stmt.executeUpdate();
				}
			} finally {
				if (l_rset != null) {
					l_rset.close();
				}
			}
		} catch (SQLException l_sqe) {
			throw new InternalException("IndexUnorphanerSql:75", l_sqe);
		}
	}

	// The caller is responsible for closing the returned wrapper.
	public JDBCResultSetWrapper getLastReindexedBatch(JDBCConnection p_dbcon) throws InternalException {
		ResultSet l_rset = null;
		PreparedStatement l_stmt = null;

		try {
			l_stmt = p_dbcon.prepareStatement(SELECT_NEXT_IN_BATCH_SQL);
			l_rset = l_stmt.executeQuery();
			// The statement and result set now belong to the wrapper. They are closed here only on
			// the failure path, so a successful caller must close the wrapper.
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		} catch (SQLException l_sqe) {
			try {
				if (l_rset != null) {
					l_rset.close();
				}
				if (l_stmt != null) {
					l_stmt.close();
				}
			} catch (SQLException l_sqe2) {
				//nop
			}
			throw new InternalException("IndexUnorphanerSql:59", l_sqe);
		}
	}

	public void setLastReindexedBatch(long p_lastPosition, String p_lastPath, VirtualServer p_server, JDBCConnection p_dbcon) throws InternalException {
		boolean l_rowExists = false;
		JDBCResultSetWrapper l_last = null;

		try {
			l_last = getLastReindexedBatch(p_dbcon);
			// Only whether a first row exists is kept. The wrapper is closed before writing, so
			// its statement is not open while the write runs.
			l_rowExists = l_last.next();
		} finally {
			if (l_last != null) {
				l_last.close();
			}
		}

		// For example, an empty table gives false and therefore INSERT, while an existing row
		// gives UPDATE.
		String l_sqlStatement = getUpdateBatchSql(l_rowExists);

		ResultSet l_rset = null;

		try {
			try {
				try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sqlStatement)) {
					l_stmt.setLong(1, p_lastPosition);
					((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_lastPath);
					// A missing server is stored as SQL NULL in LAST_VS_ID rather than as a
					// sentinel id.
					if (p_server == null) {
						l_stmt.setNull(3, Types.INTEGER);
					} else {
						l_stmt.setInt(3, p_server.getID());
					}

					l_stmt.executeUpdate();
				}
			} finally {
				if (l_rset != null) {
					l_rset.close();
				}
			}
		} catch (SQLException l_sqe) {
			throw new InternalException("IndexUnorphanerSql:75", l_sqe);
		}
	}

	public Timestamp getLastUnorphanedCompletion(IndexSlice p_targetSlice, JDBCConnection p_dbcon) throws InternalException {
		// The epoch is the default whenever the slice has no row or the column is NULL, so callers
		// see a completion far in the past.
		Timestamp l_lastCompletion = new Timestamp(0L);

		ResultSet l_rset = null;

		try {
			try {
				try (PreparedStatement l_stmt = p_dbcon.prepareStatement(SELECT_CYCLE_COMPLETED_SQL)) {
					l_stmt.setInt(1, p_targetSlice.getId());

					l_rset = l_stmt.executeQuery();
					if (l_rset != null && l_rset.next()) {
						l_lastCompletion = l_rset.getTimestamp(1);
					}

					if (l_lastCompletion == null) {
						l_lastCompletion = new Timestamp(0L);
					}
				}
			} finally {
				if (l_rset != null) {
					l_rset.close();
				}
			}
		} catch (SQLException l_sqe) {
			throw new InternalException("IndexUnorphanerSql:163", l_sqe);
		}

		return l_lastCompletion;
	}


	public void markLastUnorphanedCompletion(IndexSlice p_targetSlice, long p_completionTime, JDBCConnection p_dbcon) throws InternalException {

		ResultSet l_rset = null;

		try {
			try {
				try (PreparedStatement l_stmt = p_dbcon.prepareStatement(UPDATE_CYCLE_COMPLETED_SQL)) {
					// p_completionTime is taken as milliseconds since the epoch, which is what the
					// Timestamp constructor expects.
					l_stmt.setTimestamp(1, new Timestamp(p_completionTime));
					l_stmt.setInt(2, p_targetSlice.getId());

					l_stmt.executeUpdate();
				}
			} finally {
				if (l_rset != null) {
					l_rset.close();
				}
			}
		} catch (SQLException l_sqe) {
			throw new InternalException("IndexUnorphanerSql:183", l_sqe);
		}
	}


	/**
	 * This is protected, so a subclass can supply different upsert SQL for the batch cursor.
	 */
	protected String getUpdateBatchSql(boolean l_rowExists) {
		return (l_rowExists ? UPDATE_NEXT_IN_BATCH_SQL : INSERT_NEXT_IN_BATCH_SQL);
	}
}
