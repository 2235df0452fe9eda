/*
 * Upgrades a docstore schema through the 5.1 steps. getUpgradeSteps lists the steps in order:
 * table and index creation, plus named public step methods. Some steps copy file-owned property
 * rows into the new XYF_PROPERTIES family of tables; others move per-user settings, stored as file
 * properties, onto principal-owned rows in XY_PROPERTIES. Most moves go through moveProperty,
 * which finds old definitions by name prefix, takes the principal ID from the name suffix,
 * resolves it through the alias table, inserts rows guarded against duplicates, and then deletes
 * the old rows. Large copies run in FILE_ID ranges of MOVE_SIZE and record each range in the
 * restart table, so a rerun skips finished ranges.
 */
package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.Xml;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.installer.upgrade.upgradeSteps.CreateIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.DropIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.NullUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RenameTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_ACTION_LOG;
import com.bridelin.storageServer.tables.XYF_ACTION_LOG_PARAMS;
import com.bridelin.storageServer.tables.XYF_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XYF_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_INDEXED_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XY_PROPERTIES;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Abstract: subclasses supply the DocstoreInfo for the constructor and may override the protected
 * bind, escape and parameter helpers. Connections, prepared statements, restart tracking and
 * batchUpdate are not declared here, so they come from the inherited upgrader base.
 */
public abstract class CoreDocstoreSchema51Upgrader extends CoreDocstoreSchemaUpgrader
    {

    /**
     * Width of each FILE_ID range. stepMoveDirDocClassProperty uses it as its range step, and the
     * two populate steps pass it to batchUpdate as the chunk size.
     */
    private static final int MOVE_SIZE = 50000;

    /**
     * Second alias candidate when resolving a principal ID: for an ID of user1, the lookup also
     * tries XY_DEF_USR:user1.
     */
    private static final String DEFAULT_USER_PID_SEGMENT = "XY_DEF_USR:";

    /**
     * Third alias candidate in the same lookup: user1 is also tried as XY_LDAP_USR:user1.
     */
    protected static final String LDAP_USER_PID_SEGMENT = "XY_LDAP_USR:";

    /**
     * Every step built in getUpgradeSteps carries these two values, so all steps here belong to
     * schema version 5.1.
     */
    private static final int MAJOR_VERSION = 5;
    private static final int MINOR_VERSION = 1;
    /**
     * Returned by getUpgradePrefix and handed to the rename step at 5.1.23.
     * stepPopulateXYF_PROPERTY_NAMESPACES reads from V500_XYF_PROPERTY_NAMESPACES by literal name,
     * so this value and that SQL text have to agree.
     */
    private static final String UPGRADE_PREFIX = "V500_";


    /**
     * Runs once when the class is loaded and passes the class's identifier string to
     * ClassVersionCache.addClass.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreDocstoreSchema51Upgrader.java#11 $");
    }

    /**
     * Builds a fresh array on each call, ordered by sub-version 0 through 31. NullUpgradeStep
     * fills the sub-versions that have no work here. Several entries can share one sub-version;
     * they are then told apart by the identifier in the last argument, such as D5.1.23_5. Each
     * UpgradeStep names a public method declared below by its exact string, such as
     * stepMoveBookmarks, along with a category and a target.
     */
    public UpgradeStep[] getUpgradeSteps()
        {
        // Order inside 23 matters. XYF_PROPERTIES and XYF_INDEXED_PROPERTIES are created and
        // indexed before they are filled. The old namespace table's XYF_PROP_NSPACE_U1 index is
        // dropped before the table is renamed with the V500_ prefix, because the recreated table
        // gets an index from the same constant. The table is then recreated and refilled from the
        // renamed copy. The moves at 26 read XYF_PROPERTIES, so they rely on it being populated at
        // 23.
        UpgradeStep[] l_steps =
            {
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 0),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 1),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 2),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 3),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 6),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 7),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 8),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 9),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, "stepMoveDirDocClassProperty", "UPGRADE_PROPERTY", "XY_ALLOWED_DOCUMENT_CLASS_PROPERTY", "D5.1.10_0"),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 11),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 12),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 13),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 14),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 15),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 17),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 18),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 19),
            new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 20, XYF_ACTION_LOG.getInstance(), "D5.1.20_0"),
            new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 20, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_U1, "D5.1.20_1"),
            new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 20, XYF_ACTION_LOG_PARAMS.getInstance(), "D5.1.20_2"),
            new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 20, XYF_ACTION_LOG_PARAMS.getInstance(), XYF_ACTION_LOG_PARAMS.XYF_LOG_PARAMS_U1, "D5.1.20_3"),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 21),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22),
            new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, XYF_PROPERTIES.getInstance(), "D5.1.23_0"),
            new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, XYF_PROPERTIES.getInstance(), XYF_PROPERTIES.XYF_PROPS_U1, "D5.1.23_1"),
            new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, XYF_PROPERTIES.getInstance(), XYF_PROPERTIES.XYF_PROPS_N1, "D5.1.23_2"),
            new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, XYF_PROPERTIES.getInstance(), XYF_PROPERTIES.XYF_PROPS_N2, "D5.1.23_3"),
            new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, XYF_PROPERTIES.getInstance(), XYF_PROPERTIES.XYF_PROPS_N3, "D5.1.23_4"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, "stepPopulateXYF_PROPERTIES", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.23_5"),
            new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, XYF_INDEXED_PROPERTIES.getInstance(), "D5.1.23_6"),
            new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, XYF_INDEXED_PROPERTIES.getInstance(), XYF_INDEXED_PROPERTIES.XYF_IDX_PROPS_U1, "D5.1.23_7"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, "stepPopulateXYF_INDEXED_PROPERTIES", "PROCESS_TABLE", "XYF_INDEXED_PROPERTIES", "D5.1.23_8"),
            new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, XYF_PROPERTY_NAMESPACES.getInstance(), XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1, "D5.1.23_9"),
            new RenameTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, XYF_PROPERTY_NAMESPACES.getInstance(), "D5.1.23_10", getUpgradePrefix()),
            new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, XYF_PROPERTY_NAMESPACES.getInstance(), "D5.1.23_11"),
            new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, XYF_PROPERTY_NAMESPACES.getInstance(), XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1, "D5.1.23_12"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, "stepPopulateXYF_PROPERTY_NAMESPACES", "PROCESS_TABLE", "XYF_PROPERTY_NAMESPACES", "D5.1.23_13"),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 24),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveBookmarks", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_0"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveReportName", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_1"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveReportValue", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_2"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveReportType", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_3"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveFileExpansion", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_4"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveDirectoryExpansion", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_5"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveSortOther", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_6"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveSortPropNamespace", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_8"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveSortPropName", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_7"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveSortOrder", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_9"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveNavExpansion", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_10"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveBookmarkedSearches", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_11"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveLastSearch", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_12"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveRecordEmailServer", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_13"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveRecordEmailPass", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_14"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveRecordEmailFolder", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_15"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveRecordEmailDelete", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_16"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveUserSelectedColumn", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_17"),
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepMoveSort", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_18"),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 27),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 28),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 29),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 30),
            new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31),

            };

        return l_steps;
        }


    /**
     * Called while the step list is built, so the prefix reaches the rename step through this
     * method. An override would change the prefix passed to that step, but not the literal table
     * name in stepPopulateXYF_PROPERTY_NAMESPACES.
     */
    public String getUpgradePrefix()
        {
        return UPGRADE_PREFIX;
        }


    /**
     * Repoints file property rows of document files from the XY_DOCUMENT_CLASS_PROPERTY definition
     * to the XY_ALLOWED_DOCUMENT_CLASS_PROPERTY definition in the same namespace. The two
     * definitions are paired by namespace ID, and the update runs in restartable FILE_ID ranges.
     */
    public void stepMoveDirDocClassProperty() throws SQLException, InstallModelException, NoValueException
        {
        // Both names are fetched in one query. The rows are split by name in the loop below.
        final String l_selectSql = "SELECT PROPERTY_NAME, ID, NAMESPACE_ID FROM XY_PROPERTY_DEFINITIONS" +
                                   " WHERE PROPERTY_NAME = ? OR PROPERTY_NAME = ? ";
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_selectSql);
        getDatabaseInfo().setUTF8String(l_stmt, 1, "XY_ALLOWED_DOCUMENT_CLASS_PROPERTY");
        getDatabaseInfo().setUTF8String(l_stmt, 2, "XY_DOCUMENT_CLASS_PROPERTY");
        ResultSet l_rset = l_stmt.executeQuery();
        // Both maps are keyed by namespace ID and hold definition IDs. Autoboxing stores them as
        // Integer, which is why the casts below are to Integer.
        HashMap l_fromMap = new HashMap(), l_toMap = new HashMap();
        String l_propName = null;
        int l_propDefID = 0, l_namespaceID = 0;
        while (l_rset.next())
            {
            l_propName = l_rset.getString(1);
            l_propDefID = l_rset.getInt(2);
            l_namespaceID = l_rset.getInt(3);
            // Only the two bound names can arrive, so each row goes into exactly one map. A second
            // definition with the same name in one namespace replaces the earlier map entry.
            if (l_propName.equals("XY_DOCUMENT_CLASS_PROPERTY"))
                {
                l_fromMap.put(l_namespaceID, l_propDefID);
                }
            else if (l_propName.equals("XY_ALLOWED_DOCUMENT_CLASS_PROPERTY"))
                {
                l_toMap.put(l_namespaceID, l_propDefID);
                }
            }
        l_rset.close();
        l_stmt.close();

        // Driven by the source map only. A namespace that has only the target definition is
        // ignored, and when neither definition exists the method does nothing.
        Iterator l_fromIt = l_fromMap.keySet().iterator();
        while (l_fromIt.hasNext())
            {
            Integer l_key = (Integer)l_fromIt.next();
            Integer l_from = (Integer)l_fromMap.get(l_key);
            Integer l_to = (Integer)l_toMap.get(l_key);
            // A namespace with the source definition but no target definition stops the whole step
            // with an exception. Ranges already recorded for earlier namespaces stay recorded.
            if (l_to == null)
                {
                throw new InstallModelException("UPGRADE", "No matching to propertydefinition found.");
                }
            int l_fromID = l_from.intValue();
            int l_toID = l_to.intValue();

            // Bounds over all files, not only documents, and re-queried for each namespace. The
            // WHERE clause of the update narrows the rows to document files.
            String l_maxMin = "SELECT MIN(FILE_ID), MAX(FILE_ID), COUNT(FILE_ID) FROM XYF_FILES ";
            l_rset = getPreparedStatement(l_maxMin).executeQuery();
            int l_min = 0, l_max = 0, l_total = 0;
            // An aggregate query returns one row even on an empty table. COUNT is then 0, and the
            // NULL MIN and MAX read as 0 through getInt.
            if (l_rset.next())
                {
                l_min = l_rset.getInt(1);
                l_max = l_rset.getInt(2);
                l_total = l_rset.getInt(3);
                }

            // With no files there is nothing to range over, so the batch loop is skipped entirely.
            if (l_total > 0)
                {
                // Both FILE_ID bounds are exclusive, and only files with FILE_TYPE_CODE 'D' are
                // touched. The definition ID must still equal the source ID, so running a range
                // twice changes nothing more.
                String l_updateSql = "UPDATE XYF_FILE_PROPERTIES SET PROPERTY_DEFINITION_ID = ? WHERE PROPERTY_DEFINITION_ID" +
                                     " = ? AND FILE_ID IN (SELECT FILE_ID FROM XYF_FILES" +
                                     " WHERE FILE_TYPE_CODE = 'D' AND (FILE_ID > ? AND FILE_ID < ?)) ";
                l_stmt = getPreparedStatement(l_updateSql);
                // Starting one below the minimum lets the exclusive lower bound include the
                // smallest FILE_ID. With min 1 the first range is 0 to 50000 and covers IDs 1 to
                // 49999.
                int l_greater = l_min - 1, l_less = l_greater + MOVE_SIZE;
                // Trace for min 1, max 120000: (0,50000) covers 1–49999, (49999,99999) covers
                // 50000–99998, and (99998,149998) covers 99999–149997. The next lower bound is
                // 149997, which is above max, so the loop ends.
                while (l_greater <= l_max)
                    {
                    // The step ID embeds the target definition and the range, for example
                    // "Property 7 batch(0 - 50000 / 120000)". Each namespace and range therefore
                    // gets its own restart record.
                    String l_rangeMsg = "(" + l_greater + " - " + l_less + " / " + l_total + ")";
                    String l_stepID = "Property " + l_toID + " batch" + l_rangeMsg;
                    // On a rerun, ranges already marked complete in the restart table are skipped,
                    // so an interrupted upgrade resumes at the first unfinished range.
                    if (!isStepCompleted(getRestartTableName(), l_stepID, getConnection()))
                        {
                        l_stmt.setInt(1, l_toID);
                        l_stmt.setInt(2, l_fromID);
                        l_stmt.setInt(3, l_greater);
                        l_stmt.setInt(4, l_less);
                        l_stmt.executeUpdate();
                        // The range is marked complete only after executeUpdate returns. A failure
                        // mid-range leaves it unmarked, so it is run again next time.
                        setStepCompleted(getRestartTableName(), l_stepID, getConnection(), "BATCHED_UPDATE", new String[]{"XYF_FILE_PROPERTIES " + l_rangeMsg});
                        }
                    // The new lower bound is the old upper bound minus one. Because both bounds
                    // are exclusive, the next range starts exactly at the old upper bound and no
                    // ID is skipped.
                    l_greater = l_less - 1;
                    l_less = l_greater + MOVE_SIZE;
                    }
                }
            l_rset.close();
            l_stmt.close();
            }
        }
        

    /**
     * Copies every XYF_FILE_PROPERTIES row into XYF_PROPERTIES as a file-owned row. Owner type is
     * 0 and FILE_ID becomes PROPERTY_OWNER_ID; all value columns are carried unchanged.
     * moveProperty, by contrast, writes owner type 1 for principals.
     */
    public void stepPopulateXYF_PROPERTIES() throws InstallModelException, NoValueException
        {
        String l_update = "INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, " +
                          "PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, NUMBER_VALUE, DATE_VALUE, " +
                          "STRING_VALUE, VALUE_LANG, SHORT_STRING_DISPLAY) " +
                          "SELECT 0, FILE_ID,  VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, " +
                          "SHORT_STRING_VALUE, NUMBER_VALUE, DATE_VALUE, STRING_VALUE, VALUE_LANG, SHORT_STRING_DISPLAY" +
                          " FROM XYF_FILE_PROPERTIES WHERE 1=1";

        // The SQL ends in WHERE 1=1 so that a further condition can follow with AND. batchUpdate
        // gets the source table, the FILE_ID column, MOVE_SIZE and the same identifier D5.1.23_5
        // that the step list gives this step.
        batchUpdate(l_update, XYF_FILE_PROPERTIES.getInstance(), getRestartTableName(), "D5.1.23_5", MOVE_SIZE, XYF_FILE_PROPERTIES.FILE_ID);
        }


    /**
     * Same pattern as stepPopulateXYF_PROPERTIES, for the five string, long, timestamp and display
     * slots. Rows from XYF_FILE_INDEXED_PROPS become file-owned rows, owner type 0, in
     * XYF_INDEXED_PROPERTIES.
     */
    public void stepPopulateXYF_INDEXED_PROPERTIES() throws InstallModelException, NoValueException
        {
        String l_update = "INSERT INTO XYF_INDEXED_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, " +
                          "STRING1, STRING2, STRING3, STRING4, STRING5, LONG1, LONG2, LONG3, LONG4, LONG5, " +
                          "TIMESTAMP1, TIMESTAMP2, TIMESTAMP3, TIMESTAMP4, TIMESTAMP5, " +
                          "DISPLAY1, DISPLAY2, DISPLAY3, DISPLAY4, DISPLAY5) " +
                          "SELECT 0, FILE_ID,  VERSION_NUMBER, " +
                          "STRING1, STRING2, STRING3, STRING4, STRING5, LONG1, LONG2, LONG3, LONG4, LONG5, " +
                          "TIMESTAMP1, TIMESTAMP2, TIMESTAMP3, TIMESTAMP4, TIMESTAMP5, " +
                          "DISPLAY1, DISPLAY2, DISPLAY3, DISPLAY4, DISPLAY5 " +
                          "FROM XYF_FILE_INDEXED_PROPS WHERE 1=1 ";

        batchUpdate(l_update, XYF_FILE_INDEXED_PROPS.getInstance(), getRestartTableName(), "D5.1.23_8", MOVE_SIZE, XYF_FILE_INDEXED_PROPS.FILE_ID);
        }


    /**
     * A single unbatched INSERT ... SELECT from the renamed V500_ copy, with no restart check of
     * its own. It needs the rename and the recreate steps at 23 to have run first.
     */
    public void stepPopulateXYF_PROPERTY_NAMESPACES() throws SQLException, InstallModelException, NoValueException
        {
        String l_sql = "INSERT INTO XYF_PROPERTY_NAMESPACES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID" +
                       ", PROPERTY_DEFINITION_ID, NAMESPACE_ID) SELECT 0" +
                       ", FILE_ID,  PROPERTY_DEFINITION_ID" +
                       ", NAMESPACE_ID FROM V500_XYF_PROPERTY_NAMESPACES ";
        getPreparedStatement(l_sql).execute();
        }


    /**
     * Bookmarks mode: each old string value is split on whitespace, and each token becomes its own
     * value position in the new sharefroms-derived property.
     */
    public void stepMoveBookmarks() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty(-1, "Bookmarks", -1, "sharefroms", true);
        }

    /**
     * Old definitions named ReportPropertyName-style are matched by the prefix
     * report_property_name in namespace -1. The target definition ReportPropertyName is also
     * looked up in namespace -1.
     */
    public void stepMoveReportName() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty(-1, "ReportPropertyName", -1, "report_property_name", false );
        }

    public void stepMoveReportType() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty(-1, "ReportPropertyType", -1, "report_property_type", false );
        }

    public void stepMoveReportValue() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty(-1, "ReportPropertyValue", -1, "report_property_value", false );
        }

    /**
     * From here on, the target definitions live in namespace -4, while the old prefixed
     * definitions are still searched in namespace -1.
     */
    public void stepMoveFileExpansion() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty(-4, "FileInfoExpansion", -1, "fileInfoExpansion", false );
        }

    public void stepMoveDirectoryExpansion() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty(-4, "DirectoryInfoExpansion",-1, "directoryInfoExpansion", false );
        }

    public void stepMoveSort() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty(-4, "Sort", -1, "sort", false );
        }

    public void stepMoveSortPropName() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty( -4, "SortPropertyName", -1, "sortpropertyname", false );
        }

    public void stepMoveSortPropNamespace() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty( -4, "SortPropertyNamespace", -1, "sortpropertynamespace", false );
        }

    public void stepMoveSortOrder() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty( -4, "SortOrder", -1, "sortorder", false );
        }

    public void stepMoveSortOther() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty( -4, "SortOnOtherProperty", -1, "sortonotherprop", false );
        }

    public void stepMoveNavExpansion() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty( -4, "NavigationExpansion", -1, "NavigationExpansion", false );
        }

    /**
     * Moves saved searches into one SavedSearches property per principal. Each old xy_search_
     * definition holds one search, and its name encodes the owning principal plus a hex-encoded
     * search name. The stored value gets the decoded name appended in brackets. Declared with
     * throws Exception because hexToBytes throws a plain Exception on a bad hex digit.
     */
    public void stepMoveBookmarkedSearches() throws Exception
        {
        // Definitions look like xy_search_<principal>::<hex>. An older form has no :: delimiter,
        // and its principal must be found through the owning file's home directory.
        String l_bookmark_prefix = "xy_search_";
        // Sorting by name keeps one principal's searches together, so the position counter below
        // can restart at 0 whenever the principal changes.
        String l_sql = "SELECT ID, PROPERTY_NAME " +
                       "FROM XY_PROPERTY_DEFINITIONS " +
                       "WHERE NAMESPACE_ID = ? " +
                       "AND PROPERTY_NAME LIKE ? " + getEscapeString() + " " +
                       "ORDER BY PROPERTY_NAME";

        // Looks up three alias candidates at once: the raw ID, and the ID with the default or LDAP
        // segment in front. The first row returned replaces the ID.
        String l_selectPrincipalID = "SELECT PRINCIPAL_ID " +
                                     "FROM XY_PRINCIPAL_LOOKUP_ALIASES " +
                                     "  WHERE  PRINCIPAL_ID = ? " +
                                     " OR PRINCIPAL_ID = ? " +
                                     "  OR PRINCIPAL_ID = ?   ";


        int l_newPropertyDef = -1;
        ResultSet l_rset = null;
        PreparedStatement l_stmt = null;

        try
            {
            // Computed once per call. When the LDAP user model uses the DN as its unique ID,
            // principal IDs are uppercased and prefixes are compared case-insensitively.
            boolean l_useUpperCase = isLDAPUserModel() && isUserUniqueDN();
            // The target definition must exist. The code assumes next() finds a row before reading
            // column 1.
            l_stmt = getGlobalSchemaPreparedStatement(l_sql);
            l_stmt.setInt(1, -4);
            l_stmt.setString(2, "SavedSearches");
            l_rset = l_stmt.executeQuery();
            l_rset.next();
            l_newPropertyDef = l_rset.getInt(1);
            l_rset.close();
            l_rset = null;

            // go through each old saved search definition and add its value to the owning principal

            // reuse the PreparedStatement to find all old saved search definitions
            l_stmt.setInt(1, -1);
            // The same statement is reused with new binds to list the old definitions. The prefix
            // is LIKE-escaped, so its underscores match literally, and % then matches any suffix.
            l_stmt.setString(2, escapeStandardLikeString(l_bookmark_prefix) + "%");

            // Holds the principal of the previous insert, after alias resolution, so that a change
            // of owner can be detected.
            String l_lastPrincipalID = ""; // used to allow for multiple bookmarks for each user

            l_rset = l_stmt.executeQuery();
            // Declared outside the loop so that positions keep counting across consecutive
            // searches of one principal. For xy_search_a::41, xy_search_a::42 and xy_search_b::43
            // the positions are 0, 1, 0.
            int l_valuePosition = 0;
            while ( l_rset.next() )
                {
                // each saved search becomes one value of the user's SavedSearches property

                int l_oldPropDefID = l_rset.getInt(1);
                String l_oldPropDef =  l_rset.getString(2);

                PreparedStatement l_stmt2 = null;
                ResultSet l_rset2 = null;

                PreparedStatement l_prinIdStmt = null;
                ResultSet l_prinIdRset = null;
                try
                    {
                    // read the saved search value and the file that owns it
                    String l_sql2 = "SELECT XP.STRING_VALUE, " +
                                    "XP.PROPERTY_OWNER_ID " +
                                    "FROM XYF_PROPERTIES XP " +
                                    "WHERE XP.PROPERTY_DEFINITION_ID = ?";

                    // Only the first XYF_PROPERTIES row of each old definition is read, because
                    // the check below is an if and not a loop.
                    l_stmt2 = getPreparedStatement(l_sql2);
                    l_stmt2.setInt(1, l_oldPropDefID);
                    l_rset2 = l_stmt2.executeQuery();
                    if ( l_rset2.next() )
                        {
                        String l_value = l_rset2.getString(1);
                        String l_name = null;
                        String l_principalID = "";

                        // the property definition name holds the principalID and the hex encoded search name
                        int l_delimiter = l_oldPropDef.indexOf( "::" );
                        // No delimiter, so the principal and the hex name cannot be split by
                        // position. The principal is matched against users whose home directory is
                        // the path of the file that owns the value.
                        if ( l_delimiter == -1 ) // then there was no delimiter so the PrincipalID is just part of the suffix
                            {
                            // find the owning file's path and then the users whose home directory it is
                            String l_sqlurl = "SELECT FULL_PATH FROM XYF_URLS" +
                                             " WHERE FILE_ID = ?";
                            PreparedStatement l_stmturl = getPreparedStatement(l_sqlurl);
                            // Column 2 of the value query is the owning FILE_ID, which selects
                            // that file's path from XYF_URLS.
                            l_stmturl.setInt(1, l_rset2.getInt(2));
                            ResultSet l_rseturl = l_stmturl.executeQuery();
                            if (l_rseturl.next())
                                {
                                String l_home_directory = l_rseturl.getString( 1 ); // now that we have the directory
                                // Joins users to principal lookups, so each candidate is an
                                // external PRINCIPAL_ID that can be tested as a name prefix.
                                String l_sql2half = "SELECT XPL.PRINCIPAL_ID " +
                                                    "FROM IDG_USERS IDU, " +
                                                    "XY_PRINCIPAL_LOOKUPS XPL " +
                                                    "WHERE IDU.PRINCIPAL_ID = XPL.INTERNAL_PRINCIPAL_ID" +
                                                    " AND IDU.HOME_DIRECTORY = ?";
                                PreparedStatement l_stmt2half = getGlobalSchemaPreparedStatement(l_sql2half);
                                getDatabaseInfo().setUTF8String(l_stmt2half, 1, l_home_directory );
                                ResultSet l_rset2half = l_stmt2half.executeQuery();

                                // The first candidate whose prefix matches wins, through break. If
                                // none matches, l_name stays null and nothing is inserted for this
                                // definition.
                                while (l_rset2half.next())
                                    {
                                    l_principalID = l_rset2half.getString(1);
                                    // Two forms are tried: the principal ID as it is, and the ID
                                    // escaped for use in an XML element name, since a definition
                                    // name may carry either.
                                    String l_oldPrefixNoDelim = l_bookmark_prefix +
                                                                l_principalID;
                                    String l_oldPrefixEscaped = l_bookmark_prefix +
                                                                Xml.escapeStringForXmlElementName(
                                                                        l_principalID);
                                    // In uppercase mode both sides are uppercased, so
                                    // xy_search_User1 also matches the candidate USER1.
                                    if (l_oldPropDef.startsWith(
                                            l_oldPrefixNoDelim)
                                        || (l_useUpperCase && l_oldPropDef.toUpperCase().startsWith(
                                            l_oldPrefixNoDelim.toUpperCase())))
                                        {
                                        // got it
                                        String l_hexName = l_oldPropDef.substring(
                                                l_oldPrefixNoDelim.length());
                                        // Everything after the matched prefix is the hex name. Its
                                        // bytes are read as UTF-8 to get the search name.
                                        l_name = new String(hexToBytes(l_hexName),
                                                            StandardCharsets.UTF_8);
                                        break;
                                        }
                                    else if (l_oldPropDef.startsWith(
                                            l_oldPrefixEscaped)
                                             || (l_useUpperCase && l_oldPropDef.toUpperCase().startsWith(
                                            l_oldPrefixEscaped.toUpperCase())))
                                        {
                                        // got it
                                        String l_hexName = l_oldPropDef.substring(
                                                l_oldPrefixEscaped.length());
                                        l_name = new String(hexToBytes(l_hexName),
                                                            StandardCharsets.UTF_8);
                                        break;
                                        }
                                    }
                                l_rset2half.close();
                                l_stmt2half.close();
                                }
                            l_rseturl.close();
                            l_stmturl.close();
                            }
                        else // the delimiter is there so just grab the fragment fromthe property def
                            {
                            // Example: xy_search_user1::4142 gives the principal user1 and the hex
                            // 4142. The hex becomes the bytes 0x41 0x42, which are then read as
                            // UTF-8.
                            l_principalID = l_oldPropDef.substring( l_bookmark_prefix.length(), l_delimiter );
                            String l_hexName = l_oldPropDef.substring(l_delimiter + 2);
                            l_name = new String(hexToBytes(l_hexName), StandardCharsets.UTF_8);
                            }

                        // found the searchname
                        if (l_name != null) // we have both a value and a name
                            {
                            // The search name is made HTTP-safe before being appended, so the new
                            // value reads as the original value followed by [name].
                            l_value = l_value + "[" + InstallerUtil.string2HttpSafe(l_name) + "]"; // this adds in the bracketed piece

                            // Uppercasing happens before alias resolution, so the alias lookup
                            // sees the same casing the LDAP model uses.
                            if (l_useUpperCase)
                                l_principalID = l_principalID.toUpperCase();
                            // now we look in the Aliases and get the principalID
                            l_prinIdStmt = getGlobalSchemaPreparedStatement(l_selectPrincipalID);
                            getDatabaseInfo().setUTF8String(l_prinIdStmt, 1, l_principalID );
                            getDatabaseInfo().setUTF8String(l_prinIdStmt, 2, DEFAULT_USER_PID_SEGMENT + l_principalID );
                            getDatabaseInfo().setUTF8String(l_prinIdStmt, 3, LDAP_USER_PID_SEGMENT + l_principalID );

                            l_prinIdRset = l_prinIdStmt.executeQuery();
                            if (l_prinIdRset.next())
                                l_principalID = l_prinIdRset.getString(1);
                            l_prinIdRset.close();
                            l_prinIdRset = null;
                            l_prinIdStmt.close();
                            l_prinIdStmt = null;
                            // need to check here to see if we're on a new user
                            if ( l_principalID.equals(l_lastPrincipalID) == false )
                               l_valuePosition = 0; // need to start at 0 again
                            // Writes a principal-owned row: owner type 1, the internal principal
                            // ID, version -1, not derived. The SELECT from XY_PRINCIPAL_LOOKUPS
                            // inserts nothing when the principal is unknown. NOT EXISTS skips a
                            // position that is already filled, so rerunning the step does not
                            // duplicate rows.
                            String l_sql3 = "INSERT INTO XY_PROPERTIES" +
                                            " (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID" +
                                            ", VERSION_NUMBER, PROPERTY_DEFINITION_ID" +
                                            ", VALUE_POSITION, STRING_VALUE, " +
                                            "IS_DERIVED) SELECT 1" +
                                            ", INTERNAL_PRINCIPAL_ID, -1" +
                                            ", " + getIntBindInSelect() + ", " + getIntBindInSelect() + ", " + getStringBindInSelect(XY_PROPERTIES.STRING_VALUE) + ",'N' " +
                                            " FROM XY_PRINCIPAL_LOOKUPS" +
                                            " WHERE PRINCIPAL_ID = ? " +
                                                        "AND NOT EXISTS " +
                                                        "(SELECT -1 FROM XY_PROPERTIES XP, " +
                                                        "XY_PRINCIPAL_LOOKUPS XPL " +
                                                        "WHERE XP.PROPERTY_OWNER_TYPE = 1 AND " +
                                                        "XP.PROPERTY_OWNER_ID = XPL.INTERNAL_PRINCIPAL_ID" +
                                                        " AND XP.VERSION_NUMBER = -1" +
                                                        " AND XP.PROPERTY_DEFINITION_ID = ? " +
                                                        "AND XP.VALUE_POSITION = ? " +
                                                        "AND XPL.PRINCIPAL_ID = ?)";

                            // Bind order follows the SQL: 1 and 2 are the definition and position
                            // in the select list, 3 is the value, 4 is the principal in WHERE, and
                            // 5 to 7 repeat definition, position and principal inside NOT EXISTS.
                            PreparedStatement l_stmt3 = getGlobalSchemaPreparedStatement(l_sql3);
                            l_stmt3.setInt(1, l_newPropertyDef);
                            l_stmt3.setInt(2, l_valuePosition);
                            l_stmt3.setString(3, l_value );
                            l_stmt3.setString(4, l_principalID);
                            l_stmt3.setInt(5, l_newPropertyDef);
                            l_stmt3.setInt(6, l_valuePosition);
                            l_stmt3.setString(7, l_principalID);
                            l_stmt3.execute();
                            l_stmt3.close();
                            // The position advances only after an insert attempt, even when NOT
                            // EXISTS suppressed the row, so later searches of the same principal
                            // keep distinct positions.
                            l_lastPrincipalID = l_principalID;
                            l_valuePosition++;
                            }
                        }
                    l_rset2.close();
                    l_rset2 = null;
                    l_stmt2.close();

                    //remove the original XYF_PROPERTIES rows
                    String l_sql4 = "DELETE FROM XYF_PROPERTIES " +
                                    "WHERE PROPERTY_DEFINITION_ID = ?";
                    PreparedStatement l_stmt4 = getPreparedStatement(l_sql4);
                    l_stmt4.setInt(1, l_oldPropDefID);
                    l_stmt4.execute();
                    l_stmt4.close();
                    }
                finally
                    {
                    if (l_rset2 != null)
                        {
                        l_rset2.close();
                        l_rset2 = null;
                        }
                    if (l_stmt2 != null)
                        {
                        l_stmt2.close();
                        }
                    }
                // These are cleared only when the alias lookup threw before its own close. After a
                // normal pass they are already null.
                if (l_prinIdRset != null)
                    {
                    l_prinIdRset.close();
                    l_prinIdRset = null;
                    }
                if (l_prinIdStmt != null)
                    {
                    l_prinIdStmt.close();
                    l_prinIdStmt = null;
                    }
                } // end while outside loop
            // One commit on the global schema connection after all definitions are processed, so
            // the inserts into XY_PROPERTIES become durable together.
            getGlobalSchemaConnection().commit();
            }
        finally
            {
            if (l_rset != null)
                {
                l_rset.close();
                l_rset = null;
                }
            if (l_stmt != null)
                {
                l_stmt.close();
                }
            }
        }

    public void stepMoveLastSearch() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty(-4, "LastSearch",-1, "lastsearch", false );
        }

    public void stepMoveRecordEmailServer() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty(-4, "RecordsEmailServer", -1, "recordsEmailServer", false );
        }

    public void stepMoveRecordEmailPass() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty(-4, "RecordsEmailPassword", -1, "recordsEmailPassword", false );
        }

    public void stepMoveRecordEmailFolder() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty(-4, "RecordsEmailFolder", -1, "recordsEmailFolder", false );
        }

    public void stepMoveRecordEmailDelete() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty(-4, "RecordsEmailDelete", -1, "recordEmailDelete", false );
        }

    public void stepMoveUserSelectedColumn() throws SQLException, InstallModelException, NoValueException
        {
        moveProperty(-4, "UserSelectedColumns", -1, "userSelectedColumns", false );
        }


    /**
     * Protected, so only subclasses and code in this package create instances. The DocstoreInfo is
     * handed straight to the base upgrader.
     */
    protected CoreDocstoreSchema51Upgrader(DocstoreInfo p_dbInfo)
        {
        super(p_dbInfo);
        }


    // moves the values of the per-principal file properties named by the old prefix to the new principal property
    protected void moveProperty(int p_newNamespace, String p_newName, int p_oldNamespace, String p_oldNamePrefix, boolean p_isBookmarks )
                 throws SQLException, InstallModelException, NoValueException
        {
        // The same query is used twice: first with the exact new name to get the target definition
        // ID, then with the old prefix plus % to list every old per-principal definition. The
        // escape clause comes from getEscapeString, so an override can make the backslash escapes
        // effective for a particular database.
        String l_sql = "SELECT ID, PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS" +
                       " WHERE NAMESPACE_ID = ? AND PROPERTY_NAME LIKE ? " + getEscapeString();
        // Three alias candidates for one principal. The first row returned replaces the ID used
        // for the insert.
        String l_selectPrincipalID = "SELECT PRINCIPAL_ID FROM XY_PRINCIPAL_LOOKUP_ALIASES" +
                                     " " +
                                     "  WHERE PRINCIPAL_ID = ? " +
                                     " OR PRINCIPAL_ID = ? " +
                                     "  OR PRINCIPAL_ID = ?   ";
        int l_newPropertyDef = -1;
        ResultSet l_rset = null;
        PreparedStatement l_stmt = null;
        try
            {
            l_stmt = getGlobalSchemaPreparedStatement(l_sql);
            l_stmt.setInt(1, p_newNamespace);
            // The name is escaped and has no wildcard added, so this is an exact-name match. The
            // code assumes a row exists before reading column 1.
            l_stmt.setString(2, escapeStandardLikeString(p_newName));
            l_rset = l_stmt.executeQuery();
            l_rset.next();
            l_newPropertyDef = l_rset.getInt(1);
            l_rset.close();
            l_rset = null;
            l_stmt.setInt(1, p_oldNamespace);
            // Escaping matters here: a prefix such as report_property_name would otherwise let
            // each _ match any single character.
            l_stmt.setString(2, escapeStandardLikeString(p_oldNamePrefix) + "%");
            l_rset = l_stmt.executeQuery();
            while (l_rset.next())
                {
                int l_oldPropDefID = l_rset.getInt(1);
                String l_oldPropDef = l_rset.getString(2);

                PreparedStatement l_stmt2 = null;
                ResultSet l_rset2 = null;
                PreparedStatement l_stmt3 = null;
                PreparedStatement l_stmt4 = null;

                PreparedStatement l_prinIdStmt = null;
                ResultSet l_prinIdRset = null;
                try
                    {
                    // Unlike stepMoveBookmarkedSearches, every row of the old definition is read,
                    // and each keeps its own VALUE_POSITION.
                    String l_sql2 = "SELECT XP.VALUE_POSITION, XP.STRING_VALUE" +
                                    " FROM XYF_PROPERTIES XP " +
                                    "WHERE XP.PROPERTY_DEFINITION_ID = ?";
                    l_stmt2 = getPreparedStatement(l_sql2);
                    l_stmt2.setInt(1, l_oldPropDefID);
                    l_rset2 = l_stmt2.executeQuery();
                    while (l_rset2.next())
                        {
                        int l_valuePosition = l_rset2.getInt(1);
                        String l_value = l_rset2.getString(2);
                        // Rows with a NULL string value are skipped. They are still removed by the
                        // delete after the loop.
                        if (l_value != null)
                            {
                            // The principal is everything after the prefix. The definition
                            // lastsearchuser1 with the prefix lastsearch gives user1.
                            String l_principalID = l_oldPropDef.substring(p_oldNamePrefix.length());

                            // Checked again for every value row. Each call runs two parameter
                            // queries against XY_SERVER_GROUP_PARAMETERS.
                            if (isLDAPUserModel() && isUserUniqueDN())
                                l_principalID = l_principalID.toUpperCase();

                            // now we check the aliases
                            l_prinIdStmt = getGlobalSchemaPreparedStatement(l_selectPrincipalID);
                            getDatabaseInfo().setUTF8String(l_prinIdStmt, 1, l_principalID );
                            getDatabaseInfo().setUTF8String(l_prinIdStmt, 2, DEFAULT_USER_PID_SEGMENT + l_principalID );
                            getDatabaseInfo().setUTF8String(l_prinIdStmt, 3, LDAP_USER_PID_SEGMENT + l_principalID );

                            // When no alias row is found, the uppercased or raw suffix itself is
                            // used as the principal ID in the insert.
                            l_prinIdRset = l_prinIdStmt.executeQuery();
                            if (l_prinIdRset.next())
                                {
                                l_principalID = l_prinIdRset.getString(1);
                                }
                            l_prinIdRset.close();
                            l_prinIdRset = null;
                            l_prinIdStmt.close();
                            l_prinIdStmt = null;

                            // and we put this into a suitable format
                            String l_sql3 = "INSERT INTO XY_PROPERTIES" +
                                            " (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID" +
                                            ", VERSION_NUMBER, PROPERTY_DEFINITION_ID" +
                                            ", VALUE_POSITION, STRING_VALUE, " +
                                            "IS_DERIVED) SELECT 1" +
                                            ", INTERNAL_PRINCIPAL_ID, -1" +
                                            ", " + getIntBindInSelect() + ", " + getIntBindInSelect() + ", " + getStringBindInSelect(XY_PROPERTIES.STRING_VALUE ) + ",'N' " +
                                            " FROM XY_PRINCIPAL_LOOKUPS" +
                                            " WHERE PRINCIPAL_ID = ? " +
                                            "AND NOT EXISTS " +
                                            "(SELECT -1 FROM XY_PROPERTIES XP, " +
                                            "XY_PRINCIPAL_LOOKUPS XPL " +
                                            "WHERE XP.PROPERTY_OWNER_TYPE = 1 AND " +
                                            "XP.PROPERTY_OWNER_ID = XPL.INTERNAL_PRINCIPAL_ID" +
                                            " AND XP.VERSION_NUMBER = -1" +
                                            " AND XP.PROPERTY_DEFINITION_ID = ? " +
                                            "AND XP.VALUE_POSITION = ? " +
                                            "AND XPL.PRINCIPAL_ID = ?)";

                            // The statement is prepared once per value row. Its seven binds match
                            // those described for stepMoveBookmarkedSearches: definition,
                            // position, value, principal, then definition, position and principal
                            // again inside NOT EXISTS.
                            l_stmt3 = getGlobalSchemaPreparedStatement(l_sql3);
                            if (p_isBookmarks == true) // is bookmarks
                                {
                                // StringTokenizer with no delimiter argument splits on whitespace.
                                // "a b  c" gives three tokens, written at positions 0, 1 and 2,
                                // and the stored VALUE_POSITION is ignored.
                                StringTokenizer l_tokens = new StringTokenizer(l_value);
                                int l_tokenCount = l_tokens.countTokens();
                                for (int i = 0; i < l_tokenCount; i++)
                                    {
                                    String l_token = l_tokens.nextToken();
                                    l_stmt3.setInt(1, l_newPropertyDef);
                                    l_stmt3.setInt(2, i);
                                    l_stmt3.setString(3, l_token);
                                    l_stmt3.setString(4, l_principalID);
                                    l_stmt3.setInt(5, l_newPropertyDef);
                                    l_stmt3.setInt(6, i);
                                    l_stmt3.setString(7, l_principalID);
                                    l_stmt3.execute();
                                    }
                                }
                            else
                                {
                                // In plain mode the value is copied whole at its original
                                // position. NOT EXISTS makes a rerun skip positions that are
                                // already present for that principal and definition.
                                l_stmt3.setInt(1, l_newPropertyDef);
                                l_stmt3.setInt(2, l_valuePosition);
                                l_stmt3.setString(3, l_value);
                                l_stmt3.setString(4, l_principalID);
                                l_stmt3.setInt(5, l_newPropertyDef);
                                l_stmt3.setInt(6, l_valuePosition);
                                l_stmt3.setString(7, l_principalID);
                                l_stmt3.execute();
                                }
                            l_stmt3.close();
                            l_stmt3 = null;
                            }
                        }
                    l_rset2.close();
                    l_rset2 = null;
                    l_stmt2.close();
                    l_stmt2 = null;

                    // Runs after all value rows of this definition have been handled, so the old
                    // definition's rows are gone once it has been moved.
                    String l_sql4 = "DELETE FROM XYF_PROPERTIES " +
                                    "WHERE PROPERTY_DEFINITION_ID = ?";
                    l_stmt4 = getPreparedStatement(l_sql4);
                    l_stmt4.setInt(1, l_oldPropDefID);
                    l_stmt4.execute();
                    l_stmt4.close();
                    l_stmt4 = null;
                    }
                finally
                    {
                    // Each resource is nulled after its normal close, so this block only closes
                    // what an exception left open.
                    if (l_rset2 != null)
                        {
                        l_rset2.close();
                        l_rset2 = null;
                        }
                    if (l_stmt2 != null)
                        {
                        l_stmt2.close();
                        l_stmt2 = null;
                        }
                    if (l_stmt3 != null)
                        {
                        l_stmt3.close();
                        l_stmt3 = null;
                        }
                    if (l_stmt4 != null)
                        {
                        l_stmt4.close();
                        l_stmt4 = null;
                        }
                    if (l_prinIdRset != null)
                        {
                        l_prinIdRset.close();
                        l_prinIdRset = null;
                        }
                    if (l_prinIdStmt != null)
                        {
                        l_prinIdStmt.close();
                        l_prinIdStmt = null;
                        }
                    }
                } // end outside while loop
            // Committed once on the global schema connection after every old definition has been
            // processed.
            getGlobalSchemaConnection().commit();
            }
        finally
            {
            if (l_rset != null)
                {
                l_rset.close();
                l_rset = null;
                }
            if (l_stmt != null)
                {
                l_stmt.close();
                l_stmt = null;
                }
            }
        }

    // helper methods

    protected String getIntBindInSelect()
        {
        // Placeholder for an integer bind inside the SELECT list of the INSERT ... SELECT
        // statements. Overriding classes may wrap it the same way as the string bind.
        return "?";
        }

    // overriding classes may wrap the bind to suit the column's type
    protected String getStringBindInSelect(Column p_col) throws NoValueException
        {
        // The column argument lets an override choose a wrapping per column. Here it is ignored.
        return "?";
        }

    protected String getEscapeString()
        {
        // Appended after each LIKE pattern. The default adds no ESCAPE clause, so the backslashes
        // written by escapeStandardLikeString then depend on the database's own default escape
        // handling.
        return "";
        }

    /**
     * Puts a backslash before each LIKE wildcard and before each backslash, so the string matches
     * only literally. For example, a_b% becomes a\_b\% and a\b becomes a\\b. Callers add their own
     * trailing % when they want a prefix match.
     */
    protected static String escapeStandardLikeString(String p_string)
        {
        char[] l_chars = p_string.toCharArray();
        StringBuffer l_return = new StringBuffer();


        for (int i = 0; i < l_chars.length; i++)
            {
            if (l_chars[i] == '%')
                {
                l_return.append("\\%");
                }
            else if (l_chars[i] == '_')
                {
                l_return.append("\\_");
                }
            else if (l_chars[i] == '\\')
                {
                l_return.append("\\\\");
                }
            else
                {
                l_return.append(l_chars[i]);
                }
            }

        return l_return.toString();
        }


    /**
     * Turns pairs of hex digits into bytes: the first digit of each pair becomes the high four
     * bits. For 4A: 4 shifted left by 4 is 64, OR 10 gives 74. An odd-length string loses its last
     * digit, because the buffer length is length / 2.
     */
    private static byte[] hexToBytes(String p_hexString) throws Exception
        {
        byte[] l_buf = new byte[p_hexString.length() / 2];
        char[] l_chars = new char[p_hexString.length()];

        p_hexString.getChars(0, p_hexString.length(), l_chars, 0);

        for (int i = 0; i < l_buf.length; i++)
            {
            int l_byte = toInt(l_chars[(i * 2)]);

            l_byte <<= 4;
            l_byte |= toInt(l_chars[(i * 2) + 1]);
            // The cast keeps the low eight bits, so values 128 to 255 come out as negative bytes.
            // The UTF-8 decoding in stepMoveBookmarkedSearches reads them correctly.
            l_buf[i] = (byte) l_byte;
            }

        return l_buf;
        }

    /**
     * Maps a hex digit to 0–15 by character code. Codes 48–57 are '0'–'9', and subtracting 48
     * gives 0–9. Codes 65–70 are 'A'–'F', and subtracting 55 gives 10–15. Codes 97–102 are
     * 'a'–'f', and subtracting 87 gives 10–15. Any other character throws, which aborts the
     * calling step.
     */
    private static int toInt(char p_hexChar) throws Exception
        {
        int l_int = (int) p_hexChar;

        if (l_int > 47 && l_int < 58)
            l_int -= 48;
        else if (l_int > 64 && l_int < 71)
            l_int -= 55;
        else if (l_int > 96 && l_int < 103)
            l_int -= 87;
        else
            throw new Exception("Hex:757 Invalid Hex Digit (" + p_hexChar + ")");
        return l_int;
        }


    protected boolean isUserUniqueDN() throws SQLException, InstallModelException, NoValueException
        {
        // True only when the server group parameters hold this exact name and the exact value dn.
        return isExpectedParameter( "Bridelin.Ldap.UserUniqueIDAttributeName", "dn");
        }

    protected boolean isLDAPUserModel() throws SQLException, InstallModelException, NoValueException
        {
        // True only when the user lifecycle class parameter names exactly the directory-service
        // principal manager class.
        return isExpectedParameter( "Bridelin.Security.UserLifecycleClass", "com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager");
        }

    /**
     * Checks for an exact name and value pair in XY_SERVER_GROUP_PARAMETERS on the global schema
     * connection. The comparison is plain string equality in SQL, so a value that differs in case
     * or has extra whitespace does not match.
     */
    protected boolean isExpectedParameter( String p_param, String p_expected ) throws SQLException, InstallModelException, NoValueException
        {
        PreparedStatement l_stmt = null;
        ResultSet l_set = null;

        try
            {
            l_stmt = getGlobalSchemaPreparedStatement(
            "SELECT 1 FROM XY_SERVER_GROUP_PARAMETERS" +
            " WHERE PARAMETER_NAME = ? AND " +
            "PARAMETER_VALUE = ?");

            l_stmt.setString( 1, p_param );
            l_stmt.setString( 2, p_expected );
            l_set = l_stmt.executeQuery();
            // The result is true as soon as one matching row exists, however many there are. The
            // finally block still closes the result set and the statement after the return value
            // has been computed.
            return l_set.next();
            }
        finally
            {
            if( l_set != null )
                {
                l_set.close();
                }

            if( l_stmt != null )
                {
                l_stmt.close();
                }
            }
        }

    }
