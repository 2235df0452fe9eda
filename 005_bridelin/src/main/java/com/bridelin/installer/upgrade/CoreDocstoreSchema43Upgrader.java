/*
 * Holds the schema upgrade steps for docstore core version 4.3, patch levels 0 through 47, in the
 * order they are to run, along with the step methods that some entries name. Most patch levels are
 * empty placeholders. The real work adds FILE_ID and LIFECYCLE_STATE columns, drops and recreates
 * unique indexes at 4.3.25, and rebuilds XYF_LOGS at 4.3.31 by renaming the old table under the
 * upgrade prefix, creating a new one, copying the rows across and restoring its indexes. At 4.3.39
 * it fills XYF_LOGS.FILE_ID from XYF_URLS and gives unmatched paths negative synthetic ids. One
 * step also unescapes property names in the global schema, and the upgrade prefix is the shared
 * value that links the rename and copy steps.
 */
package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.Xml;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.application.CoreModule;
import com.bridelin.installer.upgrade.upgradeSteps.AddColumnUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.DropIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.NullUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RenameTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_BANDWIDTH_USAGE;
import com.bridelin.storageServer.tables.XYF_BLOBS;
import com.bridelin.storageServer.tables.XYF_BLOB_STORAGE;
import com.bridelin.storageServer.tables.XYF_COMMENTS;
import com.bridelin.storageServer.tables.XYF_DELETE_HISTORY;
import com.bridelin.storageServer.tables.XYF_ENTRY_ACLS;
import com.bridelin.storageServer.tables.XYF_FILES;
import com.bridelin.storageServer.tables.XYF_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XYF_FILE_LOCKS;
import com.bridelin.storageServer.tables.XYF_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_FILE_VERSIONS;
import com.bridelin.storageServer.tables.XYF_LOCKS;
import com.bridelin.storageServer.tables.XYF_LOGS;
import com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUPS;
import com.bridelin.storageServer.tables.XYF_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET_COMMITTED;
import com.bridelin.storageServer.tables.XYF_SUBSCRIPTIONS;
import com.bridelin.storageServer.tables.XYF_TICKETS;
import com.bridelin.storageServer.tables.XYF_URLS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Core docstore schema upgrade steps for version 4.3.
 */
public abstract class CoreDocstoreSchema43Upgrader extends CoreDocstoreSchemaUpgrader {

    static {
        // Registers this class's revision identifier string with ClassVersionCache once, when the
        // class is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreDocstoreSchema43Upgrader.java#11 $");
    }

    /**
     * MAJOR_VERSION and MINOR_VERSION are used only by stepRecreateLargeTableIndexes to pick index
     * definitions for 4.3.36; the step list itself writes 4 and 3 as literals.
     */
    private static final int MAJOR_VERSION = 4;
    private static final int MINOR_VERSION = 3;
    /**
     * Returned by getUpgradePrefix, so stepRepopulateLogsTable reads the renamed copy of the logs
     * table as V420_XYF_LOGS.
     */
    private static final String UPGRADE_PREFIX = "V420_";

    /**
     * Returns the 4.3 steps as major, minor and patch numbers. On an UpgradeStep entry, the second
     * argument matches the name of a public no-argument step method declared in this class, and
     * the last string is a unique id whose suffix orders the entries that share a patch level, for
     * example D4.3.25_0 through D4.3.25_36.
     */
    @Override
    public UpgradeStep[] getUpgradeSteps() {
        // Order inside a patch level matters. At 4.3.25 every old suffixed index is dropped before
        // any replacement is created. At 4.3.31 the N1 and N2 indexes are dropped, the table is
        // renamed and recreated, the rows are copied, and only then are the indexes rebuilt, so
        // the copy can read the renamed table. The FILE_ID column added at 4.3.24 exists before
        // 4.3.31 copies it and before 4.3.39 fills it. Within 4.3.39, the XYF_URLS lookup runs
        // before the null-filling step.
        UpgradeStep[] l_steps = new UpgradeStep[]{
            new NullUpgradeStep( 4, 3, 0 ),
            new NullUpgradeStep( 4, 3, 1 ),
            new NullUpgradeStep( 4, 3, 2 ),
            new NullUpgradeStep( 4, 3, 3 ),
            new NullUpgradeStep( 4, 3, 4 ),
            new NullUpgradeStep( 4, 3, 5 ),
            new NullUpgradeStep( 4, 3, 6 ),
            new NullUpgradeStep( 4, 3, 7 ),
            new NullUpgradeStep( 4, 3, 8 ),
            new UpgradeStep( 4, 3, 9, "stepClusterMssqlIndex", "RECREATE_INDEX_STEP", "XYF_FILES_U1", "D4.3.9_0"),
            new UpgradeStep( 4, 3, 10, "stepRecreateFullTextSearch", "RECREATE_TABLE_STEP", "XYF_FULL_TEXT_SEARCH_TEMP", "D4.3.10_0"),
            new NullUpgradeStep( 4, 3, 11 ),
            new NullUpgradeStep( 4, 3, 12 ),
            new NullUpgradeStep( 4, 3, 13 ),
            new UpgradeStep( 4, 3, 14, "stepClusterMssqlBlobIndex", "RECREATE_INDEX_STEP", "XYF_BLOBS_U1", "D4.3.14_0"),
            new NullUpgradeStep( 4, 3, 15 ),
            new NullUpgradeStep( 4, 3, 16 ),
            new NullUpgradeStep( 4, 3, 17 ),
            new NullUpgradeStep( 4, 3, 18 ),
            new UpgradeStep( 4, 3, 19, "stepUnescapeEncodedPropertyNames", "UNESCAPE_ESCAPED_PROPERTY_NAMES", "D4.3.19_0"),
            new NullUpgradeStep( 4, 3, 20 ),
            new NullUpgradeStep( 4, 3, 21),
            new NullUpgradeStep( 4, 3, 22),
            new NullUpgradeStep( 4, 3, 23),
            new AddColumnUpgradeStep(
                4, 3, 24,
                XYF_LOGS.getInstance(),
                XYF_LOGS.FILE_ID,
                false,
                "D4.3.24_0" ),

		
				new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_BANDWIDTH_USAGE.getInstance(),
                                                        XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U1$2,
                                                        "D4.3.25_0"),
				new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_BLOB_STORAGE.getInstance(),
                                                        XYF_BLOB_STORAGE.XYF_BLOB_STOR_U1$1,
                                                        "D4.3.25_1"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_BLOBS.getInstance(),
                                                        XYF_BLOBS.XYF_BLOBS_U1$1,
                                                        "D4.3.25_2"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_COMMENTS.getInstance(),
                                                        XYF_COMMENTS.XYF_COMMENTS_U1$1,
                                                        "D4.3.25_3"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_DELETE_HISTORY.getInstance(),
                                                        XYF_DELETE_HISTORY.XYF_DELETE_HIST_U1$1,
                                                        "D4.3.25_4"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_ENTRY_ACLS.getInstance(),
                                                        XYF_ENTRY_ACLS.XYF_ENTRY_ACLS_U1$1,
                                                        "D4.3.25_5"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_FILE_INDEXED_PROPS.getInstance(),
                                                        XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1$1,
                                                        "D4.3.25_6"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_FILE_LOCKS.getInstance(),
                                                        XYF_FILE_LOCKS.XYF_FILE_LOCKS_U1$1,
                                                        "D4.3.25_7"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_FILE_PROPERTIES.getInstance(),
                                                        XYF_FILE_PROPERTIES.XYF_FILE_PROPS_U1$2,
                                                        "D4.3.25_8"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_FILE_VERSIONS.getInstance(),
                                                        XYF_FILE_VERSIONS.XYF_FILE_VERS_U1$1,
                                                        "D4.3.25_9"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_FILES.getInstance(),
                                                        XYF_FILES.XYF_FILES_U1$1,
                                                        "D4.3.25_10"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_LOCKS.getInstance(),
                                                        XYF_LOCKS.XYF_LOCKS_U1$1,
                                                        "D4.3.25_11"),
													new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_PRINCIPAL_LOOKUPS.getInstance(),
                                                        XYF_PRINCIPAL_LOOKUPS.XYF_PRIN_LKUPS_U1$1,
                                                        "D4.3.25_12"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_PROPERTY_NAMESPACES.getInstance(),
                                                        XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1$2,
                                                        "D4.3.25_13"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_SIZE_OFFSET_COMMITTED.getInstance(),
                                                        XYF_SIZE_OFFSET_COMMITTED.XYF_SIZE_O_COM_U1$1,
                                                        "D4.3.25_14"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_TICKETS.getInstance(),
                                                        XYF_TICKETS.XYF_TICKETS_U1$1,
                                                        "D4.3.25_15"),
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_URLS.getInstance(),
                                                        XYF_URLS.XYF_URLS_U1$1,
                                                        "D4.3.25_16"),	
												new DropIndexUpgradeStep(4, 3, 25, 
                                                        XYF_SIZE_OFFSET.getInstance(),
                                                        XYF_SIZE_OFFSET.XYF_SIZE_OFFSET_N2$1,
                                                        "D4.3.25_17"),									
			new UpgradeStep( 4, 3, 25, "stepCreateBlobStorageIndex", "CREATE_INDEX", 
                            new String[]{"XYF_BLOB_STORAGE", "XYF_BLOB_STORAGE_U1"},
                            "D4.3.25_18"),
                        new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_BLOBS.getInstance(),
                                                        XYF_BLOBS.XYF_BLOBS_U1,
                                                        "D4.3.25_19"),
                                                 new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_COMMENTS.getInstance(),
                                                        XYF_COMMENTS.XYF_COMMENTS_U1,
                                                        "D4.3.25_20"),
										  new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_DELETE_HISTORY.getInstance(),
                                                        XYF_DELETE_HISTORY.XYF_DELETE_HIST_U1,
                                                        "D4.3.25_21"),
										  new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_ENTRY_ACLS.getInstance(),
                                                        XYF_ENTRY_ACLS.XYF_ENTRY_ACLS_U1,
                                                        "D4.3.25_22"),
										  new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_FILE_INDEXED_PROPS.getInstance(),
                                                        XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1,
                                                        "D4.3.25_23"),
										 new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_FILE_LOCKS.getInstance(),
                                                        XYF_FILE_LOCKS.XYF_FILE_LOCKS_U1,
                                                        "D4.3.25_24"),
										 new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_FILE_PROPERTIES.getInstance(),
                                                        XYF_FILE_PROPERTIES.XYF_FILE_PROPS_U1,
                                                        "D4.3.25_25"),
										new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_FILE_VERSIONS.getInstance(),
                                                        XYF_FILE_VERSIONS.XYF_FILE_VERS_U1,
                                                        "D4.3.25_26"),
										new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_FILES.getInstance(),
                                                        XYF_FILES.XYF_FILES_U1,
                                                        "D4.3.25_27"),
										new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_LOCKS.getInstance(),
                                                        XYF_LOCKS.XYF_LOCKS_U1,
                                                        "D4.3.25_28"),
										new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_PRINCIPAL_LOOKUPS.getInstance(),
                                                        XYF_PRINCIPAL_LOOKUPS.XYF_PRIN_LKUPS_U1,
                                                        "D4.3.25_29"),
										new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_PROPERTY_NAMESPACES.getInstance(),
                                                        XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1,
                                                        "D4.3.25_30"),
										new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_SIZE_OFFSET_COMMITTED.getInstance(),
                                                        XYF_SIZE_OFFSET_COMMITTED.XYF_SIZE_O_COM_U1,
                                                        "D4.3.25_31"),
										new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_SUBSCRIPTIONS.getInstance(),
                                                        XYF_SUBSCRIPTIONS.XYF_SUBS_U1,
                                                        "D4.3.25_32"),
										new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_TICKETS.getInstance(),
                                                        XYF_TICKETS.XYF_TICKETS_U1,
                                                        "D4.3.25_33"),
										new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_URLS.getInstance(),
                                                        XYF_URLS.XYF_URLS_U1,
                                                        "D4.3.25_34"),										
										new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_SIZE_OFFSET.getInstance(),
                                                        XYF_SIZE_OFFSET.XYF_SIZE_OFFSET_U1,
                                                        "D4.3.25_35"),										
									  new CreateIndexUpgradeStep(4, 3, 25, 
                                                        XYF_BANDWIDTH_USAGE.getInstance(),
                                                        XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U1,
                                                        "D4.3.25_36"),
            new NullUpgradeStep(4,3,26),
            new NullUpgradeStep(4,3,27),
            new NullUpgradeStep(4,3,28),
            new NullUpgradeStep(4,3,29),
            new NullUpgradeStep(4, 3, 30),
            new DropIndexUpgradeStep( 4, 3, 31,
                XYF_LOGS.getInstance(),
                XYF_LOGS.XYF_LOGS_N1,
                "D4.3.31_0" ),
            new DropIndexUpgradeStep( 4, 3, 31,
                XYF_LOGS.getInstance(),
                XYF_LOGS.XYF_LOGS_N2,
                "D4.3.31_1" ),
            new UpgradeStep( 4, 3, 31, "stepRenameLogsTable", "RENAME_TABLE_STEP",
                "XYF_LOGS", "D4.3.31_2"),
            new CreateTableUpgradeStep( 4, 3, 31,
                XYF_LOGS.getInstance(),
                "D4.3.31_3" ),
            new UpgradeStep( 4, 3, 31, "stepRepopulateLogsTable", "REPOPULATE_TABLE_STEP",
                "XYF_LOGS", "D4.3.31_4"),
            new CreateIndexUpgradeStep( 4, 3, 31,
                XYF_LOGS.getInstance(),
                XYF_LOGS.XYF_LOGS_N1,
                "D4.3.31_5" ),
            new CreateIndexUpgradeStep( 4, 3, 31,
                XYF_LOGS.getInstance(),
                XYF_LOGS.XYF_LOGS_N2,
                "D4.3.31_6" ),
            new NullUpgradeStep( 4,3,32 ),
            new AddColumnUpgradeStep(
                4, 3, 33,
                XYF_FILES.getInstance(),
                XYF_FILES.LIFECYCLE_STATE,
                false,
                "D4.3.33_0" ),
            new AddColumnUpgradeStep(
                4, 3, 33,
                XYF_FILE_VERSIONS.getInstance(),
                XYF_FILE_VERSIONS.LIFECYCLE_STATE,
                false,
                "D4.3.33_1" ),
            new NullUpgradeStep(4,3,34),
            new NullUpgradeStep( 4, 3, 35 ),
            new UpgradeStep( 4, 3, 36, "stepRecreateLargeTableIndexes", "RECREATE_LARGE_TABLE_INDEXES_STEP", "D4.3.36_0"),
            new NullUpgradeStep( 4, 3, 37 ),
            new NullUpgradeStep( 4, 3, 38 ),
            new UpgradeStep( 4, 3, 39, "stepPopulateLogsFileIDColumn", "POPULATING_NEW_COLUMN",
                new String[] { "XYF_LOGS", "XYF_LOGS.FILE_ID" }, "D4.3.39_0" ),
            new UpgradeStep( 4, 3, 39, "stepPopulateLogsNullFileIDColumn", "POPULATING_NEW_COLUMN",
                new String[] { "XYF_LOGS", "XYF_LOGS.FILE_ID" }, "D4.3.39_1" ),
            new NullUpgradeStep( 4, 3, 40 ),
            new NullUpgradeStep( 4, 3, 41 ),
            new NullUpgradeStep( 4, 3, 42 ),
			new NullUpgradeStep( 4, 3, 43 ),
			new NullUpgradeStep( 4, 3, 44 ),
			new NullUpgradeStep( 4, 3, 45 ),
            new NullUpgradeStep(4, 3, 46),
            new NullUpgradeStep(4, 3, 47)
        };
        // A new array is built on every call, so callers never share one instance.
        return l_steps;
    }


    /**
     * Supplies the name prefix that stepRenameLogsTable passes to renameTable and that
     * stepRepopulateLogsTable prepends to XYF_LOGS to find the old rows.
     */
    @Override
    public String getUpgradePrefix() { return UPGRADE_PREFIX; }

    // steps with no work to do here
    public void stepClusterMssqlIndex() throws Exception {}
    /**
     * Named by the 4.3.14 entry; the empty body means that step changes nothing from this class.
     */
    public void stepClusterMssqlBlobIndex() throws Exception {}
    /**
     * Named by the 4.3.10 entry; it is likewise empty.
     */
    public void stepRecreateFullTextSearch() throws Exception {}
    /**
     * Named by the 4.3.19 entry. It renames each escaped property name in XY_PROPERTY_DEFINITIONS
     * to its unescaped form and adds a numeric suffix when the plain name is already taken.
     */
    public void stepUnescapeEncodedPropertyNames() throws Exception {
        // The backslashes make each underscore literal, so this matches names that contain "_x"
        // and then a later "_" anywhere after it; DISTINCT visits each name once.
        String l_sql = "SELECT DISTINCT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME LIKE '%\\_x%\\_%' ESCAPE '\\' ";
        // Both statements are prepared through the global-schema accessor, the same side whose
        // connection is committed after the loop.
        PreparedStatement l_s = getGlobalSchemaPreparedStatement(l_sql);
        ResultSet l_rs = l_s.executeQuery();
        // The NOT EXISTS guard makes the update touch zero rows when the target name is already
        // present, which is how the retry loop below detects a collision.
        String l_update = "UPDATE XY_PROPERTY_DEFINITIONS SET PROPERTY_NAME = ? WHERE PROPERTY_NAME = ? AND NOT EXISTS (SELECT -1 FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ?) ";
        // Prepared once and reused for every row and every attempt; all three parameters are reset
        // before each execution.
        PreparedStatement l_s2 = getGlobalSchemaPreparedStatement(l_update);
        // These hold the current row's original and unescaped names, and the catch block reports
        // both.
        String l_before = null;
        String l_after = null;
        // Renames happen while the SELECT result set is still open, and the commit waits until
        // every name has been handled.
        while(l_rs.next()){
            // Both counters restart for each property name; a result of 0 means no row has been
            // renamed yet.
            int l_result = 0;
            int l_attemptCount = 0;
            l_before = l_rs.getString(1); // PROPERTY_NAME
            l_after = Xml.unescapeStringForXmlElementName(l_before);
            // A name that unescaping leaves unchanged has nothing to rename, so no update is
            // attempted for it.
            if (l_before.equals(l_after)) {
                continue;
            }
            // try to rename the property by appending increasing sequence numbers to the name
            while (l_result == 0) {
                try {
                    // The first attempt uses the unescaped name as is.
                    String l_newName = l_after;
                    // Later attempts append the attempt count. If unescaped name N is taken, the
                    // loop tries N, then N1, then N2, until one is free.
                    if (l_attemptCount > 0) {
                        l_newName = l_newName + l_attemptCount;
                    }
                    // Parameters 1 and 3 both carry the candidate name: one is the new value and
                    // the other feeds the NOT EXISTS check.
                    getDatabaseInfo().setUTF8String(l_s2, 1, l_newName); //set after name
                    getDatabaseInfo().setUTF8String(l_s2, 2, l_before); //set before name
                    getDatabaseInfo().setUTF8String(l_s2, 3, l_newName); //set after name
                    // executeUpdate returns the number of rows changed; any nonzero count ends the
                    // retry loop for this name.
                    l_result = l_s2.executeUpdate();
                    // The counter is raised after the attempt, so the second try uses suffix 1.
                    l_attemptCount++;
                } catch (Exception l_e) {
                    // The message is printed, then the exception is rethrown, so the step fails
                    // and the commit below is never reached.
                    System.out.println("GlobalSchemaUpgrade41To43 stepUnescapeEncodedPropertyNames failed trying to unescape " + l_before + " into " + l_after + " Exception: " + l_e.getMessage());
                    throw l_e;
                }
            }
        }
        // A single commit covers every rename made in the loop.
        getGlobalSchemaConnection().commit();
    }
    /**
     * Named by the 4.3.25 entry with id D4.3.25_18. It creates XYF_BLOB_STOR_U1 through the static
     * helper, tagged with version 4.3.25, after the suffixed blob storage index has been dropped
     * earlier in that level.
     */
    public void stepCreateBlobStorageIndex() throws Exception {
        CreateIndexUpgradeStep.createIndex(this,
            XYF_BLOB_STORAGE.getInstance(),
            XYF_BLOB_STORAGE.XYF_BLOB_STOR_U1,
            4, 3, 25 );
    }

    /**
     * Named by the 4.3.31 entry with id D4.3.31_2. It renames the current XYF_LOGS using this
     * upgrader's prefix and the step id RENAME_LOGS.
     */
    public void stepRenameLogsTable() throws Exception {
        renameTable( this, XYF_LOGS.getInstance(), getUpgradePrefix(), "RENAME_LOGS" );
    }
    
    /**
     * Named by the 4.3.31 entry with id D4.3.31_4. It runs after the new XYF_LOGS has been created
     * and copies every row out of the prefixed old table in one INSERT ... SELECT.
     */
    public void stepRepopulateLogsTable() throws SQLException, InstallModelException, NoValueException {
        // The columns map by position. Old ACTION goes into new LOG_ACTION, and every other column
        // keeps its name, including FILE_ID, which exists in the old table because 4.3.24 added
        // it.
        String l_insertSql = 
            "INSERT INTO XYF_LOGS " +
            "( " +
            "FULL_PATH, " +
            "VIRTUAL_SERVER, " +
            "VERSION_ID,   " +
            "ACCESSING_PRINCIPAL_ID, " +
            "LOG_ACTION, " +
            "ACCESS_DATE,   " +
            "IP_ADDRESS, " +
            "FILE_SIZE, " +
            "OWNER_PRINCIPAL_ID,   " +
            "EXTRA_INFO, " +
            "FILE_ID " +
            ") " +
            "SELECT " +
            "FULL_PATH, " +
            "VIRTUAL_SERVER, " +
            "VERSION_ID,  " +
            "ACCESSING_PRINCIPAL_ID, " +
            "ACTION, " +
            "ACCESS_DATE,  " +
            "IP_ADDRESS, " +
            "FILE_SIZE, " +
            "OWNER_PRINCIPAL_ID,  " +
            "EXTRA_INFO, " +
            "FILE_ID " +
            "FROM " + getUpgradePrefix() + "XYF_LOGS";
        // This uses the regular docstore statement accessor rather than the global-schema one, and
        // no commit is issued here.
        PreparedStatement l_stmt = getPreparedStatement(l_insertSql);
        l_stmt.executeUpdate();
    }

    /** Step to drop and recreate the table indexes directly. */
    public void stepRecreateLargeTableIndexes()throws InstallModelException, NoValueException {
    	// Named by the 4.3.36 entry. For every table the installer reports, it drops and recreates
    	// each index defined for version 4.3.36; a table with none is skipped by the empty inner
    	// loop.
    	SqlTable[] l_tables = getInstaller().getTables();
    	for(int i=0;i<l_tables.length;i++) {
    		//get the new version of the index for this table for this upgrade step
    		Index[] l_indexes = l_tables[i].getIndexes(MAJOR_VERSION, MINOR_VERSION,36);
    		// The drop comes before the create for each index, so the definition is rebuilt under
    		// the same name; reversing the two calls would try to create an index that still
    		// exists.
    		for(int j=0;j<l_indexes.length;j++) {
            		DropIndexUpgradeStep.dropIndex(this, l_tables[i],l_indexes[j]);
    			CreateIndexUpgradeStep.createIndex(this, l_tables[i], l_indexes[j], MAJOR_VERSION,MINOR_VERSION, 36);
    		}
    	}
    }

    /**
     * Named by the first 4.3.39 entry. It sets FILE_ID on every log row from the XYF_URLS row with
     * the same FULL_PATH and VIRTUAL_SERVER.
     */
    public void stepPopulateLogsFileIDColumn() throws SQLException, NoValueException, InstallModelException {
        // The scalar subquery yields NULL when no URL matches, which leaves rows for
        // stepPopulateLogsNullFileIDColumn to fill. It must return at most one row per log row, or
        // the database rejects the update.
        String l_sql = 
            "UPDATE XYF_LOGS SET " +
            "FILE_ID = " +
            "(SELECT XU.FILE_ID" +
            " FROM XYF_URLS XU" +
            "        WHERE XU.FULL_PATH = XYF_LOGS.FULL_PATH" +
            "        AND XU.VIRTUAL_SERVER = XYF_LOGS.VIRTUAL_SERVER" + 
            ") " ;
		
		PreparedStatement l_stmt = getPreparedStatement( l_sql );
        l_stmt.executeUpdate();
    }
    /**
     * Named by the second 4.3.39 entry, so it runs after the XYF_URLS lookup. It gives each
     * distinct path and virtual server pair still lacking a FILE_ID its own negative id, counting
     * downward.
     */
    public void stepPopulateLogsNullFileIDColumn() throws SQLException, NoValueException, InstallModelException {
        PreparedStatement l_stmt1 = null;
        PreparedStatement l_stmt2 = null;
        PreparedStatement l_stmt3 = null;
        ResultSet l_rset1 = null;
        ResultSet l_rset2 = null;
        //start counting at low numbers. set this to -1000 now.
        int l_uniqueID = -1000;
        try {
            // DISTINCT visits each pair once, and the later update changes all of that pair's rows
            // together.
            String l_sql = "SELECT DISTINCT FULL_PATH, VIRTUAL_SERVER" +
                " FROM XYF_LOGS" +
                " WHERE FILE_ID IS NULL";
            l_stmt1 = getPreparedStatement(l_sql);
            l_rset1 = l_stmt1.executeQuery();
            //we need to change the value of l_uniqueID if there are records already in the table
            //that have a far negative file_id. to avoid overwriting those, find the lowest
            //existing file_id and count downwards from there.
            l_sql = "SELECT MIN(FILE_ID) FROM XYF_LOGS ";
            // The minimum existing FILE_ID decides where the downward count starts, so new ids
            // stay below every id already stored.
            l_stmt2 = getPreparedStatement(l_sql);
            l_rset2 = l_stmt2.executeQuery();
            if (l_rset2.next()) {
                // getInt returns 0 for SQL NULL, so a table whose FILE_ID values are all null
                // keeps the base of -1000.
                int l_lowestID = l_rset2.getInt(1);
                //if there are file_ids less than our base, use them instead.  otherwise we'll use our base.
                if (l_lowestID <= l_uniqueID) {
                    l_uniqueID = l_lowestID - 1000;
                }
            }
            //use a unique ID per path and virtual server
            l_sql = "UPDATE XYF_LOGS SET " +
                    "FILE_ID = ? WHERE " +
                    "FULL_PATH = ? AND " + 
                    "VIRTUAL_SERVER = ?";
            // The update is keyed on both columns, so two paths with the same name on different
            // virtual servers get different ids.
            l_stmt3 = getPreparedStatement(l_sql);
            while(l_rset1.next()){
                String l_fullPath = l_rset1.getString(1);
                // VIRTUAL_SERVER is read and bound as an int to match the update's third
                // parameter.
                int l_virtualServer = l_rset1.getInt(2);
                // The first pair gets the start value and each later pair the next lower number,
                // for example -1000, -1001, -1002.
                l_stmt3.setInt(1, l_uniqueID);
                getDatabaseInfo().setUTF8String(l_stmt3, 2, l_fullPath);
                l_stmt3.setInt(3, l_virtualServer);
                l_stmt3.executeUpdate();
                l_uniqueID--;
            }
        } finally {
            // Only the two result sets are closed here, and each close is guarded so that a
            // failure before a query ran does not add a NullPointerException.
            if (l_rset1 != null) l_rset1.close();
            if (l_rset2 != null) l_rset2.close();
        }

    }

	/**
	 * The class is abstract, so concrete upgraders pass their DocstoreInfo through this
	 * constructor to the superclass.
	 */
	protected CoreDocstoreSchema43Upgrader(DocstoreInfo p_dbInfo) {
        super(p_dbInfo);
	}

    /**
     * Static and given an Upgrader, so any upgrader can use it. It reads the core module version
     * currently installed in the database and passes that version's first three elements, as
     * major, minor and patch, to the rename helper along with the table, prefix and step id.
     */
    protected static void renameTable( Upgrader p_upgrade, SqlTable p_table, String p_versionPrefix, String p_stepID )
            throws InstallModelException, NoValueException {
        // This expects the returned array to hold at least three elements, which are read by index
        // below.
        int[] l_coreModuleVersion = p_upgrade.getDatabaseInfo().getInstalledVersion( (new CoreModule()),
                p_upgrade.getConnection() );
        RenameTableUpgradeStep.renameTable(
            p_upgrade,
            p_table,
            p_versionPrefix,
            p_stepID,
            l_coreModuleVersion[0],
            l_coreModuleVersion[1],
            l_coreModuleVersion[2]
        );
    }
}
