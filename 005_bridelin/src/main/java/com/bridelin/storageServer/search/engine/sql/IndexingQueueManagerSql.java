/*
 * Reads and edits two database-backed indexing queues: a remove queue in XY_INDEX_REMOVE and a
 * parse queue in XYF_PARSE_QUEUE. Callers pick rows by passing a list of RequestRestriction
 * objects, which the query methods join with AND into a WHERE clause on the alias Q. The methods
 * then bind each restriction's parameters in the same order, moving a shared position counter
 * forward. The parse-queue count and dump can also keep only queued paths whose chain of parent
 * entries in XYF_URLS reaches a given path, using a recursive query. Every SQLException is wrapped
 * in an InternalException, and statements and result sets are closed by try-with-resources.
 */
package com.bridelin.storageServer.search.engine.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.search.engine.IndexEntryToRemove;
import com.bridelin.storageServer.search.engine.IndexingRequest.RequestSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IndexingQueueManagerSql {
    static {
        // Registers this class with ClassVersionCache once, when the class is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/sql/IndexingQueueManagerSql.java#2 $");
    }
    
    /**
     * Sentinel for the path argument of the parse-queue count and dump: passing -1 skips the
     * recursive parent walk and uses the flat query.
     */
    public static final int TARGET_INDEX_UNSPECIFIED = -1;
    
    /**
     * One AND-able condition on the queue alias Q. getNumberOfParameters must equal the number of
     * ? markers in getWherePart, because callers move the bind position forward by that amount
     * before binding the next restriction.
     */
    public interface RequestRestriction {
        String getWherePart();
        /**
         * Binds this restriction's values at p_startPosition, p_startPosition + 1, and so on, one
         * per placeholder in its fragment.
         */
        void setStatementVariable(int p_startPosition, PreparedStatement p_stmt) throws SQLException;
        int getNumberOfParameters();
    }
    
    /**
     * Holds one remove-queue row as loaded by loadRemovedRequest. Path, virtual server and source
     * are delegated to the wrapped IndexEntryToRemove, while the target index and insertion time
     * are stored here.
     */
    public static class RemovedRequest {
        public RemovedRequest(IndexEntryToRemove p_toRemove, int p_targetSlice, long p_inserted) {
            m_requestToRemove = p_toRemove;
            m_targetSlice = p_targetSlice;
            m_inserted = p_inserted;
        }
        
        public String getFullPath() {
            return m_requestToRemove.getFullPath();
        }
        
        public VirtualServer getVirtualServer() {
            return m_requestToRemove.getVirtualServer();
        }
        
        public RequestSource getRequestSource() {
            return m_requestToRemove.getRequestSource();
        }
        
        public int getTargetSlice() {
            return m_targetSlice;
        }
        
        /**
         * Insertion time in milliseconds since the epoch, taken from the row's INSERTED timestamp.
         */
        public long getInserted() {
            return m_inserted;
        }
        
        private IndexEntryToRemove m_requestToRemove;
        private int m_targetSlice;
        private long m_inserted;
    }
    
    /**
     * Matches parse-queue rows through the OWNER column, binding the value 0.
     */
    public static RequestRestriction createNullOwnerRestriction() {
        return new NullOwnerRestriction();
    }
    
    /**
     * Matches parse-queue rows whose primary or secondary index ID equals the given number. The
     * variant below is for the remove queue's TARGET_INDEX_ID.
     */
    public static RequestRestriction createIndexNumberRestriction(int p_indexNumber) {
        return new IndexNumberRestriction(p_indexNumber);
    }
    
    public static RequestRestriction createIndexNumberRemovedRestriction(int p_indexNumber) {
        return new IndexNumberRemovedRestriction(p_indexNumber);
    }
    
    /**
     * Takes the set of index IDs that still exist and matches rows that point at an index outside
     * it. The "Removed" variant checks the remove queue's TARGET_INDEX_ID column.
     */
    public static RequestRestriction createDeletedIndexesRestriction(Set<Integer> p_existingIndexes) {
        return new DeletedIndexesRestriction(p_existingIndexes);
    }
    
    public static RequestRestriction createDeletedIndexesRemovedRestriction(Set<Integer> p_existingIndexes) {
        return new DeletedIndexesRemovedRestriction(p_existingIndexes);
    }
    
    public static RequestRestriction createLostPathRestriction() {
        return new LostPathRestriction();
    }
    
    /**
     * If p_younger is true, keeps rows inserted after p_referenceTime; otherwise keeps rows
     * inserted before it. Rows inserted exactly at the reference time match neither way.
     */
    public static RequestRestriction createAgeRestriction(Timestamp p_referenceTime, boolean p_younger) {
        return new AgeRestriction(p_referenceTime, p_younger);
    }
    
    public static RequestRestriction createSourceRestriction(RequestSource p_source) {
        return new SourceRestriction(p_source);
    }
    
    @SuppressWarnings("resource")
    public int getRemoveQueueRequestCount(List<RequestRestriction> p_restrictions, JDBCConnection p_dbcon) throws InternalException {
        // Build SELECT clause and WHERE clause
        StringBuilder l_mainSql = new StringBuilder("SELECT COUNT(REQUEST_ID) FROM XY_INDEX_REMOVE Q WHERE 1 = 1 ");
        // "WHERE 1 = 1" lets every restriction be added with a leading AND. With an empty list,
        // the query counts the whole remove queue.
        for (RequestRestriction l_restriction : p_restrictions) {
            l_mainSql.append(" AND ");
            l_mainSql.append(l_restriction.getWherePart());
        }
        
        try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_mainSql.toString())) {
            // Set WHERE values
            int l_position = 1;
            // Placeholders are numbered in text order, so binding must go through the restrictions
            // in the same order they were appended. Example: an IndexNumberRemovedRestriction
            // binds at 1, then an AgeRestriction binds at 2.
            for (RequestRestriction l_restriction : p_restrictions) {
                l_restriction.setStatementVariable(l_position, l_stmt);
                l_position += l_restriction.getNumberOfParameters();
            }
            
            // Execute query
            try (ResultSet l_rset = l_stmt.executeQuery()) {
                if (l_rset.next()) {
                    int l_count = l_rset.getInt(1);
                    return l_count;
                }
            }
        } catch (SQLException l_sqe) {
            throw new InternalException("IndexingQueueManagerSql:208",l_sqe);
        }
        
        // Reached only if the query returns no row at all.
        return 0;
    }

    public int getParseQueueRequestCount(List<RequestRestriction> p_restrictions, int p_pathId, JDBCConnection p_dbcon) throws InternalException {
        // With the -1 sentinel, the restrictions alone decide the count and no parent walk is
        // done.
        if (p_pathId == TARGET_INDEX_UNSPECIFIED) {
            return getParseQueueRequestCount(p_restrictions, p_dbcon);
        }
        // Inner subquery that lists the PATH_IDs of queued requests matching the restrictions. It
        // becomes the anchor set of the recursive query below.
        StringBuilder l_selectPathsSql = new StringBuilder("SELECT PATH_ID FROM XYF_PARSE_QUEUE Q WHERE 1 = 1 ");
        for (RequestRestriction l_restriction : p_restrictions) {
            l_selectPathsSql.append(" AND ");
            l_selectPathsSql.append(l_restriction.getWherePart());
        }

        // Build SELECT clause with parameter placeholders repeated as needed
        StringBuilder l_mainSql = new StringBuilder("WITH RECURSIVE NEXT_IN_LINE AS (");
        l_mainSql.append(" SELECT U.PATH_ID, U.PARENT_ID ");
        l_mainSql.append(" FROM XYF_URLS U ");
        l_mainSql.append(" WHERE  U.PATH_ID IN ( ");
        l_mainSql.append(l_selectPathsSql);
        l_mainSql.append(") ");
        l_mainSql.append(" UNION  ALL ");
        l_mainSql.append(" SELECT N.PATH_ID, U.PARENT_ID");
        l_mainSql.append(" FROM  NEXT_IN_LINE N ");
        l_mainSql.append(" JOIN  XYF_URLS U ON U.FILE_ID = N.PARENT_ID AND U.FILE_ID <> ?) ");
        // Counts the chain rows whose parent is the target. Example with target 3: queued path 7
        // has parent 5, and FILE_ID 5 has parent 3. The anchor is (7,5), one step gives (7,3), and
        // the next step is blocked, so the count is 1.
        l_mainSql.append(" SELECT COUNT(PATH_ID) FROM NEXT_IN_LINE WHERE PARENT_ID = ?");
        
        try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_mainSql.toString())) {
            // Set WHERE values
            int l_position = 1;
            for (RequestRestriction l_restriction : p_restrictions) {
                l_restriction.setStatementVariable(l_position, l_stmt);
                l_position += l_restriction.getNumberOfParameters();
            }
            // The restriction placeholders sit inside the anchor subquery and so come first. The
            // "U.FILE_ID <> ?" marker comes next and the final "PARENT_ID = ?" marker last, and
            // both get the target path.
            l_stmt.setInt(l_position++, p_pathId);
            l_stmt.setInt(l_position++, p_pathId);
            
            // Execute query
            try (ResultSet l_rset = l_stmt.executeQuery()) {
                if (l_rset.next()) {
                    int l_count = l_rset.getInt(1);
                    return l_count;
                }
            }
        } catch (SQLException l_sqe) {
            throw new InternalException("IndexingQueueManagerSql:90",l_sqe);
        }
        
        // Reached only if the query returns no row at all.
        return 0;
    }

    /**
     * Returns the REQUEST_IDs of matching remove-queue rows. The list is empty when nothing
     * matches, and since there is no ORDER BY, the order is whatever the database returns.
     */
    public List<Integer> getRemoveQueueDump(List<RequestRestriction> p_restrictions, JDBCConnection p_dbcon) throws InternalException {
        List<Integer> l_ids = new ArrayList<Integer>();
        
        // Build SELECT clause and WHERE clause
        StringBuilder l_mainSql = new StringBuilder("SELECT REQUEST_ID FROM XY_INDEX_REMOVE Q WHERE 1 = 1 ");
        for (RequestRestriction l_restriction : p_restrictions) {
            l_mainSql.append(" AND ");
            l_mainSql.append(l_restriction.getWherePart());
        }
        
        try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_mainSql.toString())) {
            // Set WHERE values
            int l_position = 1;
            for (RequestRestriction l_restriction : p_restrictions) {
                l_restriction.setStatementVariable(l_position, l_stmt);
                l_position += l_restriction.getNumberOfParameters();
            }
            
            // Execute query
            try (ResultSet l_rset = l_stmt.executeQuery()) {
                while (l_rset.next()) {
                    int l_id = l_rset.getInt(1);
                    l_ids.add(l_id);
                }
            }
        } catch (SQLException l_sqe) {
            throw new InternalException("IndexingQueueManagerSql:208",l_sqe);
        }
        
        return l_ids;
    }

    @SuppressWarnings("resource")
    public RemovedRequest loadRemovedRequest(int p_requestId, JDBCConnection p_dbcon) throws InternalException {
        RemovedRequest l_request = null;
        
        // Build SELECT clause and WHERE clause
        StringBuilder l_mainSql = new StringBuilder("SELECT FULL_PATH, VIRTUAL_SERVER, INSERTED, SOURCE_OPERATION, TARGET_INDEX_ID FROM XY_INDEX_REMOVE WHERE REQUEST_ID = ? ");
        
        try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_mainSql.toString())) {
            l_stmt.setInt(1, p_requestId);
            
            // Execute query
            try (ResultSet l_rset = l_stmt.executeQuery()) {
                if (l_rset.next()) {
                    // The column index is incremented before each read, so the reads must stay in
                    // the same order as the SELECT list: path, server, inserted, source, target
                    // index.
                    int l_col = 0;
                    String l_fullPath = l_rset.getString(++l_col);
                    
                    int l_virtualServerId = l_rset.getInt(++l_col);
                    // The stored number is turned back into a VirtualServer through
                    // VirtualServerImpl.find.
                    VirtualServer l_virtualServer = VirtualServerImpl.find(l_virtualServerId);
                    
                    Timestamp l_inserted = l_rset.getTimestamp(++l_col);
                    
                    // The stored integer is mapped back to the enum through
                    // IndexingRequestManagerSql. SourceRestriction uses the inverse mapping,
                    // getSourceCode.
                    RequestSource l_source = IndexingRequestManagerSql.getSourceFromInt(l_rset.getInt(++l_col));
                    
                    int l_targetIndex = l_rset.getInt(++l_col);
                    
                    l_request = new RemovedRequest(new IndexEntryToRemove(l_fullPath, l_virtualServer, l_source), l_targetIndex, l_inserted.getTime());
                }
            }
        } catch (SQLException l_sqe) {
            throw new InternalException("IndexingQueueManagerSql:239",l_sqe);
        }
        
        // Null when no row has this request ID.
        return l_request;
    }

    public boolean deleteRemoveRequest(int p_requestId, JDBCConnection p_dbcon) throws InternalException {
        try (PreparedStatement l_stmt = p_dbcon.prepareStatement(" DELETE FROM XY_INDEX_REMOVE WHERE REQUEST_ID = ? ")) {
            l_stmt.setInt(1, p_requestId);
            
            int l_deleteRequests = l_stmt.executeUpdate();
            // True only when exactly one row was deleted. If no row had this ID, the method
            // returns false without throwing.
            if (l_deleteRequests == 1) {
                return true;
            }
        } catch (SQLException l_sqe) {
            throw new InternalException("IndexingQueueManagerSql:249",l_sqe);
        }
        return false;
    }

    /**
     * Same selection as the path-restricted count, but it returns the REQUEST_IDs of the matching
     * queue entries instead of counting them.
     */
    @SuppressWarnings("resource")
    public List<Integer> getParseQueueDump(List<RequestRestriction> p_restrictions, int p_pathId, JDBCConnection p_dbcon) throws InternalException {
        if (p_pathId == TARGET_INDEX_UNSPECIFIED) {
            // The -1 sentinel falls back to the flat dump, with no parent walk.
            return getParseQueueDump(p_restrictions, p_dbcon);
        }
        List<Integer> l_ids = new ArrayList<Integer>();
        
        StringBuilder l_selectPathsSql = new StringBuilder("SELECT PATH_ID FROM XYF_PARSE_QUEUE Q WHERE 1 = 1 ");
        for (RequestRestriction l_restriction : p_restrictions) {
            l_selectPathsSql.append(" AND ");
            l_selectPathsSql.append(l_restriction.getWherePart());
        }

        // Build SELECT clause with parameter placeholders repeated as needed
        StringBuilder l_mainSql = new StringBuilder("WITH RECURSIVE NEXT_IN_LINE AS (");
        l_mainSql.append(" SELECT U.PATH_ID, U.PARENT_ID ");
        l_mainSql.append(" FROM XYF_URLS U ");
        l_mainSql.append(" WHERE  U.PATH_ID IN ( ");
        l_mainSql.append(l_selectPathsSql);
        l_mainSql.append(") ");
        l_mainSql.append(" UNION  ALL ");
        l_mainSql.append(" SELECT N.PATH_ID, U.PARENT_ID");
        l_mainSql.append(" FROM  NEXT_IN_LINE N ");
        l_mainSql.append(" JOIN  XYF_URLS U ON U.FILE_ID = N.PARENT_ID AND U.FILE_ID <> ?) ");
        // Joins the walked chains back to the parse queue on PATH_ID. A path with several queue
        // entries therefore returns each of their request IDs.
        l_mainSql.append(" SELECT REQUEST_ID FROM XYF_PARSE_QUEUE PQ ");
        l_mainSql.append(" JOIN NEXT_IN_LINE N ON (PQ.PATH_ID = N.PATH_ID) WHERE PARENT_ID = ? ");
        
        try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_mainSql.toString())) {
            // Set WHERE values
            int l_position = 1;
            for (RequestRestriction l_restriction : p_restrictions) {
                l_restriction.setStatementVariable(l_position, l_stmt);
                l_position += l_restriction.getNumberOfParameters();
            }
            // Bound in the same order as in the count version: restriction placeholders, then the
            // recursion guard, then the final parent filter.
            l_stmt.setInt(l_position++, p_pathId);
            l_stmt.setInt(l_position++, p_pathId);
            
            // Execute query
            try (ResultSet l_rset = l_stmt.executeQuery()) {
                while (l_rset.next()) {
                    int l_id = l_rset.getInt(1);
                    l_ids.add(l_id);
                }
            }
        } catch (SQLException l_sqe) {
            throw new InternalException("IndexingQueueManagerSql:90",l_sqe);
        }
        
        return l_ids;
    }
    
    /**
     * Writes the caller-supplied ID into PRIMARY_INDEX_ID and clears SECONDARY_INDEX_ID to SQL
     * NULL. The row's current secondary value is not read, and an unknown request ID changes
     * nothing without an error.
     */
    public void changeSecondaryIndexToPrimary(int p_requestId, int p_secondaryIndexId, JDBCConnection p_dbcon) throws InternalException {
        try (PreparedStatement l_stmt = p_dbcon.prepareStatement(" UPDATE XYF_PARSE_QUEUE SET PRIMARY_INDEX_ID = ?, SECONDARY_INDEX_ID = ? WHERE REQUEST_ID = ? ")) {
            l_stmt.setInt(1, p_secondaryIndexId);
            l_stmt.setNull(2, Types.INTEGER);
            l_stmt.setInt(3, p_requestId);
            l_stmt.executeUpdate();
        } catch (SQLException l_sqe) {
            throw new InternalException("IndexingQueueManagerSql:161",l_sqe);
        }
    }
    
    /**
     * Clears SECONDARY_INDEX_ID and leaves PRIMARY_INDEX_ID as it is.
     */
    public void keepOnlyPrimaryIndexId(int p_requestId, JDBCConnection p_dbcon) throws InternalException {
        try (PreparedStatement l_stmt = p_dbcon.prepareStatement(" UPDATE XYF_PARSE_QUEUE SET SECONDARY_INDEX_ID = ? WHERE REQUEST_ID = ? ")) {
            l_stmt.setNull(1, Types.INTEGER);
            l_stmt.setInt(2, p_requestId);
            l_stmt.executeUpdate();
        } catch (SQLException l_sqe) {
            throw new InternalException("IndexingQueueManagerSql:172",l_sqe);
        }
    }

    @SuppressWarnings("resource")
    protected int getParseQueueRequestCount(List<RequestRestriction> p_restrictions, JDBCConnection p_dbcon) throws InternalException {
        // Build SELECT clause and WHERE clause
        StringBuilder l_sql = new StringBuilder("SELECT COUNT(REQUEST_ID) FROM XYF_PARSE_QUEUE Q WHERE 1 = 1 ");
        for (RequestRestriction l_restriction : p_restrictions) {
            l_sql.append(" AND ");
            l_sql.append(l_restriction.getWherePart());
        }
        
        try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql.toString())) {
            // Set WHERE values
            int l_position = 1;
            for (RequestRestriction l_restriction : p_restrictions) {
                l_restriction.setStatementVariable(l_position, l_stmt);
                l_position += l_restriction.getNumberOfParameters();
            }
            
            // Execute query
            try (ResultSet l_rset = l_stmt.executeQuery()) {
                if (l_rset.next()) {
                    int l_count = l_rset.getInt(1);
                    return l_count;
                }
            }
        } catch (SQLException l_sqe) {
            throw new InternalException("IndexingQueueManagerSql:200",l_sqe);
        }
        
        return 0;
    }

    /**
     * The flat parse-queue dump: REQUEST_IDs of every matching row, in no defined order.
     */
    protected List<Integer> getParseQueueDump(List<RequestRestriction> p_restrictions, JDBCConnection p_dbcon) throws InternalException {
        List<Integer> l_ids = new ArrayList<Integer>();
        
        // Build SELECT clause and WHERE clause
        StringBuilder l_sql = new StringBuilder("SELECT REQUEST_ID FROM XYF_PARSE_QUEUE Q WHERE 1 = 1 ");
        for (RequestRestriction l_restriction : p_restrictions) {
            l_sql.append(" AND ");
            l_sql.append(l_restriction.getWherePart());
        }
        
        try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql.toString())) {
            // Set WHERE values
            int l_position = 1;
            for (RequestRestriction l_restriction : p_restrictions) {
                l_restriction.setStatementVariable(l_position, l_stmt);
                l_position += l_restriction.getNumberOfParameters();
            }
            
            // Execute query
            try (ResultSet l_rset = l_stmt.executeQuery()) {
                while (l_rset.next()) {
                    int l_id = l_rset.getInt(1);
                    l_ids.add(l_id);
                }
            }
        } catch (SQLException l_sqe) {
            throw new InternalException("IndexingQueueManagerSql:200",l_sqe);
        }
        
        return l_ids;
    }

    /**
     * Compares Q.INSERTED with a bound timestamp. The comparison operator is fixed when the object
     * is built.
     */
    private static class AgeRestriction implements RequestRestriction {
        public AgeRestriction(Timestamp p_referenceTime, boolean p_younger) {
            m_referenceTime = p_referenceTime;
            
            if (p_younger) {
                m_relation = " > ";
            } else {
                m_relation = " < ";
            }
        }
        
        @Override
        public String getWherePart() {
            return " Q.INSERTED " + m_relation + " ? ";
        }

        @Override
        public void setStatementVariable(int p_startPosition, PreparedStatement p_stmt) throws SQLException {
            p_stmt.setTimestamp(p_startPosition, m_referenceTime);
        }

        @Override
        public int getNumberOfParameters() {
            return 1;
        }
        
        private Timestamp m_referenceTime;
        private String m_relation;
    }
    
    private static class SourceRestriction implements RequestRestriction {
        public SourceRestriction(RequestSource p_source) {
            m_source = p_source;
        }
        
        @Override
        public String getWherePart() {
            return " Q.SOURCE_OPERATION = ? ";
        }

        @Override
        public void setStatementVariable(int p_startPosition, PreparedStatement p_stmt) throws SQLException {
            // The enum is stored in SOURCE_OPERATION as its integer code, so the restriction binds
            // that code and not the enum itself.
            p_stmt.setInt(p_startPosition, IndexingRequestManagerSql.getSourceCode(m_source));
        }

        @Override
        public int getNumberOfParameters() {
            return 1;
        }
        
        private RequestSource m_source;
    }
    
    /**
     * Remove-queue counterpart of IndexNumberRestriction: that queue has a single TARGET_INDEX_ID
     * column.
     */
    private static class IndexNumberRemovedRestriction implements RequestRestriction {
        public IndexNumberRemovedRestriction(int p_indexNumber) {
            m_indexNumber = p_indexNumber;
        }
        
        @Override
        public String getWherePart() {
            return " (Q.TARGET_INDEX_ID = ?) ";
        }

        @Override
        public void setStatementVariable(int p_startPosition, PreparedStatement p_stmt) throws SQLException {
            p_stmt.setInt(p_startPosition, m_indexNumber);
        }

        @Override
        public int getNumberOfParameters() {
            return 1;
        }
        
        private int m_indexNumber;
    }
        
    private static class IndexNumberRestriction implements RequestRestriction {
        public IndexNumberRestriction(int p_indexNumber) {
            m_indexNumber = p_indexNumber;
        }
        
        @Override
        public String getWherePart() {
            // The fragment has two placeholders, so the same number is bound twice and
            // getNumberOfParameters reports 2.
            return " (Q.PRIMARY_INDEX_ID = ? OR Q.SECONDARY_INDEX_ID = ?) ";
        }

        @Override
        public void setStatementVariable(int p_startPosition, PreparedStatement p_stmt) throws SQLException {
            p_stmt.setInt(p_startPosition, m_indexNumber);
            p_stmt.setInt(p_startPosition + 1, m_indexNumber);
        }

        @Override
        public int getNumberOfParameters() {
            return 2;
        }
        
        private int m_indexNumber;
    }
    
    /**
     * Keeps its own HashSet copy of the existing IDs, so duplicates in the input collapse. Later
     * changes to the caller's set do not alter the query.
     */
    private static class DeletedIndexesRemovedRestriction implements RequestRestriction {
        public DeletedIndexesRemovedRestriction(Set<Integer> p_existingIndexes) {
            m_existing.addAll(p_existingIndexes);
        }
        
        @Override
        public String getWherePart() {
            StringBuilder l_sql = new StringBuilder();
            l_sql.append(" ( Q.TARGET_INDEX_ID NOT IN ");
            l_sql.append(buildPositionSql(m_existing.size()));
            l_sql.append(" ) ");
            
            return l_sql.toString();
        }

        @Override
        public void setStatementVariable(int p_startPosition, PreparedStatement p_stmt) throws SQLException {
            // Copies the set to a list so positions can be assigned by index. The bind order does
            // not affect the result of a NOT IN list.
            List<Integer> l_indexIds = new ArrayList<Integer>(m_existing);
            
            for (int l_pos = 0; l_pos < l_indexIds.size(); l_pos++) {
                p_stmt.setInt(p_startPosition + l_pos, l_indexIds.get(l_pos).intValue());
            }
        }

        @Override
        public int getNumberOfParameters() {
            return m_existing.size();
        }
        
        private Set<Integer> m_existing = new HashSet<Integer>();
    }
    
    private static class DeletedIndexesRestriction implements RequestRestriction {
        public DeletedIndexesRestriction(Set<Integer> p_existingIndexes) {
            m_existing.addAll(p_existingIndexes);
        }
        
        @Override
        public String getWherePart() {
            StringBuilder l_sql = new StringBuilder();
            l_sql.append(" ( Q.PRIMARY_INDEX_ID NOT IN ");
            l_sql.append(buildPositionSql(m_existing.size()));
            l_sql.append(" OR Q.SECONDARY_INDEX_ID NOT IN ");
            l_sql.append(buildPositionSql(m_existing.size()));
            l_sql.append(" ) ");
            
            return l_sql.toString();
        }

        @Override
        public void setStatementVariable(int p_startPosition, PreparedStatement p_stmt) throws SQLException {
            // The list holds the set twice: the first copy fills the primary NOT IN list and the
            // second fills the secondary one, which is why getNumberOfParameters doubles the size.
            List<Integer> l_indexIds = new ArrayList<Integer>(m_existing);
            l_indexIds.addAll(m_existing);
            
            for (int l_pos = 0; l_pos < l_indexIds.size(); l_pos++) {
                p_stmt.setInt(p_startPosition + l_pos, l_indexIds.get(l_pos).intValue());
            }
        }

        @Override
        public int getNumberOfParameters() {
            return m_existing.size() * 2;
        }
        
        private Set<Integer> m_existing = new HashSet<Integer>();
    }
    
    /**
     * Matches queue entries whose PATH_ID has no row in XYF_URLS. It binds nothing and reports
     * zero parameters, so the callers' position counter stays where it is.
     */
    private static class LostPathRestriction implements RequestRestriction {
        @Override
        public String getWherePart() {
            return " NOT EXISTS (SELECT 1 FROM XYF_URLS URLS WHERE URLS.PATH_ID = Q.PATH_ID) ";
        }

        @Override
        public void setStatementVariable(int p_startPosition, PreparedStatement p_stmt) throws SQLException {
        }

        @Override
        public int getNumberOfParameters() {
            return 0;
        }
    }
    
    private static class NullOwnerRestriction implements RequestRestriction {
        @Override
        public String getWherePart() {
            // Tests OWNER for equality with the bound value. It is not an IS NULL test.
            return " Q.OWNER = ?";
        }

        @Override
        public void setStatementVariable(int p_startPosition, PreparedStatement p_stmt) throws SQLException {
            p_stmt.setInt(p_startPosition, 0);
        }

        @Override
        public int getNumberOfParameters() {
            return 1;
        }
    }

    /**
     * Comma-separated question marks in parentheses; at least one is always produced.
     *
     * @param p_collectionSize Number of placeholders.
     * @return E.g., <code>"(?, ?, ?)"</code>
     */
    private static String buildPositionSql(int p_collectionSize) {
        StringBuilder l_sql = new StringBuilder();
        l_sql.append("(");
        // Adds size − 1 "?, " pieces, then closes with "?)". Example: size 3 gives "(?, ?, " and
        // then "(?, ?, ?)". Size 0 or below skips the loop and gives "(?)".
        for (int l_index = 0; l_index < p_collectionSize - 1; l_index++) {
            l_sql.append("?, ");
        }
        l_sql.append("?)");
        return l_sql.toString();
    }

}
