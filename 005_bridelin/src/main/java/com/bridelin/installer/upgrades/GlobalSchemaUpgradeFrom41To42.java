/*
 * Upgrades the global database schema from release 4.1 to 4.2 through a numbered list of steps.
 * Most steps name a public method of this class, which gets its connections, statements and
 * installer data from the UpgradeContext it receives. Rebuilt tables follow one pattern: rename
 * the live table and its indexes with a version prefix, create the table and indexes again from
 * their versioned definitions, then copy rows back from the prefixed copy with INSERT ... SELECT.
 * The prefix constants are the state these steps share, because a copy step must read from exactly
 * the name its rename step produced. Other steps rename, add or delete server group parameters,
 * create or correct XY_SEQUENCES rows, move the LDAP settings into their own table, and clear the
 * property value columns that do not match each property's datatype.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.Xml;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.engine.AddParameterUpgradeStep;
import com.bridelin.installer.engine.CreateIndexUpgradeStep;
import com.bridelin.installer.engine.CreateTableUpgradeStep;
import com.bridelin.installer.engine.GlobalSchemaInstaller;
import com.bridelin.installer.engine.GlobalSchemaUpgrade;
import com.bridelin.installer.engine.NullUpgradeStep;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XY_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XY_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_LDAP_SERVERS;
import com.bridelin.storageServer.tables.XY_NAMESPACES;
import com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS;
import com.bridelin.storageServer.tables.XY_PROPERTY_DEFINITIONS;
import com.bridelin.storageServer.tables.XY_PROPERTY_NAMESPACES;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class GlobalSchemaUpgradeFrom41To42 extends GlobalSchemaUpgrade
{

    static
    {
        // Runs once, when the class is loaded, and registers this class's header string with
        // ClassVersionCache.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/GlobalSchemaUpgradeFrom41To42.java,v 51.1 2005/11/15 01:02:36 devuser Exp $");
    }
    /**
     * Returned by getRestartTableName. It carries the same V410_ prefix that the renamed table
     * copies use.
     */
    protected static final String RESTART_TABLE = "V410_UPGRADE_RESTART";
    /**
     * Prefix for the tables and indexes renamed in steps 8, 11 and 26, and the start of the
     * V410_2_ prefix used by the step 31 rebuild. The copy steps pass this same prefix to
     * truncateTableName, so they read from the name that the matching rename produced.
     */
    protected static final String VERSION_PREFIX = "V410_";
    /**
     * Used only by the step 15 rebuild of XY_PRIVATE_GROUPS, which gives that copy a different
     * prefix from the V410_ copy made in step 8. stepMigratePrivateGroupsToNewTableV14 reads the
     * copy by the literal name V4214_XY_PRIVATE_GROUPS.
     */
    protected static final String VERSION_PREFIX_V4214 = "V4214_";
    /**
     * Dotted form of the major and minor numbers returned by getUpgradeMajorVersion and
     * getUpgradeMinorVersion.
     */
    protected static final String VERSION = "4.2";

    public GlobalSchemaUpgradeFrom41To42(ProgressAnnouncer p_announcer)
    {
        super(p_announcer);
    }

    /**
     * Returns the steps to upgrade to this version.
     */
    public UpgradeStep[] getUpgradeSteps()
    {
        // Each entry starts with its step number. Plain UpgradeStep entries then give the name of
        // a public method below, a type label, an optional table or table-and-index pair, and a
        // final identifier string. Every number from 0 to 34 appears at least once, and
        // NullUpgradeStep fills the numbers that have no work. Array order matters where steps
        // depend on each other. In step 13 the sequence is created before
        // stepPopulateLdapServersTable draws an ID from it, and in step 27 the column is added
        // before data is moved into it.
        UpgradeStep[] l_steps =
        {
            new NullUpgradeStep(0),
            new AddParameterUpgradeStep(1, 127, "G4.2.1_0"),

            // 2: Rename param Bridelin.Internal.EventListenerClasses to Bridelin.Internal.AsyncEventListenerClasses
            new UpgradeStep(2, "stepRenameAsyncEventListenerParameter", "RENAME_ASYNC_EVENT_LISTENER_PARAMETER", "G4.2.2_0"),

            // 3: Unicode data migration, stubbed
            new UpgradeStep(3, "stepUpgradeUTF8Data", "UPGRADE_UTF8_DATA", "G4.2.3_0"),

            // 4:  private group table
            new UpgradeStep(4, "stepAddPrivateGroupTable", "CREATE_TABLE_STEP", "XY_PRIVATE_GROUPS", "G4.2.4_0"),
            new UpgradeStep(4, "stepAddPGIndex1", "CREATE_INDEX", new String[]
            { "XY_PRIVATE_GROUPS",
                    "XY_PRIVATE_GROUPS_U1" }, "G4.2.4_2"),
            new UpgradeStep(4, "stepAddPGIndex2", "CREATE_INDEX", new String[]
            { "XY_PRIVATE_GROUPS",
                    "XY_PRIVATE_GROUPS_U2" }, "G4.2.4_3"),
            new UpgradeStep(4, "stepAddPGIndex3", "CREATE_INDEX", new String[]
            { "XY_PRIVATE_GROUPS",
                    "XY_PRIVATE_GROUPS_U3" }, "G4.2.4_4"),
            new UpgradeStep(4, "stepMigratePrivateGroups", "PROCESS_TABLE", "XY_PRIVATE_GROUPS", "G4.2.4_1"),

            // 5:  Delete REMOVE_PARAMETER:  Bridelin.Ldap.UserUniqueIDType, if it exists
            new UpgradeStep(5, "stepRemoveLdapUserUniqueIDTypeParameter", "REMOVE_PARAMETER", "Bridelin.Ldap.UserUniqueIDType", "G4.2.5_0"),

            // 6:  xyf_bandwidth_usage sequence
            new UpgradeStep(6, "stepCreateBandwidthUsageSequence", "CREATE_SEQUENCE", "XYF_BANDWIDTH_USAGE", "G4.2.6_0"),
            new NullUpgradeStep(7),
            new UpgradeStep(8, "stepRenamePrivateGroupTable", "RENAME_TABLE_STEP", "XY_PRIVATE_GROUPS", "G4.2.8_0"),
            new UpgradeStep(8, "stepRenamePGIndex1", "RENAME_INDEX_STEP", "XY_PRIVATE_GROUPS_U1", "G4.2.8_1"),
            new UpgradeStep(8, "stepRenamePGIndex2", "RENAME_INDEX_STEP", "XY_PRIVATE_GROUPS_U2", "G4.2.8_2"),
            new UpgradeStep(8, "stepRenamePGIndex3", "RENAME_INDEX_STEP", "XY_PRIVATE_GROUPS_U3", "G4.2.8_3"),
            new UpgradeStep(8, "stepRecreatePrivateGroupTable", "RECREATE_TABLE_STEP", "XY_PRIVATE_GROUPS", "G4.2.8_4"),
            new UpgradeStep(8, "stepRecreatePGIndex1", "RECREATE_INDEX_STEP", "XY_PRIVATE_GROUPS_U1", "G4.2.8_5"),
            new UpgradeStep(8, "stepRecreatePGIndex2", "RECREATE_INDEX_STEP", "XY_PRIVATE_GROUPS_U2", "G4.2.8_6"),
            new UpgradeStep(8, "stepRecreatePGIndex3", "RECREATE_INDEX_STEP", "XY_PRIVATE_GROUPS_U3", "G4.2.8_7"),
            new UpgradeStep(8, "stepMigratePrivateGroupsToNewTable", "PROCESS_TABLE", "XY_PRIVATE_GROUPS", "G4.2.8_8"),
            new UpgradeStep(8, "stepAddPrivateGroupSequence", "CREATE_SEQUENCE", "XY_PRIVATE_GROUPS", "G4.2.8_9"),
            new NullUpgradeStep(9),
            new UpgradeStep(10, "stepCreateNamespacesTable", "CREATE_TABLE", "XY_NAMESPACES", "G4.2.10_0"),
            new UpgradeStep(10, "stepAddNamespacesIndex1", "CREATE_INDEX", new String[]
            { "XY_NAMESPACES",
                    "XY_NAMESPACES_U1" }, "G4.2.10_1"),
            new UpgradeStep(10, "stepAddNamespacesIndex2", "CREATE_INDEX", new String[]
            { "XY_NAMESPACES",
                    "XY_NAMESPACES_U2" }, "G4.2.10_2"),
            new UpgradeStep(10, "stepRenameSequence", "RENAME_SEQUENCE", "XY_NAMESPACES", "G4.2.10_3"),
            new UpgradeStep(11, "stepRenameXyFileSystems", "RENAME_TABLE_STEP", "XY_FILE_SYSTEMS", "G4.2.11_0"),
            new UpgradeStep(11, "stepRenameXyFileSystemsU1", "RENAME_INDEX_STEP", "XY_FILE_SYSTEMS_U1", "G4.2.11_1"),
            new UpgradeStep(11, "stepRecreateXyFileSystems", "RECREATE_TABLE_STEP", "XY_FILE_SYSTEMS", "G4.2.11_2"),
            new UpgradeStep(11, "stepRecreateXyFileSystemsU1", "RECREATE_INDEX_STEP", "XY_FILE_SYSTEMS_U1", "G4.2.11_3"),
            new UpgradeStep(11, "stepMigrateXyFileSystemsData", "REPOPULATE_TABLE_STEP", "XY_FILE_SYSTEMS", "G4.2.11_4"),
            new UpgradeStep(12, "stepCreatePropertyDefinitionsTable", "CREATE_TABLE", "XY_PROPERTY_DEFINITIONS", "G4.2.12_0"),
            new UpgradeStep(12, "stepAddPropertyDefinitionsIndex1", "CREATE_INDEX", new String[]
            { "XY_PROPERTY_DEFINITIONS",
                    "XY_PROP_DEF_U1" }, "G4.2.12_1"),
            new UpgradeStep(12, "stepAddPropertyDefinitionsIndex2", "CREATE_INDEX", new String[]
            { "XY_PROPERTY_DEFINITIONS",
                    "XY_PROP_DEF_U2" }, "G4.2.12_2"),
            new UpgradeStep(12, "stepCreatePropertyDefinitionsSequence", "CREATE_SEQUENCE", "XY_PROPERTY_DEFINITIONS", "G4.2.12_3"),

            // 13:  LDAP parameters and LDAP servers table
            new AddParameterUpgradeStep(13, 126, "G4.2.13_0"),
            new AddParameterUpgradeStep(13, 123, "G4.2.13_1"),
            new AddParameterUpgradeStep(13, 124, "G4.2.13_2"),
            new AddParameterUpgradeStep(13, 125, "G4.2.13_3"),
            new UpgradeStep(13, "stepCreateLdapServersTable", "CREATE_TABLE", "XY_LDAP_SERVERS", "G4.2.13_4"),
            new UpgradeStep(13, "stepCreateLdapServersSequence", "CREATE_SEQUENCE", "XY_LDAP_SERVERS", "G4.2.13_5"),
            new UpgradeStep(13, "stepPopulateLdapServersTable", "POPULATE_TABLE", "XY_LDAP_SERVERS", "G4.2.13_6"),
            new UpgradeStep(13, "stepAddLdapServersIndex1", "CREATE_INDEX", new String[]
            { "XY_LDAP_SERVERS",
                    "XY_LDAP_SVRS_U1" }, "G4.2.13_7"),
            new UpgradeStep(13, "stepAddLdapServersIndex2", "CREATE_INDEX", new String[]
            { "XY_LDAP_SERVERS",
                    "XY_LDAP_SVRS_U2" }, "G4.2.13_8"),
            new UpgradeStep(13, "stepAddLdapServersIndex3", "CREATE_INDEX", new String[]
            { "XY_LDAP_SERVERS",
                    "XY_LDAP_SVRS_U3" }, "G4.2.13_9"),

            // 14:  Remove old LDAP parameters
            new UpgradeStep(14, "stepRemoveLdapParameters", "REMOVE_LDAP_PARAMS", "G4.2.14_0"),

            // 15:  rebuild the private group table
            new UpgradeStep(15, "step2RenamePrivateGroupTable", "RENAME_TABLE_STEP", "XY_PRIVATE_GROUPS", "G4.2.15_0"),
            new UpgradeStep(15, "step2RenamePGIndex1", "RENAME_INDEX_STEP", "XY_PRIVATE_GROUPS_U1", "G4.2.15_1"),
            new UpgradeStep(15, "step2RenamePGIndex2", "RENAME_INDEX_STEP", "XY_PRIVATE_GROUPS_U2", "G4.2.15_2"),
            new UpgradeStep(15, "step2RenamePGIndex3", "RENAME_INDEX_STEP", "XY_PRIVATE_GROUPS_U3", "G4.2.15_3"),
            new UpgradeStep(15, "stepRecreatePrivateGroupTable", "RECREATE_TABLE_STEP", "XY_PRIVATE_GROUPS", "G4.2.15_4"),
            new UpgradeStep(15, "stepRecreatePGIndex1", "RECREATE_INDEX_STEP", "XY_PRIVATE_GROUPS_U1", "G4.2.15_5"),
            new UpgradeStep(15, "stepRecreatePGIndex2", "RECREATE_INDEX_STEP", "XY_PRIVATE_GROUPS_U2", "G4.2.15_6"),
            new UpgradeStep(15, "stepRecreatePGIndex3", "RECREATE_INDEX_STEP", "XY_PRIVATE_GROUPS_U3", "G4.2.15_7"),
            new UpgradeStep(15, "stepMigratePrivateGroupsToNewTableV14", "REPOPULATE_TABLE_STEP", "XY_PRIVATE_GROUPS", "G4.2.15_8"),
            new UpgradeStep(15, "stepAddPGIndex4", "CREATE_INDEX", new String[]
            { "XY_PRIVATE_GROUPS",
                    "XY_PRIVATE_GROUPS_N1" }, "G4.2.15_9"),
            new NullUpgradeStep(16),
            // 17:  G4.2.17_0 Upgrade the case_sensitive column in property_definitions
            new UpgradeStep(17, "stepCaseSensitive", "PROCESS_TABLE", "XY_PROPERTY_DEFINITIONS", "G4.2.17_0"),
            new NullUpgradeStep(18),
            // 19 :  G4.2.19_0 correct Private Group sequence name (xy_private_group -> xy_private_groups)
            new UpgradeStep(19, "stepCorrectPGSequenceName", "MODIFY_SEQUENCE", "XY_PRIVATE_GROUPS", "G4.2.19_0"),
            // 20
            new CreateTableUpgradeStep(20, XY_FILE_PROPERTIES.getInstance(), "G4.2.20_0"),
            new CreateIndexUpgradeStep(20, XY_FILE_PROPERTIES.getInstance(), XY_FILE_PROPERTIES.XY_FILE_PROPS_U1, "G4.2.20_1"),
            // 21
            new CreateTableUpgradeStep(21, XY_PROPERTY_NAMESPACES.getInstance(), "G4.2.22_0"),
            new CreateIndexUpgradeStep(21, XY_PROPERTY_NAMESPACES.getInstance(), XY_PROPERTY_NAMESPACES.XY_PROP_NSPACE_U1, "G4.2.22_1"),
            // 22
            new NullUpgradeStep(22),
            // 23
            new CreateTableUpgradeStep(23, XY_FILE_INDEXED_PROPS.getInstance(), "G4.2.23_0"),
            new CreateIndexUpgradeStep(23, XY_FILE_INDEXED_PROPS.getInstance(), XY_FILE_INDEXED_PROPS.XY_F_IDX_PROPS_U1, "G4.2.23_1"),
            // 24-25
            new NullUpgradeStep(24),
            new NullUpgradeStep(25),
            new UpgradeStep(26, "stepRenameXY_FILE_INDEXED_PROPS", "RENAME_TABLE_STEP", "XY_FILE_INDEXED_PROPS", "G4.2.26_0"),
            new UpgradeStep(26, "stepRenameXY_FIPIndex1", "RENAME_INDEX_STEP", "XY_F_IDX_PROPS_U1", "G4.2.26_1"),
            new CreateTableUpgradeStep(26, XY_FILE_INDEXED_PROPS.getInstance(), "G4.2.26_2"),
            new CreateIndexUpgradeStep(26, XY_FILE_INDEXED_PROPS.getInstance(), XY_FILE_INDEXED_PROPS.XY_F_IDX_PROPS_U1, "G4.2.26_3"),
            new UpgradeStep(26, "stepRepopulateXY_FIPTable", "PROCESS_TABLE", "XY_FILE_INDEXED_PROPS", "G4.2.26_4"),
            new UpgradeStep(27, "stepAddShortString", "PROCESS_TABLE", "XY_FILE_PROPERTIES", "G4.2.27_1"),
            new UpgradeStep(27, "stepBooleanPropertyMoveContent", "REPOPULATE_TABLE_STEP", "XY_FILE_PROPERTIES", "G4.2.27_3"),
            new NullUpgradeStep(28),
            // 29
            new NullUpgradeStep(29),
            // 30
            new UpgradeStep(30, "stepUnHttpSafePrivateGroupNames", "PROCESS_TABLE", "XY_PRIVATE_GROUPS", "D4.2.30_0"),
            // 31
            new UpgradeStep(31, "stepUpdateIndexedStringDatatypes", "PROCESS_TABLE", "XY_PROPERTY_DEFINITIONS", "G4.2.31_0"),
            // re-run step 26 to rebuild the indexed properties table
            new UpgradeStep(31, "stepRenameXY_FILE_INDEXED_PROPS2", "RENAME_TABLE_STEP", "XY_FILE_INDEXED_PROPS", "G4.2.31_1"),
            new UpgradeStep(31, "stepRenameXY_FIPIndex12", "RENAME_INDEX_STEP", "XY_F_IDX_PROPS_U1", "G4.2.31_2"),
            new CreateTableUpgradeStep(31, XY_FILE_INDEXED_PROPS.getInstance(), "G4.2.31_3"),
            new CreateIndexUpgradeStep(31, XY_FILE_INDEXED_PROPS.getInstance(), XY_FILE_INDEXED_PROPS.XY_F_IDX_PROPS_U1, "G4.2.31_4"),
            new UpgradeStep(31, "stepRepopulateXY_FIPTable2", "PROCESS_TABLE", "XY_FILE_INDEXED_PROPS", "G4.2.31_5"),
            // 32
            new UpgradeStep(32, "stepMakePropsNull", "PROCESS_TABLE", "XY_FILE_INDEXED_PROPS", "G4.2.32_0"),
            // 33
            new UpgradeStep(33, "stepDropPropValueIndex", "DROP_INDEX", "XY_FILE_PROPERTIES", "G4.2.33_0"),
            // now create value indexes N1, N2 and N3
            new CreateIndexUpgradeStep(33, XY_FILE_PROPERTIES.getInstance(), XY_FILE_PROPERTIES.XY_FILE_PROPS_N1, "G4.2.33_1"),
            new CreateIndexUpgradeStep(33, XY_FILE_PROPERTIES.getInstance(), XY_FILE_PROPERTIES.XY_FILE_PROPS_N2, "G4.2.33_2"),
            new CreateIndexUpgradeStep(33, XY_FILE_PROPERTIES.getInstance(), XY_FILE_PROPERTIES.XY_FILE_PROPS_N3, "G4.2.33_3"),
            // 34
            new NullUpgradeStep(34)
        };
        // A new array is built on each call, so a caller that changes the returned array does not
        // change what later calls return.
        return l_steps;
    }

    /**
     * Returns the general upgrade restart table name
     */
    public String getRestartTableName()
    {
        return RESTART_TABLE;
    }

    /**
     * With getUpgradeMinorVersion this gives 4.2. Every versioned create, index and column lookup
     * in this class also passes 4 and 2.
     */
    public int getUpgradeMajorVersion()
    {
        return 4;
    }

    public int getUpgradeMinorVersion()
    {
        return 2;
    }

    // RENAME the event listener parameter
    public void stepRenameAsyncEventListenerParameter(UpgradeContext p_context) throws Exception
    {
        // Renames the row in place, so the parameter's value carries over. If no row has the old
        // name, the UPDATE changes nothing and the step still completes.
        String l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_NAME = 'Bridelin.Internal.AsyncEventListenerClasses' " +
                "WHERE PARAMETER_NAME = 'Bridelin.Internal.EventListenerClasses'";
        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
        l_stmt.execute();
    }

    public void stepUpgradeUTF8Data(UpgradeContext p_context) throws Exception
    {
    }

    public void stepCreateBandwidthUsageSequence(UpgradeContext p_context) throws SQLException, NoValueException
    {
        // Inserts the sequence row whose SQL the installer holds under the key
        // XY_SEQUENCES/xyf_bandwidth_usage, then commits it. See stepCreateSequence.
        stepCreateSequence(p_context, "xyf_bandwidth_usage");
    }

    public void stepRemoveLdapUserUniqueIDTypeParameter(UpgradeContext p_context) throws Exception
    {
        // Deletes the parameter row if it exists. When it is absent, zero rows change, so running
        // the step twice does no harm. This statement comes from the primary database, while most
        // other parameter steps here use the Bridelin database statement.
        String l_sql = "DELETE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.Ldap.UserUniqueIDType' ";
        PreparedStatement l_stmt = p_context.getPrimaryDbPreparedStatement(l_sql);
        l_stmt.execute();
    }

    public void stepAddPrivateGroupTable(UpgradeContext p_context) throws SQLException, NoValueException
    {

        Connection l_dbcon = p_context.getBridelinDbConnection();
        // The table handler is reached by casting the context's DatabaseInfo to DatabaseInfoImpl.
        // Any other DatabaseInfo implementation would make this cast throw ClassCastException.
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();

        // Creates XY_PRIVATE_GROUPS from its upgrade-step-4 definition. The recreate methods used
        // by steps 8 and 15 call this method, so both rebuilds also produce the step-4 layout.
        stepRecreateTable(l_dbcon, l_statement, l_tableHandler, XY_PRIVATE_GROUPS.getInstance(), 4, 2, 4);
    }

    public void stepAddPGIndex1(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();
        // Builds the U1 index from its step-4 definition. stepRecreatePGIndex1 calls this method
        // in the step 8 and step 15 rebuilds, after the table has been recreated.
        stepRecreateIndex(l_dbcon, l_statement, l_tableHandler, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U1, 4, 2, 4);
    }

    public void stepAddPGIndex2(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();
        // Same pattern for U2. The table must already exist when this runs.
        stepRecreateIndex(l_dbcon, l_statement, l_tableHandler, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U2, 4, 2, 4);
    }

    public void stepAddPGIndex3(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();
        // Same pattern for U3, the last of the three step-4 indexes created before
        // stepMigratePrivateGroups fills the table.
        stepRecreateIndex(l_dbcon, l_statement, l_tableHandler, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, 4, 2, 4);
    }

    public void stepMigratePrivateGroups(UpgradeContext p_context) throws SQLException
    {
        // Massage the existing IDG_ADDRESS_BOOK_ENTRIES data into the new table

        Connection l_dbcon = p_context.getBridelinDbConnection();
        // Only address book entries of type 'G' are copied. Column 1 becomes the group principal
        // ID, column 2 the owner and column 3 the creation date.
        String l_selectSql =
                "SELECT ENTRY_PRINCIPAL_ID, PRINCIPAL_ID, CREATION_DATE "
                        + "  FROM IDG_ADDRESS_BOOK_ENTRIES "
                        + " WHERE ENTRY_TYPE = 'G'";
        // SHORT_ID and GROUP_KEY (parameters 1 and 7) both receive the running row count as a
        // string, and PASSWORD (parameter 6) is set to null. The inserted rows therefore get keys
        // 1, 2, 3 and so on, in the order the SELECT returns them.
        String l_insertSql =
                "INSERT INTO XY_PRIVATE_GROUPS " + "(SHORT_ID, GROUP_PRINCIPAL_ID, DISPLAY_NAME, OWNER_PRINCIPAL_ID, CREATION_DATE, " + "PASSWORD, GROUP_KEY)" + "VALUES (?,?,?,?,        ?,?,?) ";
        // Runs only after every insert has succeeded. An exception in the loop skips it and leaves
        // the source rows in IDG_ADDRESS_BOOK_ENTRIES.
        String l_massDeleteSql = "DELETE FROM IDG_ADDRESS_BOOK_ENTRIES WHERE ENTRY_TYPE = 'G' ";

        PreparedStatement l_selectPstmt = null;
        PreparedStatement l_insertPstmt = null;
        PreparedStatement l_deletePstmt = null;
        ResultSet l_rset = null;

        // open resource
        try
        {
            // All three statements are prepared before any row is read, so a failure to prepare
            // stops the step before any data changes.
            l_selectPstmt = l_dbcon.prepareStatement(l_selectSql);
            l_insertPstmt = l_dbcon.prepareStatement(l_insertSql);
            l_deletePstmt = l_dbcon.prepareStatement(l_massDeleteSql);

            // go through resultset
            l_rset = l_selectPstmt.executeQuery();
            // The same counter numbers the rows that get a generated display name, so a generated
            // name shares its number with that row's SHORT_ID.
            int l_sequenceCount = 0;
            while (l_rset.next()) {
                // The counter is increased before it is used, so the first row gets 1, not 0.
                l_sequenceCount++;
                String l_groupPrinID = l_rset.getString(1);
                String l_ownerPrinID = l_rset.getString(2);
                // The display name is the text before the first ':'. For a principal ID of
                // sales:42 it is sales, and for :42 it is empty, which on the third row becomes
                // group3. An ID with no ':' makes indexOf return -1 and substring throw
                // StringIndexOutOfBoundsException. That ends the step before the delete runs.
                String l_displayName = l_groupPrinID.substring(0, l_groupPrinID.indexOf(":"));

                // defend against empty display names
                if (l_displayName.equals("")) {
                    // Default the display name to groupXXX where XXX is a
                    // cumulative sequence
                    l_displayName = "group" + (new Integer(l_sequenceCount)).toString();
                }

                // create the values to insert
                l_insertPstmt.setString(1, (new Integer(l_sequenceCount)).toString());
                // Parameter 2 keeps the full principal ID, including the part after ':' that was
                // cut off for the display name.
                setUTF8String(l_insertPstmt, 2, l_groupPrinID);
                setUTF8String(l_insertPstmt, 3, l_displayName);
                setUTF8String(l_insertPstmt, 4, l_ownerPrinID);
                l_insertPstmt.setDate(5, l_rset.getDate(3));
                setUTF8String(l_insertPstmt, 6, null);
                l_insertPstmt.setString(7, (new Integer(l_sequenceCount)).toString());
                // execute the insert
                l_insertPstmt.executeUpdate();
            }
            // delete the old data to migrate when we're done
            l_deletePstmt.executeUpdate();

        } finally {
            // The finally block closes the result set first and then all three statements, whether
            // or not the migration failed.
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
            if (l_selectPstmt != null) {
                l_selectPstmt.close();
                l_selectPstmt = null;
            }
            if (l_insertPstmt != null) {
                l_insertPstmt.close();
                l_insertPstmt = null;
            }

            if (l_deletePstmt != null) {
                l_deletePstmt.close();
                l_deletePstmt = null;
            }
        }
    }


    /**
     * Every string parameter in the migration, rename and display-name loops is bound through this
     * method, which hands the value, null included, straight to setString. Because it is
     * protected, a subclass can override how these strings are bound.
     */
    protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_String)
            throws java.sql.SQLException
    {
        p_stmt.setString(p_parameterIndex, p_String);
    }

    public void stepRenamePrivateGroupTable(UpgradeContext p_context) throws SQLException, NoValueException, InstallModelException
    {
        // Renames the live XY_PRIVATE_GROUPS to its V410_ name. stepRenameTable first requires
        // that name to be on the installer's drop-old list and throws InstallModelException if it
        // is not.
        stepRenameTable(p_context, XY_PRIVATE_GROUPS.getInstance(), VERSION_PREFIX);
    }

    public void stepRenamePGIndex1(UpgradeContext p_context) throws SQLException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        Statement l_statement = p_context.getStatement();
        // The index renames go through stepRenameIndex, which rolls back and drops any SQL error.
        // A missing index therefore does not stop the step 8 rebuild.
        stepRenameIndex(l_dbcon, l_statement, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U1, VERSION_PREFIX);
    }

    public void stepRenamePGIndex2(UpgradeContext p_context) throws SQLException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        Statement l_statement = p_context.getStatement();
        stepRenameIndex(l_dbcon, l_statement, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U2, VERSION_PREFIX);
    }

    public void stepRenamePGIndex3(UpgradeContext p_context) throws SQLException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        Statement l_statement = p_context.getStatement();
        stepRenameIndex(l_dbcon, l_statement, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, VERSION_PREFIX);
    }

    /**
     * Reached in steps 8 and 15 after the table and index renames. It delegates to
     * stepAddPrivateGroupTable, so both rebuilds create the table from its step-4 definition.
     */
    public void stepRecreatePrivateGroupTable(UpgradeContext p_context) throws NoValueException, SQLException
    {
        // re-use stepAddPrivateGroupTable
        stepAddPrivateGroupTable(p_context);
    }

    /**
     * The three index recreate methods delegate in the same way, so the recreated indexes also use
     * their step-4 definitions.
     */
    public void stepRecreatePGIndex1(UpgradeContext p_context) throws NoValueException, SQLException
    {
        // re-use stepAddPGIndex1
        stepAddPGIndex1(p_context);
    }

    public void stepRecreatePGIndex2(UpgradeContext p_context) throws NoValueException, SQLException
    {
        // re-use stepAddPGIndex2
        stepAddPGIndex2(p_context);
    }

    public void stepRecreatePGIndex3(UpgradeContext p_context) throws NoValueException, SQLException
    {
        // re-use stepAddPGIndex3
        stepAddPGIndex3(p_context);
    }

    public void stepMigratePrivateGroupsToNewTable(UpgradeContext p_context) throws SQLException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        Statement l_statement = p_context.getStatement();
        // Copies every column of the upgrade-step-8 definition from the V410_ copy into the
        // rebuilt table. Each of those columns must exist in both the old copy and the new table,
        // or the INSERT ... SELECT fails.
        stepRepopulateTable(l_dbcon, l_statement, XY_PRIVATE_GROUPS.getInstance(), VERSION_PREFIX, 4, 2, 8);
    }

    public void stepAddPrivateGroupSequence(UpgradeContext p_context) throws SQLException, NoValueException
    {

        Statement l_statement = p_context.getStatement();
        DatabaseInfo l_dbInfo = p_context.getDatabaseInfo();
        // Executes the installer's stored insert for XY_SEQUENCES/xy_private_groups on the context
        // statement. Unlike stepCreateSequence, it does not commit here.
        l_statement.execute((String) ((GlobalSchemaInstaller) ((DatabaseInfoImpl) l_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/xy_private_groups"));

    }

    public void stepCreateNamespacesTable(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();

        // Creates XY_NAMESPACES from its step-10 definition. The two index steps that follow in
        // step 10 need the table to exist.
        stepRecreateTable(l_dbcon, l_statement, l_tableHandler, XY_NAMESPACES.getInstance(), 4, 2, 10);
    }

    public void stepAddNamespacesIndex1(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();
        stepRecreateIndex(l_dbcon, l_statement, l_tableHandler, XY_NAMESPACES.getInstance(), XY_NAMESPACES.XY_NAMESPACES_U1, 4, 2, 10);
    }

    public void stepAddNamespacesIndex2(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();
        stepRecreateIndex(l_dbcon, l_statement, l_tableHandler, XY_NAMESPACES.getInstance(), XY_NAMESPACES.XY_NAMESPACES_U2, 4, 2, 10);
    }

    public void stepRenameSequence(UpgradeContext p_context) throws Exception
    {
        // Renames the sequence row from xyf_namespaces to xy_namespaces. A second run finds no old
        // row and changes nothing.
        String l_sql = "UPDATE XY_SEQUENCES SET SEQUENCE_NAME = 'xy_namespaces' " + "WHERE SEQUENCE_NAME = 'xyf_namespaces' ";

        PreparedStatement l_stmt = p_context.getPrimaryDbPreparedStatement(l_sql);
        l_stmt.execute();
    }

    public void stepCreateLdapServersTable(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();

        // Creates XY_LDAP_SERVERS from its step-13 definition. The table must exist before
        // stepPopulateLdapServersTable inserts into it, and the table, sequence and population
        // steps all come before the three index steps in step 13.
        stepRecreateTable(l_dbcon, l_statement, l_tableHandler, XY_LDAP_SERVERS.getInstance(), 4, 2, 13);
    }

    public void stepPopulateLdapServersTable(UpgradeContext p_context) throws SQLException
    {
        /*
         * Read the "Bridelin.Ldap.ServerUrl" parameter and insert it into
         * the new LDAP servers table. Then insert the new identifier into
         * the "Bridelin.Ldap.DefaultServerID" parameter.
         */

        String l_ldapServerUrlSql =
                "SELECT VALUE FROM XY_SERVER_GROUP_PARAMETERS " + " WHERE PARAMETER_NAME = 'Bridelin.Ldap.ServerUrl'";

        // Read the "Bridelin.Ldap.ServerUrl" parameter.

        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_ldapServerUrlSql);
        ResultSet l_rset = null;
        // The URL starts empty, so a missing Bridelin.Ldap.ServerUrl row and an empty value both
        // reach the early return below and no server row is written.
        String l_serverUrl = "";
        try {
            // Only the first matching row is read, and any further rows for the same parameter
            // name are ignored. The port and SSL reads below follow the same rule.
            l_rset = l_stmt.executeQuery();
            if (l_rset.next()) {
                l_serverUrl = l_rset.getString(1);
            }
        } finally {
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }

        // If the parameter is missing or empty, there's nothing to import.
        // Bail out.

        if (l_serverUrl == null || l_serverUrl.equals("")) {
            // Returning here also skips reading the port and SSL settings, draws no sequence
            // value, and leaves Bridelin.Ldap.DefaultServerID unchanged.
            return;
        }

        // Read the "Bridelin.Ldap.ServerPort" parameter.

        int l_serverPort = -1;
        String l_ldapServerPortSql = "SELECT VALUE FROM XY_SERVER_GROUP_PARAMETERS " + " WHERE PARAMETER_NAME = 'Bridelin.Ldap.ServerPort'";
        PreparedStatement l_stmt2 = p_context.getBridelinDbPreparedStatement(l_ldapServerPortSql);
        try {
            l_rset = l_stmt2.executeQuery();
            if (l_rset.next()) {
                // If the port row is missing, the value stays -1 and -1 is stored as PORT. A
                // non-numeric value makes parseInt throw NumberFormatException, which ends the
                // step before any insert.
                l_serverPort = Integer.parseInt(l_rset.getString(1));
            }
        } finally {
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }

        // Read the "Bridelin.Ldap.UseSSL" parameter.

        boolean l_useSSL = false;
        String l_ldapUseSSLSql = "SELECT VALUE FROM XY_SERVER_GROUP_PARAMETERS " + " WHERE PARAMETER_NAME = 'Bridelin.Ldap.UseSSL'";
        PreparedStatement l_stmt3 = p_context.getBridelinDbPreparedStatement(l_ldapUseSSLSql);
        try {
            l_rset = l_stmt3.executeQuery();
            if (l_rset.next()) {
                // Only the text true, in any letter case, turns SSL on. A missing row or any other
                // value gives false, which is stored as N.
                l_useSSL = l_rset.getString(1).equalsIgnoreCase("true");
            }
        } finally {
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }

        // Get the next value from the sequence.

        int l_id = getNextSequenceValues(p_context, "xy_ldap_servers", 1);

        // Insert the new row into the table.

        String l_sql = "INSERT INTO XY_LDAP_SERVERS " + "(SERVER, PORT, SSL_ENABLED_FLAG, SEQUENCE_NUMBER, ID) " + "VALUES (?, ?, ?, 10, ?)";

        // The row takes the ID reserved from the xy_ldap_servers sequence, which
        // stepCreateLdapServersSequence creates earlier in step 13, and a fixed SEQUENCE_NUMBER of
        // 10. If NEXT_VALUE is 0 beforehand, the new ID is 1.
        PreparedStatement l_stmt4 = p_context.getBridelinDbPreparedStatement(l_sql);
        l_stmt4.setString(1, l_serverUrl);
        l_stmt4.setInt(2, l_serverPort);
        l_stmt4.setString(3, l_useSSL ? "Y" : "N");
        l_stmt4.setInt(4, l_id);

        l_stmt4.execute();

        // Update the "Bridelin.Ldap.DefaultServerID" parameter.

        String l_sql2 = "UPDATE XY_SERVER_GROUP_PARAMETERS " + "SET VALUE = ? " + "WHERE PARAMETER_NAME = 'Bridelin.Ldap.DefaultServerID'";

        // Points the default server parameter at the new row by writing its ID as text. If no
        // DefaultServerID row exists, the UPDATE changes nothing, so that row must already be
        // present for the link to be made.
        PreparedStatement l_stmt5 = p_context.getBridelinDbPreparedStatement(l_sql2);
        l_stmt5.setString(1, Integer.toString(l_id));
        l_stmt5.execute();
    }

    public void stepRemoveLdapParameters(UpgradeContext p_context) throws SQLException
    {
        // One prepared statement is reused, with the name rebound before each of the three
        // deletes. A name that has no row changes nothing. This runs in step 14, after step 13 has
        // copied the URL and port into XY_LDAP_SERVERS.
        String l_sql = "DELETE FROM XY_SERVER_GROUP_PARAMETERS " + " WHERE PARAMETER_NAME = ?";

        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);

        l_stmt.setString(1, "Bridelin.Ldap.ServerUrl");
        l_stmt.execute();
        l_stmt.setString(1, "Bridelin.Ldap.ServerPort");
        l_stmt.execute();
        l_stmt.setString(1, "Bridelin.Ldap.SSLFlag");
        l_stmt.execute();
    }

    public void stepCreateLdapServersSequence(UpgradeContext p_context) throws SQLException, NoValueException
    {
        // Creates the sequence row that stepPopulateLdapServersTable draws from.
        // getNextSequenceValues throws if this row is missing.
        stepCreateSequence(p_context, "xy_ldap_servers");
    }

    public void stepAddLdapServersIndex1(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();
        // The three LDAP server indexes are built from their step-13 definitions after the table
        // has been populated.
        stepRecreateIndex(l_dbcon, l_statement, l_tableHandler, XY_LDAP_SERVERS.getInstance(), XY_LDAP_SERVERS.XY_LDAP_SVRS_U1, 4, 2, 13);
    }

    public void stepAddLdapServersIndex2(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();
        stepRecreateIndex(l_dbcon, l_statement, l_tableHandler, XY_LDAP_SERVERS.getInstance(), XY_LDAP_SERVERS.XY_LDAP_SVRS_U2, 4, 2, 13);
    }

    public void stepAddLdapServersIndex3(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();
        stepRecreateIndex(l_dbcon, l_statement, l_tableHandler, XY_LDAP_SERVERS.getInstance(), XY_LDAP_SERVERS.XY_LDAP_SVRS_U3, 4, 2, 13);
    }

    public void stepRenameXyFileSystems(UpgradeContext p_context) throws SQLException, NoValueException, InstallModelException
    {
        // Renames XY_FILE_SYSTEMS to its V410_ name. stepMigrateXyFileSystemsData later reads from
        // the result of the same truncateTableName call.
        stepRenameTable(p_context, XY_FILE_SYSTEMS.getInstance(), VERSION_PREFIX);
    }

    public void stepRenameXyFileSystemsU1(UpgradeContext p_context) throws SQLException
    {
        // Step 11 renames its single index before the table is recreated.
        stepRenameIndex(p_context.getBridelinDbConnection(), p_context.getStatement(), XY_FILE_SYSTEMS.getInstance(), XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1, VERSION_PREFIX);
    }

    public void stepRecreateXyFileSystems(UpgradeContext p_context) throws NoValueException, SQLException
    {
        // Builds the step-11 layout, taking the table handler straight from the context instead of
        // casting the DatabaseInfo. The new table must have a FILTER_CLASS column, because the
        // copy below writes to it.
        stepRecreateTable(p_context.getBridelinDbConnection(), p_context.getStatement(), p_context.getTableHandler(), XY_FILE_SYSTEMS.getInstance(), 4, 2, 11);
    }

    public void stepRecreateXyFileSystemsU1(UpgradeContext p_context) throws NoValueException, SQLException
    {
        stepRecreateIndex(p_context.getBridelinDbConnection(), p_context.getStatement(), p_context.getTableHandler(), XY_FILE_SYSTEMS.getInstance(), XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1, 4, 2, 11);
    }

    public void stepMigrateXyFileSystemsData(UpgradeContext p_context) throws SQLException
    {
        // Copies fifteen columns by name from the renamed copy and sets FILTER_CLASS to NULL on
        // every copied row. The source name comes from the same truncateTableName call with
        // VERSION_PREFIX that the rename step used, and the two must agree or the SELECT finds no
        // table.
        String l_insertSql = new StringBuffer().append("INSERT INTO XY_FILE_SYSTEMS " + "(NAME, ").append(" TYPE, ").append(" DB_USERNAME, ").append(" DB_PASSWORD, ").append(" DATABASE_TYPE, ").append(" JDBC_CONNECTION_URL, ").append(" CONNECTION_EXPIRATION_MINUTES, ").append(" MAX_CONNECTIONS, ").append(" MIN_CONNECTIONS, ").append(" CONNECTION_DEAD_SECONDS, ").append(" STORAGE_LOCATION, ").append(" TEMPORARY_STORAGE_LOCATION, ").append(" TEMPORARY_DELETE_DAYS, ").append(" SYSTEM_DELETE_AUDIT_DAYS, ").append(" DISPLAY_NAME, ").append(" FILTER_CLASS) " + "SELECT ").append(" NAME, ").append(" TYPE, ").append(" DB_USERNAME, ").append(" DB_PASSWORD, ").append(" DATABASE_TYPE, ").append(" JDBC_CONNECTION_URL, ").append(" CONNECTION_EXPIRATION_MINUTES, ").append(" MAX_CONNECTIONS, ").append(" MIN_CONNECTIONS, ").append(" CONNECTION_DEAD_SECONDS, ").append(" STORAGE_LOCATION, ").append(" TEMPORARY_STORAGE_LOCATION, ").append(" TEMPORARY_DELETE_DAYS, ").append(" SYSTEM_DELETE_AUDIT_DAYS, ").append(" DISPLAY_NAME, ").append(" NULL").append(" FROM ").append(InstallerUtil.truncateTableName("XY_FILE_SYSTEMS", VERSION_PREFIX)).toString();

        Connection l_dbcon = p_context.getBridelinDbConnection();
        PreparedStatement l_insertPstmt = null;

        try {
            l_insertPstmt = l_dbcon.prepareStatement(l_insertSql);
            l_insertPstmt.executeUpdate();
        } finally {
            if (l_insertPstmt != null) {
                l_insertPstmt.close();
                l_insertPstmt = null;
            }
        }
    }

    public void stepCreatePropertyDefinitionsTable(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();

        // Creates XY_PROPERTY_DEFINITIONS from its step-12 definition, before its two indexes and
        // its sequence.
        stepRecreateTable(l_dbcon, l_statement, l_tableHandler, XY_PROPERTY_DEFINITIONS.getInstance(), 4, 2, 12);
    }

    public void stepAddPropertyDefinitionsIndex1(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();
        stepRecreateIndex(l_dbcon, l_statement, l_tableHandler, XY_PROPERTY_DEFINITIONS.getInstance(), XY_PROPERTY_DEFINITIONS.XY_PROP_DEF_U1, 4, 2, 12);
    }

    public void stepAddPropertyDefinitionsIndex2(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();
        stepRecreateIndex(l_dbcon, l_statement, l_tableHandler, XY_PROPERTY_DEFINITIONS.getInstance(), XY_PROPERTY_DEFINITIONS.XY_PROP_DEF_U2, 4, 2, 12);
    }

    public void stepCreatePropertyDefinitionsSequence(UpgradeContext p_context) throws SQLException, NoValueException
    {
        // Creates the xy_property_definitions sequence row from the installer's stored SQL and
        // commits it on the primary connection.
        stepCreateSequence(p_context, "xy_property_definitions");
    }

    public void step2RenamePrivateGroupTable(UpgradeContext p_context) throws SQLException, NoValueException, InstallModelException
    {
        // Uses V4214_ where step 8 used V410_, so the step 15 copy gets a name with a different
        // prefix. stepMigratePrivateGroupsToNewTableV14 reads it from V4214_XY_PRIVATE_GROUPS.
        stepRenameTable(p_context, XY_PRIVATE_GROUPS.getInstance(), VERSION_PREFIX_V4214);
    }

    public void step2RenamePGIndex1(UpgradeContext p_context) throws SQLException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        Statement l_statement = p_context.getStatement();
        stepRenameIndex(l_dbcon, l_statement, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U1, VERSION_PREFIX_V4214);
    }

    public void step2RenamePGIndex2(UpgradeContext p_context) throws SQLException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        Statement l_statement = p_context.getStatement();
        stepRenameIndex(l_dbcon, l_statement, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U2, VERSION_PREFIX_V4214);
    }

    public void step2RenamePGIndex3(UpgradeContext p_context) throws SQLException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        Statement l_statement = p_context.getStatement();
        stepRenameIndex(l_dbcon, l_statement, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, VERSION_PREFIX_V4214);
    }

    public void stepAddPGIndex4(UpgradeContext p_context) throws SQLException, NoValueException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getTableHandler();
        Statement l_statement = p_context.getStatement();
        // Adds the N1 index after the rebuilt table has been refilled, using the index definition
        // for upgrade step 14.
        stepRecreateIndex(l_dbcon, l_statement, l_tableHandler, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_N1, 4, 2, 14);
    }

    public void stepMigratePrivateGroupsToNewTableV14(UpgradeContext p_context) throws SQLException
    {
        // Copy the rows from the renamed V4214_ table into the rebuilt table
        String l_insertSql =
                "INSERT INTO XY_PRIVATE_GROUPS (SHORT_ID, GROUP_PRINCIPAL_ID, DISPLAY_NAME, OWNER_PRINCIPAL_ID, CREATION_DATE, PASSWORD, GROUP_KEY) SELECT SHORT_ID, GROUP_PRINCIPAL_ID, DISPLAY_NAME, OWNER_PRINCIPAL_ID, CREATION_DATE, PASSWORD, GROUP_KEY FROM V4214_XY_PRIVATE_GROUPS ";

        // The seven columns are named explicitly rather than taken from the table definition, so
        // the rebuilt table must still have all of them. The literal source name must match the
        // name step2RenamePrivateGroupTable produced.
        Connection l_dbcon = p_context.getBridelinDbConnection();
        PreparedStatement l_insertPstmt = null;
        try {
            l_insertPstmt = l_dbcon.prepareStatement(l_insertSql);
            l_insertPstmt.executeUpdate();
        } finally {
            if (l_insertPstmt != null) {
                l_insertPstmt.close();
                l_insertPstmt = null;
            }
        }
    }

    public void stepCaseSensitive(UpgradeContext p_context) throws SQLException
    {
        // There is no WHERE clause, so every row of XY_PROPERTY_DEFINITIONS gets CASE_SENSITIVE
        // set to Y.
        String l_sql = "UPDATE XY_PROPERTY_DEFINITIONS " + "SET CASE_SENSITIVE =  'Y'";
        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
        l_stmt.execute();
    }

    public void stepCorrectPGSequenceName(UpgradeContext p_context) throws SQLException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        PreparedStatement l_updatePstmt = null;
        // Renames the row from the singular xy_private_group to xy_private_groups. If the row
        // already has the plural name, zero rows change and the step still completes.
        String l_updateSql =
                " UPDATE XY_SEQUENCES  " + "SET SEQUENCE_NAME = 'xy_private_groups'  " + "WHERE SEQUENCE_NAME = 'xy_private_group' ";

        try {
            l_updatePstmt = l_dbcon.prepareStatement(l_updateSql);
            l_updatePstmt.executeUpdate();
        } finally {
            if (l_updatePstmt != null) {
                l_updatePstmt.close();
                l_updatePstmt = null;
            }
        }
    }

    public void stepRenameXY_FILE_INDEXED_PROPS(UpgradeContext p_context) throws Exception
    {
        // Starts the step 26 rebuild of XY_FILE_INDEXED_PROPS. This step renames the table and the
        // next renames the U1 index. CreateTableUpgradeStep and CreateIndexUpgradeStep then build
        // the new table before stepRepopulateXY_FIPTable copies the rows back.
        stepRenameTable(p_context, XY_FILE_INDEXED_PROPS.getInstance(), VERSION_PREFIX);
    }

    public void stepRenameXY_FIPIndex1(UpgradeContext p_context) throws Exception
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        Statement l_statement = p_context.getStatement();
        stepRenameIndex(l_dbcon, l_statement, XY_FILE_INDEXED_PROPS.getInstance(), XY_FILE_INDEXED_PROPS.XY_F_IDX_PROPS_U1, VERSION_PREFIX);
    }

    // re-use step table creation and index creation
    public void stepRepopulateXY_FIPTable(UpgradeContext p_context) throws Exception
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        Statement l_statement = p_context.getStatement();
        // Copies the columns of the step-26 definition from the V410_ copy, so every one of them
        // must exist in the old table.
        stepRepopulateTable(l_dbcon, l_statement, XY_FILE_INDEXED_PROPS.getInstance(), VERSION_PREFIX, 4, 2, 26);

    }

    public void stepAddShortString(UpgradeContext p_context) throws SQLException
    {
        Statement l_statement = p_context.getStatement();
        // Adds SHORT_STRING_VALUE with the database type TEXT. stepBooleanPropertyMoveContent,
        // later in step 27, writes into this column, so this step must run first.
        l_statement.execute("ALTER TABLE XY_FILE_PROPERTIES ADD SHORT_STRING_VALUE TEXT");
    }

    public void stepBooleanPropertyMoveContent(UpgradeContext p_context) throws Exception
    {
        Connection l_bridelinConn = p_context.getBridelinDbConnection();
        String l_check = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE DATATYPE = 7 OR DATATYPE = 8";
        String l_update = "UPDATE XY_FILE_PROPERTIES SET SHORT_STRING_VALUE = STRING_VALUE," +
                "STRING_VALUE = NULL WHERE PROPERTY_DEFINITION_ID = ?";
        // Both assignments in the UPDATE read the row's values as they were before the update.
        // SHORT_STRING_VALUE therefore gets the old string even though the same statement sets
        // STRING_VALUE to NULL.
        PreparedStatement l_checkStmt = p_context.getPreparedStatement(l_bridelinConn, l_check);
        PreparedStatement l_updateStmt = p_context.getPreparedStatement(l_bridelinConn, l_update);
        ResultSet l_rset = l_checkStmt.executeQuery();
        // Runs one UPDATE for each definition ID of datatype 7 or 8. A definition with no property
        // rows changes nothing.
        while (l_rset.next()) {
            l_updateStmt.setInt(1, l_rset.getInt(1));
            l_updateStmt.executeUpdate();
        }
    }

    public void stepUnescapeEncodedPropertyNames(UpgradeContext p_context) throws Exception
    {
        // Matches names that contain _x followed later by another _. The doubled backslash in the
        // Java literal becomes a single backslash in SQL. The ESCAPE clause makes it an escape
        // character, so the underscores match literally and are not single-character wildcards.
        String l_sql = "SELECT DISTINCT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS " + "WHERE PROPERTY_NAME LIKE '%\\_x%\\_%' ESCAPE '\\' ";
        PreparedStatement l_s = p_context.getBridelinDbPreparedStatement(l_sql);
        ResultSet l_rs = l_s.executeQuery();
        // The NOT EXISTS guard makes the rename change zero rows when some definition already has
        // the target name. That sends the loop below on to its next candidate name.
        String l_update = "UPDATE XY_PROPERTY_DEFINITIONS SET " +
                "PROPERTY_NAME = ? " +
                "WHERE PROPERTY_NAME = ? AND NOT EXISTS " +
                "(SELECT -1 FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ?) ";
        PreparedStatement l_s2 = p_context.getBridelinDbPreparedStatement(l_update);
        String l_before = null, l_after = null;
        while (l_rs.next()) {
            int l_result = 0;
            int l_attemptCount = 0;
            l_before = l_rs.getString(1);
            // A name that unescapes to itself is skipped with no update.
            l_after = Xml.unescapeStringForXmlElementName(l_before);
            if (l_after.equals(l_before)) {
                continue;
            }
            // The loop leaves only when at least one row is renamed; any SQL error is printed and
            // rethrown, which also ends the loop.
            while (l_result == 0) {
                // Attack the problem case by case, via rollover naming.
                try {
                    String l_newName = l_after;
                    // The first attempt uses the unescaped name as it is. Later attempts append
                    // the count, so a clash on foo tries foo1, then foo2, and so on.
                    if (l_attemptCount > 0) {
                        l_newName += l_attemptCount;
                    }
                    setUTF8String(l_s2, 1, l_newName);
                    setUTF8String(l_s2, 2, l_before);
                    // Parameters 1 and 3 carry the same candidate name: once as the value to write
                    // and once as the name that must not already exist.
                    setUTF8String(l_s2, 3, l_newName);
                    l_result = l_s2.executeUpdate();
                    // The count rises after each update, so if the first attempt changed no rows,
                    // the next pass uses the suffix 1.
                    l_attemptCount++;
                } catch (Exception l_e) {
                    System.out.println("GlobalSchemaUpgrade41To43 stepUnescapeEncodedPropertyNames " + "failed trying to unescape " + l_before + " into " + l_after + " Exception: " + l_e.getMessage());
                    throw l_e;
                }
            }
        }
    }

    public void stepUnHttpSafePrivateGroupNames(UpgradeContext p_context) throws SQLException
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        // LIKE '%^%%' ESCAPE '^' selects display names that contain a literal percent sign,
        // because ^ makes the middle % literal.
        String l_selectSql =
                " SELECT GROUP_PRINCIPAL_ID, DISPLAY_NAME FROM XY_PRIVATE_GROUPS  " + "WHERE DISPLAY_NAME LIKE '%^%%' ESCAPE '^' ";
        // The update matches both the old display name and the principal ID. It changes only the
        // row that was read, and only if that row's name has not changed since the select.
        String l_updateSql =
                " UPDATE XY_PRIVATE_GROUPS SET DISPLAY_NAME = ?  " + "WHERE DISPLAY_NAME = ? AND GROUP_PRINCIPAL_ID = ? ";

        PreparedStatement l_selectPstmt = null;
        PreparedStatement l_updatePstmt = null;
        ResultSet l_rset = null;
        try {
            l_selectPstmt = l_dbcon.prepareStatement(l_selectSql);
            l_updatePstmt = l_dbcon.prepareStatement(l_updateSql);

            // go through resultset
            l_rset = l_selectPstmt.executeQuery();
            while (l_rset.next()) {
                String l_groupPrinID = l_rset.getString(1);
                String l_displayName = l_rset.getString(2);
                String l_newDisplayName = null;
                try {
                    // httpSafe2String decodes the stored name. If it throws
                    // IllegalArgumentException, or anything else throws, including an SQL error
                    // from the update, that row is left as it is and the loop moves to the next
                    // row.
                    l_newDisplayName = InstallerUtil.httpSafe2String(l_displayName);
                    setUTF8String(l_updatePstmt, 1, l_newDisplayName);
                    setUTF8String(l_updatePstmt, 2, l_displayName);
                    setUTF8String(l_updatePstmt, 3, l_groupPrinID);
                    l_updatePstmt.executeUpdate();
                } catch (IllegalArgumentException l_iae) {
                    // do nothing. There are valid HTTP-safe values
                    // (e.g., AA^A) that cause an exception.
                } catch (Exception l_e) {
                    // Do not log any other exception
                }
            }
        } finally {
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
            if (l_selectPstmt != null) {
                l_selectPstmt.close();
                l_selectPstmt = null;
            }
            if (l_updatePstmt != null) {
                l_updatePstmt.close();
                l_updatePstmt = null;
            }
        }
    }

    // Step: 31
    public void stepUpdateIndexedStringDatatypes(UpgradeContext p_context) throws Exception
    {
        // Indexed properties of datatype 1 get datatype 9.
        Connection l_bridelinConn = p_context.getBridelinDbConnection();
        // Runs before stepMakePropsNull in step 32. The definitions changed here then fall in that
        // step's 7-to-10 range, which keeps SHORT_STRING_VALUE and clears the other value columns.
        String l_update = "UPDATE XY_PROPERTY_DEFINITIONS SET DATATYPE = 9 WHERE DATATYPE = 1 AND IS_INDEXED = 'Y'";
        PreparedStatement l_updateStmt = p_context.getPreparedStatement(l_bridelinConn, l_update);
        l_updateStmt.executeUpdate();
    }

    // Rename the indexed properties table again so it can be rebuilt with more value columns
    public void stepRenameXY_FILE_INDEXED_PROPS2(UpgradeContext p_context) throws Exception
    {
        // The V410_2_ prefix gives this second copy a different prefix from the step 26 copy.
        // stepRepopulateXY_FIPTable2 reads it by the literal name V410_2_XY_FILE_INDEXED_PROPS.
        stepRenameTable(p_context, XY_FILE_INDEXED_PROPS.getInstance(), (VERSION_PREFIX + "2_"));
    }

    public void stepRenameXY_FIPIndex12(UpgradeContext p_context) throws Exception
    {
        Connection l_dbcon = p_context.getBridelinDbConnection();
        Statement l_statement = p_context.getStatement();
        // The U1 index is renamed with the same V410_2_ prefix before CreateIndexUpgradeStep
        // creates it again.
        stepRenameIndex(l_dbcon, l_statement, XY_FILE_INDEXED_PROPS.getInstance(), XY_FILE_INDEXED_PROPS.XY_F_IDX_PROPS_U1, (VERSION_PREFIX + "2_"));
    }

    public void stepRepopulateXY_FIPTable2(UpgradeContext p_context) throws Exception
    {
        // Slots 1 to 3 of each kind are copied from the old table, and slots 4 and 5 are filled
        // with NULL. The old table therefore needs only three columns of each kind, while the new
        // one has five.
        String l_sql = "INSERT INTO XY_FILE_INDEXED_PROPS (FILE_ID," +
                "VERSION_NUMBER," +
                "STRING1," +
                "STRING2," +
                "STRING3," +
                "STRING4," +
                "STRING5," +
                "LONG1," +
                "LONG2," +
                "LONG3," +
                "LONG4," +
                "LONG5," +
                "TIMESTAMP1," +
                "TIMESTAMP2," +
                "TIMESTAMP3," +
                "TIMESTAMP4," +
                "TIMESTAMP5) " +
                "SELECT FILE_ID," +
                "VERSION_NUMBER," +
                "STRING1," +
                "STRING2," +
                "STRING3," +
                "NULL," +
                "NULL," +
                "LONG1," +
                "LONG2," +
                "LONG3," +
                "NULL," +
                "NULL," +
                "TIMESTAMP1," +
                "TIMESTAMP2," +
                "TIMESTAMP3," +
                "NULL," +
                "NULL " +
                "FROM V410_2_XY_FILE_INDEXED_PROPS";
        p_context.getStatement().execute(l_sql.toString());
    }

    public void stepMakePropsNull(UpgradeContext p_context) throws Exception
    {

        Connection l_bridelinConn = p_context.getBridelinDbConnection();

        // Clear the value columns that don't match each property's datatype.
        String l_check = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE DATATYPE > ? AND DATATYPE < ? ";
        String l_updateString = "UPDATE XY_FILE_PROPERTIES SET SHORT_STRING_VALUE = NULL, NUMBER_VALUE = NULL, DATE_VALUE = " +
                "NULL WHERE PROPERTY_DEFINITION_ID = ?";
        String l_updateNumber = "UPDATE XY_FILE_PROPERTIES SET SHORT_STRING_VALUE = NULL, STRING_VALUE = NULL, DATE_VALUE " +
                "= NULL WHERE PROPERTY_DEFINITION_ID = ?";
        String l_updateDate = "UPDATE XY_FILE_PROPERTIES SET SHORT_STRING_VALUE = NULL, STRING_VALUE = NULL, " +
                "NUMBER_VALUE = NULL WHERE PROPERTY_DEFINITION_ID = ?";
        String l_updateShortString = "UPDATE XY_FILE_PROPERTIES SET DATE_VALUE = " +
                "NULL, STRING_VALUE = NULL, NUMBER_VALUE = NULL WHERE PROPERTY_DEFINITION_ID = ?";

        // One range query is reused four times with different bounds. Both bounds are exclusive,
        // so (6, 11) selects datatypes 7 to 10, (4, 7) selects 5 and 6, (2, 5) selects 3 and 4,
        // and (0, 3) selects 1 and 2.
        PreparedStatement l_checkStmt = p_context.getPreparedStatement(l_bridelinConn, l_check);

        l_checkStmt.setInt(1, 6);
        l_checkStmt.setInt(2, 11);
        ResultSet l_rset = l_checkStmt.executeQuery();
        // For datatypes 7 to 10, SHORT_STRING_VALUE is kept and the date, string and number values
        // are cleared.
        PreparedStatement l_updateStmt = p_context.getPreparedStatement(l_bridelinConn, l_updateShortString);
        while (l_rset.next()) {
            l_updateStmt.setInt(1, l_rset.getInt(1));
            l_updateStmt.executeUpdate();
        }
        // Each result set is closed before the check statement runs again with new bounds.
        l_rset.close();

        l_checkStmt.setInt(1, 4);
        l_checkStmt.setInt(2, 7);
        l_rset = l_checkStmt.executeQuery();
        // For datatypes 5 and 6, only DATE_VALUE is kept.
        l_updateStmt = p_context.getPreparedStatement(l_bridelinConn, l_updateDate);
        while (l_rset.next()) {
            l_updateStmt.setInt(1, l_rset.getInt(1));
            l_updateStmt.executeUpdate();
        }
        l_rset.close();

        l_checkStmt.setInt(1, 2);
        l_checkStmt.setInt(2, 5);
        l_rset = l_checkStmt.executeQuery();
        // For datatypes 3 and 4, only NUMBER_VALUE is kept.
        l_updateStmt = p_context.getPreparedStatement(l_bridelinConn, l_updateNumber);
        while (l_rset.next()) {
            l_updateStmt.setInt(1, l_rset.getInt(1));
            l_updateStmt.executeUpdate();
        }
        l_rset.close();

        l_checkStmt.setInt(1, 0);
        l_checkStmt.setInt(2, 3);
        l_rset = l_checkStmt.executeQuery();
        // For datatypes 1 and 2, only STRING_VALUE is kept. A datatype of 0, or of 11 and above,
        // matches none of the four ranges, and its rows are left untouched.
        l_updateStmt = p_context.getPreparedStatement(l_bridelinConn, l_updateString);
        while (l_rset.next()) {
            l_updateStmt.setInt(1, l_rset.getInt(1));
            l_updateStmt.executeUpdate();
        }
    }

    // Drop the old value index; it is created again by the following steps.
    public void stepDropPropValueIndex(UpgradeContext p_context) throws Exception
    {
        // Only N1 is named here. The three CreateIndexUpgradeStep entries that follow in step 33
        // create N1, N2 and N3.
        stepDropIndex(p_context, XY_FILE_PROPERTIES.getInstance(), XY_FILE_PROPERTIES.XY_FILE_PROPS_N1);
    }

    // //////////////////////////////////
    // Utility functions used above
    // //////////////////////////////////
    /**
     * Creates a primary key sequence.
     */
    protected void stepCreateSequence(UpgradeContext p_context, String p_tableName) throws SQLException, NoValueException
    {
        DatabaseInfo l_dbInfo = p_context.getDatabaseInfo();
        // Looks up the installer's stored SQL by the key XY_SEQUENCES/ followed by the given name.
        // The name passed in must therefore match a stored key, as xy_ldap_servers and
        // xy_property_definitions do.
        String l_sql = (String) ((GlobalSchemaInstaller) ((DatabaseInfoImpl) l_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/" + p_tableName);
        Connection l_conn = p_context.getPrimaryDbConnection();
        p_context.getPreparedStatement(l_conn, l_sql).execute();
        // The commit follows the insert on the primary connection, so the new sequence row is
        // committed before later steps, such as stepPopulateLdapServersTable, read from it.
        l_conn.commit();
    }

    /**
     * Renames a table with a version prefix so the old copy can be dropped later.
     */
    protected void stepRenameTable(UpgradeContext p_context, SqlTable p_table) throws SQLException, NoValueException, InstallModelException
    {
        // Uses VERSION_PREFIX as the default. The steps above call the three-argument form
        // directly.
        stepRenameTable(p_context, p_table, VERSION_PREFIX);
    }

    /**
     * Renames a table with a version prefix so the old copy can be dropped later.
     */
    protected void stepRenameTable(UpgradeContext p_context, SqlTable p_table, String p_versionPrefix) throws InstallModelException
    {
        try {
            String l_tableName = p_table.getName();
            // The target name comes from InstallerUtil.truncateTableName. The same call elsewhere
            // gives the copy steps the name to read from, so both places must use the same prefix.
            String l_truncatedTableName = InstallerUtil.truncateTableName(l_tableName, p_versionPrefix);

            // only rename tables that are marked to be dropped as old tables
            if (!isTableInDropOldList(p_context, l_truncatedTableName)) {
                // This InstallModelException is thrown inside the try but is neither an
                // SQLException nor a NoValueException, so it leaves the method unchanged. The
                // catch blocks below wrap only SQL failures and failures of the drop-old lookup.
                throw new InstallModelException("DocstoreUpgradeFrom41To42:552", "The table " + l_truncatedTableName + " isn't on the 'old tables to be dropped' list, but it should be.");
            }
            // The rename runs on the shared context statement. An SQLException here is wrapped
            // below with the original table name, and no rollback is attempted.
            p_context.getStatement().execute("ALTER TABLE " + l_tableName + " RENAME TO " + l_truncatedTableName);
        } catch (SQLException l_sqle) {
            throw new InstallModelException("UPGRADE", "Illegal rename table: '" + p_table.getName() + "'", l_sqle);
        } catch (NoValueException l_nve) {
            throw new InstallModelException("UPGRADE", "Illegal rename table: '" + p_table.getName() + "'", l_nve);
        }
    }

    /**
     * Renames an index with a version prefix so the old copy can be dropped later.
     */
    protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, com.bridelin.common.dbAbstract.Index p_index) throws SQLException
    {
        // Uses VERSION_PREFIX as the default.
        stepRenameIndex(p_dbcon, p_regStmt, p_table, p_index, VERSION_PREFIX);
    }

    /**
     * Renames an index with a version prefix so the old copy can be dropped later.
     */
    protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, com.bridelin.common.dbAbstract.Index p_index, String p_versionPrefix) throws SQLException
    {
        try {
            String l_formerName = p_index.getName();
            // The new name comes from InstallerUtil.truncateIndexName with the caller's prefix.
            // Any SQLException leads to a rollback and is then dropped, as is a rollback failure,
            // so the method returns normally after an SQL error.
            p_regStmt.execute("ALTER TABLE " + l_formerName + " RENAME TO " + InstallerUtil.truncateIndexName(l_formerName, p_versionPrefix));
        } catch (SQLException l_sqe) {
            try {
                p_dbcon.rollback();
            } catch (SQLException l_sqe2) {
            }
        }
    }

    protected void stepRecreateTable(Connection p_dbcon, Statement p_regStmt, TableHandler p_tableHandler, SqlTable p_table, int p_majorVersion, int p_minorVersion, int p_upgradeStep) throws SQLException
    {
        // Executes the create statement that the table handler builds for the table at the given
        // major, minor and step numbers. The layout therefore depends on the step number passed
        // in, not on the step that calls this method.
        p_regStmt.execute(p_tableHandler.getCreateStatement(p_table, p_majorVersion, p_minorVersion, p_upgradeStep));
    }

    protected void stepRecreateIndex(Connection p_dbcon, Statement p_regStmt, TableHandler p_tableHandler, SqlTable p_table, com.bridelin.common.dbAbstract.Index p_index, int p_majorVersion, int p_minorVersion, int p_upgradeStep) throws SQLException
    {
        // Executes the create-index statement that the table handler builds for the given index,
        // table and version numbers.
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(p_index, p_table, p_majorVersion, p_minorVersion, p_upgradeStep));
    }

    protected void stepRepopulateTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, int p_majorVersion, int p_minorVersion, int p_upgradeStep) throws SQLException
    {
        // Uses VERSION_PREFIX as the default.
        stepRepopulateTable(p_dbcon, p_regStmt, p_table, VERSION_PREFIX, p_majorVersion, p_minorVersion, p_upgradeStep);
    }

    protected void stepRepopulateTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, String p_versionPrefix, int p_majorVersion, int p_minorVersion, int p_upgradeStep) throws SQLException
    {

        // Builds INSERT INTO table (columns) SELECT columns FROM the prefixed copy, with the same
        // column list on both sides. For columns A, B and C it produces INSERT INTO T (A,B,C)
        // SELECT A,B,C FROM the truncated name.
        StringBuffer l_sql = new StringBuffer("INSERT INTO ");
        l_sql.append(p_table.getName());
        l_sql.append(" (");
        StringBuffer l_columnList = new StringBuffer();
        // The columns come from the table definition at the given version and step, so every one
        // must exist in both the new table and the renamed copy.
        Column l_columns[] = p_table.getColumns(p_majorVersion, p_minorVersion, p_upgradeStep);
        for (int i = 0; i < l_columns.length; i++) {
            l_columnList.append(l_columns[i].getName());
            // A comma goes between names only, never after the last one. With one column the list
            // is just that name.
            if (i + 1 < l_columns.length)
                l_columnList.append(",");
        }
        l_sql.append(l_columnList.toString());
        l_sql.append(") SELECT ");
        l_sql.append(l_columnList.toString());
        l_sql.append(" FROM ");
        // The source name is worked out again from the prefix, so it names the copy only if the
        // rename used the same prefix.
        l_sql.append(InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix));
        p_regStmt.execute(l_sql.toString());
    }

    /**
     * Executes a protected drop, eating a SQLException on failure.
     */
    protected void doProtectedDrop(Statement p_regStmt, Connection p_dbcon, String p_dropSql)
    {
        // Any SQLException from the drop leads to a rollback. Both that exception and any rollback
        // failure are ignored, so the caller goes on whether or not the drop succeeded.
        try {
            p_regStmt.execute(p_dropSql);
        } catch (SQLException l_sqe) {
            try {
                p_dbcon.rollback();
            } catch (SQLException l_sqe2) {
            }
        }
    }

    /**
     * Checks whether the table is on the list of old tables to be dropped.
     */
    protected boolean isTableInDropOldList(UpgradeContext p_context, String l_truncatedTableName) throws NoValueException
    {
        // Delegates to the installer, which is given the truncated, prefixed name that
        // stepRenameTable computed.
        return ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getInstaller().isTableInDropOldList(l_truncatedTableName);
    }

    /**
     * Gets the next sequence values and returns the first.
     */
    protected int getNextSequenceValues(UpgradeContext p_context, String p_seqName, int p_numberOfValues) throws SQLException
    {
        int l_nextValue = 0;
        Connection l_conn = p_context.getBridelinDbConnection();
        ResultSet l_rset = null;
        // The UPDATE runs before the SELECT, so the value read back is the end of the block just
        // reserved.
        PreparedStatement l_stmt = p_context.getPreparedStatement(l_conn, "UPDATE XY_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + ? " + "WHERE SEQUENCE_NAME = ? ");
        l_stmt.setInt(1, p_numberOfValues);
        l_stmt.setString(2, p_seqName);
        l_stmt.executeUpdate();

        l_stmt = p_context.getPreparedStatement(l_conn, "SELECT NEXT_VALUE " + "FROM XY_SEQUENCES WHERE SEQUENCE_NAME = ? ");
        l_stmt.setString(1, p_seqName);
        l_rset = l_stmt.executeQuery();
        if (l_rset.next()) {
            l_nextValue = l_rset.getInt(1);
        } else {
            // The UPDATE has already run but matched no row, so nothing changed before this
            // exception.
            throw new SQLException("GlobalSchemaUpgradeFrom41To42:762 " + "Sequence '" + p_seqName + "' not found. ");
        }

        l_rset.close();
        l_stmt.close();
        // Turns the end of the block into its first value. With NEXT_VALUE at 10 and 3 requested,
        // it becomes 13, and 13 - 3 + 1 returns 11, reserving 11, 12 and 13. With 1 requested from
        // 10, the result is 11.
        return (l_nextValue - p_numberOfValues + 1);
    }
}
