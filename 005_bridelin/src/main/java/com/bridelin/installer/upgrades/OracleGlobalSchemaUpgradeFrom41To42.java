/*
 * Holds Oracle steps for the upgrade it extends. It adds an NVARCHAR2 SHORT_STRING_VALUE column to
 * XY_FILE_PROPERTIES and decodes private group display names that contain a percent sign. It also
 * renames indexes with a version prefix and copies each table from a prefixed source, translating
 * UTF-8 columns to the national character set. Update parameters are bound as NCHAR through
 * setUTF8String. The rename and repopulate code matches OracleGlobalSchemaUpgradeFrom40To41.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OraclePreparedStatement;

public class OracleGlobalSchemaUpgradeFrom41To42 extends GlobalSchemaUpgradeFrom41To42
{
	static {
	   ClassVersionCache.addClass( "$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleGlobalSchemaUpgradeFrom41To42.java,v 51.1 2005/11/15 01:02:36 devuser Exp $");
	}

	public OracleGlobalSchemaUpgradeFrom41To42( ProgressAnnouncer p_announcer)
	{
		super( p_announcer);
	}
	
	public void stepAddShortString( UpgradeContext p_context) throws SQLException
	{
		// The new column is added empty, so every existing property row holds null in it.
		p_context.getStatement().execute("ALTER TABLE XY_FILE_PROPERTIES ADD ("+
				"SHORT_STRING_VALUE NVARCHAR2(2000))");
	}
	
	public void stepUnHttpSafePrivateGroupNames( UpgradeContext p_context) throws SQLException
	{
		// The connection comes from the context. This method closes its own statements in the
		// finally block but never commits, leaving that to the caller.
		Connection l_dbcon = p_context.getBridelinDbConnection();

		//*** setup all of the variables 
		String l_selectSql=" SELECT GROUP_PRINCIPAL_ID, DISPLAY_NAME FROM XY_PRIVATE_GROUPS "+
			" WHERE DISPLAY_NAME LIKE N'%^%%' ESCAPE N'^' ";
		// Matching both the old display name and the principal ID limits each update to the exact
		// row that was read.
		String l_updateSql=" UPDATE XY_PRIVATE_GROUPS SET DISPLAY_NAME = ? "+
			" WHERE DISPLAY_NAME = ? AND GROUP_PRINCIPAL_ID = ? ";
		PreparedStatement l_selectPstmt = null;
		PreparedStatement l_updatePstmt = null;
		ResultSet l_rset = null;
	
		try {
					
			// prepare the statements, then decode each matching display name
			
			l_selectPstmt = l_dbcon.prepareStatement(l_selectSql);
			// Both statements are prepared once and reused for every row of the loop.
			l_updatePstmt = l_dbcon.prepareStatement(l_updateSql);
			
			l_rset = l_selectPstmt.executeQuery();
					
			while ( l_rset.next() ) {
						
				// The principal ID is read as a string and later bound as NCHAR, like the names.
				String l_groupPrinID = l_rset.getString(1);
				String l_displayName = l_rset.getString(2);
				String l_newDisplayName = null;
						
				try {
					// Any exception from decoding or from the update skips only this row, leaving
					// its name unchanged while the loop continues.
					l_newDisplayName = InstallerUtil.httpSafe2String( l_displayName ); 
					setUTF8String( l_updatePstmt, 1, l_newDisplayName);
					setUTF8String( l_updatePstmt, 2, l_displayName);
					setUTF8String( l_updatePstmt, 3, l_groupPrinID);
					l_updatePstmt.executeUpdate();
				}
				catch( IllegalArgumentException l_iae) {}
				catch( Exception l_e) {}
			}

		} finally {
					
			// The result set is closed before the statement that produced it, and each close is
			// guarded because preparing may have failed before a statement was assigned.
			if (l_rset != null) {		
				l_rset.close();
				l_rset = null;
			}
			
			if (l_selectPstmt != null) {		
				l_selectPstmt.close();
				l_selectPstmt = null;
			}		
					
			if (l_updatePstmt != null) {		
				l_updatePstmt.close();
				l_updatePstmt = null;
			}				
		}		
	}
	
	/**
	 * Renames the index with the version prefix; a failure is rolled back and ignored.
	 */
	protected void stepRenameIndex( Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Index p_index, String p_versionPrefix)
		throws SQLException
	{
		try {
			// The new index name is the prefix followed by the old name. A failure here is rolled
			// back and ignored by the catch below.
			p_regStmt.execute("ALTER INDEX "+p_index.getName()+" RENAME TO "+p_versionPrefix+p_index.getName());
		}
		catch(SQLException l_sqe) {
			try {
				// A failing rollback is ignored as well, so the method returns normally.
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
		// This single array drives both the INSERT column list and the SELECT list, so positions
		// line up.
		Column[] l_columns=p_table.getColumns(4, 1, 1);
		for(int i=0; i<l_columns.length; i++)
		{
			l_sql.append(l_columns[i].getName());
			if(i+1<l_columns.length)
				l_sql.append(",");
		}
		l_sql.append(") SELECT ");
		
		boolean l_isUTF8=false;
		
		for(int i=0; i<l_columns.length; i++)
		{
			// The flag is reset per column, so only StringColumns with isUTF8 true get
			// TRANSLATE(... USING NCHAR_CS).
			l_isUTF8=false;
			if(l_columns[i] instanceof StringColumn) {
				if(((StringColumn)l_columns[i]).isUTF8())
				{
					l_isUTF8=true;
					l_sql.append("TRANSLATE(");
				}
			}

			l_sql.append(l_columns[i].getName());
			
			if(l_isUTF8)
				l_sql.append(" USING NCHAR_CS)");
			if(i+1<l_columns.length)
				l_sql.append(",");
		}
		l_sql.append(" FROM ");	
		// The source is the table name that InstallerUtil.truncateTableName builds from the table
		// name and version prefix.
		l_sql.append( InstallerUtil.truncateTableName( p_table.getName(), p_versionPrefix ) );

		p_regStmt.execute(l_sql.toString());
	}	
	
    /**
     * Binds the string as an NCHAR parameter (instead of like a VARCHAR)
     */
    protected void setUTF8String( PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws SQLException {
		((OraclePreparedStatement) p_stmt).setFormOfUse( p_parameterIndex, OraclePreparedStatement.FORM_NCHAR);
    	// setString runs after setFormOfUse, so the value is bound as NCHAR to match NVARCHAR2
    	// columns.
    	p_stmt.setString( p_parameterIndex, p_String);
    }	


}
