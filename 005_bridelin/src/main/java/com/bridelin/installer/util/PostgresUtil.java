package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.engine.ProgressAnnouncer;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
* Utilities for Postgres to be used in more than one place
*/
public class PostgresUtil
{
	/**
	* Checks that the correct encoding and collation are set for the database. Throws an exception if a parameter is invalid.
	*
	* The valid locale for the EDM database is LC_COLLATE = 'C'.
	* 
	* The only valid encoding for the EDM database is Unicode (UNICODE or UTF8).
	*
	* @param p_announcer used to show progress messages
	* @param p_dbInfo information about the database (not used)
	* @param p_dbcon a connection to the Postgres database
	*/
	public static void validateDBParameters( ProgressAnnouncer p_announcer, DatabaseInfo p_dbInfo, Connection p_dbcon )
		throws InstallModelException, NoValueException
	{
		p_announcer.announceShowMessage( "VALIDATE_POSTGRES_DATABASE", null );
		try
		{
			p_dbcon.setAutoCommit( false );
			// Auto-commit is turned off before these queries and is not restored here, so the
			// caller gets the connection back in that state.
			PreparedStatement l_stmt = p_dbcon.prepareStatement(
				"SELECT PG_ENCODING_TO_CHAR(ENCODING)" +
				" FROM PG_DATABASE" +
				" WHERE DATNAME = CURRENT_DATABASE()" );
			ResultSet l_rset = l_stmt.executeQuery();
			// The result of next() is not checked, so a missing row shows up as an SQLException
			// from getString and is reported as ERROR_TESTING_SETUP.
			l_rset.next();
			String l_encoding = l_rset.getString(1);
			// Both names are accepted because Postgres may report Unicode as either UNICODE or
			// UTF8.
			if ( !(l_encoding.equalsIgnoreCase("UNICODE") || l_encoding.equalsIgnoreCase("UTF8") ) )
				throw new InstallModelException( "PostgresUtil:66", "INVALID_DATABASE_ENCODING" );
			l_rset.close();
			l_stmt.close();

			// Collation is checked only after encoding passes, so a database with both problems
			// reports only the encoding error.
			l_stmt = p_dbcon.prepareStatement( "SHOW LC_COLLATE" );
			l_rset = l_stmt.executeQuery();
			l_rset.next();
			String l_collation = l_rset.getString(1);
			// Only the exact locale "C" passes, in any letter case; a longer name such as C.UTF-8
			// is rejected.
			if ( !(l_collation.equalsIgnoreCase( "C" ) ) )
				throw new InstallModelException( "PostgresUtil:77", "INVALID_DATABASE_COLLATION" );

			p_announcer.announceShowMessage( "DB_SETUP_VALID", null );
		}
		catch( SQLException l_sqe )
		{
			throw new InstallModelException( "PostgresUtil:82", "ERROR_TESTING_SETUP", l_sqe );
		}

	}// validateDBParameters
		
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/PostgresUtil.java#17 $");
	}

}
