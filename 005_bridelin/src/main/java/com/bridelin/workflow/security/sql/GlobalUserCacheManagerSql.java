package com.bridelin.workflow.security.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.tables.XY_CACHED_PRINCIPALS;
import com.bridelin.util.XSSLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GlobalUserCacheManagerSql {

    static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/security/sql/GlobalUserCacheManagerSql.java#15 $");
    }

    private static final int START_OF_SEQUENCE = 1000;

    /*
     * The caches of principals with an ID below START_OF_SEQUENCE are always
     * considered up to date.
     */
    public boolean isCacheCurrent(JDBCConnection p_conDB, int p_iPrincipalID, String p_strGroupDigest, int p_numberOfGroups, boolean p_isGlobal) throws InternalException {

	// We always assume all caches for general users are up to date; see
	// note above
	if (p_iPrincipalID < START_OF_SEQUENCE) {
	    return true;
	}

	try {

	    PreparedStatement l_statementSelect = null;
	    ResultSet l_setSelect = null;

	    try {
		// The F prefix selects the non-global table; the two tables share the same columns, so the
		// same query serves both.
		String l_sqlFromTable = "XY" + (p_isGlobal ? "" : "F") + "_CACHED_PRINCIPALS";

		l_statementSelect = p_conDB.prepareStatement(
			"SELECT COUNT(*) " + "FROM " + l_sqlFromTable + " WHERE PRINCIPAL_ID = ? " + "AND ALT_PRINCIPAL_ID >= ? " + "AND DIGEST = "
				+ p_conDB.getVarcharStmtParam(XY_CACHED_PRINCIPALS.DIGEST));

		l_statementSelect.setInt(1, p_iPrincipalID);
		// Only alternate IDs at or above START_OF_SEQUENCE are counted, plus the principal's own
		// row; fixed codes such as 1 and 3 fall below the limit and are skipped.
		l_statementSelect.setInt(2, START_OF_SEQUENCE);
		l_statementSelect.setString(3, p_strGroupDigest);
		l_setSelect = l_statementSelect.executeQuery();

		// A COUNT query always yields exactly one row, so the final return false is only reached
		// if the driver returns none.
		if (l_setSelect.next()) {

		    // If we have no entries at all, then it's not the right
		    // one
		    if (l_setSelect.getInt(1) == 0)
			return false;

		    // If we have the digest, but not all of the groups, it's
		    // not the right one
		    // As -1 refers to the ALL PRINCIPALS record, not
		    // considered
		    // a group
		    return l_setSelect.getInt(1) - 1 == p_numberOfGroups;
		}
	    }
	    finally {
		if (l_setSelect != null)
		    l_setSelect.close();
		if (l_statementSelect != null)
		    l_statementSelect.close();
	    }
	}
	catch (SQLException l_exSQL) {
	    throw new InternalException("GlobalUserCacheManagerSql:66", l_exSQL);
	}

	// The count did not match and nothing was cached for this digest, so the caller should rebuild
	// the cache.
	return false;
    }

    /**
     * Tests only that the principal has rows in the global cache stamped with the digest; the
     * number of groups is not checked.
     */
    public boolean isCacheCurrent(JDBCConnection p_conDB, int p_iPrincipalID, String p_strGroupDigest) throws InternalException {
	PreparedStatement l_statementSelect = null;
	ResultSet l_setSelect = null;
	try {
	    try {
		l_statementSelect = p_conDB.prepareStatement("SELECT COUNT(*) FROM XY_CACHED_PRINCIPALS WHERE PRINCIPAL_ID = ? AND DIGEST = "
			+ p_conDB.getVarcharStmtParam(XY_CACHED_PRINCIPALS.DIGEST));
		l_statementSelect.setInt(1, p_iPrincipalID);
		l_statementSelect.setString(2, p_strGroupDigest);
		l_setSelect = l_statementSelect.executeQuery();
		return l_setSelect.next() && l_setSelect.getInt(1) > 0;
	    }
	    finally {
		if (l_setSelect != null)
		    l_setSelect.close();
		if (l_statementSelect != null)
		    l_statementSelect.close();
	    }
	}
	catch (SQLException l_exSQL) {
	    throw new InternalException("GlobalUserCacheManagerSql:68", l_exSQL);
	}
    }

    /**
     * Locks the principal's row of the global cache table.
     */
    public void lockCacheTableForReplacingPrincipals(JDBCConnection p_conDB, int p_iPrincipalID) throws InternalException {
	lockCacheTableForReplacingPrincipals(p_conDB, p_iPrincipalID, true);
    }

    /**
     * Takes a row lock on the principal's own row so that concurrent rebuilds of the same
     * principal's cache run one after another. The lock lasts until the caller's transaction ends.
     */
    public void lockCacheTableForReplacingPrincipals(JDBCConnection p_conDB, int p_iPrincipalID, boolean p_isGlobal) throws InternalException {
	PreparedStatement l_stmt = null;
	ResultSet l_setSelect = null;

	String l_lockStatement = "";
	try {
	    try {
		l_lockStatement = "SELECT PRINCIPAL_ID FROM XY" + (p_isGlobal ? "" : "F") + "_CACHED_PRINCIPALS " + "WHERE PRINCIPAL_ID = ? "
			+ "AND ALT_PRINCIPAL_ID = PRINCIPAL_ID " + "FOR UPDATE";

		l_stmt = p_conDB.prepareStatement(l_lockStatement);
		l_stmt.setInt(1, p_iPrincipalID);
		l_setSelect = l_stmt.executeQuery(); // lock it

		// A non-global principal with no row yet has nothing to lock, so the ALL PRINCIPALS row
		// (code 1) of the non-global table is locked instead, which serialises first-time inserts.
		if (!p_isGlobal) {
		    if (!l_setSelect.next()) {
			l_setSelect.close();
			l_setSelect = null;
			l_stmt.close();
			l_stmt = null;

			l_lockStatement = "SELECT PRINCIPAL_ID " + "FROM XYF_CACHED_PRINCIPALS " + "WHERE PRINCIPAL_ID = ? " + "AND ALT_PRINCIPAL_ID = PRINCIPAL_ID "
				+ "FOR UPDATE";

			l_stmt = p_conDB.prepareStatement(l_lockStatement);
			l_stmt.setInt(1, 1);
			l_setSelect = l_stmt.executeQuery(); // lock it

			// A missing code 1 row leaves nothing locked; this is only logged and the call still
			// returns normally.
			if (!l_setSelect.next()) {

			    // no record for "ALL PRINCIPALS" code 1; this is
			    // only logged, no exception is thrown
			    if (XSSLog.m_bInfo)
				XSSLog.log(1, "GlobalUserCacheManagerSql:114", "Your XYF_CACHED_PRINCIPALS does not contain ALL PRINCIPALS record (code 1)");
			}
		    }
		}
	    }
	    finally {
		if (null != l_setSelect)
		    l_setSelect.close();
		if (null != l_stmt)
		    l_stmt.close();
	    }
	}
	catch (SQLException l_sqe) {
	    throw new InternalException("GlobalUserCacheManagerSql:80", l_sqe);
	}
    }

    /**
     * Replaces every cached row for the principal with a new set, all stamped with the same
     * digest. The caller is expected to have locked first and to commit afterwards. Duplicate IDs
     * in p_iGroupPrincipalIDs are inserted as they come.
     */
    public void updateCachedPrincipals(JDBCConnection p_conDB, int p_iPrincipalID, boolean p_bIsAuthenticated, String p_strGroupDigest, int[] p_iGroupPrincipalIDs,
	    boolean p_isGlobal) throws InternalException {

	PreparedStatement l_stmt = null;

	try {
	    try {
		l_stmt = p_conDB.prepareStatement("DELETE FROM XY" + (p_isGlobal ? "" : "F") + "_CACHED_PRINCIPALS " + "WHERE PRINCIPAL_ID = ? ");
		l_stmt.setInt(1, p_iPrincipalID);

		l_stmt.execute();

		l_stmt.close();
		l_stmt = null;

		// Initial entries for the principal itself, all and authenticated
		l_stmt = p_conDB.prepareStatement("INSERT INTO XY" + (p_isGlobal ? "" : "F") + "_CACHED_PRINCIPALS " + "(PRINCIPAL_ID, ALT_PRINCIPAL_ID, DIGEST) "
			+ "VALUES (?,?,?) ");

		// THE PRINCIPAL ITSELF
		l_stmt.setInt(1, p_iPrincipalID);
		l_stmt.setInt(2, p_iPrincipalID);
		l_stmt.setString(3, p_strGroupDigest);
		l_stmt.executeUpdate();

		// ALL PRINCIPALS
		l_stmt.setInt(1, p_iPrincipalID);
		// Code 1 gives every cached principal its membership in ALL PRINCIPALS.
		l_stmt.setInt(2, 1); // code 1
		l_stmt.setString(3, p_strGroupDigest);
		l_stmt.executeUpdate();

		// AUTHENTICATED PRINCIPALS
		if (p_bIsAuthenticated) {
		    l_stmt.setInt(1, p_iPrincipalID);
		    // Code 3 is added only for authenticated principals.
		    l_stmt.setInt(2, 3); // code 3
		    l_stmt.setString(3, p_strGroupDigest);
		    l_stmt.executeUpdate();
		}
		// The group principals
		for (int i = 0; i < p_iGroupPrincipalIDs.length; i++) {
		    l_stmt.setInt(1, p_iPrincipalID);
		    l_stmt.setInt(2, p_iGroupPrincipalIDs[i]);
		    l_stmt.setString(3, p_strGroupDigest);
		    l_stmt.executeUpdate();
		}
	    }
	    finally {
		if (null != l_stmt)
		    l_stmt.close();
	    }
	}
	catch (SQLException l_sqe) {
	    throw new InternalException("GlobalUserCacheManagerSql:80", l_sqe);
	}
    }

}
