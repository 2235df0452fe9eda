/*
 * Keeps indexing work in three database tables: a parse queue and an index queue keyed by path id,
 * and a removal table keyed by full path and virtual server id. A request enters the parse queue
 * through insertParseRequest with owner 0. A worker claims it with updateRequestOwner, and its
 * index-queue row is added by moveToIndexingPhase or, for removals, directly by
 * insertRemoveRequest; delete drops a row from either queue, and removeStalled releases claims
 * that were held too long. Enum values are stored as small integer codes through paired encode and
 * decode methods. Each database method works on the caller's JDBCConnection, so transactions and
 * the row locks from lockRequest belong to the caller, and SQLExceptions are rethrown as
 * InternalException.
 */
package com.bridelin.storageServer.search.engine.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.search.engine.IndexEntryToRemove;
import com.bridelin.storageServer.search.engine.IndexingRequest.ParseResult;
import com.bridelin.storageServer.search.engine.IndexingRequest.RequestSource;
import com.bridelin.storageServer.search.engine.IndexingRequestManager.OperationType;
import com.bridelin.storageServer.search.engine.IndexingRequestManager.ProcessingMode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Many queries are reached through the protected getters near the end rather than through the
 * constants directly. A subclass that overrides a getter changes the SQL text while the calling
 * method keeps binding the same parameter positions, so a replacement must keep the same
 * placeholders and column order.
 */
public class IndexingRequestManagerSql {
	@SuppressWarnings("unused")
	private static final String CVSID = "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/sql/IndexingRequestManagerSql.java#9 $";

	static {
		// Runs once when the class is initialized and passes the CVSID string to
		// ClassVersionCache.addClass, which is the field's only reader here.
		ClassVersionCache.addClass(CVSID);
	}

	/**
	 * Sentinel for lookups that found no row. getAndRemoveNextRemoved and
	 * removeOrphanedFromRemoval run their delete only when the id they read is >= 0.
	 * getNextIndexingIdToProcess returns the same -1 literally.
	 */
	public static final int REQUEST_NOT_FOUND = -1;

	/**
	 * Used in {@link #lockRequest(int, ProcessingMode, JDBCConnection)}
	 */
	private static final String LOCK_PARSE_REQUEST_SQL = " SELECT REQUEST_ID FROM XYF_PARSE_QUEUE WHERE REQUEST_ID = ? FOR UPDATE ";

	/**
	 * Used in {@link #lockRequest(int, ProcessingMode, JDBCConnection)}
	 */
	private static final String LOCK_INDEX_REQUEST_SQL = " SELECT REQUEST_ID FROM XYF_INDEX_QUEUE WHERE REQUEST_ID = ? FOR UPDATE ";

	/**
	 * Used in {@link #getRequestById(int, ProcessingMode, JDBCConnection)}
	 */
	private static final String SELECT_PARSE_REQUEST_SQL = " SELECT REQ.INSERTED, REQ.OPERATION, " +
															" REQ.OWNER, REQ.PATH_ID, REQ.PRIMARY_INDEX_ID, REQ.SECONDARY_INDEX_ID, REQ.SOURCE_OPERATION, URLS.FULL_PATH, URLS.VIRTUAL_SERVER " +
															" FROM XYF_PARSE_QUEUE REQ" +
															" LEFT OUTER JOIN XYF_URLS URLS ON REQ.PATH_ID = URLS.PATH_ID" +
															" WHERE REQUEST_ID = ? ";
	
	/**
	 * Used in {@link #getRequestById(int, ProcessingMode, JDBCConnection)}
	 */
	private static final String SELECT_INDEX_REQUEST_SQL = " SELECT REQ.INSERTED, REQ.OPERATION, " +
															" REQ.PARSE_RESULT, REQ.DIGEST, REQ.PATH_ID, REQ.TARGET_INDEX_ID, REQ.SOURCE_OPERATION, URLS.FULL_PATH, URLS.VIRTUAL_SERVER " +
															" FROM XYF_INDEX_QUEUE REQ" +
															" LEFT OUTER JOIN XYF_URLS URLS ON REQ.PATH_ID = URLS.PATH_ID" +
															" WHERE REQUEST_ID = ? ";
	
	/**
	 * Used in {@link #getNextParsingBatch(int, RequestSource, Set, JDBCConnection)}
	 */
	private static final String SELECT_PARSE_BATCH_SQL =  " SELECT REQ.PRIMARY_INDEX_ID, REQ.REQUEST_ID " +
														  " FROM XYF_PARSE_QUEUE REQ " +
														  " WHERE REQ.OWNER = ? AND REQ.PRIMARY_INDEX_ID = ? " +
														  " AND REQ.SOURCE_OPERATION >= ? " +
														  " ORDER BY REQ.SOURCE_OPERATION, REQ.REQUEST_ID LIMIT ? ";
	
	
	/**
	 * Used in {@link #getNextIndexingIdToProcess(IndexSlice, JDBCConnection)}
	 */
	private static final String SELECT_NEXT_INDEX_SQL =  " SELECT REQ.REQUEST_ID " +
														 " FROM XYF_INDEX_QUEUE REQ" +
														 " WHERE REQ.TARGET_INDEX_ID = ? " +
														 " ORDER BY REQ.REQUEST_ID LIMIT 1 ";


	/**
	 * Used in {@link #getNthParsingId(int, JDBCConnection)}
	 */
	private static final String SELECT_NTH_PARSING_REQUEST = " SELECT REQUEST_ID FROM XYF_PARSE_QUEUE ORDER BY REQUEST_ID ASC OFFSET ? ";

	/**
	 * Used in {@link #checkPathBeingRemoved(int, JDBCConnection)} and
	 * {@link #parsingRequestAlreadyExists(int, OperationType, JDBCConnection)}
	 */
	private static final String CHECK_REQUEST_PATH_PARSING_SQL =		" SELECT 1 FROM XYF_PARSE_QUEUE WHERE PATH_ID = ? AND OPERATION = ? LIMIT 1 ";

	/**
	 * Used in {@link #checkPathBeingRemoved(int, JDBCConnection)}
	 */
	private static final String CHECK_REQUEST_PATH_INDEXING_SQL =		" SELECT 1 FROM XYF_INDEX_QUEUE WHERE PATH_ID = ? AND OPERATION = ? LIMIT 1 ";
	
	/**
	 * Used in {@link #indexingRequestAlreadyExists(int, OperationType, int, JDBCConnection)}
	 */
	private static final String CHECK_EXISTING_REQUEST_INDEX_SQL =		" SELECT 1 FROM XYF_INDEX_QUEUE WHERE PATH_ID = ? AND OPERATION = ? AND TARGET_INDEX_ID = ? LIMIT 1 ";

	/**
	 * Used in {@link #isScheduledForParsingOrIndexing(int, JDBCConnection)}
	 */
	private static final String CHECK_EXISTING_PARSING_SQL =       " SELECT 1 FROM XYF_PARSE_QUEUE WHERE PATH_ID = ? LIMIT 1 ";
	
	/**
	 * Used in {@link #isScheduledForParsingOrIndexing(int, JDBCConnection)}
	 */
	private static final String CHECK_EXISTING_INDEXING_SQL =     " SELECT 1 FROM XYF_INDEX_QUEUE WHERE PATH_ID = ? LIMIT 1 ";

	
	/**
	 * Used in {@link #hasPendingParsingRequests(JDBCConnection)}
	 */
	private static final String PENDING_PARSE_SQL =		 " SELECT 1 FROM XYF_PARSE_QUEUE WHERE OWNER = ? LIMIT 1 ";

	/**
	 * Used in {@link #hasPendingIndexingRequests(IndexSlice, JDBCConnection)}
	 */
	private static final String INDEXED_PER_INDEX_SQL = " SELECT 1 FROM XYF_INDEX_QUEUE WHERE TARGET_INDEX_ID = ? LIMIT 1 ";

	
	/**
	 * Used in {@link #parsingRequestExists(int, JDBCConnection)}
	 */
	private static final String PARSING_REQUEST_EXISTS_SQL = " SELECT 1 FROM XYF_PARSE_QUEUE WHERE REQUEST_ID = ? ";

	
	/**
	 * Used in {@link #indexingRequestExists(int, JDBCConnection)}
	 */
	private static final String INDEXING_REQUEST_EXISTS_SQL = " SELECT 1 FROM XYF_INDEX_QUEUE WHERE REQUEST_ID = ? ";
	
	/**
	 * Used in {@link #getPendingRequestCount(ProcessingMode, int, JDBCConnection)}
	 */
	private static final String COUNT_PARSE_SQL =	" SELECT COUNT(REQUESTS.REQUEST_ID) FROM " + 
														 "(SELECT REQUEST_ID FROM XYF_PARSE_QUEUE WHERE OWNER = ? LIMIT ? ) REQUESTS ";

	/**
	 * Used in {@link #getPendingRequestCount(ProcessingMode, int, JDBCConnection)}
	 */
	private static final String COUNT_INDEX_SQL =	" SELECT COUNT(REQUESTS.REQUEST_ID)" +
														" FROM (SELECT REQUEST_ID FROM XYF_INDEX_QUEUE LIMIT ? ) REQUESTS ";

	/**
	 * Used in {@link #getIndexingRequestCount(JDBCConnection)}
	 */
	private static final String COUNT_INDEX_SQL_ALL_SLICES =	" SELECT TARGET_INDEX_ID, COUNT(REQUEST_ID)" +
														" FROM XYF_INDEX_QUEUE GROUP BY TARGET_INDEX_ID ";

	
	/**
	 * Used in {@link #getParsingRequestCount(int, JDBCConnection)}
	 */
	private static final String COUNT_PARSE_SQL_FOR_SLICE =	" SELECT COUNT(REQUEST_ID) FROM XYF_PARSE_QUEUE" +
															" WHERE PRIMARY_INDEX_ID = ? OR SECONDARY_INDEX_ID = ? ";

	/**
	 * Used in {@link #getRemoveRequestCount(int, JDBCConnection)}
	 */
	private static final String COUNT_REMOVE_SQL_FOR_SLICE =	" SELECT COUNT(REQUEST_ID) FROM XY_INDEX_REMOVE" +
																" WHERE TARGET_INDEX_ID = ? ";

	/**
	 * Used in {@link #isPreparePending(int, JDBCConnection)}
	 */
	private static final String CHECK_PREPARE_PARSE_FOR_INDEX = " SELECT 1 FROM XYF_PARSE_QUEUE WHERE SOURCE_OPERATION = ? AND PRIMARY_INDEX_ID = ? LIMIT 1 ";

	/**
	 * Used in {@link #isPreparePending(int, JDBCConnection)}
	 */
	private static final String CHECK_PREPARE_INDEX_FOR_INDEX = " SELECT 1 FROM XYF_INDEX_QUEUE WHERE SOURCE_OPERATION = ? AND TARGET_INDEX_ID = ? LIMIT 1 ";

	/**
	 * Used in {@link #getNextOrphanedParsingId(Set, JDBCConnection)}
	 */
	private static final String REMOVED_INDEXES_PARSE = " SELECT REQUEST_ID FROM XYF_PARSE_QUEUE WHERE PRIMARY_INDEX_ID NOT IN ";

	/**
	 * Used in {@link #getIndexingOrphanSql()}
	 */
	private static final String REMOVED_INDEXES_INDEX = " SELECT REQUEST_ID FROM XYF_INDEX_QUEUE WHERE TARGET_INDEX_ID NOT IN ";
	
	/**
	 * Used in {@link #insertParseRequest(int, int, OperationType, IndexSlice, IndexSlice, RequestSource, JDBCConnection)}
	 */
	private static final String INSERT_PARSE_SQL =  " INSERT INTO XYF_PARSE_QUEUE (REQUEST_ID, PATH_ID, INSERTED, OPERATION, OWNER, SOURCE_OPERATION, PRIMARY_INDEX_ID, SECONDARY_INDEX_ID)" +
													" VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * Used in {@link #insertIndexRequest(int, int, OperationType, String, ParseResult, Timestamp, RequestSource, IndexSlice, JDBCConnection)}
	 */
	private static final String INSERT_INDEX_SQL = " INSERT INTO XYF_INDEX_QUEUE (REQUEST_ID, PATH_ID, DIGEST, INSERTED, OPERATION, PARSE_RESULT, SOURCE_OPERATION, TARGET_INDEX_ID)" +
												   " VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * Used in {@link #updateRequestOwner(int, int, JDBCConnection)}
	 */
	private static final String UPDATE_OWNER_SQL = " UPDATE XYF_PARSE_QUEUE SET OWNER = ?, ACQUIRED = ?" +
												   " WHERE REQUEST_ID = ? ";

	/**
	 * Used in {@link #modifyOperation(int, OperationType, OperationType, JDBCConnection)}
	 */
	private static final String MODIFY_OPERATION = " UPDATE XYF_PARSE_QUEUE SET OPERATION = ? WHERE REQUEST_ID = ? AND OPERATION = ? ";

	/**
	 * Used in {@link #removeStalled(long, JDBCConnection)}
	 */
	private static final String REMOVE_STALLED_SQL = " UPDATE XYF_PARSE_QUEUE SET ACQUIRED = ?, OWNER = ?" +
													 " WHERE ACQUIRED < ? AND REQUEST_ID IN (SELECT REQUEST_ID FROM XYF_PARSE_QUEUE WHERE OWNER > ?) ";

	/**
	 * Used in {@link #delete(int, ProcessingMode, JDBCConnection)}
	 */
	private static final String DELETE_PARSE_SQL = " DELETE FROM XYF_PARSE_QUEUE WHERE REQUEST_ID = ? ";

	/**
	 * Used in {@link #delete(int, ProcessingMode, JDBCConnection)}
	 */
	private static final String DELETE_INDEX_SQL = " DELETE FROM XYF_INDEX_QUEUE WHERE REQUEST_ID = ? ";
	
	/**
	 * Used in {@link #getAndRemoveNextRemoved}
	 */
	private static final String SELECT_FROM_REMOVAL_SQL = " SELECT REQUEST_ID, FULL_PATH, VIRTUAL_SERVER, SOURCE_OPERATION " +
														  " FROM XY_INDEX_REMOVE WHERE TARGET_INDEX_ID = ? AND REQUEST_ID = (SELECT MIN(REQUEST_ID) FROM XY_INDEX_REMOVE WHERE TARGET_INDEX_ID = ?) ";
	
	/**
	 * Used in {@link #removeOrphanedFromRemoval(Set, JDBCConnection)}
	 */
	private static final String SELECT_ORPHANED_FROM_REMOVAL_SQL = " SELECT REQUEST_ID FROM XY_INDEX_REMOVE WHERE TARGET_INDEX_ID NOT IN ";
	
	/**
	 * Used in {@link #hasPendingRemoveRequest(IndexSlice, JDBCConnection)}
	 */
	private static final String PENDING_REMOVAL_SQL = " SELECT 1 FROM XY_INDEX_REMOVE WHERE TARGET_INDEX_ID = ? LIMIT 1 ";

	/**
	 * Used in {@link #isScheduledForGlobalRemoval(String, int, JDBCConnection)}
	 */
	private static final String CHECK_EXISTING_REMOVAL_SQL = " SELECT 1 FROM XY_INDEX_REMOVE WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ? LIMIT 1 ";

	/**
	 * Used in {@link #isScheduledForGlobalRemoval(String, int, int, JDBCConnection)}
	 */
	private static final String CHECK_EXISTING_REMOVAL_FOR_INDEX_SQL = " SELECT 1 FROM XY_INDEX_REMOVE WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ? AND TARGET_INDEX_ID = ? LIMIT 1 ";


	/**
	 * Used in {@link #isGlobalPreparePending(int, JDBCConnection)}
	 */
	private static final String CHECK_PREPARE_REMOVAL_FOR_INDEX = " SELECT 1 FROM XY_INDEX_REMOVE WHERE SOURCE_OPERATION = ? AND TARGET_INDEX_ID = ? LIMIT 1 ";
	
	/**
	 * Used in {@link #insertRemovedEntryRequest(int, String, int, RequestSource, int, JDBCConnection)}
	 */
	private static final String INSERT_REMOVAL_SQL = " INSERT INTO XY_INDEX_REMOVE (REQUEST_ID, FULL_PATH, VIRTUAL_SERVER, INSERTED, SOURCE_OPERATION, TARGET_INDEX_ID)" +
													 " VALUES (?, ?, ?, ?, ?, ?) ";

	/**
	 * Used in {@link #getAndRemoveNextRemoved} and {@link #removeOrphanedFromRemoval(Set, JDBCConnection)}
	 */
	private static final String DELETE_FROM_REMOVAL_SQL = " DELETE FROM XY_INDEX_REMOVE WHERE REQUEST_ID = ? ";

	/**
	 * Maps an operation to the integer stored in the OPERATION columns, and
	 * getOperationTypeFromInt is its inverse, so the two switches must change together. A null
	 * argument throws NullPointerException, because a switch on an enum dereferences it.
	 */
	public static int getOperationTypeCode(OperationType p_opType) {
		switch (p_opType) {
		case ADD:
			return 0;
		case UPDATE:
			return 1;
		case REMOVE:
			return 2;
		}
		return -1;
	}

	/**
	 * Decodes an OPERATION value: 0 is ADD, 1 is UPDATE, 2 is REMOVE, and any other number,
	 * including the -1 written for an unmapped type, gives null.
	 */
	public static OperationType getOperationTypeFromInt(int p_type) {
		switch (p_type) {
		case 0:
			return OperationType.ADD;
		case 1:
			return OperationType.UPDATE;
		case 2:
			return OperationType.REMOVE;
		}
		return null;
	}

	/**
	 * Decodes the PARSE_RESULT column that insertIndexRequest writes through getParseResultCode;
	 * an unknown code gives null.
	 */
	public static ParseResult getResultFromInt(int p_result) {
		switch (p_result) {
		case 0:
			return ParseResult.NOT_PARSED_YET;
		case 1:
			return ParseResult.SUCCESS;
		case 2:
			return ParseResult.FAILURE;
		}
		return null;
	}

	/**
	 * Encodes the parse result for PARSE_RESULT; a constant missing from the switch gives -1, and
	 * null throws NullPointerException.
	 */
	public static int getParseResultCode(ParseResult p_result) {
		switch (p_result) {
		case NOT_PARSED_YET:
			return 0;
		case SUCCESS:
			return 1;
		case FAILURE:
			return 2;
		}
		return -1;
	}
	
	/**
	 * Decodes SOURCE_OPERATION. The order EVENT 0 < BATCH 1 < PREPARE 2 matters beyond storage:
	 * getNextParsingBatch filters with SOURCE_OPERATION >= code and sorts by it, so renumbering
	 * changes which requests a batch picks and in what order.
	 */
	public static RequestSource getSourceFromInt(int p_code) {
		switch (p_code) {
		case 0:
			return RequestSource.EVENT;
		case 1:
			return RequestSource.BATCH;
		case 2:
			return RequestSource.PREPARE;
		}
		return null;
	}

	/**
	 * Encodes the source for SOURCE_OPERATION and for the PREPARE checks in isPreparePending and
	 * isGlobalPreparePending; null throws NullPointerException.
	 */
	public static int getSourceCode(RequestSource p_source) {
		switch (p_source) {
		case EVENT:
			return 0;
		case BATCH:
			return 1;
		case PREPARE:
			return 2;
		}
		return -1;
	}
	
	
	/**
	 * Adds a parse-queue row only if no row exists yet for the same path and operation, whatever
	 * its slices or owner. When one does exist, the call returns without inserting and without
	 * signalling that anything was skipped.
	 */
	public void insertParseRequest(int p_requestId, int p_pathId, OperationType p_operationType,
			IndexSlice p_primaryIndex, IndexSlice p_secondaryIndex, RequestSource p_source, JDBCConnection p_dbcon) throws InternalException {

		if(!parsingRequestAlreadyExists(p_pathId, p_operationType, p_dbcon)) {
			try {
				PreparedStatement l_stmt = p_dbcon.prepareStatement(INSERT_PARSE_SQL);
				try {
					l_stmt.setInt(1, p_requestId);
					l_stmt.setInt(2, p_pathId);
					// INSERTED comes from the clock here, whereas index-queue rows store the
					// timestamp their caller passes in.
					l_stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
					l_stmt.setInt(4, getOperationTypeCode((p_operationType)));
					// Owner 0 marks the request as unclaimed. getNextParsingBatch,
					// hasPendingParsingRequests and the PARSING count see only OWNER = 0 rows, and
					// updateRequestOwner later writes a real owner.
					l_stmt.setInt(5, 0);
					l_stmt.setInt(6, getSourceCode(p_source));
					// The primary slice is required, because getId is called on it directly; only
					// the secondary slice may be null, and it is then stored as SQL NULL.
					l_stmt.setInt(7, p_primaryIndex.getId());
					if(p_secondaryIndex != null) {
						l_stmt.setInt(8, p_secondaryIndex.getId());
					} else {
						l_stmt.setNull(8, java.sql.Types.INTEGER);
					}
					l_stmt.execute();
				} finally {
					if (l_stmt != null) {
						l_stmt.close();
					}
				}
			} catch(SQLException l_sqe) {
				throw new InternalException("IndexingRequestManagerSql:123", l_sqe);
			}
		}
	}
	
	/**
	 * Queues a removal straight into the index queue and skips parsing. The row is a REMOVE with
	 * an empty digest and a SUCCESS parse result, so it looks already parsed. It is skipped when a
	 * REMOVE for the same path and target slice is already queued.
	 */
	public void insertRemoveRequest(int p_requestId, int p_pathId, RequestSource p_source, IndexSlice p_targetSlice, 
			JDBCConnection p_dbcon) throws InternalException {		
		insertIndexRequest(p_requestId, p_pathId, OperationType.REMOVE, "", ParseResult.SUCCESS, new Timestamp(System.currentTimeMillis()),
				p_source, p_targetSlice, p_dbcon);
	}
	
	/**
	 * Writes a removal-table row that names the entry by full path and virtual server id instead
	 * of by path id, stamped with the current time. No duplicate check is made;
	 * isScheduledForGlobalRemoval answers that question. The path is bound through a cast to
	 * JDBCPreparedStatement, so the connection must hand out statements of that type.
	 */
	public void insertRemovedEntryRequest(int p_requestId, String p_fullPath, int p_virtualServerId,
			RequestSource p_source, int p_sliceId, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(INSERT_REMOVAL_SQL);
			try {
				l_stmt.setInt(1, p_requestId);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_fullPath);
				l_stmt.setInt(3, p_virtualServerId);
				l_stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				l_stmt.setInt(5, getSourceCode(p_source));
				l_stmt.setInt(6, p_sliceId);
				l_stmt.execute();
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:136", l_sqe);
		}
	}
	
	/**
	 * Takes the target slice's removal entry with the lowest REQUEST_ID, builds the entry from it, then deletes
	 * that row. Returns null when the queue is empty. The select and delete are not atomic on
	 * their own, so two callers without a shared transaction or lock can both read the same row.
	 */
	public IndexEntryToRemove getAndRemoveNextRemoved(IndexSlice p_targetSlice, JDBCConnection p_dbcon) throws InternalException {
		IndexEntryToRemove l_entry = null;
		try {
			int l_requestId = REQUEST_NOT_FOUND;
			ResultSet l_entryToRemoveResult = null;
			try {
				PreparedStatement l_stmt = p_dbcon.prepareStatement(getSelectRemovalSql());
				try {
					// The slice id is bound twice because the query filters on it both outside and
					// inside the MIN(REQUEST_ID) subquery. For example, slice 4 holding rows 12
					// and 9 yields row 9 only.
					l_stmt.setInt(1, p_targetSlice.getId());
					l_stmt.setInt(2, p_targetSlice.getId());
					l_entryToRemoveResult = l_stmt.executeQuery();
					if(l_entryToRemoveResult != null && l_entryToRemoveResult.next()) {
						l_requestId = l_entryToRemoveResult.getInt(1);
						String l_fullPath = l_entryToRemoveResult.getString(2);
						int l_vsId = l_entryToRemoveResult.getInt(3);
						// The stored virtual server id is turned into a VirtualServer here, before
						// the statement closes; the entry holds whatever find returns for that id.
						VirtualServer l_vs = VirtualServerImpl.find(l_vsId);

						RequestSource l_source = getSourceFromInt(l_entryToRemoveResult.getInt(4));
						
						l_entry = new IndexEntryToRemove(l_fullPath, l_vs, l_source);
					}
				} finally {
					if (l_stmt != null) {
						l_stmt.close();
					}
				}
			} finally {
				if (l_entryToRemoveResult != null) {
					l_entryToRemoveResult.close();
				}
			}

			// The delete runs only when a row was read, and it is keyed by the id just read, so
			// exactly that entry leaves the table.
			if(l_requestId >= 0) {
				PreparedStatement l_stmt = p_dbcon.prepareStatement(DELETE_FROM_REMOVAL_SQL);
				try {
					l_stmt.setInt(1, l_requestId);
					l_stmt.executeUpdate();
					//TODO: result unused
				} finally {
					if (l_stmt != null) {
						l_stmt.close();
					}
				}			
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:175", l_sqe);
		}
		return l_entry;
	}
	
	/**
	 * Deletes at most one removal-table row whose TARGET_INDEX_ID is not in p_existingIndexes, and
	 * returns true if a row went; to clear every orphan, a caller repeats until false. For {3, 7}
	 * the query ends in NOT IN (?, ?) LIMIT 1, with 3 and 7 bound in the set's iteration order.
	 * The set must not be empty: buildPositionSql(0) still emits (?), and no iteration binds it.
	 */
	public boolean removeOrphanedFromRemoval(Set<Integer> p_existingIndexes, JDBCConnection p_dbcon) throws InternalException {
		boolean l_removedFound = false;
		try {
			int l_requestId = REQUEST_NOT_FOUND;
			ResultSet l_entryToRemoveResult = null;
			try {
				PreparedStatement l_stmt = p_dbcon.prepareStatement(getDeleteRemovalOrphanSql(p_existingIndexes.size()));
				try {
					int l_position = 1;
					for(int l_indexId : p_existingIndexes) {
						l_stmt.setInt(l_position++, l_indexId);
					}
					l_entryToRemoveResult = l_stmt.executeQuery();
					if(l_entryToRemoveResult != null && l_entryToRemoveResult.next()) {
						l_requestId = l_entryToRemoveResult.getInt(1);
					}
				} finally {
					if (l_stmt != null) {
						l_stmt.close();
					}
				}
			} finally {
				if (l_entryToRemoveResult != null) {
					l_entryToRemoveResult.close();
				}
			}

			if(l_requestId >= 0) {
				int l_updated = 0;
				PreparedStatement l_stmt = p_dbcon.prepareStatement(DELETE_FROM_REMOVAL_SQL );
				try {
					l_stmt.setInt(1, l_requestId);
					l_updated = l_stmt.executeUpdate();
				} finally {
					if (l_stmt != null) {
						l_stmt.close();
					}
				}
				// A row that disappeared between the select and the delete updates nothing and so
				// gives false.
				l_removedFound = l_updated > 0;
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:237", l_sqe);
		}
		return l_removedFound;
	}
	
	/**
	 * Returns the request's row, joined to XYF_URLS, wrapped together with its still-open
	 * statement and result set, so whoever receives the wrapper must release them. The left outer
	 * join keeps the request even without a URL row, leaving FULL_PATH and VIRTUAL_SERVER null.
	 * The result set is empty when no request has that id.
	 */
	public JDBCResultSetWrapper getRequestById(int p_requestId, ProcessingMode p_mode, JDBCConnection p_dbcon) throws InternalException {
		ResultSet l_rset = null;
		try {
			PreparedStatement l_stmt = null;
			try {
				// In PARSING mode the row carries OWNER and both slice ids; otherwise it carries
				// PARSE_RESULT, DIGEST and TARGET_INDEX_ID. In both modes FULL_PATH and
				// VIRTUAL_SERVER are the last two columns.
				l_stmt = p_dbcon.prepareStatement(getRequestByIdSql(p_mode));
				l_stmt.setInt(1, p_requestId);
				l_rset = l_stmt.executeQuery();

				JDBCResultSetWrapper result = p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
				return result;
			} catch (SQLException l_sqe) {
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
				if (l_rset != null) {
					l_rset.close();
					l_rset = null;
				}
				// Bail
				return null;
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:210", l_sqe);
		}
	}

	/**
	 * Loads up to p_count unclaimed parsing request ids for each index id in p_indexesToLoad,
	 * running one query per index, and keys the lists by that index id. Every requested index gets
	 * an entry, empty when nothing is queued for it. Reading does not claim the rows: until
	 * updateRequestOwner sets an owner, another caller can load the same ids.
	 */
	public Map<Integer, List<Integer>> getNextParsingBatch(int p_count, RequestSource p_lowEvent, Set<Integer> p_indexesToLoad, JDBCConnection p_dbcon) throws InternalException {
		Map<Integer, List<Integer>> l_ids = new HashMap<Integer, List<Integer>>();

		for(Integer l_indexId : p_indexesToLoad) {
			try {
				PreparedStatement l_stmt = p_dbcon.prepareStatement(getSelectParsingBatch());
				try {
					// Owner 0 restricts the batch to requests that no worker has claimed.
					l_stmt.setInt(1, 0);
					l_stmt.setInt(2, l_indexId);
					// Sources below p_lowEvent are skipped. With BATCH (code 1) the query keeps
					// BATCH and PREPARE rows and leaves EVENT rows (code 0) out; rows come out
					// ordered by source code, then by request id.
					l_stmt.setInt(3, getSourceCode(p_lowEvent));
					// The limit applies per index, so three indexes with p_count 50 can return up
					// to 150 ids in total.
					l_stmt.setInt(4, p_count);

					ResultSet l_rset = l_stmt.executeQuery();
					try {
						List<Integer> l_indexRequests = new ArrayList<Integer>();
						if(l_rset != null) {
							while (l_rset.next()) {
								// Column 2 is REQUEST_ID; column 1, the primary index id, is
								// already the map key.
								l_indexRequests.add(l_rset.getInt(2));
							}
						}
						l_ids.put(l_indexId, l_indexRequests);
					} finally {
						if (l_rset != null) {
							l_rset.close();
						}
					}
				} finally {
					if (l_stmt != null) {
						l_stmt.close();
					}
				}
			} catch (SQLException l_sqe) {
				throw new InternalException("IndexingRequestManagerSql:224", l_sqe);
			}
		}
		return l_ids;
	}

	/**
	 * Returns the lowest REQUEST_ID queued for the slice in the index queue, or -1 when it has
	 * none. Index-queue rows have no owner, so repeated calls return the same id until that row is
	 * deleted.
	 */
	public int getNextIndexingIdToProcess(IndexSlice p_slice, JDBCConnection p_dbcon) throws InternalException{
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(getNextIndexRowSql());
			try {
				l_stmt.setInt(1, p_slice.getId());

				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						return l_rset.getInt(1);
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch (SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:231", l_sqe);
		}
		return -1;
	}
	
	
	/**
	 * Claims a parsing request by writing the owner and stamping ACQUIRED with the current time,
	 * which removeStalled later compares against. It returns the number of rows updated, 0 when
	 * the id is not in the parse queue, and the update does not look at the current owner.
	 */
	public int updateRequestOwner(int p_requestId, int p_owner, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(UPDATE_OWNER_SQL);
			try {
				l_stmt.setInt(1, p_owner);
				l_stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				l_stmt.setInt(3, p_requestId);
				return l_stmt.executeUpdate();
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:246", l_sqe);
		}
	}

	/**
	 * Releases a claim. Owner 0 makes the row visible to getNextParsingBatch again, and ACQUIRED
	 * goes back to the epoch, the same values removeStalled writes.
	 */
	public int clearRequestOwner(int p_requestId, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(UPDATE_OWNER_SQL);
			try {
				l_stmt.setInt(1, 0);
				l_stmt.setTimestamp(2, new Timestamp(0));
				l_stmt.setInt(3, p_requestId);
				return l_stmt.executeUpdate();
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:258", l_sqe);
		}
	}
	
	/**
	 * Adds the request's index-queue row under the same request id, keeping the INSERTED time
	 * passed in. The parse-queue row is not removed here; delete in PARSING mode does that. The
	 * call does nothing when the same path, operation and target slice is already queued.
	 */
	public void moveToIndexingPhase(int p_requestId, int p_pathId, OperationType p_opType,
			String p_digest, ParseResult p_parseResult, Timestamp p_inserted, RequestSource p_source, IndexSlice p_targetIndex, JDBCConnection p_dbcon) throws InternalException {
		insertIndexRequest(p_requestId, p_pathId, p_opType, p_digest, p_parseResult, p_inserted, p_source, p_targetIndex, p_dbcon);
	}

	/**
	 * Changes a parsing request's operation only while it still holds p_from. For example, UPDATE
	 * (1) to REMOVE (2) matches no row once another caller has already changed it, and
	 * InternalException is thrown.
	 */
	public void modifyOperation(int p_requestId, OperationType p_from, OperationType p_to, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(MODIFY_OPERATION);
			try {
				l_stmt.setInt(1, getOperationTypeCode(p_to));
				l_stmt.setInt(2, p_requestId);
				// Only update when the current operation is still the expected one.
				l_stmt.setInt(3, getOperationTypeCode(p_from));
				int l_result = l_stmt.executeUpdate();
				// This InternalException is not a SQLException, so it passes the catch below and
				// reaches the caller unwrapped.
				if (l_result != 1) {
					throw new InternalException("Could not update request with id: " + p_requestId);
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:293", l_sqe);
		}	}

	/**
	 * Locks the request row with SELECT ... FOR UPDATE in the parse or index queue, depending on
	 * the mode, and returns false when no such request exists. The row lock lasts until the
	 * caller's transaction ends, so it outlives this call only inside an open transaction.
	 */
	public boolean lockRequest(int p_requestId, ProcessingMode p_mode, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(getLockingSql(p_mode));
			try {
				l_stmt.setInt(1, p_requestId);
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						// Request exists - it's locked automatically by the query.
						return true;
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:383", l_sqe);
		}
		return false;
	}

	/**
	 * Removes one request from the queue chosen by the mode. Anything other than exactly one
	 * deleted row, such as an id that is already gone, throws InternalException, which passes the
	 * catch unchanged.
	 */
	public void delete(int p_requestId, ProcessingMode p_mode, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(getDeleteSql(p_mode));
			try {
				l_stmt.setInt(1, p_requestId);
				int l_result = l_stmt.executeUpdate();
				if (l_result != 1) {
					throw new InternalException("Could not update request with id: " + p_requestId);
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:306", l_sqe);
		}
	}

	
	/**
	 * Removes the owner from parsing requests acquired more than
	 * {@code p_interval} ago and releases the requests.
	 * 
	 * @param p_interval age in ms after which an acquired request is released
	 * @return number of released requests
	 */
	public int removeStalled(long p_interval, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(REMOVE_STALLED_SQL);
			try {
				// Released rows get ACQUIRED at the epoch and OWNER 0, the same state that
				// clearRequestOwner leaves.
				l_stmt.setTimestamp(1, new Timestamp(0));
				l_stmt.setInt(2, 0);
				// The cutoff is now minus the interval: with p_interval 600000 and the clock at T,
				// rows acquired before T - 600000, ten minutes earlier, are released.
				l_stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis() - p_interval));
				// The subquery limits the release to rows with OWNER > 0, that is, currently
				// claimed rows.
				l_stmt.setInt(4, 0);
				return l_stmt.executeUpdate();
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:323", l_sqe);
		}
	}

	/**
	 * Tells only whether an index-queue row with this request id exists; no lock is taken.
	 */
	public boolean indexingRequestExists(int p_requestId, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(INDEXING_REQUEST_EXISTS_SQL);
			try  {
				l_stmt.setInt(1, p_requestId);
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						return true;
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:383", l_sqe);
		}
		return false;
	}
	
	/**
	 * Same existence test against the parse queue.
	 */
	public boolean parsingRequestExists(int p_requestId, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(PARSING_REQUEST_EXISTS_SQL);
			try {
				l_stmt.setInt(1, p_requestId);
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						return true;
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:459", l_sqe);
		}
		return false;
	}

	/**
	 * Sees only unclaimed parsing work, rows with OWNER = 0. Once every queued request is claimed
	 * this returns false even though the parse queue still has rows.
	 */
	public boolean hasPendingParsingRequests(JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(getPendingParsingSql());
			try {
				l_stmt.setInt(1, 0);
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						return true;
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:383", l_sqe);
		}
		return false;
	}
	
	/**
	 * True if the slice has any index-queue row; LIMIT 1 stops the scan at the first match.
	 */
	public boolean hasPendingIndexingRequests(IndexSlice p_slice, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(getPendingIndexingSql());
			try {
				l_stmt.setInt(1, p_slice.getId());
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						return true;
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:383", l_sqe);
		}
		return false;
	}

	/**
	 * Same test against the removal table for this slice.
	 */
	public boolean hasPendingRemoveRequest(IndexSlice p_sliceToCheck, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(getPendingRemovalSql());
			try {
				l_stmt.setInt(1, p_sliceToCheck.getId());
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						return true;
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:404", l_sqe);
		}
		return false;
	}
	
	/**
	 * Counts pending requests but stops at p_stopCountingAfter, because the inner query is limited
	 * before COUNT runs; with a cap of 1000 and 5000 rows waiting, the result is 1000. PARSING
	 * counts only unclaimed rows and binds the owner, then the cap. Other modes count the whole
	 * index queue across all slices and bind only the cap.
	 */
	public int getPendingRequestCount(ProcessingMode p_mode, int p_stopCountingAfter, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(getCountSql(p_mode));
			try {
				if(ProcessingMode.PARSING.equals(p_mode)) {
					l_stmt.setInt(1, 0);
					l_stmt.setInt(2, p_stopCountingAfter);
				} else {
					l_stmt.setInt(1, p_stopCountingAfter);
				}
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						return l_rset.getInt(1);
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:425", l_sqe);
		}
		// Reached only if the count query returns no row at all.
		return 0;
	}


	/**
	 * Counts index-queue rows per TARGET_INDEX_ID. A slice with nothing queued has no key, so
	 * callers must read a missing key as zero.
	 */
	public Map<Integer, Long> getIndexingRequestCount(JDBCConnection p_dbcon) throws InternalException {
		Map<Integer, Long> l_counts = new HashMap<Integer, Long>();
				
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(COUNT_INDEX_SQL_ALL_SLICES);
			try {
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					while (l_rset.next()) {
						l_counts.put(l_rset.getInt(1), l_rset.getLong(2));
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:425", l_sqe);
		}
		return l_counts;
	}
	
	/**
	 * Counts parse-queue rows where the slice is the primary or the secondary index. The OR counts
	 * a row once even when both columns hold this id, and claimed and unclaimed rows both count.
	 */
	public int getParsingRequestCount(int p_sliceId, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(COUNT_PARSE_SQL_FOR_SLICE);
			try {
				l_stmt.setInt(1, p_sliceId);
				l_stmt.setInt(2, p_sliceId);
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						return l_rset.getInt(1);
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:425", l_sqe);
		}
		return 0;
	}

	/**
	 * Counts the removal-table rows that target the slice.
	 */
	public int getRemoveRequestCount(int p_sliceId, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(COUNT_REMOVE_SQL_FOR_SLICE);
			try {
				l_stmt.setInt(1, p_sliceId);
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						return l_rset.getInt(1);
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:425", l_sqe);
		}
		return 0;
	}

	
	/**
	 * True if a REMOVE for the path is queued at any stage. Each ProcessingMode value is tried in
	 * turn, PARSING against the parse queue and every other value against the index queue, and the
	 * loop returns at the first hit.
	 */
	public boolean checkPathBeingRemoved(int p_pathId, JDBCConnection p_dbcon) throws InternalException {
		for(ProcessingMode l_mode : ProcessingMode.values()) {
			try {
				PreparedStatement l_stmt = p_dbcon.prepareStatement(getExistingRequestSql(l_mode));
				try {
					l_stmt.setInt(1, p_pathId);
					l_stmt.setInt(2, getOperationTypeCode(OperationType.REMOVE));
					ResultSet l_rset = l_stmt.executeQuery();
					try {
						if (l_rset.next()) {
							return true;
						}
					} finally {
						if (l_rset != null) {
							l_rset.close();
						}
					}
				} finally {
					if (l_stmt != null) {
						l_stmt.close();
					}
				}
			} catch(SQLException l_sqe) {
				throw new InternalException("IndexingRequestManagerSql:483", l_sqe);
			}
		}
		return false;
	}
	
	/**
	 * Like checkPathBeingRemoved, but any operation matches, so a queued ADD or UPDATE also
	 * counts.
	 */
	public boolean isScheduledForParsingOrIndexing(int p_pathId, JDBCConnection p_dbcon) throws InternalException {
		for(ProcessingMode l_mode : ProcessingMode.values()) {
			try {
				PreparedStatement l_stmt = p_dbcon.prepareStatement(getExistingPathSql(l_mode));
				try {
					l_stmt.setInt(1, p_pathId);
					ResultSet l_rset = l_stmt.executeQuery();
					try {
						if (l_rset.next()) {
							return true;
						}
					} finally {
						if (l_rset != null) {
							l_rset.close();
						}
					}
				} finally {
					if (l_stmt != null) {
						l_stmt.close();
					}
				}
			} catch(SQLException l_sqe) {
				throw new InternalException("IndexingRequestManagerSql:437", l_sqe);
			}
		}
		return false;
	}

	/**
	 * Looks the path up in the removal table for any slice; the overload below narrows the search
	 * to one slice.
	 */
	public boolean isScheduledForGlobalRemoval(String p_fullPath, int p_virtualServerId, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(getExistingRemovalSql());
			try {
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_fullPath);
				l_stmt.setInt(2, p_virtualServerId);
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						return true;
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:461", l_sqe);
		}
		return false;
	}
	
	/**
	 * Adds the target slice to the match, so a removal queued only for other slices gives false.
	 */
	public boolean isScheduledForGlobalRemoval(String p_fullPath, int p_virtualServerId, int p_indexId, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(getExistingRemovalForIndexSql());
			try {
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_fullPath);
				l_stmt.setInt(2, p_virtualServerId);
				l_stmt.setInt(3, p_indexId);
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset != null && l_rset.next()) {
						return true;
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:461", l_sqe);
		}
		return false;
	}

	/**
	 * Checks only the index queue for a REMOVE row for this path and slice; removal-table rows are
	 * not considered.
	 */
	public boolean isScheduledForRemoval(int p_pathId, int p_indexId, JDBCConnection p_dbcon) throws InternalException {
		return indexingRequestAlreadyExists(p_pathId, OperationType.REMOVE, p_indexId, p_dbcon);
	}

	/**
	 * True while a PREPARE-sourced request (code 2) for the index is still queued: in the parse
	 * queue it is matched on PRIMARY_INDEX_ID only, and in the index queue on TARGET_INDEX_ID.
	 */
	public boolean isPreparePending(int p_indexId, JDBCConnection p_dbcon) throws InternalException {
		for(ProcessingMode l_mode : ProcessingMode.values()) {
			try {
				PreparedStatement l_stmt = p_dbcon.prepareStatement(getPrepareExistsForIndex(l_mode));
				try {
					l_stmt.setInt(1, getSourceCode(RequestSource.PREPARE));
					l_stmt.setInt(2, p_indexId);
					ResultSet l_rset = l_stmt.executeQuery();
					try {
						if (l_rset.next()) {
							return true;
						}
					} finally {
						if (l_rset != null) {
							l_rset.close();
						}
					}
				} finally {
					if (l_stmt != null) {
						l_stmt.close();
					}
				}
			} catch(SQLException l_sqe) {
				throw new InternalException("IndexingRequestManagerSql:695", l_sqe);
			}
		}
		return false;
	}

	/**
	 * The same PREPARE test against the removal table's TARGET_INDEX_ID.
	 */
	public boolean isGlobalPreparePending(int p_indexId, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(getPrepareRemovalExistsForIndex());
			try {
				l_stmt.setInt(1, getSourceCode(RequestSource.PREPARE));
				l_stmt.setInt(2, p_indexId);
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						return true;
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:713", l_sqe);
		}
		return false;
	}

	/**
	 * Returns the id of a parse request whose primary index is not in p_existingIndexIds, or
	 * REQUEST_NOT_FOUND. The query has no ORDER BY or LIMIT, so the id is whichever matching row
	 * the database returns first. With ids {1, 2} the SQL ends in NOT IN (?, ?); secondary index
	 * ids are not checked.
	 */
	public int getNextOrphanedParsingId(Set<Integer> p_existingIndexIds, JDBCConnection p_dbcon) throws InternalException {
		int l_requestId = REQUEST_NOT_FOUND;
		String l_sql = getParsingOrphanSql() + buildPositionSql(p_existingIndexIds.size());
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql);
			try {
				int l_position = 1;
				for(int l_indexId : p_existingIndexIds) {
					l_stmt.setInt(l_position++, l_indexId);
				}

				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						l_requestId = l_rset.getInt(1);
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:721", l_sqe);
		}
		return l_requestId;
	}

	/**
	 * Returns the request id at zero-based position p_offset in ascending id order: 0 gives the
	 * smallest id, 2 the third. An offset at or past the queue size gives REQUEST_NOT_FOUND.
	 */
	public int getNthParsingId(int p_offset, JDBCConnection p_dbcon) throws InternalException {
		int l_requestId = REQUEST_NOT_FOUND;

		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(getNthParsingRequestSql(p_offset));
			try {
				l_stmt.setInt(1, p_offset);
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset.next()) {
						l_requestId = l_rset.getInt(1);
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:721", l_sqe);
		}
		return l_requestId;
	}

	/**
	 * The removal query needs the slice id in two positions, which getAndRemoveNextRemoved binds.
	 */
	protected String getSelectRemovalSql() {
		return SELECT_FROM_REMOVAL_SQL;
	}

	/**
	 * Appends LIMIT 1, so removeOrphanedFromRemoval reads a single orphan per call.
	 */
	protected String getDeleteRemovalOrphanSql(int p_indexesSize) {
		return getDeleteRemovalOrphanBaseSql(p_indexesSize) + " LIMIT 1 ";
	}
	
	protected String getDeleteRemovalOrphanBaseSql(int p_indexesSize) {
		return SELECT_ORPHANED_FROM_REMOVAL_SQL + buildPositionSql(p_indexesSize);
	}
	
	protected String getPendingRemovalSql() {
		return PENDING_REMOVAL_SQL;
	}
	
	/**
	 * PARSING locks in the parse queue and every other mode in the index queue; the mode-based
	 * getters below split the same way.
	 */
	protected String getLockingSql(ProcessingMode p_mode) {
		if(ProcessingMode.PARSING.equals(p_mode)) {
			return LOCK_PARSE_REQUEST_SQL;
		} else {
			return LOCK_INDEX_REQUEST_SQL;
		}
	}

	protected String getRequestByIdSql(ProcessingMode p_mode) {
		if(ProcessingMode.PARSING.equals(p_mode)) {
			return SELECT_PARSE_REQUEST_SQL;
		} else {
			return SELECT_INDEX_REQUEST_SQL;
		}
	}

	
	/**
	 * Lowest request id for one slice; the query binds only the slice id.
	 */
	protected String getNextIndexRowSql() {
		return SELECT_NEXT_INDEX_SQL;
	}
	
	protected String getSelectParsingBatch() {
		return SELECT_PARSE_BATCH_SQL;
	}

	protected String getExistingPathSql(ProcessingMode p_mode) {
		if(ProcessingMode.PARSING.equals(p_mode)) {
			return CHECK_EXISTING_PARSING_SQL;
		} else {
			return CHECK_EXISTING_INDEXING_SQL;
		}
	}

	protected String getExistingRemovalSql() {
		return CHECK_EXISTING_REMOVAL_SQL;
	}
	
	protected String getExistingRemovalForIndexSql() {
		return CHECK_EXISTING_REMOVAL_FOR_INDEX_SQL;
	}

	
	protected String getExistingRequestSql(ProcessingMode p_mode) {
		if(ProcessingMode.PARSING.equals(p_mode)) {
			return CHECK_REQUEST_PATH_PARSING_SQL;
		} else {
			return CHECK_REQUEST_PATH_INDEXING_SQL;
		}
	}

	/**
	 * The two count queries differ in parameters: the parse version takes the owner and then the
	 * cap, the index version only the cap, which getPendingRequestCount binds to match.
	 */
	protected String getCountSql(ProcessingMode p_mode) {
		if(ProcessingMode.PARSING.equals(p_mode)) {
			return COUNT_PARSE_SQL;
		} else {
			return COUNT_INDEX_SQL;
		}
	}

	protected String getPrepareExistsForIndex(ProcessingMode p_mode) {
		if(ProcessingMode.PARSING.equals(p_mode)) {
			return CHECK_PREPARE_PARSE_FOR_INDEX;
		} else {
			return CHECK_PREPARE_INDEX_FOR_INDEX;
		}
	}
	
	protected String getPrepareRemovalExistsForIndex() {
		return CHECK_PREPARE_REMOVAL_FOR_INDEX;
	}
	
	protected String getPendingParsingSql() {
		return PENDING_PARSE_SQL;
	}
	
	protected String getPendingIndexingSql() {
		return INDEXED_PER_INDEX_SQL;
	}
	
	/**
	 * Builds a parenthesized list of placeholders for a NOT IN clause: 3 gives (?, ?, ?). A size
	 * of 0 or less still gives (?), because the last placeholder is appended outside the loop.
	 * Callers bind one parameter per set element, so the counts match only for non-empty sets.
	 */
	protected String buildPositionSql(int p_collectionSize) {
		StringBuilder l_sql = new StringBuilder();
		l_sql.append("(");
		for(int i = 0; i < p_collectionSize - 1; i++) {
			l_sql.append("?, ");
		}
		l_sql.append("?)");
		return l_sql.toString();
	}

	/**
	 * Matches path and operation only, the duplicate rule that insertParseRequest applies.
	 */
	protected String getExistingParsingRequestSql() {
		return CHECK_REQUEST_PATH_PARSING_SQL;
	}
	
	/**
	 * Also matches the target slice, the duplicate rule for index-queue inserts.
	 */
	protected String getExistingIndexingRequestSql() {
		return CHECK_EXISTING_REQUEST_INDEX_SQL;
	}
	
	protected String getParsingOrphanSql() {
		return REMOVED_INDEXES_PARSE;
	}
	
	protected String getIndexingOrphanSql() {
		return REMOVED_INDEXES_INDEX;
	}
	
	/**
	 * Returns the same SQL for every row number; the offset travels as a bound parameter.
	 */
	protected String getNthParsingRequestSql(int p_rowNumber) {
		return SELECT_NTH_PARSING_REQUEST;
	}
	
	private String getDeleteSql(ProcessingMode p_mode) {
		if(ProcessingMode.PARSING.equals(p_mode)) {
			return DELETE_PARSE_SQL;
		} else {
			return DELETE_INDEX_SQL;
		}
	}
	
	/**
	 * Shared insert behind moveToIndexingPhase and insertRemoveRequest. It silently skips the
	 * insert when a row with the same path, operation and target slice exists. The digest is bound
	 * with plain setString, unlike full paths, which go through setUTF8String.
	 */
	private void insertIndexRequest(int p_requestId, int p_pathId, OperationType p_operationType, String p_digest,
			ParseResult p_result, Timestamp p_inserted, RequestSource p_source, IndexSlice p_targetSlice, JDBCConnection p_dbcon) throws InternalException {
		if(!indexingRequestAlreadyExists(p_pathId, p_operationType, p_targetSlice.getId(), p_dbcon)) {
			try {
				PreparedStatement l_stmt = p_dbcon.prepareStatement(INSERT_INDEX_SQL);
				try {
					l_stmt.setInt(1, p_requestId);
					l_stmt.setInt(2, p_pathId);
					l_stmt.setString(3, p_digest);
					l_stmt.setTimestamp(4, p_inserted);
					l_stmt.setInt(5, getOperationTypeCode(p_operationType));
					l_stmt.setInt(6, getParseResultCode(p_result));
					l_stmt.setInt(7, getSourceCode(p_source));
					l_stmt.setInt(8, p_targetSlice.getId());
					l_stmt.execute();
				} finally {
					if (l_stmt != null) {
						l_stmt.close();
					}
				}
			} catch(SQLException l_sqe) {
				throw new InternalException("IndexingRequestManagerSql:123", l_sqe);
			}
		}
	}
	
	/**
	 * Checks if there is parsing request existing for {@code p_pathId} and {@code p_opType}.
	 */
	private boolean parsingRequestAlreadyExists(int p_pathId, OperationType p_opType, JDBCConnection p_dbcon) throws InternalException {
		try {
			PreparedStatement l_stmt = p_dbcon.prepareStatement(getExistingParsingRequestSql());
			try {
				l_stmt.setInt(1, p_pathId);
				l_stmt.setInt(2, getOperationTypeCode(p_opType));
				ResultSet l_rset = l_stmt.executeQuery();
				try {
					if (l_rset != null) {
						if (l_rset.next()) {
							return true;
						}
					}
				} finally {
					if (l_rset != null) {
						l_rset.close();
					}
				}
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:483", l_sqe);
		}
		return false;
	}

	
	
	/**
	 * Checks if there is indexing request existing for {@code p_pathId}, {@code p_opType}
	 * and {@code p_indexId}.
	 */
	private boolean indexingRequestAlreadyExists(int p_pathId, OperationType p_opType, int p_indexId, JDBCConnection p_dbcon) throws InternalException {
		ResultSet l_rset = null;
		try {
			try {
				PreparedStatement l_stmt = p_dbcon.prepareStatement(getExistingIndexingRequestSql());
				try {
					l_stmt.setInt(1, p_pathId);
					l_stmt.setInt(2, getOperationTypeCode(p_opType));
					l_stmt.setInt(3, p_indexId);
					l_rset = l_stmt.executeQuery();
					if (l_rset != null) {
						if (l_rset.next()) {
							return true;
						}
					}
				} finally {
					if (l_stmt != null) {
						l_stmt.close();
					}
				}
			} finally {
				// The result set is closed in this outer finally, after the statement, and an
				// early return of true still passes through both.
				if (l_rset != null) {
					l_rset.close();
				}
			}
		} catch(SQLException l_sqe) {
			throw new InternalException("IndexingRequestManagerSql:483", l_sqe);
		}
		return false;
	}
}
