/*
 * Reads and deletes rows of XY_RUNNING_SERVERS through the caller's JDBCConnection. find looks up
 * one server by host and admin port, getServers returns every row, and removeServer deletes the
 * matching row. The two readers hand an open statement and result set to a JDBCResultSetWrapper,
 * closing them only when a SQLException occurs. removeServer closes its own statement. Failures
 * surface as InternalException with the SQLException as cause.
 */
package com.bridelin.storageServer.admin.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XY_RUNNING_SERVERS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *
 * Methods for finding and interacting with servers.
 */
public class ServerSql {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/sql/ServerSql.java#21 $");
    }

    /**
     *
     * @return JDBCResultset of XY_RUNNING_SERVERS: HOST, INTERNAL_ADMIN_PORT, SERVER_GROUP, DATE_STARTED
     */
    public JDBCResultSetWrapper find(JDBCConnection p_dbcon, String p_ipAddress, int p_port) throws InternalException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {
            // HOST is matched through the text from getVarcharStmtParam and bound with setString
            // at index 1. The port is bound at index 2, which assumes that text holds exactly one
            // placeholder.
            l_stmt = p_dbcon.prepareStatement("SELECT HOST, INTERNAL_ADMIN_PORT, SERVER_GROUP, DATE_STARTED FROM XY_RUNNING_SERVERS" + " WHERE HOST = " + p_dbcon.getVarcharStmtParam(XY_RUNNING_SERVERS.HOST) + " AND INTERNAL_ADMIN_PORT = ?");

            l_stmt.setString(1, p_ipAddress);
            l_stmt.setInt(2, p_port);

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
                 //ignore
            }
            // The message is a fixed tag without the SQL error text, which stays reachable through
            // the cause. getServers throws with the same tag, so the tag alone does not tell the
            // two apart.
            throw new InternalException("ServerSql:10", l_sqe);
        }
    }

    /**
     *
     * @return JDBCResultset of XY_RUNNING_SERVERS: HOST, INTERNAL_ADMIN_PORT, SERVER_GROUP, DATE_STARTED
     */
    public JDBCResultSetWrapper getServers(JDBCConnection p_dbcon) throws InternalException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try {
            // There is no WHERE clause, so every row is returned. An empty table yields a wrapper
            // over an empty result set.
            l_stmt = p_dbcon.prepareStatement("SELECT HOST, INTERNAL_ADMIN_PORT, SERVER_GROUP, DATE_STARTED FROM XY_RUNNING_SERVERS");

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
                 //ignore
            }
            throw new InternalException("ServerSql:10", l_sqe);
        }
    }

    /**
     * Deletes the row for this host and admin port. The update count is not checked, so when no
     * row matches, nothing is raised.
     */
    public void removeServer(JDBCConnection p_dbcon, String p_ipAddress, int p_adminPort) throws InternalException {
        PreparedStatement l_stmt = null;
        try {
            try {
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_RUNNING_SERVERS" + " WHERE HOST = " + p_dbcon.getVarcharStmtParam(XY_RUNNING_SERVERS.HOST) + " AND INTERNAL_ADMIN_PORT = ?");
                l_stmt.setString(1, p_ipAddress);
                l_stmt.setInt(2, p_adminPort);

                l_stmt.executeUpdate();
            } finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        } catch (SQLException l_sqe) {
            throw new InternalException("ServerSql:20", l_sqe);
        }
    }
}
