/*
 * Upgrades the global database schema to its 5.1 layout: getUpgradeSteps returns an ordered list
 * of table, index, sequence and parameter steps, plus generic steps that name a step method of
 * this class by string. Most reshaped tables follow one pattern: drop the indexes, rename the
 * table with the V500_ prefix, create the new table and indexes, then copy rows back from the
 * renamed copy. Principal columns move through a temporary lookup table that assigns integer IDs
 * from a database sequence. Each migrated table's row count is then checked against its renamed
 * source.
 */
package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.upgrade.upgradeSteps.AddColumnUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.AddParameterUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.AddSequenceUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.DropIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.NullUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RenameIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RenameParameterUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RenameTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.IDG_ADDRESS_BOOK_ENTRIES;
import com.bridelin.storageServer.tables.IDG_GLOBAL_GROUPS;
import com.bridelin.storageServer.tables.IDG_GROUP_MEMBERS;
import com.bridelin.storageServer.tables.IDG_SESSIONS;
import com.bridelin.storageServer.tables.IDG_USERS;
import com.bridelin.storageServer.tables.XY_ABILITIES;
import com.bridelin.storageServer.tables.XY_ABILITY_DEPENDS;
import com.bridelin.storageServer.tables.XY_ACL_CFG;
import com.bridelin.storageServer.tables.XY_ACTION_LOG;
import com.bridelin.storageServer.tables.XY_ACTION_LOG_PARAMS;
import com.bridelin.storageServer.tables.XY_CACHED_PRINCIPALS;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES;
import com.bridelin.storageServer.tables.XY_DOC_CLASS_PROPERTIES;
import com.bridelin.storageServer.tables.XY_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XY_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_INDEXED_PROPERTIES;
import com.bridelin.storageServer.tables.XY_LANGUAGES;
import com.bridelin.storageServer.tables.XY_NETWORK_ADDRESS_ALIASES;
import com.bridelin.storageServer.tables.XY_NOTIFICATIONS;
import com.bridelin.storageServer.tables.XY_PRINCIPAL_LOOKUPS;
import com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS;
import com.bridelin.storageServer.tables.XY_PROPERTIES;
import com.bridelin.storageServer.tables.XY_PROPERTY_DEFINITIONS;
import com.bridelin.storageServer.tables.XY_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XY_RETENTION_SCHEDULES;
import com.bridelin.storageServer.tables.XY_ROLES;
import com.bridelin.storageServer.tables.XY_ROLE_ABILITIES;
import com.bridelin.storageServer.tables.XY_ROLE_PRINCIPALS;
import com.bridelin.storageServer.tables.XY_ROOT_DIRECTORIES;
import com.bridelin.storageServer.tables.XY_SEARCH_PARSER_FACTORIES;
import com.bridelin.storageServer.tables.XY_SEARCH_PARSER_FCT_ATTRS;
import com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS;
import com.bridelin.storageServer.tables.XY_TEMPLATE_ACES;
import com.bridelin.storageServer.tables.XY_TIMEZONES;
import com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS;
import com.bridelin.storageServer.tables.XY_VSERVER_PARAMETERS;
import com.bridelin.workflow.tables.XWF_PROCESS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
Global schema upgrade steps for version 5.1
**/
public abstract class CoreGlobalSchema51Upgrader
    extends CoreGlobalSchemaUpgrader
{

    /**
     * The array lists steps in the order they appear. Within one sub-step (the third constructor
     * argument), entries are arranged so that each one reads tables, indexes or sequences created
     * by the entries before it. For example, a rename step produces the V500_ copy before the
     * populate step that reads it, and a populate step fills a column before the step that makes
     * it NOT NULL.
     */
    @Override
    public UpgradeStep[] getUpgradeSteps()
    {
        // Each entry carries the major version, minor version and sub-step number, then its own
        // arguments, and ends with an ID string such as "G5.1.3_8". NullUpgradeStep entries carry
        // only the three numbers. MAJOR_VERSION and MINOR_VERSION equal the literals 5 and 1 used
        // by other entries, so both spellings give the same numbers. In each generic UpgradeStep,
        // the first string is spelled exactly like the step method below that it belongs to, for
        // example "stepPopulateVSTable".
        UpgradeStep[] l_steps =
        {
        new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 0),

        new DropIndexUpgradeStep(5, 1, 1, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_N6, "G5.1.1_0"),
        new CreateIndexUpgradeStep(5, 1, 1, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_N6, "G5.1.1_1"),

//////////////////////////////////////////////////////////////////////////////////////
        //rename the LDAP new user template parameters
        new RenameParameterUpgradeStep(5, 1, 2,
                                       LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE_OLD_NAME,      //old name
                                       Parameters.LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE,   //new name
                                       "G5.1.2_0"),

        new RenameParameterUpgradeStep(5, 1, 2,
                                       LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS_OLD_NAME,           //old name
                                       Parameters.LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS,       //new name
                                       "G5.1.2_1"),

//////////////////////////////////////////////////////////////////////////////////////

        //copy/rename virtual server information to XY_VIRTUAL_SERVERS
        new CreateTableUpgradeStep(5, 1, 3, XY_VSERVER_PARAMETERS.getInstance(), "G5.1.3_0"),
        new CreateIndexUpgradeStep(5, 1, 3, XY_VSERVER_PARAMETERS.getInstance(), XY_VSERVER_PARAMETERS.XY_VSERVER_PARM_U1, "G5.1.3_1"),
        new DropIndexUpgradeStep(5, 1, 3, XY_VIRTUAL_SERVERS.getInstance(), XY_VIRTUAL_SERVERS.XY_VSERVERS_U1, "G5.1.3_2"),
        new RenameTableUpgradeStep(5, 1, 3, XY_VIRTUAL_SERVERS.getInstance(), "G5.1.3_3", getUpgradePrefix()),
        new RenameIndexUpgradeStep(5, 1, 3, XY_VIRTUAL_SERVERS.getInstance(), XY_VIRTUAL_SERVERS.XY_VSERVERS_U2, "G5.1.3_4", getUpgradePrefix()),
        new CreateTableUpgradeStep(5, 1, 3, XY_VIRTUAL_SERVERS.getInstance(), "G5.1.3_5"),
        new CreateIndexUpgradeStep(5, 1, 3, XY_VIRTUAL_SERVERS.getInstance(), XY_VIRTUAL_SERVERS.XY_VSERVERS_U1, "G5.1.3_6"),
        new CreateIndexUpgradeStep(5, 1, 3, XY_VIRTUAL_SERVERS.getInstance(), XY_VIRTUAL_SERVERS.XY_VSERVERS_U2, "G5.1.3_7"),
        new UpgradeStep(5, 1, 3, "stepPopulateVSParameterTable", "REPOPULATE_TABLE_STEP", "XY_VSERVER_PARAMETERS", "G5.1.3_8"),
        new UpgradeStep(5, 1, 3, "stepPopulateVSTable", "REPOPULATE_TABLE_STEP", "XY_VIRTUAL_SERVERS", "G5.1.3_9"),


//////////////////////////////////////////////////////////////////////////////////////////////////////


        //roles and abilities tables
        new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XY_ROLES.getInstance(), "G5.1.4_0"),
        new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XY_ROLES.getInstance(), XY_ROLES.XY_ROLES_U1, "G5.1.4_1"),
        new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XY_ROLES.getInstance(), XY_ROLES.XY_ROLES_U2, "G5.1.4_2"),

        new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XY_ABILITIES.getInstance(), "G5.1.4_3"),
        new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XY_ABILITIES.getInstance(), XY_ABILITIES.XY_ABILITIES_U1, "G5.1.4_4"),
        new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XY_ABILITIES.getInstance(), XY_ABILITIES.XY_ABILITIES_U2, "G5.1.4_5"),

        new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XY_ROLE_PRINCIPALS.getInstance(), "G5.1.4_6"),
        new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XY_ROLE_PRINCIPALS.getInstance(), XY_ROLE_PRINCIPALS.XY_ROLE_PRNCPLS_U1, "G5.1.4_7"),

        new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XY_ROLE_ABILITIES.getInstance(), "G5.1.4_8"),
        new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XY_ROLE_ABILITIES.getInstance(), XY_ROLE_ABILITIES.XY_ROLE_ABLTS_U1, "G5.1.4_9"),
        new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XY_ROLE_ABILITIES.getInstance(), XY_ROLE_ABILITIES.XY_ROLE_ABLTS_N1, "G5.1.4_10"),

        new AddSequenceUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, "xy_roles", "G5.1.4.11"),
        new AddSequenceUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, "xy_abilities", "G5.1.4.12"),

        new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, "stepInsertAbilitiesRows", "INSERT_ROW", "MANAGE_ROLES_AND_ABILITIES", "G5.1.4.13"),

//////////////////////////////////////////////////////////////////////////////////////////////////////


        //set everything to 'N' where primary flag is null
        new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, "stepMakePrimaryFlagDefaultN", "PROCESS_TABLE", "XY_NETWORK_ADDRESS_ALIASES",  "G5.1.5_0"),

        //copy/rename network address aliases to XY_NETWORK_ADDRESS_ALIASES
        new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, XY_NETWORK_ADDRESS_ALIASES.getInstance(), XY_NETWORK_ADDRESS_ALIASES.XY_NWK_ADD_ALS_U1, "G5.1.5_1"),
        new RenameTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, XY_NETWORK_ADDRESS_ALIASES.getInstance(),"G5.1.5_2",  getUpgradePrefix()),
        new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, XY_NETWORK_ADDRESS_ALIASES.getInstance(), "G5.1.5_3"),
        new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, XY_NETWORK_ADDRESS_ALIASES.getInstance(), XY_NETWORK_ADDRESS_ALIASES.XY_NWK_ADD_ALS_U1, "G5.1.5_4"),
        new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, "stepPopulateNetworkAddressAliases",  "PROCESS_TABLE", "XY_NETWORK_ADDRESS_ALIASES",  "G5.1.5_5"),

        new DropIndexUpgradeStep(5,1,6,XY_SERVER_GROUP_PARAMETERS.getInstance(),XY_SERVER_GROUP_PARAMETERS.XY_SVR_GRP_PRMS_U1,"G5.1.6_0"),
        new RenameTableUpgradeStep(5,1,6,XY_SERVER_GROUP_PARAMETERS.getInstance(),"G5.1.6_1", getUpgradePrefix()+"6_"),
        new CreateTableUpgradeStep(5,1,6,XY_SERVER_GROUP_PARAMETERS.getInstance(),"G5.1.6_2"),
        new CreateIndexUpgradeStep(5,1,6,XY_SERVER_GROUP_PARAMETERS.getInstance(),XY_SERVER_GROUP_PARAMETERS.XY_SVR_GRP_PRMS_U1,"G5.1.6_3"),
        new UpgradeStep(5, 1, 6, "stepRepopulateXY_SERVER_GROUP_PARAMETERS",  "PROCESS_TABLE", "XY_SERVER_GROUP_PARAMETERS",  "G5.1.6_4"),


        new AddParameterUpgradeStep(5, 1, 7, Parameters.RM_ENABLED_FLAG, "G5.1.7_0"),

        new AddColumnUpgradeStep(5,1,8, XY_PROPERTY_DEFINITIONS.getInstance(),  XY_PROPERTY_DEFINITIONS.IS_PROTECTED, false, "G5.1.8_0"),
        new AddColumnUpgradeStep(5,1,8, XY_PROPERTY_DEFINITIONS.getInstance(),  XY_PROPERTY_DEFINITIONS.DESCRIPTION, false, "G5.1.8_1"),
        new UpgradeStep(5,1,8,"stepPopulateProtectedFlag",  "POPULATE_COLUMN", "IS_PROTECTED", "G5.1.8_2"),
        new UpgradeStep(5,1,8,"stepMakeProtectedFlagNotNull",  "PROCESS_TABLE", "XY_PROPERTY_DEFINITIONS", "G5.1.8_3"),

        new AddColumnUpgradeStep(5,1,9, XY_DOCUMENT_CLASSES.getInstance(),  XY_DOCUMENT_CLASSES.PROTECTED_FLAG, false, "G5.1.9_0"),
        new AddColumnUpgradeStep(5,1,9, XY_DOC_CLASS_PROPERTIES.getInstance(),  XY_DOC_CLASS_PROPERTIES.DELETEABLE_FLAG, false, "G5.1.9_1"),
        new UpgradeStep(5,1,9,"stepPopulateDocClassProtectedFlag", "POPULATE_COLUMN", "PROTECTED_FLAG", "G5.1.9_2"),
        new UpgradeStep(5,1,9,"stepPopulateDocClassPropsDeleteableFlag",  "POPULATE_COLUMN", "DELETEABLE_FLAG", "G5.1.9_3"),
        new UpgradeStep(5,1,9,"stepMakeDocClassProtectedFlagNotNull",  "PROCESS_TABLE", "XY_DOCUMENT_CLASSES", "G5.1.9_4"),
        new UpgradeStep(5,1,9,"stepMakeDocClassPropsDeleteableFlagNotNull", "PROCESS_TABLE", "XY_DOC_CLASS_PROPERTIES", "G5.1.9_5"),

        new UpgradeStep(5,1,10,"stepCreateNewDocClassPropertyDef",  "CREATE_PROPERTY_DEFINITION", "XY_ALLOWED_DOCUMENT_CLASS_PROPERTY", "G5.1.10_0"),

        new UpgradeStep(5,1,11,"stepUpdateVirusScanMaxSimultaneousParam",  "UPDATE_VIRUS_SCAN_SIMULTANEOUS_PARAM", "G5.1.11_0"),

        new UpgradeStep(5,1,12,"stepEnableClassification",  "UPDATE_CLASSIFICATION_TO_ROLES", "G5.1.12_0"),

        new CreateTableUpgradeStep(5,1,12,XY_ABILITY_DEPENDS.getInstance(),"G5.1.12_1"),
        new CreateIndexUpgradeStep(5,1,12,XY_ABILITY_DEPENDS.getInstance(),XY_ABILITY_DEPENDS.XY_ABILITY_DS_U1,"G5.1.12_2"),

        new DropIndexUpgradeStep(5,1,13, XY_PRIVATE_GROUPS.getInstance(),  XY_PRIVATE_GROUPS.XY_PR_GRPS_N2, "G5.1.13_0"),
        new UpgradeStep(5,1,13,"stepRemovePrivateGroupConflicts",  "REMOVE_GROUP_CONFLICTS", "G5.1.13_1"),
        new CreateIndexUpgradeStep(5,1,13, XY_PRIVATE_GROUPS.getInstance(),  XY_PRIVATE_GROUPS.XY_PR_GRPS_U4, "G5.1.13_2"),

        new AddParameterUpgradeStep(5,1,14, Parameters.IMMED_EVENT_LISTENER_CLASSES, "G5.1.14_0"),
        new AddParameterUpgradeStep(5,1,14, Parameters.CUSTOM_EVENT_CLASSES, "G5.1.14_1"),

        new UpgradeStep(5,1,15,"stepSetRMRootDirectoryParameter",   "UPGRADE_SETABLE_RM_ROOT", "", "G5.1.15_0"),

        new UpgradeStep(5,1,16,"stepCreatePrincipalIDTempTable",   "PROCESS_TABLE", getUpgradePrefix()+"TEMP_LOOKUPS", "G5.1.16_0"),
        new UpgradeStep(5,1,16,"stepCreatePrincipalIDTempTableIndex",   "PROCESS_TABLE", getUpgradePrefix()+"TEMP_LOOKUPS", "G5.1.16_1"),

        //CreateTable and CreateIndex for new XY_PRINCIPAL_LOOKUPS table
        new CreateTableUpgradeStep(5,1,16,XY_PRINCIPAL_LOOKUPS.getInstance(), "G5.1.16_2"),
        new CreateIndexUpgradeStep(5,1,16,XY_PRINCIPAL_LOOKUPS.getInstance(), XY_PRINCIPAL_LOOKUPS.XY_PRIN_LKUPS_U1, "G5.1.16_3"),
        new CreateIndexUpgradeStep(5,1,16,XY_PRINCIPAL_LOOKUPS.getInstance(), XY_PRINCIPAL_LOOKUPS.XY_PRIN_LKUPS_U2, "G5.1.16_4"),

        new UpgradeStep(5,1,16, "stepInsertDummyPrincipalIDs", "PROCESS_TABLE", "XY_PRINCIPAL_LOOKUPS", "G5.1.16_5"),
        new AddSequenceUpgradeStep(5,1,16, "xy_principal_lookups", "G5.1.16_6"),
        new UpgradeStep(5,1,16, "stepCreateDBSequence", "CREATE_DB_SEQUENCE", "G5.1.16_7"),



        //IDG_ADDRESS_BOOK_ENTRIES

        new DropIndexUpgradeStep(5,1,16, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_U1, "G5.1.16_8"),
        new DropIndexUpgradeStep(5,1,16, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_N1, "G5.1.16_9"),
        new RenameTableUpgradeStep(5,1,16, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), "G5.1.16_10", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), "G5.1.16_11"),
        new CreateIndexUpgradeStep(5,1,16, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_U1, "G5.1.16_12"),
        new CreateIndexUpgradeStep(5,1,16, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_N1, "G5.1.16_13"),
        new UpgradeStep(5,1,16, "stepPopulateIDG_ADDRESS_BOOK_ENTRIES", "PROCESS_TABLE", "IDG_ADDRESS_BOOK_ENTRIES", "G5.1.16_14"),

        //IDG_GLOBAL_GROUPS

        new DropIndexUpgradeStep(5,1,16, IDG_GLOBAL_GROUPS.getInstance(), IDG_GLOBAL_GROUPS.IDG_GBL_GRPS_U1, "G5.1.16_15"),
        new DropIndexUpgradeStep(5,1,16, IDG_GLOBAL_GROUPS.getInstance(), IDG_GLOBAL_GROUPS.IDG_GBL_GRPS_U2, "G5.1.16_16"),
        new RenameTableUpgradeStep(5,1,16, IDG_GLOBAL_GROUPS.getInstance(), "G5.1.16_17", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, IDG_GLOBAL_GROUPS.getInstance(), "G5.1.16_18"),
        new CreateIndexUpgradeStep(5,1,16, IDG_GLOBAL_GROUPS.getInstance(), IDG_GLOBAL_GROUPS.IDG_GBL_GRPS_U1, "G5.1.16_19"),
        new CreateIndexUpgradeStep(5,1,16, IDG_GLOBAL_GROUPS.getInstance(), IDG_GLOBAL_GROUPS.IDG_GBL_GRPS_U2, "G5.1.16_20"),
        new UpgradeStep(5,1,16, "stepPopulateIDG_GLOBAL_GROUPS", "PROCESS_TABLE", "IDG_GLOBAL_GROUPS", "G5.1.16_21"),

        //IDG_GROUP_MEMBERS

        new DropIndexUpgradeStep(5,1,16, IDG_GROUP_MEMBERS.getInstance(), IDG_GROUP_MEMBERS.IDG_GRP_MEMS_U1, "G5.1.16_22"),
        new DropIndexUpgradeStep(5,1,16, IDG_GROUP_MEMBERS.getInstance(), IDG_GROUP_MEMBERS.IDG_GRP_MEMS_N1, "G5.1.16_23"),
        new RenameTableUpgradeStep(5,1,16, IDG_GROUP_MEMBERS.getInstance(), "G5.1.16_24", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, IDG_GROUP_MEMBERS.getInstance(), "G5.1.16_25"),
        new CreateIndexUpgradeStep(5,1,16, IDG_GROUP_MEMBERS.getInstance(), IDG_GROUP_MEMBERS.IDG_GRP_MEMS_U1, "G5.1.16_26"),
        new CreateIndexUpgradeStep(5,1,16, IDG_GROUP_MEMBERS.getInstance(), IDG_GROUP_MEMBERS.IDG_GRP_MEMS_N1, "G5.1.16_27"),
        new UpgradeStep(5,1,16, "stepPopulateIDG_GROUP_MEMBERS", "PROCESS_TABLE", "IDG_GROUP_MEMBERS", "G5.1.16_28"),

        //IDG_SESSIONS

        new DropIndexUpgradeStep(5,1,16, IDG_SESSIONS.getInstance(), IDG_SESSIONS.IDG_SESSIONS_U1, "G5.1.16_29"),
        new DropIndexUpgradeStep(5,1,16, IDG_SESSIONS.getInstance(), IDG_SESSIONS.IDG_SESSIONS_U2, "G5.1.16_30"),
        new RenameTableUpgradeStep(5,1,16, IDG_SESSIONS.getInstance(), "G5.1.16_31", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, IDG_SESSIONS.getInstance(), "G5.1.16_32"),
        new CreateIndexUpgradeStep(5,1,16, IDG_SESSIONS.getInstance(), IDG_SESSIONS.IDG_SESSIONS_U1, "G5.1.16_33"),
        new CreateIndexUpgradeStep(5,1,16, IDG_SESSIONS.getInstance(), IDG_SESSIONS.IDG_SESSIONS_U2, "G5.1.16_34"),
        new UpgradeStep(5,1,16, "stepPopulateIDG_SESSIONS", "PROCESS_TABLE", "IDG_SESSIONS", "G5.1.16_35"),

        //IDG_USERS

        new DropIndexUpgradeStep(5,1,16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_U1, "G5.1.16_36"),
        new DropIndexUpgradeStep(5,1,16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_N1, "G5.1.16_37"),
        new DropIndexUpgradeStep(5,1,16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_N2, "G5.1.16_38"),
        new DropIndexUpgradeStep(5,1,16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_N3, "G5.1.16_39"),
        new RenameTableUpgradeStep(5,1,16, IDG_USERS.getInstance(), "G5.1.16_40", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, IDG_USERS.getInstance(), "G5.1.16_41"),
        new CreateIndexUpgradeStep(5,1,16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_U1, "G5.1.16_42"),
        new CreateIndexUpgradeStep(5,1,16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_N1, "G5.1.16_43"),
        new CreateIndexUpgradeStep(5,1,16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_N2, "G5.1.16_44"),
        new CreateIndexUpgradeStep(5,1,16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_N3, "G5.1.16_45"),
        new UpgradeStep(5,1,16, "stepPopulateIDG_USERS", "PROCESS_TABLE", "IDG_USERS", "G5.1.16_46"),

        //XY_ACL_CFG

        new RenameTableUpgradeStep(5,1,16, XY_ACL_CFG.getInstance(), "G5.1.16_47", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, XY_ACL_CFG.getInstance(), "G5.1.16_48"),
        new UpgradeStep(5,1,16, "stepPopulateXY_ACL_CFG", "PROCESS_TABLE", "XY_ACL_CFG", "G5.1.16_49"),

        //XY_LANGUAGES

        new DropIndexUpgradeStep(5,1,16, XY_LANGUAGES.getInstance(), XY_LANGUAGES.XY_LANGUAGES_U1, "G5.1.16_50"),
        new RenameTableUpgradeStep(5,1,16, XY_LANGUAGES.getInstance(), "G5.1.16_51", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, XY_LANGUAGES.getInstance(), "G5.1.16_52"),
        new CreateIndexUpgradeStep(5,1,16, XY_LANGUAGES.getInstance(), XY_LANGUAGES.XY_LANGUAGES_U1, "G5.1.16_53"),

        //XY_NOTIFICATIONS

        new DropIndexUpgradeStep(5,1,16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N1, "G5.1.16_54"),
        new DropIndexUpgradeStep(5,1,16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N2, "G5.1.16_55"),
        new DropIndexUpgradeStep(5,1,16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N3, "G5.1.16_56"),
        new DropIndexUpgradeStep(5,1,16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N4, "G5.1.16_57"),
        new RenameTableUpgradeStep(5,1,16, XY_NOTIFICATIONS.getInstance(), "G5.1.16_58",  getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, XY_NOTIFICATIONS.getInstance(), "G5.1.16_59"),
        new CreateIndexUpgradeStep(5,1,16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N1, "G5.1.16_60"),
        new CreateIndexUpgradeStep(5,1,16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N2, "G5.1.16_61"),
        new CreateIndexUpgradeStep(5,1,16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N3, "G5.1.16_62"),
        new CreateIndexUpgradeStep(5,1,16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N4, "G5.1.16_63"),
        new UpgradeStep(5,1,16, "stepPopulateXY_NOTIFICATIONS", "PROCESS_TABLE", "XY_NOTIFICATIONS", "G5.1.16_64"),


        //XY_PRIVATE_GROUPS

        new DropIndexUpgradeStep(5,1,16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U1, "G5.1.16_65"),
        new DropIndexUpgradeStep(5,1,16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U2, "G5.1.16_66"),
        new DropIndexUpgradeStep(5,1,16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, "G5.1.16_67"),
        new DropIndexUpgradeStep(5,1,16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U4, "G5.1.16_68"),
        new DropIndexUpgradeStep(5,1,16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_N1, "G5.1.16_69"),
        new RenameTableUpgradeStep(5,1,16, XY_PRIVATE_GROUPS.getInstance(), "G5.1.16_70", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, XY_PRIVATE_GROUPS.getInstance(), "G5.1.16_72"),
        new CreateIndexUpgradeStep(5,1,16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U1, "G5.1.16_73"),
        new CreateIndexUpgradeStep(5,1,16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U2, "G5.1.16_74"),
        new CreateIndexUpgradeStep(5,1,16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, "G5.1.16_75"),
        new CreateIndexUpgradeStep(5,1,16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U4, "G5.1.16_76"),
        new CreateIndexUpgradeStep(5,1,16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_N1, "G5.1.16_77"),
        new UpgradeStep(5,1,16, "stepPopulateXY_PRIVATE_GROUPS", "PROCESS_TABLE", "XY_PRIVATE_GROUPS", "G5.1.16_78"),

        //XY_RETENTION_SCHEDULES

        new DropIndexUpgradeStep(5,1,16, XY_RETENTION_SCHEDULES.getInstance(), XY_RETENTION_SCHEDULES.XY_RET_SCH_U1, "G5.1.16_80"),
        new DropIndexUpgradeStep(5,1,16, XY_RETENTION_SCHEDULES.getInstance(), XY_RETENTION_SCHEDULES.XY_RET_SCH_U2, "G5.1.16_81"),
        new RenameTableUpgradeStep(5,1,16, XY_RETENTION_SCHEDULES.getInstance(), "G5.1.16_82", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, XY_RETENTION_SCHEDULES.getInstance(), "G5.1.16_83"),
        new CreateIndexUpgradeStep(5,1,16, XY_RETENTION_SCHEDULES.getInstance(),  XY_RETENTION_SCHEDULES.XY_RET_SCH_U1, "G5.1.16_84"),
        new CreateIndexUpgradeStep(5,1,16, XY_RETENTION_SCHEDULES.getInstance(),  XY_RETENTION_SCHEDULES.XY_RET_SCH_U2, "G5.1.16_85"),
        new UpgradeStep(5,1,16, "stepPopulateXY_RETENTION_SCHEDULES", "PROCESS_TABLE", "XY_RETENTION_SCHEDULES", "G5.1.16_86"),

        //XY_ROLE_PRINCIPALS

        new DropIndexUpgradeStep(5,1,16, XY_ROLE_PRINCIPALS.getInstance(), XY_ROLE_PRINCIPALS.XY_ROLE_PRNCPLS_U1, "G5.1.16_87"),
        new RenameTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, XY_ROLE_PRINCIPALS.getInstance(), "G5.1.16_88", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, XY_ROLE_PRINCIPALS.getInstance(), "G5.1.16_89"),
        new CreateIndexUpgradeStep(5,1,16, XY_ROLE_PRINCIPALS.getInstance(), XY_ROLE_PRINCIPALS.XY_ROLE_PRNCPLS_U1, "G5.1.16_90"),
        new UpgradeStep(5,1,16, "stepPopulateXY_ROLE_PRINCIPALS", "PROCESS_TABLE", "XY_ROLE_PRINCIPALS", "G5.1.16_91"),

        //xy_root_directories

        new DropIndexUpgradeStep(5,1,16, XY_ROOT_DIRECTORIES.getInstance(), XY_ROOT_DIRECTORIES.XY_ROOT_DIRS_U1, "G5.1.16_92"),
        new RenameTableUpgradeStep(5,1,16, XY_ROOT_DIRECTORIES.getInstance(), "G5.1.16_93", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, XY_ROOT_DIRECTORIES.getInstance(), "G5.1.16_94"),
        new CreateIndexUpgradeStep(5,1,16, XY_ROOT_DIRECTORIES.getInstance(), XY_ROOT_DIRECTORIES.XY_ROOT_DIRS_U1, "G5.1.16_95"),
        new UpgradeStep(5,1,16, "stepPopulateXY_ROOT_DIRECTORIES", "PROCESS_TABLE", "XY_ROOT_DIRECTORIES", "G5.1.16_96"),

        //XY_TEMPLATE_ACES

        new DropIndexUpgradeStep(5,1,16, XY_TEMPLATE_ACES.getInstance(), XY_TEMPLATE_ACES.XY_TEMPL_ACES_U1, "G5.1.16_97"),
        new RenameTableUpgradeStep(5,1,16, XY_TEMPLATE_ACES.getInstance(), "G5.1.16_98", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, XY_TEMPLATE_ACES.getInstance(), "G5.1.16_99"),
        new CreateIndexUpgradeStep(5,1,16, XY_TEMPLATE_ACES.getInstance(), XY_TEMPLATE_ACES.XY_TEMPL_ACES_U1, "G5.1.16_100"),
        new UpgradeStep(5,1,16, "stepPopulateXY_TEMPLATE_ACES", "PROCESS_TABLE", "XY_TEMPLATE_ACES", "G5.1.16_101"),

        //xy_timezones

        new DropIndexUpgradeStep(5,1,16, XY_TIMEZONES.getInstance(), XY_TIMEZONES.XY_TIMEZONES_U1, "G5.1.16_102"),
        new RenameTableUpgradeStep(5,1,16, XY_TIMEZONES.getInstance(), "G5.1.16_103", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, XY_TIMEZONES.getInstance(), "G5.1.16_104"),
        new CreateIndexUpgradeStep(5,1,16, XY_TIMEZONES.getInstance(), XY_TIMEZONES.XY_TIMEZONES_U1, "G5.1.16_105"),

        //xy_dir_cfg

        new DropIndexUpgradeStep(5,1,16, XY_DIR_CFG.getInstance(), XY_DIR_CFG.XY_DIR_CFG_U1, "G5.1.16_106"),
        new RenameTableUpgradeStep(5,1,16, XY_DIR_CFG.getInstance(), "G5.1.16_107", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,16, XY_DIR_CFG.getInstance(), "G5.1.16_108"),
        new CreateIndexUpgradeStep(5,1,16, XY_DIR_CFG.getInstance(), XY_DIR_CFG.XY_DIR_CFG_U1, "G5.1.16_109"),
        new UpgradeStep(5,1,16, "stepPopulateXY_DIR_CFG", "PROCESS_TABLE", "XY_DIR_CFG", "G5.1.16_110"),


        new UpgradeStep(5,1,16, "stepPopulateTablePrincipalIDs", "PROCESS_TABLE", "XY_PRINCIPAL_LOOKUPS", "G5.1.16_111"),

        new UpgradeStep(5,1,16, "stepMigrateIDG_ADDRESS_BOOK_ENTRIES", "PROCESS_TABLE", "IDG_ADDRESS_BOOK_ENTRIES", "G5.1.16_112"),
        new UpgradeStep(5,1,16, "stepMigrateIDG_GLOBAL_GROUPS", "PROCESS_TABLE", "IDG_ADDRESS_BOOK_ENTRIES", "G5.1.16_113"),
        new UpgradeStep(5,1,16, "stepMigrateIDG_GROUP_MEMBERS", "PROCESS_TABLE", "IDG_GROUP_MEMBERS", "G5.1.16_114"),
        new UpgradeStep(5,1,16, "stepMigrateIDG_SESSIONS", "PROCESS_TABLE", "IDG_SESSIONS", "G5.1.16_115"),
        new UpgradeStep(5,1,16, "stepMigrateIDG_USERS", "PROCESS_TABLE", "IDG_USERS", "G5.1.16_116"),
        new UpgradeStep(5,1,16, "stepMigrateXY_ACL_CFG", "PROCESS_TABLE", "XY_ACL_CFG", "G5.1.16_117"),
        new UpgradeStep(5,1,16, "stepMigrateXY_LANGUAGES", "PROCESS_TABLE", "XY_LANGUAGES", "G5.1.16_118"),
        new UpgradeStep(5,1,16, "stepMigrateXY_NOTIFICATIONS", "PROCESS_TABLE", "XY_NOTIFICATIONS", "G5.1.16_119"),
        new UpgradeStep(5,1,16, "stepMigrateXY_PRIVATE_GROUPS", "PROCESS_TABLE", "XY_PRIVATE_GROUPS", "G5.1.16_120"),
        new UpgradeStep(5,1,16, "stepMigrateXY_RETENTION_SCHEDULES", "PROCESS_TABLE", "XY_RETENTION_SCHEDULES", "G5.1.16_121"),
        new UpgradeStep(5,1,16, "stepMigrateXY_ROLE_PRINCIPALS", "PROCESS_TABLE", "XY_ROLE_PRINCIPALS", "G5.1.16_122"),
        new UpgradeStep(5,1,16, "stepMigrateXY_ROOT_DIRECTORIES", "PROCESS_TABLE", "XY_ROOT_DIRECTORIES", "G5.1.16_123"),
        new UpgradeStep(5,1,16, "stepMigrateXY_TEMPLATE_ACES", "PROCESS_TABLE", "XY_TEMPLATE_ACES", "G5.1.16_124"),
        new UpgradeStep(5,1,16, "stepMigrateXY_TIMEZONES", "PROCESS_TABLE", "XY_TIMEZONES", "G5.1.16_125"),
        new UpgradeStep(5,1,16, "stepMigrateXY_DIR_CFG", "PROCESS_TABLE", "XY_DIR_CFG", "G5.1.16_126"),

        new UpgradeStep(5,1,16, "stepDeleteDummyPrincipalIds", "PROCESS_TABLE", "XY_PRINCIPAL_LOOKUPS", "G5.1.16_127"),
        new UpgradeStep(5,1,16, "stepUpdateXySequncesWithNextVal", "PROCESS_TABLE", "XY_SEQUENCES", "G5.1.16_128"),


//////////////////////////////////////////////////////////////////////
       //create the XY_CACHED_PRINCIPALS table
       new CreateTableUpgradeStep(5,1,17, XY_CACHED_PRINCIPALS.getInstance(),"G5.1.17_0"),
       new CreateIndexUpgradeStep(5,1,17,XY_CACHED_PRINCIPALS.getInstance(), XY_CACHED_PRINCIPALS.XY_CACHED_PRNS_U1, "G5.1.17_1"),
//////////////////////////////////////////////////////////////////////

        new DropIndexUpgradeStep(5,1,18,  XY_FILE_SYSTEMS.getInstance(),  XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1, "G5.1.18_0"),
        new RenameTableUpgradeStep(5,1,18,  XY_FILE_SYSTEMS.getInstance(), "G5.1.18_1", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,18, XY_FILE_SYSTEMS.getInstance(), "G5.1.18_2"),
        new CreateIndexUpgradeStep(5,1,18, XY_FILE_SYSTEMS.getInstance(), XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1, "G5.1.18_3"),
        new UpgradeStep(5, 1, 18, "stepPopulateDriverClass",            "UPGRADE_POPULATE_DRIVER_CLASS", "", "G5.1.18_4"),

        //ability changes
        new DropIndexUpgradeStep(5, 1, 19,  XY_ABILITIES.getInstance(),  XY_ABILITIES.XY_ABILITIES_U1, "G5.1.19_0"),
        new RenameTableUpgradeStep(5,1,19, XY_ABILITIES.getInstance(),"G5.1.19_1", getUpgradePrefix()),
        new RenameIndexUpgradeStep(5,1,19, XY_ABILITIES.getInstance(), XY_ABILITIES.XY_ABILITIES_U2, "G5.1.19_2", getUpgradePrefix()),

        new CreateTableUpgradeStep(5, 1, 19,  XY_ABILITIES.getInstance(), "G5.1.19_3"),
        new CreateIndexUpgradeStep(5,1,19, XY_ABILITIES.getInstance(), XY_ABILITIES.XY_ABILITIES_U1, "G5.1.19_4"),
        new CreateIndexUpgradeStep(5,1,19, XY_ABILITIES.getInstance(), XY_ABILITIES.XY_ABILITIES_U2, "G5.1.19_5"),
        new CreateIndexUpgradeStep(5,1,19, XY_ABILITIES.getInstance(), XY_ABILITIES.XY_ABILITIES_U3, "G5.1.19_6"),
        new UpgradeStep(5,1,19, "stepAddAbilityKeyRow", "UPDATE_ABILITIES_TABLE", "G5.1.19_7"),

        //Action logging for retention management
        new AddSequenceUpgradeStep(5, 1, 20, "xy_action_id", "G5.1.20_0"),
        new CreateTableUpgradeStep(5,1,20, XY_ACTION_LOG.getInstance(), "G5.1.20_1"),
        new CreateIndexUpgradeStep(5,1,20, XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.XY_ACTION_LOG_U1, "G5.1.20_2"),
        new CreateTableUpgradeStep(5,1,20, XY_ACTION_LOG_PARAMS.getInstance(), "G5.1.20_3"),
        new CreateIndexUpgradeStep(5,1,20, XY_ACTION_LOG_PARAMS.getInstance(), XY_ACTION_LOG_PARAMS.XY_LOG_PARAMS_U1, "G5.1.20_4"),

        //Disposition sequences added
        new AddSequenceUpgradeStep(5, 1, 21, "disposition_schedules", "G5.1.21_0"),
        new AddSequenceUpgradeStep(5, 1, 21, "disposition_rules", "G5.1.21_1"),
        new AddSequenceUpgradeStep(5, 1, 21, "disposition_other_objects", "G5.1.21_2"),

        //new names for event log mode and classes
        new AddParameterUpgradeStep(5, 1, 22, Parameters.RM_LOG_LISTEN_MODE, "G5.1.22_0"),
        new AddParameterUpgradeStep(5, 1, 22, Parameters.RM_LOGGED_EVENT_CLASSES, "G5.1.22_1"),

        //Adding rm properties on demand
        new CreateTableUpgradeStep(5,1,23, XY_PROPERTIES.getInstance(), "G5.1.23_0"),
        new CreateIndexUpgradeStep(5,1,23, XY_PROPERTIES.getInstance(), XY_PROPERTIES.XY_PROPS_U1, "G5.1.23_1"),
        new CreateIndexUpgradeStep(5,1,23, XY_PROPERTIES.getInstance(), XY_PROPERTIES.XY_PROPS_N1, "G5.1.23_2"),
        new CreateIndexUpgradeStep(5,1,23, XY_PROPERTIES.getInstance(), XY_PROPERTIES.XY_PROPS_N2, "G5.1.23_3"),
        new CreateIndexUpgradeStep(5,1,23, XY_PROPERTIES.getInstance(), XY_PROPERTIES.XY_PROPS_N3, "G5.1.23_4"),
        new UpgradeStep(5, 1, 23, "stepPopulateXY_PROPERTIES", "PROCESS_TABLE", "XY_PROPERTIES",  "G5.1.23_5"),

        new CreateTableUpgradeStep(5, 1, 23, XY_INDEXED_PROPERTIES.getInstance(), "G5.1.23_6"),
        new CreateIndexUpgradeStep(5,1,23, XY_INDEXED_PROPERTIES.getInstance(), XY_INDEXED_PROPERTIES.XY_IDX_PROPS_U1, "G5.1.23_7"),
        new UpgradeStep(5, 1, 23, "stepPopulateXY_INDEXED_PROPERTIES", "PROCESS_TABLE", "XY_INDEXED_PROPERTIES",  "G5.1.23_8"),

        new DropIndexUpgradeStep(5,1,23, XY_PROPERTY_NAMESPACES.getInstance(), XY_PROPERTY_NAMESPACES.XY_PROP_NSPACE_U1, "G5.1.23_9"),
        new RenameTableUpgradeStep(5,1,23, XY_PROPERTY_NAMESPACES.getInstance(), "G5.1.23_10", getUpgradePrefix()),
        new CreateTableUpgradeStep(5,1,23, XY_PROPERTY_NAMESPACES.getInstance(),"G5.1.23_11"),
        new CreateIndexUpgradeStep(5,1,23, XY_PROPERTY_NAMESPACES.getInstance() ,XY_PROPERTY_NAMESPACES.XY_PROP_NSPACE_U1, "G5.1.23_12"),
        new UpgradeStep(5, 1, 23, "stepPopulateXY_PROPERTY_NAMESPACES", "PROCESS_TABLE", "XY_PROPERTY_NAMESPACES", "G5.1.23_13"),

        new UpgradeStep(5, 1, 24, "stepUpdateXY_PROPERTY_DEFINITIONS", "PROCESS_TABLE", "XY_PROPERTY_DEFINITIONS",  "G5.1.24_1"),

        new NullUpgradeStep(5, 1, 25),

        //property definitions for default namespaces
        new UpgradeStep(5, 1, 26, "stepCreatePropDef", "PROCESS_TABLE", "XY_PROPERTY_DEFINITIONS", "G5.1.26_0"),

        // Text search index changes
        new CreateTableUpgradeStep(5,1,27, XY_SEARCH_PARSER_FACTORIES.getInstance(), "G5.1.27_0"),
        new CreateIndexUpgradeStep(5,1,27, XY_SEARCH_PARSER_FACTORIES.getInstance(), XY_SEARCH_PARSER_FACTORIES.XY_PARSER_FCT_U1, "G5.1.27_1"),
        new CreateIndexUpgradeStep(5,1,27, XY_SEARCH_PARSER_FACTORIES.getInstance(), XY_SEARCH_PARSER_FACTORIES.XY_PARSER_FCT_U2, "G5.1.27_2"),
        new CreateIndexUpgradeStep(5,1,27, XY_SEARCH_PARSER_FACTORIES.getInstance(), XY_SEARCH_PARSER_FACTORIES.XY_PARSER_FCT_U3, "G5.1.27_3"),
        new CreateTableUpgradeStep(5,1,27, XY_SEARCH_PARSER_FCT_ATTRS.getInstance(), "G5.1.27_4"),
        new CreateIndexUpgradeStep(5,1,27, XY_SEARCH_PARSER_FCT_ATTRS.getInstance(), XY_SEARCH_PARSER_FCT_ATTRS.XY_FCT_ATTRS_U1, "G5.1.27_5"),
        new AddSequenceUpgradeStep(5,1,27, "xy_search_parser_factories", "G5.1.27_6"),
        new UpgradeStep(5, 1, 27, "stepInsertSearchGlobalParameters", "INSERT_SEARCH_PARAMS", "G5.1.27_7"),
        new UpgradeStep(5, 1, 27, "stepInsertContentParserFactories", "INSERT_CONTENT_PARSER_FACTORIES", "G5.1.27_8"),

        new NullUpgradeStep(5,1,28),
        new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 29),
        new NullUpgradeStep(5,1,30),
        new NullUpgradeStep(5,1,31),
    };

        // The array is built anew on every call, so a caller that changes the returned array does
        // not affect later calls.
        return l_steps;
    }

    /**
     * Supplies the prefix passed to the rename steps and used to build source table names in the
     * populate and migrate steps. With UPGRADE_PREFIX it yields "V500_", so for example rows for
     * IDG_USERS are read back from V500_IDG_USERS.
     */
    @Override
    public String getUpgradePrefix()
    {
        return UPGRADE_PREFIX;
    }

    /**
     * Runs after sub-step 19 has renamed the abilities table to V500_XY_ABILITIES and created the
     * new one. It copies every old row and builds UNIQUE_KEY by SQL string concatenation of the
     * bound prefix and the ID, so ability 7 gets "XY_AB_7". Abilities added by earlier sub-steps,
     * including the classification abilities from sub-step 12, are carried into the new table this
     * way.
     */
    public void stepAddAbilityKeyRow() throws InstallModelException, NoValueException, SQLException
    {
        PreparedStatement l_insertStmt = null;

        // The source is named literally as V500_XY_ABILITIES, which matches getUpgradePrefix()
        // plus the table name only while the prefix stays "V500_".
        String l_moveSql =
            " INSERT INTO XY_ABILITIES"+
            " ( ABILITY_ID, ABILITY_NAME, DESCRIPTION, VIRTUAL_SERVER, UNIQUE_KEY) " +
            " SELECT ABILITY_ID, ABILITY_NAME, DESCRIPTION, VIRTUAL_SERVER, ? || ABILITY_ID " +
            " FROM V500_XY_ABILITIES  ";

        l_insertStmt = getPreparedStatement(l_moveSql);
        // The prefix is bound as a parameter, so only the ID part of the key varies from row to
        // row.
        l_insertStmt.setString(1, "XY_AB_");
        l_insertStmt.executeUpdate();
    }

    /**
     * Adds a root-directory parameter only for virtual servers whose records-management parameter
     * already holds "XY_ENABLED". The INSERT reads its server IDs from the same table it writes
     * to, adding one new row per matching row. A server whose flag is missing or set to any other
     * value gets no row. For example, with servers 1 and 2 enabled and server 3 not, two rows are
     * added, both with value "/XY_RM_5015".
     */
    public void stepSetRMRootDirectoryParameter() throws InstallModelException, NoValueException, SQLException
    {
        PreparedStatement l_insertStmt = null;
        String l_insertSql =
            "INSERT INTO XY_VSERVER_PARAMETERS" +
            " (VIRTUAL_SERVER_ID, PARAMETER_NAME, PARAMETER_VALUE)" +
            " SELECT VIRTUAL_SERVER_ID, ?, ? " +
            " FROM XY_VSERVER_PARAMETERS WHERE PARAMETER_NAME = ? AND PARAMETER_VALUE = ?  ";


        l_insertStmt = getPreparedStatement(l_insertSql);
        // Parameters 1 and 2 supply the new row's name and value. Parameters 3 and 4 select which
        // existing rows act as the source.
        getDatabaseInfo().setUTF8String(l_insertStmt, 1, "XY_RECORDS_MANAGEMENT_ROOT_DIRECTORY_NAME");
        getDatabaseInfo().setUTF8String(l_insertStmt, 2, "/XY_RM_5015");
        getDatabaseInfo().setUTF8String(l_insertStmt, 3, "XY_RECORDS_MANAGEMENT_ENABLED");
        getDatabaseInfo().setUTF8String(l_insertStmt, 4, "XY_ENABLED");

        l_insertStmt.executeUpdate();
    }

    /**
     * Moves the two classification group columns of the renamed virtual server table into
     * name/value rows of XY_VSERVER_PARAMETERS, using one INSERT per column and skipping NULL
     * columns. For example, an old row with ID 3, admin group "g1" and no users group yields a
     * single row (3, admin parameter name, "g1"). stepEnableClassification later reads these rows
     * back by parameter name.
     */
    public void stepPopulateVSParameterTable() throws InstallModelException, SQLException, NoValueException
    {
        PreparedStatement l_insertStmt = null;

        // The source table is the V500_ copy made by the rename in sub-step 3, because the new
        // XY_VIRTUAL_SERVERS no longer holds these columns.
        String l_insertSql =
            "INSERT INTO XY_VSERVER_PARAMETERS" +
            "(VIRTUAL_SERVER_ID ,PARAMETER_NAME, PARAMETER_VALUE)" +
            " SELECT ID,?, CLASS_ADMIN_GROUP_ID " +
            " FROM "+getUpgradePrefix()+"XY_VIRTUAL_SERVERS "+
            "WHERE CLASS_ADMIN_GROUP_ID IS NOT NULL";

        l_insertStmt = getPreparedStatement(l_insertSql);
        getDatabaseInfo().setUTF8String(l_insertStmt,1,VirtualServer.CLASSIFICATION_ADMIN_GROUP_PRINCIPALID);
        l_insertStmt.executeUpdate();

        // Same copy for the users group column, stored under its own parameter name.
        l_insertSql =
            "INSERT INTO XY_VSERVER_PARAMETERS" +
            "(VIRTUAL_SERVER_ID ,PARAMETER_NAME, PARAMETER_VALUE)" +
            " SELECT ID,?, CLASS_USERS_GROUP_ID " +
            " FROM "+getUpgradePrefix()+"XY_VIRTUAL_SERVERS "+
            "WHERE CLASS_USERS_GROUP_ID IS NOT NULL";

        l_insertStmt = getPreparedStatement(l_insertSql);
        getDatabaseInfo().setUTF8String(l_insertStmt,1,VirtualServer.CLASSIFICATION_USERS_GROUP_PRINCIPALID);
        l_insertStmt.executeUpdate();
    }

    /**
     * Copies only ID and NAME into the rebuilt XY_VIRTUAL_SERVERS. The classification columns of
     * the old table are carried by stepPopulateVSParameterTable instead. IDs are kept unchanged,
     * so parameter rows keyed by VIRTUAL_SERVER_ID still point at the right server.
     */
    public void stepPopulateVSTable() throws InstallModelException, SQLException, NoValueException
    {
        PreparedStatement l_insertStmt = null;
        String l_insertSql =
            "INSERT INTO XY_VIRTUAL_SERVERS(ID, NAME) " +
            " SELECT ID, NAME FROM "+getUpgradePrefix()+"XY_VIRTUAL_SERVERS";

        l_insertStmt = getPreparedStatement(l_insertSql);
        l_insertStmt.executeUpdate();
    }

    /**
     * Inserts the two abilities with fixed IDs 1 and 2, a NULL DESCRIPTION and VIRTUAL_SERVER -1.
     * One statement is reused by rebinding its two parameters between executions. The IDs are
     * written directly and not drawn from the xy_abilities sequence row added just before this
     * step in sub-step 4.
     */
    public void stepInsertAbilitiesRows() throws Exception
    {
        String l_insert = "INSERT INTO XY_ABILITIES " +
                          "(ABILITY_ID, ABILITY_NAME, DESCRIPTION, VIRTUAL_SERVER) " +
                          "VALUES (?, ?, null, -1) ";

        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_insert);

        l_stmt.setInt(1, 1);
        getDatabaseInfo().setUTF8String(l_stmt, 2, "ManageAbilities");
        l_stmt.execute();

        l_stmt.setInt(1, 2);
        getDatabaseInfo().setUTF8String(l_stmt, 2, "ManageRoles");
        l_stmt.execute();
    }

    //xy network aliases table
    public void stepMakePrimaryFlagDefaultN()  throws SQLException, NoValueException, InstallModelException
    {
        // Runs before the aliases table is renamed, so the copy made by
        // stepPopulateNetworkAddressAliases carries 'N' instead of NULL into the new table. Rows
        // that already hold a flag are left untouched.
        String l_sql = "UPDATE XY_NETWORK_ADDRESS_ALIASES SET PRIMARY_FLAG = 'N' WHERE PRIMARY_FLAG IS NULL";
        getPreparedStatement(l_sql).execute();
    }

    /**
     * Copies every alias row from the renamed table into the new one. The source name comes from
     * InstallerUtil.truncateTableName applied to the table name and the upgrade prefix, and it has
     * to match the name produced by the rename step of sub-step 5.
     */
    public void stepPopulateNetworkAddressAliases() throws SQLException, NoValueException, InstallModelException
    {
        String l_sql = "INSERT INTO XY_NETWORK_ADDRESS_ALIASES " +
                       "(PROTOCOL, HOST, PORT, VIRTUAL_SERVER_ID, PRIMARY_FLAG) " +
                       "SELECT PROTOCOL, HOST, PORT, VIRTUAL_SERVER_ID, PRIMARY_FLAG " +
                       "FROM " +
                       InstallerUtil.truncateTableName(XY_NETWORK_ADDRESS_ALIASES.getInstance().getName(), getUpgradePrefix());

        getPreparedStatement(l_sql).execute();
    }

    //server group parameters
    public void stepRepopulateXY_SERVER_GROUP_PARAMETERS()  throws SQLException, NoValueException, InstallModelException
    {
        // Same copy pattern for server group parameters, except that the source prefix is the
        // upgrade prefix plus "6_". This matches the prefix given to the rename step of sub-step
        // 6. The two strings must stay equal, or the SELECT names a table that does not exist.
        String l_sql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS " +
                       "(GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) " +
                       "SELECT GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE " +
                       "FROM " +
                       InstallerUtil.truncateTableName(XY_SERVER_GROUP_PARAMETERS.getInstance().getName(), getUpgradePrefix()+"6_");

        getPreparedStatement(l_sql).execute();
    }

    /**
     * Sets IS_PROTECTED to 'N' on every property definition through batchUpdate. It passes the
     * restart table, this step's own ID "G5.1.8_2", MOVE_SIZE, and ID as the key column. The step
     * must finish before stepMakeProtectedFlagNotNull, because adding NOT NULL is rejected while
     * any row is still NULL.
     */
    public void stepPopulateProtectedFlag() throws InstallModelException, NoValueException
    {
        String l_update = "UPDATE XY_PROPERTY_DEFINITIONS SET IS_PROTECTED = 'N' WHERE 1=1";

        // The step ID passed here is the same string this step is registered under in
        // getUpgradeSteps.
        batchUpdate(l_update, XY_PROPERTY_DEFINITIONS.getInstance(), getRestartTableName(), "G5.1.8_2", MOVE_SIZE, XY_PROPERTY_DEFINITIONS.ID);
    }

    /**
     * The database rejects ALTER COLUMN ... SET NOT NULL while NULLs remain, which is why sub-step
     * 8 lists this step after the populate step.
     */
    public void stepMakeProtectedFlagNotNull()  throws SQLException, NoValueException, InstallModelException
    {
        String l_sql = "ALTER TABLE XY_PROPERTY_DEFINITIONS ALTER COLUMN IS_PROTECTED SET NOT NULL";
        getPreparedStatement(l_sql).execute();
    }

    /**
     * Same pattern as stepPopulateProtectedFlag for document classes, with CLASS_ID as the batch
     * key; every existing class becomes unprotected ('N').
     */
    public void stepPopulateDocClassProtectedFlag() throws InstallModelException, NoValueException
    {
        String l_update = "UPDATE XY_DOCUMENT_CLASSES SET PROTECTED_FLAG = 'N' WHERE 1=1";

        batchUpdate(l_update, XY_DOCUMENT_CLASSES.getInstance(), getRestartTableName(), "G5.1.9_2", MOVE_SIZE, XY_DOCUMENT_CLASSES.CLASS_ID);
    }

    /**
     * Marks every existing document-class property as deletable ('Y'), with DOC_CLASS_ID as the
     * batch key and the step's own ID "G5.1.9_3" passed along.
     */
    public void stepPopulateDocClassPropsDeleteableFlag() throws InstallModelException, NoValueException
    {
        String l_update = "UPDATE XY_DOC_CLASS_PROPERTIES SET DELETEABLE_FLAG = 'Y' WHERE 1=1";

        batchUpdate(l_update, XY_DOC_CLASS_PROPERTIES.getInstance(), getRestartTableName(), "G5.1.9_3", MOVE_SIZE, XY_DOC_CLASS_PROPERTIES.DOC_CLASS_ID);
    }

    /**
     * Listed after both populate steps of sub-step 9, so no NULL PROTECTED_FLAG remains when the
     * constraint is added.
     */
    public void stepMakeDocClassProtectedFlagNotNull()  throws SQLException, NoValueException, InstallModelException
    {
        String l_sql = "ALTER TABLE XY_DOCUMENT_CLASSES ALTER COLUMN PROTECTED_FLAG SET NOT NULL";
        getPreparedStatement(l_sql).execute();
    }

    /**
     * Same ordering rule as the step above, here for DELETEABLE_FLAG, which
     * stepPopulateDocClassPropsDeleteableFlag has already filled.
     */
    public void stepMakeDocClassPropsDeleteableFlagNotNull() throws SQLException, NoValueException, InstallModelException
    {
        String l_sql = "ALTER TABLE XY_DOC_CLASS_PROPERTIES ALTER COLUMN DELETEABLE_FLAG SET NOT NULL";
        getPreparedStatement(l_sql).execute();
    }

    /**
     * Clones the XY_DOCUMENT_CLASS_PROPERTY definition into a new
     * XY_ALLOWED_DOCUMENT_CLASS_PROPERTY definition in every namespace that has one. IDs come from
     * the xy_property_definitions row of XY_SEQUENCES: the value is bumped once first, then each
     * namespace reads NEXT_VALUE as its ID and writes back ID + 1. For example, NEXT_VALUE 100
     * becomes 101; namespaces 7 and 9 then get IDs 101 and 102, and NEXT_VALUE ends at 103.
     */
    public void stepCreateNewDocClassPropertyDef() throws SQLException, NoValueException, InstallModelException
    {
        //first, update sequence to next available for property definitions
        String l_sql =
            "UPDATE XY_SEQUENCES " +
            "SET NEXT_VALUE = (NEXT_VALUE + 1) " +
            "WHERE SEQUENCE_NAME = 'xy_property_definitions'";
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        l_stmt.execute();

        //figure out each namespace where XY_DOCUMENT_CLASS_PROPERTY exists
        String l_namespaces =
            "SELECT NAMESPACE_ID " +
            "FROM XY_PROPERTY_DEFINITIONS " +
            "WHERE PROPERTY_NAME = ? ";

        PreparedStatement l_stmt1 = getGlobalSchemaPreparedStatement(l_namespaces);
        getDatabaseInfo().setUTF8String(l_stmt1, 1, "XY_DOCUMENT_CLASS_PROPERTY");

        ResultSet l_rset1 = l_stmt1.executeQuery();

        //loop through all namespace IDs
        while (l_rset1.next())
        {
            //get namespace ID
            int l_namespaceID = l_rset1.getInt(1);

            //get property definition ID
            String l_sequence =
                "SELECT NEXT_VALUE " +
                "FROM XY_SEQUENCES " +
                "WHERE SEQUENCE_NAME = 'xy_property_definitions' ";

            // The sequence row is read again on every iteration, because the previous iteration
            // has advanced it.
            PreparedStatement l_stmt2 = getGlobalSchemaPreparedStatement(l_sequence);
            ResultSet l_rset2 = l_stmt2.executeQuery();

            //get property definition ID
            l_rset2.next();
            int l_propDefID = l_rset2.getInt(1);

            //increase property definition sequence counter for next property in namespace
            int l_nextValue = l_propDefID + 1;
            // Writing ID + 1 back before the insert reserves this ID, so no later namespace in the
            // loop can receive it.
            getGlobalSchemaPreparedStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE = " + l_nextValue + " WHERE SEQUENCE_NAME = 'xy_property_definitions' ").execute();
            l_rset2.close();
            l_stmt2.close();

            //insert new property definition
            String l_update =
                "INSERT INTO XY_PROPERTY_DEFINITIONS (ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, " +
                "IS_VERSIONED, IS_READABLE, IS_WRITEABLE, " +
                "CASE_SENSITIVE, IS_INDEXED, IS_PROTECTED, " +
                "DESCRIPTION, COLUMN_INDEX) " +
                "SELECT ?, ?, ?, DATATYPE, IS_VERSIONED, IS_READABLE, IS_WRITEABLE, " +
                "CASE_SENSITIVE, IS_INDEXED, IS_PROTECTED, DESCRIPTION, COLUMN_INDEX " +
                "FROM XY_PROPERTY_DEFINITIONS " +
                "WHERE PROPERTY_NAME = ? AND NAMESPACE_ID = ? ";

            // Parameters 1 to 3 give the new row's ID, namespace and name. Parameters 4 and 5
            // select the source row, which is the XY_DOCUMENT_CLASS_PROPERTY definition in that
            // same namespace, so each namespace's clone copies datatype, flags, description and
            // column index from its own definition.
            PreparedStatement l_stmt3 = getGlobalSchemaPreparedStatement(l_update);
            l_stmt3.setInt(1, l_propDefID);
            l_stmt3.setInt(2, l_namespaceID);
            getDatabaseInfo().setUTF8String(l_stmt3, 3, "XY_ALLOWED_DOCUMENT_CLASS_PROPERTY");
            getDatabaseInfo().setUTF8String(l_stmt3, 4, "XY_DOCUMENT_CLASS_PROPERTY");
            l_stmt3.setInt(5, l_namespaceID);
            l_stmt3.execute();

            l_stmt3.close();
        }

        l_rset1.close();
        l_stmt1.close();
   }


    /**
     * Lowers the virus-scan concurrency parameter to '2', but only in groups where it still holds
     * exactly '30'. Any other stored value, such as '10', is left as it is, and a group without
     * the parameter gets no row.
     */
    public void stepUpdateVirusScanMaxSimultaneousParam() throws SQLException, NoValueException, InstallModelException
    {
        String l_sql =
            "UPDATE XY_SERVER_GROUP_PARAMETERS " +
            "SET PARAMETER_VALUE = '2'   " +
            "WHERE PARAMETER_NAME = 'Bridelin.VirusScan.MaxSimultaneous'   " +
            "AND PARAMETER_VALUE = '30' ";

        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        l_stmt.execute();
    }

    //the new private groups require each private group's name to be unique for a given owner
    //pre-existing duplicates are renamed with a numeric suffix
    public void stepRemovePrivateGroupConflicts() throws SQLException, NoValueException, InstallModelException
    {
       PreparedStatement l_stmtFindConflicts = null;
       PreparedStatement l_stmtUpdateGroup = null;
       ResultSet l_setConflicts = null;
       try
       {
           // Find all conflicting groups (groups with same display names and owners)
           String l_strFindConflicts =
               "SELECT DISTINCT XPG1.DISPLAY_NAME, XPG1.GROUP_PRINCIPAL_ID, XPG1.OWNER_PRINCIPAL_ID" +
               " FROM XY_PRIVATE_GROUPS XPG1" +
               " WHERE EXISTS (SELECT 'X' FROM XY_PRIVATE_GROUPS XPG2" +
               " WHERE XPG1.OWNER_PRINCIPAL_ID = XPG2.OWNER_PRINCIPAL_ID" +
               " AND XPG1.DISPLAY_NAME = XPG2.DISPLAY_NAME" +
               " AND XPG1.GROUP_PRINCIPAL_ID != XPG2.GROUP_PRINCIPAL_ID)" +
               " ORDER BY XPG1.OWNER_PRINCIPAL_ID, XPG1.DISPLAY_NAME, XPG1.GROUP_PRINCIPAL_ID";

           // Results are ordered by owner, display name and group ID. All rows of one conflict
           // therefore arrive together, and the lowest group ID comes first and keeps its name.
           l_stmtFindConflicts = getGlobalSchemaPreparedStatement(l_strFindConflicts);
           l_setConflicts = l_stmtFindConflicts.executeQuery();

           // for each conflict, update the group with a new (unique) name
           String strPrevOwner = "";
           String strPrevDisplay = "";
           // The suffix starts at 2 because the first member of each conflict keeps the bare name.
           int iCurIndex = 2;
           // Example: owner O has groups A, B and C, all named "Team", and they arrive as A, B, C.
           // A starts the run and is left untouched, B becomes "Team 2" and C becomes "Team 3".
           // The next owner or name resets the suffix to 2.
           while (l_setConflicts.next()) {
               String strCurDisplay = l_setConflicts.getString(1);
               String strCurID = l_setConflicts.getString(2);
               String strCurOwner = l_setConflicts.getString(3);
               // The comparison uses the values remembered when the run started, not the renamed
               // values. Later duplicates therefore still match after earlier ones have been
               // renamed in the database.
               if (strCurOwner.equals(strPrevOwner) && strCurDisplay.equals(strPrevDisplay)) {
                   String l_strUpdateName =
                       "UPDATE XY_PRIVATE_GROUPS" +
                       " SET DISPLAY_NAME = ?" +
                       " WHERE GROUP_PRINCIPAL_ID = ?";

                   // A fresh update statement is prepared for each rename and closed right after
                   // it runs, so at most one is open when the finally block runs.
                   l_stmtUpdateGroup = getGlobalSchemaPreparedStatement(l_strUpdateName);
                   l_stmtUpdateGroup.setString(1, strCurDisplay + " " + iCurIndex);
                   l_stmtUpdateGroup.setString(2, strCurID);

                   // execute the update and check for ResultSet
                   boolean bReturnedResultSet =  l_stmtUpdateGroup.execute();
                   // execute() returns true only when the statement produced a result set. That
                   // case is turned into an SQLException, which ends the step.
                   if (bReturnedResultSet) throw new SQLException("UPDATE Query returned ResultSet");

                   iCurIndex++;
                   l_stmtUpdateGroup.close();
                   l_stmtUpdateGroup = null; // already closed, skip it in the finally block

               } else {
                   // This is the first row of a new owner/name run: it becomes the reference for
                   // the run and keeps its name.
                   strPrevDisplay = strCurDisplay;
                   strPrevOwner = strCurOwner;
                   iCurIndex = 2;
               }
           }
       } finally {
           // Each of these may still be null if an earlier call threw before it was assigned,
           // hence the null checks.
           if (l_stmtUpdateGroup != null) l_stmtUpdateGroup.close();
           if (l_setConflicts != null) l_setConflicts.close();
           if (l_stmtFindConflicts != null) l_stmtFindConflicts.close();
       }
    }

    /**
     * Converts the old parameter-based classification setup into roles. When the global flag is
     * "TRUE", each virtual server with a usable global or local admin/users group gets two roles,
     * thirteen abilities and an enabled parameter through upgradeVirtualServerClassification. The
     * step runs in sub-step 12, after sub-step 4 has created the role and ability tables and their
     * sequences, and after sub-step 3 has copied the per-server group parameters into
     * XY_VSERVER_PARAMETERS.
     */
    public void stepEnableClassification() throws InstallModelException, SQLException, NoValueException
    {
        //check that classification disabled or enabled
        String l_sql =
            "SELECT PARAMETER_VALUE " +
            "FROM XY_SERVER_GROUP_PARAMETERS " +
            "WHERE PARAMETER_NAME = 'Bridelin.Classification.Enabled' ";

        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        ResultSet l_rset = l_stmt.executeQuery();

        // With no "Bridelin.Classification.Enabled" row, nothing is done and the statement and
        // result set are left to the caller's cleanup. The value must be exactly "TRUE" in upper
        // case; any other value skips every virtual server.
        if (l_rset.next())
        {
            String l_enabledFlag = l_rset.getString(1);

            //clean up
            l_stmt.close();
            l_rset.close();

            // The global values stay null when their parameter rows are missing;
            // isClassificationEnabled treats null and empty alike.
            String l_globalAdmin = null;
            String l_globalUsers = null;
            String l_localAdmin = null;
            String l_localUsers = null;
            //classification enabled
            if (l_enabledFlag.equals("TRUE"))
            {
                //get classification global admin
                l_sql =
                    "SELECT PARAMETER_VALUE " +
                    "FROM XY_SERVER_GROUP_PARAMETERS " +
                    "WHERE PARAMETER_NAME = 'Bridelin.Classification.AdminGroup' ";
                l_stmt = getGlobalSchemaPreparedStatement(l_sql);
                l_rset = l_stmt.executeQuery();
                if (l_rset.next())
                {
                    l_globalAdmin = l_rset.getString(1);
                }

                //clean up
                l_stmt.close();
                l_rset.close();

                //get classification global users
                l_sql =
                    "SELECT PARAMETER_VALUE " +
                    "FROM XY_SERVER_GROUP_PARAMETERS " +
                    "WHERE PARAMETER_NAME = 'Bridelin.Classification.UsersGroup' ";
                l_stmt = getGlobalSchemaPreparedStatement(l_sql);
                l_rset = l_stmt.executeQuery();
                if (l_rset.next())
                {
                    l_globalUsers = l_rset.getString(1);
                }

                //clean up
                l_stmt.close();
                l_rset.close();

                //get list of virtual servers
                l_sql =
                    "SELECT ID " +
                    "FROM XY_VIRTUAL_SERVERS ";
                // Every virtual server is visited, including those without their own group
                // parameters, because a global group alone is enough to enable classification for
                // all of them.
                l_stmt = getGlobalSchemaPreparedStatement(l_sql);
                l_rset = l_stmt.executeQuery();


                //for each virtual server
                int l_vsID = -1;
                PreparedStatement l_stmt2 = null;
                ResultSet l_rset2 = null;
                while (l_rset.next())
                {
                    //get virtual server id
                    l_vsID = l_rset.getInt(1);
                    // These are reset for each server, so a value found for one server is not
                    // carried over to the next.
                    l_localAdmin = null;
                    l_localUsers = null;

                    //get VS admin
                    l_sql =
                        "SELECT PARAMETER_VALUE " +
                        "FROM XY_VSERVER_PARAMETERS " +
                        "WHERE PARAMETER_NAME = ? " +
                        "AND VIRTUAL_SERVER_ID = ? ";
                    // One statement serves both lookups: after the admin lookup it is rebound with
                    // the users parameter name, and it is closed once per server. The lookups find
                    // rows only if these names equal the ones stored by
                    // stepPopulateVSParameterTable through VirtualServer's constants.
                    l_stmt2 = getGlobalSchemaPreparedStatement(l_sql);
                    getDatabaseInfo().setUTF8String(l_stmt2, 1, CLASSIFICATION_ADMIN_GROUP_PRINCIPALID);
                    l_stmt2.setInt(2, l_vsID);

                    l_rset2 = l_stmt2.executeQuery();
                    if (l_rset2.next())
                    {
                        l_localAdmin = l_rset2.getString(1);
                    }

                    //clean up
                    l_rset2.close();

                    //get VS users
                    getDatabaseInfo().setUTF8String(l_stmt2, 1, CLASSIFICATION_USERS_GROUP_PRINCIPALID);
                    l_stmt2.setInt(2, l_vsID);

                    l_rset2 = l_stmt2.executeQuery();
                    if (l_rset2.next())
                    {
                        l_localUsers = l_rset2.getString(1);
                    }

                    //clean up
                    l_rset2.close();
                    l_stmt2.close();

                    //if classification enabled for this virtual server, do it
                    if (isClassificationEnabled(l_globalAdmin, l_globalUsers, l_localAdmin, l_localUsers))
                    {
                        // Example: if the global admin is "ga" and every users group is blank,
                        // every server is upgraded. Both roles are still created, but only the
                        // administrators role receives a principal.
                        upgradeVirtualServerClassification(l_vsID, l_globalAdmin, l_globalUsers, l_localAdmin, l_localUsers);
                    }
                }

                //clean up
                l_rset.close();
                l_stmt.close();
            }
        }
    }

    /**
     * Rebuilds XY_FILE_SYSTEMS row by row from its renamed copy and adds JDBC_DRIVER_CLASS_NAME,
     * chosen from each row's DATABASE_TYPE. An unrecognized type throws InstallModelException
     * inside the loop, after the inserts for all earlier rows have already run.
     */
    public void stepPopulateDriverClass() throws InstallModelException, SQLException, NoValueException
    {
        PreparedStatement l_selectOldStmt = null;
        PreparedStatement l_insertStmt = null;

        ResultSet l_rset = null;

        String l_selectOldSql =
            "SELECT NAME, FILE_SYSTEM_TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, " +
                   "JDBC_CONNECTION_URL, CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, " +
                   "MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, " +
                   "TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS, " +
                   "DISPLAY_NAME, FILTER_CLASS " +
            "FROM "+getUpgradePrefix()+"XY_FILE_SYSTEMS";

        String l_insertSql =
            "INSERT INTO XY_FILE_SYSTEMS(NAME, FILE_SYSTEM_TYPE, DB_USERNAME, DB_PASSWORD, " +
                "DATABASE_TYPE, JDBC_CONNECTION_URL, CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, " +
                 "MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, " +
                 "TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS, " +
                 "DISPLAY_NAME, FILTER_CLASS, JDBC_DRIVER_CLASS_NAME ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // One insert statement is reused for every row. All seventeen parameters are rebound on
        // each pass, so no value is left over from the previous row.
        l_selectOldStmt = getPreparedStatement(l_selectOldSql);
        l_insertStmt = getPreparedStatement(l_insertSql);

        l_rset = l_selectOldStmt.executeQuery();

        while(l_rset.next())
        {
            String l_name = l_rset.getString(1);
            String l_dbType = l_rset.getString(5);

            l_insertStmt.setString(1,l_name);
            l_insertStmt.setString(2,l_rset.getString(2));
            l_insertStmt.setString(3,l_rset.getString(3));
            l_insertStmt.setString(4,l_rset.getString(4));
            l_insertStmt.setString(5,l_dbType);
            l_insertStmt.setString(6, l_rset.getString(6));
            // getInt returns 0 for SQL NULL, so a NULL numeric column in the old table arrives in
            // the new one as 0, not as NULL.
            l_insertStmt.setInt(7, l_rset.getInt(7));
            l_insertStmt.setInt(8, l_rset.getInt(8));

            l_insertStmt.setInt(9, l_rset.getInt(9));
            l_insertStmt.setInt(10, l_rset.getInt(10));
            l_insertStmt.setInt(11, l_rset.getInt(11));
            l_insertStmt.setInt(12, l_rset.getInt(12));
            l_insertStmt.setInt(13, l_rset.getInt(13));
            l_insertStmt.setInt(14, l_rset.getInt(14));

            //a missing display name falls back to the file system name
            String l_displayName = l_rset.getString(15);
            // Both NULL and the empty string count as missing. A name of only spaces is kept as it
            // is, because only the empty string is checked.
            if (l_displayName == null || l_displayName.equals(""))
            {
                l_displayName = l_name;
            }

            getDatabaseInfo().setUTF8String(l_insertStmt, 15, l_displayName);

            l_insertStmt.setString(16, l_rset.getString(16));

            String l_jdbcDriverClassName;
            // The type names come from InstallerUtil.getDatabaseTypeName by index, so these
            // branches depend on that index-to-name mapping, while "jdbc-odbc" is matched
            // literally. equals is called on l_dbType, so a NULL DATABASE_TYPE throws
            // NullPointerException before any branch is chosen.
            if (l_dbType.equals(InstallerUtil.getDatabaseTypeName(1)))
            {
                l_jdbcDriverClassName = "oracle.jdbc.driver.OracleDriver";
            }
            else if (l_dbType.equals(InstallerUtil.getDatabaseTypeName(0)))
            {
                l_jdbcDriverClassName = "org.postgresql.Driver";
            }
            else if (l_dbType.equals(InstallerUtil.getDatabaseTypeName(2)))
            {
              l_jdbcDriverClassName = "net.sourceforge.jtds.jdbc.Driver";
            }
            else if (l_dbType.equals("jdbc-odbc"))
            {
              l_jdbcDriverClassName = "sun.jdbc.odbc.JdbcOdbcDriver";
            }
            else
            {
                throw new InstallModelException("GlobalSchemaUpgrade:601 Invalid database type '"+l_dbType+"'", (Exception) null);
            }

            // For type index 2, a stored "Bridelin.StorageServer.MssqlDriverName" parameter in the
            // "default" group replaces the built-in driver name. A NULL parameter value keeps the
            // default.
            if (l_dbType.equals(InstallerUtil.getDatabaseTypeName(2))) {
                PreparedStatement l_propSelect = getPreparedStatement(
                    "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS " +
                    "WHERE PARAMETER_NAME = 'Bridelin.StorageServer.MssqlDriverName' AND GROUP_NAME = 'default'");
                ResultSet l_propSelectRset = l_propSelect.executeQuery();
                if (l_propSelectRset.next()) {

                    String l_oldDriver = l_propSelectRset.getString(1);
                    if (l_oldDriver != null) {
                        l_jdbcDriverClassName = l_oldDriver;
                    }
                }
            }

            // This is the last override. When the row is type index 2 and the install model's
            // global schema also reports database type 2, the global schema's own driver class
            // replaces both the built-in default and the stored parameter.
            try
            {
                int l_globalSchemaDBType = getDatabaseInfo().getInstallModel().getGlobalSchema().getDatabaseType();
                if (l_dbType.equals(InstallerUtil.getDatabaseTypeName(2)) &&  l_globalSchemaDBType == 2)
                {
                    l_jdbcDriverClassName = getDatabaseInfo().getInstallModel().getGlobalSchema().getDriverClassName();
                }
            }
            catch(BridelinException l_e)
            {
                // A BridelinException from the install model is rethrown as InstallModelException,
                // with the original kept as its cause.
                throw new InstallModelException("GlobalSchemaUpgradeFrom50To51:863", l_e);
            }

            l_insertStmt.setString(17,  l_jdbcDriverClassName);

            l_insertStmt.executeUpdate();
        }
    }

    //create V500_TEMP_LOOKUPS table to store (existing) principal IDs and assign an Bridelin internal principal ID to each one
    public void stepCreatePrincipalIDTempTable() throws SQLException, NoValueException, InstallModelException
    {
        // The table has two columns only: the old text principal value and the integer assigned to
        // it. The name is written literally and matches getUpgradePrefix() + "TEMP_LOOKUPS", the
        // name registered for this step, only while the prefix is "V500_".
        String l_sql =
            "CREATE TABLE V500_TEMP_LOOKUPS (" +
                "UNIQUE_PRINCIPAL_ID TEXT,                                INTERNAL_PRINCIPAL_ID INTEGER) ";

        getPreparedStatement(l_sql).execute();
    }

    public void stepCreatePrincipalIDTempTableIndex() throws SQLException, NoValueException, InstallModelException
    {
        // The unique index guarantees one row per old principal value, which lets
        // insertIntoTempLookups rely on the table to know which values already have an ID.
        String l_sql =
            "CREATE UNIQUE INDEX V500_TP_LOOKUP_U1 ON V500_TEMP_LOOKUPS (UNIQUE_PRINCIPAL_ID) ";

        getPreparedStatement(l_sql).execute();
    }

    //insert the dummy principals
    public void stepInsertDummyPrincipalIDs() throws SQLException, NoValueException, InstallModelException
    {
        // Each fixed principal is written twice with the same ID, once to XY_PRINCIPAL_LOOKUPS and
        // once to the temp table. The five @PUBLIC names get IDs 1 to 5, and XY_DEFAULT and
        // XY_CREATOR get -10 and -20. The temp copy makes insertIntoTempLookups skip these values,
        // so they keep their fixed IDs instead of drawing from the sequence; the lookup copy lets
        // the migrate steps join them.
        String l_sql =
            "INSERT INTO XY_PRINCIPAL_LOOKUPS (PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) " +
            "VALUES (?, ?)";

        String l_sql2 =
            "INSERT INTO V500_TEMP_LOOKUPS (UNIQUE_PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) " +
            "VALUES (?, ?)";

        PreparedStatement l_stmt = getPreparedStatement(l_sql);
        PreparedStatement l_stmt2 = getPreparedStatement(l_sql2);

        getDatabaseInfo().setUTF8String(l_stmt, 1, "ALL_PRINCIPALS@PUBLIC");
        l_stmt.setInt(2, 1);
        l_stmt.execute();
        getDatabaseInfo().setUTF8String(l_stmt2, 1, "ALL_PRINCIPALS@PUBLIC");
        l_stmt2.setInt(2, 1);
        l_stmt2.execute();

        getDatabaseInfo().setUTF8String(l_stmt, 1, "NOBODY@PUBLIC");
        l_stmt.setInt(2, 2);
        l_stmt.execute();
        getDatabaseInfo().setUTF8String(l_stmt2, 1, "NOBODY@PUBLIC");
        l_stmt2.setInt(2, 2);
        l_stmt2.execute();

        getDatabaseInfo().setUTF8String(l_stmt, 1, "AUTHENTICATED@PUBLIC");
        l_stmt.setInt(2, 3);
        l_stmt.execute();
        getDatabaseInfo().setUTF8String(l_stmt2, 1, "AUTHENTICATED@PUBLIC");
        l_stmt2.setInt(2, 3);
        l_stmt2.execute();

        getDatabaseInfo().setUTF8String(l_stmt, 1, "OWNER@PUBLIC");
        l_stmt.setInt(2, 4);
        l_stmt.execute();
        getDatabaseInfo().setUTF8String(l_stmt2, 1, "OWNER@PUBLIC");
        l_stmt2.setInt(2, 4);
        l_stmt2.execute();

        getDatabaseInfo().setUTF8String(l_stmt, 1, "NO_USER@PUBLIC");
        l_stmt.setInt(2, 5);
        l_stmt.execute();
        getDatabaseInfo().setUTF8String(l_stmt2, 1, "NO_USER@PUBLIC");
        l_stmt2.setInt(2, 5);
        l_stmt2.execute();


        // The two negative IDs lie outside both the generated range, which starts at 1001, and the
        // > 10 copy filter of stepPopulateTablePrincipalIDs.
        getDatabaseInfo().setUTF8String(l_stmt, 1, "XY_DEFAULT");
        l_stmt.setInt(2, -10);
        l_stmt.execute();
        getDatabaseInfo().setUTF8String(l_stmt2, 1, "XY_DEFAULT");
        l_stmt2.setInt(2, -10);
        l_stmt2.execute();

        getDatabaseInfo().setUTF8String(l_stmt, 1, "XY_CREATOR");
        l_stmt.setInt(2, -20);
        l_stmt.execute();
        getDatabaseInfo().setUTF8String(l_stmt2, 1, "XY_CREATOR");
        l_stmt2.setInt(2, -20);
        l_stmt2.execute();

    }


    //create a db sequence
    public void stepCreateDBSequence() throws SQLException, NoValueException, InstallModelException
    {
        String l_sql =
            "create sequence V500_XYPRINCIPALSEQ; ";

        getPreparedStatement(l_sql).execute();

        // setval to 1000 makes the first nextval return 1001. Every generated internal ID
        // therefore sits above the fixed IDs 1 to 5, -10 and -20, and passes the > 10 filter used
        // later.
        l_sql =
            "select setval('V500_XYPRINCIPALSEQ', 1000); ";

        getPreparedStatement(l_sql).execute();
    }

    //delete the dummy principals (internal ids below 6) from the lookup table
    public void stepDeleteDummyPrincipalIds() throws SQLException, NoValueException, InstallModelException
    {
        // Runs after every migrate step has joined against these rows. The < 6 condition removes
        // IDs 1 to 5 and also -10 and -20, so only sequence-generated IDs remain for
        // stepUpdateXySequncesWithNextVal to take the maximum of.
        String l_sql =
            "DELETE FROM XY_PRINCIPAL_LOOKUPS WHERE INTERNAL_PRINCIPAL_ID < 6";

        getPreparedStatement(l_sql).execute();
    }

    /**
     * Registers every distinct principal value from the three principal columns of the renamed
     * table. A value already registered by an earlier call, or by another table's step, is
     * skipped, so call order only decides which new values receive the lower IDs.
     */
    public void stepPopulateIDG_ADDRESS_BOOK_ENTRIES() throws SQLException, NoValueException, InstallModelException
    {
        // All sources are V500_ copies, which exist only after the rename step earlier in sub-step
        // 16.
        insertIntoTempLookups("PRINCIPAL_ID", getUpgradePrefix()+"IDG_ADDRESS_BOOK_ENTRIES");
        insertIntoTempLookups("ENTRY_PRINCIPAL_ID", getUpgradePrefix()+"IDG_ADDRESS_BOOK_ENTRIES");
        insertIntoTempLookups("CREATED_BY", getUpgradePrefix()+"IDG_ADDRESS_BOOK_ENTRIES");
    }

    public void stepPopulateIDG_GLOBAL_GROUPS() throws SQLException, NoValueException, InstallModelException
    {
        insertIntoTempLookups("PRINCIPAL_ID", getUpgradePrefix()+"IDG_GLOBAL_GROUPS");
        insertIntoTempLookups("CREATED_BY", getUpgradePrefix()+"IDG_GLOBAL_GROUPS");
    }

    public void stepPopulateIDG_GROUP_MEMBERS() throws SQLException, NoValueException, InstallModelException
    {
        // Group members contribute both sides of the membership plus the creator, so every
        // principal that stepMigrateIDG_GROUP_MEMBERS joins on has an entry.
        insertIntoTempLookups("GROUP_PRINCIPAL_ID", getUpgradePrefix()+"IDG_GROUP_MEMBERS");
        insertIntoTempLookups("MEMBER_PRINCIPAL_ID", getUpgradePrefix()+"IDG_GROUP_MEMBERS");
        insertIntoTempLookups("CREATED_BY", getUpgradePrefix()+"IDG_GROUP_MEMBERS");
    }

    public void stepPopulateIDG_SESSIONS() throws SQLException, NoValueException, InstallModelException
    {
        insertIntoTempLookups("PRINCIPAL_ID", getUpgradePrefix()+"IDG_SESSIONS");
    }

    /**
     * Three columns are registered because the migrate step maps CREATED_BY and PRINCIPAL_ID.
     * LAST_UPDATED_BY is not part of that INSERT, but its values still receive IDs here.
     */
    public void stepPopulateIDG_USERS() throws SQLException, NoValueException, InstallModelException
    {
        insertIntoTempLookups("PRINCIPAL_ID", getUpgradePrefix()+"IDG_USERS");
        insertIntoTempLookups("CREATED_BY", getUpgradePrefix()+"IDG_USERS");
        insertIntoTempLookups("LAST_UPDATED_BY", getUpgradePrefix()+"IDG_USERS");
    }

    public void stepPopulateXY_ACL_CFG() throws SQLException, NoValueException, InstallModelException
    {
        insertIntoTempLookups("PRINCIPAL_ID", getUpgradePrefix()+"XY_ACL_CFG");
    }

    public void stepPopulateXY_NOTIFICATIONS() throws SQLException, NoValueException, InstallModelException
    {
        insertIntoTempLookups("SUBSCRIBER_PRINCIPAL_ID", getUpgradePrefix()+"XY_NOTIFICATIONS");
    }

    public void stepPopulateXY_PRIVATE_GROUPS() throws SQLException, NoValueException, InstallModelException
    {
        insertIntoTempLookups("GROUP_PRINCIPAL_ID", getUpgradePrefix()+"XY_PRIVATE_GROUPS");
        // Both the group and its owner are principals, and stepMigrateXY_PRIVATE_GROUPS maps both
        // of them through inner joins.
        insertIntoTempLookups("OWNER_PRINCIPAL_ID", getUpgradePrefix()+"XY_PRIVATE_GROUPS");
    }

    /**
     * OWNER_ID is the only column stepMigrateXY_RETENTION_SCHEDULES maps, and it maps it with NULL
     * allowed.
     */
    public void stepPopulateXY_RETENTION_SCHEDULES() throws SQLException, NoValueException, InstallModelException
    {
        insertIntoTempLookups("OWNER_ID", getUpgradePrefix()+"XY_RETENTION_SCHEDULES");
    }

    public void stepPopulateXY_ROLE_PRINCIPALS() throws SQLException, NoValueException, InstallModelException
    {
        // Role principals are registered so stepMigrateXY_ROLE_PRINCIPALS can turn each stored
        // principal into its internal ID.
        insertIntoTempLookups("PRINCIPAL_ID", getUpgradePrefix()+"XY_ROLE_PRINCIPALS");
    }

    public void stepPopulateXY_ROOT_DIRECTORIES() throws SQLException, NoValueException, InstallModelException
    {
        insertIntoTempLookups("CREATED_BY", getUpgradePrefix()+"XY_ROOT_DIRECTORIES");
        insertIntoTempLookups("LAST_UPDATED_BY", getUpgradePrefix()+"XY_ROOT_DIRECTORIES");
    }

    public void stepPopulateXY_TEMPLATE_ACES() throws SQLException, NoValueException, InstallModelException
    {
        insertIntoTempLookups("PRINCIPAL_ID", getUpgradePrefix()+"XY_TEMPLATE_ACES");
    }

    public void stepPopulateXY_DIR_CFG() throws SQLException, NoValueException, InstallModelException
    {
        insertIntoTempLookups("OWNER", getUpgradePrefix()+"XY_DIR_CFG");
    }


    //finally, insert the rows in table V500_TEMP_LOOKUPS with internal ids above 10 into table XY_PRINCIPAL_LOOKUPS
    public void stepPopulateTablePrincipalIDs() throws SQLException, NoValueException, InstallModelException
    {
        // The > 10 filter leaves out the fixed IDs 1 to 5, -10 and -20, which
        // stepInsertDummyPrincipalIDs already put into XY_PRINCIPAL_LOOKUPS; generated IDs start
        // at 1001 and pass. It runs after every populate step of sub-step 16, so the values
        // collected from all tables are copied in one statement.
        String l_sql =
            "INSERT INTO XY_PRINCIPAL_LOOKUPS (PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) " +
            "SELECT UNIQUE_PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID " +
            "FROM V500_TEMP_LOOKUPS VTL " +
            "WHERE INTERNAL_PRINCIPAL_ID > 10";

        getPreparedStatement(l_sql).execute();
    }

    /**
     * Each of the three principal columns adds an inner join to XY_PRINCIPAL_LOOKUPS through
     * getPrincipalIDSql, so a source row is copied only if all three values have lookup rows;
     * checkMigrationCount then throws if any row was dropped. For example, with 40 old rows, one
     * of which has a CREATED_BY missing from the lookups, 39 rows are inserted and the check
     * reports (39, 40).
     */
    public void stepMigrateIDG_ADDRESS_BOOK_ENTRIES() throws InstallModelException, NoValueException, SQLException
    {
        // l_from and l_where are filled by the getPrincipalIDSql calls made while the SELECT list
        // is being concatenated. Java evaluates the concatenation left to right, so toString() on
        // both buffers runs only after every call has appended its part.
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        String l_sql =
            "INSERT INTO IDG_ADDRESS_BOOK_ENTRIES (PRINCIPAL_ID,  ENTRY_PRINCIPAL_ID, ENTRY_TYPE, CREATED_BY, CREATION_DATE) " +
            " SELECT " +
            getPrincipalIDSql("PRINCIPAL_ID", getUpgradePrefix()+"IDG_ADDRESS_BOOK_ENTRIES", l_from, l_where, false) + " , " +
            getPrincipalIDSql("ENTRY_PRINCIPAL_ID", getUpgradePrefix()+"IDG_ADDRESS_BOOK_ENTRIES", l_from, l_where, false) + " , " +
            " ENTRY_TYPE, " +
            getPrincipalIDSql("CREATED_BY", getUpgradePrefix()+"IDG_ADDRESS_BOOK_ENTRIES", l_from, l_where, false) + " , " +
            "CREATION_DATE " +
            "FROM V500_IDG_ADDRESS_BOOK_ENTRIES " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("IDG_ADDRESS_BOOK_ENTRIES", "V500_IDG_ADDRESS_BOOK_ENTRIES");
    }

    /**
     * Same pattern with two principal columns. GROUP_NAME, VIRTUAL_SERVER and DESCRIPTION are
     * copied as they are.
     */
    public void stepMigrateIDG_GLOBAL_GROUPS() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        // Starting WHERE with an always-true condition lets every appended join condition begin
        // with AND.
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        String l_sql =
            "INSERT INTO IDG_GLOBAL_GROUPS (PRINCIPAL_ID,  GROUP_NAME, VIRTUAL_SERVER, DESCRIPTION, CREATED_BY, CREATION_DATE) " +
            " SELECT " +
            getPrincipalIDSql("PRINCIPAL_ID", getUpgradePrefix()+"IDG_GLOBAL_GROUPS", l_from, l_where, false) + " , " +
            "GROUP_NAME, VIRTUAL_SERVER, DESCRIPTION, " +
            getPrincipalIDSql("CREATED_BY", getUpgradePrefix()+"IDG_GLOBAL_GROUPS", l_from, l_where, false) + " , " +
            "CREATION_DATE " +
            "FROM V500_IDG_GLOBAL_GROUPS " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("IDG_GLOBAL_GROUPS", "V500_IDG_GLOBAL_GROUPS");
    }

    public void stepMigrateIDG_GROUP_MEMBERS() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        // All three columns use inner joins, so a membership row whose group, member or creator
        // has no lookup row is not copied, and the count check then fails.
        String l_sql =
            "INSERT INTO IDG_GROUP_MEMBERS (GROUP_PRINCIPAL_ID,  MEMBER_PRINCIPAL_ID, CREATED_BY, CREATION_DATE) " +
            " SELECT " +
            getPrincipalIDSql("GROUP_PRINCIPAL_ID", getUpgradePrefix()+"IDG_GROUP_MEMBERS", l_from, l_where, false) + " , " +
            getPrincipalIDSql("MEMBER_PRINCIPAL_ID", getUpgradePrefix()+"IDG_GROUP_MEMBERS", l_from, l_where, false) + " , " +
            getPrincipalIDSql("CREATED_BY", getUpgradePrefix()+"IDG_GROUP_MEMBERS", l_from, l_where, false) + " , " +
            "CREATION_DATE " +
            "FROM V500_IDG_GROUP_MEMBERS " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("IDG_GROUP_MEMBERS", "V500_IDG_GROUP_MEMBERS");
    }

    /**
     * SESSION_ID and the other session columns are copied unchanged; only PRINCIPAL_ID is
     * remapped.
     */
    public void stepMigrateIDG_SESSIONS() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        String l_sql =
            "INSERT INTO IDG_SESSIONS (SESSION_ID,  PRINCIPAL_ID, LOGIN_DATE, KEY_VALUE, EXPIRATION_DATE, GROUP_DIGEST, TIMEOUT_DATE) " +
            " SELECT " +
            "SESSION_ID, " +
            getPrincipalIDSql("PRINCIPAL_ID", getUpgradePrefix()+"IDG_SESSIONS", l_from, l_where, false) + " , " +
            "LOGIN_DATE, KEY_VALUE, EXPIRATION_DATE, GROUP_DIGEST, TIMEOUT_DATE " +
            "FROM V500_IDG_SESSIONS " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("IDG_SESSIONS", "V500_IDG_SESSIONS");
    }

    /**
     * CREATED_BY is mapped with NULL allowed, so users without a creator are kept with a NULL
     * CREATED_BY. Its call comes first so that the LEFT OUTER JOIN lands directly after FROM
     * V500_IDG_USERS, where its ON clause can see that table, and before the comma join added for
     * PRINCIPAL_ID.
     */
    public void stepMigrateIDG_USERS() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        String l_sql =
            "INSERT INTO IDG_USERS (CREATED_BY, PRINCIPAL_ID, USERNAME, USER_SERVER, CREATION_DATE, LAST_UPDATE_DATE, " +
            "USER_AUTHENTICATION_TYPE, USER_AUTHENTICATOR, DISPLAY_NAME, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER, " +
            "DATE_TIME_FORMAT_MASK, TIMEZONE_ID, LANGUAGE_CODE, EMAIL, TOKEN) " +
            " SELECT " +
            getPrincipalIDSql("CREATED_BY", getUpgradePrefix()+"IDG_USERS", l_from, l_where, true) + ", " +
            getPrincipalIDSql("PRINCIPAL_ID", getUpgradePrefix()+"IDG_USERS", l_from, l_where, false) + " , " +
            "USERNAME, USER_SERVER, CREATION_DATE, LAST_UPDATE_DATE " +
            " , " +
            "USER_AUTHENTICATION_TYPE, USER_AUTHENTICATOR, DISPLAY_NAME, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER, " +
            "DATE_TIME_FORMAT_MASK, TIMEZONE_ID, LANGUAGE_CODE, EMAIL, TOKEN " +
            "FROM V500_IDG_USERS " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("IDG_USERS", "V500_IDG_USERS");
    }

    public void stepMigrateXY_ACL_CFG() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        // Only PRINCIPAL_ID is remapped; DIR_CFG_ID and all permission and inheritance flags are
        // copied unchanged.
        String l_sql =
            "INSERT INTO XY_ACL_CFG (PRINCIPAL_ID,  DIR_CFG_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
            "CHILD_INHERIT_READ, CHILD_INHERIT_WRITE, CHILD_INHERIT_DELETE, CHILD_INHERIT_PERMISSION) " +
            " SELECT " +
            getPrincipalIDSql("PRINCIPAL_ID", getUpgradePrefix()+"XY_ACL_CFG", l_from, l_where, false) + " , " +
            "DIR_CFG_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ, " +
            "CHILD_INHERIT_WRITE, CHILD_INHERIT_DELETE, CHILD_INHERIT_PERMISSION " +
            "FROM V500_XY_ACL_CFG " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("XY_ACL_CFG", "V500_XY_ACL_CFG");
    }

    /**
     * There are no principal columns here, so l_from stays empty and l_where holds only "where 1=1
     * "; the step is a plain copy followed by the count check.
     */
    public void stepMigrateXY_LANGUAGES() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        String l_sql =
            "INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, CREATION_DATE) " +
            " SELECT LANGUAGE_CODE, CREATION_DATE " +
            "FROM V500_XY_LANGUAGES " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("XY_LANGUAGES", "V500_XY_LANGUAGES");
    }

    public void stepMigrateXY_NOTIFICATIONS() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        // SUBSCRIBER_PRINCIPAL_ID is the only remapped column. The display names and delivery
        // fields are copied as stored, so the join on that column alone decides whether a
        // notification is copied.
        String l_sql =
            "INSERT INTO XY_NOTIFICATIONS (NOTIFICATION_ID, EVENT_DATE, SUBSCRIBER_PRINCIPAL_ID, SUBSCRIBER_DISPLAY_NAME, " +
            "SUBSCRIBER_LANGUAGE_CODE, VIRTUAL_SERVER, FULL_PATH, EVENT_TYPE, DELIVERY_TYPE, DELIVERY_URL, " +
            "AGGREGATION_TYPE, STATE, FAILURES, USER_DISPLAY_NAME, DETAILS_ARG0, DETAILS_ARG1, DETAILS_ARG2, " +
            "DETAILS_ARG3, PREVIOUS_ATTEMPT, NOTIFICATION_DATE, BEING_HELD_BY) " +
            " SELECT " +
            "NOTIFICATION_ID, EVENT_DATE, " +
            getPrincipalIDSql("SUBSCRIBER_PRINCIPAL_ID", getUpgradePrefix()+"XY_NOTIFICATIONS", l_from, l_where, false) +
            ", SUBSCRIBER_DISPLAY_NAME, SUBSCRIBER_LANGUAGE_CODE, VIRTUAL_SERVER, FULL_PATH, EVENT_TYPE, " +
            "DELIVERY_TYPE, DELIVERY_URL, AGGREGATION_TYPE, STATE, FAILURES, USER_DISPLAY_NAME, " +
            "DETAILS_ARG0, DETAILS_ARG1, DETAILS_ARG2, DETAILS_ARG3, PREVIOUS_ATTEMPT, NOTIFICATION_DATE, " +
            "BEING_HELD_BY " +
            "FROM V500_XY_NOTIFICATIONS " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("XY_NOTIFICATIONS", "V500_XY_NOTIFICATIONS");
    }


    /**
     * The DISPLAY_NAME values copied here were made unique per owner by
     * stepRemovePrivateGroupConflicts in sub-step 13, before the indexes of the new table were
     * created in sub-step 16.
     */
    public void stepMigrateXY_PRIVATE_GROUPS() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        // Group and owner are both inner-joined, so a private group whose group or owner principal
        // is missing from the lookups is not copied.
        String l_sql =
            "INSERT INTO XY_PRIVATE_GROUPS (SHORT_ID, GROUP_PRINCIPAL_ID, DISPLAY_NAME, OWNER_PRINCIPAL_ID, " +
            "CREATION_DATE, GROUP_PASSWORD, GROUP_KEY, EXPIRATION_DATE) " +
            " SELECT " +
            "SHORT_ID, " +
            getPrincipalIDSql("GROUP_PRINCIPAL_ID", getUpgradePrefix()+"XY_PRIVATE_GROUPS", l_from, l_where, false) + ", " +
            "DISPLAY_NAME, " +
            getPrincipalIDSql("OWNER_PRINCIPAL_ID", getUpgradePrefix()+"XY_PRIVATE_GROUPS", l_from, l_where, false) + ", " +
            "CREATION_DATE, GROUP_PASSWORD, GROUP_KEY, EXPIRATION_DATE " +
            "FROM V500_XY_PRIVATE_GROUPS " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("XY_PRIVATE_GROUPS", "V500_XY_PRIVATE_GROUPS");
    }



    /**
     * The FROM clause uses the alias VYRS, so getPrincipalIDSql receives the alias as its table
     * name and every other column is qualified with it. OWNER_ID is mapped with NULL allowed, so
     * schedules without an owner are still copied, with a NULL OWNER_ID.
     */
    public void stepMigrateXY_RETENTION_SCHEDULES() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        String l_sql =
            "INSERT INTO XY_RETENTION_SCHEDULES (RETENTION_ID, RETENTION_NAME, VIRTUAL_SERVER, DESCRIPTION, " +
            "EXPIRATION_DAYS, EXPIRATION_MONTHS, EXPIRATION_YEARS, ACL_TEMPLATE_ID, OWNER_ID, PERMANENT_FLAG) " +
            " SELECT " +
            "VYRS.RETENTION_ID, VYRS.RETENTION_NAME, VYRS.VIRTUAL_SERVER, VYRS.DESCRIPTION, " +
            "VYRS.EXPIRATION_DAYS, VYRS.EXPIRATION_MONTHS, VYRS.EXPIRATION_YEARS, VYRS.ACL_TEMPLATE_ID, " +
            getPrincipalIDSql("OWNER_ID", "VYRS", l_from, l_where, true) + ", " +
            "VYRS.PERMANENT_FLAG " +
            "FROM V500_XY_RETENTION_SCHEDULES VYRS " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("XY_RETENTION_SCHEDULES", "V500_XY_RETENTION_SCHEDULES");
    }

    public void stepMigrateXY_ROLE_PRINCIPALS() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        // Only the principal is remapped; ROLE_ID values are kept, so role assignments continue to
        // point at the same XY_ROLES rows.
        String l_sql =
            "INSERT INTO XY_ROLE_PRINCIPALS (PRINCIPAL_ID, ROLE_ID) " +
            " SELECT " +
            getPrincipalIDSql("PRINCIPAL_ID", getUpgradePrefix()+"XY_ROLE_PRINCIPALS", l_from, l_where, false) + ", " +
            "ROLE_ID " +
            "FROM V500_XY_ROLE_PRINCIPALS " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("XY_ROLE_PRINCIPALS", "V500_XY_ROLE_PRINCIPALS");
    }

    public void stepMigrateXY_ROOT_DIRECTORIES() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        // Both audit columns are inner-joined, so a root directory whose creator or last updater
        // is missing from the lookups is not copied.
        String l_sql =
            "INSERT INTO XY_ROOT_DIRECTORIES (ROOT_DIRECTORY_NAME, ROOT_DIRECTORY_VIRTUAL_SERVER, CREATED_BY, " +
            "CREATION_DATE, LAST_UPDATED_BY, LAST_UPDATE_DATE, FILE_LOCATION) " +
            " SELECT " +
            "ROOT_DIRECTORY_NAME, ROOT_DIRECTORY_VIRTUAL_SERVER, " +
            getPrincipalIDSql("CREATED_BY", getUpgradePrefix()+"XY_ROOT_DIRECTORIES", l_from, l_where, false) + ", " +
            "CREATION_DATE, " +
            getPrincipalIDSql("LAST_UPDATED_BY", getUpgradePrefix()+"XY_ROOT_DIRECTORIES", l_from, l_where, false) + ", " +
            "LAST_UPDATE_DATE, FILE_LOCATION " +
            "FROM V500_XY_ROOT_DIRECTORIES " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("XY_ROOT_DIRECTORIES", "V500_XY_ROOT_DIRECTORIES");
    }

    public void stepMigrateXY_TEMPLATE_ACES() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        // Template entries keep their TEMPLATE_ID and flags; only the grantee principal is
        // remapped.
        String l_sql =
            "INSERT INTO XY_TEMPLATE_ACES (PRINCIPAL_ID, TEMPLATE_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG) " +
            " SELECT " +
            " " + getPrincipalIDSql("PRINCIPAL_ID", getUpgradePrefix()+"XY_TEMPLATE_ACES", l_from, l_where, false) + ", " +
            "TEMPLATE_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG " +
            "FROM V500_XY_TEMPLATE_ACES " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("XY_TEMPLATE_ACES", "V500_XY_TEMPLATE_ACES");
    }

    /**
     * A plain copy like XY_LANGUAGES: no column is remapped, so the step list has no populate step
     * for this table.
     */
    public void stepMigrateXY_TIMEZONES() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        String l_sql =
            "INSERT INTO XY_TIMEZONES (TIMEZONE_ID, CREATION_DATE, JAVA_BUILT_IN, JAVA_VERSION, RAW_OFFSET, USES_DST, " +
            "START_MONTH, START_DAY, START_DAY_WEEK, START_TIME, END_MONTH, END_DAY, END_DAY_WEEK, END_TIME) " +
            " SELECT " +
            " TIMEZONE_ID, CREATION_DATE, JAVA_BUILT_IN, JAVA_VERSION, RAW_OFFSET, USES_DST, " +
            "START_MONTH, START_DAY, START_DAY_WEEK, START_TIME, END_MONTH, END_DAY, END_DAY_WEEK, END_TIME " +
            "FROM V500_XY_TIMEZONES " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("XY_TIMEZONES", "V500_XY_TIMEZONES");
    }

    public void stepMigrateXY_DIR_CFG() throws InstallModelException, NoValueException, SQLException
    {
        StringBuffer l_from = new StringBuffer("");
        StringBuffer l_where = new StringBuffer("where 1=1 ");

        // OWNER is remapped with an inner join, so a directory configuration without a registered
        // owner value is not copied.
        String l_sql =
            "INSERT INTO XY_DIR_CFG (DIR_CFG_ID, NAME, ROOT_FLAG, PARENT_DIR_ID, TRASH_PATH, QUOTA, BANDWIDTH_QUOTA, " +
            "OWNER, DEFAULT_VERSIONING, FORCED_VERSIONING, DEFAULT_LOGGING, FORCED_LOGGING, QUOTA_LOCKED, TEMPLATE_NAME) " +
            " SELECT " +
            "DIR_CFG_ID, NAME, ROOT_FLAG, PARENT_DIR_ID, TRASH_PATH, QUOTA, BANDWIDTH_QUOTA, " +
            getPrincipalIDSql("OWNER", getUpgradePrefix()+"XY_DIR_CFG", l_from, l_where, false) +
            ", DEFAULT_VERSIONING, FORCED_VERSIONING, DEFAULT_LOGGING, FORCED_LOGGING, QUOTA_LOCKED, " +
            "TEMPLATE_NAME " +
            "FROM V500_XY_DIR_CFG " +
            l_from.toString() +
            l_where.toString();

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("XY_DIR_CFG", "V500_XY_DIR_CFG");
    }

    //XY_SEQUENCES

    //update xy_sequence row value for xy_principal_lookups
    //set next value = max internal principal id, or 1001 if there is none
    public void stepUpdateXySequncesWithNextVal() throws InstallModelException, NoValueException, SQLException
    {
        // Example: if generated IDs 1001 to 1450 remain after the fixed IDs are deleted,
        // NEXT_VALUE becomes 1450.
        String l_sql =
            "UPDATE XY_SEQUENCES" +
            " SET NEXT_VALUE = " +
                "(SELECT COALESCE(MAX(INTERNAL_PRINCIPAL_ID), 1001) " +
                 "FROM XY_PRINCIPAL_LOOKUPS) " +
            "WHERE SEQUENCE_NAME = 'xy_principal_lookups'";

        getPreparedStatement(l_sql).execute();
    }


    //XY_SERVER_GROUP_PARAMETERS
    public void stepInsertSearchGlobalParameters()
        throws SQLException, InstallModelException,NoValueException
    {
        //insert parameters for XY_SERVER_GROUP_PARAMETERS
        String l_sql =
            "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) values (?,?, ?) ";

        // One statement inserts six rows for group "default", with all three parameters rebound
        // before each execute. IndexLocation is stored as an empty string, and the numeric
        // settings are stored as text.
        PreparedStatement l_stmt = getPreparedStatement(l_sql);

        //index location parameter
        l_stmt.setString(1, "default");
        // Parameter names are bound with setString here, whereas other steps use setUTF8String for
        // names.
        l_stmt.setString(2, "Bridelin.Search.IndexLocation");
        l_stmt.setString(3, "");
        l_stmt.execute();

        //text indexing enabled parameter
        l_stmt.setString(1, "default");
        l_stmt.setString(2, "Bridelin.Search.EventBasedIndexingEnabled");
        l_stmt.setString(3, "TRUE");
        l_stmt.execute();

        //index lock release interval parameter
        l_stmt.setString(1, "default");
        l_stmt.setString(2, "Bridelin.Search.IndexLockReleaseInterval");
        l_stmt.setString(3, "100");
        l_stmt.execute();

        //max file size to index parameter
        l_stmt.setString(1, "default");
        l_stmt.setString(2, "Bridelin.Search.MaxFileSizeToIndex");
        l_stmt.setString(3, "10000000");
        l_stmt.execute();

        //lucene analyzer parameter
        l_stmt.setString(1, "default");
        l_stmt.setString(2, "Bridelin.Search.LuceneAnalyzer");
        l_stmt.setString(3, "org.apache.lucene.analysis.standard.StandardAnalyzer");
        l_stmt.execute();

        l_stmt.setString(1, "default");
        l_stmt.setString(2, "Bridelin.Search.ExtensionsNotToIndex");
        l_stmt.setString(3, "exe,dll,zip,jpg,gif,tif,tiff,dmp");
        l_stmt.execute();
    }

    /**
     * Reserves two IDs at once: it reads NEXT_VALUE as N, writes N + 2 back, then inserts the HTML
     * factory as N and the text factory as N + 1. For example, NEXT_VALUE 1 gives factories 1 and
     * 2 and leaves NEXT_VALUE at 3. It relies on the sequence row added by AddSequenceUpgradeStep
     * earlier in sub-step 27.
     */
    public void stepInsertContentParserFactories()
        throws SQLException, InstallModelException, NoValueException
    {
        //get next value for parser factory ID
        String l_sequence =
            "SELECT NEXT_VALUE " +
            "FROM XY_SEQUENCES " +
            "WHERE SEQUENCE_NAME = ? ";

        PreparedStatement l_stmt2 = getPreparedStatement(l_sequence);
        l_stmt2.setString(1, "xy_search_parser_factories");
        ResultSet l_rset2 = l_stmt2.executeQuery();

        //get parser factory ID
        l_rset2.next();
        int l_parser_factory_id = l_rset2.getInt(1);

        //update sequence value
        String l_sql_update_sequence =
            "UPDATE XY_SEQUENCES SET NEXT_VALUE =? WHERE SEQUENCE_NAME = ? ";

        PreparedStatement l_stmt_sequence =
            getPreparedStatement(l_sql_update_sequence);
        // The + 2 matches the two inserts below; adding another factory requires raising it by
        // one.
        l_stmt_sequence.setInt(1, l_parser_factory_id + 2);
        l_stmt_sequence.setString(2,
                                  "xy_search_parser_factories");
        l_stmt_sequence.execute();

        //insert parser factories
        String l_sql_insert =
            "INSERT INTO XY_SEARCH_PARSER_FACTORIES  (PARSER_FACTORY_ID, PARSER_FACTORY_NAME, " +
            "PARSER_FACTORY_CLASS, FILE_EXTENSIONS, MIME_TYPES) values (?,?, ?, ?, ?) ";

        // One statement serves both factories, with every column rebound before each execute.
        PreparedStatement l_stmt = getPreparedStatement(l_sql_insert);

        //insert html parser factory
        l_stmt.setInt(1, l_parser_factory_id);
        l_stmt.setString(2, "HTML Parser Factory");
        l_stmt.setString(3, "com.bridelin.storageServer.search.content.parsers.HTMLContentParserFactory");
        l_stmt.setString(4, "htm,html");
        l_stmt.setString(5, "text/html");
        l_stmt.execute();

        l_parser_factory_id++;

        //insert text parser factory
        l_stmt.setInt(1, l_parser_factory_id);
        l_stmt.setString(2, "Text Parser Factory");
        l_stmt.setString(3, "com.bridelin.storageServer.search.content.parsers.TextContentParserFactory");
        l_stmt.setString(4, "txt,text,asc");
        l_stmt.setString(5, "text/plain");
        l_stmt.execute();

        l_parser_factory_id++;
    }

    /**
     * Copies every file property into the new generic XY_PROPERTIES table with PROPERTY_OWNER_TYPE
     * 0 and FILE_ID as the owner ID, in batches keyed on FILE_ID. The count check holds only
     * because XY_PROPERTIES was just created in sub-step 23 and receives nothing but this copy.
     */
    public void stepPopulateXY_PROPERTIES()
        throws SQLException, InstallModelException, NoValueException
    {
        String l_update =
        "INSERT INTO XY_PROPERTIES " +
        "(PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, "+
        "SHORT_STRING_VALUE, NUMBER_VALUE, DATE_VALUE, STRING_VALUE, VALUE_LANG, SHORT_STRING_DISPLAY) "+
        "SELECT 0, FILE_ID,  VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, "+
        "SHORT_STRING_VALUE, NUMBER_VALUE, DATE_VALUE, STRING_VALUE, VALUE_LANG, SHORT_STRING_DISPLAY "+
        "FROM XY_FILE_PROPERTIES WHERE 1=1";

        // The source table object and key column passed to batchUpdate are XY_FILE_PROPERTIES and
        // its FILE_ID, the table the SELECT reads, not the target.
        batchUpdate(l_update, XY_FILE_PROPERTIES.getInstance(),getRestartTableName(),"D5.1.23_5", MOVE_SIZE, XY_FILE_PROPERTIES.FILE_ID);
        checkMigrationCount("XY_PROPERTIES", "XY_FILE_PROPERTIES");
    }

    /**
     * The same copy for the indexed property slots (five each of string, long, timestamp and
     * display), again with owner type 0 and FILE_ID as owner.
     */
    public void stepPopulateXY_INDEXED_PROPERTIES()
        throws SQLException, InstallModelException, NoValueException
    {

        String l_update =
        "INSERT INTO XY_INDEXED_PROPERTIES " +
        "(PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, STRING1, STRING2, STRING3, STRING4, STRING5, LONG1, LONG2, LONG3, LONG4, "+
        "LONG5, TIMESTAMP1, TIMESTAMP2, TIMESTAMP3, TIMESTAMP4, TIMESTAMP5, DISPLAY1, DISPLAY2, DISPLAY3, DISPLAY4, DISPLAY5) " +
        "SELECT 0, FILE_ID,  VERSION_NUMBER, STRING1, STRING2, STRING3, STRING4, STRING5, LONG1, LONG2, LONG3, LONG4, "+
        "LONG5, TIMESTAMP1, TIMESTAMP2, TIMESTAMP3, TIMESTAMP4, TIMESTAMP5, DISPLAY1, DISPLAY2, DISPLAY3, DISPLAY4, DISPLAY5 "+
        "FROM XY_FILE_INDEXED_PROPS WHERE 1=1 ";

        // Batches are keyed on FILE_ID of XY_FILE_INDEXED_PROPS, and the count check afterward
        // compares whole-table totals.
        batchUpdate(l_update, XY_FILE_INDEXED_PROPS.getInstance(),getRestartTableName(),"G5.1.23_8", MOVE_SIZE, XY_FILE_INDEXED_PROPS.FILE_ID);
        checkMigrationCount("XY_INDEXED_PROPERTIES", "XY_FILE_INDEXED_PROPS");
    }

    /**
     * The source is the V500_ copy made by the rename in sub-step 23, because the new
     * XY_PROPERTY_NAMESPACES reuses the name. FILE_ID becomes PROPERTY_OWNER_ID with owner type 0.
     */
    public void stepPopulateXY_PROPERTY_NAMESPACES() throws InstallModelException, NoValueException, SQLException
    {
        String l_sql =
            "INSERT INTO XY_PROPERTY_NAMESPACES " +
            "(PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, PROPERTY_DEFINITION_ID, NAMESPACE_ID) "+
            "SELECT 0, FILE_ID,  PROPERTY_DEFINITION_ID, NAMESPACE_ID " +
            "FROM V500_XY_PROPERTY_NAMESPACES ";

        getPreparedStatement(l_sql).execute();
        checkMigrationCount("XY_PROPERTY_NAMESPACES","V500_XY_PROPERTY_NAMESPACES");
    }

    /**
     * Sets the creation-date validator class on every XY_DATE_FILED definition whose namespace
     * name matches the document-class LIKE pattern. The trailing % matches any namespace under
     * that prefix.
     */
    public void stepUpdateXY_PROPERTY_DEFINITIONS() throws SQLException, InstallModelException, NoValueException
    {
        String l_sql =
            "UPDATE XY_PROPERTY_DEFINITIONS " +
            "SET VALIDATOR_CLASS =  'com.bridelin.storageServer.api.recordsManagement.records5015.CreationDatePropertyDefinitionValidator' " +
            " WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN  ( SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )";


        PreparedStatement l_stmt = getPreparedStatement(l_sql);

        // The property name and the pattern are bound, while the validator class is part of the
        // SQL text.
        getDatabaseInfo().setUTF8String(l_stmt, 1,"XY_DATE_FILED");
        getDatabaseInfo().setUTF8String(l_stmt, 2,"http://www.bridelin.com/documentClasses/%");

        l_stmt.execute();

        l_stmt.close();
    }

    /**
     * Adds 19 definitions, 4 in namespace -1 and 15 in namespace -4, each through
     * insertNewPropertyDefinition, which takes one sequence value per call. IDs are therefore
     * consecutive in call order: if NEXT_VALUE starts at 300, Bookmarks gets 300,
     * UserSelectedColumns gets 318, and NEXT_VALUE ends at 319.
     */
    public void stepCreatePropDef()
        throws SQLException, NoValueException, InstallModelException
    {
        //namespace -1
        insertNewPropertyDefinition(-1, "Bookmarks", 2);

        insertNewPropertyDefinition(-1, "ReportPropertyName", 2);
        insertNewPropertyDefinition(-1, "ReportPropertyValue", 2);
        insertNewPropertyDefinition(-1, "ReportPropertyType", 2);

        //namespace -4
        insertNewPropertyDefinition(-4,  "FileInfoExpansion", 2);
        insertNewPropertyDefinition(-4,  "DirectoryInfoExpansion", 2);
        insertNewPropertyDefinition(-4,  "SortPropertyName", 1);
        insertNewPropertyDefinition(-4,  "SortPropertyNamespace", 1);
        insertNewPropertyDefinition(-4,  "Sort", 1);
        insertNewPropertyDefinition(-4,  "SortOrder", 1);
        insertNewPropertyDefinition(-4,  "SortOnOtherProperty", 1);
        insertNewPropertyDefinition(-4,  "NavigationExpansion", 2);
        insertNewPropertyDefinition(-4,  "SavedSearches", 2);
        insertNewPropertyDefinition(-4,  "LastSearch", 1);
        insertNewPropertyDefinition(-4,  "RecordsEmailServer", 1);
        insertNewPropertyDefinition(-4,  "RecordsEmailPassword", 1);
        insertNewPropertyDefinition(-4,  "RecordsEmailFolder", 1);
        insertNewPropertyDefinition(-4,  "RecordsEmailDelete", 1);
        insertNewPropertyDefinition(-4,  "UserSelectedColumns", 1);
    }

    /**
     * Protected because the class is abstract; the schema info is passed on to
     * CoreGlobalSchemaUpgrader.
     */
    protected CoreGlobalSchema51Upgrader(GlobalSchemaInfo p_dbInfo)
    {
        super(p_dbInfo);
    }


    //check new and temp table after migration step to verify ALL rows were inserted
    protected void checkMigrationCount(String p_tableNew, String p_tableTemp)
        throws SQLException, InstallModelException, NoValueException
    {
        // COUNT(*) returns one row even for an empty table, so two empty tables pass (0 = 0). Both
        // queries count the whole table, so the comparison is exact only when the new table held
        // no rows before the copy. A mismatch throws with both counts, new table first: 39 new
        // rows against 40 old ones reads "(39, 40)".
        ResultSet l_setNew = null;
        ResultSet l_setTemp = null;

        try {
            // Both counts run through getPreparedStatement with the table names concatenated into
            // the text, so the names must be plain identifiers.
            l_setNew = getPreparedStatement("SELECT COUNT(*) FROM " + p_tableNew).executeQuery();
            l_setTemp = getPreparedStatement("SELECT COUNT(*) FROM " + p_tableTemp).executeQuery();

            boolean l_newHasNext = l_setNew.next();
            // l_newHasNext is kept so the message names whichever query came back without a row.
            if (!l_newHasNext || !l_setTemp.next()) {
                throw new InstallModelException(
                    "GlobalSchemaUpgrade50to51:1524", (l_newHasNext ? p_tableTemp : p_tableNew) + " has no rows after migration.");
            }

            // Each getInt(1) reads the single count of its own result set.
            if (l_setNew.getInt(1) != l_setTemp.getInt(1)) {
                throw new InstallModelException(
                    "GlobalSchemaUpgrade50to51:1526",
                    "Data migration failed from " + p_tableTemp + " to " + p_tableNew + "(" + l_setNew.getInt(1) + ", " + l_setTemp.getInt(1) + ")");
            }

        } finally {
            if (l_setNew != null) l_setNew.close();
            if (l_setTemp != null) l_setTemp.close();
        }
    }

    //changes a mandatory property status for an existing document class
    protected void changeMandatoryPropertyStatus(String p_strPropertyName, boolean p_bMandatory)
        throws SQLException, InstallModelException, NoValueException
    {
        //make matching property mandatory
        String l_sql =
            "UPDATE XY_DOC_CLASS_PROPERTIES " +
            "SET MANDATORY_FLAG = ? " +
            "WHERE PROPERTY_DEFINITION_ID IN  (SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? ))";

        // true is stored as 'Y' and false as 'N'. The flag changes on every document-class
        // property whose definition has the given name in a matching namespace, across all classes
        // at once.
        PreparedStatement l_stmt = getPreparedStatement(l_sql);

        // The flag is bound with setString, while the name and pattern go through setUTF8String.
        l_stmt.setString(1, (p_bMandatory ? "Y" : "N"));
        getDatabaseInfo().setUTF8String(l_stmt, 2, p_strPropertyName);
        getDatabaseInfo().setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%");

        l_stmt.execute();

        l_stmt.close();
    }


    //joins XY_PRINCIPAL_LOOKUPS (alias XPL<column>) to the given table column and returns the internal principal id column
    protected String getPrincipalIDSql(String p_columnName, String p_tableName, StringBuffer p_from, StringBuffer p_where, boolean p_bAllowNull)
        throws SQLException
    {
        // Returns the select expression and appends join text to the caller's FROM and WHERE
        // buffers. The lookup table is aliased as XPL plus the column name, so several columns can
        // be mapped in one query. For example, column OWNER of table V500_XY_DIR_CFG without NULLs
        // returns "XPLOWNER.INTERNAL_PRINCIPAL_ID ", adds ", XY_PRINCIPAL_LOOKUPS XPLOWNER " to
        // FROM and adds "AND XPLOWNER.PRINCIPAL_ID = V500_XY_DIR_CFG.OWNER " to WHERE.
        String l_selectReturn =
            "XPL" + p_columnName + ".INTERNAL_PRINCIPAL_ID ";

        // Inner-join form: rows whose value is NULL or has no lookup row drop out of the SELECT.
        if (!p_bAllowNull)
        {
            //add table to from clause
            p_from.append(", XY_PRINCIPAL_LOOKUPS XPL");
            // The alias includes the column name, so mapping the same column twice in one query
            // would repeat an alias.
            p_from.append(p_columnName);
            p_from.append(" ");
        }
        else
        {
            //left outer join the table
            p_from.append(" LEFT OUTER JOIN XY_PRINCIPAL_LOOKUPS XPL");
            // Outer-join form: a NULL source value is replaced by a fixed placeholder string
            // before the comparison. It therefore matches no lookup row and yields a NULL internal
            // ID, while the row itself is kept. Because the ON clause names p_tableName, this form
            // must be generated directly after that table in FROM, before any comma join.
            p_from.append(p_columnName);
            p_from.append(" ON (COALESCE(");
            p_from.append(p_tableName);
            p_from.append(".");
            p_from.append(p_columnName);
            p_from.append(", 'xydummyvalueddff') = XPL");
            p_from.append(p_columnName);
            p_from.append(".PRINCIPAL_ID) ");
        }

        // Only the inner-join form adds a WHERE condition; the outer-join form's match lives
        // entirely in its ON clause.
        if (!p_bAllowNull)
        {
            //add where clause
            p_where.append("AND XPL");
            // p_where must already hold a condition such as "where 1=1 " for this leading AND to
            // be valid.
            p_where.append(p_columnName);
            p_where.append(".PRINCIPAL_ID = ");
            p_where.append(p_tableName);
            p_where.append(".");
            p_where.append(p_columnName);
            p_where.append(" ");
        }
        return l_selectReturn;
    }

    /**
     * Each new distinct value takes the next number from V500_XYPRINCIPALSEQ, for example 1001,
     * then 1002. DISTINCT keeps one copy per value within a call, and NOT IN skips values
     * registered by earlier calls or by stepInsertDummyPrincipalIDs. NULL column values are never
     * registered, because a NULL NOT IN test is never true.
     */
    protected void insertIntoTempLookups(String p_columnName, String p_tableName)
        throws SQLException, InstallModelException, NoValueException
    {
        //insert the distinct values of the given column into V500_TEMP_LOOKUPS
        //where the value does not already exist in V500_TEMP_LOOKUPS
        String l_sql =
            "INSERT INTO V500_TEMP_LOOKUPS (UNIQUE_PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) " +

                "SELECT *, nextval('V500_XYPRINCIPALSEQ')  FROM (SELECT DISTINCT("+p_columnName+") FROM "+p_tableName+" " +
                "WHERE "+p_columnName+" NOT IN " +
                "(SELECT UNIQUE_PRINCIPAL_ID FROM V500_TEMP_LOOKUPS))  AS INLINE_TEMP";

        // SELECT * returns the single distinct column of the inline view, followed by nextval, so
        // the two output columns line up with UNIQUE_PRINCIPAL_ID and INTERNAL_PRINCIPAL_ID.
        getPreparedStatement(l_sql).execute();
    }

    /**
     * Adds NOT NULL to PRIMARY_FLAG of the aliases table. The database rejects this while any row
     * still holds NULL; stepMakePrimaryFlagDefaultN replaces such NULLs with 'N' in the old table
     * before it is copied.
     */
    protected void makePrimaryFlagNotNull()  throws SQLException, InstallModelException, NoValueException
    {
        String l_sql = "ALTER TABLE XY_NETWORK_ADDRESS_ALIASES " +
                       "ALTER COLUMN PRIMARY_FLAG " +
                       "SET NOT NULL";
        getPreparedStatement(l_sql).execute();
    }

    //create a new XY_PROPERTY_DEFINITIONS entry
    protected void insertNewPropertyDefinition(int p_namespaceID, String p_propertyName, int p_datatype)
        throws SQLException, InstallModelException, NoValueException
    {
        //get ID for next property, then increment sequence value
        int l_propDefID = -1;
        // Example: NEXT_VALUE 200 gives this definition ID 200 and leaves NEXT_VALUE at 201.
        String l_sql = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_property_definitions'";
        PreparedStatement l_stmt = getPreparedStatement(l_sql);
        ResultSet l_rset = null;
        // The finally block closes the query objects even if the read throws; l_stmt is then
        // reused for the UPDATE and the INSERT.
        try
        {
            l_rset = l_stmt.executeQuery();
            l_rset.next();
            l_propDefID = l_rset.getInt(1);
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


        // Incrementing inside SQL makes the stored value one past the ID just taken, whatever the
        // row held.
        l_sql =
            "UPDATE XY_SEQUENCES " +
            "SET NEXT_VALUE = (NEXT_VALUE + 1) " +
            "WHERE SEQUENCE_NAME = 'xy_property_definitions'";

        l_stmt = getPreparedStatement(l_sql);
        l_stmt.execute();

        //insert new property definition
        l_sql =
            "INSERT INTO XY_PROPERTY_DEFINITIONS (ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, " +
            "IS_VERSIONED, IS_READABLE, IS_WRITEABLE, CASE_SENSITIVE, IS_INDEXED, IS_PROTECTED)"+
            " VALUES (?, ?, ?, ?, ? ,?, ?, ?, ?, ?)";

        // A definition created here is readable and writable ('Y') and unversioned, not case
        // sensitive, unindexed and unprotected ('N'). DESCRIPTION, COLUMN_INDEX and the validator
        // class are left unset.
        l_stmt = getPreparedStatement(l_sql);
        l_stmt.setInt(1, l_propDefID);
        l_stmt.setInt(2, p_namespaceID);
        l_stmt.setString(3, p_propertyName);
        l_stmt.setInt(4, p_datatype);
        l_stmt.setString(5, "N");
        l_stmt.setString(6, "Y");
        l_stmt.setString(7, "Y");
        l_stmt.setString(8, "N");
        l_stmt.setString(9, "N");
        l_stmt.setString(10, "N");

        l_stmt.execute();
    }



    //helper methods for document class properties

    //change a validator class for a property definition
    protected void changePropertyDefinitionValidator(String p_strPropertyName, String p_strValidator)
        throws SQLException, InstallModelException, NoValueException
    {
        // Works like stepUpdateXY_PROPERTY_DEFINITIONS, but takes the validator class and property
        // name as arguments; the namespace filter is the same document-class LIKE pattern.
        String l_sql =
            "UPDATE XY_PROPERTY_DEFINITIONS " +
            "SET VALIDATOR_CLASS = ? " +
            "WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN  (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )";


        PreparedStatement l_stmt = getPreparedStatement(l_sql);

        l_stmt.setString(1, p_strValidator);
        getDatabaseInfo().setUTF8String(l_stmt, 2, p_strPropertyName);
        getDatabaseInfo().setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%");

        l_stmt.execute();

        l_stmt.close();
    }

    //remove a property definition from all doc classes
    protected void removeDocClassProperty(String p_strPropertyName)
        throws SQLException, InstallModelException, NoValueException
    {
        // For each document-class slot that holds a matching definition, deletes the slot and
        // moves every later slot of that class down one place, keeping positions gapless. For
        // example, in class 5 with properties at positions 1, 2 and 3, removing position 2 leaves
        // positions 1 and 2, with the old third property now second.
        PreparedStatement l_stmtQuery = null;
        PreparedStatement l_stmtDelete = null;
        PreparedStatement l_stmtShift = null;

        ResultSet l_setQuery = null;
        try
        {
            //get all matching property definitions from all doc classes
            l_stmtQuery = getPreparedStatement("SELECT DOC_CLASS_ID, POSITION_NUMBER FROM XY_DOC_CLASS_PROPERTIES WHERE PROPERTY_DEFINITION_ID IN  (SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? ))");
            l_stmtDelete = getPreparedStatement("DELETE FROM XY_DOC_CLASS_PROPERTIES WHERE DOC_CLASS_ID = ? AND POSITION_NUMBER = ?");
            // The delete and shift statements are prepared once and rebound for each matching row.
            l_stmtShift = getPreparedStatement("UPDATE XY_DOC_CLASS_PROPERTIES SET POSITION_NUMBER = POSITION_NUMBER - 1 WHERE DOC_CLASS_ID = ? AND POSITION_NUMBER > ?");

            getDatabaseInfo().setUTF8String(l_stmtQuery, 1, p_strPropertyName);
            getDatabaseInfo().setUTF8String(l_stmtQuery, 2, "http://www.bridelin.com/documentClasses/%");

            l_setQuery = l_stmtQuery.executeQuery();

            // Each row gives the class and position of one slot to remove; the shift runs right
            // after the delete for the same class.
            while (l_setQuery.next())
            {
                int l_iDocClassID = l_setQuery.getInt(1);
                int l_iPosition = l_setQuery.getInt(2);

                //remove the property definition
                l_stmtDelete.setInt(1, l_iDocClassID);
                l_stmtDelete.setInt(2, l_iPosition);
                l_stmtDelete.executeUpdate();

                //shift remaining defs
                l_stmtShift.setInt(1, l_iDocClassID);
                l_stmtShift.setInt(2, l_iPosition);
                l_stmtShift.executeUpdate();
            }
        }
        finally
        {
            if (l_stmtDelete != null)
            {
                l_stmtDelete.close();
            }

            if (l_stmtShift != null)
            {
                l_stmtShift.close();
            }

            if (l_setQuery != null)
            {
                l_setQuery.close();
            }

            if (l_stmtQuery != null)
            {
                l_stmtQuery.close();
            }
        }
    }



    //LIKE parameter escaping
    protected static String escapeStandardLikeString(String p_string)
    {
        // Puts a backslash before %, _ and the backslash itself, so the result matches literally
        // when used with the ESCAPE clause from getEscapeString. For example, 50%_a\b becomes
        // 50\%\_a\\b. Other characters pass through unchanged, and a null argument throws
        // NullPointerException.
        char[] l_chars = p_string.toCharArray();
        StringBuffer l_return = new StringBuffer();
        for (int i = 0; i < l_chars.length; i++)
        {
            // The backslash is handled like the wildcards, so a literal backslash in the input is
            // not taken as the start of an escape.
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
     * Returns an ESCAPE clause naming backslash, the character escapeStandardLikeString inserts.
     * The surrounding spaces let it be appended directly after a LIKE condition whose pattern came
     * from that method.
     */
    protected String getEscapeString()
    {
        return " ESCAPE '\\' ";
    }

    //returns true if any of the groups are non-null non blank
    private boolean isClassificationEnabled(String p_globalAdmin, String p_globalUsers, String p_localAdmin, String p_localUsers)
    {
        // Example: all four null except a local users value of "" gives false, while a global
        // admin of "ga" alone gives true. A value of only spaces counts as set, because only the
        // empty string is checked.
        return ( (p_globalAdmin != null && !p_globalAdmin.equals("")) ||
                 (p_localAdmin != null && !p_localAdmin.equals("")) ||
                 (p_globalUsers != null && !p_globalUsers.equals("")) ||
                 (p_localUsers != null && !p_localUsers.equals("")) ) ;
    }

    /**
     * Creates the role setup for one virtual server: two protected roles, thirteen abilities (all
     * granted to the admin role, four also to the users role), group principals on the roles, and
     * the enabled parameter. Role and ability IDs are reserved up front by advancing both sequence
     * rows. For example, xy_roles at 10 and xy_abilities at 50 give roles 10 and 11 and abilities
     * 50 to 62, and leave the rows at 12 and 63.
     */
    private void upgradeVirtualServerClassification(int p_vsID, String p_globalAdmin, String p_globalUsers, String p_localAdmin, String p_localUsers)
        throws SQLException, InstallModelException, NoValueException
    {
        //if VS group is non-null/blank, use it.  Otherwise, use global group
        String l_adminGroup = (p_localAdmin != null && !p_localAdmin.equals("") ? p_localAdmin : p_globalAdmin);
        String l_usersGroup = (p_localUsers != null && !p_localUsers.equals("") ? p_localUsers : p_globalUsers);

        // Array order fixes the ability IDs: index i gets the first reserved ID plus i, and the
        // array length sets how far the xy_abilities sequence is advanced.
        String[] l_abilityNames =
        {
        ClassificationManager.ABILITY_TO_VIEW_DOCUMENT_CLASSES_NAME,
        ClassificationManager.ABILITY_TO_VIEW_RETENTION_SCHEDULES_NAME,
        ClassificationManager.ABILITY_TO_VIEW_EXPIRED_ENTRIES_REPORTS_NAME,
        ClassificationManager.ABILITY_TO_CREATE_DOCUMENT_CLASSES_NAME,
        ClassificationManager.ABILITY_TO_MODIFY_DOCUMENT_CLASSES_NAME,
        ClassificationManager.ABILITY_TO_CREATE_RETENTION_SCHEDULES_NAME,
        ClassificationManager.ABILITY_TO_MODIFY_RETENTION_SCHEDULES_NAME,
        ClassificationManager.ABILITY_TO_CLASSIFY_FILES_NAME,
        ClassificationManager.ABILITY_TO_CLASSIFY_DIRECTORIES_NAME,
        ClassificationManager.ABILITY_TO_SET_ALLOWED_DOCUMENT_CLASSES_NAME,
        ClassificationManager.ABILITY_TO_SET_RETENTION_SCHEDULES_NAME,
        ClassificationManager.ABILITY_TO_RUN_EXPIRED_ENTRIES_REPORT_NAME,
        ClassificationManager.ABILITY_TO_PURGE_EXPIRED_ENTRIES_NAME
        };

        //get next role ID
        String l_sequence =
            "SELECT NEXT_VALUE " +
            "FROM XY_SEQUENCES " +
            "WHERE SEQUENCE_NAME = 'xy_roles' ";

        // Reads NEXT_VALUE without checking next(), so the xy_roles row created in sub-step 4 must
        // be present.
        PreparedStatement l_stmt = getPreparedStatement(l_sequence);
        ResultSet l_rset = l_stmt.executeQuery();
        l_rset.next();
        int l_roleID = l_rset.getInt(1);
        // The + 2 reserves both role IDs before either insert runs.
        int l_nextRoleValue = l_roleID + 2;
        getPreparedStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE = " + l_nextRoleValue + " WHERE SEQUENCE_NAME = 'xy_roles' ").execute();
        l_rset.close();
        l_stmt.close();

        //update sequence counter for abilities
        l_sequence =
            "SELECT NEXT_VALUE " +
            "FROM XY_SEQUENCES " +
            "WHERE SEQUENCE_NAME = 'xy_abilities' ";

        // The same reservation for abilities, advancing the row by the number of ability names.
        l_stmt = getPreparedStatement(l_sequence);
        l_rset = l_stmt.executeQuery();
        l_rset.next();
        int l_abilityID = l_rset.getInt(1);
        int l_nextAbilityValue = l_abilityID + l_abilityNames.length;
        getPreparedStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE = " + l_nextAbilityValue + " WHERE SEQUENCE_NAME = 'xy_abilities' ").execute();
        l_rset.close();
        l_stmt.close();


        //insert into XY_ROLES two roles, one for classification administrators and one for classification users
        String l_roles =
            "INSERT INTO XY_ROLES (ROLE_ID, ROLE_NAME, PROTECTED_FLAG, VIRTUAL_SERVER) " +
            " VALUES (?, ?, 'Y', ?) ";

        // The administrators role takes the first reserved ID and the users role the second; both
        // are marked protected and tied to this server.
        l_stmt = getPreparedStatement(l_roles);
        l_stmt.setInt(1, l_roleID);
        getDatabaseInfo().setUTF8String(l_stmt, 2, "Classification Administrators");
        l_stmt.setInt(3, p_vsID);
        l_stmt.execute();

        l_stmt.setInt(1, l_roleID + 1);
        getDatabaseInfo().setUTF8String(l_stmt, 2, "Classification Users");
        l_stmt.setInt(3, p_vsID);
        l_stmt.execute();

        //insert into XY_ROLE_PRINCIPALS, adding the admin group to the admin role and the users group to the users role
        String l_rolePrincipals =
            "INSERT INTO XY_ROLE_PRINCIPALS (ROLE_ID, PRINCIPAL_ID) " +
            " VALUES (?, ?) ";

        l_stmt = getPreparedStatement(l_rolePrincipals);
        // A role whose group is empty is still created, just without a principal. The group value
        // is stored as PRINCIPAL_ID exactly as it was read from the parameters.
        if (l_adminGroup != null && !l_adminGroup.equals(""))
        {
            l_stmt.setInt(1, l_roleID);
            getDatabaseInfo().setUTF8String(l_stmt, 2, l_adminGroup);
            l_stmt.execute();
        }
        // The users role gets its principal only when the resolved users group is non-empty,
        // independently of the admin role.
        if (l_usersGroup != null && !l_usersGroup.equals(""))
        {
            l_stmt.setInt(1, l_roleID + 1);
            getDatabaseInfo().setUTF8String(l_stmt, 2, l_usersGroup);
            l_stmt.execute();
        }
        l_stmt.close();

        //insert each ability
        String l_abilities =
            "INSERT INTO XY_ABILITIES (ABILITY_ID, ABILITY_NAME, VIRTUAL_SERVER) " +
            " VALUES (?, ?, ?) ";

        //add each ability to the admin role
        String l_roleAbilities =
            "INSERT INTO XY_ROLE_ABILITIES (ROLE_ID, ABILITY_ID) " +
            " VALUES (?, ?) ";

        l_stmt = getPreparedStatement(l_abilities);
        PreparedStatement l_stmt2 = getPreparedStatement(l_roleAbilities);

        // Every ability is granted to the admin role. The four viewing and classifying abilities
        // are also granted to the users role, which ends up with four grants.
        for (int i = 0; i < l_abilityNames.length; i++)
        {
            //insert ability
            l_stmt.setInt(1, l_abilityID + i);
            getDatabaseInfo().setUTF8String(l_stmt, 2, l_abilityNames[i]);
            l_stmt.setInt(3, p_vsID);
            l_stmt.execute();

            //add ability to admin role
            l_stmt2.setInt(1, l_roleID);
            l_stmt2.setInt(2, l_abilityID + i);
            l_stmt2.execute();

            //add viewing and classifying abilities to users role
            if ( l_abilityNames[i].equals(ClassificationManager.ABILITY_TO_VIEW_DOCUMENT_CLASSES_NAME) ||
                 l_abilityNames[i].equals(ClassificationManager.ABILITY_TO_VIEW_RETENTION_SCHEDULES_NAME) ||
                 l_abilityNames[i].equals(ClassificationManager.ABILITY_TO_CLASSIFY_FILES_NAME) ||
                 l_abilityNames[i].equals(ClassificationManager.ABILITY_TO_CLASSIFY_DIRECTORIES_NAME))
            {
                // The same ability ID goes to the users role, so both roles share one ability row.
                l_stmt2.setInt(1, l_roleID + 1);
                l_stmt2.setInt(2, l_abilityID + i);
                l_stmt2.execute();
            }
        }

        l_stmt.close();
        l_stmt2.close();

        //insert parameter enabling entry for classification for this virtual server
        String l_parameter =
            "INSERT INTO XY_VSERVER_PARAMETERS (VIRTUAL_SERVER_ID, PARAMETER_NAME, PARAMETER_VALUE) " +
            "VALUES (?, ?, ?) ";

        // Writes the per-server enabled flag using the two constants below.
        l_stmt = getPreparedStatement(l_parameter);
        l_stmt.setInt(1, p_vsID);
        getDatabaseInfo().setUTF8String(l_stmt,2, VIRTUAL_SERVER_ENABLED_PARAM_NAME);
        getDatabaseInfo().setUTF8String(l_stmt,3, ENABLED);
        l_stmt.execute();

        l_stmt.close();
    }

    /**
     * Parameter names under which the per-server classification groups are looked up in
     * XY_VSERVER_PARAMETERS. They must equal VirtualServer's constants, which were used when those
     * rows were written in sub-step 3.
     */
    private static String CLASSIFICATION_ADMIN_GROUP_PRINCIPALID = "classificationAdminGroupPrincipalID";
    private static String CLASSIFICATION_USERS_GROUP_PRINCIPALID = "classificationUsersGroupPrincipalID";
    /**
     * Name and value of the per-server parameter written by upgradeVirtualServerClassification.
     * ENABLED holds the same "XY_ENABLED" string that stepSetRMRootDirectoryParameter matches for
     * records management.
     */
    private static String VIRTUAL_SERVER_ENABLED_PARAM_NAME = "XY_CLASSIFICATION_ENABLED";
    private static String ENABLED = "XY_ENABLED";


    /**
     * Parameter names before the rename, passed to the two RenameParameterUpgradeStep entries of
     * sub-step 2; the new names come from Parameters.
     */
    private String LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE_OLD_NAME =
    "Bridelin.Ldap.NewUserTemplateManagerAttribute";
    private String LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS_OLD_NAME =
    "Bridelin.Ldap.NewUserTemplateManager";

    /**
     * Batch size passed to every batchUpdate call in this class.
     */
    private static final int MOVE_SIZE = 50000;
    /**
     * Several entries in getUpgradeSteps use the literals 5 and 1 instead, so these constants
     * cover only part of the list.
     */
    private static final int MAJOR_VERSION = 5;
    private static final int MINOR_VERSION = 1;
    /**
     * Returned by getUpgradePrefix. Many SQL strings in this class spell "V500_" out literally
     * (V500_TEMP_LOOKUPS, V500_XYPRINCIPALSEQ, V500_IDG_USERS and others), so they agree with the
     * prefix only while it keeps this value.
     */
    private static final String UPGRADE_PREFIX = "V500_";

    /**
     * Registers this class's identifier string with ClassVersionCache when the class is loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreGlobalSchema51Upgrader.java#14 $");
    }
}
