/*
 * Defines the ordered upgrade steps for schema 7.1 and implements the data-changing steps that
 * those steps name by string. Each batched method first gets a minimum and maximum ID and then
 * walks that range in fixed-size windows. It binds the window's exclusive upper bound to parameter
 * 1 and its exclusive lower bound to parameter 2. The mime-type and wiki-comment loops commit
 * after each window. Comment repopulation instead records each finished window in the restart
 * table, so a rerun skips those windows. The comment steps depend on the table rename and recreate
 * steps that come before them in the list.
 */
package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.upgrade.upgradeSteps.CreateIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.DropIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.NullUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RenameTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_COMMENTS;
import com.bridelin.storageServer.tables.XYF_FILES;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *  Upgrader for the WFS content model; this includes the XYF_ tables.
 */

public abstract class CoreDocstoreSchema71Upgrader extends CoreDocstoreSchemaUpgrader
{
    /**
     * Major and minor version stamped on every step in the list below.
     */
    private final static int MAJOR_VERSION = 7;
    private final static int MINOR_VERSION = 1;
	/**
	 * Prefix given to the renamed copy of XYF_COMMENTS; repopulation reads from the name that
	 * InstallerUtil.truncateTableName builds from it.
	 */
	private final static String UPGRADE_PREFIX ="V700_";
	
	/**
	 * Window widths for the batched loops; a window of N covers N-1 IDs because both bounds are
	 * exclusive.
	 */
	private final static int TRASH_BATCH_COUNT = 20000;
	private final static int MIME_TYPE_BATCH_COUNT = 20000;
	private final static int COMMENTS_BATCH_COUNT = 1000;
	
	
	/** The list of upgrade steps, in the order that they need to be executed.*/
    public UpgradeStep[] getUpgradeSteps() {
		// Step numbers need not be contiguous: 12, 15, 17, 27 and so on. The null steps fill
		// numbers that have no work. The seven step-17 entries differ only by their last ID and
		// must run in this order: drop the unique indexes, rename the table to its prefixed name,
		// create the new table, create index U1, copy the rows from the renamed table, then update
		// the wiki comments in the repopulated table.
		UpgradeStep[] l_steps = {			(new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 0)),
									(new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 1)),
									(new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 2)),
									(new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 3)),
									(new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4)),
									(new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5)),
									(new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 6)),
									(new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 7)),
									(new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 8)),
									(new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 9)),
									(new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10)),
									(new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 11)),

									(new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 12, "stepUpgradeTrashCanMimeType", "UPDATING_TRASH_CAN_MIME_TYPE", "D7.1.12_0")),

									(new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 15, "stepChangeWikiAndDropboxMimeTypes", "UPDATING_XAPP_MIME_TYPES", "D7.1.15_0")), 
									 
				(new DropIndexUpgradeStep(MAJOR_VERSION,MINOR_VERSION,17,XYF_COMMENTS.getInstance(),XYF_COMMENTS.XYF_COMMENTS_U1,"D7.1.17_0")),   
				(new DropIndexUpgradeStep(MAJOR_VERSION,MINOR_VERSION,17,XYF_COMMENTS.getInstance(),XYF_COMMENTS.XYF_COMMENTS_U2,"D7.1.17_1")),   
				(new RenameTableUpgradeStep(MAJOR_VERSION,MINOR_VERSION,17,XYF_COMMENTS.getInstance(),"D7.1.17_3",getUpgradePrefix())),
				(new CreateTableUpgradeStep(MAJOR_VERSION,MINOR_VERSION,17,XYF_COMMENTS.getInstance(),"D7.1.17_4")),   
				(new CreateIndexUpgradeStep(MAJOR_VERSION,MINOR_VERSION,17,XYF_COMMENTS.getInstance(),XYF_COMMENTS.XYF_COMMENTS_U1,"D7.1.17_5")),   
				(new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 17, "stepRepopulateComments", "REPOPULATE_TABLE_STEP", "XYF_COMMENTS", "D7.1.17_6")),
				(new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 17, "stepUpdateWikiComments", "UPDATING_WIKI_COMMENTS", "D7.1.17_7")),

                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 27)),
                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 28)),
                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 29)),
                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 30)),
                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31)),
                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 32)),
                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 33)),
                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 34)),
                                        
					(new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 35, "stepUpgradeLogColumns", "UPDATING_LOG_COLUMNS", "D7.1.35_0")),

                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 36)),
                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 37)),
											
                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 40)),
                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 41)),
                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 42)),
                                        (new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 43))
									};

        // Callers run the array in index order.
        return(l_steps);
    }


	public String getUpgradePrefix()
	{
		// Passed to the rename step and also read directly by stepRepopulateComments; both must
		// agree on the same prefix.
		return UPGRADE_PREFIX;
	}


	//need to update all file records that currently have path entries matching other file records
	public void stepUpgradeTrashCanMimeType() throws SQLException, InstallModelException, NoValueException
	{
		
		//main table
		m_filebatchrange = getBatchRange(XYF_FILES.getInstance(),XYF_FILES.FILE_ID);
			
		// The result is also kept in the m_filebatchrange field, so it stays readable after this
		// step finishes.
		int l_min = m_filebatchrange.m_min;
		int l_max = m_filebatchrange.m_max;
		// With min = 1 the first window is FILE_ID in (0, 20000), covering 1..19999. The next
		// window is (19999, 39999), covering 20000..39998. Windows never overlap or leave gaps.
		int l_greater = l_min-1;
		int l_less = l_greater + TRASH_BATCH_COUNT;
		
		String l_updateSql = getUpdateTrashMimeQuery();
		
		PreparedStatement l_stmt = getPreparedStatement(l_updateSql);
		
		// The loop ends once the lower bound passes max, so the last window can run past max.
		while(l_greater <= l_max) {
			
			l_stmt.setInt(1, l_less);
			l_stmt.setInt(2, l_greater);
			
			l_stmt.executeUpdate();
	
			l_greater = l_less - 1;
			l_less = l_greater + TRASH_BATCH_COUNT;
				
			//commit this batch
			getConnection().commit();
			
		}
	
		
		// The statement is closed only after the whole loop succeeds.
		l_stmt.close();
	
	}

	
	public void stepChangeWikiAndDropboxMimeTypes() throws SQLException, InstallModelException, NoValueException
	{
			// Each call scans the whole FILE_ID range separately, with its own batch range and
			// commits.
			changeMimeType("xythoswebui/wiki", "xythosxapp/wiki");
			changeMimeType("xythoswebui/dropbox", "xythosxapp/dropbox");
	}

	
	/*
		XYF_COMMENTS has been recreated, so repopulate it in batches
		from the renamed old table
	 */
	public void stepRepopulateComments() throws SQLException, InstallModelException, NoValueException
	{
		// Copies the five named columns from the renamed old table into the recreated
		// XYF_COMMENTS, one COMMENT_ID window at a time.
		String l_updateSql = "INSERT INTO XYF_COMMENTS (COMMENT_ID, FILE_ID, AUTHOR_ID, CREATION_DATE, COMMENT_TEXT) SELECT COMMENT_ID, FILE_ID, AUTHOR_ID, CREATION_DATE, COMMENT_TEXT FROM "+
							InstallerUtil.truncateTableName("XYF_COMMENTS", UPGRADE_PREFIX)+
							" WHERE COMMENT_ID < ? AND COMMENT_ID > ? ";


		// An aggregate query returns one row even on an empty table. There getInt reads the NULL
		// min and max as 0, so one window, (-1, 999), runs and copies nothing.
		String l_rangeSql = "SELECT MIN(COMMENT_ID), MAX(COMMENT_ID), COUNT(COMMENT_ID) FROM "+
							InstallerUtil.truncateTableName("XYF_COMMENTS", UPGRADE_PREFIX);


		Upgrader.BatchRange l_filebatchrange = new Upgrader.BatchRange();
		
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null; 

		try {

			l_stmt = getPreparedStatement(l_rangeSql.toString());
			l_rset = l_stmt.executeQuery();
		
			if(l_rset.next()) {
				l_filebatchrange.m_min = l_rset.getInt(1);
				l_filebatchrange.m_max = l_rset.getInt(2);
				l_filebatchrange.m_total = l_rset.getInt(3);
			}
		
		} finally {
			// The result set is closed before the statement, even when the range query throws.
			if (l_rset != null) l_rset.close();
			if (l_stmt != null) l_stmt.close();
		}
				
		int l_min = l_filebatchrange.m_min;
		int l_max = l_filebatchrange.m_max;
		// Same windowing as the trash step, but with 1000: min = 1 gives IDs 1..999, then
		// 1000..1998.
		int l_greater = l_min-1;
		int l_less = l_greater + COMMENTS_BATCH_COUNT;

		l_stmt = getPreparedStatement(l_updateSql);
		
		while(l_greater <= l_max) {

			// The restart ID embeds both bounds and the total count, so a window counts as done
			// only if those three values match a recorded entry.
			String l_rangeMsg = "(" + l_greater + " - " + l_less + " / " + l_filebatchrange.m_total +")";
			String l_stepID = "D7.1.17_6_batch" + l_rangeMsg;
			
			// A window already recorded in the restart table is skipped, so a rerun after a
			// failure resumes at the first unrecorded window.
			if(!isStepCompleted(getRestartTableName(), l_stepID, getConnection())) {
			
				l_stmt.setInt(1, l_less);
				l_stmt.setInt(2, l_greater);
				
				l_stmt.executeUpdate();

				// Marks the window as done under a BATCHED_UPDATE entry, using the range text as
				// its detail.
				setStepCompleted(getRestartTableName(), l_stepID, getConnection(), "BATCHED_UPDATE", 
							new String[] {"XYF_COMMENTS " + l_rangeMsg});
			}
	

			l_greater = l_less - 1;
			l_less = l_greater + COMMENTS_BATCH_COUNT;
				
		}
	
		l_stmt.close();
	
	}


	/*
		Comments on files below a wiki are moved to the wiki's parent entry
	 */
	public void stepUpdateWikiComments() throws SQLException, InstallModelException, NoValueException
	{
		// Re-points a comment to its entry's PARENT_ID in XYF_URLS when that parent is a file with
		// the wiki mime type set by step 15. The window bounds apply to the comment's current
		// FILE_ID.
		String l_updateSql = 	
							"UPDATE XYF_COMMENTS "+
							"SET FILE_ID = "+
							" (SELECT XU.PARENT_ID FROM XYF_URLS XU "+
							"  WHERE XU.FILE_ID = XYF_COMMENTS.FILE_ID) "+
							"WHERE EXISTS (SELECT 'X' FROM XYF_URLS XU, XYF_FILES XF "+
							"  WHERE XF.MIME_TYPE = 'xythosxapp/wiki' "+
							"  AND XF.FILE_ID = XU.PARENT_ID "+
							"  AND XU.FILE_ID = XYF_COMMENTS.FILE_ID) "+
							"  AND FILE_ID < ? AND FILE_ID > ? ";

		// The range comes from XYF_COMMENTS.FILE_ID, not from XYF_FILES, because the update walks
		// comment rows.
		Upgrader.BatchRange l_filebatchrange = getBatchRange(XYF_COMMENTS.getInstance(),XYF_COMMENTS.FILE_ID);
			
		int l_min = l_filebatchrange.m_min;
		int l_max = l_filebatchrange.m_max;
		int l_greater = l_min-1;
		int l_less = l_greater + COMMENTS_BATCH_COUNT;

		// Windowing and per-window commit follow the same pattern as the mime-type loops, but with
		// a width of 1000.
		PreparedStatement l_stmt = getPreparedStatement(l_updateSql);
		
		while(l_greater <= l_max) {
			
			l_stmt.setInt(1, l_less);
			l_stmt.setInt(2, l_greater);
			
			l_stmt.executeUpdate();
	
			l_greater = l_less - 1;
			l_less = l_greater + COMMENTS_BATCH_COUNT;
				
			//commit this batch
			getConnection().commit();
			
		}
	
		l_stmt.close();
	
	}


    /**
     * Keeps the method named by step 35 present, so the step resolves even though it changes
     * nothing.
     */
    public void stepUpgradeLogColumns() throws SQLException, InstallModelException, NoValueException
	{	
		//nothing to upgrade
	}




	/**
	 * Passes the docstore information up the chain to Upgrader.
	 */
	protected CoreDocstoreSchema71Upgrader(DocstoreInfo p_dbInfo) {
        super(p_dbInfo);
    }

	/**
	 * Sets MIME_TYPE to 'trash' for files whose URL FULL_PATH equals a non-empty TRASHCAN_PATH of
	 * a file in the window, on the same VIRTUAL_SERVER. The FILE_ID window filters the files
	 * holding the trash path, not the files being updated.
	 */
	protected String getUpdateTrashMimeQuery()
	{
		return	"UPDATE XYF_FILES SET MIME_TYPE = 'trash' "+
				" WHERE FILE_ID IN "+ 
				" (SELECT XYU.FILE_ID "+					  
				"   FROM (SELECT distinct XYFT.TRASHCAN_PATH, XYUT.VIRTUAL_SERVER "+
				"              FROM "+
				"              XYF_FILES XYFT, XYF_URLS XYUT "+
				"              WHERE "+
				"              XYUT.FILE_ID = XYFT.FILE_ID "+
				"              AND XYFT.TRASHCAN_PATH IS NOT NULL "+
				"              AND XYFT.TRASHCAN_PATH != '' "+
				"              AND XYFT.FILE_ID < ? AND XYFT.FILE_ID > ?) XYVIEW,"+
				"     XYF_URLS XYU "+
				"    WHERE XYVIEW.TRASHCAN_PATH = XYU.FULL_PATH "+
				"    AND XYVIEW.VIRTUAL_SERVER = XYU.VIRTUAL_SERVER "+
				"    )";
	}


	/**
	 * Both type strings are placed inside the SQL as quoted literals; only the two window bounds
	 * are bound as parameters.
	 */
	private void changeMimeType(String p_oldType, String p_newType) throws SQLException, InstallModelException, NoValueException
	{
	
		String l_updateSql = " UPDATE XYF_FILES " +
							 " SET MIME_TYPE = '" + p_newType + "' "+
							" WHERE MIME_TYPE = '" + p_oldType+"' "+
							" AND FILE_ID < ? AND FILE_ID > ? ";
		
		// Each call gets a fresh range, so files added between the two calls are still covered by
		// the second one.
		Upgrader.BatchRange l_filebatchrange = getBatchRange(XYF_FILES.getInstance(), XYF_FILES.FILE_ID);

		int l_min = l_filebatchrange.m_min;
		int l_max = l_filebatchrange.m_max;

		int l_greater = l_min-1;
		int l_less = l_greater + MIME_TYPE_BATCH_COUNT;
		
		PreparedStatement l_stmt = getPreparedStatement(l_updateSql);

		while(l_greater <= l_max) {
	
			l_stmt.setInt(1, l_less);
			l_stmt.setInt(2, l_greater);
			
			l_stmt.executeUpdate();
	
			l_greater = l_less - 1;
			l_less = l_greater + MIME_TYPE_BATCH_COUNT;
	
			//commit this batch
			getConnection().commit();
		}
		
		l_stmt.close();
	
	}

	/**
	 * Only stepUpgradeTrashCanMimeType assigns this field; it stays null until that step runs.
	 */
	private Upgrader.BatchRange m_filebatchrange = null;


	/**
     * Version identifier.
     */
    static {
        // Registers this class's version identifier string with ClassVersionCache when the class
        // loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreDocstoreSchema71Upgrader.java#40 $");
     }
}
