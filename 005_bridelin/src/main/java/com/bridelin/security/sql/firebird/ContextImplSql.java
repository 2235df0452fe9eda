/*
 * Resets one bandwidth usage row by setting PERIOD_START to the given time and BYTES_THIS_PERIOD
 * to zero, then committing. The row updated is the one with the highest BANDWIDTH_ID among several
 * candidates: rows for the top-level directory, the sub-level directory or the file path on the
 * given virtual server, directories below the sub-level directory that contain the file path, and
 * any '/' row. whereClause supplies that subquery with ten placeholders, which
 * resetBandwidthPeriodStart binds in order after its two SET values.
 */
package com.bridelin.security.sql.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ContextImplSql extends com.bridelin.security.sql.ContextImplSql
{
	static
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/security/sql/firebird/ContextImplSql.java,v 1.2 2007/02/17 23:09:22 jroe Exp $");
	}
	
    //-----------------------------------------------------------------------------
    public void resetBandwidthPeriodStart(JDBCConnection p_dbcon, Timestamp p_rightNow, int p_virtualServer,
    		String p_tlDir, String p_slDir, String p_fullFilePath)
            throws InternalException
    {
        PreparedStatement l_stmt = null;

        try {
            try {
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BANDWIDTH_USAGE SET PERIOD_START = CAST(? AS TIMESTAMP), BYTES_THIS_PERIOD = ? " + whereClause());

                l_stmt.setTimestamp(1, p_rightNow);
                l_stmt.setLong(2, 0); // BYTES_THIS_PERIOD

                // Where-clause parameters start at 3 because the SET clause uses 1 and 2; the
                // binding order must follow the ? order in whereClause, so the prefix branch takes
                // slDir twice, then fullFilePath, then the server.
                int index = 3; // parameters of the where clause
                ((JDBCPreparedStatement) l_stmt).setUTF8String(index++, p_tlDir);
                l_stmt.setInt(index++, p_virtualServer);

                ((JDBCPreparedStatement) l_stmt).setUTF8String(index++, p_slDir);
                l_stmt.setInt(index++, p_virtualServer);

                ((JDBCPreparedStatement) l_stmt).setUTF8String(index++, p_fullFilePath);
                l_stmt.setInt(index++, p_virtualServer);

                ((JDBCPreparedStatement) l_stmt).setUTF8String(index++, p_slDir);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(index++, p_slDir);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(index++, p_fullFilePath);
                l_stmt.setInt(index++, p_virtualServer);

                // If no candidate row exists, MAX returns NULL, the comparison with NULL matches
                // nothing, and zero rows are updated without an error.
                l_stmt.executeUpdate();

                p_dbcon.commit();
            }
            finally {
                // Closing in finally releases the statement even when binding or executing fails,
                // in which case commit is skipped; an SQLException from close is also wrapped by
                // the outer catch.
                if(l_stmt != null)
                    l_stmt.close();
            }
        }
        catch (SQLException e) {
            throw new InternalException("ContextImplSql:70", e);
        }
    }

    /**
     * The prefix branch uses '0', the character after '/', as an upper bound: with slDir "/a" and
     * path "/a/b/c.txt", DIRECTORY "/a/b" lies in ["/a/", "/a0") and the path is LIKE "/a/b/%", so
     * that row matches. The '/' branch has no server filter.
     */
    private String whereClause()
    {
        return "WHERE BANDWIDTH_ID = " +
                "(" +
                   "SELECT MAX(BWID.BANDWIDTH_ID) " +
                     "FROM  " +
                        "(" +
                             //top level directory
                              "SELECT BANDWIDTH_ID " +
                             "FROM XYF_BANDWIDTH_USAGE XBU " +
                             "WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
                             " UNION ALL " +
                             //sub level directory
                              "SELECT BANDWIDTH_ID " +
                             "FROM XYF_BANDWIDTH_USAGE " +
                             "WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
                             " UNION ALL " +
                             // file path
                              "SELECT BANDWIDTH_ID " +
                             "FROM XYF_BANDWIDTH_USAGE " +
                             "WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
                             " UNION ALL " +
                             // parent directory
                              "SELECT BANDWIDTH_ID " +
                             "FROM XYF_BANDWIDTH_USAGE " +
                             "WHERE (DIRECTORY >= (? || '/') AND DIRECTORY < (? || '0')) AND ? LIKE DIRECTORY || '/%' AND DIRECTORY_VIRTUAL_SERVER=? " +
                             " UNION ALL " +
                             // root directory
                              "SELECT BANDWIDTH_ID " +
                             "FROM XYF_BANDWIDTH_USAGE " +
                             "WHERE DIRECTORY='/'" +
                       ") AS BWID" +
             ")";
    }
}
