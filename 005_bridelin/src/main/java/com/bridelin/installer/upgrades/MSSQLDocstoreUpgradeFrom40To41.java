/*
 * Supplies the SQL Server forms of the steps for the next docstore upgrade. They create a restart
 * marker and rename tables and indexes. They also drop indexes and rebuild VER_COMMENT as
 * NVARCHAR. The blob-write procedure and permissions function are recreated from text the SQL
 * Server installer provides. The escape steps do nothing here. postupgradehook uppercases object
 * names on case-insensitive databases and then always grants permissions. Several steps swallow
 * SQLExceptions, rolling back or committing, so that later steps can still run.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.MSSQLDatabaseInfoImpl;
import com.bridelin.installer.MSSQLDocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.mssql.MssqlCleanup;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.installers.MSSQLDocstoreInstaller;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class MSSQLDocstoreUpgradeFrom40To41 extends DocstoreUpgradeFrom40To41
{
	
	static {
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLDocstoreUpgradeFrom40To41.java,v 51.1 2006/09/13 02:09:29 jdoe Exp $");
	}

	public MSSQLDocstoreUpgradeFrom40To41(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}
	
	/**
	 * Same marker pattern as before, but with the V400_UPGRADE_RESTART table. A failed create is
	 * rolled back and ignored.
	 */
	protected void step10(Statement p_regStmt, Connection p_filesDBCon) throws SQLException
	{
		try{
			//step 10.1
			p_regStmt.execute("CREATE TABLE V400_UPGRADE_RESTART (STEP VARCHAR(100))");
			//step 10.2
			p_filesDBCon.commit();
		}catch (SQLException l_se){
			//if the restart table exists, this step must get rolledback
			p_filesDBCon.rollback();
		}
	}
	
	/**
	 * The new table name comes from InstallerUtil.truncateTableName applied to the old name and
	 * prefix. Both names are spliced into the call text unquoted.
	 */
	protected void stepRenameTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, String p_versionPrefix) throws SQLException
	{
		String l_tableName = p_table.getName();
		p_regStmt.execute("{CALL sp_rename '"+ l_tableName +"', '"+ 
				InstallerUtil.truncateTableName(l_tableName ,p_versionPrefix)+"'}");
	}
	
	
	/**
	 * Addresses the index through the prefix plus the original table name, and renames it to the
	 * prefix plus the index name. A failure is rolled back and swallowed so the upgrade continues.
	 */
	protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Index p_index, String p_versionPrefix) throws SQLException
	{
		try{
			p_regStmt.execute("{CALL sp_rename '"+ (p_versionPrefix + p_table.getName()) +".["+ p_index.getName() +"]', '"+ 
					(p_versionPrefix + p_index.getName())+"', 'INDEX'}");
		}catch(SQLException l_sqe){
			try{ p_dbcon.rollback(); }catch(SQLException l_sqe2){} //roll back the failed rename
		}
	}
	
	
	protected void stepEscapeColumnValue(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Column p_column) throws SQLException
	{
		//not necessary in MSSQL
	}
	
	protected void stepEscapeColumnWithPrimaryKey(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Column p_column, Column p_primaryColumn) throws SQLException
	{
		//not necessary in MSSQL
	}
	
	/**
	 * Uses SQL Server's table.index form of DROP INDEX and routes it through doProtectedDrop.
	 */
	protected void stepDropTableIndex(Connection p_filesDBCon, Statement p_regStmt, String p_tableName, String p_indexName) throws SQLException
	{
		doProtectedDrop(p_regStmt, p_filesDBCon, "DROP INDEX "+p_tableName+"."+p_indexName);
	}
	
	protected void stepFixCaselessPaths(Connection p_filesDBCon) throws SQLException
	{
		MssqlCleanup.fixCaselessPaths(p_filesDBCon, false);
	}
	
	//moves VER_COMMENT into a new NVARCHAR column
	protected void stepUpgradeXYFFileVersions(Connection p_filesDBCon, PreparedStatement p_stmt, ResultSet p_rset) throws SQLException
	{
		// The old column is renamed first so the new NVARCHAR column can take its name. Values are
		// copied across before the old column is dropped. Rows whose old comment was NULL or empty
		// keep NULL in the new column.
		p_stmt = p_filesDBCon.prepareStatement("{CALL sp_rename 'XYF_FILE_VERSIONS.[VER_COMMENT]', 'VER_COMMENT_OLD', 'COLUMN'}");
		p_stmt.execute();
		p_stmt.close();
		p_stmt = p_filesDBCon.prepareStatement("ALTER TABLE XYF_FILE_VERSIONS ADD VER_COMMENT NVARCHAR(2000)");
		p_stmt.execute();
		p_stmt.close();
		//must convert!
		p_stmt = p_filesDBCon.prepareStatement("UPDATE XYF_FILE_VERSIONS SET VER_COMMENT = VER_COMMENT_OLD,VER_COMMENT_OLD = NULL WHERE VER_COMMENT_OLD IS NOT NULL AND VER_COMMENT_OLD != ''");
		p_stmt.execute();
		p_stmt.close();
		
		p_stmt = p_filesDBCon.prepareStatement("ALTER TABLE XYF_FILE_VERSIONS DROP COLUMN VER_COMMENT_OLD");
		p_stmt.execute();
		p_stmt.close();
	}
	
	/**
	 * Runs the uppercase conversion over both table sets of the docstore installer. This needs
	 * p_dbInfo to be a DatabaseInfoImpl whose installer is a DocstoreInstaller.
	 */
	protected void convertObjectNamesToUppercase(Connection p_filesDBCon, Statement p_regStmt, DatabaseInfo p_dbInfo) throws SQLException, NoValueException
	{
		MSSQLGlobalSchemaUpgradeFrom40To41.convertToUppercase(p_filesDBCon, p_regStmt, p_dbInfo, ((DocstoreInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getFilesTables() );
		MSSQLGlobalSchemaUpgradeFrom40To41.convertToUppercase(p_filesDBCon, p_regStmt, p_dbInfo, ((DocstoreInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getDatabaseSpecificTables() );
	}
	
	
	protected String getWebuiCustomNamespaceName()
	{
		return "http://www.bridelin.com/namespaces/custom/";
	}
	
	/**
	 * Because the database's case sensitivity is not yet known, both the lowercase and uppercase
	 * names are dropped. Each drop is committed on its own, and an error for a missing object is
	 * ignored. The two objects are then recreated from installer text keyed XYF_BLOB_WRITE and
	 * XYF_PERMISSIONS and committed together.
	 */
	protected void stepRenamDatabaseStoredProcedures(Connection p_filesDBCon, Statement p_regStmt, DocstoreInfo p_dbInfo) throws SQLException, NoValueException
	{
		
		//we still don't know the case of the db yet...
		
		try{
			p_regStmt.execute("DROP PROCEDURE xyf_blob_write");
			p_filesDBCon.commit();
		}catch(SQLException l_se){}
		try{
			p_regStmt.execute("DROP PROCEDURE XYF_BLOB_WRITE");
			p_filesDBCon.commit();
		}catch(SQLException l_se){}
		
		try{
			p_regStmt.execute("DROP FUNCTION XYF_PERMISSIONS");
			p_filesDBCon.commit();
		}catch(SQLException l_se){}
		try{
			p_regStmt.execute("DROP FUNCTION xyf_permissions");
			p_filesDBCon.commit();
		}catch(SQLException l_se){}
		
		//recreate the permissions function and blob write
		Hashtable l_hash = getCreateFilesPackageBodies(p_dbInfo);
		//blob write...
		p_regStmt.execute((String)l_hash.get("XYF_BLOB_WRITE"));
		//permissions function....
		p_regStmt.execute((String)l_hash.get("XYF_PERMISSIONS"));
		p_filesDBCon.commit();
	}
	
	

	
	
	protected void postupgradehook(Connection p_filesDBCon, PreparedStatement p_pstmt, Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon, DocstoreInfo p_dbInfo) throws SQLException, NoValueException
	{
		//convert names to uppercase on case insensitive databases
		try{
			// If the case check throws IOException, the uppercase conversion is skipped, but the
			// grant below still runs.
			if(!((MSSQLDatabaseInfoImpl)p_dbInfo).isDbCaseSensitive(p_filesDBCon))
				convertObjectNamesToUppercase(p_filesDBCon, p_regStmt, p_dbInfo);
		}catch(IOException l_ioe){}
		
		//grant permissions on the tables to the docstore user
		executeGrantPermissions(p_filesDBCon, p_dbInfo);
	}
	

	private void executeGrantPermissions(Connection p_filesDBCon, DocstoreInfo p_dbInfo) throws NoValueException, SQLException
	{
		MSSQLDocstoreInstaller l_installer = new MSSQLDocstoreInstaller((MSSQLDocstoreInfoImpl)p_dbInfo, m_announcer);
		l_installer.executeGrantPermissions(p_filesDBCon, p_dbInfo.getUsername().getValue());
	}
	
	//create statements for the files package procedures and functions
	private Hashtable getCreateFilesPackageBodies(DocstoreInfo p_dbInfo) throws NoValueException
	{
		// Builds a new installer on every call and returns its map of create statements for the
		// files package.
		MSSQLDocstoreInstaller l_installer = new MSSQLDocstoreInstaller((MSSQLDocstoreInfoImpl)p_dbInfo, m_announcer);
		return l_installer.getCreateFilesPackageBodies();
	}
	
	
	
}
