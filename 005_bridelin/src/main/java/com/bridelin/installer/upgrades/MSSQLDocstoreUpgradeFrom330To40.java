/*
 * Supplies the SQL Server forms of the numbered steps for moving a docstore schema up one level.
 * The steps create a restart-marker table, add a column, and use sp_rename to give the blob, URL,
 * file-property and namespace tables and their indexes V330_ names. writeFile copies a blob,
 * stored as ordered chunks in XYF_BLOB_STORAGE, out to a file through a server-side cursor.
 * postupgradehook then grants table permissions to the docstore user through the SQL Server
 * installer.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.MSSQLDocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.installers.MSSQLDocstoreInstaller;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MSSQLDocstoreUpgradeFrom330To40 extends DocstoreUpgradeFrom330To40
{
	
	static {
		// Registers this class's header string with ClassVersionCache when the class is loaded.
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLDocstoreUpgradeFrom330To40.java,v 51.1 2005/11/15 01:02:36 jdoe Exp $");
	}

	public MSSQLDocstoreUpgradeFrom330To40(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}
	
	/**
	 * Creates the restart-marker table and commits. If creation throws, the exception is swallowed
	 * and the transaction is rolled back, so a rerun against an existing marker table carries on
	 * instead of failing.
	 */
	protected void step10(Statement p_regStmt, Connection p_filesDBCon) throws SQLException
	{
		try{
			//step 10.1
			p_regStmt.execute("create table v330_upgrade_restart (step varchar(100))");
			//step 10.2
			p_filesDBCon.commit();
		}catch (SQLException l_se){
			//if the restart table exists, this step must get rolledback
			p_filesDBCon.rollback();
		}
	}
	
	
	
	/**
	 * The PreparedStatement argument is never read. It is replaced by a fresh callable that is
	 * closed before return, so the caller's own reference is untouched. The same pattern holds in
	 * every rename step below.
	 */
	protected void step70(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'XYF_BLOBS', 'V330_XYF_BLOBS'}");
		p_pstmt.execute();
		p_pstmt.close();
		p_pstmt = null;
	}
	
	/**
	 * The index is addressed through the table's new V330_ name, so this call only succeeds once
	 * step70 has renamed the table. The 'INDEX' argument tells sp_rename what kind of object it is
	 * renaming.
	 */
	protected void step80(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'V330_XYF_BLOBS.[XYF_BLOBS_U1]', 'V330_XYF_BLOBS_U1', 'INDEX'}");
		p_pstmt.execute();
		p_pstmt.close();
		p_pstmt = null;
	}
	
	protected void step90(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'V330_XYF_BLOBS.[XYF_BLOBS_N1]', 'V330_XYF_BLOBS_N1', 'INDEX'}");
		p_pstmt.execute();
		p_pstmt.close();
		p_pstmt = null;
	}
	
	protected void step100(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'V330_XYF_BLOBS.[XYF_BLOBS_N2]', 'V330_XYF_BLOBS_N2', 'INDEX'}");
		p_pstmt.execute();
		p_pstmt.close();
		p_pstmt = null;
	}

	protected void step110(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'V330_XYF_BLOBS.[XYF_BLOBS_N3]', 'V330_XYF_BLOBS_N3', 'INDEX'}");
		p_pstmt.execute();
		p_pstmt.close();
		p_pstmt = null;
	}
	
	/**
	 * Adds a one-character column with no default, so existing rows get NULL in it.
	 */
	protected void step220(Statement p_regStmt) throws SQLException
	{
		p_regStmt.execute("alter table xyf_files  add has_subscriptions VARCHAR(1) ");
	}
	
	
	/**
	 * Only p_dbcon and p_pstmt are used; the result set and the second connection are accepted but
	 * ignored.
	 */
	protected void step250(Connection p_dbcon, PreparedStatement p_pstmt , Statement p_regStmt, ResultSet p_rset , Connection p_bridelinDBCon) throws SQLException
	{
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'XYF_URLS', 'V330_XYF_URLS'}");
		p_pstmt.execute();
		p_pstmt.close();
		p_pstmt = null;
	}
	
	protected void step260(Connection p_dbcon, PreparedStatement p_pstmt , Statement p_regStmt, ResultSet p_rset , Connection p_bridelinDBCon) throws SQLException
	{
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'V330_XYF_URLS.[XYF_URLS_U1]', 'V330_XYF_URLS_U1', 'INDEX'}");
		p_pstmt.execute();
		p_pstmt.close();
		p_pstmt = null;
	}
	
	protected void step270(Connection p_dbcon, PreparedStatement p_pstmt , Statement p_regStmt, ResultSet p_rset , Connection p_bridelinDBCon) throws SQLException
	{
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'V330_XYF_URLS.[XYF_URLS_U2]', 'V330_XYF_URLS_U2', 'INDEX'}");
		p_pstmt.execute();
		p_pstmt.close();
		p_pstmt = null;
	}
	
	protected void step280(Connection p_dbcon, PreparedStatement p_pstmt , Statement p_regStmt, ResultSet p_rset , Connection p_bridelinDBCon) throws SQLException
	{
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'V330_XYF_URLS.[XYF_URLS_N1]', 'V330_XYF_URLS_N1', 'INDEX'}");
		p_pstmt.execute();
		p_pstmt.close();
		p_pstmt = null;
	}
	
	
	
	protected void step340(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'XYF_FILE_PROPERTIES', 'V330_XYF_FILE_PROPERTIES'}");
		p_pstmt.execute();
		p_pstmt.close();
		p_pstmt = null;
	}
	
	protected void step350(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'V330_XYF_FILE_PROPERTIES.[XYF_FILE_PROPERTIES_U1]', 'V330_XYF_FILE_PROPERTIES_U1', 'INDEX'}");
		p_pstmt.execute();
		p_pstmt.close();
		p_pstmt = null;
	}
	
	protected void step360(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'XYF_PROPERTY_NAMESPACES', 'V330_XYF_PROPERTY_NAMESPACES'}");
		p_pstmt.execute();
		p_pstmt.close();
		p_pstmt = null;
	}
	
	/**
	 * Unlike the other index renames, the new name here is shortened to V330_XF_PN_U1 rather than
	 * V330_ plus the old index name.
	 */
	protected void step370(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'V330_XYF_PROPERTY_NAMESPACES.[XYF_PROPERTY_NAMESPACES_U1]', 'V330_XF_PN_U1', 'INDEX'}");
		p_pstmt.execute();
		p_pstmt.close();
		p_pstmt = null;
	}
	
	
	
	//reads the blob through a server side cursor and writes it to the storage location file
	protected void writeFile(String p_storageLocation, String p_storageLocationFile, int p_blobID, long p_size, Connection p_fileDBCon) throws InstallModelException, SQLException
	{
		// The two parts are joined directly with no separator added, so one of them must supply
		// it.
		String l_fileName = p_storageLocation + p_storageLocationFile;
		File l_file = new File(l_fileName);
		
		File l_dateDir = new File(l_file.getParent());
		// Creates any missing parent directories and turns a false result from mkdirs into an
		// InstallModelException.
		if(!l_dateDir.exists()){
			boolean l_didit = l_dateDir.mkdirs();
			if(!l_didit)
				throw new InstallModelException("MSSQLDocstoreUpgradeFrom330To40:203", "Failed to create directory: " + l_dateDir.getAbsolutePath());
		}
		
		//now we write the blob
		PreparedStatement l_stmtFull = null;
		PreparedStatement l_stmtFetch = null;
		PreparedStatement l_stmtClose = null;
		ResultSet l_rset = null;
		try
		{
			FileOutputStream l_fileOut = new FileOutputStream(l_file);
			long l_currentPosition = 0;
			int l_return = 0;
			try
			{
				
				// Declares and opens the cursor in the same batch as the first FETCH, so the first
				// executeQuery already returns the first chunk row.
				String l_cursorSQL = 
					"DECLARE XYF_BLOB_SELECT1 CURSOR FOR " +
					"SELECT LAST_BYTE, DATA FROM XYF_BLOB_STORAGE WHERE BLOB_ID = ? AND LAST_BYTE >= ? " +
					"AND LAST_BYTE < ? " +
					"ORDER BY BLOB_ID, LAST_BYTE;" +
					" OPEN XYF_BLOB_SELECT1; ";
				
				
				String l_fetchSQL = "FETCH NEXT FROM XYF_BLOB_SELECT1;";
				
				l_stmtFull = p_fileDBCon.prepareStatement(l_cursorSQL + l_fetchSQL);
				
				l_stmtFull.setInt(1, p_blobID);
				l_stmtFull.setInt(2, 0);
				// Caps LAST_BYTE below size plus 8100. For a size of 20000, only chunks with
				// LAST_BYTE below 28100 are read.
				l_stmtFull.setInt(3, (int) (p_size + 8000 + 100)); //this just is a check to make sure we don't attempt to get too much...
			
				l_stmtFetch = p_fileDBCon.prepareStatement(l_fetchSQL);
				
				// The first pass runs the declare/open/fetch batch; later passes switch to the
				// FETCH-only statement at the bottom of the loop.
				PreparedStatement l_stmt = l_stmtFull;

				int l_srcPosition = 0; //position within data block to write from
				
				int l_dstRemaining = (int) p_size;//how much remains to be written up

				while(true){
				
					l_rset = l_stmt.executeQuery();
					int l_rows = 0;
				
					while(l_rset.next())
					{
						l_rows++;
						// LAST_BYTE is the file offset just past the chunk's end, so the chunk
						// begins at LAST_BYTE minus its length. srcPosition is how far the current
						// file position lies inside the chunk, and length runs from there to the
						// chunk's end.
						int l_lastByte = l_rset.getInt(1);
						byte[] l_bytes = l_rset.getBytes(2);
						
	
						//determine where we are supposed to be writing from..
						l_srcPosition = (int) l_currentPosition - (l_lastByte - l_bytes.length);
	
						//determine total to get from src...
						int l_length = l_lastByte - (int) l_currentPosition;
						// Example with a size of 10000: the first chunk, LAST_BYTE 8000 with 8000
						// bytes, gives src 0 and length 8000. The next chunk, LAST_BYTE 12000 with
						// 4000 bytes, gives src 0 and length 4000, which is clamped to the 2000
						// bytes that remain.
						if(l_length > l_dstRemaining)
							l_length = l_dstRemaining;
	
					     
						l_fileOut.write(l_bytes, l_srcPosition, l_length);
	
						l_currentPosition += l_length;
						l_dstRemaining -= l_length;
						l_return += l_length;
						
						if(l_dstRemaining == 0)
							break;
						
					}
					// Stops when every byte is written or a fetch returns no row. On an early end
					// the file stays shorter than p_size without an error. The cursor is closed
					// and deallocated so its name can be declared again on this connection.
					if(l_dstRemaining == 0 || l_rows == 0)
					{
						l_stmtClose = p_fileDBCon.prepareStatement("CLOSE XYF_BLOB_SELECT1; DEALLOCATE XYF_BLOB_SELECT1;");
						l_stmtClose.execute();
						break;
					}
					
					l_stmt = l_stmtFetch;
					l_rset.close();
					l_rset = null;
	
				}
				
				
			}
			finally
			{
				// Closes whichever JDBC objects were opened, on both normal and exceptional exit.
				if(l_rset != null)
					l_rset.close();
				if(l_stmtFull != null)
					l_stmtFull.close();
				if(l_stmtFetch != null)
					l_stmtFetch.close();
				if(l_stmtClose != null)
					l_stmtClose.close();

			}
			
			
			//now close up the file
			l_fileOut.flush();
			// Forces the written data to disk before closing, and reports a sync failure as an
			// InstallModelException.
			try{
				l_fileOut.getFD().sync();
			}catch(SyncFailedException l_sfe){
				throw new InstallModelException("MSSQLDocstoreUpgradeFrom330To40:287", l_sfe.toString());
			}
			l_fileOut.close();
			
			//blob write completed
			return;
		}
		catch(IOException l_ie)
		{
			// Covers IOExceptions from opening, writing, flushing or closing the file, and adds
			// the file name to the message.
			throw new InstallModelException("MSSQLDocstoreUpgradeFrom330To40:291", "Cannot write to file: "+l_fileName+" Error: "+l_ie.toString());
		}
	}
	
	/**
	 * Only grants permissions; the statement, result set and second connection parameters are
	 * unused.
	 */
	protected void postupgradehook(Connection p_filesDBCon, PreparedStatement p_pstmt, Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon, DocstoreInfo p_dbInfo) throws SQLException, BridelinException
	{
		//grant permissions on the tables to the docstore user
		executeGrantPermissions(p_filesDBCon, p_dbInfo);
	}
	

	private void executeGrantPermissions(Connection p_filesDBCon, DocstoreInfo p_dbInfo) throws SQLException, BridelinException
	{
		// p_dbInfo must be an MSSQLDocstoreInfoImpl, or the cast throws ClassCastException.
		// Permissions are granted to the value of its username.
		MSSQLDocstoreInstaller l_installer = new MSSQLDocstoreInstaller((MSSQLDocstoreInfoImpl)p_dbInfo, m_announcer);
		l_installer.executeGrantPermissions(p_filesDBCon, p_dbInfo.getUsername().getValue());
	}
	
	
	
}
