package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.databases.DocstoreSchemaInfoInternal;
import com.bridelin.installer.upgrade.upgradeSteps.AddColumnUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.DropIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.NullUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RenameIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RenameTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RepopulateTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_FILES;
import com.bridelin.storageServer.tables.XYF_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XYF_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_LOCKS;
import com.bridelin.storageServer.tables.XYF_LOGS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * 5.0 core upgrader; upgrades schema from 4.3 to 5.0.
 * 
 * 
 * @see com.bridelin.installer.upgrade.CoreDocstoreSchemaUpgrader
 */
public abstract class CoreDocstoreSchema50Upgrader extends CoreDocstoreSchemaUpgrader 
{
	/**
	 * Returns an array of upgrade steps
	 * @return UpgradeStep[]
	 */
	public UpgradeStep[] getUpgradeSteps()
	{
		// Steps run in array order, grouped by version number. Each step with real work has a
		// unique restart id. NullUpgradeStep entries hold version numbers that have no schema
		// change.
		UpgradeStep[] l_steps = {

			// MAJOR VERSION 5
			
			new NullUpgradeStep(5, 0, 0),
			
			new AddColumnUpgradeStep(5,0,1,XYF_FILE_PROPERTIES.getInstance(),XYF_FILE_PROPERTIES.SHORT_STRING_DISPLAY,false,"D5.0.1_0"),
			new AddColumnUpgradeStep(5,0,1,XYF_FILE_INDEXED_PROPS.getInstance(),XYF_FILE_INDEXED_PROPS.DISPLAY1,false,"D5.0.1_1"),
			new AddColumnUpgradeStep(5,0,1,XYF_FILE_INDEXED_PROPS.getInstance(),XYF_FILE_INDEXED_PROPS.DISPLAY2,false,"D5.0.1_2"),
			new AddColumnUpgradeStep(5,0,1,XYF_FILE_INDEXED_PROPS.getInstance(),XYF_FILE_INDEXED_PROPS.DISPLAY3,false,"D5.0.1_3"),
			new AddColumnUpgradeStep(5,0,1,XYF_FILE_INDEXED_PROPS.getInstance(),XYF_FILE_INDEXED_PROPS.DISPLAY4,false,"D5.0.1_4"),
			new AddColumnUpgradeStep(5,0,1,XYF_FILE_INDEXED_PROPS.getInstance(),XYF_FILE_INDEXED_PROPS.DISPLAY5,false,"D5.0.1_5"),
			new UpgradeStep(5,0,1,"stepPopulateShortStringDisplay","POPULATE_COLUMN",
				"SHORT_STRING_DISPLAY","D5.0.1_6"),
			new UpgradeStep(5,0,1,"stepPopulateDisplay1","POPULATE_COLUMN",
				"DISPLAY1","D5.0.1_7"),
			new UpgradeStep(5,0,1,"stepPopulateDisplay2","POPULATE_COLUMN",
				"DISPLAY2","D5.0.1_8"),
			new UpgradeStep(5,0,1,"stepPopulateDisplay3","POPULATE_COLUMN",
				"DISPLAY3","D5.0.1_9"),
			new UpgradeStep(5,0,1,"stepPopulateDisplay4","POPULATE_COLUMN",
				"DISPLAY4","D5.0.1_10"),
			new UpgradeStep(5,0,1,"stepPopulateDisplay5","POPULATE_COLUMN",
				"DISPLAY5","D5.0.1_11"),
			
			new AddColumnUpgradeStep(5, 0, 3, XYF_FILES.getInstance(), XYF_FILES.ENTRY_ID, false, "D5.0.3_0"),
			new UpgradeStep(5, 0, 3, "stepPopulateEntryID", "POPULATE_COLUMN",
				"ENTRY_ID", "D5.0.3_1"),
			new UpgradeStep(5, 0, 3, "stepMakeEntryIDNotNull", "PROCESS_TABLE", 
				"XYF_FILES", "D5.0.3_2"),
			new CreateIndexUpgradeStep(5, 0, 3, XYF_FILES.getInstance(), 
				XYF_FILES.XYF_FILES_U2, "D5.0.3_3"),
				
			new NullUpgradeStep(5, 0, 4),
			new NullUpgradeStep(5, 0, 5),
			new NullUpgradeStep(5, 0, 6),
			new NullUpgradeStep(5, 0, 7),
			new NullUpgradeStep(5, 0, 8),
			new NullUpgradeStep(5, 0, 9),
			
			new DropIndexUpgradeStep(5,0,10,XYF_LOCKS.getInstance(),XYF_LOCKS.XYF_LOCKS_N1,"D5.0.10_0"),
			new UpgradeStep(5,0,10,"stepDeleteDuplicateLocks","PROCESS_TABLE","XYF_LOCKS","D5.0.10_1"),
			new DropIndexUpgradeStep(5,0,10,XYF_LOCKS.getInstance(),XYF_LOCKS.XYF_LOCKS_U1$2,"D5.0.10_2"),
			new CreateIndexUpgradeStep(5,0,10,XYF_LOCKS.getInstance(),XYF_LOCKS.XYF_LOCKS_U1,"D5.0.10_3"),
			new CreateIndexUpgradeStep(5,0,10,XYF_LOCKS.getInstance(),XYF_LOCKS.XYF_LOCKS_N1,"D5.0.10_4"),
			
			new NullUpgradeStep(5, 0, 11),
			
			new UpgradeStep(5,0,12,"stepPopulateLogsNullFileIDColumn","POPULATING_NEW_COLUMN",
				new String[] {"XYF_LOGS","XYF_LOGS.FILE_ID"},"D5.0.12_0"),
			new RenameTableUpgradeStep(5,0,12,XYF_LOGS.getInstance(),"D5.0.12_1",getUpgradePrefix() + "12_"),
			new RenameIndexUpgradeStep(5,0,12,XYF_LOGS.getInstance(),XYF_LOGS.XYF_LOGS_N1,"D5.0.12_2",
				getUpgradePrefix() + "12_"),
			new RenameIndexUpgradeStep(5,0,12,XYF_LOGS.getInstance(),XYF_LOGS.XYF_LOGS_N2,"D5.0.12_3",
				getUpgradePrefix() + "12_"),
			new CreateTableUpgradeStep(5,0,12,XYF_LOGS.getInstance(),"D5.0.12_4"),
			new CreateIndexUpgradeStep(5,0,12,XYF_LOGS.getInstance(),XYF_LOGS.XYF_LOGS_N1,"D5.0.12_5"),
			new CreateIndexUpgradeStep(5,0,12,XYF_LOGS.getInstance(),XYF_LOGS.XYF_LOGS_N2,"D5.0.12_6"),
			new RepopulateTableUpgradeStep(5,0,12,XYF_LOGS.getInstance(),"D5.0.12_7",
				getUpgradePrefix() + "12_",XYF_LOGS.FILE_ID),
			
			new NullUpgradeStep(5, 0, 13),
			new NullUpgradeStep(5, 0, 14),
			new NullUpgradeStep(5, 0, 15),
			
			new UpgradeStep(5,0,16,"stepDeleteXyUpgradeProperty","PROCESS_TABLE","XYF_FILE_PROPERTIES","D5.0.16_0"),
			
			new NullUpgradeStep(5, 0, 17),
			new NullUpgradeStep(5, 0, 18),
			new NullUpgradeStep(5, 0, 19),
			
			new UpgradeStep(5, 0, 20, "stepResetDirectorySizes", "PROCESS_TABLE", "XYF_FILES", "D5.0.20_0"),
			
			new NullUpgradeStep(5, 0, 21),
			
			new UpgradeStep(5, 0, 22, "stepFixXYF_FILES", "PROCESS_TABLE", "XYF_FILES", "D5.0.22_0"),
			
			new UpgradeStep(5, 0, 23, "stepFixXYF_BANDWIDTH_USAGE", "PROCESS_TABLE", "XYF_BANDWIDTH_USAGE", "D5.0.23_0"),
			new UpgradeStep(5, 0, 23, "stepResetNOTPROCESSING", "RESET_NOT_PROCESSING", "D5.0.23_1"),
			
			new DropIndexUpgradeStep(5, 0, 24, XYF_LOGS.getInstance(), XYF_LOGS.XYF_LOGS_N3, "D5.0.24_0"),
			new CreateIndexUpgradeStep(5, 0, 24, XYF_LOGS.getInstance(), XYF_LOGS.XYF_LOGS_N3, "D5.0.24_1"),
		
			new NullUpgradeStep(5, 0, 25),
			new NullUpgradeStep(5, 0, 26),
		};

		return l_steps;
	}
	
	/**
	 * Returns the upgrade prefix for 5.0 .
	 * 
	 * @return java.lang.String
	 */
	public String getUpgradePrefix()
	{
		// This must equal UPGRADE_PREFIX. Renamed tables and indexes take the form V430_12_<name>.
		return "V430_";
	}
	
	//Upgrade step methods///////////////////////////////////////////////
	
	/**
	 * Deletes the xy_upgrade_property.
	 * 
	 */	
	public void stepDeleteXyUpgradeProperty() throws SQLException, NoValueException, InstallModelException
	{
		// NAMESPACE_ID -4 is the same value as WEBUI_ID. Every matching definition id has its file
		// property rows deleted.
		String l_select = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = 'xy_upgrade_property' AND NAMESPACE_ID = -4";
		PreparedStatement l_stmt1 = getPreparedStatement(l_select);
		ResultSet l_rset = l_stmt1.executeQuery();
		
		String l_update = "DELETE FROM XYF_FILE_PROPERTIES WHERE PROPERTY_DEFINITION_ID = ? ";
		PreparedStatement l_stmt2 = getPreparedStatement(l_update);
		
		while (l_rset.next()) 
		{
      l_stmt2.setInt(1, l_rset.getInt(1));
			l_stmt2.executeUpdate();
		}
	}
	
	/**
	 * Populates the short_string_display columns.
	 * 
	 */	
	public void stepPopulateShortStringDisplay() throws SQLException, NoValueException, InstallModelException
	{
		// Only case-insensitive property definitions with DATATYPE 9 or 10 have their short string
		// copied into the display column. Each matching definition runs one UPDATE.
		String l_select = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE (DATATYPE = 9 OR DATATYPE = 10)AND CASE_SENSITIVE = 'N'";
		PreparedStatement l_stmt1 = getGlobalSchemaPreparedStatement(l_select);
		ResultSet l_rset = l_stmt1.executeQuery();
		
		StringBuffer l_update = new StringBuffer("UPDATE XYF_FILE_PROPERTIES ");
		l_update.append("SET SHORT_STRING_DISPLAY = SHORT_STRING_VALUE ");
		l_update.append("WHERE PROPERTY_DEFINITION_ID = ? ");
		PreparedStatement l_stmt2 = getGlobalSchemaPreparedStatement(l_update.toString());
		
		while (l_rset.next()) 
		{
      l_stmt2.setInt(1, l_rset.getInt(1));
			l_stmt2.executeUpdate();
		}
	}
	
	/**
	 * Populates display columns.
	 * 
	 */	
	public void stepPopulateDisplay1() throws SQLException, NoValueException, InstallModelException
	{
		stepPopulateDisplayColumn(1);
	}
	public void stepPopulateDisplay2() throws SQLException, NoValueException, InstallModelException
	{
		stepPopulateDisplayColumn(2);
	}
	public void stepPopulateDisplay3() throws SQLException, NoValueException, InstallModelException
	{
		stepPopulateDisplayColumn(3);
	}
	public void stepPopulateDisplay4() throws SQLException, NoValueException, InstallModelException
	{
		stepPopulateDisplayColumn(4);
	}
	public void stepPopulateDisplay5() throws SQLException, NoValueException, InstallModelException
	{
		stepPopulateDisplayColumn(5);
	}
	
	
	/**
	 * Sets the entry_id to the file_id of each row
	 * @exception com.bridelin.common.api.NoValueException	Thrown if no id value is available.
	 * @exception com.bridelin.storageServer.api.installer.InstallModelException	Thrown if an install error occurs.
	 */
	public void stepPopulateEntryID() throws InstallModelException, NoValueException
	{
		String l_update = "UPDATE XYF_FILES SET ENTRY_ID = FILE_ID WHERE 1=1";
		
		// The copy runs in batches of MOVE_SIZE rows keyed on FILE_ID, and "D5.0.3_1" is the
		// restart id. An interrupted run can resume without repeating completed batches.
		batchUpdate(l_update, XYF_FILES.getInstance(), getRestartTableName(), "D5.0.3_1", MOVE_SIZE, XYF_FILES.FILE_ID);
	}

	/**
	 * Sets the entry_id column to not null
	 * @exception java.sql.SQLException	Thrown if an SQL error occurs
	 * @exception com.bridelin.common.api.NoValueException	Thrown if no id value is available.
	 * @exception com.bridelin.storageServer.api.installer.InstallModelException	Thrown if an install error occurs.
	 */
	public void stepMakeEntryIDNotNull() throws SQLException, NoValueException, InstallModelException
	{
		// This must run after ENTRY_ID has been filled for every row. Any NULL left behind would
		// make the ALTER fail, and the unique index created after it depends on this column being
		// complete.
		getPreparedStatement("ALTER TABLE XYF_FILES ALTER COLUMN ENTRY_ID SET NOT NULL").execute();
	}
	
	/**
	 * Cleanup dupes from xyf_locks table
	 * @exception java.sql.SQLException	Thrown if an SQL error occurs
	 * @exception com.bridelin.common.api.NoValueException	Thrown if no id value is available.
	 * @exception com.bridelin.storageServer.api.installer.InstallModelException	Thrown if an install error occurs.
	 */
	public void stepDeleteDuplicateLocks() throws SQLException, NoValueException, InstallModelException
	{
		String l_select = "SELECT LOCK_ID, LOCK_PRINCIPAL_ID, EXPIRATION_DATE FROM XYF_LOCKS ORDER BY LOCK_ID, EXPIRATION_DATE ";
		PreparedStatement l_stmt1 = getPreparedStatement(l_select);
		ResultSet l_rset = l_stmt1.executeQuery();

		String l_deleteDupe = "DELETE FROM XYF_LOCKS WHERE LOCK_ID = ? AND LOCK_PRINCIPAL_ID = ? AND EXPIRATION_DATE = ? ";
		PreparedStatement l_stmt2 = getPreparedStatement(l_deleteDupe);

		// -1 serves as "no group seen yet", so the first row read always starts a group and is
		// never deleted.
		int l_currentLockID = -1;
		while (l_rset.next())
		{
			int l_lockID = l_rset.getInt(1);

			// Rows come ordered by LOCK_ID and then EXPIRATION_DATE. The first row of each LOCK_ID
			// group is kept, which is the one with the earliest expiration. Every later row in
			// that group is deleted.
			if (l_lockID != l_currentLockID)
			{
				l_currentLockID = l_lockID;
				continue;
			}

			l_stmt2.setInt(1, l_lockID);
			l_stmt2.setInt(2, l_rset.getInt(2));
			l_stmt2.setTimestamp(3, l_rset.getTimestamp(3));
			l_stmt2.executeUpdate();
		}
		l_rset.close();
	}
	
	
	
	/**
	 * Sets the xyf_logs file_id column to unique values for null files.
	 * @exception java.sql.SQLException	Thrown if an SQL error occurs
	 * @exception com.bridelin.common.api.NoValueException	Thrown if no id value is available.
	 * @exception com.bridelin.storageServer.api.installer.InstallModelException	Thrown if an install error occurs.
	 */
	public void stepPopulateLogsNullFileIDColumn() throws SQLException, NoValueException, InstallModelException
	{
		PreparedStatement l_stmt1 = null;
		PreparedStatement l_stmt2 = null;
		PreparedStatement l_stmt3 = null;
		ResultSet l_rset1 = null;
		ResultSet l_rset2 = null;
		String l_sql;

		// This must stay negative so the generated ids cannot collide with the positive ids of
		// real files.
		int l_uniqueID = -1000;
		
		try
		{
			//rearrange the logs entries if there are null file_ids.
			l_sql = "SELECT DISTINCT FULL_PATH, VIRTUAL_SERVER FROM XYF_LOGS WHERE FILE_ID IS NULL";
			l_stmt1 = getPreparedStatement(l_sql);
			l_rset1 = l_stmt1.executeQuery();

			//get the lowest ID so we don't reuse one
			l_sql = "SELECT MIN(FILE_ID) FROM XYF_LOGS ";
			l_stmt2 = getPreparedStatement(l_sql);
			l_rset2 = l_stmt2.executeQuery();
			if (l_rset2.next())
			{
				int l_lowestID = l_rset2.getInt(1);
				// Log rows with a null FILE_ID get negative ids counting down from -1000. If the
				// table already holds an id at or below -1000, the counter starts 1000 below that
				// minimum so it cannot reuse one. For example, a minimum of -1500 gives a first
				// new id of -2500. An empty table, or a NULL minimum that JDBC reads as 0, keeps
				// -1000.
				if (l_lowestID <= l_uniqueID)
					l_uniqueID = l_lowestID - 1000;
			}
			
			l_sql = "UPDATE XYF_LOGS SET FILE_ID = ? WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ? AND FILE_ID IS NULL";
			l_stmt3 = getPreparedStatement(l_sql);

			//now loop through and insert the new file_ids
			while (l_rset1.next())
			{
				String l_fullPath = l_rset1.getString(1);
				int l_virtualServer = l_rset1.getInt(2);
				l_stmt3.setInt(1, l_uniqueID);
				getDatabaseInfo().setUTF8String(l_stmt3, 2, l_fullPath);
				l_stmt3.setInt(3, l_virtualServer);

				l_stmt3.executeUpdate();

				// Each distinct (FULL_PATH, VIRTUAL_SERVER) pair takes the next lower id, so all
				// null-id log rows for one path share one id and different paths never share one.
				--l_uniqueID;

			}
		}
		finally
		{
			if (l_rset1 != null)
				l_rset1.close();
			if (l_rset2 != null)
				l_rset2.close();
		}
	}
	
	/**
	 * Resets the directory sizes for the document store
	 * @exception com.bridelin.storageServer.api.installer.InstallModelException if install error occurs
	 */
	public void stepResetDirectorySizes() throws InstallModelException
	{
		try
		{
			//only done when no storage filter is configured for this document store
			if (!hasStorageFilter()) 
			{
				// The "a" and "b" suffixes, along with "_DIRS", give each phase a separate restart
				// id within this one step.
				final String STEP_ID = "D5.0.20_0";
				
				//we first sum all the blobs of a file to get the file size.
				String l_updateFilesToBlobSum = "UPDATE XYF_FILES SET FILE_SIZE =  (SELECT SUM(XB.BLOB_SIZE) FROM XYF_FILES XF, XYF_FILE_VERSIONS XFV, XYF_BLOBS XB WHERE XFV.BLOB_ID = XB.BLOB_ID AND XF.FILE_ID = XFV.FILE_ID AND XYF_FILES.FILE_ID = XF.FILE_ID) WHERE FILE_TYPE_CODE = 'F'";
				
				batchUpdate(l_updateFilesToBlobSum, XYF_FILES.getInstance(), getRestartTableName(), STEP_ID + "a" , MOVE_SIZE, XYF_FILES.FILE_ID);
				
				//recalculate the size of directories; this part is tracked as its own restart step
				String l_dirUpdateStepID = STEP_ID + "_DIRS";
				Connection l_dbcon =  getConnection();
				// The directory pass has its own restart id. A rerun after a failure then skips it
				// once it has completed, while the batched file-size updates before and after it
				// track their own restart ids.
				if (!isStepCompleted(getRestartTableName(), l_dirUpdateStepID, l_dbcon))
				{
						//The following code adds up the size of the contained files and sub directories for each directory.
						//Directories whose size is already correct are not updated.
						PreparedStatement l_dirStmt = l_dbcon.prepareStatement(
							"UPDATE XYF_FILES SET FILE_SIZE = ( SELECT COALESCE(SUM(FILE_SIZE),0) FROM XYF_FILES XF, XYF_URLS XU WHERE XU.FILE_ID = XF.FILE_ID AND XU.PARENT_ID = XYF_FILES.FILE_ID) WHERE FILE_TYPE_CODE = 'D' AND FILE_SIZE != ( SELECT COALESCE(SUM(FILE_SIZE),0)FROM XYF_FILES XF2, XYF_URLS XU2 WHERE XU2.FILE_ID = XF2.FILE_ID AND XU2.PARENT_ID = XYF_FILES.FILE_ID)");
						//repeat until no more directories change, so that sizes propagate up the tree
						int l_recordsUpdated;
						// One pass only fixes a directory from its children's sizes as they stand
						// at that moment. Sizes therefore climb one level of the tree per pass,
						// and the loop ends when a pass changes no rows. A tree that is N levels
						// deep needs about N passes plus one that changes nothing.
						do 
						{
							l_recordsUpdated = l_dirStmt.executeUpdate();
							//commit after each pass
							l_dbcon.commit();
							InstallerUtil.println("RECORDS_UPDATED", Integer.toString(l_recordsUpdated) );
						}
						while (l_recordsUpdated != 0);

						l_dirStmt.close();
						setStepCompleted(getRestartTableName(), l_dirUpdateStepID, l_dbcon, "RESET_DIR_SIZES", new String[] {""});
				}
				
				//now fix file sizes using only the latest version
				String l_fixFileSize = "UPDATE XYF_FILES SET FILE_SIZE = (SELECT XB.BLOB_SIZE FROM XYF_FILES XF, XYF_FILE_VERSIONS XFV, XYF_BLOBS XB WHERE XFV.BLOB_ID = XB.BLOB_ID AND XF.FILE_ID = XFV.FILE_ID AND XYF_FILES.FILE_ID = XF.FILE_ID AND XF.LATEST_VERSION = XFV.VERSION) WHERE FILE_TYPE_CODE = 'F'";
				
				batchUpdate(l_fixFileSize, XYF_FILES.getInstance(), getRestartTableName(), STEP_ID + "b" , MOVE_SIZE, XYF_FILES.FILE_ID );
				
				//delete xyf size offset tables
				PreparedStatement l_clearOffsetStmt = getPreparedStatement("DELETE FROM XYF_SIZE_OFFSET ");
				l_clearOffsetStmt.executeUpdate();
				PreparedStatement l_clearOffsetCommittedStmt = getPreparedStatement("DELETE FROM XYF_SIZE_OFFSET_COMMITTED ");
				l_clearOffsetCommittedStmt.executeUpdate();
			}			
		}
		catch (Exception l_e)
		{
			// Any failure, including SQLException, comes out as InstallModelException, and only
			// the cause's message is kept.
			throw new InstallModelException("DocstoreUpgradeFrom43To50:287", l_e.getMessage());
		}
	}
		
	/**
	 * Fixes the latest version number of files so they all point to the latest version.
	 * @exception Exception if install error occurs
	 */
	public void stepFixXYF_FILES() throws Exception
	{
		//if the version is already correct, don't bother updating the row.
		String l_update = "UPDATE XYF_FILES SET LATEST_VERSION = (SELECT MAX(XFV.VERSION) FROM XYF_FILE_VERSIONS XFV  WHERE XFV.FILE_ID = XYF_FILES.FILE_ID) WHERE FILE_TYPE_CODE = 'F' AND LATEST_VERSION != (SELECT MAX(XFV.VERSION) FROM XYF_FILE_VERSIONS XFV  WHERE XFV.FILE_ID = XYF_FILES.FILE_ID) ";
		getPreparedStatement(l_update).execute();
	}
	
	/**
	 * Fixes the xyf_bandwidth_usage table.
	 * Users whose home directory is marked INPROCESS in the IDG_USERS table are handled one at a time.
	 * Then traverse HOME_DIRECTORY_TEMPLATE to make sure XYF_BANDWIDTH_USAGE has the right stuff.
	 * @exception Exception if install error occurs
	 */
	public void stepFixXYF_BANDWIDTH_USAGE() throws Exception
	{
		boolean l_done = false;
		String l_homeDir = null;
		String l_principalID = null;
		int l_homeDirVS = -1;
		
		// These counters are static, so they are shared by every document store upgraded in this
		// JVM. The total is counted only once, on the first call.
		if (m_totalNumberOfUsersToUpdate == -1) // populate this variable if you haven't done so yet
		{
			//count the users so progress can be reported
			String l_totalSql = "SELECT COUNT(PRINCIPAL_ID) FROM IDG_USERS ";
			PreparedStatement l_totalStmt = getGlobalSchemaPreparedStatement(l_totalSql);
			ResultSet l_totalRset = l_totalStmt.executeQuery();
			if (l_totalRset.next())
			{
				m_totalNumberOfUsersToUpdate = l_totalRset.getInt(1);
			}
			l_totalRset.close();
		}
		
		PreparedStatement l_selectStmt = getGlobalSchemaPreparedStatement(getIDGUSERSSelect());
		String l_update = "UPDATE IDG_USERS SET HOME_DIRECTORY = ? WHERE PRINCIPAL_ID = ? ";
		PreparedStatement l_updateStmt = getGlobalSchemaPreparedStatement(l_update);
		
		while (!l_done)
		{
			// The query is run again on every iteration. It returns one INPROCESS user at a time,
			// and each user is rewritten before the next query, so the loop moves forward until no
			// INPROCESS rows are left.
			ResultSet l_rset = l_selectStmt.executeQuery();
			//no row left means every INPROCESS home directory has been handled
			
			if (l_rset.next())
			{
				l_principalID = l_rset.getString(1);
				//chop of the INPROCESS part.
				l_homeDir = l_rset.getString(2).substring("INPROCESS".length());
				l_homeDirVS = l_rset.getInt(3);
			}
			else
			{
				l_done = true;
			}
			
			l_rset.close();
			
			// Users whose home directory is in this document store are fixed, and their INPROCESS
			// prefix is removed. Any other user is marked NOTPROCESSING so the select will not
			// return that user again in this pass.
			if (!l_done && homeDirIsInThisDocumentStore(l_homeDir,l_homeDirVS))
			{
				fixBandwidthOfHomeDirectory(l_homeDir,l_homeDirVS);
				
				//update the home directory removing the "INPROCESS" part. 
				getDatabaseInfo().setUTF8String(l_updateStmt,1,l_homeDir);
				getDatabaseInfo().setUTF8String(l_updateStmt,2,l_principalID);
				l_updateStmt.executeUpdate();
				// Both connections commit after each user. A restart therefore resumes with the
				// users who are still INPROCESS.
				getGlobalSchemaConnection().commit();
				getConnection().commit();
				
				// Progress is announced every 1000 users. The check runs before the increment, so
				// the very first user fixed also triggers an announcement.
				if ((m_numberOfUsersCurrentlyUpdated % 1000) == 0)
				{
					String l_status = "(" + m_numberOfUsersCurrentlyUpdated + " / " + m_totalNumberOfUsersToUpdate + ")";
					getDatabaseInfo().getAnnouncer().announceShowMessage("BANDWIDTH_ENTRIES_FIXED", new String[] {l_status}, "D5.0.23_0");
				}
				
				m_numberOfUsersCurrentlyUpdated++;
			}
			else if (!l_done)
			{
				//update these so we don't look at them again
				getDatabaseInfo().setUTF8String(l_updateStmt,1,NOTPROCESSING + l_homeDir);
				getDatabaseInfo().setUTF8String(l_updateStmt,2,l_principalID);
				l_updateStmt.executeUpdate();
				getGlobalSchemaConnection().commit();
			}
		}
		
		l_selectStmt.close();
		l_updateStmt.close();
	}
	
	/**
	 * Resets NOTPROCESSING entries back to INPROCESS, or to the original home directory after the last document store
	 * @exception Exception if install error occurs
	 */
	public void stepResetNOTPROCESSING() throws Exception
	{
		String l_sql = null;
		// This is a static count of document stores that have reached this step. Only the call
		// that matches the total number of document stores restores the original home directories.
		m_numberOfDocstoresUpgradedSoFar++;
		
		int l_totalDocstores = ((DocstoreSchemaInfoInternal)getDatabaseInfo()).getNumberOfDocumentStores();
		
		// On the last document store, the remaining NOTPROCESSING users had a home directory in
		// none of the stores, so their plain path is restored. For example, "NOTPROCESSING/x"
		// becomes "/x", since SUBSTR starts at length + 1, which is 14.
		if (m_numberOfDocstoresUpgradedSoFar == l_totalDocstores) //this is the last update step
		{
			//change the rest of the users back to their original home directory
			l_sql = new StringBuilder()
				.append("UPDATE IDG_USERS SET HOME_DIRECTORY = SUBSTR(HOME_DIRECTORY, ")
				.append(NOTPROCESSING.length() + 1).append(") ")
				.append("WHERE HOME_DIRECTORY LIKE '").append(NOTPROCESSING).append("%' ")
				.toString();
		}
		else //there are still other docstores to upgrade.
		{
			//update the IDG_USERS table and replace all NOTPROCESSING with INPROCESS again,
			//so the next document store processes these users
			l_sql = new StringBuilder()
				.append("UPDATE IDG_USERS SET HOME_DIRECTORY = '").append(INPROCESS).append("' || ")
				.append("SUBSTR(HOME_DIRECTORY, ").append(NOTPROCESSING.length() + 1).append(") ")
				.append("WHERE HOME_DIRECTORY LIKE '").append(NOTPROCESSING).append("%' ")
				.toString();
		}
		
		PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
		l_stmt.executeUpdate();
		getGlobalSchemaConnection().commit();
		l_stmt.close();
	}
	
	/**
	 * Constructor for CoreDocstoreSchema50Upgrader
	 * @param p_dbInfo document store info
	 */
	protected CoreDocstoreSchema50Upgrader(DocstoreInfo p_dbInfo)
	{
		super(p_dbInfo);
	}
	
	/**
	 * Is there a storage filter? Return true if there is.
	 * @return boolean
	 */
	protected boolean hasStorageFilter() throws SQLException, NoValueException, InstallModelException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
    try {
      l_stmt = getGlobalSchemaPreparedStatement("SELECT FILTER_CLASS FROM XY_FILE_SYSTEMS WHERE NAME = ?");
      l_stmt.setString(1, ((DocstoreSchemaInfoInternal)getDatabaseInfo()).getDocstoreId().getValue() );
      l_rset = l_stmt.executeQuery();
      // The result of next() is not checked. If this document store has no XY_FILE_SYSTEMS row,
      // getString fails with an SQLException.
      l_rset.next();
      String l_filter = l_rset.getString(1);
      // Both a NULL FILTER_CLASS and an empty one count as no filter.
      if ( (l_filter != null) && (!l_filter.equals("")) )
        return true;
      else
        return false;
    }
    finally {
      if ( l_rset != null ) l_rset.close();
      if ( l_stmt != null ) l_stmt.close();
    }
	}

	/**
	 * Returns the select string used to retrieve information out of IDG_USERS table
	 * Subclasses may override this for their database.
	 * @return java.lang.String
	 */
	protected String getIDGUSERSSelect() throws Exception
	{
		//selects a user who has INPROCESS in their home directory,
		//but only one user at a time
		return new StringBuilder()
			.append("SELECT PRINCIPAL_ID, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER FROM IDG_USERS WHERE HOME_DIRECTORY LIKE '")
			.append(INPROCESS).append("%' ")
			.append(" LIMIT 1")
			.toString();
	}

	
	//static variables
	///////////////////////////////////////////////////////////////////////////
	//protected
	protected static String INPROCESS = "INPROCESS";
	protected static String NOTPROCESSING = "NOTPROCESSING";
	
	//namespace ID of the WEBUI namespace
	protected static final int WEBUI_ID = -4;
	protected static int m_totalNumberOfUsersToUpdate = -1;
	protected static int m_numberOfUsersCurrentlyUpdated = 0;
	protected static int m_numberOfDocstoresUpgradedSoFar = 0;
	
	//private
	private static final int MOVE_SIZE = 50000;
	
	
	/** Populate the display columns for indexed properties
	* @param p_num column index
	* @exception java.sql.SQLException	Thrown if an SQL error occurs
	* @exception NoValueException	Thrown if no id value is available.
	* @exception InstallModelException	Thrown if an install error occurs.
	*/
	private void stepPopulateDisplayColumn(int p_num) throws SQLException, NoValueException, InstallModelException
	{
		//if it's indexed, case insensitive and datatype string then populate.
		//else skip populating
		String l_select = new StringBuilder()
			.append("SELECT 'X' FROM XY_PROPERTY_DEFINITIONS WHERE DATATYPE = 9 AND COLUMN_INDEX = ")
			.append(p_num)
			.append(" AND IS_INDEXED = 'Y'")
			.append(" AND CASE_SENSITIVE = 'N'")
			.toString();
		PreparedStatement l_stmt1 = getGlobalSchemaPreparedStatement(l_select);
		ResultSet l_rset = l_stmt1.executeQuery();
		
		// A display column is only copied from STRING<n> when some indexed, case-insensitive
		// property with DATATYPE 9 uses column index n. Otherwise the column is left unpopulated.
		if (l_rset.next()) 
		{
			// p_num is always 1 to 5 here, which matches the DISPLAY1 to DISPLAY5 columns added in
			// the 5.0.1 steps.
			String l_update = "UPDATE XYF_FILE_INDEXED_PROPS SET DISPLAY" + p_num + " = STRING" + p_num;
			PreparedStatement l_stmt2 = getPreparedStatement(l_update);
			l_stmt2.executeUpdate();
		}	
	}
	
	/**
	 * gets the directory templates which are also the various home directory templates which have a parent_id of -1
	 * @return int[] all templates
	 */
	private int[] getHomeDirectoryTemplateIDs() throws Exception
	{
		// The template ids are held in a static field and loaded once per JVM, then shared by
		// every instance and every document store.
		if (m_homeDirectoryTemplateIDs == null)
		{
			String l_sql = "SELECT DIR_CFG_ID FROM XY_DIR_CFG WHERE PARENT_DIR_ID = -1";
			PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
			ResultSet l_rset = l_stmt.executeQuery();
			
			//copy into array list first because number of templates is not known beforehand
			ArrayList l_templates = new ArrayList();
			while (l_rset.next())
			{
				int l_dirCfgID = l_rset.getInt(1);
				l_templates.add(Integer.valueOf(l_dirCfgID));
			}
			l_rset.close();
			
			//copy into an int array.
			int l_templatesNew[] = new int[l_templates.size()];
			for (int i = 0; i < l_templates.size(); i++)
			{
				l_templatesNew[i] = ((Integer)l_templates.get(i)).intValue();
			}
			m_homeDirectoryTemplateIDs = l_templatesNew;
		}
		
		//just return the cached values.
		return m_homeDirectoryTemplateIDs;
	}
	
	/**
	 * fixes the home directory bandwidth directory using the home directory name and vs
	 * to find the user's template and process them all 
	 * @param p_homeDir full path
	 * @param p_homeDirVS virtual server
	 */
	
	private void fixBandwidthOfHomeDirectory(String p_homeDir, int p_homeDirVS) throws Exception
	{
		int[] l_homeDirectoryTemplateIDs = getHomeDirectoryTemplateIDs();
		
		// Only the first template whose tree matches is fixed. Templates later in the list are not
		// tried after that.
		for (int i = 0; i < l_homeDirectoryTemplateIDs.length; i++)
		{
			if (testForMatchAndFix(l_homeDirectoryTemplateIDs[i],p_homeDir,p_homeDirVS))
				break;
		}
	}
	
	/**
	 * This function takes a parent ID and queries the xy_dir_cfg table for the ids 
	 * of the parent's children. Then it stores the ids, names, and bandwidth quotas of the
	 * parent's children in the vectors passed into the function.
	 * @param p_ids will be filled with the ids of the children
	 * @param p_names will be filled with the names of the children
	 * @param p_quotas will be filled with the bandwidth quotas of the children
	 * @param p_directoryTemplateID the parent id of the directory whose children to look for
	 */
	private void getSubtreesOfDirectoryTemplate(Vector p_ids, Vector p_names, Vector p_quotas, int p_directoryTemplateID) throws Exception 
	{
		String l_sql = "SELECT DIR_CFG_ID, NAME, BANDWIDTH_QUOTA FROM XY_DIR_CFG WHERE PARENT_DIR_ID = ?";
		PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
		l_stmt.setInt(1, p_directoryTemplateID);
		ResultSet l_rset = l_stmt.executeQuery();

		while (l_rset.next()) 
		{
			p_ids.add(Integer.valueOf(l_rset.getInt(1)));
			p_names.add(l_rset.getString(2));
			p_quotas.add(Long.valueOf(l_rset.getLong(3)));
		}
		l_rset.close();
		l_stmt.close();
	}
	
	/**
	 * this function queries the xyf_bandwidth_usage table to find out if the 
	 * quota limit and path provided in the arguments exist in the xyf_bandwith_usage table
	 * @param p_bandwidthQuota
	 * @param p_path
	 * @param p_virtualServer
	 * @return boolean true if it exists, false otherwise
	 */
	private boolean doesBandwidthQuotaEntryExist(long p_bandwidthQuota, String p_path, int p_virtualServer) throws Exception
	{
		String l_sql = "SELECT BANDWIDTH_QUOTA FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = ? AND DIRECTORY_VIRTUAL_SERVER = ? AND BANDWIDTH_QUOTA = ? ";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		getDatabaseInfo().setUTF8String(l_stmt, 1, p_path);
		l_stmt.setInt(2, p_virtualServer);
		l_stmt.setLong(3, p_bandwidthQuota);
		ResultSet l_rset = l_stmt.executeQuery();
		boolean l_matching = l_rset.next();
		l_rset.close();
		l_stmt.close();
		return l_matching;
	}
	
	/**
	 * recursive method to determine if all children match the provided parent 
	 * @param p_directoryTemplateID the parent id
	 * @param p_directoryPath the path of the parent
	 * @param p_virtualServer 
	 * @return boolean true if the found children match the children in the directory template with the provided parent id, false otherwise.
	 */
	private boolean doAllSubtreesMatch(int p_directoryTemplateID, String p_directoryPath, int p_virtualServer) throws Exception
	{
		boolean l_isMatch = true;

		Vector l_ids = new Vector();
		Vector l_names = new Vector();
		Vector l_quotas = new Vector();

		getSubtreesOfDirectoryTemplate(l_ids, l_names, l_quotas, p_directoryTemplateID);

		int l_id = 0;
		String l_name = null;
		long l_bandwidthQuota = 0L;

		// A template with no children matches right away.
		for (int i = 0; i < l_ids.size() && l_isMatch; i++) 
		{
			l_id = ((Integer) l_ids.elementAt(i)).intValue();
			l_name = (String) l_names.elementAt(i);
			l_bandwidthQuota = ((Long) l_quotas.elementAt(i)).longValue();
			//a template quota of -2 is looked up as -1
			if (l_bandwidthQuota == -2L) 
			{
				l_bandwidthQuota = -1L;
			}

			// Each template child must have a usage entry at "<parent path>/<name>" with the same
			// quota, and its whole subtree must match too. The first miss stops the search.
			if (!doesBandwidthQuotaEntryExist(l_bandwidthQuota, p_directoryPath + "/" + l_name, p_virtualServer)) 
			{
				l_isMatch = false;
				break;
			}
			if (!doAllSubtreesMatch(l_id, p_directoryPath + "/" + l_name, p_virtualServer)) 
			{
				l_isMatch = false;
				break;
			}
		}
		return l_isMatch;
	}
	
	/**
	 * determines if the directory template matches with a particular subtree of the xyf_bandwidth_usage table
	 * @param p_homeDirectoryTemplateID the id of the directory template 
	 * @param p_homeDirectoryPath path of the subtree
	 * @param p_virtualServer
	 * @return boolean true if they match, false otherwise
	 */
	private boolean doTheTreesMatch(int p_homeDirectoryTemplateID, String p_homeDirectoryPath, int p_virtualServer) throws Exception
	{
		// check bandwidth quota
		if (!doTheBandwidthsMatch(p_homeDirectoryTemplateID, p_homeDirectoryPath, p_virtualServer)) 
		{
			return false;
		}
		return doAllSubtreesMatch(p_homeDirectoryTemplateID, p_homeDirectoryPath, p_virtualServer);
	}
	/**
	 * determines if the bandwidth quota on the directory template and parent with the provided id matches the xyf_bandwidth_usage table
	 * @param p_directoryTemplateID the id of the directory template
	 * @param p_directoryPath the path of the parent
	 * @param p_virtualServer
	 * @return boolean true if they match, false otherwise
	 */
	private boolean doTheBandwidthsMatch(int p_directoryTemplateID, String p_directoryPath, int p_virtualServer) throws Exception
	{
		return doesBandwidthQuotaEntryExist(getDirectoryTemplateBandwidthQuota(p_directoryTemplateID), p_directoryPath, p_virtualServer);
	}
	
	/**
	 * removes the xyf_bandwidth_usage entries of all template subdirectories
	 * below the provided parent id whose bandwidth quota is -2
	 * @param p_directoryTemplateID parent id
	 * @param p_directoryPath the path 
	 * @param p_virtualServer
	 * 
	 */
	private void fixTheTree(int p_directoryTemplateID, String p_directoryPath, int p_virtualServer) throws Exception
	{
		Vector l_ids = new Vector();
		Vector l_names = new Vector();
		Vector l_quotas = new Vector();

		// fix bandwidth quota
		getSubtreesOfDirectoryTemplate(l_ids, l_names, l_quotas, p_directoryTemplateID);

		int l_id = 0;
		String l_name = null;
		long l_bandwidthQuota = 0L;

		for (int i = 0; i < l_ids.size(); i++) 
		{
			l_id = ((Integer) l_ids.elementAt(i)).intValue();
			l_name = (String) l_names.elementAt(i);
			l_bandwidthQuota = ((Long) l_quotas.elementAt(i)).longValue();
			// Entries whose template quota is -2 are deleted. The recursion still goes below them,
			// so deeper -2 entries are removed as well.
			if (l_bandwidthQuota == -2L) 
			{
				removeBandwidthQuotaByPath(p_directoryPath + "/" + l_name, p_virtualServer);
			}
			fixTheTree(l_id, p_directoryPath + "/" + l_name, p_virtualServer);
		}
	}
	
	/**
	 * Removes a bandwidth usage entry from the xyf_bandwidth_usage table
	 * @param p_directoryPath the path entry to remove
	 * @param p_virtualServer the virtual server 
	 * @throws Exception
	 */
	private void removeBandwidthQuotaByPath(String p_directoryPath, int p_virtualServer) throws Exception 
	{
		String l_sql = "DELETE FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = ? AND DIRECTORY_VIRTUAL_SERVER = ? ";
		
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		getDatabaseInfo().setUTF8String(l_stmt, 1, p_directoryPath);
		l_stmt.setInt(2, p_virtualServer);
		l_stmt.execute();
		l_stmt.close();
	}

	/**
	 * determines if the provided directory matches with a directory template found in xy_dir_cfg
	 * and goes ahead and fixes discrepancies between the two.
	 * @param p_homeDirectoryTemplateID parent dir cfg id
	 * @param p_homeDirectoryPath the path of the home directory
	 * @param p_homeDirVS the virtual server
	 * @return true if a match is found, false otherwise
	 */
	private boolean testForMatchAndFix(int p_homeDirectoryTemplateID, String p_homeDirectoryPath, int p_homeDirVS) throws Exception
	{
		// Nothing is deleted unless the home directory and its whole template tree already match.
		// A directory that only partly matches is left as it is.
		if (doTheTreesMatch(p_homeDirectoryTemplateID, p_homeDirectoryPath, p_homeDirVS)) 
		{
			// fix the home directory and all its children.
			fixTheTree(p_homeDirectoryTemplateID, p_homeDirectoryPath, p_homeDirVS);
			return true;
		}
		return false;
	}
	
	/**
	 * gets the bandwidth quota of a directory template by id.
	 * @param p_directoryTemplate id of directory template
	 * @return long the quota of the directory template
	 */
	private long getDirectoryTemplateBandwidthQuota(int p_directoryTemplate) throws Exception
	{
		String l_sql = "SELECT BANDWIDTH_QUOTA FROM XY_DIR_CFG WHERE DIR_CFG_ID = ?";
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			l_stmt = getGlobalSchemaPreparedStatement(l_sql);
			l_stmt.setInt(1,p_directoryTemplate);
			l_rset = l_stmt.executeQuery();
			if (l_rset.next())
			{
				return l_rset.getLong(1);
			}
			else
			{
				// A template id with no XY_DIR_CFG row fails the whole bandwidth step.
				throw new Exception("ERROR: DIRECTORY TEMPLATE HAS NO BANDWIDTH QUOTA SETTING");
			}
		}
		finally
		{
			if (l_rset != null)
				l_rset.close();
			if (l_stmt != null)
				l_stmt.close();
		}
		
	}
	
	/**
	 * determines if the given home directory is in this document store
	 * @param p_homeDir home dir path
	 * @param p_homeDirVS home dir virtual server
	 * @return boolean true if the home directory has an entry in this document store's xyf_urls table
	 */
	private boolean homeDirIsInThisDocumentStore(String p_homeDir, int p_homeDirVS) throws Exception
	{
		String l_sql = "SELECT 1 FROM XYF_URLS WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ? ";
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		
		try
		{	
			l_stmt = getPreparedStatement(l_sql);
			getDatabaseInfo().setUTF8String(l_stmt,1,p_homeDir);
			l_stmt.setInt(2,p_homeDirVS);
			l_rset = l_stmt.executeQuery();
			// The result is true only when XYF_URLS in this document store has the path on that
			// virtual server.
			return l_rset.next();
		}
		finally
		{
			if (l_rset != null)
				l_rset.close();
			if (l_stmt != null)
				l_stmt.close();
		}
	}
	
	private static int[] m_homeDirectoryTemplateIDs = null;
	
	
	// static variables
	////////////////////////////////////////////////////////////////////////

	private static final int MAJOR_VERSION = 5;
	private static final int MINOR_VERSION = 0;
	private static final String UPGRADE_PREFIX = "V430_";

	//initializers
	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreDocstoreSchema50Upgrader.java#10 $");
	}
}
