package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DB2DocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.installers.DB2DocstoreInstaller;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class DB2DocstoreUpgradeFrom40To41 extends DocstoreUpgradeFrom40To41
{
	static
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DB2DocstoreUpgradeFrom40To41.java,v 51.2 2006/09/13 02:09:29 jdoe Exp $");
	}


	/**
	 * Constructor
	 */
	public DB2DocstoreUpgradeFrom40To41(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}
	
	
	
	/**
	 * The restart table for this upgrade is created here. An SQLException, such as one for a table
	 * that already exists, is rolled back and ignored so the step can be repeated.
	 */
	protected void step10(Statement p_regStmt, Connection p_filesDBCon)
						throws SQLException
	{
		try
		{
			p_regStmt.execute("CREATE TABLE V400_UPGRADE_RESTART (STEP VARCHAR(100))");
			p_filesDBCon.commit();
		}
		catch (SQLException l_se)
		{
			p_filesDBCon.rollback();
		}
	}	



	/**
	 * Step through and rename any 'former' table.
	 */
	protected void stepRenameTable(Connection p_dbcon, Statement p_regStmt,
		SqlTable p_table, DocstoreInfo p_dbInfo, String p_versionPrefix)
		throws SQLException, NoValueException
	{
		// Only DB2 docstore info gets the DB2 rename path, which drops the XYF_PERMISSIONS package
		// first. Any other info type falls back to the parent implementation.
		if (p_dbInfo instanceof DB2DocstoreInfoImpl)
		{
			stepRenameTable(p_dbcon, p_regStmt, p_table, (DB2DocstoreInfoImpl)p_dbInfo, p_versionPrefix);
		}
		else
		{
			super.stepRenameTable(p_dbcon, p_regStmt, p_table, p_dbInfo, p_versionPrefix);
		}
	}



	protected void stepRenameTable(Connection p_dbcon, Statement p_regStmt,
		SqlTable p_table, DB2DocstoreInfoImpl p_dbInfo, String p_versionPrefix)
		throws SQLException, NoValueException
	{
		// The XYF_PERMISSIONS package body is dropped before XYF_CACHED_PRINCIPALS is renamed. It
		// is rebuilt in stepRecreateTable once the new table exists, so these two steps must run
		// as a pair.
		if ( p_table.getName().equals("XYF_CACHED_PRINCIPALS") )
		{
			//drop the package of the XYF_PERMISSIONS table first
			String sql = (String)getDropFilesPackageBodies(p_dbInfo).get(new String("XYF_PERMISSIONS"));
			p_regStmt.execute(sql);
		}

	// now rename the table
		String l_tableName = p_table.getName();
		// The table keeps its data under a name built from the version prefix, so a later step can
		// copy rows back out of it.
		p_regStmt.execute("RENAME TABLE " + l_tableName + " TO " + truncateTableName(l_tableName,p_versionPrefix));
	}


	/**
	 * Re-create the table 
	 * 
	 * @param p_filesDBCon		contains the db2 connection
	 * @param p_regStmt			contains the db2 statement
	 * @param p_tableHandler	contains the database independent table handler
	 * @param p_table			contains the table definition
	 * @param p_dbInfo			contains the database information
	 * 
	 * @throws NoValueException
	 * @throws SQLException
	 */
	protected void stepRecreateTable(Connection p_filesDBCon, Statement p_regStmt,
		TableHandler p_tableHandler, SqlTable p_table, DocstoreInfo p_dbInfo)
		throws SQLException, NoValueException
	{
		// Only DB2 docstore info gets the DB2 path that rebuilds the XYF_PERMISSIONS package after
		// the table is recreated.
		if (p_dbInfo instanceof DB2DocstoreInfoImpl)
		{
			stepRecreateTable(p_filesDBCon, p_regStmt, p_tableHandler, p_table, (DB2DocstoreInfoImpl)p_dbInfo);
		}
		else
		{
			super.stepRecreateTable(p_filesDBCon, p_regStmt, p_tableHandler, p_table, p_dbInfo);
		}
	}



	/**
	 * Do actual work to re-create the table
	 * 
	 * @param p_dbcon			contains the db2 connection
	 * @param p_stmt			contains the db2 statement
	 * @param p_tableHandler	contains the database independent table handler
	 * @param p_table			contains the table definition
	 * @param p_dbInfo			contains the database information
	 * 
	 * @throws NoValueException
	 * @throws SQLException
	 */
	protected void stepRecreateTable(Connection p_dbcon, Statement p_stmt,
		TableHandler p_tableHandler, SqlTable p_table, DB2DocstoreInfoImpl p_dbInfo)
		throws SQLException, NoValueException
	{
		super.stepRecreateTable(p_dbcon, p_stmt, p_tableHandler, p_table, p_dbInfo);

		// The XYF_PERMISSIONS package must be created after the parent has recreated
		// XYF_CACHED_PRINCIPALS. It is the one dropped in stepRenameTable.
		if ( p_table.getName().equals("XYF_CACHED_PRINCIPALS") )
	{
		//create the package of the dropped XYF_PERMISSIONS table 
			String sql = (String)getCreateFilesPackageBodies(p_dbInfo).get(new String("XYF_PERMISSIONS"));
			p_stmt.execute(sql);
	}
	}


	/**
	 * Step through and rename any 'former' index.
	 */
	protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt,
		SqlTable p_table, Index p_index, String p_versionPrefix) throws SQLException
	{
	// first, get the name of the existing index
		try
		{
			String l_formerName = p_index.getName();
		
	// now set the new name of the index
			p_regStmt.execute("RENAME INDEX " + l_formerName + " TO " + InstallerUtil.truncateIndexName(l_formerName,p_versionPrefix));
		}
		catch (SQLException l_sqe)
		{
			// A failed index rename is rolled back and otherwise ignored, so the upgrade goes on
			// with the old index name. A failure during that rollback is also ignored.
			try
			{
				p_dbcon.rollback();
			}
			catch (SQLException l_sqe2) 
			{}
		}
	}



	/**
	 * Escape any strings that should no longer be used.
	 * For DB2, there aren't any of these.
	 */
	protected void stepEscapeColumnValue(Connection p_dbcon, Statement p_regStmt,
		SqlTable p_table, Column p_column) throws SQLException
	{}

	
	/**
	 * This step does nothing on DB2, for the same reason as stepEscapeColumnValue.
	 */
	protected void stepEscapeColumnWithPrimaryKey(Connection p_dbcon, Statement p_regStmt,
		SqlTable p_table, Column p_column, Column p_primaryColumn) throws SQLException
	{}

	
	protected String getWebuiCustomNamespaceName()
	{ return "http://www.bridelin.com/namespaces/custom/"; }
	
	
	/**
	 * This step does nothing on DB2; no XYF file version rows are changed here.
	 */
	protected void stepUpgradeXYFFileVersions(Connection p_filesDBCon,
		PreparedStatement p_stmt, ResultSet p_rset) throws SQLException
	{}
	


	/**
	 * Step that restores the dropped VOLATILE parameter to the
	 * XYF_SIZE_OFFSET table in the files db
	 */
	protected void stepAddVolatileToDB2(Connection p_filesDBCon) throws SQLException
	{
		String l_sql = "ALTER TABLE XYF_SIZE_OFFSET VOLATILE";
		PreparedStatement l_pstmt = null;
		
		try
		{
			l_pstmt = p_filesDBCon.prepareStatement(l_sql);
			l_pstmt.execute();
			p_filesDBCon.commit();
			p_filesDBCon = null;
		}
		finally
		{
			if (l_pstmt != null)
			{
				l_pstmt.close();
				l_pstmt = null;
			}
			
			if (p_filesDBCon != null)
			{
				p_filesDBCon.rollback();  //err status.. re-rollback
				p_filesDBCon = null;
			}
		}		
	}
	
	
	/**
	 * Step that restores the dropped VOLATILE parameter to the
	 * XYF_SIZE_OFFSET_COMMITTED table in the files db
	 */
	protected void stepAddVolatileToSizeOffsetCommitted(Connection p_filesDBCon) throws SQLException
	{
		// This step follows the same commit-then-null pattern as stepAddVolatileToDB2, with the
		// rollback in finally running only on failure.
		String l_sql = "ALTER TABLE XYF_SIZE_OFFSET_COMMITTED VOLATILE";
		PreparedStatement l_pstmt = null;
		
		try
		{
			l_pstmt = p_filesDBCon.prepareStatement(l_sql);
			l_pstmt.execute();
			p_filesDBCon.commit();
			p_filesDBCon = null;
		}
		finally
		{
			if (l_pstmt != null)
			{
				l_pstmt.close();
				l_pstmt = null;
			}
			
			if (p_filesDBCon != null)
			{
				p_filesDBCon.rollback();  //err status.. re-rollback
				p_filesDBCon = null;
			}
		}		
	}
	

	/**
	 * A new DB2DocstoreInstaller is built on every call only to read its SQL for dropping package
	 * bodies, keyed by table name.
	 */
	private Hashtable getDropFilesPackageBodies(DB2DocstoreInfoImpl p_dbInfo)
	throws NoValueException
	{
		DB2DocstoreInstaller l_docstoreInstall = new DB2DocstoreInstaller(p_dbInfo, m_announcer);
		return l_docstoreInstall.getDropFilesPackageBodies();
	}

	private Hashtable getCreateFilesPackageBodies(DB2DocstoreInfoImpl p_dbInfo)
	throws NoValueException
	{
		DB2DocstoreInstaller l_docstoreInstall = new DB2DocstoreInstaller(p_dbInfo, m_announcer);
		return l_docstoreInstall.getCreateFilesPackageBodies();
	}

}
