/*
 * Oracle versions of the table-rebuild steps for the upgrade it extends. A restart table is
 * created and each index is renamed with a version prefix. Each table is then refilled by one
 * INSERT ... SELECT from a source named through InstallerUtil.truncateTableName. Columns flagged
 * as UTF-8 are translated to the national character set during the copy, and the two
 * column-escaping steps are empty.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.util.InstallerUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class OracleGlobalSchemaUpgradeFrom40To41 extends GlobalSchemaUpgradeFrom40To41
{
	static {
	   ClassVersionCache.addClass( "$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleGlobalSchemaUpgradeFrom40To41.java,v 51.1 2005/11/15 01:02:36 devuser Exp $");
	}

	public OracleGlobalSchemaUpgradeFrom40To41( ProgressAnnouncer p_announcer)
	{
		super( p_announcer);
	}
	
	/**
	 * Creates the restart table; if that fails (e.g. it already exists) the
	 * transaction is rolled back and the error ignored.
	 */
	protected void step10( Statement p_regStmt, Connection p_dbcon)
		throws SQLException
	{
		try {
			p_regStmt.execute("CREATE TABLE V400_UPGRADE_RESTART ("+
				"STEP VARCHAR2(100))");
			p_dbcon.commit();
		}
		catch(SQLException l_se) {
			p_dbcon.rollback();
		}
	}
	
	/**
	 * Renames the index with the version prefix; a failure is rolled back and ignored.
	 */
	protected void stepRenameIndex( Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Index p_index, String p_versionPrefix)
		throws SQLException
	{
		try {
			p_regStmt.execute("ALTER INDEX "+p_index.getName()+" RENAME TO "+p_versionPrefix+p_index.getName());
		}
		catch(SQLException l_sqe) {
			try {
				// A failing rollback is also ignored, so this method returns normally whatever the
				// rename does.
				p_dbcon.rollback();
			} catch(SQLException l_sqe2) {} //do nothing
		}
	}
	
	protected void stepRepopulateTable( Connection p_dbcon, Statement p_regStmt, SqlTable p_table, String p_versionPrefix)
		throws SQLException
	{
		StringBuffer l_sql=new StringBuffer("INSERT INTO ");
		l_sql.append(p_table.getName());
		l_sql.append(" (");
		// Both passes below read this one array, which keeps the INSERT column list and the SELECT
		// list in the same order.
		Column[] l_columns=p_table.getColumns(4, 1, 1);
		for(int i=0; i<l_columns.length; i++)
		{
			l_sql.append(l_columns[i].getName());
			// A comma goes only between names, never after the last one.
			if(i+1<l_columns.length)
				l_sql.append(",");
		}
		l_sql.append(") SELECT ");
		
		boolean l_isUTF8=false;
		
		for(int i=0; i<l_columns.length; i++)
		{
			// The flag is reset for every column, so a UTF-8 column does not cause the next column
			// to be wrapped.
			l_isUTF8=false;
			if(l_columns[i] instanceof StringColumn) {
				if(((StringColumn)l_columns[i]).isUTF8())
				{
					l_isUTF8=true;
					l_sql.append("TRANSLATE(");
				}
			}

			// A UTF-8 column NAME becomes TRANSLATE(NAME USING NCHAR_CS), while a plain column ID
			// stays ID.
			l_sql.append(l_columns[i].getName());
			
			if(l_isUTF8)
				l_sql.append(" USING NCHAR_CS)");
			if(i+1<l_columns.length)
				l_sql.append(",");
		}
		l_sql.append(" FROM ");	
		// The source table name is whatever InstallerUtil.truncateTableName returns for this table
		// name and version prefix.
		l_sql.append( InstallerUtil.truncateTableName( p_table.getName(), p_versionPrefix ) );

		p_regStmt.execute(l_sql.toString());
	}	

	/**
	 * This is a no-op override, so no column values are rewritten on Oracle in this step.
	 */
	protected void stepEscapeColumnValue( Connection p_dbcon,Statement p_regStmt,SqlTable p_table,Column p_column)
		throws SQLException
	{
		//not necessary
	}

	/**
	 * This is a no-op override; the primary-key variant does nothing on Oracle either.
	 */
	protected void stepEscapeColumnWithPrimaryKey( Connection p_dbcon,Statement p_regStmt, SqlTable p_table, Column p_column, Column p_primaryColumn)
		throws SQLException
	{
		//not necessary
	}
}
