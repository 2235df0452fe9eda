/*
 * Holds Oracle SQL for numbered steps of the upgrade it extends: a restart table, new display_name
 * and primary_flag columns, a renamed file-systems unique index, and a copy of rows from
 * V330_XY_FILE_SYSTEMS into XY_FILE_SYSTEMS. The copy in step530 reads the V330_ table and maps
 * the old external-storage columns onto the new storage-location columns.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class OracleGlobalSchemaUpgradeFrom330To40 extends GlobalSchemaUpgradeFrom330To40
{
	static {
	   ClassVersionCache.addClass( "$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleGlobalSchemaUpgradeFrom330To40.java,v 51.1 2005/11/15 01:02:35 devuser Exp $");
	}

	public OracleGlobalSchemaUpgradeFrom330To40( ProgressAnnouncer p_announcer)
	{
		super( p_announcer);
	}
	
	protected void step10( Statement p_regStmt, Connection p_dbcon)
		throws SQLException
	{
		// When the create fails, for instance because the table is already there, the rollback
		// runs and the exception is not rethrown, so this step never fails.
		try {
			p_regStmt.execute("create table v330_upgrade_restart ("+
				"step varchar2(100))");
			p_dbcon.commit();
		}
		catch(SQLException l_se) {
			p_dbcon.rollback();
		}
	}
	
	/**
	 * Create the display name column
	 * @param p_regStmt
	 * @throws SQLException
	 */
	protected void step430( Statement p_regStmt) throws SQLException
	{
		// Adding the column leaves display_name null on every existing row until step530 fills the
		// new table.
		p_regStmt.execute( "alter table xy_file_systems "+
			"add display_name varchar2(100) ");

	}

	/**
	 * Renames the unique index of the file systems table.
	 * 
	 * @param p_regStmt
	 * @param p_dbcon
	 * @param p_pstmt
	 * @throws SQLException
	 */
	protected void step510( Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) 
		throws SQLException
	{
		// Only the index name changes here. The parameters other than p_regStmt are not
		// referenced.
		p_regStmt.execute("ALTER INDEX XY_FILE_SYSTEMS_U1 RENAME TO V330_XY_FILE_SYSTEMS_U1");
	}

	/**
	 * Copies the file systems from the old table, translating the display name into the national character set.
	 */
	protected void step530( Statement p_regStmt) throws SQLException
	{
		// When EXTERNAL_STORAGE_ENABLED is 'Y' with EXTERNAL_STORAGE_ID 7, the row gets
		// STORAGE_LOCATION 7 and TEMPORARY_STORAGE_LOCATION 0. Any other flag, including null,
		// gives 0 and -1. DATABASE_DELETE_DAYS fills TEMPORARY_DELETE_DAYS, and TRANSLATE converts
		// DISPLAY_NAME to the national character set.
		p_regStmt.execute("INSERT INTO XY_FILE_SYSTEMS ("+
			          "NAME, TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_CONNECTION_URL, "+
			          " CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, "+
			          " CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, "+
			          " TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS"+
			          ", DISPLAY_NAME"+
			          ") SELECT "+
			          " NAME, TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_CONNECTION_URL, "+
			          " CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, "+
			          " CONNECTION_DEAD_SECONDS, "+
			          " CASE WHEN EXTERNAL_STORAGE_ENABLED = 'Y' THEN EXTERNAL_STORAGE_ID                                           ELSE 0 END, "+
			          " CASE WHEN EXTERNAL_STORAGE_ENABLED = 'Y' THEN 0 ELSE -1 END, "+
			          " DATABASE_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS"+
			          ", TRANSLATE(DISPLAY_NAME USING NCHAR_CS) "+
			          "FROM V330_XY_FILE_SYSTEMS");
	}
	
	protected void step820( Statement p_regStmt) throws SQLException
	{
		// The new one-character column is nullable, so existing alias rows get null.
		p_regStmt.execute("alter table xy_network_address_aliases "+
				  " add primary_flag VARCHAR2(1) ");
	}
}
