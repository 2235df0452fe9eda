/*
 * Defines the ordered list of docstore schema changes for the 7.2 upgrade, plus the step methods
 * that list names as strings. Those methods rewrite rows in docstore tables and read settings and
 * property definitions from the global schema. The long data migrations all follow one pattern.
 * They read MIN, MAX and COUNT of a key column and walk fixed-width key windows. For each window
 * they check isStepCompleted with an ID built from its bounds before doing any work, and call
 * setStepCompleted once the window is written. Protected methods return SQL text whose bind order
 * the batch loops depend on, and private helpers normalise malformed paths and split long strings
 * into 2000-character rows.
 */
package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.fileSystem.FixFilePropertiesPID;
import com.bridelin.installer.databases.DocstoreSchemaInfoInternal;
import com.bridelin.installer.upgrade.upgradeSteps.AddColumnUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.DropIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.DropPrimaryKeyUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.NullUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RenameTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.PrincipalUpgradeCache;
import com.bridelin.security.DefaultPrincipalManager;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceUser;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.search.engine.IndexingRequest;
import com.bridelin.storageServer.search.engine.sql.IndexingRequestManagerSql;
import com.bridelin.storageServer.tables.IDG_USERS;
import com.bridelin.storageServer.tables.XYF_ACTION_LOG;
import com.bridelin.storageServer.tables.XYF_BLOBS;
import com.bridelin.storageServer.tables.XYF_CACHED_PRINCIPALS;
import com.bridelin.storageServer.tables.XYF_COMMENTS;
import com.bridelin.storageServer.tables.XYF_FILES;
import com.bridelin.storageServer.tables.XYF_INDEX_QUEUE;
import com.bridelin.storageServer.tables.XYF_LOGS;
import com.bridelin.storageServer.tables.XYF_PARSE_QUEUE;
import com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUPS;
import com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUP_ALIASES;
import com.bridelin.storageServer.tables.XYF_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET;
import com.bridelin.storageServer.tables.XYF_SUBSCRIPTIONS;
import com.bridelin.storageServer.tables.XYF_URLS;
import com.bridelin.storageServer.tables.BRIDELIN_VERSION;
import com.bridelin.storageServer.tables.XY_PRINCIPAL_MANAGER_IMPLS;
import com.bridelin.storageServer.tables.XY_PROPERTIES;
import com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS;
import com.bridelin.util.IntHashMap;
import com.bridelin.util.XmlParserFactory;
import com.bridelin.util.api.ServletUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Core docstore upgrades to 7.2.
 *
 */
public abstract class CoreDocstoreSchema72Upgrader extends CoreDocstoreSchemaUpgrader
{
    /**
     * Major version number.
     */
    private static final int MAJOR_VERSION = 7;
    /**
     * Minor version number.
     */
    private static final int MINOR_VERSION = 2;
    /**
     * Upgrade prefix.
     */
    private static final String UPGRADE_PREFIX = "V710_";
    /**
     * Width of the first PRINCIPAL_ID window in stepUpgradeHomeDirectoryInitializeProp: the window
     * starts one below MIN(PRINCIPAL_ID) and its exclusive upper bound is this many higher, so
     * with MIN 1 it selects users 1 to 1499.
     */
    private static final int USER_HOME_DIR_UPDATE_BATCH_COUNT = 1500;
    /**
     * Width of each key window in the principal lookup and alias batch loops; because the queries
     * use strict < and > bounds, a window covers this value minus one IDs, e.g. with MIN 1 the
     * first window takes IDs 1 to 19999 and the next starts at 20000.
     */
    private static final int PRINC_LOOKUPS_BATCH_COUNT = 20000;
    /**
     * Class name looked up in XY_PRINCIPAL_MANAGER_IMPLS by stepFixupXYCorePrincLookupAliases; the
     * implementation ID found for it is what the three alias updates write into PRINCIPAL_IMPL_ID.
     */
    private static final String CORE_PM_IMPL_NAME = "com.bridelin.security.api.BridelinCorePrincipalManager";
    /**
     * This ID, the next three and UNAUTHENTICATED_PRINCIPAL_ID fill, in that order, the five bind
     * markers of getPrincipalLookupSysPrincWhere when system principals are reassigned to the core
     * principal manager.
     */
    private static final String OWNER_PRINCIPAL_ID = "OWNER@PUBLIC";
    private static final String ALL_PRINCIPALS_PRINCIPAL_ID = "ALL_PRINCIPALS@PUBLIC";
    private static final String NO_USER_PRINCIPAL_ID = "NO_USER@PUBLIC";
    private static final String AUTHENTICATED_PRINCIPAL_ID = "AUTHENTICATED@PUBLIC";

    /**
     * Builds a new array on every call, listing the 7.2 steps in the order they run; each entry
     * starts with major 7, minor 2 and a step number, and carries a restart ID of the form
     * D7.2.<step>_<n>, where n counts the entries sharing that step number from 0.
     */
    @Override
    public UpgradeStep[] getUpgradeSteps()
    {
        // Plain UpgradeStep entries give a string equal to a step method name below, followed by
        // one or two label strings, some empty, so renaming a method means changing its string
        // here too. Typed entries take the table singleton and an index or column constant
        // instead, and an AddColumnUpgradeStep with an extra string names a method here, such as
        // stepSeedPropDerived for IS_DERIVED. Order within a step number matters: at step 72, for
        // example, XYF_COMMENTS_N1 is dropped and then created again under the same constant.
        UpgradeStep[] l_steps = {
                // 7.2
            // DO NOT DELETE THESE NULL STEPS:
            // Their presence in this array corresponds to where the string lived in the old array of strings.
            // If you remove a string, you need to add a null step here (in the same spot) with the step number.
            new NullUpgradeStep(7, 2, 0),
            new UpgradeStep(7, 2, 2, "stepMarkLockTablesVolatile", "PROCESS_TABLE", "XYF_LOCKS", "D7.2.2_0"),
            new NullUpgradeStep(7, 2, 6),
            new NullUpgradeStep(7, 2, 7),
            new NullUpgradeStep(7, 2, 8),
            new NullUpgradeStep(7, 2, 9),
            new NullUpgradeStep(7, 2, 10),
            new RenameTableUpgradeStep(7, 2, 11, BRIDELIN_VERSION.getInstance(), "D7.2.11_0", getUpgradePrefix()),
            new CreateTableUpgradeStep(7, 2, 11, BRIDELIN_VERSION.getInstance(), "D7.2.11_1"),
            new CreateIndexUpgradeStep(7, 2, 11, BRIDELIN_VERSION.getInstance(), BRIDELIN_VERSION.BRIDELIN_VERSION_U1, "D7.2.11_2"),
            new UpgradeStep(7, 2, 11, "stepRepopulateVersionTable", "PROCESS_TABLE",
                    "BRIDELIN_VERSION", "D7.2.11_3"),
            new NullUpgradeStep(7, 2, 12),
            new NullUpgradeStep(7, 2, 13),
            new NullUpgradeStep(7, 2, 14),
            new NullUpgradeStep(7, 2, 15),
            new NullUpgradeStep(7, 2, 16),
            new NullUpgradeStep(7, 2, 17),
            new NullUpgradeStep(7, 2, 18),
            new UpgradeStep(7, 2, 19, "stepMigratePropInfos", "", "", "D7.2.19_0"),
            new CreateTableUpgradeStep(7, 2, 20, XYF_PRINCIPAL_LOOKUP_ALIASES.getInstance(), "D7.2.20_0"),
            new CreateIndexUpgradeStep(7, 2, 20, XYF_PRINCIPAL_LOOKUP_ALIASES.getInstance(), XYF_PRINCIPAL_LOOKUP_ALIASES.XYF_PLKUP_ALSS_U1, "D7.2.20_1"),
            new CreateIndexUpgradeStep(7, 2, 20, XYF_PRINCIPAL_LOOKUP_ALIASES.getInstance(), XYF_PRINCIPAL_LOOKUP_ALIASES.XYF_PLKUP_ALSS_U2, "D7.2.20_2"),
            new UpgradeStep(7, 2, 20, "stepPopulatePrincLookupAliasesTable", "PROCESS_TABLE",
                    "XYF_PRINCIPAL_LOOKUP_ALIASES", "D7.2.20_3"),
            new NullUpgradeStep(7, 2, 21),
            new NullUpgradeStep(7, 2, 22),
            new NullUpgradeStep(7, 2, 23),
            new NullUpgradeStep(7, 2, 24),
            new NullUpgradeStep(7, 2, 25),
            new AddColumnUpgradeStep(7, 2, 31, XYF_SUBSCRIPTIONS.getInstance(), XYF_SUBSCRIPTIONS.MODULE_ID, "D7.2.31_0"),
            new UpgradeStep(7, 2, 31, "stepPopulateModuleIdInSubscriptions", "", "", "D7.2.31_1"),
            new UpgradeStep(7, 2, 32, "stepUpgradeHomeDirectoryInitializeProp", "INIT_HOME_DIR_PROP", "", "D7.2.32_0"),
            new UpgradeStep(7, 2, 35, "stepConvertBookmarks", "TRANSLATE_BOOKMARKS", "", "D7.2.35_0"),
            new UpgradeStep(7, 2, 35, "stepConvertBookmarksToEntryIDs",
                    "XM_BOOKMARKS_CONVERT_TO_ENTRY_ID", "", "D7.2.35_1"),
            // This step fixes the core PM entries in the lookup aliases table.
            new UpgradeStep(7, 2, 38, "stepFixupXYCorePrincLookupAliases", "PROCESS_TABLE", "XYF_PRINCIPAL_LOOKUP_ALIASES", "D7.2.38_0"),
            new AddColumnUpgradeStep(7, 2, 40, XYF_PROPERTIES.getInstance(), XYF_PROPERTIES.IS_DERIVED, "stepSeedPropDerived", "D7.2.40_0"),
            new UpgradeStep(7, 2, 43, "stepUpgradeLogColumns", "UPDATING_LOG_COLUMNS", "D7.2.43_0"),
            new NullUpgradeStep(7, 2, 44),
            new NullUpgradeStep(7, 2, 45),
            new NullUpgradeStep(7, 2, 46),
            new NullUpgradeStep(7, 2, 47),
            new NullUpgradeStep(7, 2, 48),
            new NullUpgradeStep(7, 2, 49),
            new NullUpgradeStep(7, 2, 50),
            new NullUpgradeStep(7, 2, 51),
            new NullUpgradeStep(7, 2, 52),
            new NullUpgradeStep(7, 2, 53),
            new NullUpgradeStep(7, 2, 54),
            new NullUpgradeStep(7, 2, 55),
            new NullUpgradeStep(7, 2, 56),
            new NullUpgradeStep(7, 2, 57),
            new NullUpgradeStep(7, 2, 58),
            new NullUpgradeStep(7, 2, 59),
            new NullUpgradeStep(7, 2, 60),
            new NullUpgradeStep(7, 2, 61),
            new NullUpgradeStep(7, 2, 62),
            new NullUpgradeStep(7, 2, 63),
            new NullUpgradeStep(7, 2, 64),
            new NullUpgradeStep(7, 2, 65),
            new NullUpgradeStep(7, 2, 66),
            new NullUpgradeStep(7, 2, 67),
            new NullUpgradeStep(7, 2, 68),
            new NullUpgradeStep(7, 2, 69),
            new UpgradeStep(7, 2, 70, "stepUpdatePermissionsProcedure", "CREATE_STORED_PROCEDURE", "XYF_PERMISSIONS", "D7.2.70_0"),
            new NullUpgradeStep(7, 2, 71),
            new DropIndexUpgradeStep(7, 2, 72, XYF_COMMENTS.getInstance(), XYF_COMMENTS.XYF_COMMENTS_N1, "D7.2.72_0"),
            new CreateIndexUpgradeStep(7, 2, 72, XYF_COMMENTS.getInstance(), XYF_COMMENTS.XYF_COMMENTS_N1, "D7.2.72_1"),
            new NullUpgradeStep(7, 2, 73),
            new NullUpgradeStep(7, 2, 74),
            new NullUpgradeStep(7, 2, 75),
            new NullUpgradeStep(7, 2, 76),
            new NullUpgradeStep(7, 2, 77),
            new NullUpgradeStep(7, 2, 78),
            new NullUpgradeStep(7, 2, 79),
            new NullUpgradeStep(7, 2, 80),
            new NullUpgradeStep(7, 2, 81),
            new NullUpgradeStep(7, 2, 82),
            new NullUpgradeStep(7, 2, 83),
            new NullUpgradeStep(7, 2, 84),
            new NullUpgradeStep(7, 2, 85),
            new NullUpgradeStep(7, 2, 86),
            new UpgradeStep(7, 2, 87, "stepRecreatePermissionsProcedure", "RECREATE_STORED_PROCEDURE", "XYF_PERMISSIONS", "D7.2.87_0"),
            new UpgradeStep(7, 2, 88, "stepGrantExecuteForPermissionsProcedure", "GRANT_EXECUTE_FOR_STORED_PROCEDURE",   "XYF_PERMISSIONS", "D7.2.88_0"),
            new NullUpgradeStep(7, 2, 89),
            new DropIndexUpgradeStep(7, 2, 90, XYF_SIZE_OFFSET.getInstance(), XYF_SIZE_OFFSET.XYF_SIZE_OFFSET_N1$1, "D7.2.90_0"),
            new CreateIndexUpgradeStep(7, 2, 90, XYF_SIZE_OFFSET.getInstance(), XYF_SIZE_OFFSET.XYF_SIZE_OFFSET_N1, "D7.2.90_1"),
            new NullUpgradeStep(7, 2, 91),
            new NullUpgradeStep(7, 2, 92),
            new NullUpgradeStep(7, 2, 93),
            new DropIndexUpgradeStep(7, 2, 94, XYF_FILES.getInstance(), XYF_FILES.XYF_FILES_U1, "D7.2.94_0"),
            new CreateIndexUpgradeStep(7, 2, 94, XYF_FILES.getInstance(), XYF_FILES.XYF_FILES_U1, "D7.2.94_1"),
            new CreateIndexUpgradeStep(7, 2, 94, XYF_URLS.getInstance(), XYF_URLS.XYF_URLS_N2, "D7.2.94_2"),
            new CreateIndexUpgradeStep(7, 2, 94, XYF_URLS.getInstance(), XYF_URLS.XYF_URLS_N3, "D7.2.94_3"),
            new DropIndexUpgradeStep(7, 2, 94, XYF_CACHED_PRINCIPALS.getInstance(), XYF_CACHED_PRINCIPALS.XYF_CACHED_PRNS_U1, "D7.2.94_4"),
            new CreateIndexUpgradeStep(7, 2, 94, XYF_CACHED_PRINCIPALS.getInstance(), XYF_CACHED_PRINCIPALS.XYF_CACHED_PRNS_U1, "D7.2.94_5"),
            new NullUpgradeStep(7, 2, 95),
            new UpgradeStep(7, 2, 96, "stepRecreatePermissionsProcedureMssqlOnly", "RECREATE_STORED_PROCEDURE", "XYF_PERMISSIONS", "D7.2.96_0"),
            new UpgradeStep(7, 2, 96, "stepGrantExecuteForPermissionsProcedureMssqlOnly", "GRANT_EXECUTE_FOR_STORED_PROCEDURE", "XYF_PERMISSIONS", "D7.2.96_1"),
            new NullUpgradeStep(7, 2, 97),
            new NullUpgradeStep(7, 2, 98),
            new NullUpgradeStep(7, 2, 99),
            new NullUpgradeStep(7, 2, 100),
            new NullUpgradeStep(7, 2, 101),
            new NullUpgradeStep(7, 2, 102),
            new DropPrimaryKeyUpgradeStep(7, 2, 103, XYF_FILES.getInstance(), XYF_FILES.XYF_FILES_U1,
                    "D7.2.103_0", false),
            new CreateIndexUpgradeStep(7, 2, 103, XYF_FILES.getInstance(), XYF_FILES.XYF_FILES_U3,
                    "D7.2.103_1"),
            new DropIndexUpgradeStep(7, 2, 103, XYF_URLS.getInstance(), XYF_URLS.XYF_URLS_U2, "D7.2.103_2"),
            new CreateIndexUpgradeStep(7, 2, 103, XYF_URLS.getInstance(), XYF_URLS.XYF_URLS_U4,
                    "D7.2.103_3"),
            new NullUpgradeStep(7, 2, 104),
            new NullUpgradeStep(7, 2, 105),
            new UpgradeStep(7, 2, 106, "stepFixInvalidPaths", "XM_FIX_INVALID_PATHS", "D7.2.106_0"),
            new NullUpgradeStep(7, 2, 107),
            new NullUpgradeStep(7, 2, 108),
            new NullUpgradeStep(7, 2, 109),
            // reset XYF_BLOBS.RECOVER_DATE
            new UpgradeStep(7, 2, 110, "stepResetRecoveryFlag", "XM_RESET_RECOVERY_FLAG_UPGRADE", "XYF_BLOBS",
                    "D7.2.110_0"),
            new NullUpgradeStep(7, 2, 111),
            new NullUpgradeStep(7, 2, 112),
            new NullUpgradeStep(7, 2, 113),
            new NullUpgradeStep(7, 2, 114),
            new NullUpgradeStep(7, 2, 115),
            new NullUpgradeStep(7, 2, 116),
            new NullUpgradeStep(7, 2, 117),
            new NullUpgradeStep(7, 2, 118),
            new NullUpgradeStep(7, 2, 119),
            new NullUpgradeStep(7, 2, 120),
            new NullUpgradeStep(7, 2, 121),
            new NullUpgradeStep(7, 2, 122),
            new UpgradeStep(7, 2, 123, "stepUpgradeTimestampColumns", "XM_UPDATING_TIMESTAMP_COLUMNS",
                    "D7.2.123_0"),
            new NullUpgradeStep(7, 2, 124),
            new NullUpgradeStep(7, 2, 125),
            new CreateIndexUpgradeStep(7, 2, 126, XYF_BLOBS.getInstance(), XYF_BLOBS.XYF_BLOBS_N4,
                    "D7.2.126_0"),
            new CreateIndexUpgradeStep(7, 2, 127, XYF_BLOBS.getInstance(), XYF_BLOBS.XYF_BLOBS_N5,
                    "D7.2.127_0"),
            new DropIndexUpgradeStep(7, 2, 128, XYF_LOGS.getInstance(), XYF_LOGS.XYF_LOGS_N2,
                    "D7.2.128_0"),
            new DropIndexUpgradeStep(7, 2, 128, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_N5,
                    "D7.2.128_1"),
            new UpgradeStep(7, 2, 128, "stepUpgradeTimestampColumnsOnMSSQL", "XM_UPDATING_TIMESTAMP_COLUMNS_MSSQL",
                    "D7.2.128_2"),
            new CreateIndexUpgradeStep(7, 2, 128, XYF_LOGS.getInstance(), XYF_LOGS.XYF_LOGS_N2,
                    "D7.2.128_3"),
            new CreateIndexUpgradeStep(7, 2, 128, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_N5,
                    "D7.2.128_4"),
            new CreateTableUpgradeStep(7, 2, 129, XYF_PARSE_QUEUE.getInstance(), "D7.2.129_0"),
            new CreateTableUpgradeStep(7, 2, 129, XYF_INDEX_QUEUE.getInstance(), "D7.2.129_1"),
            new NullUpgradeStep(7, 2, 130),
            new NullUpgradeStep(7, 2, 131),
            new DropIndexUpgradeStep(7, 2, 132, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U1, "D7.2.132_0"),
            new DropIndexUpgradeStep(7, 2, 132, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U2, "D7.2.132_1"),
            new DropIndexUpgradeStep(7, 2, 132, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U3, "D7.2.132_2"),
            new DropIndexUpgradeStep(7, 2, 132, XYF_INDEX_QUEUE.getInstance(), XYF_INDEX_QUEUE.XYF_INDEX_QUEUE_U1, "D7.2.132_3"),
            new DropIndexUpgradeStep(7, 2, 132, XYF_INDEX_QUEUE.getInstance(), XYF_INDEX_QUEUE.XYF_INDEX_QUEUE_U2$1,
                    "D7.2.132_4"),
            new CreateIndexUpgradeStep(7, 2, 132, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U1, "D7.2.132_5"),
            new CreateIndexUpgradeStep(7, 2, 132, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U2, "D7.2.132_6"),
            new CreateIndexUpgradeStep(7, 2, 132, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U3, "D7.2.132_7"),
            new CreateIndexUpgradeStep(7, 2, 132, XYF_INDEX_QUEUE.getInstance(), XYF_INDEX_QUEUE.XYF_INDEX_QUEUE_U1, "D7.2.132_8"),
            new CreateIndexUpgradeStep(7, 2, 132, XYF_INDEX_QUEUE.getInstance(), XYF_INDEX_QUEUE.XYF_INDEX_QUEUE_U2$1, "D7.2.132_9"),
            new NullUpgradeStep(7, 2, 133),
            new NullUpgradeStep(7, 2, 134),
            new NullUpgradeStep(7, 2, 135),
            new DropIndexUpgradeStep(7, 2, 136, XYF_CACHED_PRINCIPALS.getInstance(), XYF_CACHED_PRINCIPALS.XYF_CACHED_PRNS_U2, "D7.2.136_0"),
            new CreateIndexUpgradeStep(7, 2, 136, XYF_CACHED_PRINCIPALS.getInstance(), XYF_CACHED_PRINCIPALS.XYF_CACHED_PRNS_U2, "D7.2.136_1"),
            new NullUpgradeStep(7, 2, 137),
            new NullUpgradeStep(7, 2, 138),
            new AddColumnUpgradeStep(7, 2, 139, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.SOURCE_OPERATION, "stepPopulateParseOperation", "D7.2.139_0"),
            new AddColumnUpgradeStep(7, 2, 139, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.PRIMARY_INDEX_ID, "stepConvertParsingToGlobal", "D7.2.139_1"),
            new AddColumnUpgradeStep(7, 2, 139, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.SECONDARY_INDEX_ID, "D7.2.139_2"),
            new DropIndexUpgradeStep(7, 2, 139, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U4, "D7.2.139_3"),
            new DropIndexUpgradeStep(7, 2, 139, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U5, "D7.2.139_4"),
            new DropIndexUpgradeStep(7, 2, 139, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U6, "D7.2.139_5"),
            new CreateIndexUpgradeStep(7, 2, 139, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U5, "D7.2.139_6"),
            new CreateIndexUpgradeStep(7, 2, 139, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U6, "D7.2.139_7"),
            new AddColumnUpgradeStep(7, 2, 139, XYF_INDEX_QUEUE.getInstance(), XYF_INDEX_QUEUE.SOURCE_OPERATION, "stepPopulateIndexOperation", "D7.2.139_8"),
            new AddColumnUpgradeStep(7, 2, 139, XYF_INDEX_QUEUE.getInstance(), XYF_INDEX_QUEUE.TARGET_INDEX_ID, "stepConvertIndexingToGlobal", "D7.2.139_9"),
            new DropIndexUpgradeStep(7, 2, 139, XYF_INDEX_QUEUE.getInstance(), XYF_INDEX_QUEUE.XYF_INDEX_QUEUE_U2$1, "D7.2.139_10"),
            new DropIndexUpgradeStep(7, 2, 139, XYF_INDEX_QUEUE.getInstance(), XYF_INDEX_QUEUE.XYF_INDEX_QUEUE_U2, "D7.2.139_11"),
            new DropIndexUpgradeStep(7, 2, 139, XYF_INDEX_QUEUE.getInstance(), XYF_INDEX_QUEUE.XYF_INDEX_QUEUE_U3, "D7.2.139_12"),
            new DropIndexUpgradeStep(7, 2, 139, XYF_INDEX_QUEUE.getInstance(), XYF_INDEX_QUEUE.XYF_INDEX_QUEUE_U4, "D7.2.139_13"),
            new CreateIndexUpgradeStep(7, 2, 139, XYF_INDEX_QUEUE.getInstance(), XYF_INDEX_QUEUE.XYF_INDEX_QUEUE_U2, "D7.2.139_14"),
            new CreateIndexUpgradeStep(7, 2, 139, XYF_INDEX_QUEUE.getInstance(), XYF_INDEX_QUEUE.XYF_INDEX_QUEUE_U3, "D7.2.139_15"),
            new CreateIndexUpgradeStep(7, 2, 139, XYF_INDEX_QUEUE.getInstance(), XYF_INDEX_QUEUE.XYF_INDEX_QUEUE_U4, "D7.2.139_16"),
            new CreateIndexUpgradeStep(7, 2, 140, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U4, "D7.2.140_0"),
            new NullUpgradeStep(7, 2, 141),
            new NullUpgradeStep(7, 2, 142),
            new DropIndexUpgradeStep(7, 2, 143, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U3, "D7.2.143_0"),
            new DropIndexUpgradeStep(7, 2, 143, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U4, "D7.2.143_1"),
            new DropIndexUpgradeStep(7, 2, 143, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U5, "D7.2.143_2"),
            new DropIndexUpgradeStep(7, 2, 143, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U7, "D7.2.143_3"),
            new CreateIndexUpgradeStep(7, 2, 143, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U7, "D7.2.143_4"),
            new DropIndexUpgradeStep(7, 2, 143, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U8, "D7.2.143_5"),
            new CreateIndexUpgradeStep(7, 2, 143, XYF_PARSE_QUEUE.getInstance(), XYF_PARSE_QUEUE.XYF_PARSE_QUEUE_U8, "D7.2.143_6"),
            new NullUpgradeStep(7, 2, 144),
            new CreateIndexUpgradeStep(7, 2, 145, XYF_FILES.getInstance(), XYF_FILES.XYF_FILES_U4, "D7.2.145_0"),
            new NullUpgradeStep(7, 2, 146),
            new NullUpgradeStep(7, 2, 147),
        };
        return l_steps;
    }

    /**
     * Supplies UPGRADE_PREFIX, which getUpgradeSteps hands to the RenameTableUpgradeStep for
     * BRIDELIN_VERSION at step 11.
     */
    @Override
    public String getUpgradePrefix()
    {
        return UPGRADE_PREFIX;
    }

    /**
     * Empty in this class, so step 123 does no database work here unless a subclass overrides this
     * method.
     */
    public void stepUpgradeTimestampColumns() throws SQLException, InstallModelException, NoValueException
    {
    }

    /**
     * Empty in this class; in the step list it sits between the drops of XYF_LOGS_N2 and
     * XYF_ACTION_LOG_N5 and their recreation at step 128, so an override runs while those indexes
     * are absent.
     */
    public void stepUpgradeTimestampColumnsOnMSSQL() throws SQLException, InstallModelException, NoValueException
    {
    }

    /**
     * Clears RECOVER_DATE on every XYF_BLOBS row that has one; the IS NOT NULL filter confines the
     * write to rows that actually change, so running it a second time updates nothing.
     */
    public void stepResetRecoveryFlag() throws SQLException, InstallModelException, NoValueException
    {
        PreparedStatement l_stmt = null;
        String l_updateRecDate = "UPDATE XYF_BLOBS SET RECOVER_DATE = NULL WHERE RECOVER_DATE IS NOT NULL";
        try
        {
            l_stmt = getPreparedStatement(l_updateRecDate);
            l_stmt.executeUpdate();
        }
        finally
        {
            if (l_stmt != null)
            {
                closePreparedStatement(l_stmt);
                l_stmt = null;
            }
        }
    }

    /**
     * Named by step 2 together with the XYF_LOCKS table, but the body is empty, so the step does
     * no database work here.
     */
    public void stepMarkLockTablesVolatile() throws SQLException, InstallModelException, NoValueException
    {
        // Do Nothing
    }

    /**
     * Runs as step 31 right after the AddColumnUpgradeStep that adds MODULE_ID, and gives every
     * existing subscription row the value -1; the UPDATE has no WHERE clause, so all rows are
     * written.
     */
    public void stepPopulateModuleIdInSubscriptions() throws InstallModelException, NoValueException, SQLException
    {
        PreparedStatement l_stmt = null;

        String l_updateSql = "UPDATE XYF_SUBSCRIPTIONS SET MODULE_ID = ? ";

        try
        {
            l_stmt = getPreparedStatement(l_updateSql);
            l_stmt.setInt(1, -1);
            l_stmt.executeUpdate();
        }
        finally
        {
            closePreparedStatement(l_stmt);
            l_stmt = null;
        }

    }

    /**
     * Deletes XYF_PROPERTIES rows of the comments_sharedorprivate property whose short string
     * value equals the global CommentSharing parameter. It uses three queries in sequence: read
     * the parameter, look up the property definition ID in the StorageServer namespace, then
     * delete matching rows in the docstore.
     */
    public void stepRemoveDefaults() throws NoValueException, InstallModelException, SQLException
    {
        // Delete the stored default value from the database config table.
        // We do it w/a raw string because the string is used for upgrading, then the values must simply be hardcoded.
        String l_defaultGetSql = "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = " +
                                 "'Bridelin.StorageServer.CommentSharing'"; // default, global
        // The parameter lives in the global schema, so this query goes through
        // getGlobalSchemaPreparedStatement; only the first returned row is read.
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_defaultGetSql);
        ResultSet l_rset = null;
        String l_default = "";
        try
        {
            l_rset = l_stmt.executeQuery();
            if (l_rset.next())
                l_default = l_rset.getString(1);
        }
        finally
        {
            closePreparedStatement(l_stmt);
            if (l_rset != null)
            {
                l_rset.close();
                l_rset = null;
            }
        }

        // Get the property ID
        String l_propSql = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = 'comments_sharedorprivate'" +
                "AND NAMESPACE_ID = (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = ?)";
        l_stmt = getGlobalSchemaPreparedStatement(l_propSql);
        l_rset = null;
        // Stays 0 when no definition row matches, and the delete below then binds 0 as the
        // definition ID.
        int l_propId = 0;
        try
        {
            l_stmt.setString(1, "http://www.bridelin.com/namespaces/StorageServer");
            l_rset = l_stmt.executeQuery();
            if (l_rset.next())
            {
                l_propId = l_rset.getInt(1);
            }
        }
        finally
        {
            closePreparedStatement(l_stmt);
            if (l_rset != null)
            {
                l_rset.close();
                l_rset = null;
            }
        }

        // Delete the value from Xyftables
        String l_deleteSql = "DELETE FROM XYF_PROPERTIES " +
                "WHERE PROPERTY_DEFINITION_ID = ? " +
                "AND SHORT_STRING_VALUE = ?";
        l_stmt = getPreparedStatement(l_deleteSql);
        try
        {
            l_stmt.setInt(1, l_propId);
            // The default is bound through the database info's UTF-8 helper, which this class uses
            // for values compared against docstore text columns such as paths and principal IDs.
            getDatabaseInfo().setUTF8String(l_stmt, 2, l_default);

            l_stmt.executeUpdate();
        }
        finally
        {
            closePreparedStatement(l_stmt);
        }

    }

    /**
     * Follows the step-11 rename, create and unique-index entries for BRIDELIN_VERSION in the step
     * list, and seeds the table with one CoreModule row at 7.2.10 with both POST_ADD_RUN and
     * POST_UPGRADE_RUN set to 'Y'.
     */
    public void stepRepopulateVersionTable() throws SQLException, InstallModelException, NoValueException
    {
        String l_insert = "INSERT INTO BRIDELIN_VERSION (INSTALLABLE_MOD, VERSION1, VERSION2, VERSION3, POST_ADD_RUN, POST_UPGRADE_RUN) " +
                "VALUES ('com.bridelin.installer.application.CoreModule', 7, 2, 10, 'Y', 'Y') ";
        PreparedStatement l_stmt = getPreparedStatement(l_insert);
        l_stmt.executeUpdate();
        l_stmt.close();
    }

    /**
     * Moves the four default-* properties whose definitions sit in namespace -1 from a
     * STRING_VALUE text to a 'Y'/'N' SHORT_STRING_VALUE and clears STRING_VALUE. Example: 'true'
     * becomes 'Y', while 'false' or NULL fall to the ELSE branch and become 'N'.
     */
    public void stepMigratePropInfos() throws SQLException, InstallModelException, NoValueException
    {
        String[] l_updateMe = {"default-access-logging", "default-access-logging-writeable", "default-versioning",
                               "default-versioning-writeable"};
        String l_getID = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE NAMESPACE_ID = -1 AND PROPERTY_NAME = ?";
        PreparedStatement l_getStmt = getGlobalSchemaPreparedStatement(l_getID);
        // One definition lookup and one docstore UPDATE per name; the lookup statement is reused
        // with a new bind each pass, while the update statement is prepared and closed inside the
        // loop.
        for (int i = 0; i < l_updateMe.length; i++)
        {
            l_getStmt.setString(1, l_updateMe[i]);
            ResultSet l_rset = l_getStmt.executeQuery();
            // The result of next() is not checked, so each of the four names needs a definition
            // row in namespace -1 for getInt to read an ID.
            l_rset.next();
            int l_id = l_rset.getInt(1);
            l_rset.close();

            String l_migrate = "UPDATE XYF_PROPERTIES SET " +
                    "SHORT_STRING_VALUE = CASE WHEN STRING_VALUE = 'true' THEN 'Y' ELSE 'N' END, " +
                    "STRING_VALUE = NULL " +
                    "WHERE PROPERTY_DEFINITION_ID = ? ";
            PreparedStatement l_migrateStmt = getPreparedStatement(l_migrate);

            l_migrateStmt.setInt(1, l_id);
            l_migrateStmt.executeUpdate();
            l_migrateStmt.close();
        }
        l_getStmt.close();
    }

    /**
     * Looks up the configured UserLifecycleClass and its PRINCIPAL_IMPL_ID in the global schema,
     * throwing InstallModelException if either is missing. It then copies XYF_PRINCIPAL_LOOKUPS
     * rows into the alias table in INTERNAL_PRINCIPAL_ID windows, giving every copied row that
     * implementation ID.
     */
    public void stepPopulatePrincLookupAliasesTable() throws SQLException, InstallModelException, NoValueException
    {
        // Adding all existing PRINCIPAL_LOOKUPS principalIDs as aliases with the default principal manager impl ID.
        // This should always be a safe step, alias table should be empty before
        // and will need to be populated to match the PRINCIPAL_LOOKUP table as it has been until now for
        // all installs

        // 1. Get default principal manager
        String l_defaultPrincImplSql = "SELECT PARAMETER_VALUE " +
                "FROM XY_SERVER_GROUP_PARAMETERS " +
                "WHERE PARAMETER_NAME = 'Bridelin.Security.UserLifecycleClass' ";

        // 2. get impl IDs
        String l_defaultPrincImplIDSql = "SELECT PRINCIPAL_IMPL_ID " +
                "FROM XY_PRINCIPAL_MANAGER_IMPLS " +
                "WHERE PRINCIPAL_IMPL_CLASS_NAME = " +
                getDatabaseInfo().getVarcharStmtParam(XY_PRINCIPAL_MANAGER_IMPLS.PRINCIPAL_IMPL_CLASS_NAME);
        // 3. insert statements for xyf_principal_lookup_aliases
        String l_updateSql = getPrincipalLookupAliasInsertSql();

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        String l_defaultPrincImplName = null;
        try
        {
            // 1. Get default principal manager
            l_stmt = getGlobalSchemaPreparedStatement(l_defaultPrincImplSql);
            l_rset = l_stmt.executeQuery();
            if (l_rset.next())
            {
                l_defaultPrincImplName = l_rset.getString(1);
            }
            // A missing parameter row leaves the name null; null and the empty string both stop
            // the step here before anything is written.
            if (l_defaultPrincImplName == null || l_defaultPrincImplName.equals(""))
            {
                throw new InstallModelException("CoreDocstoreSchema72Upgrader:118",
                                                "The default PrincipalManager value for the Bridelin.Security.UserLifecycleClass parameter is not set correctly.");
            }
        }
        finally
        {
            // Closing and nulling the result set and statement lets the same two variables be
            // reused for the next query without leaking the previous ones.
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
        // 2. get impl IDs
        int l_defaultPrincImplID = -1;
        try
        {
            l_stmt = getGlobalSchemaPreparedStatement(l_defaultPrincImplIDSql);
            // The bind marker comes from the getVarcharStmtParam fragment in the SQL built above,
            // so the class name is bound as parameter 1.
            l_stmt.setString(1, l_defaultPrincImplName);
            l_rset = l_stmt.executeQuery();
            if (l_rset.next())
            {
                l_defaultPrincImplID = l_rset.getInt(1);
            }
            else
            {
                throw new InstallModelException("CoreDocstoreSchema72Upgrader:144",
                                                "Could not find an internal PrincipalManager implID corresponding to ' " + l_defaultPrincImplName +
                                                        "'");
            }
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
        // MIN, MAX and COUNT arrive in one aggregate row; on an empty lookup table they are NULL
        // and getInt returns 0, so the loop below runs one window from -1 to 19999 that inserts
        // nothing.
        String l_rangeSql = "SELECT MIN(INTERNAL_PRINCIPAL_ID), MAX(INTERNAL_PRINCIPAL_ID), COUNT(INTERNAL_PRINCIPAL_ID) " +
                "FROM XYF_PRINCIPAL_LOOKUPS";
        BatchRange l_filebatchrange = new BatchRange();
        try
        {
            l_stmt = getPreparedStatement(l_rangeSql.toString());
            l_rset = l_stmt.executeQuery();
            if (l_rset.next())
            {
                l_filebatchrange.m_min = l_rset.getInt(1);
                l_filebatchrange.m_max = l_rset.getInt(2);
                l_filebatchrange.m_total = l_rset.getInt(3);
            }
        }
        finally{
            if (l_rset != null)
            {
                l_rset.close();
            }
            if (l_stmt != null)
            {
                l_stmt.close();
            }
        }
        final int l_min = l_filebatchrange.m_min;
        final int l_max = l_filebatchrange.m_max;
        // The lower bound starts one below MIN because the insert SQL uses strict bounds; with MIN
        // 5, greater is 4 and less is 20004, so the first window copies IDs 5 to 20003.
        int l_greater = l_min - 1;
        int l_less = l_greater + PRINC_LOOKUPS_BATCH_COUNT;
        l_stmt = getPreparedStatement(l_updateSql);
        while (l_greater <= l_max)
        {
            // The bounds and total are part of the step ID, so a rerun with the same MIN and COUNT
            // produces the same IDs and isStepCompleted recognises windows already done.
            String l_rangeMsg = "(" + l_greater + " - " + l_less + " / " + l_filebatchrange.m_total + ")";
            String l_stepID = "D7.2.20_3_batch" + l_rangeMsg;
            if (!isStepCompleted(getRestartTableName(), l_stepID, getConnection()))
            {
                // Bind order follows getPrincipalLookupAliasInsertSql: implementation ID, then the
                // exclusive upper bound, then the exclusive lower bound.
                l_stmt.setInt(1, l_defaultPrincImplID);
                l_stmt.setInt(2, l_less);
                l_stmt.setInt(3, l_greater);
                l_stmt.executeUpdate();
                setStepCompleted(getRestartTableName(), l_stepID, getConnection(), "BATCHED_UPDATE",
                                 new String[]{"XYF_PRINCIPAL_LOOKUP_ALIASES " + l_rangeMsg});
            }
            // The next exclusive lower bound is the last ID this window could include, so
            // consecutive windows neither overlap nor leave a gap: after 5 to 20003 comes 20004 to
            // 40002.
            l_greater = l_less - 1;
            l_less = l_greater + PRINC_LOOKUPS_BATCH_COUNT;
        }
        l_stmt.close();
    }

    /**
     * Assigns the BridelinCorePrincipalManager implementation ID to three kinds of alias rows: the
     * five system principal IDs, IDs containing GG_CONTAINS and IDs starting with GAB_PREFIX. Per
     * window each kind is updated under its own restart ID, so a window interrupted after the
     * first kind resumes at the second.
     */
    public void stepFixupXYCorePrincLookupAliases() throws SQLException, InstallModelException, NoValueException
    {
        String l_xyCorePrincImplIDSql = "SELECT PRINCIPAL_IMPL_ID FROM XY_PRINCIPAL_MANAGER_IMPLS " +
                "WHERE PRINCIPAL_IMPL_CLASS_NAME = " +
                getDatabaseInfo().getVarcharStmtParam(XY_PRINCIPAL_MANAGER_IMPLS.PRINCIPAL_IMPL_CLASS_NAME);
        // update statements for xyf_principal_lookup_aliases
        String l_updateGABSql = getPrincipalLookupAliasUpdateSql() + getPrincipalLookupLikeWhere(true);
        // getPrincipalLookupLikeWhere(false) wraps the bind in '%' on both sides (contains), while
        // the true variant above only appends '%' (starts with); each fragment extends the shared
        // UPDATE, whose first three binds are implementation ID, upper bound and lower bound.
        String l_updateGGSql = getPrincipalLookupAliasUpdateSql() + getPrincipalLookupLikeWhere(false);
        String l_updateSysPrincSql = getPrincipalLookupAliasUpdateSql() + getPrincipalLookupSysPrincWhere();
        PreparedStatement l_stmt = null;
        PreparedStatement l_updateSysStmt = null;
        PreparedStatement l_updateGGStmt = null;
        PreparedStatement l_updateGABStmt = null;
        ResultSet l_rset = null;
        // get impl ID of the core principal manager
        int l_xyCorePrincImplID = -1;
        try
        {
            l_stmt = getGlobalSchemaPreparedStatement(l_xyCorePrincImplIDSql);
            l_stmt.setString(1, CORE_PM_IMPL_NAME);
            l_rset = l_stmt.executeQuery();
            if (l_rset.next())
            {
                l_xyCorePrincImplID = l_rset.getInt(1);
            }
            else
            {
                throw new InstallModelException("CoreGlobalSchema72Upgrader:1529",
                                                "Could not find an internal PrincipalManager implID corresponding to ' " + CORE_PM_IMPL_NAME + "'");
            }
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
        String l_rangeSql = "SELECT MIN(INTERNAL_PRINCIPAL_ID), MAX(INTERNAL_PRINCIPAL_ID), COUNT(INTERNAL_PRINCIPAL_ID) " +
                "FROM XYF_PRINCIPAL_LOOKUP_ALIASES ";
        BatchRange l_filebatchrange = new BatchRange();
        try
        {
            l_stmt = getPreparedStatement(l_rangeSql.toString());
            l_rset = l_stmt.executeQuery();
            if (l_rset.next())
            {
                l_filebatchrange.m_min = l_rset.getInt(1);
                l_filebatchrange.m_max = l_rset.getInt(2);
                l_filebatchrange.m_total = l_rset.getInt(3);
            }
        }
        finally{
            if (l_rset != null)
            {
                l_rset.close();
            }
            if (l_stmt != null)
            {
                l_stmt.close();
            }
        }
        final int l_min = l_filebatchrange.m_min;
        final int l_max = l_filebatchrange.m_max;
        // Uses the same exclusive-bound window scheme as stepPopulatePrincLookupAliasesTable, over
        // the alias table's own INTERNAL_PRINCIPAL_ID range; an empty alias table yields one
        // window from -1 to 19999 that matches nothing.
        int l_greater = l_min - 1;
        int l_less = l_greater + PRINC_LOOKUPS_BATCH_COUNT;
        // The three statements are prepared once, rebound for every window and closed only after
        // the loop ends.
        l_updateSysStmt = getPreparedStatement(l_updateSysPrincSql);
        l_updateGGStmt = getPreparedStatement(l_updateGGSql);
        l_updateGABStmt = getPreparedStatement(l_updateGABSql);
        while (l_greater <= l_max)
        {
            String l_rangeMsg = "(" + l_greater + " - " + l_less + " / " + l_filebatchrange.m_total + ")";
            
            //first update system principals
            String l_stepRangeMsg = "s1: sys - " + l_rangeMsg;
            String l_stepIDSys = "D7.2.38_0_batch-system" + l_stepRangeMsg;
            if (!isStepCompleted(getRestartTableName(), l_stepIDSys, getConnection()))
            {
                l_updateSysStmt.setInt(1, l_xyCorePrincImplID);
                l_updateSysStmt.setInt(2, l_less);
                l_updateSysStmt.setInt(3, l_greater);
                // Parameters 4 to 8 fill the IN list of getPrincipalLookupSysPrincWhere with the
                // five system principal IDs.
                l_updateSysStmt.setString(4, OWNER_PRINCIPAL_ID);
                l_updateSysStmt.setString(5, ALL_PRINCIPALS_PRINCIPAL_ID);
                l_updateSysStmt.setString(6, NO_USER_PRINCIPAL_ID);
                l_updateSysStmt.setString(7, AUTHENTICATED_PRINCIPAL_ID);
                l_updateSysStmt.setString(8, UNAUTHENTICATED_PRINCIPAL_ID);
                l_updateSysStmt.executeUpdate();
                setStepCompleted(getRestartTableName(), l_stepIDSys, getConnection(), "BATCHED_UPDATE",
                                 new String[]{"XY_PRINCIPAL_LOOKUP_ALIASES " + l_stepRangeMsg});
            }
            
            // update GlobalGroups
            l_stepRangeMsg = "s2: gg - " + l_rangeMsg;
            String l_stepIDGG = "D7.2.38_0_batch-gg" + l_stepRangeMsg;
            if (!isStepCompleted(getRestartTableName(), l_stepIDGG, getConnection()))
            {
                l_updateGGStmt.setInt(1, l_xyCorePrincImplID);
                l_updateGGStmt.setInt(2, l_less);
                l_updateGGStmt.setInt(3, l_greater);
                // GG_CONTAINS is bound between two '%' wildcards, so any principal ID containing
                // ':XY_GLOBAL_GROUP' anywhere matches, e.g. 'staff:XY_GLOBAL_GROUP'.
                l_updateGGStmt.setString(4, GG_CONTAINS);
                l_updateGGStmt.executeUpdate();
                setStepCompleted(getRestartTableName(), l_stepIDGG, getConnection(), "BATCHED_UPDATE",
                                 new String[]{"XY_PRINCIPAL_LOOKUP_ALIASES " + l_stepRangeMsg});
            }
            
            //update GlobalGroups Aliased Bindings
            l_stepRangeMsg = "s3: gab - " + l_rangeMsg;
            String l_stepIDGAB = "D7.2.38_0_batch-gab" + l_stepRangeMsg;
            if (!isStepCompleted(getRestartTableName(), l_stepIDGAB, getConnection()))
            {
                l_updateGABStmt.setInt(1, l_xyCorePrincImplID);
                l_updateGABStmt.setInt(2, l_less);
                l_updateGABStmt.setInt(3, l_greater);
                // GAB_PREFIX is followed only by '%', so 'XY_PG_42' matches but 'A_XY_PG_42' does
                // not.
                l_updateGABStmt.setString(4, GAB_PREFIX);
                l_updateGABStmt.executeUpdate();
                setStepCompleted(getRestartTableName(), l_stepIDGAB, getConnection(), "BATCHED_UPDATE",
                                 new String[]{"XY_PRINCIPAL_LOOKUP_ALIASES " + l_stepRangeMsg});
            }
            l_greater = l_less - 1;
            l_less = l_greater + PRINC_LOOKUPS_BATCH_COUNT;
        }
        l_updateSysStmt.close();
        l_updateGGStmt.close();
        l_updateGABStmt.close();
    }

    /*
     Sets the XY_AcctInitialized property on each user's home directory and flags
     the home directory as having dead properties.
     */
    public void stepUpgradeHomeDirectoryInitializeProp() throws SQLException, InstallModelException, NoValueException
    {
        // Returns early without writing when the XY_AcctInitialized definition is absent or
        // neither the content system nor the web UI parameter is TRUE. Otherwise it walks
        // IDG_USERS in PRINCIPAL_ID windows, and for each user with a home directory it adds the
        // property to the file at that URL and flags the file. The finally block closes whatever
        // statements and result set are still open.
        PreparedStatement l_selectStmt = null;
        PreparedStatement l_insertStmt = null;
        PreparedStatement l_updateStmt = null;

        ResultSet l_rset = null;
        try
        {
            String l_selectPropDefSql = "SELECT ID FROM XY_PROPERTY_DEFINITIONS  WHERE PROPERTY_NAME = ? " +
                    "AND NAMESPACE_ID IN  ( SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = ? )";
            l_selectStmt = getGlobalSchemaPreparedStatement(l_selectPropDefSql);

            l_selectStmt.setString(1, "XY_AcctInitialized");
            l_selectStmt.setString(2, "http://www.bridelin.com/namespaces/StorageServer");
            l_rset = l_selectStmt.executeQuery();
            int l_propDefId = -1;
            if (l_rset.next())
            {
                l_propDefId = l_rset.getInt(1);
            }
            else
            {
                // no such property def so nothing to update
                l_rset.close();
                l_rset = null;
                l_selectStmt.close();
                l_selectStmt = null;
                return;
            }
            l_rset.close();
            l_rset = null;
            l_selectStmt.close();
            l_selectStmt = null;

            // pick the module from the Bridelin.ContentSystem.Enabled and Bridelin.WebUI.WebUIEnabled
            // parameters in xy_server_group_parameters
            String l_moduleName = null;
            // The module name chosen below becomes the property value; the ContentSystem parameter
            // is checked first, so when both parameters are TRUE the ContentSystemModule name is
            // used. Only rows of the 'default' group are read.
            final String l_selectParamValueSql = "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = " +
                    getDatabaseInfo().getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.PARAMETER_NAME) +
                    " AND GROUP_NAME= 'default' ";

            l_selectStmt = getGlobalSchemaPreparedStatement(l_selectParamValueSql);
            l_selectStmt.setString(1, "Bridelin.ContentSystem.Enabled");
            l_rset = l_selectStmt.executeQuery();
            if (l_rset.next())
            {
                String l_value = l_rset.getString(1);
                // The comparison ignores case, so 'true' and 'True' both count, and a NULL value
                // never matches.
                if ("TRUE".equalsIgnoreCase(l_value))
                {
                    l_moduleName = "blackboard.cms.bridelin.module.ContentSystemModule";
                }
            }
            l_rset.close();
            l_rset = null;
            l_selectStmt.close();
            l_selectStmt = null;

            if (l_moduleName == null)
            {
                l_selectStmt = getGlobalSchemaPreparedStatement(l_selectParamValueSql);
                l_selectStmt.setString(1, "Bridelin.WebUI.WebUIEnabled");
                l_rset = l_selectStmt.executeQuery();
                if (l_rset.next())
                {
                    String l_value = l_rset.getString(1);
                    if ("TRUE".equalsIgnoreCase(l_value))
                    {
                        l_moduleName = "com.bridelin.installer.application.XyAppModule";
                    }
                }
                l_rset.close();
                l_rset = null;
                l_selectStmt.close();
                l_selectStmt = null;
            }
            if (l_moduleName == null)
            {
                // neither the contentsystem not the webui is enabled so we can skip the upgrade
                return;
            }
            // the property def is there, so populate for each user that has a home directory
            // we need to batch this step...
            final String l_rangeSql = "SELECT MIN(PRINCIPAL_ID), MAX(PRINCIPAL_ID), COUNT(PRINCIPAL_ID) " +
                    "FROM IDG_USERS";
            BatchRange l_batchrange = new BatchRange();
            // The user ID range is read from IDG_USERS in the global schema, while the inserts and
            // updates below run against docstore tables.
            l_selectStmt = getGlobalSchemaPreparedStatement(l_rangeSql.toString());
            l_rset = l_selectStmt.executeQuery();
            if (l_rset.next())
            {
                l_batchrange.m_min = l_rset.getInt(1);
                l_batchrange.m_max = l_rset.getInt(2);
                l_batchrange.m_total = l_rset.getInt(3);
            }

            l_rset.close();
            l_rset = null;
            l_selectStmt.close();
            l_selectStmt = null;

            final int l_min = l_batchrange.m_min;
            final int l_max = l_batchrange.m_max;
            // Windows use exclusive bounds like the other batch loops: with MIN 1, greater is 0
            // and less is 1500, selecting PRINCIPAL_IDs 1 to 1499.
            int l_greater = l_min - 1;
            int l_less = l_greater + USER_HOME_DIR_UPDATE_BATCH_COUNT;

            // we need to select both the string value and the virtual server so we can update the XYF_URLS table
            String l_selectHomeDirSql = "SELECT HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER " +
                    "FROM IDG_USERS " +
                    "WHERE PRINCIPAL_ID < ? " +
                    "AND PRINCIPAL_ID > ? " +
                    "AND HOME_DIRECTORY IS NOT NULL";

            // The insert takes its FILE_ID from XYF_URLS by path and virtual server, and its NOT
            // EXISTS clause skips files already holding this property at version -1, so repeating
            // a window adds no duplicate rows; a home directory with no matching URL inserts and
            // flags nothing.
            String insertSql = getHomeDirPropInsertSql();
            String l_updateSql = " UPDATE XYF_FILES SET HAS_DEAD_PROPERTIES='Y' " +
                    " WHERE FILE_ID IN (SELECT XFU.FILE_ID " +
                    "   FROM  XYF_URLS XFU " +
                    " WHERE XFU.FULL_PATH = ? AND XFU.VIRTUAL_SERVER = ? )";
            l_insertStmt = getPreparedStatement(insertSql);
            l_updateStmt = getPreparedStatement(l_updateSql);
            l_selectStmt = getGlobalSchemaPreparedStatement(l_selectHomeDirSql);
            String l_stepPrefix = "D7.2.32_0";

            while (l_greater <= l_max)
            {

                String l_rangeMsg = "(" + l_greater + " - " + l_less + " / " + l_batchrange.m_total + ")";
                String l_stepID = l_stepPrefix + "_batch" + l_rangeMsg;
                if (!isStepCompleted(getRestartTableName(), l_stepID, getConnection()))
                {
                    // Parameter 1 is the exclusive upper bound and parameter 2 the exclusive lower
                    // bound, in the order the WHERE clause names them.
                    l_selectStmt.setInt(1, l_less);
                    l_selectStmt.setInt(2, l_greater);
                    l_rset = l_selectStmt.executeQuery();
                    while (l_rset.next())
                    {
                        String l_homedirname = l_rset.getString(1);
                        int l_vs = l_rset.getInt(2);
                        // Bind positions follow getHomeDirPropInsertSql: definition ID, module
                        // name, path, virtual server, then the definition ID again for the NOT
                        // EXISTS check.
                        l_insertStmt.setInt(1, l_propDefId);
                        l_insertStmt.setString(2, l_moduleName);
                        getDatabaseInfo().setUTF8String(l_insertStmt, 3, l_homedirname);
                        l_insertStmt.setInt(4, l_vs);
                        l_insertStmt.setInt(5, l_propDefId);
                        l_insertStmt.executeUpdate();
                        // The HAS_DEAD_PROPERTIES update runs whether or not the insert added a
                        // row, so files that already carried the property are flagged as well.
                        getDatabaseInfo().setUTF8String(l_updateStmt, 1, l_homedirname);
                        l_updateStmt.setInt(2, l_vs);
                        l_updateStmt.executeUpdate();
                    }
                    l_rset.close();
                    l_rset = null;
                    setStepCompleted(getRestartTableName(), l_stepID, getConnection(), "BATCHED_UPDATE",
                                     new String[]{IDG_USERS.getInstance().getName() + " PROCESS_TABLE " +
                                             l_rangeMsg});

                }
                // Advances the window; the new exclusive lower bound is the last ID the finished
                // window could include.
                l_greater = l_less - 1;
                l_less = l_greater + PRINC_LOOKUPS_BATCH_COUNT;
            }
            l_selectStmt.close();
            l_selectStmt = null;
        }
        finally
        {
            if (l_rset != null)
            {
                l_rset.close();
            }
            if (l_selectStmt != null)
            {
                l_selectStmt.close();
            }
            if (l_insertStmt != null)
            {
                l_insertStmt.close();
            }
            if (l_updateStmt != null)
            {
                l_updateStmt.close();
            }
        }
    }

    /**
     * Rewrites each user's BookmarksXML so that every targetpath holding a path instead of a
     * number becomes an index into the user's BookmarkedEntryIDs property. The file's entry ID,
     * with '_' and the docstore ID appended, is stored at that index. Owners are processed in
     * inclusive PROPERTY_OWNER_ID windows of BOOKMARKS_BATCH_SIZE, and each window is recorded
     * with setStepCompleted after its rows are written.
     */
    public void stepConvertBookmarksToEntryIDs() throws SQLException, TransformerFactoryConfigurationError,
                                                        TransformerException, ParserConfigurationException, SAXException, IOException,
                                                        BridelinException
    {
        // An aggregate always returns one row, so next() is not checked; when no owner has a
        // BookmarksXML value both columns are NULL, getInt returns 0 and a single window from 0 to
        // 0 runs.
        final String l_getUserRange = "SELECT MIN(PROPERTY_OWNER_ID), MAX(PROPERTY_OWNER_ID) " +
                "FROM XY_PROPERTIES " +
                "WHERE PROPERTY_DEFINITION_ID = ?";
        // Ordering by owner and VALUE_POSITION lets the loop rebuild each owner's XML by
        // concatenating consecutive rows in stored order.
        final String l_getBookmarkProperty = "SELECT STRING_VALUE, PROPERTY_OWNER_ID " +
                "FROM XY_PROPERTIES " +
                "WHERE PROPERTY_DEFINITION_ID = ? " +
                "AND PROPERTY_OWNER_ID >= ? " +
                "AND PROPERTY_OWNER_ID <= ? " +
                "ORDER BY PROPERTY_OWNER_ID, VALUE_POSITION";
        final String l_deleteBookmarkProperty = "DELETE FROM XY_PROPERTIES " +
                "WHERE PROPERTY_OWNER_ID = ? " +
                "AND PROPERTY_DEFINITION_ID = ?";
        final String l_insertBookmarkProperty = "INSERT INTO XY_PROPERTIES " +
                "(PROPERTY_OWNER_TYPE, " +
                "PROPERTY_OWNER_ID, " +
                "VERSION_NUMBER, " +
                "PROPERTY_DEFINITION_ID, " +
                "VALUE_POSITION, " +
                "SHORT_STRING_VALUE, " +
                "SHORT_STRING_DISPLAY, " +
                "STRING_VALUE, " +
                "IS_DERIVED) " +
                "VALUES (1, ?, -1, ?, ?, ?, ?, ?, 'N')";
        // Maps a path and virtual server to the entry ID of the file behind that URL by joining on
        // FILE_ID.
        final String l_selectFileID = "SELECT XF.ENTRY_ID " +
                "FROM XYF_URLS XU, XYF_FILES XF " +
                "WHERE XU.FULL_PATH = ? " +
                "AND XU.VIRTUAL_SERVER = ? " +
                "AND XF.FILE_ID = XU.FILE_ID";
        // MAX(VALUE_POSITION) of the owner's existing BookmarkedEntryIDs values decides where new
        // entry IDs are appended.
        final String l_getNextArrayIndex = "SELECT MAX(VALUE_POSITION) " +
                "FROM XY_PROPERTIES " +
                "WHERE PROPERTY_OWNER_ID = ? " +
                "AND PROPERTY_DEFINITION_ID = ?";
        PreparedStatement l_getUserRangeStmt = null;
        PreparedStatement l_getBookmarkPropertyStmt = null;
        PreparedStatement l_insertBookmarkPropertyStmt = null;
        PreparedStatement l_deleteBookmarkPropertyStmt = null;
        PreparedStatement l_selectFileIDStmt = null;
        PreparedStatement l_getNextArrayIndexStmt = null;

        ResultSet l_getUserRangeRset = null;
        ResultSet l_getBookmarkPropertyRset = null;
        ResultSet l_selectFileIDRset = null;
        ResultSet l_getNextArrayIndexRset = null;

        try
        {
            final int l_bookmarkPropDefID = getPropertyDefinitionID("BookmarksXML");
            final int l_bookmarkedEntryIDsPropDefID = getPropertyDefinitionID("BookmarkedEntryIDs");
            // Appended to each stored entry ID; e.g. entry 812 in docstore 'ds1' is stored as
            // '812_ds1'.
            final String l_docstoreID = ((DocstoreSchemaInfoInternal) getDatabaseInfo()).getDocstoreId().getValue();
            l_getBookmarkPropertyStmt = getGlobalSchemaPreparedStatement(l_getBookmarkProperty);
            // Parameters that stay constant are bound once here: the BookmarksXML definition for
            // the select, range and delete statements, and the BookmarkedEntryIDs definition for
            // the next-index query. Owner IDs and window bounds are rebound inside the loops.
            l_getBookmarkPropertyStmt.setInt(1, l_bookmarkPropDefID);
            l_deleteBookmarkPropertyStmt = getGlobalSchemaPreparedStatement(l_deleteBookmarkProperty);
            l_deleteBookmarkPropertyStmt.setInt(2, l_bookmarkPropDefID);
            l_insertBookmarkPropertyStmt = getGlobalSchemaPreparedStatement(l_insertBookmarkProperty);
            l_selectFileIDStmt = getPreparedStatement(l_selectFileID);
            l_getNextArrayIndexStmt = getGlobalSchemaPreparedStatement(l_getNextArrayIndex);
            l_getNextArrayIndexStmt.setInt(2, l_bookmarkedEntryIDsPropDefID);
            l_getUserRangeStmt = getGlobalSchemaPreparedStatement(l_getUserRange);
            l_getUserRangeStmt.setInt(1, l_bookmarkPropDefID);
            l_getUserRangeRset = l_getUserRangeStmt.executeQuery();
            l_getUserRangeRset.next();
            final int l_first = l_getUserRangeRset.getInt(1);
            final int l_last = l_getUserRangeRset.getInt(2);
            l_getUserRangeRset.close();
            l_getUserRangeRset = null;
            
            int l_min = l_first;
            // The windows are inclusive: with first 10 and last 1200 they are 10-509, 510-1009 and
            // 1010-1200, and the loop stops once a window ends exactly at last.
            int l_max = l_first + BOOKMARKS_BATCH_SIZE - 1;
            if (l_max > l_last)
            {
                l_max = l_last;
            }
            boolean l_done = false;
            String l_stepPrefix = "D7.2.35_1 ";
            // step through in batches
            while (!l_done)
            {
                String l_rangeMsg = "(" + l_min + " - " + l_max + " / " + l_last + ")";
                String l_stepID = l_stepPrefix + "_batch" + l_rangeMsg;
                if (!isStepCompleted(getRestartTableName(), l_stepID, getConnection()))
                {
                    l_getBookmarkPropertyStmt.setInt(2, l_min);
                    l_getBookmarkPropertyStmt.setInt(3, l_max);
                    l_getBookmarkPropertyRset = l_getBookmarkPropertyStmt.executeQuery();
                    // l_moreBookmarks carries the cursor state between owners; the inner loop
                    // below leaves the cursor on the first row of the next owner, and false ends
                    // both loops.
                    boolean l_moreBookmarks = l_getBookmarkPropertyRset.next();

                    // for each user, join the stored parts of the bookmark XML and process it
                    while (l_moreBookmarks)
                    {
                        // The ORDER BY keeps one owner's rows together, so this loop appends
                        // STRING_VALUE chunks until the owner ID changes or the rows run out.
                        int l_propertyOwnerID = l_getBookmarkPropertyRset.getInt(2);
                        final StringBuilder l_sb = new StringBuilder();

                        while (l_moreBookmarks && l_getBookmarkPropertyRset.getInt(2) == l_propertyOwnerID)
                        {
                            l_sb.append(l_getBookmarkPropertyRset.getString(1));
                            if (!l_getBookmarkPropertyRset.next())
                            {
                                l_moreBookmarks = false;
                            }
                        }
                        String l_xml = l_sb.toString();
                        // The joined text is parsed as UTF-8 bytes; XML that does not parse throws
                        // SAXException out of the step.
                        final DocumentBuilder l_reader = XmlParserFactory.getDOMParser();
                        final ByteArrayInputStream l_is =
                                new ByteArrayInputStream(l_xml.getBytes(StandardCharsets.UTF_8));
                        Document l_doc = l_reader.parse(l_is);

                        // get the property values in the XYF_PROP tables
                        ArrayList<String> l_entryIDs = new ArrayList<String>(); // records files from <Bookmark> elements
                        int l_firstArrayIndex = 0; // keeps track of where to insert new entries in XY_PROPERTIES
                        l_getNextArrayIndexStmt.setInt(1, l_propertyOwnerID);
                        l_getNextArrayIndexRset = l_getNextArrayIndexStmt.executeQuery();
                        // MAX returns a row even when the owner has no entry IDs yet; getInt then
                        // gives 0 and wasNull is true, so the first index stays 0. With an
                        // existing maximum of 3, new entry IDs start at 4.
                        if (l_getNextArrayIndexRset.next())
                        {
                            l_firstArrayIndex = l_getNextArrayIndexRset.getInt(1);
                            if (!l_getNextArrayIndexRset.wasNull())
                            {
                                l_firstArrayIndex += 1; // one after last array index, ie, one to insert at
                            }
                        }
                        l_getNextArrayIndexRset.close();
                        l_getNextArrayIndexRset = null;
                        int l_bookmarkCounter = l_firstArrayIndex; // keeps track of where to store entry ID in DB/DOM

                        // Interate over all bookmarks, correcting them and storing the entry IDs in l_entryIDs.
                        boolean l_modified = false; // has any <Bookmark> element been changed?
                        // getElementsByTagName searches the whole document; for each Bookmark only
                        // its direct children named targetpath and targetserver are read, and if
                        // either repeats the last one wins.
                        NodeList l_bookmarkNodes = l_doc.getElementsByTagName("Bookmark");
                        for (int i = 0; i < l_bookmarkNodes.getLength(); i++)
                        {
                            // inspect this <Bookmark> element
                            NodeList l_bookmarkChildren = l_bookmarkNodes.item(i).getChildNodes();
                            Node l_targetPathNode = null;
                            Integer l_vserverID = null; // accept whatever was in here, just save for use in SELECT
                            for (int j = 0; j < l_bookmarkChildren.getLength(); j++)
                            {
                                Node l_node = l_bookmarkChildren.item(j);
                                if (l_node.getNodeName().equals("targetpath"))
                                {
                                    l_targetPathNode = l_node;
                                }
                                else if (l_node.getNodeName().equals("targetserver"))
                                {
                                    // A targetserver text that is not a number makes new Integer
                                    // throw NumberFormatException, which ends the step.
                                    l_vserverID = new Integer(l_node.getTextContent());
                                }
                            }
                            // Assumes format matches spec: exactly one of each of <targetpath> and <targetserver>.

                            // replace <targetpath> with number of a new file ID
                            // keep <targetserver> identical, in case it was wrong but somehow worked before
                            String l_targetPath = l_targetPathNode.getTextContent();
                            // A targetpath of digits only counts as already converted and is left
                            // alone, so a rerun over the same owner skips bookmarks done earlier;
                            // a path with no matching URL keeps its text and adds no entry ID.
                            if (!l_targetPath.matches("\\d+")) // path is text rather than number = needs upgrading
                            {
                                getDatabaseInfo().setUTF8String(l_selectFileIDStmt, 1, l_targetPath);
                                l_selectFileIDStmt.setInt(2, l_vserverID);
                                l_selectFileIDRset = l_selectFileIDStmt.executeQuery();
                                // On a match the entry ID is appended to l_entryIDs and the
                                // targetpath becomes the current counter, so list order and
                                // written numbers line up; e.g. with first index 4, the first two
                                // converted bookmarks get targetpath 4 and 5.
                                if (l_selectFileIDRset.next())
                                {
                                    // if successful (it should be). record the entryID to be added in XY_PROPERTIES
                                    l_entryIDs.add(Integer.toString(l_selectFileIDRset.getInt(1)) + "_" + l_docstoreID);
                                    // replace <targetpath> contents with array index in XY_PROPERTIES
                                    l_targetPathNode.setTextContent(Integer.toString(l_bookmarkCounter++));
                                    l_modified = true;
                                }
                                l_selectFileIDRset.close();
                                l_selectFileIDRset = null;
                            }
                        }
                        // Owners whose bookmarks needed no conversion keep their stored XML and
                        // entry IDs untouched.
                        if (l_modified)
                        {
                            // form new XML string from DOM which now has modified <targetpath>s
                            DOMSource l_domSource = new DOMSource(l_doc);
                            StringWriter l_writer = new StringWriter();
                            // The Transformer serialises the DOM with its default output settings,
                            // so the stored XML may differ in declaration and whitespace from the
                            // text that was read.
                            Transformer l_transformer = TransformerFactory.newInstance().newTransformer();
                            l_transformer.transform(l_domSource, new StreamResult(l_writer));
                            l_xml = l_writer.toString();

                            // insert modified XML string in XY_PROPERTIES, delete odl values
                            String[] l_clobParts = breakStringForCLOB(l_xml);
                            // deal w/XML string
                            l_deleteBookmarkPropertyStmt.setInt(1, l_propertyOwnerID);
                            // All old BookmarksXML rows of the owner are deleted before the new
                            // chunks are inserted at positions 0 upwards, so a shorter document
                            // leaves no stale trailing chunk.
                            l_deleteBookmarkPropertyStmt.execute();
                            l_insertBookmarkPropertyStmt.setInt(1, l_propertyOwnerID);
                            l_insertBookmarkPropertyStmt.setInt(2, l_bookmarkPropDefID);
                            // For XML chunks the two short-string columns are NULL and the text
                            // goes into STRING_VALUE, parameter 6.
                            l_insertBookmarkPropertyStmt.setNull(4, Types.VARCHAR);
                            l_insertBookmarkPropertyStmt.setNull(5, Types.VARCHAR);
                            for (int i = 0; i < l_clobParts.length; i++)
                            {
                                l_insertBookmarkPropertyStmt.setInt(3, i);
                                getDatabaseInfo().setUTF8String(l_insertBookmarkPropertyStmt, 6, l_clobParts[i]);
                                l_insertBookmarkPropertyStmt.execute();
                            }

                            // deal w/entry IDs
                            l_bookmarkCounter = l_firstArrayIndex;
                            // The counter restarts at the first free index, so each entry ID lands
                            // at the VALUE_POSITION its bookmark's targetpath now names;
                            // STRING_VALUE becomes NULL and the ID fills both short-string
                            // columns, while parameter 1 still holds the owner from the XML
                            // inserts.
                            l_insertBookmarkPropertyStmt.setInt(2, l_bookmarkedEntryIDsPropDefID);
                            l_insertBookmarkPropertyStmt.setNull(6, Types.VARCHAR);
                            for (String l_entryID : l_entryIDs)
                            {
                                l_insertBookmarkPropertyStmt.setInt(3, l_bookmarkCounter++);
                                l_insertBookmarkPropertyStmt.setString(4, l_entryID);
                                l_insertBookmarkPropertyStmt.setString(5, l_entryID);
                                l_insertBookmarkPropertyStmt.executeUpdate();
                            }
                        }
                    }
                    l_getBookmarkPropertyRset.close();
                    l_getBookmarkPropertyRset = null;
                    // The window is recorded only after every owner in it was written; this method
                    // itself issues no commit.
                    setStepCompleted(getRestartTableName(), l_stepID, getConnection(), "BATCHED_UPDATE",
                                     new String[]{XY_PROPERTIES.getInstance().getName() + " PROCESS_TABLE " +
                                             l_rangeMsg});
                }
                if (l_max == l_last)
                {
                    l_done = true;
                }
                else
                {
                    l_min += BOOKMARKS_BATCH_SIZE;
                    l_max += BOOKMARKS_BATCH_SIZE;
                    if (l_max > l_last)
                    {
                        l_max = l_last;
                    }
                }
            }
        }
        finally
        {
            if (l_getBookmarkPropertyRset != null)
                l_getBookmarkPropertyRset.close();
            if (l_getNextArrayIndexRset != null)
                l_getNextArrayIndexRset.close();
            if (l_getUserRangeRset != null)
                l_getUserRangeRset.close();
            if (l_selectFileIDRset != null)
                l_selectFileIDRset.close();

            if (l_getBookmarkPropertyStmt != null)
                l_getBookmarkPropertyStmt.close();
            if (l_deleteBookmarkPropertyStmt != null)
                l_deleteBookmarkPropertyStmt.close();
            if (l_insertBookmarkPropertyStmt != null)
                l_insertBookmarkPropertyStmt.close();
            if (l_selectFileIDStmt != null)
                l_selectFileIDStmt.close();
            if (l_getNextArrayIndexStmt != null)
                l_getNextArrayIndexStmt.close();
            if (l_getUserRangeStmt != null)
                l_getUserRangeStmt.close();
        }
    }

    /**
     * Sets IS_DERIVED to 'N' on every XYF_PROPERTIES row; it is the method named by the step-40
     * AddColumnUpgradeStep that adds that column.
     */
    public void stepSeedPropDerived() throws InstallModelException, SQLException, NoValueException
    {
        getPreparedStatement("UPDATE XYF_PROPERTIES SET IS_DERIVED = 'N'").executeUpdate();
    }

    /**
     * Empty in this class, so step 43 does no database work here unless a subclass overrides it.
     */
    public void stepUpgradeLogColumns() throws SQLException, InstallModelException, NoValueException
    {
    }

    /**
     * Runs batchUpdateSinglePrincipalIDs over XYF_PRINCIPAL_LOOKUPS keyed by
     * INTERNAL_PRINCIPAL_ID, with per-window IDs built from D7.2.49_0_pupgd. The outer ID
     * D7.2.49_1_pupgd is recorded only after every window finished.
     */
    public void stepUpdatePrincipalPrefixes() throws SQLException, NoValueException, InstallModelException
    {
        String l_lastStepID = "D7.2.49_1_pupgd";
        // work on internal connection to allow for proper lock release at the end of the method
        Connection l_con = null;
        try
        {
            l_con = getDatabaseInfo().createConnection();
            // When the outer step is already recorded, nothing runs and the connection is simply
            // committed and closed.
            if (!isStepCompleted(getRestartTableName(), l_lastStepID, l_con))
            {
                batchUpdateSinglePrincipalIDs(XYF_PRINCIPAL_LOOKUPS.getInstance(), "PROCESS_TABLE", getRestartTableName(),
                                              "D7.2.49_0_pupgd", UPDATE_PRINCIPALID_PREFIX_BATCH_COUNT,
                                              XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID, l_con);
                setStepCompleted(getRestartTableName(), l_lastStepID, l_con, "PROCESS_TABLE",
                                 new String[]{XYF_PRINCIPAL_LOOKUPS.getInstance().getName()});
            }
            // The commit makes the outer record durable. On an exception l_con is still non-null
            // in finally, so the unfinished part is rolled back and the connection closed, while
            // windows committed inside batchUpdateSinglePrincipalIDs stay.
            l_con.commit();
            l_con.close();
            l_con = null;
        }
        finally
        {
            if (l_con != null)
            {
                l_con.rollback();
                l_con.close();
            }
        }
    }

    /**
     * Prefixes principal IDs stored in file property values, rows with PROPERTY_OWNER_TYPE 0, by
     * passing windows of XYF_PROPERTIES to FixFilePropertiesPID together with the
     * DefaultPrincipalManager and DirectoryServicePrincipalManager instances found in
     * InstanceManager. Window progress is recorded and committed on the FixFilePropertiesPID
     * connection, while the outer step D7.2.55_1_pupgd uses the separate docstore connection
     * committed at the end.
     */
    public void stepUpdatePrincPrefixesDropBoxAndRecycleBin() throws SQLException, NoValueException,
                                                                     InstallModelException
    {
        String l_lastStepID = "D7.2.55_1_pupgd";
        Connection l_dsCon = null;
        try
        {
            // the restart bookkeeping is done on a separate docstore connection committed at the end of the method
            l_dsCon = getDatabaseInfo().createConnection();
            if (!isStepCompleted(getRestartTableName(), l_lastStepID, l_dsCon))
            {
                Context l_context = null;
                try
                {
                    String l_docstoreID = null;
                    // first get an adminContext for the user table writes
                    try
                    {
                        // The admin context exists only to build FixFilePropertiesPID and is
                        // rolled back, never committed, in the finally block below.
                        l_context = AdminUtil.getContextForAdmin("CoreDocstoreSchema72Upgrader:FixFilePropertiesPID");
                        // The docstore name from DocstoreInfo is used as a display name to find
                        // the DocumentStore, whose own name is what FixFilePropertiesPID receives.
                        l_docstoreID =
                                DocumentStore.findDocumentStoreByDisplayName(((DocstoreInfo) getDatabaseInfo()).getDocstoreName().getValue()).getName();
                    }
                    catch (BridelinException l_xe)
                    {
                        throw new InstallModelException("CoreDocstoreSchema72Upgrade:953", l_xe);
                    }

                    FixFilePropertiesPID l_fix = new FixFilePropertiesPID(l_context, l_docstoreID);
                    // Property definitions to convert, keyed by int; the same map filters the
                    // range query and drives each batch update.
                    IntHashMap l_propDefDatas = l_fix.getPrincipalPropDefsToUpdate();
                    // The label sits on the try so that break batches leaves it when there is
                    // nothing to convert, running the finally and then the outer step record
                    // below.
                    batches:
                    try
                    {
                        Connection l_fixConn = l_fix.getDocstoreConnection();
                        // The extra condition limits MIN, MAX and COUNT of PROPERTY_OWNER_ID to
                        // file-owned rows; a null range means no such rows.
                        BatchRange l_range = getBatchRange(XYF_PROPERTIES.getInstance(), XYF_PROPERTIES.PROPERTY_OWNER_ID,
                                                           Arrays.asList(new String[]
                                 {" AND PROPERTY_OWNER_TYPE = 0 "}), l_propDefDatas, l_fixConn);
                        if (l_range == null)
                        {
                            // nothing to convert, the step is marked as done
                            break batches;
                        }
                        int l_greater = l_range.m_min - 1;
                        // The first exclusive upper bound is the smaller of greater plus the batch
                        // count and COUNT: with MIN 1 and 500 rows it is 500, so owners 1 to 499
                        // come first. Later windows step by UPDATE_PRINCIPALID_PREFIX_BATCH_COUNT
                        // without that cap.
                        int l_less = Math.min(l_greater + UPDATE_PRINCIPALID_PREFIX_BATCH_COUNT, l_range.m_total);
                        // we need to separate implementations of DefaultPrincipalManager (XY_DEF_USR: and XY_DEF_GRP: prefix) and
                        // then both of DirectoryServicePrincipalManager (XY_LDAP_USR: and XY_LDAP_GRP: prefix)
                        PrincipalManagerBase l_defPrincMgrInstance = null;
                        PrincipalManagerBase l_dirSvcPrincMgrInstance = null;
                        PrincipalManagerBase l_instance;
                        // When several keys map to managers of the same kind, the last one in key
                        // order is kept.
                        final int[] l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();
                        if (l_princMgrImplKeys != null && l_princMgrImplKeys.length > 0)
                        {
                            for (int l_key : l_princMgrImplKeys)
                            {
                                l_instance = InstanceManager.getPrincipalManagerInstance(l_key);
                                if (l_instance instanceof DefaultPrincipalManager)
                                {
                                    l_defPrincMgrInstance = l_instance;
                                }
                                else if (l_instance instanceof DirectoryServicePrincipalManager)
                                {
                                    l_dirSvcPrincMgrInstance = l_instance;
                                }
                            }
                        }
                        // With neither manager present the method returns here. No window runs and
                        // the outer step is not recorded; the context is rolled back, and the
                        // docstore connection is rolled back and closed by the outer finally.
                        if (l_defPrincMgrInstance == null && l_dirSvcPrincMgrInstance == null)
                        {
                            return;
                        }
                        while (l_greater <= l_range.m_max)
                        {
                            String l_rangeMsg =
                                    "(" + l_greater + " - " + l_less + " / " + l_range.m_total + ")";
                            String l_stepID = "D7.2.55_0_pupgd_smart_batch" + l_rangeMsg;
                            // Restart checks, records and commits for windows all use l_fixConn,
                            // so each finished window is durable independently of the outer
                            // connection.
                            if (!isStepCompleted(getRestartTableName(), l_stepID, l_fixConn))
                            {
                                l_fix.batchUpdateSinglePrincipalIDFileProps(l_fixConn, l_propDefDatas, l_less, l_greater,
                                                                            l_defPrincMgrInstance,
                                                                            l_dirSvcPrincMgrInstance);
                                setStepCompleted(getRestartTableName(), l_stepID, l_fixConn, "BATCHED_UPDATE",
                                                 new String[]{XYF_PROPERTIES.getInstance().getName() +
                                                         " PROCESS_TABLE " + l_rangeMsg});
                                l_fixConn.commit();
                            }
                            l_greater = l_less - 1;
                            l_less = l_greater + UPDATE_PRINCIPALID_PREFIX_BATCH_COUNT;
                        }
                    }
                    catch (SQLException l_sqle)
                    {
                        // SQL errors are wrapped with the table name, and InstallModelException
                        // and NoValueException pass through unchanged ahead of the
                        // BridelinException clause, which wraps anything else.
                        throw new InstallModelException("CoreDocstoreSchema72Upgrader:1152",
                                                        "Illegal batched update: '" + XYF_PROPERTIES.getInstance().getName() + "'",
                                                        l_sqle);
                    }
                    catch (InstallModelException l_ime)
                    {
                        throw l_ime;
                    }
                    catch (NoValueException l_nve)
                    {
                        throw l_nve;
                    }
                    catch (BridelinException l_xe)
                    {
                        throw new InstallModelException("CoreDocstoreSchema72Upgrader:1158", l_xe);
                    }
                }
                finally
                {
                    if (l_context != null)
                    {
                        try
                        {
                            // Rolling back discards anything done through the admin context; if
                            // the rollback throws, its wrapped exception replaces any exception
                            // already leaving the try.
                            l_context.rollbackContext();
                            l_context = null;
                        }
                        catch (BridelinException l_xe)
                        {
                            throw new InstallModelException("CoreDocstoreSchema72Upgrader:1039", l_xe);
                        }
                    }
                }
                // Reached both after the last window and through break batches; the record is
                // written on the outer connection, which is committed next.
                setStepCompleted(getRestartTableName(), l_lastStepID, l_dsCon, "PROCESS_TABLE",
                                 new String[]{XYF_PROPERTIES.getInstance().getName()});
            }

            l_dsCon.commit();
            l_dsCon.close();
            l_dsCon = null;
        }
        finally
        {
            if (l_dsCon != null)
            {
                l_dsCon.rollback();
                l_dsCon.close();
            }
        }
    }

    /**
     * Find malformed XYFiles paths and resolve them.
     * - multiple / 's in both a row and at the end
     * - paths not beginning with /
     * URL paths whose corrected form already exists are left unchanged.
     *
     * @throws SQLException
     * @throws NoValueException
     * @throws InstallModelException
     */
    public void stepFixInvalidPaths() throws InstallModelException, NoValueException, SQLException
    {
        // Fix all the paths in the XYF_URLS table with the odd format. Also need to fix all the path parts in PRE_MOVE_NAME and TRASHCAN_PATH
        // in the XYF_FILES table.

        Set<String> l_invalidPathList = getInvalidUrlsPaths();
        // URL paths are handled first, one distinct FULL_PATH at a time, then the XYF_FILES names.
        // The reported total adds successful URL rewrites and every files record, and the
        // connection is committed after each 5000 items of either list.
        int l_totalFixedPathsCount = 0;
        InstallerUtil.println("XM_FOUND_INVALID_PATHS", new Object[]{Integer.valueOf(l_invalidPathList.size()), "XYF_URLS"});
        int l_counter = 0;
        for (String l_invalidPath : l_invalidPathList)
        {
            l_counter++;
            String l_validPath = createValidPathFromInvalid(l_invalidPath);
            // Returns false when the corrected path already exists on a virtual server that also
            // holds the invalid one, or when no row changed; such paths are only logged.
            boolean l_success = replaceInvalidUrlsPathWithValid(l_invalidPath, l_validPath);
            if (l_success)
            {
                l_totalFixedPathsCount++;
            }
            else
            {
                InstallerUtil.println("XM_FIXING_INVALID_PATH_FAILED", new Object[]{l_invalidPath});
            }
            // Commits the work so far after every 5000 paths; the last partial group is not
            // committed here.
            if (l_counter >= 5000)
            {
                // commit every 5000 paths updated
                l_counter = 0;
                getConnection().commit();
            }
        }
        List<IncorrectFilesEntryNames> l_invalidFilesPathList = getInvalidFilesPaths();
        InstallerUtil.println("XM_FOUND_INVALID_PATHS", new Object[]{Integer.valueOf(l_invalidFilesPathList.size()), "XYF_FILES"});
        l_counter = 0;
        for (IncorrectFilesEntryNames l_invalidFilePathRecord : l_invalidFilesPathList)
        {
            l_counter++;
            // createValidPathFromInvalid leaves a path that is already valid unchanged, so the
            // column that needed nothing is written back as it was; a blank value, meaning null,
            // empty or whitespace, is written as an empty string.
            String l_preMoveName = l_invalidFilePathRecord.getPreMoveName();
            if (!StringUtils.isBlank(l_preMoveName))
            {
                l_preMoveName = createValidPathFromInvalid(l_preMoveName);
            }
            else
            {
                l_preMoveName = "";
            }
            String l_trashcanPath = l_invalidFilePathRecord.getTrashCanPath();
            if (!StringUtils.isBlank(l_trashcanPath))
            {
                l_trashcanPath = createValidPathFromInvalid(l_trashcanPath);
            }
            else
            {
                l_trashcanPath = "";
            }
            // Throws InstallModelException when the file row no longer exists, which stops the
            // step.
            replaceInvalidFilesPathWithValid(l_invalidFilePathRecord.getFileID(), l_preMoveName, l_trashcanPath);
            l_totalFixedPathsCount++;

            if (l_counter >= 5000)
            {
                // commit every 5000 paths updated
                l_counter = 0;
                getConnection().commit();
            }
        }
        InstallerUtil.println("XM_FIXED_INVALID_PATHS_COUNT", new Object[]{Integer.valueOf(l_totalFixedPathsCount)});
    }

    /**
     * Converts each user's array of bookmarks from the internal array-style format to the Bookmark element XML
     * stored in the BookmarksXML property.
     *
     * @throws InstallModelException
     * @throws NoValueException
     * @throws SQLException
     */
    public void stepConvertBookmarks() throws SQLException, InstallModelException, NoValueException
    {
        // Reads the old Bookmarks values, one string per bookmark, and writes one BookmarksXML
        // document per user, giving each bookmark an ID from the xy_bookmarks sequence and
        // deleting the old values. Each string is read as optional leading virtual-server digits,
        // then a path, where a leading '.' is relative to the home directory, then an optional
        // [display name] suffix.
        final String l_getUserRange = "SELECT MIN(PROPERTY_OWNER_ID), MAX(PROPERTY_OWNER_ID) " +
                "FROM XY_PROPERTIES " +
                "INNER JOIN XY_PROPERTY_DEFINITIONS ON XY_PROPERTY_DEFINITIONS.ID = XY_PROPERTIES.PROPERTY_DEFINITION_ID " +
                "WHERE XY_PROPERTY_DEFINITIONS.PROPERTY_NAME = 'Bookmarks'";
        // The inner join with IDG_USERS supplies the home directory and its virtual server, so
        // only owners with a user row are converted, and ordering by owner keeps each user's
        // bookmarks consecutive.
        final String l_queryBookmarks = "SELECT P.PROPERTY_OWNER_ID, P.STRING_VALUE, " +
                "U.HOME_DIRECTORY, U.HOME_DIRECTORY_VIRTUAL_SERVER " +
                "FROM XY_PROPERTIES P " +
                "INNER JOIN XY_PROPERTY_DEFINITIONS D " +
                "  ON D.ID = P.PROPERTY_DEFINITION_ID " +
                "INNER JOIN IDG_USERS U " +
                "  ON U.PRINCIPAL_ID = P.PROPERTY_OWNER_ID " +
                "WHERE D.PROPERTY_NAME = 'Bookmarks' " +
                "  AND P.PROPERTY_OWNER_ID >= ? " +
                "  AND P.PROPERTY_OWNER_ID <= ? " +
                "ORDER BY P.PROPERTY_OWNER_ID";
        // The sequence value is read once into l_nextID, incremented for each written bookmark and
        // stored back after the last window.
        final String l_getNextSeq = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_bookmarks'";
        final String l_updateNextSeq = "UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = 'xy_bookmarks'";
        PreparedStatement l_stmtGetUserRange = null;
        ResultSet l_rsetGetUserRange = null;
        PreparedStatement l_stmtSelectBookmarks = null;
        ResultSet l_rsetSelectBookmarks = null;
        PreparedStatement l_stmtGetNextSeq = null;
        ResultSet l_rsetGetNextSeq = null;
        PreparedStatement l_stmtDeleteOldBookmarks = null;
        PreparedStatement l_stmtInsertNewBookmarks = null;
        PreparedStatement l_stmtUpdateNextSeq = null;

        try
        {
            l_stmtSelectBookmarks = getGlobalSchemaPreparedStatement(l_queryBookmarks);
            l_stmtDeleteOldBookmarks = getGlobalSchemaPreparedStatement("DELETE FROM XY_PROPERTIES WHERE PROPERTY_OWNER_ID = ? AND PROPERTY_DEFINITION_ID = ?");
            l_stmtInsertNewBookmarks = getGlobalSchemaPreparedStatement("INSERT INTO XY_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, STRING_VALUE, IS_DERIVED) VALUES (?, ?, ?, ?, ?, ?, 'N')");
            l_stmtGetNextSeq = getGlobalSchemaPreparedStatement(l_getNextSeq);
            l_stmtUpdateNextSeq = getGlobalSchemaPreparedStatement(l_updateNextSeq);

            // Get IDs for the two different property definitions
            int l_oldBookmarkPropDefID = getPropertyDefinitionID("Bookmarks");
            int l_newBookmarkPropDefID = getPropertyDefinitionID("BookmarksXML");
            // The delete targets the old definition and the insert the new one; both are bound
            // once for the whole run.
            l_stmtDeleteOldBookmarks.setInt(2, l_oldBookmarkPropDefID);
            l_stmtInsertNewBookmarks.setInt(4, l_newBookmarkPropDefID);

            // Get starting Bookmark ID
            l_rsetGetNextSeq = l_stmtGetNextSeq.executeQuery();
            l_rsetGetNextSeq.next();
            int l_nextID = l_rsetGetNextSeq.getInt(1);


            // Get min and max owner to process
            l_stmtGetUserRange = getGlobalSchemaPreparedStatement(l_getUserRange);
            l_rsetGetUserRange = l_stmtGetUserRange.executeQuery();
            l_rsetGetUserRange.next();

            final int l_first = l_rsetGetUserRange.getInt(1);
            final int l_last = l_rsetGetUserRange.getInt(2);
            l_rsetGetUserRange.close();
            l_rsetGetUserRange = null;

            // Process users in batches of 500
            int l_min = l_first;
            // Inclusive bounds capped at last, as in stepConvertBookmarksToEntryIDs; when no
            // Bookmarks values exist MIN and MAX are 0 and a single window 0-0 runs.
            int l_max = l_first + BOOKMARKS_BATCH_SIZE - 1;
            if (l_max > l_last)
            {
                l_max = l_last;
            }
            boolean l_doneWithAllBatches = false;
            while (!l_doneWithAllBatches)
            {
                if (!isStepCompleted(getRestartTableName(), "D7.2.35_0 (" + l_min + "-" + l_max +
                        ")", getConnection()))
                {
                    // Get all bookmarks for users in this batch
                    l_stmtSelectBookmarks.setInt(1, l_min);
                    l_stmtSelectBookmarks.setInt(2, l_max);
                    l_rsetSelectBookmarks = l_stmtSelectBookmarks.executeQuery();

                    // Make updates for each user in batch
                    boolean l_moreBookmarks = l_rsetSelectBookmarks.next();
                    while (l_moreBookmarks)
                    {
                        // Get owner for this set of bookmarks + some info about them
                        int l_pid = l_rsetSelectBookmarks.getInt(1);
                        // Columns 3 and 4 come from the joined IDG_USERS row and are the same on
                        // every row of this owner, so they are read once from the first row.
                        String l_homeDirectory = l_rsetSelectBookmarks.getString(3);
                        String l_homeDirectoryVirtualServerID = Integer.toString(l_rsetSelectBookmarks.getInt(4));

                        // Get unformatted list of bookmarks for this user.
                        // Advance until the next user is reached, accumulating the bookmarks that were read.
                        ArrayList<String> l_bookmarks = new ArrayList<String>();
                        // On reaching the next owner's row the loop breaks with the cursor already
                        // there, so the outer loop starts that owner without calling next() again.
                        while (l_moreBookmarks)
                        {
                            l_bookmarks.add(l_rsetSelectBookmarks.getString(2));
                            if (!l_rsetSelectBookmarks.next())
                            {
                                l_moreBookmarks = false;
                            }
                            else if (l_rsetSelectBookmarks.getInt(1) != l_pid)
                            {
                                break;
                            }
                        }

                        StringBuilder l_xml = new StringBuilder();
                        // Every converted user gets a Bookmarks root element, even if all entries
                        // are skipped, in which case an empty element is stored.
                        l_xml.append("<Bookmarks>\n");
                        for (String l_oldBookmark : l_bookmarks)
                        {
                            String l_newDisplayName = null;
                            String l_newPath = null;
                            String l_newVirtualServerID = null;

                            // skip empty bookmarks
                            if (l_oldBookmark != null && !"".equals(l_oldBookmark))
                            {
                                // Split bookmark string into display name (stuff in brackets at end)
                                // and target (stuff before brackets at end)
                                String l_serverAndPath; //stuff before brackets
                                // Example: '12/docs/a.txt[Notes]' gives display name 'Notes' and
                                // server-and-path '12/docs/a.txt', each passed through
                                // httpURISafe2String. A '[' at index 0 counts as no display name,
                                // and a string not ending in ']' is used whole as the
                                // server-and-path.
                                if (l_oldBookmark.endsWith("]")) // this bookmark conforms to it's format spec
                                {
                                    int l_lastBracket = l_oldBookmark.lastIndexOf('[');
                                    if (l_lastBracket > 0)
                                    {
                                        String l_safeDisplayName =
                                                l_oldBookmark.substring(l_lastBracket + 1, l_oldBookmark.length() - 1);
                                        l_newDisplayName = ServletUtil.httpURISafe2String(l_safeDisplayName);
                                        l_serverAndPath =
                                                ServletUtil.httpURISafe2String(l_oldBookmark.substring(0, l_lastBracket));
                                    }
                                    else // no display name available... just use path
                                    {
                                        l_serverAndPath = ServletUtil.httpURISafe2String(l_oldBookmark);
                                    }
                                }
                                else // ill-formatted, but let's use it anyway
                                {
                                    l_serverAndPath = ServletUtil.httpURISafe2String(l_oldBookmark);
                                }

                                // if leading digits in serverAndPath, file is on that server, otherwise default
                                String l_modPath;
                                // Leading digits select the virtual server: '12/docs/a.txt' gives
                                // server '12' and path '/docs/a.txt', while a string without
                                // leading digits uses the home directory's virtual server.
                                if (StringUtils.isNotEmpty(l_serverAndPath) &&
                                        Character.isDigit(l_serverAndPath.charAt(0)))
                                {
                                    StringBuilder l_serverNumber = new StringBuilder();
                                    for (char l_c : l_serverAndPath.toCharArray())
                                    {
                                        if (!Character.isDigit(l_c))
                                        {
                                            break;
                                        }
                                        l_serverNumber.append(l_c);
                                    }
                                    l_newVirtualServerID = l_serverNumber.toString();
                                    l_modPath =
                                            l_serverAndPath.substring(l_serverNumber.length(), l_serverAndPath.length());
                                }
                                else // no server number given
                                {
                                    l_newVirtualServerID = l_homeDirectoryVirtualServerID;
                                    l_modPath = l_serverAndPath;
                                }

                                // invalid path... skipping this bookmark
                                if (StringUtils.isEmpty(l_modPath))
                                {
                                    // A bookmark that is only digits, such as '12', leaves an
                                    // empty path; it is logged and skipped without taking a
                                    // bookmark ID.
                                    InstallerUtil.println("XM_INVALID_BOOKMARK_IGNORED", new Object[]{l_oldBookmark});
                                    continue;
                                }
                                else if (l_modPath.charAt(0) == '.')
                                {
                                    // The leading '.' is replaced by the home directory: './docs'
                                    // with home '/users/ann' becomes '/users/ann/docs'.
                                    l_newPath = l_homeDirectory + l_modPath.substring(1);
                                }
                                else
                                {
                                    l_newPath = l_modPath;
                                }

                                // use last part of path as display name if none provided already
                                if (l_newDisplayName == null)
                                {
                                    // Without a bracketed name the display name is the last path
                                    // segment, e.g. 'a.txt' for '/docs/a.txt', and '/' for the
                                    // root.
                                    l_newDisplayName =
                                            "/".equals(l_newPath) ? "/" : FileSystemUtil.getBaseName(l_newPath);
                                }

                                // build new bookmark entry
                                // note entities already in targetpath and targetserver have already been de-entitied
                                // so we have to re-entity them
                                l_xml.append("<Bookmark name=\"" + ServletUtil.makeHtmlSafe(l_newDisplayName) + "\" id" +
                                                     "=\"" + Integer.toString(l_nextID++) + "\">\n");
                                l_xml.append("  <targetpath>" + ServletUtil.makeHtmlSafe(l_newPath) + "</targetpath>\n");
                                l_xml.append("  <targetserver>" + ServletUtil.makeHtmlSafe(l_newVirtualServerID) +
                                                     "</targetserver>\n");
                                l_xml.append("</Bookmark>\n");
                            }
                        }
                        l_xml.append("</Bookmarks>");

                        // write changes to database
                        // delete old bookmarks then insert new ones as one long string broken up into chunks
                        l_stmtDeleteOldBookmarks.setInt(1, l_pid);
                        l_stmtDeleteOldBookmarks.executeUpdate();
                        // The XML is stored in 2000-character chunks at VALUE_POSITION 0, 1, 2 and
                        // so on, with owner type 1 and version -1; stepConvertBookmarksToEntryIDs
                        // reads this layout back by ordering on VALUE_POSITION.
                        String[] l_clobParts = breakStringForCLOB(l_xml.toString());
                        l_stmtInsertNewBookmarks.setInt(1, 1);
                        l_stmtInsertNewBookmarks.setInt(2, l_pid);
                        l_stmtInsertNewBookmarks.setInt(3, -1);
                        int l_position = 0;
                        for (String l_part : l_clobParts)
                        {
                            l_stmtInsertNewBookmarks.setInt(5, l_position++);
                            getDatabaseInfo().setUTF8String(l_stmtInsertNewBookmarks, 6, l_part);
                            l_stmtInsertNewBookmarks.executeUpdate();
                        }
                    }
                    l_rsetSelectBookmarks.close();
                    l_rsetSelectBookmarks = null;

                    // Record the batch as completed, then commit it together with the batch's changes
                    setStepCompleted(getRestartTableName(), "D7.2.35_0-pupgd(" + l_min + "-" + l_max +
                            ")", getConnection(), "BATCHED_UPDATE", new String[]{"Convert Bookmarks Format " +
                            l_min + "-" + l_max});
                    // Commits the window's deletes, inserts and completion record together; the
                    // sequence row is not updated until all windows are finished.
                    getConnection().commit();
                }

                if (l_max == l_last)
                {
                    l_doneWithAllBatches = true;
                }
                else
                {
                    l_min += BOOKMARKS_BATCH_SIZE;
                    l_max += BOOKMARKS_BATCH_SIZE;
                    if (l_max > l_last)
                    {
                        l_max = l_last;
                    }
                }
            }
            // Writes back the next unused bookmark ID; e.g. a sequence at 100 and 7 written
            // bookmarks store 107.
            l_stmtUpdateNextSeq.setInt(1, l_nextID);
            l_stmtUpdateNextSeq.executeUpdate();
        }
        finally
        {
            if (l_stmtDeleteOldBookmarks != null)
            {
                l_stmtDeleteOldBookmarks.close();
            }
            if (l_rsetSelectBookmarks != null)
            {
                l_rsetSelectBookmarks.close();
            }
            if (l_stmtSelectBookmarks != null)
            {
                l_stmtSelectBookmarks.close();
            }
            if (l_stmtInsertNewBookmarks != null)
            {
                l_stmtInsertNewBookmarks.close();
            }
            if (l_rsetGetUserRange != null)
            {
                l_rsetGetUserRange.close();
            }
            if (l_stmtGetUserRange != null)
            {
                l_stmtGetUserRange.close();
            }
            if (l_rsetGetNextSeq != null)
            {
                l_rsetGetNextSeq.close();
            }
            if (l_stmtGetNextSeq != null)
            {
                l_stmtGetNextSeq.close();
            }
            if (l_stmtUpdateNextSeq != null)
            {
                l_stmtUpdateNextSeq.close();
            }
        }
    }

    /**
     * Empty in this class, as are the four permission-procedure methods below; the steps at 70,
     * 87, 88 and the two at 96 do no database work here unless a subclass overrides them.
     */
    public void stepUpdatePermissionsProcedure() throws InstallModelException, NoValueException, SQLException
    {
    }

    public void stepRecreatePermissionsProcedure() throws InstallModelException, NoValueException, SQLException
    {
    }

    public void stepGrantExecuteForPermissionsProcedure() throws InstallModelException, NoValueException, SQLException
    {
    }

    public void stepRecreatePermissionsProcedureMssqlOnly() throws InstallModelException, NoValueException,
                                                                   SQLException
    {
    }

    public void stepGrantExecuteForPermissionsProcedureMssqlOnly() throws InstallModelException, NoValueException,
                                                                          SQLException
    {
    }

    /**
     * Fills PRIMARY_INDEX_ID for queued parse requests once step 139 has added it: with an index
     * location configured every row gets 1, otherwise the whole parse queue is emptied.
     */
    public void stepConvertParsingToGlobal() throws SQLException, InstallModelException, NoValueException
    {
        int l_globalId = getGlobalIndexId();
        if (l_globalId == 1)
        {
            try (PreparedStatement l_stmt = getPreparedStatement(" UPDATE XYF_PARSE_QUEUE SET PRIMARY_INDEX_ID = ? "))
            {
                l_stmt.setInt(1, l_globalId);
                l_stmt.executeUpdate();
            }
        }
        else
        {
            try (PreparedStatement l_stmt = getPreparedStatement(" DELETE FROM XYF_PARSE_QUEUE "))
            {
                l_stmt.executeUpdate();
            }
        }
    }

    /**
     * Stamps every queued parse request with the numeric code IndexingRequestManagerSql returns
     * for the EVENT request source, filling the SOURCE_OPERATION column added in step 139.
     */
    public void stepPopulateParseOperation() throws SQLException, InstallModelException, NoValueException
    {
        String l_sql = " UPDATE XYF_PARSE_QUEUE SET SOURCE_OPERATION = ? ";
        try (PreparedStatement l_stmt = getPreparedStatement(l_sql))
        {
            l_stmt.setInt(1, IndexingRequestManagerSql.getSourceCode(IndexingRequest.RequestSource.EVENT));
            l_stmt.executeUpdate();

        }
    }

    /**
     * Same stamping as stepPopulateParseOperation, applied to XYF_INDEX_QUEUE.SOURCE_OPERATION.
     */
    public void stepPopulateIndexOperation() throws SQLException, InstallModelException, NoValueException
    {
        String l_sql = " UPDATE XYF_INDEX_QUEUE SET SOURCE_OPERATION = ? ";
        try (PreparedStatement l_stmt = getPreparedStatement(l_sql))
        {
            l_stmt.setInt(1, IndexingRequestManagerSql.getSourceCode(IndexingRequest.RequestSource.EVENT));
            l_stmt.executeUpdate();

        }
    }

    /**
     * Same rule as stepConvertParsingToGlobal for XYF_INDEX_QUEUE.TARGET_INDEX_ID: every row gets
     * 1 when an index location is configured, otherwise all queued index requests are deleted.
     */
    public void stepConvertIndexingToGlobal() throws SQLException, InstallModelException, NoValueException
    {
        int l_globalId = getGlobalIndexId();
        if (l_globalId == 1)
        {
            try (PreparedStatement l_stmt = getPreparedStatement(" UPDATE XYF_INDEX_QUEUE SET TARGET_INDEX_ID = ? "))
            {
                l_stmt.setInt(1, l_globalId);
                l_stmt.executeUpdate();
            }
        }
        else
        {
            try (PreparedStatement l_stmt = getPreparedStatement(" DELETE FROM XYF_INDEX_QUEUE "))
            {
                l_stmt.executeUpdate();
            }
        }
    }

    /**
     * Constructor.
     *
     * @param p_dbInfo The Docstore info.
     */
    protected CoreDocstoreSchema72Upgrader(DocstoreInfo p_dbInfo)
    {
        super(p_dbInfo);
    }

    /**
     * INSERT ... SELECT copying lookup rows whose INTERNAL_PRINCIPAL_ID lies strictly between the
     * bounds; an override must keep the same three binds in this order: implementation ID, upper
     * bound, lower bound.
     */
    protected String getPrincipalLookupAliasInsertSql()
    {
        return "INSERT INTO XYF_PRINCIPAL_LOOKUP_ALIASES (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID) " +
                "SELECT INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, ? FROM XYF_PRINCIPAL_LOOKUPS " +
                "WHERE INTERNAL_PRINCIPAL_ID < ? AND INTERNAL_PRINCIPAL_ID > ? ";
    }

    /**
     * Shared UPDATE for the three statements of stepFixupXYCorePrincLookupAliases; each appended
     * WHERE fragment starts with AND and adds its binds after these three.
     */
    protected String getPrincipalLookupAliasUpdateSql()
    {
        return "UPDATE XYF_PRINCIPAL_LOOKUP_ALIASES SET PRINCIPAL_IMPL_ID = ? " +
                "WHERE INTERNAL_PRINCIPAL_ID < ? AND INTERNAL_PRINCIPAL_ID > ? ";
    }

    /**
     * Example: true gives "AND PRINCIPAL_ID LIKE ? || '%'" for starts-with, false gives "AND
     * PRINCIPAL_ID LIKE '%' || ? || '%'" for contains; || serves as the string concatenation
     * operator.
     */
    protected String getPrincipalLookupLikeWhere(boolean p_isBeginsWithBind)
    {
        StringBuffer l_return = new StringBuffer();
        l_return.append("AND PRINCIPAL_ID LIKE ");
        if (!p_isBeginsWithBind)
        {
            l_return.append("'%' || ");
        }
        l_return.append("? || '%' ");
        return l_return.toString();
    }

    /**
     * Five binds, filled with the four PUBLIC IDs and UNAUTHENTICATED_PRINCIPAL_ID.
     */
    protected String getPrincipalLookupSysPrincWhere()
    {
        return "AND PRINCIPAL_ID IN (?, ?, ?, ?, ?) ";
    }

    /**
     * Batch updates a single table and inserts rows in the restart table as each batch is processed.
     * Adds the principal manager prefix to principal IDs that are only known with the prefix.
     *
     * @param p_table The table to batch update.
     * @param p_idMessage id message, e.g. PROCESS_TABLE
     * @param p_restartTable restart table
     * @param p_stepID The base step ID.
     * @param p_batchSize : how many lines to update on one round
     * @param p_batchKey the key column used for batch updates
     * @param p_con Externally provided transactional connection to use
     * @throws InstallModelException An InstallModelException occured.
     * @throws NoValueException If a required value is unavailable.
     */
    protected final void batchUpdateSinglePrincipalIDs(final SqlTable p_table, final String p_idMessage, final String p_restartTable,
                                             final String p_stepID, final int p_batchSize, IntColumn p_batchKey,
                                             Connection p_con)
            throws InstallModelException, NoValueException
    {

        // For each window it reads alias rows and asks the principal manager registered under the
        // row's PRINCIPAL_IMPL_ID whether it knows the stored ID. For an unknown ID under a
        // DefaultPrincipalManager or DirectoryServicePrincipalManager, it tries the prefixed form,
        // and a found principal rewrites the ID in both the alias row and the lookup row. Every
        // window is recorded and committed on p_con, so an interruption loses at most the window
        // in progress.
        try
        {
            // Old-to-new cache from PrincipalUpgradeCache; unchanged results are stored too, so an
            // ID already looked up, found or not, is not looked up again.
            final PrincipalUpgradeCache l_caches = PrincipalUpgradeCache.getInstance();
            PreparedStatement l_getAliasesToProcessStmt = null;
            PreparedStatement l_updateAliasStmt = null;
            PreparedStatement l_updateLookupStmt = null;
            ResultSet l_aliasesToProcessRset = null;

            try
            {
                // process XYF_PRINCIPAL_LOOKUP_ALIASES batch updates
                BatchRange l_range = getBatchRange(p_table, p_batchKey, p_con);
                if (l_range != null)
                {
                    String l_sql = getAliasesToProcessSql();
                    l_getAliasesToProcessStmt = p_con.prepareStatement(l_sql);
                    String l_updateAliasSql = getUpdateAliasSql();
                    l_updateAliasStmt = p_con.prepareStatement(l_updateAliasSql);
                    String l_updateLookupSql = getUpdateLookupSql();
                    l_updateLookupStmt = p_con.prepareStatement(l_updateLookupSql);
                    int l_greater = l_range.m_min - 1;
                    int l_less = l_greater + p_batchSize;
                    while (l_greater <= l_range.m_max)
                    {
                        String l_rangeMsg = "(" + l_greater + " - " + l_less + " / " + l_range.m_total + ")";
                        String l_stepID = p_stepID + "_batch" + l_rangeMsg;
                        if (!isStepCompleted(p_restartTable, l_stepID, p_con))
                        {
                            l_getAliasesToProcessStmt.setInt(1, l_less);
                            l_getAliasesToProcessStmt.setInt(2, l_greater);
                            l_aliasesToProcessRset = l_getAliasesToProcessStmt.executeQuery();
                            while (l_aliasesToProcessRset.next())
                            {
                                int l_internalPrincID = l_aliasesToProcessRset.getInt(1);
                                String l_oldPrincipalID = l_aliasesToProcessRset.getString(2);
                                int l_principalImplID = l_aliasesToProcessRset.getInt(3);
                                // Rows whose implementation ID has no registered manager are left
                                // unchanged.
                                PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_principalImplID);
                                if (l_instance != null)
                                {
                                    // principal IDs already known to the manager need no change
                                    if (! l_instance.isKnownPrincipalID(l_oldPrincipalID))
                                    {
                                        // we need to separate implementations of DefaultPrincipalManager (XY_DEF_USR: and XY_DEF_GRP: prefix) and
                                        // then both of DirectoryServicePrincipalManager (XY_LDAP_USR: and XY_LDAP_GRP: prefix)
                                        // principal instance manager did not find an exact match.  Time to figure out if modifying the principal id will help.
                                        if (l_instance instanceof DefaultPrincipalManager || l_instance instanceof DirectoryServicePrincipalManager)
                                        {
                                            // check to see if we've the principalID on the cache
                                            String l_newPrincipalID = l_caches.getPrincipalId(l_oldPrincipalID);
                                            if (l_newPrincipalID == null)
                                            {
                                                // not found in cache, must process
                                                Principal l_principalToUpdate = null;
                                                // For the default manager the plain ID is tried
                                                // first, then the XY_DEF_USR: form; a hit on either
                                                // yields the prefixed ID, e.g. 'jsmith' becomes
                                                // 'XY_DEF_USR:jsmith'.
                                                if (l_instance instanceof DefaultPrincipalManager)
                                                {
                                                	// looking for Type 1 ('XY_DEF_' prefixed) and Type 2 (no prefix) principals
                                                    l_principalToUpdate = l_instance.findUser(l_oldPrincipalID);
                                                    if (l_principalToUpdate == null)
                                                    {
                                                        l_principalToUpdate = l_instance.findUser(DefaultPrincipalManagerHelper.getUserPIDSegment() + l_oldPrincipalID);
                                                    }
                                                    if (l_principalToUpdate != null)
                                                    {
                                                        l_newPrincipalID = DefaultPrincipalManagerHelper.getUserPIDSegment() + l_oldPrincipalID;
                                                    }
                                                }
                                                else if (l_instance instanceof DirectoryServicePrincipalManager)
                                                {
                                                	// looking for Type 1 ('XY_LDAP_USR:'  or 'XY_LDAP_GRP:' prefixed) and Type 2 (no prefix) principals
                                                    l_principalToUpdate = ((DirectoryServicePrincipalManager)l_instance).findUser(DirectoryServicePrincipalManagerHelper.getUserPIDSegment() + l_oldPrincipalID);
                                                    // For the directory service manager the user form is
                                                    // accepted only if a DirectoryServiceUser comes
                                                    // back; otherwise the group form via findGroupBase
                                                    // is accepted only as a DirectoryServiceGroup, so
                                                    // 'staff' found as a group becomes
                                                    // 'XY_LDAP_GRP:staff'.
                                                    if (l_principalToUpdate != null && l_principalToUpdate instanceof DirectoryServiceUser)
                                                    {
                                                        l_newPrincipalID = DirectoryServicePrincipalManagerHelper.getUserPIDSegment() + l_oldPrincipalID;
                                                    }
                                                    else
                                                    {
                                                        l_principalToUpdate = ((DirectoryServicePrincipalManager)l_instance).findGroupBase(DirectoryServicePrincipalManagerHelper.getGroupPIDSegment() + l_oldPrincipalID);
                                                        if (l_principalToUpdate != null && l_principalToUpdate instanceof DirectoryServiceGroup)
                                                        {
                                                            l_newPrincipalID = DirectoryServicePrincipalManagerHelper.getGroupPIDSegment() + l_oldPrincipalID;
                                                        }
                                                    }
                                                }
                                                // No match keeps the ID as it is; caching that
                                                // result spares later rows with the same ID from
                                                // repeating the lookups.
                                                if (l_newPrincipalID == null)
                                                {
                                                    l_newPrincipalID = l_oldPrincipalID;
                                                }
                                                l_caches.addPrincipalId(l_oldPrincipalID, l_newPrincipalID);
                                            }
                                            if (!l_oldPrincipalID.equals(l_newPrincipalID)) // in case they're the same and don't bother updating the stuff
                                            {
                                                // The alias update matches internal ID, old ID and
                                                // implementation ID, and the lookup update matches
                                                // internal ID and old ID, so both tables carry the
                                                // same new ID afterwards.
                                                getDatabaseInfo().setUTF8String(l_updateAliasStmt, 1, l_newPrincipalID);
                                                l_updateAliasStmt.setInt(2, l_internalPrincID);
                                                getDatabaseInfo().setUTF8String(l_updateAliasStmt, 3, l_oldPrincipalID);
                                                l_updateAliasStmt.setInt(4, l_principalImplID);
                                                l_updateAliasStmt.executeUpdate();
                                                getDatabaseInfo().setUTF8String(l_updateLookupStmt, 1, l_newPrincipalID);
                                                l_updateLookupStmt.setInt(2, l_internalPrincID);
                                                getDatabaseInfo().setUTF8String(l_updateLookupStmt, 3, l_oldPrincipalID);
                                                l_updateLookupStmt.executeUpdate();
                                            }
                                        }
                                    }
                                }

                            }
                            l_aliasesToProcessRset.close();
                            l_aliasesToProcessRset = null;
                            // The completion record and the commit share p_con, so a window's
                            // updates and its record become durable together.
                            setStepCompleted(p_restartTable, l_stepID, p_con, "BATCHED_UPDATE", new String[]{p_table.getName() + " " + p_idMessage + " " + l_rangeMsg});
                            p_con.commit();
                        } // if step completed
                        l_greater = l_less - 1;
                        l_less = l_greater + p_batchSize;
                    } // while doing batches
                }
            }
            finally
            {
                if (l_aliasesToProcessRset != null)
                    l_aliasesToProcessRset.close();
                if (l_updateAliasStmt != null)
                    l_updateAliasStmt.close();
                if (l_updateLookupStmt != null)
                    l_updateLookupStmt.close();
                if (l_getAliasesToProcessStmt != null)
                    l_getAliasesToProcessStmt.close();
            }
        }
        catch (SQLException l_sqle)
        {
            throw new InstallModelException("CoreDocstoreSchema72Upgrader:944", "Illegal batched update: '" +
                    p_table.getName() + "'", l_sqle);
        }
        catch (InstallModelException l_ime)
        {
            throw l_ime;
        }
        catch (NoValueException l_nve)
        {
            throw l_nve;
        }
        catch (BridelinException l_xe)
        {
            throw new InstallModelException("CoreDocstoreSchema72Upgrader:950", l_xe);
        }
    }

    /**
     * Selects alias rows within exclusive bounds, with the upper bound first and the lower bound
     * second.
     */
    protected String getAliasesToProcessSql()
    {
        return "SELECT INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID " +
                "FROM XYF_PRINCIPAL_LOOKUP_ALIASES " +
                "WHERE INTERNAL_PRINCIPAL_ID < ? AND INTERNAL_PRINCIPAL_ID > ? ";
    }

    /**
     * Matching on the old PRINCIPAL_ID and the implementation ID as well as the internal ID limits
     * the update to the exact row that was read.
     */
    protected String getUpdateAliasSql()
    {
        return "UPDATE XYF_PRINCIPAL_LOOKUP_ALIASES SET PRINCIPAL_ID = ? " +
                "WHERE INTERNAL_PRINCIPAL_ID = ? AND PRINCIPAL_ID = ? AND PRINCIPAL_IMPL_ID = ? ";
    }

    protected String getUpdateLookupSql()
    {
        return "UPDATE XYF_PRINCIPAL_LOOKUPS SET PRINCIPAL_ID = ? " +
                "WHERE INTERNAL_PRINCIPAL_ID = ? AND PRINCIPAL_ID = ? ";
    }

    /**
     * There is no column list, so the twelve selected values map to XYF_PROPERTIES by column
     * order: owner type 0, the FILE_ID, version -1, the definition ID, position 0, and the module
     * name as the ninth value. The NOT EXISTS uses the fifth bind to skip files that already hold
     * the property.
     */
    protected String getHomeDirPropInsertSql()
    {
        return " INSERT INTO XYF_PROPERTIES " +
                " SELECT 0, XFU.FILE_ID, -1, ?, 0, null, null, " +
                " null, ?, null, null, null " +
                " FROM  XYF_URLS XFU " +
                " WHERE XFU.FULL_PATH = ? AND XFU.VIRTUAL_SERVER = ? " +
                " AND NOT EXISTS " +
                "   (SELECT 1 FROM XYF_PROPERTIES XP " +
                "    WHERE XP.PROPERTY_OWNER_TYPE = 0 " +
                "    AND XP.PROPERTY_OWNER_ID = XFU.FILE_ID " +
                "    AND XP.VERSION_NUMBER = -1 " +
                "    AND XP.PROPERTY_DEFINITION_ID = ? ) ";

    }

    /**
     * Example: 'a//b///' becomes '/a//b///', then '/a/b//' and '/a/b/' after two passes of the
     * loop, and finally '/a/b'; only the root keeps its trailing slash, so '/' and '//' both end
     * as '/'.
     */
    private String createValidPathFromInvalid(String p_oneInvalidPath)
    {
        String l_correctedPath = p_oneInvalidPath;
        if (!l_correctedPath.startsWith("/"))
        {
            l_correctedPath = "/" + l_correctedPath; // use correct root as default
        }
        // One replace pass can leave doubled slashes, since '///' becomes '//', hence the loop.
        while (l_correctedPath.indexOf("//") != -1)
        {
            l_correctedPath = l_correctedPath.replace("//", "/");
        }
        if (l_correctedPath.endsWith("/") && l_correctedPath.length() > 1)
        {
            l_correctedPath = l_correctedPath.substring(0, l_correctedPath.length() - 1);
        }
        return l_correctedPath;
    }

    /**
     * Collects distinct non-blank FULL_PATH values that do not start with '/', contain '//' or end
     * with '/'; the Set merges a path found under several virtual servers into one entry.
     */
    private Set<String> getInvalidUrlsPaths() throws InstallModelException, NoValueException, SQLException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        Set<String> l_invalidUrlsPaths = new HashSet<String>();
        final String l_query = "SELECT FULL_PATH FROM XYF_URLS " +
                                "WHERE FULL_PATH NOT LIKE '/%' " +
                                "OR FULL_PATH LIKE '%//%' " +
                                "OR FULL_PATH LIKE '%/'";
        try
        {
            l_stmt = getPreparedStatement(l_query);
            l_rset = l_stmt.executeQuery();
            while (l_rset.next())
            {
                String l_invalidFullPath = l_rset.getString("FULL_PATH");
                if (!StringUtils.isBlank(l_invalidFullPath))
                {
                    l_invalidUrlsPaths.add(l_invalidFullPath);
                }
            }
        }
        finally
        {
            closePreparedStatement(l_stmt);
        }
        return l_invalidUrlsPaths;
    }

    /**
     * One record per XYF_FILES row with a malformed PRE_MOVE_NAME or TRASHCAN_PATH; NULL and empty
     * values are excluded from the leading-slash test, so a row with no name is not picked for
     * that reason.
     */
    private List<IncorrectFilesEntryNames> getInvalidFilesPaths() throws InstallModelException, NoValueException,
                                                                                SQLException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        List<IncorrectFilesEntryNames> l_invalidFilesPaths = new ArrayList<IncorrectFilesEntryNames>();
        final String l_query = "SELECT FILE_ID, PRE_MOVE_NAME, TRASHCAN_PATH FROM XYF_FILES " +
                                "WHERE (PRE_MOVE_NAME IS NOT NULL AND PRE_MOVE_NAME <> '' AND PRE_MOVE_NAME NOT " +
                                "LIKE '/%') " +
                                "OR PRE_MOVE_NAME LIKE '%//%' " +
                                "OR PRE_MOVE_NAME LIKE '%/' " +
                                "OR (TRASHCAN_PATH IS NOT NULL AND TRASHCAN_PATH <> '' AND TRASHCAN_PATH NOT LIKE '/%') " +
                                "OR TRASHCAN_PATH LIKE '%//%' " +
                                "OR TRASHCAN_PATH LIKE '%/'";
        try
        {
            l_stmt = getPreparedStatement(l_query);
            l_rset = l_stmt.executeQuery();
            while (l_rset.next())
            {
                IncorrectFilesEntryNames l_filesRecord = new IncorrectFilesEntryNames(l_rset.getInt("FILE_ID"),
                                                                                      l_rset.getString("PRE_MOVE_NAME"),
                                                                                      l_rset.getString("TRASHCAN_PATH"));
                l_invalidFilesPaths.add(l_filesRecord);
            }
        }
        finally
        {
            closePreparedStatement(l_stmt);
        }
        return l_invalidFilesPaths;
    }

    /**
     * The self-join finds a row when one virtual server holds both the corrected and the invalid
     * path, and then nothing is changed; otherwise every row with the invalid path is renamed, on
     * all virtual servers at once.
     */
    private boolean replaceInvalidUrlsPathWithValid(final String p_oneInvalidPath, final String p_correctedPath)
                                                    throws InstallModelException, NoValueException, SQLException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        final String l_query = "SELECT 1 FROM XYF_URLS U1 " +
                               "JOIN XYF_URLS U2 " +
                               "ON U1.VIRTUAL_SERVER = U2.VIRTUAL_SERVER " +
                               "WHERE U1.FULL_PATH = ? and U2.FULL_PATH = ?";
        try
        {
            l_stmt = getPreparedStatement(l_query);
            getDatabaseInfo().setUTF8String(l_stmt, 1, p_correctedPath);
            getDatabaseInfo().setUTF8String(l_stmt, 2, p_oneInvalidPath);
            l_rset = l_stmt.executeQuery();
            if (l_rset.next())
            {
                return false;
            }
        }
        finally
        {
            closePreparedStatement(l_stmt);
        }
        final String l_update = "UPDATE XYF_URLS " +
                                "SET FULL_PATH = ? " +
                                "WHERE FULL_PATH = ?";
        try
        {
            l_stmt = getPreparedStatement(l_update);
            getDatabaseInfo().setUTF8String(l_stmt, 1, p_correctedPath);
            getDatabaseInfo().setUTF8String(l_stmt, 2, p_oneInvalidPath);
            int l_updates = l_stmt.executeUpdate();
            if (l_updates <= 0)
            {
                return false;
            }
        }
        finally
        {
            closePreparedStatement(l_stmt);
        }
        return true;
    }

    /**
     * Writes both columns of the file in one UPDATE; zero updated rows raises
     * InstallModelException.
     */
    private void replaceInvalidFilesPathWithValid(int p_fileID, String p_correctPreMoveName,
                                                  String p_correctTrashcanPath)
                                                  throws InstallModelException, NoValueException, SQLException
    {
        PreparedStatement l_stmt = null;
        final String l_query = "UPDATE XYF_FILES " +
                                "SET PRE_MOVE_NAME = ?, TRASHCAN_PATH = ? " +
                                "WHERE FILE_ID = ?";
        try
        {
            l_stmt = getPreparedStatement(l_query);
            getDatabaseInfo().setUTF8String(l_stmt, 1, p_correctPreMoveName);
            getDatabaseInfo().setUTF8String(l_stmt, 2, p_correctTrashcanPath);
            l_stmt.setInt(3, p_fileID);
            int l_updates = l_stmt.executeUpdate();
            if (l_updates <= 0)
            {
                throw new InstallModelException("CoreDocstoreSchema72Upgrader:1836",
                                                "Updating invalid pre-move or trash-can path failed for file ID " +
                                                        p_fileID);
            }
        }
        finally
        {
            closePreparedStatement(l_stmt);
        }
    }

    /**
     * Example: 4500 characters give three parts of 2000, 2000 and 500, exactly 4000 give two, and
     * an empty string gives an empty array, so callers insert no rows for it.
     */
    private static String[] breakStringForCLOB(String p_string)
    {
        int l_numParts = (p_string.length() / 2000);
        if ((p_string.length() % 2000) > 0)
            l_numParts++;
        final String[] l_clobParts = new String[l_numParts];
        int l_startIndex = 0;
        int l_endIndex = Math.min(2000, p_string.length());
        for (int l_partIndex = 0; l_partIndex < l_clobParts.length; l_partIndex++)
        {
            l_clobParts[l_partIndex] = p_string.substring(l_startIndex, l_endIndex);
            l_startIndex += 2000;
            l_endIndex = Math.min(l_endIndex + 2000, p_string.length());
        }
        return l_clobParts;
    }

    /**
     * Looks up a property definition ID in the global schema.
     *
     * @param p_propertyName Name of the property definition to look up.
     * @return int Returns the ID of the requested property definition.
     * @throws InstallModelException
     * @throws NoValueException
     * @throws SQLException
     */
    private int getPropertyDefinitionID(final String p_propertyName) throws InstallModelException, NoValueException,
                                                                            SQLException
    {
        // Looks up by name across all namespaces and takes the first returned row; next() is not
        // checked, so the name needs a definition row for getInt to read an ID.
        final String l_getPropDefID = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ?";
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        int l_ID;
        try
        {
            l_stmt = getGlobalSchemaPreparedStatement(l_getPropDefID);
            getDatabaseInfo().setUTF8String(l_stmt, 1, p_propertyName);
            l_rset = l_stmt.executeQuery();
            l_rset.next();
            l_ID = l_rset.getInt(1);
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
        return l_ID;
    }

    /**
     * reads xy_server_group_parameters for ID of global index for upgrader:
     * 1 if a search index location is set, otherwise -1
     * @throws SQLException
     * @throws InstallModelException
     */
    private int getGlobalIndexId() throws SQLException, InstallModelException, NoValueException
    {
        // Reads the first row of Bridelin.Search.IndexLocation from any group; a missing row, NULL
        // or whitespace-only value yields -1, and anything else yields 1.
        final String l_searchLocationParam = "Bridelin.Search.IndexLocation";
        final String l_paramNameVarchar = getDatabaseInfo().getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.PARAMETER_NAME);
        final String l_selectSql = " SELECT PARAMETER_VALUE, GROUP_NAME FROM XY_SERVER_GROUP_PARAMETERS " +
                                                               "WHERE  PARAMETER_NAME = " + l_paramNameVarchar;
        ResultSet l_rset = null;
        String l_searchLocation = null;
        try(PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_selectSql)) 
        {
            l_stmt.setString(1, l_searchLocationParam);
            l_rset = l_stmt.executeQuery();
            if (l_rset.next())
            {
                l_searchLocation = l_rset.getString(1);
            }
        } 
        finally
        {
            if (l_rset != null)
            {
                l_rset.close();
                l_rset = null;
            }
        }
        return (StringUtils.isBlank(l_searchLocation)?-1:1);
    }

    /**
     * Provides the user principal ID prefix of the DefaultPrincipalManager.
     */
    private static class DefaultPrincipalManagerHelper extends DefaultPrincipalManager
    {
        /**
         * Static, so batchUpdateSinglePrincipalIDs uses the prefix without creating a manager; it
         * is prepended to unprefixed user IDs.
         */
        public static String getUserPIDSegment()
        {
            return "XY_DEF_USR:";
        }

    }


    /**
     * Provides the user and group principal ID prefixes of the DirectoryServicePrincipalManager.
     */
    private static class DirectoryServicePrincipalManagerHelper extends DirectoryServicePrincipalManager
    {
        /**
         * User prefix, tried before the group prefix below when batchUpdateSinglePrincipalIDs
         * resolves directory service principals.
         */
        public static String getUserPIDSegment()
        {
            return "XY_LDAP_USR:";
        }
        public static String getGroupPIDSegment()
        {
            return "XY_LDAP_GRP:";
        }

    }

    /**
     * To keep the entries that need to be corrected in the XYF_FILES table.
     *
     */
    private static class IncorrectFilesEntryNames
    {
        /**
         * Values exactly as read from XYF_FILES; either name may be null, and stepFixInvalidPaths,
         * not this class, normalises them.
         */
        private int m_fileID;
        private String m_preMoveName;
        private String m_trashCanPath;

        public IncorrectFilesEntryNames(int p_fileID, String p_preMoveName, String p_trashCanPath)
        {
            m_fileID = p_fileID;
            m_preMoveName = p_preMoveName;
            m_trashCanPath = p_trashCanPath;
        }

        /**
         * @return the m_fileID
         */
        public int getFileID()
        {
            return m_fileID;
        }

        /**
         * @return the m_preMoveName
         */
        public String getPreMoveName()
        {
            return m_preMoveName;
        }

        /**
         * @return the m_trashCanPath
         */
        public String getTrashCanPath()
        {
            return m_trashCanPath;
        }



    }

    /**
     * Fifth value bound into the system principal IN list of stepFixupXYCorePrincLookupAliases.
     */
    private static String UNAUTHENTICATED_PRINCIPAL_ID = "NOBODY@PUBLIC";
    // BridelinCorePrincipalManager global group principal IDs contain this marker
    private static String GG_CONTAINS = ":XY_GLOBAL_GROUP";
    /**
     * Bound into the starts-with LIKE of stepFixupXYCorePrincLookupAliases, so only alias IDs
     * beginning with this text are reassigned.
     */
    private static String GAB_PREFIX = "XY_PG_";

    /**
     * Number of bookmarks to process at a time.
     */
    private static final int BOOKMARKS_BATCH_SIZE = 500;

    /**
     * Number of rows to process in a single batch.
     */
    private static final int UPDATE_PRINCIPALID_PREFIX_BATCH_COUNT = 10000;

	/**
	 * Registers the class identifier string with ClassVersionCache once, when the class is
	 * initialised.
	 */
	static
	{
	    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreDocstoreSchema72Upgrader.java#161 $");
	}
}
