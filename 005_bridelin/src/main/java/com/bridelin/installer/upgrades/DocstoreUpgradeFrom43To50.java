/*
 * Upgrades one document store from schema 4.3 to 5.0 as an ordered list of steps run by the
 * DocstoreUpgrade engine. Each plain UpgradeStep names a public step method below, and that method
 * receives an UpgradeContext giving prepared statements and connections on both the XY database
 * and the store's primary database. Long updates go through batchUpdate with RESTART_TABLE and a
 * step ID so a rerun can resume. The bandwidth steps share static counters in
 * GlobalSchemaUpgradeFrom43To50 across every document store upgraded in one run. They also use
 * INPROCESS and NOTPROCESSING prefixes on IDG_USERS.HOME_DIRECTORY as a work queue.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.DocstoreInfoInternal;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.AddColumnUpgradeStep;
import com.bridelin.installer.engine.CreateIndexUpgradeStep;
import com.bridelin.installer.engine.CreateTableUpgradeStep;
import com.bridelin.installer.engine.DocstoreUpgrade;
import com.bridelin.installer.engine.DropIndexUpgradeStep;
import com.bridelin.installer.engine.NullUpgradeStep;
import com.bridelin.installer.engine.RenameIndexUpgradeStep;
import com.bridelin.installer.engine.RenameTableUpgradeStep;
import com.bridelin.installer.engine.RepopulateTableUpgradeStep;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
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
 * Upgrades the document store from version 4.3 to 5.0.
 */
public class DocstoreUpgradeFrom43To50 extends DocstoreUpgrade {
	/**
	 * Restart table passed to batchUpdate, isStep and setStep, so finished batches and sub-steps
	 * are skipped when the upgrade is rerun.
	 */
	protected static final String RESTART_TABLE = "V430_UPGRADE_RESTART";
	protected static final String VERSION_PREFIX = "V430_";
	/**
	 * Batch size handed to batchUpdate for the large XYF_FILES updates.
	 */
	protected static final int MOVE_SIZE = 50000;

	DocstoreUpgradeFrom43To50(ProgressAnnouncer p_announcer) {
		super(p_announcer);
	}

	/**
	 * Order matters throughout: columns are added before they are populated, ENTRY_ID is filled
	 * before NOT NULL and the XYF_FILES_U2 index, and lock duplicates are deleted before
	 * XYF_LOCKS_U1 is created. For XYF_LOGS, null FILE_IDs are filled, then the table and its two
	 * indexes are renamed with the V430_12_ prefix and recreated, before
	 * RepopulateTableUpgradeStep runs with that prefix. NullUpgradeStep entries keep numbers with
	 * no work.
	 */
	public UpgradeStep[] getUpgradeSteps() {
		UpgradeStep[] l_steps = {
					new NullUpgradeStep(0), 
					new AddColumnUpgradeStep(1, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.SHORT_STRING_DISPLAY, "D5.0.1_0"),
					new AddColumnUpgradeStep(1, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.DISPLAY1, "D5.0.1_1"),
					new AddColumnUpgradeStep(1, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.DISPLAY2, "D5.0.1_2"),
					new AddColumnUpgradeStep(1, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.DISPLAY3, "D5.0.1_3"),
					new AddColumnUpgradeStep(1, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.DISPLAY4, "D5.0.1_4"),
					new AddColumnUpgradeStep(1, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.DISPLAY5, "D5.0.1_5"),
					new UpgradeStep(1,"stepPopulateShortStringDisplay", "POPULATE_COLUMN", "SHORT_STRING_DISPLAY", "D5.0.1_6"),
					new UpgradeStep(1,"stepPopulateDisplay1", "POPULATE_COLUMN", "DISPLAY1", "D5.0.1_7"),
					new UpgradeStep(1,"stepPopulateDisplay2", "POPULATE_COLUMN", "DISPLAY2", "D5.0.1_8"),
					new UpgradeStep(1,"stepPopulateDisplay3", "POPULATE_COLUMN", "DISPLAY3", "D5.0.1_9"),
					new UpgradeStep(1,"stepPopulateDisplay4", "POPULATE_COLUMN", "DISPLAY4", "D5.0.1_10"),
					new UpgradeStep(1,"stepPopulateDisplay5", "POPULATE_COLUMN", "DISPLAY5", "D5.0.1_11"),
					new AddColumnUpgradeStep(3, XYF_FILES.getInstance(), XYF_FILES.ENTRY_ID, "D5.0.3_0"),
					new UpgradeStep(3,"stepPopulateEntryID", "POPULATE_COLUMN", "ENTRY_ID", "D5.0.3_1"),
					new UpgradeStep(3,"stepMakeEntryIDNotNull", "PROCESS_TABLE", "XYF_FILES", "D5.0.3_2"),
					new CreateIndexUpgradeStep(3, XYF_FILES.getInstance(), XYF_FILES.XYF_FILES_U2, "D5.0.3_3"),
					new NullUpgradeStep(4), 
					new NullUpgradeStep(5), 
					new NullUpgradeStep(6), 
					new NullUpgradeStep(7), 
					new NullUpgradeStep(8), 
					new NullUpgradeStep(9), 
					new DropIndexUpgradeStep(10, XYF_LOCKS.getInstance(), XYF_LOCKS.XYF_LOCKS_N1, "D5.0.10_0"),
					new UpgradeStep(10,"stepDeleteDuplicateLocks", "PROCESS_TABLE", "XYF_LOCKS", "D5.0.10_1"),
					new DropIndexUpgradeStep(10, XYF_LOCKS.getInstance(), XYF_LOCKS.XYF_LOCKS_U1$2, "D5.0.10_2"),
					new CreateIndexUpgradeStep(10, XYF_LOCKS.getInstance(), XYF_LOCKS.XYF_LOCKS_U1, "D5.0.10_3"),
					new CreateIndexUpgradeStep(10, XYF_LOCKS.getInstance(), XYF_LOCKS.XYF_LOCKS_N1, "D5.0.10_4"),
					new NullUpgradeStep(11), 
					new UpgradeStep(12,"stepPopulateLogsNullFileIDColumn", "POPULATING_NEW_COLUMN", new String[] {"XYF_LOGS", "XYF_LOGS.FILE_ID"}, "D5.0.12_0"),
					new RenameTableUpgradeStep(12, XYF_LOGS.getInstance(), "D5.0.12_1", "V430_12_"),
					new RenameIndexUpgradeStep(12, XYF_LOGS.getInstance(), XYF_LOGS.XYF_LOGS_N1, "D5.0.12_2", "V430_12_"),
					new RenameIndexUpgradeStep(12, XYF_LOGS.getInstance(), XYF_LOGS.XYF_LOGS_N2, "D5.0.12_3", "V430_12_"),
					new CreateTableUpgradeStep(12, XYF_LOGS.getInstance(), "D5.0.12_4"),
					new CreateIndexUpgradeStep(12, XYF_LOGS.getInstance(), XYF_LOGS.XYF_LOGS_N1, "D5.0.12_5"),
					new CreateIndexUpgradeStep(12, XYF_LOGS.getInstance(), XYF_LOGS.XYF_LOGS_N2, "D5.0.12_6"),
					new RepopulateTableUpgradeStep(12, XYF_LOGS.getInstance(), "D5.0.12_7", "V430_12_", XYF_LOGS.FILE_ID), 
					new NullUpgradeStep(13), 
					new NullUpgradeStep(14), 
					new NullUpgradeStep(15), 
					new UpgradeStep(16, "stepDeleteXyUpgradeProperty", "PROCESS_TABLE", "XYF_FILE_PROPERTIES", "D5.0.16_0"), 
					new NullUpgradeStep(17), 
					new NullUpgradeStep(18), 
					new NullUpgradeStep(19), 
					new UpgradeStep(20, "stepResetDirectorySizes", "PROCESS_TABLE", "XYF_FILES", "D5.0.20_0"),
					new NullUpgradeStep(21),
					new UpgradeStep(22, "stepFixXYF_FILES", "PROCESS_TABLE", "XYF_FILES", "D5.0.22_0"),
					new UpgradeStep(23, "stepFixXYF_BANDWIDTH_USAGE", "PROCESS_TABLE", "XYF_BANDWIDTH_USAGE", "D5.0.23_0"),
					new UpgradeStep(23, "stepResetNOTPROCESSING", "RESET_NOT_PROCESSING", "D5.0.23_1"),
					new DropIndexUpgradeStep(24, XYF_LOGS.getInstance(), XYF_LOGS.XYF_LOGS_N3, "D5.0.24_0"),
					new CreateIndexUpgradeStep(24, XYF_LOGS.getInstance(), XYF_LOGS.XYF_LOGS_N3, "D5.0.24_1"),
		};
     	return l_steps;		
	}

	public String getRestartTableName() {
		return RESTART_TABLE;
	}

	public int getUpgradeMajorVersion() {
		return 5;
	}

	public int getUpgradeMinorVersion() {
		return 0;
	}

	/**
	 * The property definition IDs come from the XY database, but the rows are deleted from the
	 * primary database, so the two statements use different connections.
	 */
	public void stepDeleteXyUpgradeProperty(UpgradeContext p_context) throws java.sql.SQLException, NoValueException{
		//first query for the property definition id associated with "xy_upgrade_property"
		String l_select = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = 'xy_upgrade_property' AND NAMESPACE_ID = " + WEBUI_ID;
		PreparedStatement l_stmt1 = p_context.getBridelinDbPreparedStatement(l_select);
		ResultSet l_rset = l_stmt1.executeQuery();
		String l_update = "DELETE FROM XYF_FILE_PROPERTIES WHERE PROPERTY_DEFINITION_ID = ? ";
		
		PreparedStatement l_stmt2 = p_context.getPrimaryDbPreparedStatement(l_update);
		
		// Deletes once per matching definition; if no definition exists in namespace WEBUI_ID,
		// nothing is deleted.
		while(l_rset.next()){
			l_stmt2.setInt(1, l_rset.getInt(1));
			l_stmt2.executeUpdate();
		}
		
		p_context.closePreparedStatements();
	}	
	
	/**
	 * For every case-insensitive property definition of datatype 9 or 10, copies
	 * SHORT_STRING_VALUE into the new SHORT_STRING_DISPLAY column, running one UPDATE per
	 * definition ID.
	 */
	public void stepPopulateShortStringDisplay(UpgradeContext p_context) throws java.sql.SQLException, NoValueException{
		String l_select = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE (DATATYPE = 9"
		+ " OR DATATYPE = 10)AND CASE_SENSITIVE = 'N'";
		PreparedStatement l_stmt1 = p_context.getBridelinDbPreparedStatement(l_select);
		ResultSet l_rset = l_stmt1.executeQuery();
		
		StringBuffer l_update = new StringBuffer("UPDATE XYF_FILE_PROPERTIES ");
		l_update.append("SET SHORT_STRING_DISPLAY = SHORT_STRING_VALUE ");
		l_update.append("WHERE PROPERTY_DEFINITION_ID = ? ");
		PreparedStatement l_stmt2 = p_context.getPrimaryDbPreparedStatement(l_update.toString());
		
		while(l_rset.next()){
			l_stmt2.setInt(1, l_rset.getInt(1));
			l_stmt2.executeUpdate();
		}
		
		p_context.closePreparedStatements();
	}
	
	public void stepPopulateDisplay1(UpgradeContext p_context) throws java.sql.SQLException, NoValueException{
		stepPopulateDisplayColumn(1, p_context);
	}

	public void stepPopulateDisplay2(UpgradeContext p_context) throws java.sql.SQLException, NoValueException{
		stepPopulateDisplayColumn(2, p_context);
	}	

	public void stepPopulateDisplay3(UpgradeContext p_context) throws java.sql.SQLException, NoValueException{
		stepPopulateDisplayColumn(3, p_context);
	}	
	
	public void stepPopulateDisplay4(UpgradeContext p_context) throws java.sql.SQLException, NoValueException{
		stepPopulateDisplayColumn(4, p_context);
	}	
	
	public void stepPopulateDisplay5(UpgradeContext p_context) throws java.sql.SQLException, NoValueException{
		stepPopulateDisplayColumn(5, p_context);
	}

	/**
	 * The WHERE 1=1 lets batchUpdate restrict the statement to ranges of FILE_ID, MOVE_SIZE rows
	 * at a time, recording progress under step ID D5.0.3_1.
	 */
	public void stepPopulateEntryID(UpgradeContext p_context)
		throws InstallModelException {

		String l_update = "UPDATE XYF_FILES SET ENTRY_ID = FILE_ID WHERE 1=1";

		batchUpdate(
			p_context,
			l_update,
			XYF_FILES.getInstance(),
			RESTART_TABLE,
			"D5.0.3_1",
			MOVE_SIZE,
			XYF_FILES.FILE_ID);

	}

	/**
	 * Has to run after stepPopulateEntryID; any row left with a null ENTRY_ID would make this
	 * ALTER fail.
	 */
	public void stepMakeEntryIDNotNull(UpgradeContext p_context)
		throws SQLException {
		p_context.getStatement().execute("ALTER TABLE XYF_FILES ALTER COLUMN ENTRY_ID SET NOT NULL");
	}

	public void stepDeleteDuplicateLocks(UpgradeContext p_context) throws SQLException {
		//Duplicate lock records are deleted, keeping the one with the earliest
		//expiration date for each lock. After this step the new index
		//can be created on the table.
		
		String l_select = "SELECT LOCK_ID, LOCK_PRINCIPAL_ID, EXPIRATION_DATE FROM XYF_LOCKS ORDER BY LOCK_ID, EXPIRATION_DATE ";
		PreparedStatement l_stmt1 = p_context.getPrimaryDbPreparedStatement(l_select);
		ResultSet l_rset = l_stmt1.executeQuery();
		
		String l_deleteDupe = "DELETE FROM XYF_LOCKS WHERE LOCK_ID = ? AND LOCK_PRINCIPAL_ID = ? AND EXPIRATION_DATE = ? ";
		PreparedStatement l_stmt2 = p_context.getPrimaryDbPreparedStatement(l_deleteDupe);
		
		//iterate over the select results and delete the records
		int l_currentLockID = -1;
		
		// Rows arrive sorted by LOCK_ID then EXPIRATION_DATE, so the first row of each LOCK_ID
		// group is kept and every later row in that group is deleted by its exact LOCK_ID,
		// principal and expiration values.
		while(l_rset.next()){
			int l_lockID = l_rset.getInt(1);
			
			if(l_lockID == l_currentLockID){
				//this is a duplicate lockID, so delete the record
				l_stmt2.setInt(1, l_lockID);
				l_stmt2.setInt(2, l_rset.getInt(2));
				l_stmt2.setTimestamp(3, l_rset.getTimestamp(3));
				l_stmt2.executeUpdate();	
			}
			else{
				l_currentLockID = l_lockID;
				continue;
			}
		}
		
		l_rset.close();
		p_context.closePreparedStatements();
	}	
	
	/**
	 * Gives every distinct (FULL_PATH, VIRTUAL_SERVER) pair that has null FILE_IDs its own
	 * negative ID below every existing one. All log rows for the same pair then share an ID, so
	 * XYF_LOGS can be recreated with FILE_ID filled.
	 */
	public void stepPopulateLogsNullFileIDColumn(UpgradeContext p_context) throws java.sql.SQLException, NoValueException{
						
		PreparedStatement l_stmt1 = null;
		PreparedStatement l_stmt2 = null;
		PreparedStatement l_stmt3 = null;		
		ResultSet l_rset1 = null;
		ResultSet l_rset2 = null;		
		// Starting value when no existing FILE_ID is at or below -1000.
		int l_uniqueID = -1000;
	
	   try{ 
	   	String l_sql = "SELECT DISTINCT FULL_PATH, VIRTUAL_SERVER FROM XYF_LOGS WHERE FILE_ID IS NULL";
	
		l_stmt1 = p_context.getPrimaryDbPreparedStatement(l_sql);
		l_rset1 = l_stmt1.executeQuery();
		
		//find lowest FILE_ID in XYF_LOGS and assign values less than that
		l_sql = "SELECT MIN(FILE_ID) FROM XYF_LOGS ";
		l_stmt2 = p_context.getPrimaryDbPreparedStatement(l_sql);
		
		l_rset2 = l_stmt2.executeQuery();
		// MIN over an empty or all-null column gives SQL NULL, which getInt returns as 0. Because
		// 0 is not at or below -1000, the start stays at -1000.
		if(l_rset2.next()){
			int l_lowestID = l_rset2.getInt(1);
			
			//now set FILE_ID to a value less than the lowest FILE_ID in XYF_LOGS for
			//each record
			if(l_lowestID <= l_uniqueID){
				// For example, a lowest FILE_ID of -1500 makes the first new ID -2500. A lowest of
				// -1000 gives -2000, while a lowest of 5 leaves -1000.
				l_uniqueID = l_lowestID -1000;				
			}
		}
		
		l_sql = "UPDATE XYF_LOGS SET FILE_ID = ? WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ? AND FILE_ID IS NULL";
		l_stmt3 =  p_context.getPrimaryDbPreparedStatement(l_sql);
		
		String l_fullPath;
		int l_virtualServer;
		while(l_rset1.next()){
			l_fullPath = l_rset1.getString(1);
			l_virtualServer = l_rset1.getInt(2);
		
			l_stmt3.setInt(1, l_uniqueID);
			setUTF8String(l_stmt3, 2, l_fullPath);
			l_stmt3.setInt(3, l_virtualServer);
			l_stmt3.executeUpdate();

			// Counts downward, so pairs get -2500, -2501, -2502 and so on, never colliding with
			// existing IDs.
			l_uniqueID--;	
		}
	   }finally{
	   		if (l_rset1 != null)
	   			l_rset1.close();
	   		if (l_rset2 != null)
	   			l_rset2.close();
	   }		
	}
	
	/**
	 * Only runs when the document store has no storage filter. It recomputes file sizes, then
	 * directory sizes, then file sizes again, and finally empties both size offset tables. Any
	 * failure is rethrown as InstallModelException with only the message kept.
	 */
	public void stepResetDirectorySizes(UpgradeContext p_context) throws InstallModelException {
		try {
			if (!hasStorageFilter(p_context)) {
				final String STEP_ID = "D5.0.20_0";
				
				//simplified resetDirectorySizes method to account for when DS has no storage filter
				String l_updateFilesToBlobSum = "UPDATE XYF_FILES SET FILE_SIZE =  (" + "SELECT SUM(XB.BLOB_SIZE) " + "FROM XYF_FILES XF, XYF_FILE_VERSIONS XFV, XYF_BLOBS XB "+ "WHERE XFV.BLOB_ID = XB.BLOB_ID AND XF.FILE_ID = XFV.FILE_ID AND XYF_FILES.FILE_ID = XF.FILE_ID) WHERE FILE_TYPE_CODE = 'F'";
				
				// First gives each file the sum of all its versions' blob sizes, so that the
				// directory pass below adds up those totals.
				batchUpdate(p_context, l_updateFilesToBlobSum, XYF_FILES.getInstance(), RESTART_TABLE, STEP_ID + "a", MOVE_SIZE, XYF_FILES.FILE_ID);
			
				String l_dirUpdateStepID = STEP_ID + "_DIRS";
				Connection l_dbcon = p_context.getPrimaryDbConnection();
				// The directory pass runs as one unit and is marked done in RESTART_TABLE under
				// D5.0.20_0_DIRS only after it finishes, so a rerun after completion skips it.
				if (!isStep(RESTART_TABLE, l_dirUpdateStepID, l_dbcon)) {
					PreparedStatement l_dirStmt = l_dbcon.prepareStatement("UPDATE XYF_FILES SET FILE_SIZE = ( "
						+ "SELECT COALESCE(SUM(FILE_SIZE),0) "
						+ "FROM XYF_FILES XF, XYF_URLS XU "
						+ "WHERE XU.FILE_ID = XF.FILE_ID "
						+ "AND XU.PARENT_ID = XYF_FILES.FILE_ID) "
						+ "WHERE FILE_TYPE_CODE = 'D' " 
						+ "AND FILE_SIZE != ( "
						+ "SELECT COALESCE(SUM(FILE_SIZE),0)"
						+ "FROM XYF_FILES XF2, XYF_URLS XU2 "
						+ "WHERE XU2.FILE_ID = XF2.FILE_ID "
						+ "AND XU2.PARENT_ID = XYF_FILES.FILE_ID)");
					int l_recordsUpdated = 0;
					// Each pass sets a directory to the sum of its children's current sizes and
					// touches only directories whose size differs. Nested directories can
					// therefore need several passes to settle, and the loop ends on the first pass
					// that changes no row. Each pass is committed.
					do {
						l_recordsUpdated = l_dirStmt.executeUpdate();
						l_dbcon.commit();
						InstallerUtil.println("RECORDS_UPDATED", Integer.toString(l_recordsUpdated));
					} while (l_recordsUpdated != 0);
					l_dirStmt.close();
					
					setStep(RESTART_TABLE, l_dirUpdateStepID, l_dbcon, "RESET_DIR_SIZES", "");
				}
				
				// After directory totals are computed from the version sums, each file's size is
				// reset to the blob size of its LATEST_VERSION only. It uses a separate restart
				// ID, D5.0.20_0b.
				String l_fixFileSize = "UPDATE XYF_FILES SET FILE_SIZE = (SELECT XB.BLOB_SIZE " + "FROM XYF_FILES XF, XYF_FILE_VERSIONS XFV, XYF_BLOBS XB " + "WHERE XFV.BLOB_ID = XB.BLOB_ID AND XF.FILE_ID = XFV.FILE_ID AND XYF_FILES.FILE_ID = XF.FILE_ID " + "AND XF.LATEST_VERSION = XFV.VERSION) WHERE FILE_TYPE_CODE = 'F'";
				batchUpdate(p_context, l_fixFileSize, XYF_FILES.getInstance(), RESTART_TABLE, STEP_ID + "b", MOVE_SIZE, XYF_FILES.FILE_ID);
				
				// Both offset tables are emptied because the sizes above were just recomputed from
				// the blobs.
				PreparedStatement l_clearOffsetStmt = p_context.getPrimaryDbPreparedStatement("DELETE FROM XYF_SIZE_OFFSET ");
				l_clearOffsetStmt.executeUpdate();
				PreparedStatement l_clearOffsetCommittedStmt = p_context.getPrimaryDbPreparedStatement("DELETE FROM XYF_SIZE_OFFSET_COMMITTED ");
				l_clearOffsetCommittedStmt.executeUpdate();

				p_context.closePreparedStatements();
			}
		} catch (Exception l_e) {
			throw new InstallModelException("DocstoreUpgradeFrom43To50:287", l_e.getMessage());
		}
	}
	
	/**
	 * Sets LATEST_VERSION to the highest version in XYF_FILE_VERSIONS, touching only files where
	 * the two differ. It runs as one statement with no batching.
	 */
	public void stepFixXYF_FILES(UpgradeContext p_context) throws Exception {
		String l_update = "UPDATE XYF_FILES SET LATEST_VERSION = (SELECT MAX(XFV.VERSION) FROM XYF_FILE_VERSIONS XFV "
				+ " WHERE XFV.FILE_ID = XYF_FILES.FILE_ID) WHERE FILE_TYPE_CODE = 'F' AND LATEST_VERSION != "
				+ "(SELECT MAX(XFV.VERSION) FROM XYF_FILE_VERSIONS XFV "
				+ " WHERE XFV.FILE_ID = XYF_FILES.FILE_ID) ";
		p_context.getStatement().executeUpdate(l_update);
	}
	
		/**
		 * Works through IDG_USERS one row at a time, picking any user whose HOME_DIRECTORY still
		 * carries the INPROCESS prefix. Directories not in this store are marked NOTPROCESSING,
		 * and the rest have their bandwidth entries fixed. Each row's new value drops the
		 * INPROCESS prefix, so the next query returns a different user.
		 */
		public void stepFixXYF_BANDWIDTH_USAGE(UpgradeContext p_context) throws Exception {
		boolean l_done = false;
		
		String l_homeDir = null;
		String l_principalID = null;
		int    l_homeDirVS = -1;
		
		// The -1 sentinel means the user total is counted only once per run, even though this step
		// runs for each document store.
		if (GlobalSchemaUpgradeFrom43To50.m_totalNumberOfUsersToUpdate == -1) {
			String l_totalSql = "SELECT COUNT(PRINCIPAL_ID) FROM IDG_USERS ";
			
			PreparedStatement l_totalStmt = p_context.getBridelinDbPreparedStatement(l_totalSql);
			ResultSet l_totalRset = l_totalStmt.executeQuery();
			if (l_totalRset.next()) {
				GlobalSchemaUpgradeFrom43To50.m_totalNumberOfUsersToUpdate = l_totalRset.getInt(1);
			}
			
			//clean up
			l_totalRset.close();
		}
			
		PreparedStatement l_selectStmt = p_context.getBridelinDbPreparedStatement(getIDGUSERSSelect());
		String l_update = "UPDATE IDG_USERS SET HOME_DIRECTORY = ? WHERE PRINCIPAL_ID = ? ";
		PreparedStatement l_updateStmt = p_context.getBridelinDbPreparedStatement(l_update);
		
		while(!l_done)
		{
			// The select is re-executed each time because the previous update removed that row
			// from the INPROCESS set.
			ResultSet l_rset = l_selectStmt.executeQuery();

			if(l_rset.next()){
				l_principalID = l_rset.getString(1);
				// Strips the INPROCESS prefix to recover the real path, for example
				// INPROCESS/home/u to /home/u.
				l_homeDir = l_rset.getString(2).substring(INPROCESS.length());
				l_homeDirVS = l_rset.getInt(3);
			}
			else{
				l_done = true;
			}
			
			l_rset.close();

			// A directory counts as in this store only when XYF_URLS has its exact path on that
			// virtual server.
			if (!homeDirIsInThisDocumentStore(l_homeDir, l_homeDirVS, p_context)) {
				//this homedir not in this DS.  Mark it as "not processing", so that it isn't processed again.
				setUTF8String(l_updateStmt, 1, NOTPROCESSING + l_homeDir);
				setUTF8String(l_updateStmt, 2, l_principalID);
				
				l_updateStmt.executeUpdate();	
				//This commit is for the XY database
				p_context.getBridelinDbConnection().commit();
			}
			else{
				//fix the freed bandwidth of this home directory
				 fixBandwidthOfHomeDirectory(l_homeDir, l_homeDirVS, p_context);
				
				//now mark this home directory as 'processed'
				setUTF8String(l_updateStmt, 1, l_homeDir);
				setUTF8String(l_updateStmt, 2, l_principalID);
				
				l_updateStmt.executeUpdate();	
				//This first commit is for the XY database
				p_context.getBridelinDbConnection().commit();
				//This second commit is for the storage database
				p_context.getPrimaryDbConnection().commit();
				
				//Every 1000 home directories processed, report the number of entries updated
				if ((GlobalSchemaUpgradeFrom43To50.m_numberOfUsersCurrentlyUpdated % 1000) == 0) {
					String l_status = "(" + GlobalSchemaUpgradeFrom43To50.m_numberOfUsersCurrentlyUpdated + " / " + GlobalSchemaUpgradeFrom43To50.m_totalNumberOfUsersToUpdate + ")";
					m_announcer.announceShowMessage("BANDWIDTH_ENTRIES_FIXED", new String[] {l_status}, "D5.0.23_0");
				}
				
				GlobalSchemaUpgradeFrom43To50.m_numberOfUsersCurrentlyUpdated++; 
			}
		}
		
		//clean up
		l_selectStmt.close();
		l_updateStmt.close();
	}
	
	/**
	 * Runs once per document store and bumps the shared counter. Before the last store,
	 * NOTPROCESSING entries go back to INPROCESS so the next store's bandwidth step sees them
	 * again; after the last store, the prefix is simply removed.
	 */
	public void stepResetNOTPROCESSING(UpgradeContext p_context) throws Exception {
		String l_sql = null;
		
		GlobalSchemaUpgradeFrom43To50.m_numberOfDocstoresUpgradedSoFar++;
		
		int l_totalDocstores = ((DocstoreInfoInternal) p_context.getDatabaseInfo()).getNumberOfDocumentStores();
		
		if (GlobalSchemaUpgradeFrom43To50.m_numberOfDocstoresUpgradedSoFar == l_totalDocstores) {
			// SUBSTR starts one past the prefix length, position 14 for the 13-character
			// NOTPROCESSING, so NOTPROCESSING/home/u becomes /home/u.
			l_sql = "UPDATE IDG_USERS SET HOME_DIRECTORY = SUBSTR(HOME_DIRECTORY, " + (NOTPROCESSING.length() + 1) + ") " +
			"WHERE HOME_DIRECTORY LIKE '" + NOTPROCESSING + "%' "; 
		}
		else {
			// The same entry becomes INPROCESS/home/u through || concatenation.
			l_sql = "UPDATE IDG_USERS SET HOME_DIRECTORY = '" + INPROCESS + "' || " + 
							"SUBSTR(HOME_DIRECTORY, " + (NOTPROCESSING.length() + 1) + ") " +
							"WHERE HOME_DIRECTORY LIKE '" + NOTPROCESSING + "%' "; 
		}
			 
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		l_stmt.executeUpdate();
		p_context.getBridelinDbConnection().commit();
		
		//clean up		
		l_stmt.close();
	}	
		
	/**
	 * Properly sets a parameter index for a prepared statement to a UTF8-enabled string
	 * on storage servers
	 */
	protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws java.sql.SQLException {
		// Every UTF-8 path or ID parameter in this class passes through here, and currently it
		// only calls setString.
		p_stmt.setString(p_parameterIndex, p_String);
	}
	
	/**
	 * Looks up FILTER_CLASS for this store, matching XY_FILE_SYSTEMS.NAME against the docstore ID.
	 * A null or empty value means no filter.
	 */
	protected boolean hasStorageFilter(UpgradeContext p_context) throws java.sql.SQLException, NoValueException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		
		try {
			l_stmt = p_context.getBridelinDbPreparedStatement("SELECT FILTER_CLASS FROM XY_FILE_SYSTEMS WHERE NAME = ?");
			l_stmt.setString(1, ((DocstoreInfoInternal) p_context.getDatabaseInfo()).getDocstoreId().getValue());
			l_rset = l_stmt.executeQuery();
			l_rset.next();
			
			String l_filter = l_rset.getString(1);
			
			if (l_filter == null || l_filter.equals("")) {
				return false;
			} else {
				return true;
			}
		} finally {
			if (l_rset != null) {
				l_rset.close();
			}
			
			if (l_stmt != null) {
				l_stmt.close();
			}
		}
	}
	
	/**
	 * LIMIT 1 makes each call of the bandwidth loop fetch a single queued user.
	 */
	protected String getIDGUSERSSelect() throws Exception {
		//fetches a single user whose home directory is still marked as in process
		return "SELECT PRINCIPAL_ID, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER FROM IDG_USERS WHERE HOME_DIRECTORY LIKE '" + INPROCESS + "%' " + " LIMIT 1";
	}
	
	protected static String INPROCESS = "INPROCESS";
	protected static String NOTPROCESSING = "NOTPROCESSING";
	/**
	 * Namespace ID used to find the upgrade property definition in stepDeleteXyUpgradeProperty.
	 */
	protected static final int WEBUI_ID = -4;

	/**
	 * Copies STRINGn into DISPLAYn for every row of XYF_FILE_INDEXED_PROPS, but only if some
	 * indexed, case-insensitive datatype 9 definition uses column index n. For example, with p_num
	 * 3 it runs UPDATE ... SET DISPLAY3 = STRING3.
	 */
	private void stepPopulateDisplayColumn(int p_num, UpgradeContext p_context) throws java.sql.SQLException, NoValueException{
		String l_select = "SELECT 'X' FROM XY_PROPERTY_DEFINITIONS WHERE DATATYPE = 9"
				+ " AND COLUMN_INDEX = " + p_num 
		+ " AND IS_INDEXED = 'Y'"
		+ " AND CASE_SENSITIVE = 'N'";
		PreparedStatement l_stmt1 = p_context.getBridelinDbPreparedStatement(l_select);
		ResultSet l_rset = l_stmt1.executeQuery();
			
		if(l_rset.next()){
			String l_update = "UPDATE XYF_FILE_INDEXED_PROPS SET DISPLAY" 
							+ p_num + " = STRING" + p_num;
				PreparedStatement l_stmt2 = p_context.getPrimaryDbPreparedStatement(l_update);
				l_stmt2.executeUpdate();
			}
		
			p_context.closePreparedStatements();

	}
	

	/**
	 * Fetches and returns the list of home directory template IDs.
	 * Populates the member variable if not populated, re-uses if it has been populated.
	 */
	private int[] getHomeDirectoryTemplateIDs(UpgradeContext p_context) throws Exception {
		// Templates with PARENT_DIR_ID -1 are the roots tried for home directories. The result is
		// cached in a static field, so it is read once per class load and shared by every store
		// upgraded in that run.
		if (m_homeDirectoryTemplateIDs == null) {
			String l_sql = "SELECT DIR_CFG_ID FROM XY_DIR_CFG WHERE PARENT_DIR_ID = -1";
			PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
			ResultSet l_rset = l_stmt.executeQuery();
			ArrayList l_templates = new ArrayList();
			int l_dirCfgID;
			while (l_rset.next()) {
				l_dirCfgID = l_rset.getInt(1);
				l_templates.add(new Integer(l_dirCfgID));
			}
			l_rset.close();
			
			m_homeDirectoryTemplateIDs = new int[l_templates.size()];
			
			for (int i = 0; i < l_templates.size(); i++) {
				m_homeDirectoryTemplateIDs[i] = ((Integer) l_templates.get(i)).intValue();
			}
		}
		
		return m_homeDirectoryTemplateIDs;
	}
		
	/**
	 * Fix the freed bandwidth of the home directory passed in.  Try to match it with each directory config template
	 * until a match is found.
	 * @param p_homeDir home directory
	 * @param p_homeDirVS  virtual server to find the directory
	 */
	private void fixBandwidthOfHomeDirectory(String p_homeDir, int p_homeDirVS, UpgradeContext p_context) throws Exception {
		int[] l_homeDirectoryTemplateIDs = getHomeDirectoryTemplateIDs(p_context);
		int l_currentDirTemplate;
		boolean l_matched = false;
		
		for (int i = 0; i < l_homeDirectoryTemplateIDs.length && !l_matched; i++) {
			l_currentDirTemplate = l_homeDirectoryTemplateIDs[i];
			l_matched = testForMatchAndFix(p_context, l_currentDirTemplate, p_homeDir, p_homeDirVS);
		}
		
		return;
	}
	
	
	/**
	 * Fills the three vectors in parallel, one entry per child template. Index i in each describes
	 * the same child.
	 */
	private void getSubtreesOfDirectoryTemplate(Vector p_ids, Vector p_names, Vector p_quotas, UpgradeContext p_context, int p_directoryTemplateID) throws Exception {
		String l_sql = "SELECT DIR_CFG_ID, NAME, BANDWIDTH_QUOTA FROM XY_DIR_CFG WHERE PARENT_DIR_ID = ?";
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		l_stmt.setInt(1, p_directoryTemplateID);
		ResultSet l_rset = l_stmt.executeQuery();
		while (l_rset.next()) {
			p_ids.add(new Integer(l_rset.getInt(1)));
			p_names.add(l_rset.getString(2));
			p_quotas.add(new Long(l_rset.getLong(3)));
		}
		
		l_rset.close();
		l_stmt.close();
		
		return;
	}
	
	/**
	 * True when XYF_BANDWIDTH_USAGE has an entry for this exact directory, virtual server and
	 * quota.
	 */
	private boolean doesBandwidthQuotaEntryExist(UpgradeContext p_context, long p_bandwidthQuota, String p_path, int p_virtualServer) throws Exception {
		String l_sql = "SELECT BANDWIDTH_QUOTA FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = ? AND DIRECTORY_VIRTUAL_SERVER = ? AND BANDWIDTH_QUOTA = ? ";
		PreparedStatement l_stmt = p_context.getPrimaryDbPreparedStatement(l_sql);
		setUTF8String(l_stmt, 1, p_path);
		l_stmt.setInt(2, p_virtualServer);
		l_stmt.setLong(3, p_bandwidthQuota);
		ResultSet l_rset = l_stmt.executeQuery();
		boolean l_matching = l_rset.next();
		l_rset.close();
		l_stmt.close();
		
		return l_matching;
	}
	
	/**
	 * Walks the template tree depth first, stopping early. Every child must have a usage entry at
	 * parent path + "/" + name with the same quota, and so must all of its descendants. A template
	 * with no children matches trivially.
	 */
	private boolean doAllSubtreesMatch(UpgradeContext p_context, int p_directoryTemplateID, String p_directoryPath, int p_virtualServer) throws Exception {
		boolean l_isMatch = true;
		Vector l_ids = new Vector();
		Vector l_names = new Vector();
		Vector l_quotas = new Vector();
		getSubtreesOfDirectoryTemplate(l_ids, l_names, l_quotas, p_context, p_directoryTemplateID);
		
		int l_id = 0;
		String l_name = null;
		long l_bandwidthQuota = 0;
		for (int i = 0; i < l_ids.size() && l_isMatch; i++) {
			l_id = ((Integer) l_ids.elementAt(i)).intValue();
			l_name = (String) l_names.elementAt(i);
			l_bandwidthQuota = ((Long) l_quotas.elementAt(i)).longValue();
			
			//XY_DIR_CFG will show unlimited as -2, while the usage table is compared against -1.
			//Normalize to make the comparison easier
			if (l_bandwidthQuota == -2L)
				l_bandwidthQuota = -1L;
			
			if (!doesBandwidthQuotaEntryExist(p_context, l_bandwidthQuota, p_directoryPath + "/" + l_name, p_virtualServer)) {
				l_isMatch = false;
				break;
			}
			
			if (!doAllSubtreesMatch(p_context, l_id, p_directoryPath + "/" + l_name, p_virtualServer)) {
				l_isMatch = false;
				break;
			}
		}
		
		return l_isMatch;
	}
	
	/**
	 * A template matches a home directory only if its own quota entry exists at the home path and
	 * its whole subtree matches too.
	 */
	private boolean doTheTreesMatch(UpgradeContext p_context, int p_homeDirectoryTemplateID, String p_homeDirectoryPath, int p_virtualServer) throws Exception {
		//First test to see if there is a match for the root node
		if (!doTheBandwidthsMatch(p_context, p_homeDirectoryTemplateID, p_homeDirectoryPath, p_virtualServer))
			return false;
		
		//We have a root node match so we continue doing a recursive match comparison
		return doAllSubtreesMatch(p_context, p_homeDirectoryTemplateID, p_homeDirectoryPath, p_virtualServer);
	}
	
	/**
	 * Will do a match of one single node within a template.  This method does NOT cover the matching of the entire subtree.  
	 */
	private boolean doTheBandwidthsMatch(UpgradeContext p_context, int p_directoryTemplateID, String p_directoryPath, int p_virtualServer) throws Exception {
		// The root quota is compared exactly as read from XY_DIR_CFG.
		return doesBandwidthQuotaEntryExist(p_context, getDirectoryTemplateBandwidthQuota(p_context, p_directoryTemplateID), p_directoryPath, p_virtualServer);
	}
	
	/**
	 * Walks the same template tree as doAllSubtreesMatch and deletes every usage entry at a path
	 * whose template quota is -2. The walk still descends into those nodes' children.
	 */
	private void fixTheTree(UpgradeContext p_context, int p_directoryTemplateID, String p_directoryPath, int p_virtualServer) throws Exception {
		Vector l_ids = new Vector();
		Vector l_names = new Vector();
		Vector l_quotas = new Vector();
		getSubtreesOfDirectoryTemplate(l_ids, l_names, l_quotas, p_context, p_directoryTemplateID);
		
		int l_id = 0;
		String l_name = null;
		long l_bandwidthQuota = 0;
		for (int i = 0; i < l_ids.size(); i++) {
			l_id = ((Integer) l_ids.elementAt(i)).intValue();
			l_name = (String) l_names.elementAt(i);
			
			l_bandwidthQuota = ((Long) l_quotas.elementAt(i)).longValue();
			if (l_bandwidthQuota == -2L)
				removeBandwidthQuotaByPath(p_context, p_directoryPath + "/" + l_name, p_virtualServer);
			
			fixTheTree(p_context, l_id, p_directoryPath + "/" + l_name, p_virtualServer);
		}
		
		return;
	}
	
	/**
	 * Removes every usage entry for the path on that virtual server, whatever its quota.
	 */
	private void removeBandwidthQuotaByPath(UpgradeContext p_context, String p_directoryPath, int p_virtualServer) throws Exception {
		String l_sql = "DELETE FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = ? AND DIRECTORY_VIRTUAL_SERVER = ? ";
		PreparedStatement l_stmt = p_context.getPrimaryDbPreparedStatement(l_sql);
		setUTF8String(l_stmt, 1, p_directoryPath);
		l_stmt.setInt(2, p_virtualServer);
		l_stmt.execute();
		
		l_stmt.close();
		
		return;
	}
	
	/**
	 * Test if the given directory template is the one this home directory is based on, and, if it
	 * is, reassign the bandwidth nodes and return true; otherwise return false.
	 */
	private boolean testForMatchAndFix(UpgradeContext p_context, int p_homeDirectoryTemplateID, String p_homeDirectoryPath, int p_homeDirVS) throws Exception {
		if (doTheTreesMatch(p_context, p_homeDirectoryTemplateID, p_homeDirectoryPath, p_homeDirVS)) {			
			fixTheTree(p_context, p_homeDirectoryTemplateID, p_homeDirectoryPath, p_homeDirVS);
			return true;
		}
		
		return false;
	}
	
	// this is a cache
	private static int[] m_homeDirectoryTemplateIDs = null;

	/**
	 * Reads one template's quota. A missing template raises a plain Exception, which aborts the
	 * bandwidth step.
	 */
	private long getDirectoryTemplateBandwidthQuota(UpgradeContext p_context, int p_directoryTemplate) throws Exception {
		String l_sql = "SELECT BANDWIDTH_QUOTA FROM XY_DIR_CFG WHERE DIR_CFG_ID = ?";
		
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		
		try {
			l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
			l_stmt.setInt(1, p_directoryTemplate);
			l_rset = l_stmt.executeQuery();
			if (l_rset.next())
				return l_rset.getLong(1);
				
			//should never get here
			throw new Exception("ERROR: DIRECTORY TEMPLATE HAS NO BANDWIDTH QUOTA SETTING");
		} finally {
			if (l_rset != null)
				l_rset.close();
				
			if (l_stmt != null)
				l_stmt.close();
		}
	}
	
	private boolean homeDirIsInThisDocumentStore(String p_homeDir, int p_homeDirVS, UpgradeContext p_context) throws Exception {
		String l_sql = "SELECT 1 FROM XYF_URLS WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ? ";
		
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		
		try {
			l_stmt = p_context.getPrimaryDbPreparedStatement(l_sql);
			setUTF8String(l_stmt, 1, p_homeDir);
			l_stmt.setInt(2, p_homeDirVS);
			
			l_rset = l_stmt.executeQuery();
			
			return l_rset.next();
		} finally {
			if (l_rset != null)
				l_rset.close();
			
			if (l_stmt != null)
				l_stmt.close();
		}
	}

	static {
    	// Registers this class's header string with ClassVersionCache when the class loads.
    	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DocstoreUpgradeFrom43To50.java,v 51.11 2006/12/05 20:00:40 builder Exp $");
    }
}
