package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.Xml;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.DocstoreInfoInternal;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.CreateIndexUpgradeStep;
import com.bridelin.installer.engine.CreateTableUpgradeStep;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.engine.DocstoreUpgrade;
import com.bridelin.installer.engine.NullUpgradeStep;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.tables.XYF_BANDWIDTH_USAGE;
import com.bridelin.storageServer.tables.XYF_DELETE_HISTORY;
import com.bridelin.storageServer.tables.XYF_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XYF_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_PROPERTY_NAMESPACES;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

/**
 * Upgrades a docstore database from schema 4.1 to 4.2. Old tables are renamed with the V410_
 * prefix, recreated with the 4.2 schema and refilled from the renamed copies. Long-running steps
 * record progress in RESTART_TABLE so that a rerun skips work that is already done.
 */
public class DocstoreUpgradeFrom41To42 extends DocstoreUpgrade{

    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DocstoreUpgradeFrom41To42.java,v 51.6 2006/11/13 20:19:40 builder Exp $");
    }

    /**
     * Holds the markers written by setStep and read by isStep. Without them, a rerun of the
     * batched steps would insert rows twice.
     */
    static final protected String RESTART_TABLE = "V410_UPGRADE_RESTART";
    /**
     * Prefix given to the renamed 4.1 tables and indexes. The SQL strings below also spell out
     * "V410_" directly, so changing this value alone would leave those statements pointing at the
     * old names.
     */
    static final protected String VERSION_PREFIX = "V410_";
    /**
     * Number of sequence values reserved in one round of the bandwidth move. It is also the
     * largest number of roots handled before each commit.
     */
    static final protected int MOVE_SIZE = 2000;
    /**
     * Width of the FILE_ID window used for each batch of the property move. It is also the LIMIT
     * on property names fetched per query when property definitions are built.
     */
    static final protected int PROPERTY_MOVE_SIZE = 10000;

    /**
     *  Constructor.
     *
     *  @param p_announcer     The ProgressAnnouncer object used to announce progress in
     *          the upgrade process.
    **/
    DocstoreUpgradeFrom41To42(ProgressAnnouncer p_announcer)
    {
        super(p_announcer);
    }

    /**
     *  List the steps of this upgrade.
     *
     *  @return the upgrade steps, in the order they are run
    **/
    public UpgradeStep[] getUpgradeSteps(){

        // Order matters within each step number. A table is renamed before it is recreated under
        // the same name, and it is recreated before it is repopulated from the renamed copy. The
        // helper index and V410_PROP_TEMP must exist before stepPropertyMovePropDefs runs, and
        // that step must finish before stepPropertyMoveContent joins against V410_PROP_TEMP. The
        // last string of each entry is its progress id.
        UpgradeStep[] l_steps = new UpgradeStep[]{

            /* #0 -- none */

            new NullUpgradeStep (0),

            /* #1 -- none */

            new NullUpgradeStep (1),

            /* #2 -- none */

            new NullUpgradeStep (2),

            /* #3 - UTF8 data upgrade (does nothing) */

            new UpgradeStep(3, "stepUpgradeUTF8Data", "UPGRADE_UTF8_DATA", "D4.2.3_0"),

            /* #4 -- none */

            new NullUpgradeStep(4),


            /* #5 -- none */

            new NullUpgradeStep(5),

            /* #6 -- rename, recreate and repopulate XYF_BANDWIDTH_USAGE */

            new UpgradeStep (6, "stepRenameBandwidthTable", "RENAME_TABLE_STEP", "XYF_BANDWIDTH_USAGE", "D4.2.6_0"),
            new UpgradeStep (6, "stepRecreateBandwidthTable", "RECREATE_TABLE_STEP", "XYF_BANDWIDTH_USAGE", "D4.2.6_1"),
            new UpgradeStep (6, "stepRepopulateBandwidthTable", "REPOPULATE_TABLE_STEP", "XYF_BANDWIDTH_USAGE", "D4.2.6_2"),

            /* #7 -- repopulate XYF_BANDWIDTH_USAGE with root bandwidth quotas
             */

            new UpgradeStep (7, "stepAddRootDirectoryToBandwidthTable", "PROCESS_TABLE", "XYF_BANDWIDTH_USAGE", "D4.2.7_0"),


            /* #8 -- none */

            new NullUpgradeStep(8),

            /* #9 -- create indices for XYF_BANDWIDTH_USAGE */

            new UpgradeStep (9, "stepRenameBandwidthUsageIndex1", "RENAME_INDEX", new String[] {"XYF_BANDWIDTH_USAGE", "XYF_BNDWDTH_USG_U1"}, "G4.2.9_0"),
            new UpgradeStep (9, "stepAddBandwidthUsageIndex1", "CREATE_INDEX", new String[] {"XYF_BANDWIDTH_USAGE", "XYF_BNDWDTH_USG_U1"}, "G4.2.9_1"),
            new UpgradeStep (9, "stepAddBandwidthUsageIndex2", "CREATE_INDEX", new String[] {"XYF_BANDWIDTH_USAGE", "XYF_BNDWDTH_USG_U2"}, "G4.2.9_2"),

            /* #10 -- Move XYF_NAMESPACES namespaces to XY_NAMESPACES */

            new UpgradeStep (10, "stepRenameNamespaceTable", "RENAME_TABLE_STEP", "XYF_NAMESPACES", "D4.2.10_0"),
            new UpgradeStep (10, "stepNamespaceMoveContent", "PROCESS_TABLE", "XYF_NAMESPACES", "D4.2.10_1"),

            /* #11 -- none */

            new NullUpgradeStep(11),

            /* #12 -- Move the old properties to XYF_FILE_PROPERTIES / XY_PROPERTY_DEFINITIONS.
                      recreate:
                         XYF_FILE_PROPERTIES
                         XYF_PROPERTY_NAMESPACES
             */
            //
            // The process is as follows:
            // 1. rename the tables and indexes
            // 2. recreate the tables with the new schema
            //
            // 3. add a helper index on the old property table and a temp table (with index)
            //    specifically for the upgrade, then
            //    stepPropertyMovePropDefs builds XY_PROPERTY_DEFINITIONS and populates the temp table
            //        in the docstore database with the definition ids.
            //    stepPropertyMoveContent uses it to grab the proper ID when it builds the
            //        XYF_FILE_PROPERTIES and XYF_PROPERTY_NAMESPACES tables.
            //

            // 1.
            new UpgradeStep (12, "stepRenamePropertyTable", "RENAME_TABLE_STEP", "XYF_FILE_PROPERTIES", "D4.2.12_0"),
            new UpgradeStep (12, "stepRenamePropertyIndex", "RENAME_INDEX", new String[] {"XYF_FILE_PROPERTIES", "XYF_FILE_PROPS_U1"}, "D4.2.12_1"),
            new UpgradeStep (12, "stepRenamePropertyNamespaceTable", "RENAME_TABLE_STEP", "XYF_PROPERTY_NAMESPACES", "D4.2.12_2"),
            new UpgradeStep (12, "stepRenamePropertyNamespaceIndex", "RENAME_INDEX", new String[] {"XYF_PROPERTY_NAMESPACES", "XYF_PROP_NSPACE_U1"}, "D4.2.12_3"),

            // 2.
            new UpgradeStep (12, "stepRecreatePropertyTable", "RECREATE_TABLE_STEP", "XYF_FILE_PROPERTIES", "D4.2.12_4"),
            new UpgradeStep (12, "stepRecreatePropertyIndex", "CREATE_INDEX", new String[] {"XYF_FILE_PROPERTIES", "XYF_FILE_PROPS_U1"}, "D4.2.12_5"),

            new UpgradeStep (12, "stepRecreatePropertyNamespaceTable", "RECREATE_TABLE_STEP", "XYF_FILE_PROPERTY_NAMESPACES", "D4.2.12_6"),
            new UpgradeStep (12, "stepRecreatePropertyNamespaceIndex", "CREATE_INDEX", new String[] {"XYF_PROPERTY_NAMESPACES", "XYF_PROP_NSPACE_U1"}, "D4.2.12_7"),

            // 3.
            new UpgradeStep (12, "stepCreateHelperIndexOnOldPropertyTable", "CREATE_INDEX", new String[] {"410_XYF_FILE_PROPERTIES", VERSION_PREFIX + "XFP_HELPER_U1"}, "D4.2.12_7.1"),

                new UpgradeStep(12, "stepCreatePropTempTable", "CREATE_TABLE_STEP", VERSION_PREFIX + "PROP_TEMP", "D4.2.12_8"),
                new UpgradeStep(12, "stepCreateHelperIndexPropTempTable", "CREATE_INDEX", new String[] {VERSION_PREFIX + "PROP_TEMP", VERSION_PREFIX + "PROP_TEMP_U1"}, "D4.2.12_7.9"),
                new UpgradeStep (12, "stepPropertyMovePropDefs", "REPOPULATE_TABLE_STEP", "XY_PROPERTY_DEFINITIONS", "D4.2.12_10"),
            new UpgradeStep (12, "stepPropertyMoveContent", "REPOPULATE_TABLE_STEP", "XYF_FILE_PROPERTIES", "D4.2.12_11"),


            // (end  #12)

            /* #13 -- none */
            new NullUpgradeStep(13),

            /* #14 -- none */

            new NullUpgradeStep(14),

            /* #15 -- none */

            new NullUpgradeStep(15),

            /* #16 -- none */

            new NullUpgradeStep(16),

            /* #17 -- none */

            new NullUpgradeStep(17),

            /* #18 -- create an indexed properties table/create index table */
            new UpgradeStep (18, "stepCreatePropIndxTable", "CREATE_TABLE_STEP", "XYF_FILE_INDEXED_PROPS", "D4.2.18_0"),
            new UpgradeStep (18, "stepCreatePropIndxIndx", "CREATE_INDEX", new String[] {"XYF_FILE_INDEXED_PROPS", "XYF_F_IDX_PROPS_U1"}, "D4.2.18_1"),

            /* #19 -- none */
            new NullUpgradeStep(19),

            /* #20 -- none */
            new NullUpgradeStep(20),

            /* #21 -- none */
            new NullUpgradeStep(21),

            /* #22 -- none */

            new NullUpgradeStep(22),

            /* #23 -- none */

            new NullUpgradeStep(23),

            /* #24 -- none */

            new NullUpgradeStep(24),

            /* #25 -- drop the property index and recreate it. */

            new UpgradeStep (25, "stepDropPropIndex", "DROP_INDEX", "XYF_FILE_PROPERTIES", "D4.2.25_0"),
            new UpgradeStep (25, "stepRecreatePropertyIndex", "CREATE_INDEX", new String[] {"XYF_FILE_PROPERTIES", "XYF_FILE_PROPS_U1"}, "D4.2.25_1"),

            /*
                 #26 -- recreate the XYF_FILE_INDEXED_PROPS table:
                        rename the old table and index first, create the new ones
                        and repopulate from the old table.
            */
            new UpgradeStep (26, "stepRenameXYF_FILE_INDEXED_PROPS", "RENAME_TABLE_STEP", "XYF_FILE_INDEXED_PROPS", "G4.2.26_0"),
            new UpgradeStep (26, "stepRenameXYF_FIPIndex1", "RENAME_INDEX_STEP", "XYF_F_IDX_PROPS_U1", "G4.2.26_1"),
            new CreateTableUpgradeStep (26, XYF_FILE_INDEXED_PROPS.getInstance(), "G4.2.26_2"),
            new CreateIndexUpgradeStep(26, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1, "G4.2.26_3"),
            new UpgradeStep (26, "stepRepopulateXYF_FIPTable", "PROCESS_TABLE", "XYF_FILE_INDEXED_PROPS", "G4.2.26_26"),

              /* #27 -- add the SHORT_STRING_VALUE column to XYF_FILE_PROPERTIES
            */

            new UpgradeStep (27, "stepAddShortString", "PROCESS_TABLE", "XYF_FILE_PROPERTIES", "D4.2.27_1"),


            /*
                #28 -- none
            */
            new NullUpgradeStep(28),

            /* #29 -- DELETE_HISTORY index removed.
            */
            new UpgradeStep (29, "stepDropDeleteHistoryIndex", "DROP_INDEX", "XYF_DELETE_HISTORY", "D4.2.29_0"),
            /* and created again with the current definition. */
            new CreateIndexUpgradeStep(29, XYF_DELETE_HISTORY.getInstance(), XYF_DELETE_HISTORY.XYF_DELETE_HIST_N2, "D4.2.29_1"),

            /*
                #30 -- none
             */
            new NullUpgradeStep(30),

            /*
                 #31 -- recreate the XYF_FILE_INDEXED_PROPS table again:
                        rename the old table and index first, create the new ones
                        and repopulate from the old table.
            */
            new UpgradeStep (31, "stepRenameXYF_FILE_INDEXED_PROPS2", "RENAME_TABLE_STEP", "XYF_FILE_INDEXED_PROPS", "G4.2.31_0"),
            new UpgradeStep (31, "stepRenameXYF_FIPIndex12", "RENAME_INDEX_STEP", "XYF_F_IDX_PROPS_U1", "G4.2.31_1"),
            new CreateTableUpgradeStep (31, XYF_FILE_INDEXED_PROPS.getInstance(), "G4.2.31_2"),
            new CreateIndexUpgradeStep(31, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1, "G4.2.31_3"),
            new UpgradeStep (31, "stepRepopulateXYF_FIPTable2", "PROCESS_TABLE", "XYF_FILE_INDEXED_PROPS", "G4.2.31_4"),

            /*
                #32 - none
             */
            new NullUpgradeStep(32),

            /* #33 -- drop the old value index and replace with a new set.
             *
             *        Finish off upgrade task with a little unicode cleanup
             *
             */
            new UpgradeStep (33, "stepDropPropValueIndex", "DROP_INDEX", "XYF_FILE_PROPERTIES", "D4.2.33_0"),
            new CreateIndexUpgradeStep(33, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_N1, "D4.2.33_1"),
            new CreateIndexUpgradeStep(33, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_N2, "D4.2.33_2"),
            new CreateIndexUpgradeStep(33, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_N3, "D4.2.33_3"),
            new UpgradeStep(33, "stepUnescapeEncodedPropertyNames", "UNESCAPE_ESCAPED_PROPERTY_NAMES", "D4.2.33_4"),

            /*
                 #34 -- none
            */
            new NullUpgradeStep(34)

            // end of upgrade table
        };

        return l_steps;
    }

    public String getRestartTableName()
    {
        return RESTART_TABLE;
    }

    public int getUpgradeMajorVersion()
    {
        return 4;
    }

    public int getUpgradeMinorVersion()
    {
        return 2;
    }

    public void stepRenameBandwidthTable(UpgradeContext p_context) throws Exception
    {
        stepRenameTable(p_context, XYF_BANDWIDTH_USAGE.getInstance(), VERSION_PREFIX, "RENAME_BANDWIDTH");
    }

    public void stepRecreateBandwidthTable(UpgradeContext p_context) throws Exception
    {
        stepRecreateTable(p_context, XYF_BANDWIDTH_USAGE.getInstance(), 4, 2, 6);
    }

    /**
     * Moves bandwidth rows root by root. A root counts as moved once its BANDWIDTH_QUOTA in
     * XY_ROOT_DIRECTORIES is set to -99, and getUnmovedRootBandwidths skips those roots. The outer
     * loop therefore ends only when no unmoved roots remain, and a rerun after a failure picks up
     * where it stopped.
     */
    public void stepRepopulateBandwidthTable(UpgradeContext p_context) throws SQLException, NoValueException
    {
      int l_firstSequenceNum;
      int l_noofSequenceNums = DocstoreUpgradeFrom41To42.MOVE_SIZE;

      // Each pass reserves MOVE_SIZE sequence values, handles at most that many roots, then
      // commits. Sequence values left over when a pass runs out of roots are not used.
      while (true)
      {
        // get some sequence numbers (so that another app-server does not
        // decide to do the same sequence numbers in the XYF bandwidth usage
        // table. Sequence numbers will be used as a UID.

        l_firstSequenceNum = getNextSequenceValues(p_context, "xyf_bandwidth_usage", l_noofSequenceNums);

        // gather a list of Root directories and their bandwidth quotas that are in this
        // docstore

        String l_docstoreID = ((DocstoreInfoInternal)p_context.getDatabaseInfo()).getDocstoreId().getValue();
        ResultSet l_rootsAndBandwidths = getUnmovedRootBandwidths(p_context, l_docstoreID);

        // stop once every root has been moved

        if (l_rootsAndBandwidths.next() == false)
          break;

        Connection l_conn = p_context.getPrimaryDbConnection();
        Connection l_bridelinConn = p_context.getBridelinDbConnection();

        // copy the usage rows of a root into the new table
        String l_insertSql =
                "INSERT INTO XYF_BANDWIDTH_USAGE "
                + "( DIRECTORY, DIRECTORY_VIRTUAL_SERVER, PERIOD_START, BYTES_THIS_PERIOD, TOTAL_START, BYTES_TOTAL, BANDWIDTH_QUOTA, BANDWIDTH_ID ) "
                + " SELECT ?, ?, "
                + " PERIOD_START, BYTES_THIS_PERIOD, TOTAL_START, BYTES_TOTAL, ?, ? "
                + " FROM V410_XYF_BANDWIDTH_USAGE WHERE ROOT_DIRECTORY = ? AND ROOT_DIRECTORY_VIRTUAL_SERVER = ?";

        PreparedStatement l_stmt1 = p_context.getPreparedStatement(l_conn, l_insertSql);

        String l_doneSql =
                "UPDATE XY_ROOT_DIRECTORIES "
                + " SET BANDWIDTH_QUOTA = -99 "
                + " WHERE ROOT_DIRECTORY_NAME = ? AND  "
                + "ROOT_DIRECTORY_VIRTUAL_SERVER = ?";

        PreparedStatement l_stmt2 = p_context.getPreparedStatement(l_bridelinConn, l_doneSql);

        // The first row was already fetched by the emptiness check above. The next() call at the
        // bottom of this loop advances to each following row.
        for (int i=0; i<l_noofSequenceNums; i++)
        {
          long l_quota = l_rootsAndBandwidths.getLong(1);
          String l_rootDir = l_rootsAndBandwidths.getString(2);
          int l_virtualServer = l_rootsAndBandwidths.getInt(3);

          // Roots with a negative quota get no row in the new table. They are still marked as
          // moved below, so they are not selected again.
          if (l_quota >= 0)
          {
            // create a bandwidth ID and set up the prepared statement

            BigDecimal l_id = getNextBandwidthID(1, l_firstSequenceNum + i);

            // Parameters 1 to 4 are the values inserted. Parameters 5 and 6 select the old usage
            // rows of the same root, so the root name and server are bound twice.
            setUTF8String(l_stmt1, 1, l_rootDir);
            l_stmt1.setInt(2, l_virtualServer);
            l_stmt1.setLong(3, l_quota);
            l_stmt1.setBigDecimal(4, l_id);
            setUTF8String(l_stmt1, 5, l_rootDir);
            l_stmt1.setInt(6, l_virtualServer);
            l_stmt1.execute();
          }

          // update the root directory to state that it has been moved.

          setUTF8String(l_stmt2, 1, l_rootDir);
          l_stmt2.setInt(2, l_virtualServer);
          l_stmt2.execute();

          if (l_rootsAndBandwidths.next() == false)
            break;
        }

        // Both connections are committed after every pass, so each pass is kept even if a later
        // pass fails. The -99 markers and the copied rows are committed separately, one per
        // connection; the copied rows first, so no root is marked moved without its rows.
        l_conn.commit();
        l_bridelinConn.commit();
        p_context.closePreparedStatements();
      }
    }

    public void stepAddRootDirectoryToBandwidthTable(UpgradeContext p_context) throws SQLException, NoValueException
    {
        DatabaseInfoImpl l_info = (DatabaseInfoImpl) p_context.getDatabaseInfo();

        DocstoreInstaller l_inst = (DocstoreInstaller) l_info.getInstaller();

        // The SQL comes from the installer's map of row inserts under the key
        // "XYF_BANDWIDTH_USAGE_1". It runs without bound parameters and is committed on the
        // primary connection.
        String l_sql = (String) l_inst.getInsertFilesRows().get("XYF_BANDWIDTH_USAGE_1");

        Connection l_conn = p_context.getPrimaryDbConnection();

        PreparedStatement l_stmt = p_context.getPreparedStatement(l_conn, l_sql);

        l_stmt.execute();

        l_conn.commit();
    }

    public void stepUpgradeUTF8Data(UpgradeContext p_context) throws Exception
    {
        // Do nothing
    }

    public void stepAddBandwidthUsageIndex1(UpgradeContext p_context) throws SQLException, NoValueException
    {
        stepRecreateIndex(p_context, XYF_BANDWIDTH_USAGE.getInstance(), XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U1, 4, 2, 9);
    }

    public void stepAddBandwidthUsageIndex2(UpgradeContext p_context) throws SQLException, NoValueException
    {
        stepRecreateIndex(p_context, XYF_BANDWIDTH_USAGE.getInstance(), XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U2, 4, 2, 9);
    }

    public void stepRenameBandwidthUsageIndex1(UpgradeContext p_context) throws SQLException
    {
        stepRenameIndex(p_context, XYF_BANDWIDTH_USAGE.getInstance(), XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U1, VERSION_PREFIX);
    }

    public void stepRenameNamespaceTable(UpgradeContext p_context) throws Exception
    {
        String l_tableName = "XYF_NAMESPACES";
        p_context.getStatement().execute("ALTER TABLE " + l_tableName + " RENAME TO " + InstallerUtil.truncateTableName(l_tableName, VERSION_PREFIX));
    }

    /**
     * this takes the records from XYF_NAMESPACES, but checks for duplicates
     * before putting them into XY_NAMESPACES. In the case that there are duplicates,
     * change the ID of the namespace in the XYF_FILE_PROPERTIES and
     * XYF_PROPERTY_NAMESPACES tables, so the properties aren't orphaned.
     * The old namespace table is emptied at the end of this method
     */
    public void stepNamespaceMoveContent(UpgradeContext p_context) throws Exception
    {
        String l_sql = "SELECT NAMESPACE_ID, NAMESPACE_NAME FROM V410_XYF_NAMESPACES";
        Connection l_docStoreConn = p_context.getPrimaryDbConnection();
        PreparedStatement l_stmt = p_context.getPreparedStatement(l_docStoreConn, l_sql);
        ResultSet l_moveMe = l_stmt.executeQuery();

        Connection l_bridelinConn = p_context.getBridelinDbConnection();

        String l_check = "SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = ?";
        PreparedStatement l_checkStmt = p_context.getPreparedStatement(l_bridelinConn, l_check);

        String l_update1 = "UPDATE XYF_FILE_PROPERTIES SET PROPERTY_NAMESPACE_ID = ? WHERE PROPERTY_NAMESPACE_ID = ?";
        String l_update2 = "UPDATE XYF_PROPERTY_NAMESPACES SET PROPERTY_NAMESPACE_ID = ? WHERE PROPERTY_NAMESPACE_ID = ?";
        String l_update3 = "UPDATE XYF_PROPERTY_NAMESPACES SET NAMESPACE_ID = ? WHERE NAMESPACE_ID = ?";
        PreparedStatement l_updateStmt1 = p_context.getPreparedStatement(l_docStoreConn, l_update1);
        PreparedStatement l_updateStmt2 = p_context.getPreparedStatement(l_docStoreConn, l_update2);
        PreparedStatement l_updateStmt3 = p_context.getPreparedStatement(l_docStoreConn, l_update3);

        String l_insert = "INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (?, ?)";
        PreparedStatement l_insertStmt = p_context.getPreparedStatement(l_bridelinConn, l_insert);

        while (l_moveMe.next() == true)
        {
            int l_id = l_moveMe.getInt(1);
            String l_name = l_moveMe.getString(2);

            // does it already exist?
            setUTF8String(l_checkStmt, 1, l_name);
            ResultSet l_checkRS = l_checkStmt.executeQuery();

            // The name already exists in XY_NAMESPACES under another id. References in the
            // docstore property tables are remapped to that id, and no second namespace row is
            // created.
            if (l_checkRS.next() == true)
            {
                // uh-oh, yes, it already exists, so change the reference in the Property tables
                int l_dupID = l_checkRS.getInt(1);

                l_updateStmt1.setInt(1, l_dupID);
                l_updateStmt1.setInt(2, l_id);
                l_updateStmt1.execute();

                l_updateStmt2.setInt(1, l_dupID);
                l_updateStmt2.setInt(2, l_id);
                l_updateStmt2.execute();

                l_updateStmt3.setInt(1, l_dupID);
                l_updateStmt3.setInt(2, l_id);
                l_updateStmt3.execute();
            }
            else
            {
                // no, no duplicate, so insert into the new table
                l_insertStmt.setInt(1, l_id);
                setUTF8String(l_insertStmt, 2, l_name);
                l_insertStmt.execute();
            }
        }

        l_sql = "DELETE FROM V410_XYF_NAMESPACES";
        l_stmt = p_context.getPreparedStatement(l_docStoreConn, l_sql);
        l_stmt.execute();

        // The Bridelin connection is committed before the docstore connection, matching the order
        // used in the other steps.
        l_bridelinConn.commit();
        l_docStoreConn.commit();
    }

    public void stepRenamePropertyTable(UpgradeContext p_context) throws Exception
    {
        stepRenameTable(p_context, XYF_FILE_PROPERTIES.getInstance(), VERSION_PREFIX, "RENAME_PROPERTY_TABLE");
    }

    public void stepRenamePropertyIndex(UpgradeContext p_context) throws Exception
    {
        stepRenameIndex(p_context, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_U1, VERSION_PREFIX);
    }
    
    /**
     * create an index on the V410 table that should help us fetch
     * PROPERTY_NAMESPACE_ID and PROPERTY_NAME faster later on in the upgrade.
     */
    public void stepCreateHelperIndexOnOldPropertyTable(UpgradeContext p_context) throws Exception
    {
        // Covers the namespace-and-name lookups that later steps run against the old property
        // table.
        String l_createIndexSql =
                       "CREATE INDEX " + VERSION_PREFIX + "XFP_HELPER_U1"
                       + " ON " + InstallerUtil.truncateTableName("XYF_FILE_PROPERTIES", VERSION_PREFIX)
                       + " (PROPERTY_NAMESPACE_ID, PROPERTY_NAME) ";
        p_context.getStatement().execute(l_createIndexSql);
    }

    public void stepRenamePropertyNamespaceTable(UpgradeContext p_context) throws Exception
    {
        stepRenameTable(p_context, XYF_PROPERTY_NAMESPACES.getInstance(), VERSION_PREFIX, "RENAME_PROPERTY_NS");
    }

    public void stepRenamePropertyNamespaceIndex(UpgradeContext p_context) throws Exception
    {
        stepRenameIndex(p_context, XYF_PROPERTY_NAMESPACES.getInstance(), XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1, VERSION_PREFIX);
    }

    public void stepRecreatePropertyTable(UpgradeContext p_context) throws Exception
    {
        stepRecreateTable(p_context, XYF_FILE_PROPERTIES.getInstance(), 4, 2, 12);
    }

    public void stepRecreatePropertyIndex(UpgradeContext p_context) throws Exception
    {
        stepRecreateIndex(p_context, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_U1, 4, 2, 12);
    }

    public void stepRecreatePropertyNamespaceTable(UpgradeContext p_context) throws Exception
    {
        stepRecreateTable(p_context, XYF_PROPERTY_NAMESPACES.getInstance(), 4, 2, 12);
    }

    public void stepRecreatePropertyNamespaceIndex(UpgradeContext p_context) throws Exception
    {
        stepRecreateIndex(p_context, XYF_PROPERTY_NAMESPACES.getInstance(), XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1,
                          4, 2, 12);
    }

    /**
     * The columns are named to match the joins in stepPropertyMoveContent, where this table has
     * the alias XPT.
     */
    public void stepCreatePropTempTable(UpgradeContext p_context) throws Exception
    {
        Statement l_stmt = p_context.getStatement();

        // NB: XPT is the alias used for this table later on
        l_stmt.execute("CREATE TABLE " + VERSION_PREFIX + "PROP_TEMP (NAMESPACE_ID INTEGER, " +
                       " PROPERTY_NAME TEXT, " +
                       " PROP_DEF_ID INTEGER)" );
    }
    
    /*
     * entire point of this is to make lookups on namespace and property name
     * easier
     */
    public void stepCreateHelperIndexPropTempTable(UpgradeContext p_context) throws Exception
    {
        // Covers the MAX lookup and the joins on namespace and name in the property steps.
        String l_createIndexSql =
                       "CREATE INDEX " + VERSION_PREFIX + "PROP_TEMP_U1"
                       + " ON " + VERSION_PREFIX + "PROP_TEMP "
                       + " (NAMESPACE_ID, PROPERTY_NAME) ";
        p_context.getStatement().execute(l_createIndexSql);
    }

    /**
     *  Create the XY_PROPERTY_DEFINITIONS rows for the distinct property names
     *  of the old property table and record their ids in the V410_PROP_TEMP table.
     *  Each namespace is done individually, in batches of property names.
     *
     *  @param p_context the upgrade context
     */
    public void stepPropertyMovePropDefs(UpgradeContext p_context) throws Exception
    {

        // Remember, helper index exists on the V410 property table
        String l_sql1 =  "SELECT DISTINCT(PROPERTY_NAMESPACE_ID) "
                       + "FROM " + VERSION_PREFIX + "XYF_FILE_PROPERTIES "
                       + "ORDER BY PROPERTY_NAMESPACE_ID";
        Connection l_docStoreConn = p_context.getPrimaryDbConnection();
        Connection l_bridelinConn = p_context.getBridelinDbConnection();

        PreparedStatement l_stmt1 = p_context.getPreparedStatement(l_docStoreConn, l_sql1);
        ResultSet l_rset1 = l_stmt1.executeQuery();

        // All namespace ids are read before any work begins. The result set is then closed, and no
        // cursor stays open across the commits made per page.
        Vector l_namespaceIDs = new Vector();

        while (l_rset1.next())
        {
            int l_namespaceID = l_rset1.getInt(1);
            l_namespaceIDs.addElement(new Integer(l_namespaceID));
        }

        l_rset1.close();
        l_stmt1.close();

        Iterator l_i = l_namespaceIDs.iterator();

        while (l_i.hasNext())
        {
            int l_namespaceID = ((Integer) l_i.next()).intValue();
            String l_stepID = "NamespaceID-" + l_namespaceID;

            // A namespace already marked done is skipped. The marker is still written again below,
            // after the if.
            if (!isStep(getRestartTableName(), l_stepID, p_context.getPrimaryDbConnection()))
            {
                String l_max = "SELECT MAX(PROPERTY_NAME) FROM " + VERSION_PREFIX + "PROP_TEMP WHERE NAMESPACE_ID = ?";
                l_stmt1 = p_context.getPreparedStatement(l_docStoreConn, l_max);
                l_stmt1.setInt(1, l_namespaceID);
                l_rset1 = l_stmt1.executeQuery();

                // MAX over zero rows returns one row holding NULL. wasNull therefore tells a fresh
                // namespace apart from one that was interrupted partway.
                l_rset1.next();
                String l_maxValue = l_rset1.getString(1);
                boolean l_haveMax = true;

                if (l_rset1.wasNull())
                    l_haveMax = false;

                l_rset1.close();
                l_stmt1.close();

                String l_propNames = null;
                // With no max name, the first query has only the namespace parameter. After the
                // first page it is rebuilt with the "PROPERTY_NAME > ?" condition, which uses a
                // second parameter.
                l_propNames = getSelectDistinctPropNamesWithLimit(l_haveMax);

                // Need to create one...
                String l_insert = "INSERT INTO XY_PROPERTY_DEFINITIONS (ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, "
                        + " IS_VERSIONED, IS_READABLE, IS_WRITEABLE, "
                        + " CASE_SENSITIVE, IS_INDEXED, COLUMN_INDEX) "
                        + "SELECT " + getIntBindInSelect() + ", " + getIntBindInSelect() + ", ?, 1, 'Y', 'Y', 'Y', 'Y', 'N', NULL "
                        + "FROM BRIDELIN_DUAL "
                        + "WHERE NOT EXISTS "
                        + "(SELECT -1 FROM XY_PROPERTY_DEFINITIONS "
                        + " WHERE NAMESPACE_ID = ? AND PROPERTY_NAME = ?)";

                // update the property temp table with the id and the namespace id
                String l_insert2 = "INSERT INTO V410_PROP_TEMP (NAMESPACE_ID, PROPERTY_NAME, PROP_DEF_ID) VALUES (?, ?, ?)";

                // select the XY_PROPERTY_DEFINITIONS to get the proper ID
                String l_getID = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE NAMESPACE_ID = ? AND PROPERTY_NAME = ?";

                PreparedStatement l_propNamesStmt = p_context.getPreparedStatement(l_docStoreConn, l_propNames);
                PreparedStatement l_insertStmt = p_context.getPreparedStatement(l_bridelinConn, l_insert);
                PreparedStatement l_insert2Stmt = p_context.getPreparedStatement(l_docStoreConn, l_insert2);
                PreparedStatement l_getIdStmt = p_context.getPreparedStatement(l_bridelinConn, l_getID);

                boolean l_keepLooking = true;

                // for every namespace we have to search all over again from the beginning
                // here we are looping over every namespace and will be selecting 10,000 rows (indexed) per iteration
                while (l_keepLooking == true)
                {
                    l_keepLooking = false;
                    l_propNamesStmt.setInt(1, l_namespaceID);

                    if (l_haveMax == true)
                       setUTF8String(l_propNamesStmt, 2, l_maxValue);

                    ResultSet l_nameRS = l_propNamesStmt.executeQuery();

                    // l_maxValue follows the last name read. Because names come back sorted, the
                    // next page starts right after it. An empty page leaves l_keepLooking false
                    // and ends the namespace.
                    while (l_nameRS.next())
                    {
                        l_keepLooking = true;
                        l_maxValue = l_nameRS.getString(1);

                        int l_propDefID = getNextSequenceValues(p_context, "xy_property_definitions", 1);

                        l_insertStmt.setInt(1, l_propDefID);
                        l_insertStmt.setInt(2, l_namespaceID);
                        setUTF8String(l_insertStmt, 3, l_maxValue);
                        l_insertStmt.setInt(4, l_namespaceID);
                        setUTF8String(l_insertStmt, 5, l_maxValue);

                        int l_number = l_insertStmt.executeUpdate();

                        // When the insert was skipped, the id is looked up by namespace and name
                        // instead. This assumes a definition with that namespace and name exists.
                        if (l_number != 1)
                        {
                            // uh oh, this definition already exists, so retrieve the proper id
                            // from some XY_PROPERTY_DEFINITIONS row in order to store the property definition id
                            l_getIdStmt.setInt(1, l_namespaceID);
                            setUTF8String(l_getIdStmt, 2, l_maxValue);
                            ResultSet l_getRS = l_getIdStmt.executeQuery();
                            l_getRS.next();
                            l_propDefID = l_getRS.getInt(1);
                            l_getRS.close();
                        }

                        l_insert2Stmt.setInt(1, l_namespaceID);
                        setUTF8String(l_insert2Stmt, 2, l_maxValue);
                        l_insert2Stmt.setInt(3, l_propDefID);

                        l_insert2Stmt.execute();
                    }

                    l_nameRS.close();

                    // Commits after every page, so V410_PROP_TEMP always reflects the definitions
                    // already created. The restart position depends on this.
                    l_bridelinConn.commit();
                    l_docStoreConn.commit();

                    // Switches to the query with the ">" condition once the first page has been
                    // read.
                    if (l_haveMax == false)
                    {
                        l_haveMax = true;
                        l_propNamesStmt.close();
                        l_propNames = getSelectDistinctPropNamesWithLimit(l_haveMax);
                        l_propNamesStmt = p_context.getPreparedStatement(l_docStoreConn, l_propNames);
                    }

                    m_announcer.announceShowMessage("BATCHED_UPDATE", new String[] {"XY_PROP_DEF < " + l_maxValue}, "D4.2.12_10");
                }

                l_propNamesStmt.close();
                l_insertStmt.close();
                l_insert2Stmt.close();

            }

            // Recorded only after the namespace's last page has been committed.
            setStep(getRestartTableName(), l_stepID, p_context.getPrimaryDbConnection(), "BATCHED_UPDATE", new String[] {("Namespace " + l_namespaceID)});
        }
    }

    /**
     * Copies the old property rows into the new tables through the V410_PROP_TEMP mapping, one
     * FILE_ID window at a time. Each window is recorded in the restart table once done.
     */
    public void stepPropertyMoveContent(UpgradeContext p_context) throws Exception
    {
        String l_getValues =  "SELECT MIN(FILE_ID), MAX(FILE_ID), COUNT(FILE_ID) FROM " + VERSION_PREFIX + "XYF_FILE_PROPERTIES";
        Connection l_docStoreConn = p_context.getPrimaryDbConnection();
        PreparedStatement l_stmt = p_context.getPreparedStatement(l_docStoreConn, l_getValues);
        ResultSet l_rset = l_stmt.executeQuery();

        int l_min = 0;
        int l_max = 0;
        int l_total = 0;

        // With no rows, MIN and MAX are NULL and getInt returns 0. COUNT is 0 in that case, so the
        // guard below skips the whole move.
        if (l_rset.next())
        {
            l_min = l_rset.getInt(1);
            l_max = l_rset.getInt(2);
            l_total = l_rset.getInt(3);
        }

        l_rset.close();
        l_stmt.close();

        //
        // move the rows in chunks of PROPERTY_MOVE_SIZE file ids, making the
        // three inserts for each chunk.
        //

        String l_update1 = "INSERT INTO XYF_FILE_PROPERTIES "
            +  "(FILE_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, STRING_VALUE, VALUE_LANG) "
            +  "SELECT VXFP.FILE_ID, XFV.VERSION, XPT.PROP_DEF_ID, 0, VXFP.PROPERTY_VALUE, VXFP.XML_LANG "
            +  "FROM " + VERSION_PREFIX + "XYF_FILE_PROPERTIES VXFP, "
            +  "     XYF_FILE_VERSIONS XFV, "
            +  "     V410_PROP_TEMP XPT "
            +  "WHERE XPT.PROPERTY_NAME = VXFP.PROPERTY_NAME AND "
            +  "  XPT.NAMESPACE_ID = VXFP.PROPERTY_NAMESPACE_ID AND "
            +  "  VXFP.FILE_ID = XFV.FILE_ID AND "
            +  "  VXFP.VERSION_ID = XFV.FILE_VERSION_ID AND "
            +  "  VXFP.FILE_ID > ? AND "
            +  "  VXFP.FILE_ID < ?";
        PreparedStatement l_upStmt1 = p_context.getPreparedStatement(l_docStoreConn, l_update1);

        // properties without a version (VERSION_ID = -1) go in as version 1

        String l_update2 = "INSERT INTO XYF_FILE_PROPERTIES "
            +  "(FILE_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, STRING_VALUE, VALUE_LANG) "
            +  "SELECT VXFP.FILE_ID, 1, XPT.PROP_DEF_ID, 0, VXFP.PROPERTY_VALUE, VXFP.XML_LANG "
            +  "FROM " + VERSION_PREFIX + "XYF_FILE_PROPERTIES VXFP, "
            +  "     V410_PROP_TEMP XPT "
            +  "WHERE VXFP.PROPERTY_NAMESPACE_ID = XPT.NAMESPACE_ID AND "
            +  "  VXFP.PROPERTY_NAME = XPT.PROPERTY_NAME AND "
            +  "  VXFP.VERSION_ID = -1 AND "
            +  "  VXFP.FILE_ID > ? AND "
            +  "  VXFP.FILE_ID < ?";


        PreparedStatement l_upStmt2 = p_context.getPreparedStatement(l_docStoreConn, l_update2);

        // Namespace rows are windowed by the same FILE_ID bounds, even though those bounds come
        // from the old property table.
        String l_update3 = "INSERT INTO XYF_PROPERTY_NAMESPACES "
            +  "(FILE_ID, PROPERTY_DEFINITION_ID, NAMESPACE_ID) "
            +  "SELECT VXFP.FILE_ID, XPT.PROP_DEF_ID, VXFP.NAMESPACE_ID "
            +  "FROM " + VERSION_PREFIX + "XYF_PROPERTY_NAMESPACES VXFP, "
            +  "     V410_PROP_TEMP XPT "
            +  "WHERE VXFP.PROPERTY_NAMESPACE_ID = XPT.NAMESPACE_ID AND "
            +  "  VXFP.PROPERTY_NAME = XPT.PROPERTY_NAME AND "
            +  "  VXFP.FILE_ID > ? AND "
            +  "  VXFP.FILE_ID < ?";


        PreparedStatement l_upStmt3 = p_context.getPreparedStatement(l_docStoreConn, l_update3);

        if (l_total > 0)
        {
            // Both bounds are exclusive. For example, with MIN = 1, the first window is greater 0,
            // less 10000, covering ids 1..9999. The next window is greater 9999, less 19999,
            // covering ids 10000..19998. Each window begins right after the previous one ends, so
            // no id is skipped or copied twice. The loop stops once the lower bound passes MAX.
            int l_greater = l_min - 1;
            int l_less = l_greater + PROPERTY_MOVE_SIZE;
            // The step id contains both bounds and the row total. A rerun recognises finished
            // windows only if MIN and COUNT of the old table are unchanged, so that the same ids
            // are produced again.
            String l_stepID = "PropMove_batch(" + l_greater + " - " + l_less + " / " + l_total + ")";

            while (l_greater <= l_max)
            {
                if (!isStep(getRestartTableName(), l_stepID, p_context.getPrimaryDbConnection()))
                {
                    l_upStmt1.setInt(1, l_greater);
                    l_upStmt1.setInt(2, l_less);
                    l_upStmt1.execute();

                    l_upStmt2.setInt(1, l_greater);
                    l_upStmt2.setInt(2, l_less);
                    l_upStmt2.execute();

                    l_upStmt3.setInt(1, l_greater);
                    l_upStmt3.setInt(2, l_less);
                    l_upStmt3.execute();

                    setStep(getRestartTableName(), l_stepID, p_context.getPrimaryDbConnection(), "BATCHED_UPDATE", new String[] {("XYF_FILE_PROPERTIES (" + l_greater + "-" + l_less + ")")});
                }

                // The new lower bound is the old upper bound minus 1, so the excluded upper bound
                // of one window is included in the next.
                l_greater = l_less - 1;
                l_less = l_greater + PROPERTY_MOVE_SIZE;
                l_stepID = "PropMove_batch(" + l_greater + " - " + l_less + " / " + l_total + ")";

            }
        }
    }



    public void stepCreatePropIndxTable(UpgradeContext p_context) throws Exception
    {
        stepRecreateTable(p_context, XYF_FILE_INDEXED_PROPS.getInstance(), 4, 2, 18);
    }

    public void stepCreatePropIndxIndx(UpgradeContext p_context) throws Exception
    {
        stepRecreateIndex(p_context, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1, 4, 2, 18);
    }

    // drop the old XYF_FILE_PROPERTIES index
    public void stepDropPropIndex(UpgradeContext p_context) throws Exception
    {
        stepDropIndex(p_context, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_U1$2);
    }


    public void stepRenameXYF_FILE_INDEXED_PROPS(UpgradeContext p_context) throws Exception
    {
        stepRenameTable(p_context, XYF_FILE_INDEXED_PROPS.getInstance(), VERSION_PREFIX, "RENAME_INDEXED_PROPS");
    }

    public void stepRenameXYF_FIPIndex1(UpgradeContext p_context) throws Exception
    {
        stepRenameIndex(p_context, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1, VERSION_PREFIX);
    }

    /**
     * The columns copied are those of schema step 26, so any columns added to the table later are
     * not part of this copy.
     */
    public void stepRepopulateXYF_FIPTable(UpgradeContext p_context) throws Exception
    {
        // no harm in being explicit about the columns that you want to populate, so we do
        // in case we happen into our own column change
        stepRepopulateTable(p_context, XYF_FILE_INDEXED_PROPS.getInstance(),
                            VERSION_PREFIX, 4, 2, 26);

        // The V410_ table is left in place.
    }

    public void stepAddShortString(UpgradeContext p_context) throws SQLException
    {
        p_context.getStatement().execute("ALTER TABLE XYF_FILE_PROPERTIES ADD SHORT_STRING_VALUE TEXT");
    }

    public void stepDropDeleteHistoryIndex(UpgradeContext p_context) throws Exception
    {
        stepDropIndex(p_context, XYF_DELETE_HISTORY.getInstance(), XYF_DELETE_HISTORY.XYF_DELETE_HIST_N2);
    }


    public void stepRenameXYF_FILE_INDEXED_PROPS2(UpgradeContext p_context) throws Exception
    {
        // Uses the "V410_2_" prefix so that the copy renamed by step 26, under "V410_", is left in
        // place.
        stepRenameTable(p_context, XYF_FILE_INDEXED_PROPS.getInstance(), VERSION_PREFIX + "2_", "RENAME_INDEXED_PROPS2");
    }

    public void stepRenameXYF_FIPIndex12(UpgradeContext p_context) throws Exception
    {
        stepRenameIndex(p_context, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1, VERSION_PREFIX + "2_");
    }

    /**
     * Copies the 4.1 indexed properties from the V410_2_ copy. The fourth and fifth slots of each
     * type have no source column and are filled with NULL.
     */
    public void stepRepopulateXYF_FIPTable2(UpgradeContext p_context) throws Exception
    {
        // no harm in being explicit about the columns that you want to populate, so we do
        // in case we happen into our own column change
        String l_sql = "INSERT INTO XYF_FILE_INDEXED_PROPS "
                     + "(FILE_ID,VERSION_NUMBER,STRING1,STRING2,STRING3,STRING4,STRING5,LONG1,LONG2,LONG3,LONG4,LONG5,TIMESTAMP1,TIMESTAMP2,TIMESTAMP3,TIMESTAMP4,TIMESTAMP5) "
                     + "SELECT FILE_ID,VERSION_NUMBER,STRING1,STRING2,STRING3,NULL,NULL,LONG1,LONG2,LONG3,NULL,NULL,TIMESTAMP1,TIMESTAMP2,TIMESTAMP3,NULL,NULL "
                     + "FROM " + VERSION_PREFIX + "2_XYF_FILE_INDEXED_PROPS";
        p_context.getStatement().execute(l_sql.toString());
    }



    public void stepDropPropValueIndex(UpgradeContext p_context) throws Exception
    {
        stepDropIndex(p_context, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_N1);
    }

   /**
   *  this step undoes our encoded (escaped) property names.
   *
   *  There are property names in the system that contain things like _x0009_.
   *
   * We go through these properties once, and reverse out the escaped
   * names to their natural state.  If the unescaped name is already taken,
   * a counter is appended to it.
   *
   */
   public void stepUnescapeEncodedPropertyNames(UpgradeContext p_context) throws Exception
   {

     String l_sql = "SELECT DISTINCT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME LIKE '%\\_x%\\_%' ESCAPE '\\' ";

     PreparedStatement l_s = p_context.getBridelinDbPreparedStatement(l_sql);

     ResultSet l_rs = l_s.executeQuery();

     String l_update = "UPDATE XY_PROPERTY_DEFINITIONS SET PROPERTY_NAME = ? WHERE PROPERTY_NAME = ?"+
                       " AND NOT EXISTS (SELECT -1 FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ?) ";
     PreparedStatement l_s2 = p_context.getBridelinDbPreparedStatement(l_update);

     String l_before=null,l_after=null;

     while (l_rs.next()) {
       int l_result = 0;
       int l_attemptCount = 0;

       l_before = l_rs.getString(1);
       l_after  = Xml.unescapeStringForXmlElementName(l_before);
       if (l_after.equals(l_before))
         continue;

       /*
       * retry in case two encoded property names
       * have the same unencoded value
       */
       while ( l_result == 0 ) {
         try {
           String l_newName = l_after;
           if ( l_attemptCount > 0 )
             l_newName += l_attemptCount;
           setUTF8String(l_s2,1,l_newName);
           setUTF8String(l_s2,2,l_before);
           setUTF8String(l_s2,3,l_newName);
           l_result = l_s2.executeUpdate();
           l_attemptCount++;
         } catch (Exception l_e) {
           System.out.println("GlobalSchemaUpgrade41To43 stepUnescapeEncodedPropertyNames failed trying to unescape " + l_before + " into "+  l_after + " Exception: " + l_e.getMessage());
           throw l_e;
         }
       }
     }

     /*
     * NB: this method commits itself
     */
     p_context.getBridelinDbConnection().commit();
   }


    // Atomic operations (those used in that step above)----------------------------


    /**
     *  Rename an index -- the 'old' one gets the version prefix
     *  @param p_context  the UpgradeContext for this step
     *  @param p_table    the table of the index
     *  @param p_index    the index we are renaming
     *  @param p_versionPrefix the prefix we are using
    **/
    protected void stepRenameIndex(UpgradeContext p_context, SqlTable p_table, Index p_index, String p_versionPrefix) throws SQLException
    {
        Statement l_stmt = p_context.getStatement();

        String l_formerName = p_index.getName();
        l_stmt.execute("ALTER TABLE " + l_formerName + " RENAME TO " + InstallerUtil.truncateIndexName(l_formerName, p_versionPrefix));
    }

    /**
     *  Create a table with the schema of the given version and step
     *
     *  @param p_context      the UpgradeContext for this step
     *  @param p_table        the table we are creating
    **/
    protected void stepRecreateTable(UpgradeContext p_context, SqlTable p_table, int major, int minor, int stepNumber) throws SQLException, NoValueException
    {
        // The CREATE statement comes from the table handler for the given major, minor and step
        // numbers, so the table is built with the schema as it stood at that step.
        p_context.getStatement().execute(p_context.getTableHandler().getCreateStatement(p_table, major, minor, stepNumber));
    }

    /**
     *  Recreate one index
     **/
    protected void stepRecreateIndex(UpgradeContext p_context, SqlTable p_table, Index p_index, int major, int minor, int stepNumber) throws SQLException
    {
        p_context.getStatement().execute(p_context.getTableHandler().getCreateIndexStatement(p_index, p_table, major, minor, stepNumber));
    }

    /**
     *  Fill a table with the columns of the given version from the renamed old table.
     */
    protected void stepRepopulateTable(UpgradeContext p_context, SqlTable p_table, String p_versionPrefix, int major, int minor, int stepNumber) throws SQLException
    {
        StringBuffer l_sql = new StringBuffer("INSERT INTO ");
        l_sql.append(p_table.getName());
        l_sql.append(" (");

        StringBuffer l_columnList = new StringBuffer();
        Column[] l_columns = p_table.getColumns(major, minor, stepNumber);

        for (int i=0; i<l_columns.length; i++)
        {
            l_columnList.append(l_columns[i].getName());

            // Adds a comma between column names but not after the last one.
            if (i+1 < l_columns.length)
                l_columnList.append(",");
        }

        l_sql.append(l_columnList.toString());
        l_sql.append(") SELECT ");
        l_sql.append(l_columnList.toString());
        l_sql.append(" FROM ");
        l_sql.append(InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix));
        p_context.getStatement().execute(l_sql.toString());
    }

    /**
     *  Set a String value for populating a field
     *
     *  @param p_stmt           the PreparedStatement
     *  @param p_parameterIndex the parameter order
     *  @param p_String         the String to set
    **/
    protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_String)throws SQLException
    {
        p_stmt.setString(p_parameterIndex, p_String);
    }

    /*
     *  Grab all the Root Directories and their bandwidth quotas
     *  that are with this docstore and has not yet been moved.
     */
    protected ResultSet getUnmovedRootBandwidths(UpgradeContext p_context, String p_docstoreID) throws SQLException
    {
      // Roots already marked -99 are excluded. FILE_LOCATION limits the result to roots stored in
      // this docstore.
      String l_sql = "SELECT BANDWIDTH_QUOTA, ROOT_DIRECTORY_NAME, ROOT_DIRECTORY_VIRTUAL_SERVER FROM "
                     + " XY_ROOT_DIRECTORIES WHERE NOT(BANDWIDTH_QUOTA = -99) AND FILE_LOCATION = ?";

      Connection l_conn = p_context.getBridelinDbConnection();

      PreparedStatement l_stmt = p_context.getPreparedStatement(l_conn, l_sql);

      l_stmt.setString(1, p_docstoreID);

      return l_stmt.executeQuery();
    }

    /*
     * Build the BandWidth_ID
     */
    protected BigDecimal getNextBandwidthID(int p_level, int p_sequenceNum)
    {
      // The id is built as text: the level, a dot, the sequence number, then a literal trailing
      // "1". For example, level 1 and sequence 105 give "1.1051", which becomes 1.1051. Two
      // different sequence numbers always give different strings, so the ids stay unique.
      BigDecimal l_id = new BigDecimal(p_level + "." + p_sequenceNum + "1");
      return l_id;
    }

    /*
     *  Get the next *range* of identifiers for a particular sequence.
     *
     *  @param p_context the UpgradeContext
     *  @param p_seqName the name of the sequence
     *  @param p_numberOfValues the number of values to increment the
     *       sequence.
     *  @return the first value in range (1..n)
     *
    **/
    protected int getNextSequenceValues(UpgradeContext p_context, String p_seqName, int p_numberOfValues)
        throws SQLException
    {
        // Reserves p_numberOfValues consecutive values and returns the first one. For example, if
        // NEXT_VALUE is 100 and 2000 values are requested, NEXT_VALUE becomes 2100 and the result
        // is 2100 - 2000 + 1 = 101, so the caller owns 101..2100. The update happens first so that
        // another server cannot be handed the same range. The update is not committed here; it is
        // committed with the caller's work on the Bridelin connection.
        Connection l_conn = p_context.getBridelinDbConnection();
        ResultSet l_rset = null;
        PreparedStatement l_stmt = p_context.getPreparedStatement(
            l_conn, "UPDATE XY_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + ? WHERE SEQUENCE_NAME = ? ");
        l_stmt.setInt(1, p_numberOfValues);
        l_stmt.setString(2, p_seqName);

        l_stmt.executeUpdate();

        l_stmt = p_context.getPreparedStatement(
            l_conn, "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = ? ");
        l_stmt.setString(1,p_seqName);
        l_rset = l_stmt.executeQuery();

        if (l_rset.next())
        {
            int l_nextValue = l_rset.getInt(1);
            l_rset.close();
            l_stmt.close();

            return l_nextValue - p_numberOfValues + 1;
        }

        // Thrown when no row exists for the sequence name. The UPDATE above then matched nothing,
        // so no values were reserved.
        throw new SQLException("DocstoreUpgradeFrom41To42:341 Sequence '" + p_seqName + "' not found. ");
    }

    //the below are SQL getter methods

    /**
     *  SQL selecting the distinct namespace ids of the old property table.
     */
    protected String getDistinctNamespaceIDs()
    {
        return "SELECT DISTINCT(PROPERTY_NAMESPACE_ID) FROM V410_XYF_FILE_PROPERTIES ORDER BY PROPERTY_NAMESPACE_ID;";
    }

    /**
     *  SQL selecting at most 10,000 distinct property names of one namespace,
     *  only those after a given name if p_where is set.
     *
     */
    protected String getSelectDistinctPropNamesWithLimit(boolean p_where)
    {
        StringBuffer l_buffer = new StringBuffer();

        l_buffer.append("SELECT DISTINCT(PROPERTY_NAME) ");
        l_buffer.append("FROM V410_XYF_FILE_PROPERTIES ");
        l_buffer.append("WHERE PROPERTY_NAMESPACE_ID = ? ");
        if (p_where == true)
            l_buffer.append("AND PROPERTY_NAME > ? ");
        l_buffer.append("ORDER BY PROPERTY_NAME ");
        l_buffer.append("LIMIT " + DocstoreUpgradeFrom41To42.PROPERTY_MOVE_SIZE);

        return l_buffer.toString();
    }


    /**
     *  Sort of supportive method
     *
     *  @return the expression used to bind integer parameters within SELECT
     *   statements
    **/
    protected String getIntBindInSelect()
    {
        // meant to be overridden
        return "?";
    }

    protected boolean isTableInDropOldList(UpgradeContext p_context, String p_truncatedTableName) throws NoValueException
    {
        DatabaseInfoImpl l_info = (DatabaseInfoImpl ) p_context.getDatabaseInfo();
        return l_info.getInstaller().isTableInDropOldList(p_truncatedTableName);
    }

}
