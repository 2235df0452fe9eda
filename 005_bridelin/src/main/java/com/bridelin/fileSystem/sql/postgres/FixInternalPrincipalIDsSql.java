package com.bridelin.fileSystem.sql.postgres;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.SQLException;

/**
 * This overrides the sister class in fileSystem.sql and implements the DAO functionality for PostgreSQL
*/
public class FixInternalPrincipalIDsSql extends com.bridelin.fileSystem.sql.FixInternalPrincipalIDsSql
{

	/**	
	This method checks for the existance of a table in a PostgreSQL database.
	@param p_tableName - The name of the table to check for existance
	@param p_dbcon - The database connection to use
	@return true if the table exists, false is not
	 */
	public boolean tableExists(String p_tableName, java.sql.Connection p_dbcon) throws SQLException
	{
		java.sql.PreparedStatement l_stmt = null;
		java.sql.ResultSet l_rset = null;
		try
		{
			l_stmt = p_dbcon.prepareStatement("SELECT relname FROM pg_class WHERE relname = ? AND relam = ?");
			// Unquoted identifiers are folded to lower case in pg_class, so a mixed-case name
			// would otherwise never match.
			l_stmt.setString(1, p_tableName.toLowerCase());	// table names are always lower case in the RDBMS
			// Only index entries have a nonzero access method, so requiring zero limits the match
			// to non-index relations.
			l_stmt.setInt(2, 0);	// the 0 filters out indexes
			l_rset = l_stmt.executeQuery();
			if( l_rset.next() )
			{
				return true;
			}
		}
		finally
		{
			// Both objects are closed on every path, including when a row is found and the method
			// returns early.
			if( l_stmt != null )
			{
				l_stmt.close();
				l_stmt = null;
			}
			if( l_rset != null )
			{
				l_rset.close();
				l_rset = null;
			}
		}
		return false;
	}

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/postgres/FixInternalPrincipalIDsSql.java#2 $");
	}

}
