/*
 * Builds and runs the SQL for bandwidth throttling rows in XYF_BANDWIDTH_USAGE. Both public
 * methods append whereClause, which selects one row by the highest matching BANDWIDTH_ID, so every
 * positional parameter they bind must follow its placeholder order. isBandwidthAvailable returns
 * an open wrapper over the statement and result set. resetBandwidthPeriodStart updates that row
 * and commits.
 */
package com.bridelin.security.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * This is the implementation class for SQL queries for ContextImpl.
 */
public class ContextImplSql
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/sql/ContextImplSql.java#24 $");
	}


	/** 
	 * BANDWIDTH_THROTTLING - Reads the bandwidth usage row that applies to the given directories.
	 * The caller is responsible for closing the returned wrapper.
	 */
	public JDBCResultSetWrapper isBandwidthAvailable(JDBCConnection p_dbcon, String p_tlDir, String p_slDir, String p_dir, int p_virtualServer)
		throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			// All ten parameters belong to whereClause: directory and virtual server pairs for the
			// top-level, second-level and given directories, then the range subquery's parameters.
			l_stmt = p_dbcon.prepareStatement("SELECT PERIOD_START, BYTES_THIS_PERIOD, BYTES_TOTAL, BANDWIDTH_QUOTA "+
				"FROM XYF_BANDWIDTH_USAGE "+whereClause());

			( (JDBCPreparedStatement)l_stmt ).setUTF8String(1, p_tlDir);
			l_stmt.setInt(2, p_virtualServer);

			( (JDBCPreparedStatement)l_stmt ).setUTF8String(3, p_slDir);
			l_stmt.setInt(4, p_virtualServer);

			( (JDBCPreparedStatement)l_stmt ).setUTF8String(5, p_dir);
			l_stmt.setInt(6, p_virtualServer);

			( (JDBCPreparedStatement)l_stmt ).setUTF8String(7, p_slDir);

			( (JDBCPreparedStatement)l_stmt ).setUTF8String(8, p_slDir);

			( (JDBCPreparedStatement)l_stmt ).setUTF8String(9, p_dir);
			// Parameters 7 and 8 bound the range: for second-level directory "/a" the range runs
			// from "/a/" up to but not including "/a0", because '0' directly follows '/' in ASCII.
			// Parameter 9 must also match DIRECTORY followed by "/" and anything else.
			l_stmt.setInt(10, p_virtualServer);

			l_rset = l_stmt.executeQuery();

			// On success, the statement and result set pass to the wrapper and stay open until the
			// caller closes it.
			return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset );
		}
		catch(SQLException l_sqe)
		{
			// On failure both are closed here, because no wrapper was returned to own them.
			try
			{
				if(l_rset != null)
				{
					l_rset.close();
				}

				if(l_stmt != null)
				{
					l_stmt.close();
				}
			}
			catch(SQLException l_sqe2)
			{
				// Nothing can be done here.
			}

			throw new InternalException("ContextImplSql:10", l_sqe);
		}
	}


	/**
	 * BANDWIDTH_THROTTLING - Reset period start 
	 */
	public void resetBandwidthPeriodStart(JDBCConnection p_dbcon, Timestamp p_rightNow, int p_virtualServer, String p_tlDir, String p_slDir, String p_fullFilePath)
		throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// The SET clause uses two placeholders, so every whereClause parameter is shifted
				// by two positions compared with isBandwidthAvailable.
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BANDWIDTH_USAGE SET PERIOD_START = CAST(? AS TIMESTAMPTZ), BYTES_THIS_PERIOD = ? "+
					whereClause());

				l_stmt.setTimestamp(1, p_rightNow);
				// Zero restarts the byte count for the new period.
				l_stmt.setLong(2, 0);

				( (JDBCPreparedStatement)l_stmt ).setUTF8String(3, p_tlDir);
				l_stmt.setInt(4, p_virtualServer);

				( (JDBCPreparedStatement)l_stmt ).setUTF8String(5, p_slDir);
				l_stmt.setInt(6, p_virtualServer);

				( (JDBCPreparedStatement)l_stmt ).setUTF8String(7, p_fullFilePath);
				l_stmt.setInt(8, p_virtualServer);

				( (JDBCPreparedStatement)l_stmt ).setUTF8String(9, p_slDir);

				( (JDBCPreparedStatement)l_stmt ).setUTF8String(10, p_slDir);

				( (JDBCPreparedStatement)l_stmt ).setUTF8String(11, p_fullFilePath);
				l_stmt.setInt(12, p_virtualServer);

				l_stmt.executeUpdate();
				// Commits through the connection right after the update, before the statement is
				// closed.
				p_dbcon.commit();
			}
			finally
			{
				if (l_stmt!=null)
				{
					l_stmt.close();
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("ContextImplSql:106", l_sqe);
		}

		return;
	}


	/**
	 * BANDWIDTH_THROTTLING - Where clause for bandwidth throttling queries
	 * <p/>
	 * Selects the highest BANDWIDTH_ID among the rows for the given directories,
	 * the directories between the second level directory and the path, and the root.
	 */
	private String whereClause()
	{
		// If several candidate rows match, the largest id wins. If none match, MAX yields NULL and
		// BANDWIDTH_ID = NULL matches nothing, so the read returns no row and the update changes
		// none. The root '/' branch has no placeholder and no virtual server condition.
		return "WHERE BANDWIDTH_ID = "+
			"(SELECT MAX(BWID.BANDWIDTH_ID) " +
			"FROM  (SELECT BANDWIDTH_ID "+
			"FROM XYF_BANDWIDTH_USAGE XBU "+
			"WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
			" UNION ALL " +
			"SELECT BANDWIDTH_ID " +
			"FROM XYF_BANDWIDTH_USAGE "+
			"WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
			" UNION ALL " +
			"SELECT BANDWIDTH_ID " +
			"FROM XYF_BANDWIDTH_USAGE "+
			"WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
			" UNION ALL " +
			"SELECT BANDWIDTH_ID " +
			"FROM XYF_BANDWIDTH_USAGE "+
			"WHERE (DIRECTORY >= (? || '/') AND DIRECTORY < (? || '0')) AND ? LIKE DIRECTORY || '/%' AND DIRECTORY_VIRTUAL_SERVER=? " +
			" UNION ALL " +
			"SELECT BANDWIDTH_ID " +
			"FROM XYF_BANDWIDTH_USAGE "+
			"WHERE DIRECTORY='/') AS BWID)";
	}
	

}
