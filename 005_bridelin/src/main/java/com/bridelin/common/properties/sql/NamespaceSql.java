/*
 * Maps namespace names to numeric IDs in XY_NAMESPACES and back, and adds new namespaces, all on a
 * caller-supplied JDBCConnection. The two lookups pass their open statement and result set to the
 * connection's wrapper, which leaves the caller to read and close them. They close both themselves
 * only on SQLException, before rethrowing it as InternalException. create inserts a row only when
 * the name is absent, then commits.
 */
package com.bridelin.common.properties.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NamespaceSql {
    
    /**
     * The cast requires prepareStatement to return a JDBCPreparedStatement. The wrapped rows hold
     * NAMESPACE_ID and are empty for an unknown name.
     */
    public JDBCResultSetWrapper findFromName(JDBCConnection p_dbcon, String p_namespace) throws InternalException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try {
            l_stmt = p_dbcon.prepareStatement("SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = ?");
            ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_namespace);
            l_rset = l_stmt.executeQuery();
            // On success the statement and result set stay open inside the wrapper for the caller.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            // Close errors are swallowed so that the original SQLException is the one rethrown.
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            } catch (SQLException l_sqe2) {
            }
            throw new InternalException("NamespaceSql:67", l_sqe);
        }
    }
    
    /**
     * Follows the same pattern as findFromName, but is keyed by an int ID and yields
     * NAMESPACE_NAME rows.
     */
    public JDBCResultSetWrapper findFromID(JDBCConnection p_dbcon, int p_namespaceID) throws InternalException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try {
            l_stmt = p_dbcon.prepareStatement("SELECT NAMESPACE_NAME FROM XY_NAMESPACES WHERE NAMESPACE_ID = ?");
            l_stmt.setInt(1, p_namespaceID);
            l_rset = l_stmt.executeQuery();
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
            }
            throw new InternalException("NamespaceSql:93", l_sqe);
        }
    }
    
    public int create(JDBCConnection p_dbcon, int p_namespaceID, String p_namespace) throws InternalException {
        PreparedStatement l_stmt = null;
        int l_created = 0;
        try {
            try {
                // NOT EXISTS checks the name, not the ID, so an existing name inserts nothing and
                // raises no error. The returned count is 1 for a new row and 0 otherwise.
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) "
                        + "SELECT  ?, ? FROM BRIDELIN_DUAL WHERE NOT EXISTS "
                        + " (SELECT 1 FROM XY_NAMESPACES "
                        + "   WHERE NAMESPACE_NAME = ?)");
                l_stmt.setInt(1, p_namespaceID);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_namespace);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(3, p_namespace);
                l_created = l_stmt.executeUpdate();
                // Commits even when zero rows were inserted.
                p_dbcon.commit();
            } finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            return l_created;
        } catch (SQLException l_sqe) {
            throw new InternalException("NamespaceSql:117", l_sqe);
        }
    }

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/sql/NamespaceSql.java#10 $"); }
}
