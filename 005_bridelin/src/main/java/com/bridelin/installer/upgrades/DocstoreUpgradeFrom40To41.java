/*
 * Upgrades one docstore's files schema from the 4.0 line to 4.1.23 by walking a fixed chain of
 * patch-level blocks, each entered only when the stored current version equals its starting patch
 * and each ending by advancing that version. This lets one run carry a schema through every later
 * block, and lets a rerun resume at the first unfinished block. Inside a block, each step is
 * guarded by a marker in the restart table that is written only after the step returns, so steps
 * already done are skipped on a restart. The step methods run DDL and data conversions through one
 * shared Statement, and several are empty hooks for subclasses. The outer upgrade method gets both
 * connections, runs the chain, and commits both afterwards.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.engine.LegacyDocstoreUpgrade;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_FILE_VERSIONS;
import com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUPS;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET_COMMITTED;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Abstract because subclasses supply the empty hook steps, such as the temp search table, the
 * stored procedure step and the volatile table settings. The base class holds the ordering and
 * restart logic that every subclass shares.
 */
public abstract class DocstoreUpgradeFrom40To41 extends LegacyDocstoreUpgrade
{
    /**
     * Property names, or name prefixes, that bindCustomPropWhere keeps out of the custom namespace
     * conversion. Properties matching them stay in their current namespace.
     */
    protected static final String SHARE_FROM_PROPERTY_NAME = "sharefroms";
    protected static final String LAST_SEARCH_PROPERTY_NAME = "lastsearch";
    protected static final String BOOKMARKED_SEARCHES_NAME_PREFIX = "xy_search_";
    protected static final String SORT_ORDER_PROPERTY = "sort";
    protected static final String PORTAL_DIRECTORY_PROPERTY_NAME = "selectedPortalDirectory";

    /**
     * Name of restart table used during upgrade
     */
    protected static final String RESTART_TABLE = "V400_UPGRADE_RESTART";

    /**
     * Prefix for temporary tables/indices for upgrade
     */
    protected static final String VERSION_PREFIX_400 = "V400_";

    static {
        // Registers this class's revision string with ClassVersionCache once, when the class is
        // loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DocstoreUpgradeFrom40To41.java,v 51.3 2006/09/13 02:09:29 devuser Exp $");
    }

    public DocstoreUpgradeFrom40To41(ProgressAnnouncer p_announcer) {
        super(p_announcer);
    }

    /**
     * Casts both the docstore info and its global schema info to DatabaseInfoImpl, so any other
     * DocstoreInfo implementation fails with a ClassCastException before work starts. Missing
     * username or docstore name values surface as NoValueException from getValue.
     */
    public void upgrade(DocstoreInfo p_dbInfo) throws InstallModelException, NoValueException, BridelinException {

        Connection l_dbCon = ((DatabaseInfoImpl)p_dbInfo).getConnection();
        Connection l_globalDBCon = ((DatabaseInfoImpl)p_dbInfo.getGlobalSchemaInfo()).getConnection();
        String l_username = p_dbInfo.getUsername().getValue();
        String l_docstoreName = p_dbInfo.getDocstoreName().getValue();

        // The whole version chain runs here. Nothing is committed by this method until it returns,
        // although individual steps may commit on their own.
        upgrade(l_dbCon, l_globalDBCon, l_username, l_docstoreName, p_dbInfo);

        try {
            // The files connection is committed before the global one. A failure in either commit
            // is wrapped in InstallModelException.
            l_dbCon.commit();
            l_globalDBCon.commit();
        }
        catch (SQLException l_e) {
            throw new InstallModelException("DocstoreUpgradeFrom40To41:67", l_e);
        }
    }


    /**
     * Version blocks run strictly in ascending order, and each isCurrentVersion check sees the
     * version written by the block before it in the same call. For example, a schema at 4.0.48
     * moves to 4.1.0 and then to 4.1.1, and goes straight on into the table rebuild block in one
     * run.
     */
    public void upgrade(Connection p_filesDBCon, Connection p_bridelinDBCon, String p_filesUsername, String p_docStoreName, DocstoreInfo p_dbInfo) throws InstallModelException, NoValueException, BridelinException {
        try {
            PreparedStatement l_pstmt = null;
            ResultSet l_rset = null;
            // This single Statement is shared by every DDL step below and is closed in the finally
            // block, so steps must not close it themselves.
            Statement l_regStmt = p_filesDBCon.createStatement();
            String l_step = null;

            // The table handler produces the CREATE TABLE and CREATE INDEX text for the rebuild
            // and index steps.
            TableHandler l_tableHandler = ((DatabaseInfoImpl)p_dbInfo).getTableHandler();

            try {
                // Runs before the restart table is ensured and before any version check, on every
                // call.
                preupgradehook(p_filesDBCon, l_pstmt, l_regStmt, l_rset, p_bridelinDBCon);
                // Must run before any isStep or setStep call, since those read and write
                // RESTART_TABLE.
                step10(l_regStmt, p_filesDBCon);

                //if v400 upgrade previously completed, advance version for current upgrade step
                if (isCurrentVersion(4, 0, 48, p_filesDBCon, p_dbInfo))
                    setCurrentVersion(4, 1, 0, p_filesDBCon);

                // This patch has no work, so the version is only advanced to keep the chain
                // moving.
                if (isCurrentVersion(4, 1, 0, p_filesDBCon, p_dbInfo))
                    setCurrentVersion(4, 1, 1, p_filesDBCon);

                // Rebuilds each ordinary table from its 4.1.1 definition in five guarded phases.
                // The table and its indexes are renamed to prefixed names, the table and indexes
                // are created anew, and the rows are copied back. Markers encode the table
                // position i and index position j, so getFilesTables must return the same order on
                // every run. For example, table 2's second index rename is recorded as
                // "D4.1.2_2_2_1".
                if (isCurrentVersion(4, 1, 1, p_filesDBCon, p_dbInfo)) {
                    SqlTable[] l_docstoreTables = ((DocstoreInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getFilesTables(4, 1, 1);
                    SqlTable l_table = null;
                    for (int i = 0; i < l_docstoreTables.length; i++) {
                        l_table = l_docstoreTables[i];

                        // Large tables keep their data in place here. Only their indexes are
                        // rebuilt, in the 4.1.10 block.
                        if (l_table instanceof LargeTable)
                            continue;

                        // Skipped because this table is first created by the 4.1.19 block, so
                        // there is nothing to rename or copy here.
                        if (l_table.getName().equals("XYF_SIZE_OFFSET_COMMITTED"))
                            continue;

                        l_step = "D4.1.2_1_"+i;
                        // If the rename throws, no marker is written and the next run retries the
                        // rename.
                        if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                            stepRenameTable(p_filesDBCon, l_regStmt, l_table, p_dbInfo);
                            setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE, l_table.getName());}

                        // The same 4.1.1 index array feeds both the rename loop and the recreate
                        // loop, so j names the same index in the "_2_" and "_4_" markers.
                        Index[] l_indexes = l_table.getIndexes(4, 1, 1);
                        for (int j = 0; j < l_indexes.length; j++) {
                            Index l_index = l_indexes[j];
                            l_step = "D4.1.2_2_"+i+"_"+j;
                            if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                                stepRenameIndex(p_filesDBCon, l_regStmt, l_table, l_index);
                                setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX,
                                        new String[] {l_table.getName(), l_index.getName()});}
                        }


                        // The recreate must follow the renames, because the new table takes the
                        // original name that the rename freed.
                        l_step = "D4.1.2_3_"+i;
                        if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                            stepRecreateTable(p_filesDBCon, l_regStmt, l_tableHandler, l_table, p_dbInfo);
                            setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE, l_table.getName());}

                        for (int j = 0; j < l_indexes.length; j++) {
                            Index l_index = l_indexes[j];

                            l_step = "D4.1.2_4_"+i+"_"+j;
                            if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                                stepRecreateIndex(p_filesDBCon, l_regStmt, l_tableHandler, l_table, l_index);
                                setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX,
                                        new String[] {l_table.getName(), l_index.getName()});}
                        }


                        // Copying happens last, from the prefixed old table into the new one,
                        // after its indexes exist.
                        l_step = "D4.1.2_5_"+i;
                        if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                            stepRepopulateTable(p_filesDBCon, l_regStmt, l_table);
                            setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE, l_table.getName());}
                    }

                    // Advanced only after every table finishes. An interrupted run stays at 4.1.1
                    // and relies on the markers to skip completed phases.
                    setCurrentVersion(4, 1, 2, p_filesDBCon);
                }

                if (isCurrentVersion(4, 1, 2, p_filesDBCon, p_dbInfo))
                    setCurrentVersion(4, 1, 3, p_filesDBCon);

                if (isCurrentVersion(4, 1, 3, p_filesDBCon, p_dbInfo))
                    setCurrentVersion(4, 1, 4, p_filesDBCon);

                // Rewrites every PRINCIPAL_ID through string2HttpSafe, one row at a time, locating
                // each row by INTERNAL_PRINCIPAL_ID.
                if (isCurrentVersion(4, 1, 4, p_filesDBCon, p_dbInfo)) {
                    String l_colName = XYF_PRINCIPAL_LOOKUPS.PRINCIPAL_ID.getName();
                    l_step = "D4.1.5_1";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepEscapeColumnWithPrimaryKey(p_filesDBCon, l_regStmt, XYF_PRINCIPAL_LOOKUPS.getInstance(), XYF_PRINCIPAL_LOOKUPS.PRINCIPAL_ID, XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_COLUMN, new String[] {"XYF_PRINCIPAL_LOOKUPS", l_colName});}

                    setCurrentVersion(4, 1, 5, p_filesDBCon);
                }

                // Same per-row escaping for VER_COMMENT, with each row located by FILE_VERSION_ID.
                if (isCurrentVersion(4, 1, 5, p_filesDBCon, p_dbInfo)) {
                    String l_colName = XYF_FILE_VERSIONS.VER_COMMENT.getName();
                    l_step = "D4.1.6_1";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepEscapeColumnWithPrimaryKey(p_filesDBCon, l_regStmt, XYF_FILE_VERSIONS.getInstance(), XYF_FILE_VERSIONS.VER_COMMENT, XYF_FILE_VERSIONS.FILE_VERSION_ID);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_COLUMN, new String[] {"XYF_FILE_VERSIONS", l_colName});}


                    setCurrentVersion(4, 1, 6, p_filesDBCon);
                }

                // The order matters. The first step moves properties out of the custom namespace
                // row and deletes that row. The second then moves the remaining qualifying
                // properties from namespace -1. Both steps set the same target id, -4.
                if (isCurrentVersion(4, 1, 6, p_filesDBCon, p_dbInfo)) {
                    l_step = "D4.1.7_1";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepMakeWebuiNamespaceConstant(p_filesDBCon, l_regStmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE, "XYF_NAMESPACES");}

                    l_step = "D4.1.7_2";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepConvertCustomPropNamespace(p_filesDBCon, l_regStmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE, "XYF_NAMESPACES");}

                    setCurrentVersion(4, 1, 7, p_filesDBCon);
                }

                if (isCurrentVersion(4, 1, 7, p_filesDBCon, p_dbInfo))
                    setCurrentVersion(4, 1, 8, p_filesDBCon);

                // Drops that fail are rolled back and ignored by doProtectedDrop, so both
                // spellings of the U3 index can be dropped without knowing which one exists. The
                // same applies to both N1 names. The N1 index is then created again from its 4.1.8
                // definition.
                if (isCurrentVersion(4, 1, 8, p_filesDBCon, p_dbInfo)) {

                    l_step = "D4.1.9_1";
                    String l_indexName = "XYF_FILE_VERSIONS_U3";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepDropTableIndex(p_filesDBCon, l_regStmt, "XYF_FILE_VERSIONS", l_indexName);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX, new String[] {"XYF_FILE_VERSIONS", l_indexName});}

                    l_step = "D4.1.9_2";
                    l_indexName = "XYF_FILE_VERS_U3";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepDropTableIndex(p_filesDBCon, l_regStmt, "XYF_FILE_VERSIONS", l_indexName);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX, new String[] {"XYF_FILE_VERSIONS", l_indexName});}

                    l_step = "D4.1.9_3a";
                    SqlTable l_table = XYF_FILE_VERSIONS.getInstance();
                    l_indexName = "XYF_FILE_VERSIONS_N1";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepDropTableIndex(p_filesDBCon, l_regStmt, l_table.getName(), l_indexName);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX, new String[] {l_table.getName(), l_indexName});}

                    l_step = "D4.1.9_3b";
                    // The Index object's own name is dropped here as well as the literal name
                    // above. Step D4.1.9_4 then recreates the index under that object's name.
                    Index l_index = XYF_FILE_VERSIONS.XYF_FILE_VERS_N1;
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepDropTableIndex(p_filesDBCon, l_regStmt, l_table.getName(), l_index.getName());
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX, new String[] {l_table.getName(), l_index.getName()});}

                    l_step = "D4.1.9_4";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepRecreateIndex(p_filesDBCon, l_regStmt, l_tableHandler, l_table, l_index, 4, 1, 8);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX, new String[] {l_table.getName(), l_index.getName()});}

                    setCurrentVersion(4, 1, 9, p_filesDBCon);
                }

                if (isCurrentVersion(4, 1, 9, p_filesDBCon, p_dbInfo)) {
                    // Each pair is the index name followed by its table. Only the index name
                    // reaches the SQL, because stepDropTableIndex issues a bare DROP INDEX.
                    // Markers use the array position, so new pairs belong at the end.
                    String[][] l_oldIndexes = new String[][] { {"XYF_BANDWIDTH_USAGE_U1","XYF_BANDWIDTH_USAGE"},
                                                               {"XYF_CACHED_PRINCIPALS_U1","XYF_CACHED_PRINCIPALS"},
                                                               {"XYF_DELETE_HISTORY_N1","XYF_DELETE_HISTORY"},
                                                               {"XYF_DELETE_HISTORY_U1","XYF_DELETE_HISTORY"},
                                                               {"XYF_FILE_PROPERTIES_U1","XYF_FILE_PROPERTIES"},
                                                               {"XYF_FILE_VERSIONS_U1","XYF_FILE_VERSIONS"},
                                                               {"XYF_FILE_VERSIONS_U2","XYF_FILE_VERSIONS"},
                                                               {"XYF_PRINCIPAL_LOOKUPS_U1","XYF_PRINCIPAL_LOOKUPS"},
                                                               {"XYF_PRINCIPAL_LOOKUPS_U2","XYF_PRINCIPAL_LOOKUPS"},
                                                               {"XYF_PROPERTY_NAMESPACES_U1","XYF_PROPERTY_NAMESPACES"},
                                                               {"XYF_SUBSCRIPTIONS_N1","XYF_SUBSCRIPTIONS"},
                    };
                    for (int i = 0; i < l_oldIndexes.length; i++) {
                        l_step = "D4.1.10_1_"+i;
                        String l_indexName = l_oldIndexes[i][0];
                        String l_tableName = l_oldIndexes[i][1];
                        if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                            stepDropTableIndex(p_filesDBCon, l_regStmt, l_tableName, l_indexName);
                            setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX, new String[] {l_tableName, l_indexName});}
                    }

                    // Rebuilds only large-table indexes: each one is dropped, then recreated from
                    // its 4.1.10 definition. The drop and the create have separate markers, so a
                    // restart between them goes straight to the create.
                    SqlTable[] l_docstoreTables = ((DocstoreInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getFilesTables(4, 1, 10);
                    for (int j = 0; j < l_docstoreTables.length; j++) {
                        SqlTable l_table = l_docstoreTables[j];
                        if (l_table instanceof LargeTable) {
                            Index[] l_indexes = l_table.getIndexes(4, 1, 10);
                            for (int k = 0; k < l_indexes.length; k++) {
                                Index l_index = l_indexes[k];
                                l_step = "D4.1.10_2_"+j+"_"+k;
                                if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                                    stepDropTableIndex(p_filesDBCon, l_regStmt, l_table.getName(), l_index.getName());
                                    setStep(RESTART_TABLE, l_step, p_filesDBCon, DROP_INDEX,
                                            new String[] {l_table.getName(), l_index.getName()});}


                                l_step = "D4.1.10_3_"+j+"_"+k;
                                if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                                    stepRecreateIndex(p_filesDBCon, l_regStmt, l_tableHandler, l_table, l_index, 4, 1, 10);
                                    setStep(RESTART_TABLE, l_step, p_filesDBCon, CREATE_INDEX,
                                            new String[] {l_table.getName(), l_index.getName()});}
                            }
                        }
                    }

                    setCurrentVersion(4, 1, 10, p_filesDBCon);
                }

                // Makes sure an empty file exists on disk for every blob row recorded with size
                // zero.
                if (isCurrentVersion(4, 1, 10, p_filesDBCon, p_dbInfo)) {
                    l_step = "D4.1.11_1";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepCreateZeroLengthFile(p_filesDBCon, l_pstmt, l_rset, p_bridelinDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE, "XYF_BLOBS");}

                    setCurrentVersion(4, 1, 11, p_filesDBCon);
                }

                // The hook is empty in this class. The marker is still written and the version
                // still advances, so later subclass code will not run for schemas that have
                // already passed this block.
                if (isCurrentVersion(4, 1, 11, p_filesDBCon, p_dbInfo)) {
                    l_step = "D4.1.12_1";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepCreateTempSearchTable(p_filesDBCon, l_regStmt, l_rset, p_bridelinDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, MISC_UPGRADE_STEP, "Create Temp Search Table");}

                    setCurrentVersion(4, 1, 12, p_filesDBCon);
                }

                // Another empty hook. Its marker and version advance are recorded just as for a
                // real step.
                if (isCurrentVersion(4, 1, 12, p_filesDBCon, p_dbInfo)) {
                    l_step = "D4.1.13_1";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepAddVolatileToDB2(p_filesDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, MISC_UPGRADE_STEP, "Add Volatile To DB2");}

                    setCurrentVersion(4, 1, 13, p_filesDBCon);
                }

                if (isCurrentVersion(4, 1, 13, p_filesDBCon, p_dbInfo))
                    setCurrentVersion(4, 1, 14, p_filesDBCon);

                if (isCurrentVersion(4, 1, 14, p_filesDBCon, p_dbInfo))
                    setCurrentVersion(4, 1, 15, p_filesDBCon);

                if (isCurrentVersion(4, 1, 15, p_filesDBCon, p_dbInfo))
                    setCurrentVersion(4, 1, 16, p_filesDBCon);

                if (isCurrentVersion(4, 1, 16, p_filesDBCon, p_dbInfo))
                    setCurrentVersion(4, 1, 17, p_filesDBCon);

                // Calls an empty hook here. The marker text describes what subclasses are expected
                // to do.
                if (isCurrentVersion(4, 1, 17, p_filesDBCon, p_dbInfo)) {
                    l_step = "D4.1.18_1";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepFixCaselessPaths(p_filesDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, MISC_UPGRADE_STEP, "Fix caseless paths on MSSQL");}

                    setCurrentVersion(4, 1, 18, p_filesDBCon);
                }

                // Four steps in order: create the committed-offset table, create its indexes,
                // apply the hook for table settings, then copy the used offset rows into the new
                // table.
                if (isCurrentVersion(4, 1, 18, p_filesDBCon, p_dbInfo)) {
                    l_step = "D4.1.19_1";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepAddSizeOffsetCommittedTable(p_filesDBCon, l_regStmt, l_tableHandler, XYF_SIZE_OFFSET_COMMITTED.getInstance(), 4, 1, 19);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, CREATE_TABLE, "XYF_SIZE_OFFSET_COMMITTED");}

                    l_step = "D4.1.19_2";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // Passes its own marker so that each index gets a sub-marker such as
                        // "D4.1.19_2_0". A restart in the middle of this step skips indexes that
                        // were already built.
                        stepAddSizeOffsetCommittedIndexes(p_filesDBCon, l_regStmt, l_tableHandler, XYF_SIZE_OFFSET_COMMITTED.getInstance(), 4, 1, 19, l_step);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE, "XYF_SIZE_OFFSET_COMMITTED");}

                    l_step = "D4.1.19_3";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepAddVolatileToSizeOffsetCommitted(p_filesDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE, "XYF_SIZE_OFFSET_COMMITTED");}

                    l_step = "D4.1.19_4";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepPopulateSizeOffsetCommitted(p_filesDBCon, p_bridelinDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE, "XYF_SIZE_OFFSET_COMMITTED");}

                    setCurrentVersion(4, 1, 19, p_filesDBCon);
                }

                // Empty hook for stored procedure handling. It is recorded as done whether or not
                // a subclass overrides it.
                if (isCurrentVersion(4, 1, 19, p_filesDBCon, p_dbInfo)) {
                    l_step = "D4.1.20_1";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepRenameDatabaseStoredProcedures(p_filesDBCon, l_regStmt, p_dbInfo);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, MISC_UPGRADE_STEP, "Process Database Stored Procedures on MSSQL");}

                    setCurrentVersion(4, 1, 20, p_filesDBCon);
                }

                // Escapes every non-empty VER_COMMENT again, this time locating rows by FILE_ID
                // together with FILE_VERSION_ID.
                if (isCurrentVersion(4, 1, 20, p_filesDBCon, p_dbInfo)) {
                    l_step = "D4.1.21_1";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        stepUpgradeXYFFileVersions(p_filesDBCon, l_pstmt, l_rset);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE, "XYF_FILE_VERSIONS");}

                    setCurrentVersion(4, 1, 21, p_filesDBCon);
                }

                // The last two patches carry no work and only move the version on to 4.1.23.
                if (isCurrentVersion(4, 1, 21, p_filesDBCon, p_dbInfo))
                    setCurrentVersion(4, 1, 22, p_filesDBCon);

                if (isCurrentVersion(4, 1, 22, p_filesDBCon, p_dbInfo))
                    setCurrentVersion(4, 1, 23, p_filesDBCon);


                // Runs on every call, even when the schema was already at 4.1.23 and no block ran.
                postupgradehook(p_filesDBCon, l_pstmt, l_regStmt, l_rset, p_bridelinDBCon, p_dbInfo);
            }
            finally {
                // Resources are released in reverse order of use. The shared statement is always
                // closed here, whether the chain completed or threw.
                if (l_rset != null) {
                    l_rset.close();
                    l_rset = null;
                }

                if (l_regStmt != null) {
                    l_regStmt.close();
                    l_regStmt = null;
                }

                if (l_pstmt != null) {
                    l_pstmt.close();
                    l_pstmt = null;
                }
            }
        }
        catch (SQLException l_se) {
            l_se.printStackTrace();
            throw new InstallModelException("DocstoreUpgradeFrom40To41:393", l_se);
        }
    }


    /**
     * Write any upgrade steps that you cannot do in SQL, or are too complicated to
     * do in SQL to the implementation of this type of abstract class
     */
    public UpgradeStep[] getUpgradeSteps() { return null; }

    public String getRestartTableName() { return RESTART_TABLE; }

    public int getUpgradeMajorVersion() { return 4; }

    public int getUpgradeMinorVersion() { return 1; }

    /**
     * Creates the restart table, which has a single text column named STEP. If the CREATE fails,
     * for example because the table already exists from an earlier run, the failure is rolled back
     * and swallowed, so every run can call this first.
     */
    protected void step10(Statement p_regStmt, Connection p_filesDBCon) throws SQLException {
        try {
            p_regStmt.execute("CREATE TABLE "+RESTART_TABLE+" (STEP TEXT)");
            p_filesDBCon.commit();
        }
        catch (SQLException l_se) {
            p_filesDBCon.rollback();
        }
    }

    /**
     * The DocstoreInfo argument is not used. This overload only forwards to the prefix-taking
     * version.
     */
    protected void stepRenameTable(Connection p_filesDBCon, Statement p_regStmt, SqlTable p_table, DocstoreInfo p_dbInfo, String p_versionPrefix) throws SQLException, NoValueException {
        stepRenameTable(p_filesDBCon, p_regStmt, p_table, p_versionPrefix);
    }

    protected void stepRenameTable(Connection p_filesDBCon, Statement p_regStmt, SqlTable p_table, DocstoreInfo p_dbInfo) throws NoValueException, SQLException {
        stepRenameTable(p_filesDBCon, p_regStmt, p_table, p_dbInfo, VERSION_PREFIX_400);
    }

    /**
     * The new name comes from truncateTableName with the prefix. stepRepopulateTable computes the
     * same name when it copies rows back, so both steps must use the same prefix.
     */
    protected void stepRenameTable(Connection p_filesDBCon, Statement p_regStmt, SqlTable p_table, String p_versionPrefix) throws SQLException {
        String l_tableName = p_table.getName();
        p_regStmt.execute("ALTER TABLE "+l_tableName+" RENAME TO "+truncateTableName(l_tableName, p_versionPrefix));
    }

    protected void stepRenameIndex(Connection p_filesDBCon, Statement p_regStmt, SqlTable p_table, Index p_index) throws SQLException {
        stepRenameIndex(p_filesDBCon, p_regStmt, p_table, p_index, VERSION_PREFIX_400);
    }

    /**
     * A failing rename is rolled back and swallowed, so a missing index does not stop the upgrade.
     * The caller still records its marker afterwards.
     */
    protected void stepRenameIndex(Connection p_filesDBCon, Statement p_regStmt, SqlTable p_table, Index p_index, String p_versionPrefix) throws SQLException {
        try {
            String l_formerName = p_index.getName();
            p_regStmt.execute("ALTER TABLE "+l_formerName+" RENAME TO "+truncateIndexName(l_formerName, p_versionPrefix));
        }
        catch (SQLException l_sqe) {
            try {p_filesDBCon.rollback();}
            catch (java.sql.SQLException l_sqe2) {}
        }
    }

    /**
     * Defaults to the 4.1.1 table definition used by the rebuild block.
     */
    protected void stepRecreateTable(Connection p_filesDBCon, Statement p_regStmt, TableHandler p_tableHandler, SqlTable p_table, DocstoreInfo p_dbInfo) throws SQLException, NoValueException {
        stepRecreateTable(p_filesDBCon, p_regStmt, p_tableHandler, p_table, p_dbInfo, 4, 1, 1);
    }

    protected void stepRecreateTable(Connection p_filesDBCon, Statement p_regStmt, TableHandler p_tableHandler, SqlTable p_table, DocstoreInfo p_dbInfo, int p_majorVersion, int p_minorVersion, int p_patchVersion) throws SQLException {
        p_regStmt.execute(p_tableHandler.getCreateStatement(p_table, p_majorVersion, p_minorVersion, p_patchVersion));
    }

    protected void stepRecreateIndex(Connection p_filesDBCon, Statement p_regStmt, TableHandler p_tableHandler, SqlTable p_table, Index p_index) throws SQLException {
        stepRecreateIndex(p_filesDBCon, p_regStmt, p_tableHandler, p_table, p_index, 4, 1, 1);
    }

    /**
     * The CREATE INDEX text is produced by the table handler for the requested definition version.
     * The execute runs on the shared statement.
     */
    protected void stepRecreateIndex(Connection p_filesDBCon, Statement p_regStmt, TableHandler p_tableHandler, SqlTable p_table, Index p_index, int p_majorVersion, int p_minorVersion, int p_patchVersion) throws SQLException {
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(p_index, p_table, p_majorVersion, p_minorVersion, p_patchVersion));
    }

    protected void stepRepopulateTable(Connection p_filesDBCon, Statement p_regStmt, SqlTable p_table) throws java.sql.SQLException {
        stepRepopulateTable(p_filesDBCon, p_regStmt, p_table, VERSION_PREFIX_400);
    }

    /**
     * Builds "INSERT INTO T (A,B,C) SELECT A,B,C FROM <prefixed T>". A comma is appended only
     * while i+1 < length, so three columns give "A,B,C" with no trailing comma. The columns come
     * from the 4.1.1 definition, so the renamed old table must contain each of them.
     */
    protected void stepRepopulateTable(Connection p_filesDBCon, Statement p_regStmt, SqlTable p_table, String p_versionPrefix) throws java.sql.SQLException {

        StringBuffer l_sql = new StringBuffer("INSERT INTO ");
        l_sql.append(p_table.getName());
        l_sql.append(" (");

        StringBuffer l_columnList = new StringBuffer();
        Column[] l_columns = p_table.getColumns(4, 1, 1);
        for (int i = 0; i < l_columns.length; i++)  {
            l_columnList.append(l_columns[i].getName());
            if (i+1 < l_columns.length)
                l_columnList.append(",");
        }

        l_sql.append(l_columnList.toString());
        l_sql.append(") SELECT ");
        l_sql.append(l_columnList.toString());
        l_sql.append(" FROM ");
        l_sql.append(truncateTableName(p_table.getName(), p_versionPrefix));

        p_regStmt.execute(l_sql.toString());
    }

    /**
     * Reads each distinct value of the column and updates every row holding that value to its
     * string2HttpSafe form. Columns that are not StringColumn are read but never updated.
     */
    protected void stepEscapeColumnValue(Connection p_filesDBCon, Statement p_regStmt, SqlTable p_table, Column p_column) throws java.sql.SQLException {
        ResultSet l_rset = p_regStmt.executeQuery("SELECT DISTINCT("+p_column.getName()+") FROM "+p_table.getName());
        PreparedStatement l_stmt = p_filesDBCon.prepareStatement("UPDATE "+p_table.getName()+" SET "+p_column.getName() +" = ? "+ "WHERE "+p_column.getName() + " = ? ");

        while (l_rset.next()) {
            if (p_column instanceof StringColumn) {
                String l_columnValue = l_rset.getString(1);
                l_stmt.setString(1, InstallerUtil.string2HttpSafe(l_columnValue));
                l_stmt.setString(2, l_columnValue);
                l_stmt.execute();
            }
        }
    }

    /**
     * Updates one row at a time, located by the primary column. That column is read with getInt,
     * so it must hold int-compatible values. For columns that are not StringColumn the loop reads
     * rows but changes nothing.
     */
    protected void stepEscapeColumnWithPrimaryKey(Connection p_filesDBCon, Statement p_regStmt, SqlTable p_table, Column p_column, Column p_primaryColumn) throws java.sql.SQLException {
        ResultSet l_rset = p_regStmt.executeQuery("SELECT "+p_primaryColumn.getName()+", "+p_column.getName()+" FROM "+p_table.getName());
        PreparedStatement l_stmt = p_filesDBCon.prepareStatement("UPDATE "+p_table.getName()+" SET "+p_column.getName() +" = ? "+ "WHERE "+p_primaryColumn.getName() + " = ? ");

        while (l_rset.next()) {
            if (p_column instanceof StringColumn) {
                int    l_primaryColumnValue = l_rset.getInt(1);
                String l_columnValue = l_rset.getString(2);
                l_stmt.setString(1, InstallerUtil.string2HttpSafe(l_columnValue));
                l_stmt.setInt(2, l_primaryColumnValue);
                l_stmt.execute();
            }
        }
    }

    /**
     * If no namespace row has the custom namespace name, nothing changes. Otherwise its properties
     * are moved to namespace id -4 and the namespace row is deleted.
     */
    protected void stepMakeWebuiNamespaceConstant(Connection p_db, Statement p_stmt) throws java.sql.SQLException {
        PreparedStatement l_ps = null;
        ResultSet l_rs = null;

        try {
            l_ps = p_db.prepareStatement("SELECT NAMESPACE_ID FROM XYF_NAMESPACES WHERE NAMESPACE_NAME = ? ");
            l_ps.setString(1, getWebuiCustomNamespaceName());
            l_rs = l_ps.executeQuery();
            if (l_rs.next()) {
                // move properties to the fixed namespace id and drop the old namespace row
                int l_id = l_rs.getInt(1);
                // The old result set and statement are closed before l_ps is reassigned, because
                // the finally block can close only the last statement held.
                l_rs.close();
                l_ps.close();
                l_ps = p_db.prepareStatement("UPDATE XYF_FILE_PROPERTIES SET PROPERTY_NAMESPACE_ID = ?  WHERE PROPERTY_NAMESPACE_ID = ? ");
                l_ps.setInt(1, -4);
                l_ps.setInt(2, l_id);
                l_ps.executeUpdate();
                l_ps.close();
                l_ps = p_db.prepareStatement("DELETE FROM XYF_NAMESPACES WHERE NAMESPACE_ID = ? ");
                l_ps.setInt(1, l_id);
                l_ps.executeUpdate();
            }
        }
        finally {
            if (l_rs != null)
                l_rs.close();
            if (l_ps != null)
                l_ps.close();
        }

    }

    /**
     * The name goes through the same string2HttpSafe transform this class applies to stored values
     * before it is compared with NAMESPACE_NAME.
     */
    protected String getWebuiCustomNamespaceName() {
        return InstallerUtil.string2HttpSafe("http://www.bridelin.com/namespaces/custom/");
    }

    /**
     * Both queries are built by bindCustomPropWhere, so the existence check and the UPDATE use
     * identical filters. The UPDATE runs only if at least one row matches.
     */
    protected void stepConvertCustomPropNamespace(Connection p_db, Statement p_regStmt) throws java.sql.SQLException {
        PreparedStatement l_ps = null;
        ResultSet l_rs = null;

        try {
            l_ps = bindCustomPropWhere(p_db, "SELECT PROPERTY_NAME FROM XYF_FILE_PROPERTIES ");
            l_rs = l_ps.executeQuery();

            if (l_rs.next()) {
                l_rs.close();
                l_ps.close();
                l_ps = bindCustomPropWhere(p_db, "UPDATE XYF_FILE_PROPERTIES SET PROPERTY_NAMESPACE_ID = -4");
                l_ps.executeUpdate();
            }
        }
        finally {
            if (l_rs != null)
                l_rs.close();
            if (l_ps != null)
                l_ps.close();
        }

    }

    /**
     * Appends the WHERE clause to the given statement and binds namespace -1 and the excluded
     * names. For example, "sortOrder" is excluded by 'sort%', while "lastsearch2" still qualifies
     * because lastsearch is compared by equality. Under SQL LIKE rules, the underscores in the
     * search prefix each match any single character.
     */
    protected java.sql.PreparedStatement bindCustomPropWhere(Connection p_db, String p_stmt) throws java.sql.SQLException {
        PreparedStatement l_ps = null;
        l_ps = p_db.prepareStatement(p_stmt+
                                     " WHERE PROPERTY_NAMESPACE_ID = ? AND "+
                                     "PROPERTY_NAME NOT LIKE ? AND "+
                                     "PROPERTY_NAME <> ? AND "+
                                     "PROPERTY_NAME NOT LIKE ? AND "+
                                     "PROPERTY_NAME NOT LIKE ? AND "+
                                     "PROPERTY_NAME NOT LIKE ? ");
        l_ps.setInt(1, -1);
        l_ps.setString(2, SHARE_FROM_PROPERTY_NAME+"%");
        l_ps.setString(3, LAST_SEARCH_PROPERTY_NAME);
        l_ps.setString(4, BOOKMARKED_SEARCHES_NAME_PREFIX+"%");
        l_ps.setString(5, SORT_ORDER_PROPERTY+"%");
        l_ps.setString(6, PORTAL_DIRECTORY_PROPERTY_NAME+"%");
        return l_ps;
    }

    /**
     * The table name is not used. The statement is a bare DROP INDEX on the index name alone.
     */
    protected void stepDropTableIndex(Connection p_filesDBCon, Statement p_regStmt, String p_tableName, String p_indexName) throws SQLException {
        doProtectedDrop(p_regStmt, p_filesDBCon, "DROP INDEX "+p_indexName);
    }

    /**
     * Any failure is rolled back and ignored, and a failing rollback is ignored as well. The
     * rollback applies to the connection's whole open transaction, not just this statement.
     */
    protected void doProtectedDrop(Statement p_regStmt, Connection p_filesDBCon, String p_dropSql) {
        try {p_regStmt.execute(p_dropSql);}
        catch (SQLException l_sqe) {
            try {p_filesDBCon.rollback();}
            catch (SQLException l_sqe2) {}

        }
    }

    /**
     * For each zero-size blob, finds its storage root and joins it to the stored filename by plain
     * concatenation, with no separator added. Missing parent directories and a missing file are
     * created, and existing files are left as they are. Rows whose location id has no storage
     * location row are skipped.
     */
    protected void stepCreateZeroLengthFile(Connection p_filesDBCon, PreparedStatement p_pstmt, ResultSet p_rset, Connection p_bridelinDBCon) throws InstallModelException, SQLException {
        String l_sql = "SELECT STORAGE_LOCATION, STORAGE_FILENAME "+
                      "  FROM XYF_BLOBS "+
                      " WHERE BLOB_SIZE = 0 ";

        p_pstmt = p_filesDBCon.prepareStatement(l_sql);
        p_rset = p_pstmt.executeQuery();

        File l_file = null;

        try {
            while (p_rset.next()) {
                int l_storageLocationID = p_rset.getInt(1);
                String l_storageFileName = p_rset.getString(2);

                String l_storageLocation = getStorageLocation(p_bridelinDBCon, l_storageLocationID);

                if(l_storageLocation != null) {
                    l_file = new File( l_storageLocation + l_storageFileName);

                    File l_dateDir = l_file.getParentFile();
                    // If mkdirs reports failure, the step stops with InstallModelException.
                    // Because no marker is written, the next run retries it.
                    if( !l_dateDir.exists()) {
                        boolean l_created = l_dateDir.mkdirs();
                        if( !l_created)
                            throw new InstallModelException("DocstoreUpgradeFrom40To41:668", "Failed to create directory: " +
                                l_dateDir.getAbsolutePath());
                    }

                    if( !l_file.exists())
                        l_file.createNewFile();
                }
            }
        }
        catch(IOException l_ioe) {
            throw new InstallModelException("DocstoreUpgradeFrom40To41:689", l_ioe);
        }
        finally {
            if(p_rset != null) {
                p_rset.close();
                p_rset = null;
            }
            if(p_pstmt != null) {
                p_pstmt.close();
                p_pstmt = null;
            }
        }
    }

    /**
     * Empty in this class, so the 4.1.12 block only records its marker.
     */
    protected void stepCreateTempSearchTable(Connection p_filesDBCon, Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon) throws InstallModelException, SQLException {
        /*
         * stub method meant to be filled in by
         * sub classes.
         */
    }

    /**
     * Empty here. The 4.1.13 block still marks it done.
     */
    protected void stepAddVolatileToDB2(Connection p_filesDBCon) throws SQLException {
        /*
         * stub method meant to be filled in by
         * sub classes.
         */
    }

    /**
     * Empty here. The 4.1.18 block records its marker without changing any paths.
     */
    protected void stepFixCaselessPaths(Connection p_filesDBCon) throws SQLException {
        /*
         * stub method meant to be filled in by
         * sub classes.
         */
    }

    /**
     * Creates the table from the handler's definition for the given version, using the same
     * mechanism as stepRecreateTable.
     */
    protected void stepAddSizeOffsetCommittedTable(Connection p_filesDBCon, Statement p_regStmt, TableHandler p_tableHandler, SqlTable p_table, int p_majorVersion, int p_minorVersion, int p_patchVersion) throws SQLException {
        p_regStmt.execute(p_tableHandler.getCreateStatement(p_table, p_majorVersion, p_minorVersion, p_patchVersion));
    }

    /**
     * Each index gets its own marker, p_step + "_" + i. The caller writes p_step itself only after
     * the whole loop finishes.
     */
    protected void stepAddSizeOffsetCommittedIndexes(Connection p_filesDBCon, Statement p_regStmt, TableHandler p_tableHandler, SqlTable p_table, int p_majorVersion, int p_minorVersion, int p_patchVersion, String p_step) throws SQLException {

        Index[] l_indexes = p_table.getIndexes(p_majorVersion, p_minorVersion, p_patchVersion);

        for (int i = 0; i < l_indexes.length; i++) {
            String l_step = p_step+"_"+i;
            if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                p_regStmt.execute(p_tableHandler.getCreateIndexStatement(l_indexes[i], p_table, p_majorVersion, p_minorVersion, p_patchVersion));
                setStep(RESTART_TABLE, l_step, p_filesDBCon, CREATE_INDEX, new String[] {p_table.getName(), l_indexes[i].getName()});}
        }
    }

    /**
     * Empty here. Step D4.1.19_3 is recorded as done.
     */
    protected void stepAddVolatileToSizeOffsetCommitted(Connection p_filesDBCon) throws SQLException {
        /*
         * stub method meant to be filled in by
         * sub classes.
         */
    }

    /**
     * Renumbers every used offset row from the global sequence. If NEXT_VALUE is 100 and two rows
     * qualify, they are inserted into the committed table with ids 101 and 102, the source rows
     * are updated to the same ids, and the sequence is raised to 102 only if it is currently below
     * that.
     */
    protected void stepPopulateSizeOffsetCommitted(Connection p_filesDBCon, Connection p_bridelinDBCon) throws SQLException {

        // step to move from XYF_SIZE_OFFSET to XYF_SIZE_OFFSET_COMMITTED table

        String l_bridelinSelectSql = "SELECT NEXT_VALUE "+
                                   "FROM XY_SEQUENCES "+
                                   " WHERE SEQUENCE_NAME = 'xyf_size_offset' ";

        // Rows whose USED_FLAG is NULL are also excluded, because != never matches NULL in SQL.
        String l_selectSql = "SELECT OFFSET_ID, FILE_ID, FILE_SIZE "+
                             "  FROM XYF_SIZE_OFFSET "+
                             " WHERE USED_FLAG != 'N' ";

        String l_insertSql = "INSERT INTO XYF_SIZE_OFFSET_COMMITTED (OFFSET_ID, FILE_ID, FILE_SIZE) VALUES (?,?,?) ";

        String l_updateSql = "UPDATE XYF_SIZE_OFFSET SET OFFSET_ID = ? WHERE OFFSET_ID = ? AND FILE_ID = ? ";

        String l_bridelinUpdateSql = "UPDATE XY_SEQUENCES "+
                                   "   SET NEXT_VALUE = ? "+
                                   " WHERE SEQUENCE_NAME = 'xyf_size_offset' "+
                                   "   AND NEXT_VALUE < ? ";

        PreparedStatement l_bridelinSelectPstmt = null;
        PreparedStatement l_selectPstmt = null;
        PreparedStatement l_insertPstmt = null;
        PreparedStatement l_updatePstmt = null;
        PreparedStatement l_bridelinUpdatePstmt = null;

        ResultSet l_rset = null;

        int l_sequence = 1;

        try {
            l_bridelinSelectPstmt = p_bridelinDBCon.prepareStatement(l_bridelinSelectSql);

            l_selectPstmt = p_filesDBCon.prepareStatement(l_selectSql);
            l_insertPstmt = p_filesDBCon.prepareStatement(l_insertSql);
            l_updatePstmt = p_filesDBCon.prepareStatement(l_updateSql);

            l_bridelinUpdatePstmt = p_bridelinDBCon.prepareStatement(l_bridelinUpdateSql);

            l_rset = l_bridelinSelectPstmt.executeQuery();

            // Assumes the sequence row exists. On an empty result, getInt throws SQLException and
            // the step fails without a marker.
            l_rset.next();
            l_sequence = l_rset.getInt(1);

            l_rset.close();

            l_rset = l_selectPstmt.executeQuery();

            while (l_rset.next()) {
                l_sequence++;

                int l_offsetID = l_rset.getInt(1);
                int l_fileID = l_rset.getInt(2);
                long l_fileSize = l_rset.getLong(3);

                l_insertPstmt.setInt(1, l_sequence);
                l_insertPstmt.setInt(2, l_fileID);
                l_insertPstmt.setLong(3, l_fileSize);

                l_insertPstmt.executeUpdate();

                l_updatePstmt.setInt(1, l_sequence);
                // The source row is located by its old OFFSET_ID together with FILE_ID, then given
                // the same new id as the inserted copy.
                l_updatePstmt.setInt(2, l_offsetID);
                l_updatePstmt.setInt(3, l_fileID);

                l_updatePstmt.executeUpdate();
            }

            l_bridelinUpdatePstmt.setInt(1, l_sequence);
            l_bridelinUpdatePstmt.setInt(2, l_sequence);

            l_bridelinUpdatePstmt.executeUpdate();

            // Commits only the global connection here. The files-side inserts and updates wait for
            // a later commit on the files connection.
            p_bridelinDBCon.commit();
        }
        finally {
            if(l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
            if(l_bridelinSelectPstmt != null) {
                l_bridelinSelectPstmt.close();
                l_bridelinSelectPstmt = null;
            }
            if(l_selectPstmt != null) {
                l_selectPstmt.close();
                l_selectPstmt = null;
            }
            if(l_insertPstmt != null) {
                l_insertPstmt.close();
                l_insertPstmt = null;
            }
            if(l_updatePstmt != null) {
                l_updatePstmt.close();
                l_updatePstmt = null;
            }
            if(l_bridelinUpdatePstmt != null) {
                l_bridelinUpdatePstmt.close();
                l_bridelinUpdatePstmt = null;
            }
        }
    }

    /**
     * Empty here. Step D4.1.20_1 is marked done without touching any procedures.
     */
    protected void stepRenameDatabaseStoredProcedures(Connection p_filesDBCon, Statement p_regStmt, DocstoreInfo p_dbInfo) throws SQLException {
        /*
         * stub method meant to be filled in by
         * sub classes.
         */
    }

    /**
     * Selects comments that are neither NULL nor empty, and rewrites each one through
     * string2HttpSafe, locating the row by FILE_ID and FILE_VERSION_ID.
     */
    protected void stepUpgradeXYFFileVersions(Connection p_filesDBCon, PreparedStatement p_stmt, ResultSet p_rset) throws SQLException {
        p_stmt = p_filesDBCon.prepareStatement("SELECT FILE_ID, FILE_VERSION_ID, VER_COMMENT FROM XYF_FILE_VERSIONS WHERE VER_COMMENT IS NOT NULL AND VER_COMMENT != ''");
        p_rset = p_stmt.executeQuery();
        PreparedStatement l_stmt = p_filesDBCon.prepareStatement("UPDATE XYF_FILE_VERSIONS SET VER_COMMENT = ? WHERE FILE_ID = ? AND FILE_VERSION_ID = ?");
        while (p_rset.next()) {
            l_stmt.setString(1, InstallerUtil.string2HttpSafe(p_rset.getString(3)));
            l_stmt.setInt(2, p_rset.getInt(1));
            l_stmt.setInt(3, p_rset.getInt(2));
            l_stmt.executeUpdate();
        }
    }

    /**
     * Returns the root matching the running OS, or null when no row has that id. An os.name such
     * as "Windows Server" picks the Windows column, and "Linux" picks the Unix column.
     */
    protected String getStorageLocation(Connection p_bridelinDBCon, int p_storageLocationID) throws SQLException {

        String l_sql = "SELECT WINDOWS_STORAGE_LOCATION, UNIX_STORAGE_LOCATION "+
                       "  FROM XY_STORAGE_LOCATIONS "+
                       " WHERE STORAGE_LOCATION_ID = ? ";

        PreparedStatement l_pstmt = null;
        ResultSet l_rset = null;

        String l_storageLocation = null;

        try {
            l_pstmt = p_bridelinDBCon.prepareStatement(l_sql);

            l_pstmt.setInt(1, p_storageLocationID);

            l_rset = l_pstmt.executeQuery();

            if (l_rset.next()) {
                String l_windowsStorageLocation = l_rset.getString(1);
                String l_unixStorageLocation = l_rset.getString(2);

                // The check is case-insensitive because os.name is lowercased before searching for
                // "windows".
                if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1)
                    l_storageLocation = l_windowsStorageLocation;
                else
                    l_storageLocation = l_unixStorageLocation;
            }

            return l_storageLocation;
        }
        finally {
            if(l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
            if(l_pstmt != null) {
                l_pstmt.close();
                l_pstmt = null;
            }
        }
    }
}
