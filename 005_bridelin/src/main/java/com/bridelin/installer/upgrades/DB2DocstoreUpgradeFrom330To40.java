package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A class to run a DB2 version of the Docstore upgrade from 3.30 to 4.0.
 * 
 */

public class DB2DocstoreUpgradeFrom330To40 extends DocstoreUpgradeFrom330To40
{
    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DB2DocstoreUpgradeFrom330To40.java,v 51.1 2005/11/15 01:02:35 jdoe Exp $");
    }


	/**
	 * Constructor.
	 */
	public DB2DocstoreUpgradeFrom330To40(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}
	
	
	/**
	 * Create the restart table that stores which step was done,
	 * in case we need to restart the upgrade. If the table
	 * already exists, the failure is rolled back and ignored.
	 */
	protected void step10(Statement p_regStmt, Connection p_filesDBCon)
							throws SQLException
	{
		StringBuffer l_sql = new StringBuffer();
		l_sql.append("create table v330_upgrade_restart (step varchar(100))");

		// Creating the restart table fails if it already exists, so any exception is rolled back
		// and swallowed. A rerun of the upgrade can then reuse the existing table.
		try
		{
			p_regStmt.execute(l_sql.toString());
			p_filesDBCon.commit();
		}
		catch(Exception l_se)
		{
			p_filesDBCon.rollback();
		}
	}
}
