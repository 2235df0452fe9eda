package com.bridelin.security.sql.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** 
 * 
 * NOTES:  This is SQL implementation for the DAL PrincipalUtil interface for the FireBird dbtarget.
 */
public class PrincipalUtilSql extends com.bridelin.security.sql.PrincipalUtilSql
{

	static
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/security/sql/firebird/PrincipalUtilSql.java,v 1.1 2006/11/07 02:29:57 mdoe Exp $");
	}
	
	/**
	 * check to see if we have a cached principal that corresponds to the
	 * principalID and digest of this request
	 */
	public boolean isCacheCurrent(JDBCConnection p_conDB, int p_iPrincipalID, String p_strGroupDigest) throws InternalException
	{
		try
		{
			PreparedStatement l_statementSelect = null;
			ResultSet l_setSelect = null;

			try
			{
				// ROWS 1 restricts the result to one row, because only whether a row exists is
				// needed.
				l_statementSelect = p_conDB.prepareStatement("SELECT 1 FROM XY_CACHED_PRINCIPALS WHERE PRINCIPAL_ID = ? AND DIGEST = ? ROWS 1");
				l_statementSelect.setInt(1, p_iPrincipalID);
				l_statementSelect.setString(2, p_strGroupDigest);
				l_setSelect = l_statementSelect.executeQuery();

				// True only when some cached row has both this principal ID and exactly this
				// digest; a digest that differs counts as stale.
				return l_setSelect.next();
			} finally
			{
				// The result set is closed before its statement; both are closed on every path,
				// including the return.
				if (l_setSelect != null)
					l_setSelect.close();
				if (l_statementSelect != null)
					l_statementSelect.close();
			}
		} catch (SQLException l_exSQL)
		{
			throw new InternalException("PrincipalUtilSql:68", l_exSQL);
		}
	}

}
