/*
 * Builds and runs the query that finds rows in IDG_USERS whose e-mail matches a pattern,
 * optionally capped to a row count. The open result set is returned wrapped with its statement,
 * and the text of the row cap comes from an overridable method.
 */
package com.bridelin.storageServer.api.directoryService.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.IDG_USERS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DirectoryServicePrincipalManagerSql {
	static {
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/sql/DirectoryServicePrincipalManagerSql.java#12 $" );
	}

	public JDBCResultSetWrapper findByEmail(JDBCConnection p_dbcon, String p_email, int p_maxResults) throws InternalException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try {
			// Null e-mails are compared as a single space, and the parameter set below is
			// uppercased too, so the LIKE match ignores case and p_email may carry LIKE wildcards.
			String l_sql = "SELECT IU.PRINCIPAL_ID, IU.USERNAME, IU.USER_SERVER, IU.USER_AUTHENTICATOR, IU.DISPLAY_NAME, IU.HOME_DIRECTORY, IU.HOME_DIRECTORY_VIRTUAL_SERVER, IU.USER_AUTHENTICATION_TYPE, IU.DATE_TIME_FORMAT_MASK, IU.TIMEZONE_ID,  IU.LANGUAGE_CODE, IU.EMAIL, IU.TOKEN, IU.CREATION_DATE, IU.LAST_UPDATE_DATE FROM IDG_USERS IU WHERE UPPER(CASE WHEN IU.EMAIL IS NULL THEN ' ' ELSE IU.EMAIL END) LIKE " + p_dbcon.getVarcharStmtParam(IDG_USERS.EMAIL);

			// A value of -1 means no row cap.
			if (p_maxResults != -1)
			{
			  l_sql += getMaxResultsSql(p_maxResults);
			}

			l_stmt = p_dbcon.prepareStatement(l_sql);
			l_stmt.setString(1, p_email.toUpperCase());
			l_rset = l_stmt.executeQuery();

			// The wrapper holds both the statement and the result set, and closing them is left to
			// the caller.
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);

		} catch (SQLException l_sqe) {
			// On failure both are closed before the error is wrapped, and errors from close are
			// ignored.
			try {
				if (l_rset != null) {
					l_rset.close();
				}

				if (l_stmt != null) {
					l_stmt.close();
				}
			} catch (SQLException l_sqe2) {
			}

			throw new InternalException("DirectoryServicePrincipalManagerSql:79", l_sqe);
		}
	}

	/**
	 * @param p_maxResults - limit the number of returned rows to p_maxResults
	 */
	protected String getMaxResultsSql(int p_maxResults)
	{
	  // For 50 this yields LIMIT 50 padded with spaces; a subclass can override it to emit other
	  // limit syntax.
	  return " LIMIT " + p_maxResults + " ";
	}
}
