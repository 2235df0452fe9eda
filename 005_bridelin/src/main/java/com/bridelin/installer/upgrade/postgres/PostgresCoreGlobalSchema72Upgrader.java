/*
 * Supplies the PostgreSQL-specific parts of the 7.2 core global schema upgrade: an installer built
 * from the upgrader's database info, and a table-existence check against the pg_class catalog.
 */
package com.bridelin.installer.upgrade.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.install.Installer;
import com.bridelin.installer.install.PostgresCoreGlobalSchemaInstaller;
import com.bridelin.installer.upgrade.CoreGlobalSchema72Upgrader;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PostgresCoreGlobalSchema72Upgrader extends CoreGlobalSchema72Upgrader {
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/postgres/PostgresCoreGlobalSchema72Upgrader.java#6 $");
	}
	
	public PostgresCoreGlobalSchema72Upgrader(GlobalSchemaInfo p_dbInfo) {
		super(p_dbInfo);
	}

	public Installer getInstaller() {
		return new PostgresCoreGlobalSchemaInstaller((GlobalSchemaInfo)getDatabaseInfo());
	}
	
	/**
	* Determines if the specified table exists in the database
	*/
	public boolean tableExists(String p_tableName) 
    throws InstallModelException, NoValueException, SQLException
	{
		PreparedStatement l_stmt = null; 
		ResultSet l_rset = null;
		try {
			l_stmt = getPreparedStatement("SELECT relname FROM pg_class WHERE relname = ? AND relam = ?");
			// PostgreSQL folds unquoted identifiers to lowercase, so a mixed-case name such as
			// "XY_Abilities" is matched as "xy_abilities".
			l_stmt.setString(1,p_tableName.toLowerCase());
			l_stmt.setInt(2,0);
			l_rset = l_stmt.executeQuery();
			// Any matching row counts as existing; the query does not filter by schema, so a
			// same-named relation in any schema also matches.
			if(l_rset.next()) {
				return true;
			} else {
				return false;
			}
		} finally {
			// The finally block runs after either return or on an exception, so the statement and
			// result set are closed on every path.
			if(l_stmt != null) {
				l_stmt.close();
				l_stmt = null;
			}
			if(l_rset != null) {
				l_rset.close();
				l_rset = null;
			}
		}
	}
}
