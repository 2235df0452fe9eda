/*
 * Samples blob records held at one storage location and reports which blob IDs no longer have a
 * row in XYF_BLOBS. pickBlobsFromStorage calls getBlobsFromStorage, which builds its SELECT
 * through getSqlStringPickBlobIdsFromStorage and getBlobFilter and binds it through
 * setStmtForSqlPickBlobIdsFromStorage. Those builders and the binder must agree on the order and
 * number of ? parameters. The first pass starts at a random digest prefix so that different calls
 * can return different blobs, and a second pass without the prefix runs when too few records come
 * back. The public methods rethrow SQLException as InternalException.
 */
package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.tables.XYF_BLOBS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * @bridelinRestricted
 */
public class ExternalStorageDocStoreWatchdogSql
{
    private static final String[] DIGEST_CHARACTERS = new String[] {"A", "B", "C", "D", "E", "F", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * These are the storage states a blob must have to be picked. Each value adds one
     * STORAGE_STATE placeholder to the filter.
     */
    private static final int[] ACCEPTABLE_BLOBS_STATES = new int[] {48, 60};
    /**
     * Multiplier for the row limit of the inner digest subquery, so that enough candidates survive
     * the later location and state filter.
     */
    private static final int LIMIT_EXTENSION = 10;
    
    /**
     * Picks the list of random persisted blobs
     * @param p_dbConn The database connection
     * @param p_storageLocation The storage location
     * @param p_minCountOfRandomBlobIds The minimal limit of blobs to pick
     * @param p_maxCountOfRandomBlobIds The maximal limit of blobs to pick
     * @return The list of database records about the found persisted blobs (can be empty)
     * @bridelinRestricted
     */
    public Map<Integer, String> pickBlobsFromStorage(JDBCConnection p_dbConn, int p_storageLocation, int p_minCountOfRandomBlobIds, int p_maxCountOfRandomBlobIds)
            throws InternalException
    {
        try {
            Map<Integer, String> l_blobIds;
            l_blobIds = getBlobsFromStorage(p_dbConn, p_storageLocation, p_maxCountOfRandomBlobIds, true);
            // Example: min 3, max 5. If the random-prefix pass returns 2 records, the query is
            // rerun without the digest filter, and that result is returned even if it is still
            // under 3.
            if (l_blobIds.size() < p_minCountOfRandomBlobIds) {
                l_blobIds = getBlobsFromStorage(p_dbConn, p_storageLocation, p_maxCountOfRandomBlobIds, false);
            }
            return l_blobIds;
        } catch (SQLException l_se) {
            throw new InternalException("ExternalStorageWatchdogSql:48", l_se);
        }
    }

    /**
     * Get ids which do not exist in database
     * @param p_dbConn The database connection
     * @param p_blobIds The blob ids to check
     * @return The list of deleted blob's ids
     * @throws com.bridelin.common.InternalException
     * @bridelinRestricted
     */
    public Set<Integer> getNonExistingBlobs(JDBCConnection p_dbConn, Set<Integer> p_blobIds) throws InternalException {
        // Returns early so that no statement with an empty IN list is built.
        if (p_blobIds.size() == 0) return new HashSet<>();

        StringBuilder l_sb = new StringBuilder(110);
        l_sb.append("SELECT BLOB_ID FROM XYF_BLOBS WHERE BLOB_ID IN (?");
        int l_size = p_blobIds.size();
        // Adds one placeholder per ID, so 3 IDs give IN (?,?,?).
        for (int l_index = 1; l_index < l_size; l_index++) {
            l_sb.append(',').append('?');
        }
        l_sb.append(')');
        
        try (PreparedStatement l_stmt = p_dbConn.prepareStatement(l_sb.toString())) {
            int l_paramIndex = 1;
            for (int l_blobId : p_blobIds) {
                l_stmt.setInt(l_paramIndex, l_blobId);
                l_paramIndex++;
            }
            try (ResultSet l_rset = l_stmt.executeQuery()) {
                // Starts from all requested IDs and removes each ID the query returned, leaving
                // those with no row.
                Set<Integer> l_nonExistingBlobIds = new HashSet<Integer>(p_blobIds);
                while (l_rset.next()) {
                    l_nonExistingBlobIds.remove(l_rset.getInt(1));
                }
                return l_nonExistingBlobIds;
            }
        } catch (SQLException l_se) {
            throw new InternalException("ExternalStorageWatchdogSql:48", l_se);
        }
    }
    
    /**
     * @bridelinRestricted
     */
    protected String getBlobFilter(int[] p_blobStates) {
        StringBuilder l_sb = new StringBuilder("STORAGE_LOCATION = ? ");
        // For {48, 60} this yields "STORAGE_LOCATION = ? AND (STORAGE_STATE = ? OR STORAGE_STATE =
        // ? ) ", while an empty array leaves only the location test. The trailing space keeps the
        // appended LIMIT separate.
        if (p_blobStates.length > 0) {
            l_sb.append("AND (STORAGE_STATE = ? ");
            int l_stateCount = p_blobStates.length;
            for (int l_index = 1; l_index < l_stateCount; l_index++) {
                l_sb.append("OR STORAGE_STATE = ? ");
            }
            l_sb.append(") ");
        }
        return l_sb.toString();
    }
    
    /**
     * Extends the maximal number of entries to pick by LIMIT_EXTENSION
     * @bridelinRestricted
     */
    protected int getLimitExtended(int p_limit) {
        return p_limit * LIMIT_EXTENSION;
    }
    
    /**
     * @bridelinRestricted
     */
    protected String getSqlStringPickBlobIdsFromStorage(JDBCConnection p_dbConn, int[] p_blobStates, boolean p_digestFilter)
            throws SQLException
    {
        StringBuilder l_sb = new StringBuilder();
        l_sb.append("SELECT BLOB_ID, STORAGE_FILENAME ").append("FROM ");
        // With the digest filter, the inner query first takes rows whose DIGEST is at or above the
        // bound prefix, capped by the extended limit. The outer location, state and limit filter
        // then applies to those rows.
        if (p_digestFilter) {
            l_sb.append("(SELECT BLOB_ID, STORAGE_STATE, STORAGE_LOCATION, STORAGE_FILENAME ")
                    .append("FROM XYF_BLOBS ")
                    .append("WHERE DIGEST >= ").append(p_dbConn.getVarcharStmtParam(XYF_BLOBS.DIGEST))
                    .append(" LIMIT ?) B ");
        } else {
            l_sb.append("XYF_BLOBS ");
        }
        l_sb.append("WHERE ").append(getBlobFilter(p_blobStates))
            .append("LIMIT ?");

        return l_sb.toString();
    }

    /**
     * @bridelinRestricted
     */
    protected void setStmtForSqlPickBlobIdsFromStorage(PreparedStatement p_stmt, String p_digestStart, int p_storageLocation, int[] p_blobStates, int p_maxCountOfRandomBlobIds)
            throws SQLException
    {
        int l_paramIndex = 1;
        // The digest and extended-limit parameters are bound only for a non-blank prefix, which
        // matches the subquery added when p_digestFilter is true; getBlobsFromStorage passes a
        // prefix only in that case. Binding order is prefix, max times 10, location, each state,
        // then max, so max 5 binds 50 and later 5.
        if (StringUtils.isNotBlank(p_digestStart)) {
            p_stmt.setString(l_paramIndex++, p_digestStart);
            p_stmt.setInt(l_paramIndex++, getLimitExtended(p_maxCountOfRandomBlobIds));
        }
        p_stmt.setInt(l_paramIndex++, p_storageLocation);
        for (int l_blobState : p_blobStates) {
            p_stmt.setInt(l_paramIndex++, l_blobState);
        }
        p_stmt.setInt(l_paramIndex++, p_maxCountOfRandomBlobIds);
    }

    private String getRandomDigestStringPrefix() {
        // Picks one of the sixteen characters with a new Random on each call. Bound as a string
        // against DIGEST >= ?, it sets where in digest order the inner query begins.
        return DIGEST_CHARACTERS[new Random().nextInt(DIGEST_CHARACTERS.length)];
    }

    private Map<Integer, String> getBlobsFromStorage(JDBCConnection p_dbConn, int p_storageLocation, int p_maxCountOfRandomBlobIds, boolean p_digestFilter)
            throws SQLException
    {
        String l_sql = getSqlStringPickBlobIdsFromStorage(p_dbConn, ACCEPTABLE_BLOBS_STATES, p_digestFilter);
        try (PreparedStatement l_stmt = p_dbConn.prepareStatement(l_sql)) {
            String l_digestString = null;
            if (p_digestFilter) {
                l_digestString = getRandomDigestStringPrefix();
            }
            setStmtForSqlPickBlobIdsFromStorage(l_stmt, l_digestString, p_storageLocation, ACCEPTABLE_BLOBS_STATES, p_maxCountOfRandomBlobIds);
            try (ResultSet l_rset = l_stmt.executeQuery()) {
                Map<Integer, String> l_blobIds = new HashMap<Integer, String>();
                while (l_rset.next()) {
                    // Map keys are BLOB_ID and values are STORAGE_FILENAME.
                    l_blobIds.put(l_rset.getInt(1), l_rset.getString(2));
                }
                return l_blobIds;
            }
        }
    }

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/sql/ExternalStorageDocStoreWatchdogSql.java#2 $");
    }
}
