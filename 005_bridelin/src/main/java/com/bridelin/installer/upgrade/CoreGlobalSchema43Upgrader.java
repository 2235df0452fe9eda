/*
 * Defines the 4.3 global schema upgrade as an ordered list of steps, together with the public step
 * methods that generic step entries name by string. getUpgradeSteps covers step numbers 0 to 47:
 * parameter additions, sequence, table and index creation, index drops, and custom SQL steps
 * carried out by the step* methods below. A recurring pattern renames a table to a prefixed copy,
 * creates the table in its new shape, copies rows back with INSERT ... SELECT, rebuilds the
 * indices, and finally fills defaults into columns that the copy left null. The class keeps no
 * instance fields, so steps pass data to each other only through the database, and the order of
 * the step list decides which tables and columns exist when each method runs.
 */
package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.application.CoreModule;
import com.bridelin.installer.upgrade.upgradeSteps.AddColumnUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.AddParameterUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.AddSequenceUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.DropIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.NullUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RenameTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.IDG_ADDRESS_BOOK_ENTRIES;
import com.bridelin.storageServer.tables.IDG_GLOBAL_GROUPS;
import com.bridelin.storageServer.tables.IDG_GROUP_MEMBERS;
import com.bridelin.storageServer.tables.IDG_SESSIONS;
import com.bridelin.storageServer.tables.IDG_USERS;
import com.bridelin.storageServer.tables.XY_ACL_TEMPLATES;
import com.bridelin.storageServer.tables.XY_CLASS_RETENTION_SETS;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES;
import com.bridelin.storageServer.tables.XY_DOC_CLASS_PROPERTIES;
import com.bridelin.storageServer.tables.XY_EXPIRED_ENTRIES;
import com.bridelin.storageServer.tables.XY_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XY_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_LANGUAGES;
import com.bridelin.storageServer.tables.XY_LDAP_DOMAINS;
import com.bridelin.storageServer.tables.XY_LDAP_SERVERS;
import com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES;
import com.bridelin.storageServer.tables.XY_NAMESPACES;
import com.bridelin.storageServer.tables.XY_NETWORK_ADDRESS_ALIASES;
import com.bridelin.storageServer.tables.XY_NONCES;
import com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS;
import com.bridelin.storageServer.tables.XY_PROPERTY_DEFINITIONS;
import com.bridelin.storageServer.tables.XY_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES;
import com.bridelin.storageServer.tables.XY_RETENTION_SCHEDULES;
import com.bridelin.storageServer.tables.XY_ROOT_DIRECTORIES;
import com.bridelin.storageServer.tables.XY_RUNNING_SERVERS;
import com.bridelin.storageServer.tables.XY_SEQUENCES;
import com.bridelin.storageServer.tables.XY_SERVER_GROUPS;
import com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS;
import com.bridelin.storageServer.tables.XY_SMB_SHARES;
import com.bridelin.storageServer.tables.XY_STORAGE_LOCATIONS;
import com.bridelin.storageServer.tables.XY_TEMPLATE_ACES;
import com.bridelin.storageServer.tables.XY_TIMEZONES;
import com.bridelin.storageServer.tables.XY_USER_TEMPLATE;
import com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Abstract with a protected constructor, so a concrete subclass must build it from a
 * GlobalSchemaInfo before any of these steps can run. Every custom step is a public method with no
 * arguments, because step entries refer to it only by its name and a step type label.
 */
public abstract class CoreGlobalSchema43Upgrader extends CoreGlobalSchemaUpgrader {

    /**
     * Builds a fresh array on every call, so callers may reorder or keep it without affecting
     * later calls. Each entry carries the major version 4, the minor version 3, a step number and
     * an id string.
     */
    @Override
    public UpgradeStep[] getUpgradeSteps() {
        UpgradeStep[] l_steps = {
                // 00
                new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 0, Parameters.LDAP_RESTRICT_ACCESS_SUBQUERY, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".0" + "_0"),

                // 01-06
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 1),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 2),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 3),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 6),

                // 07
                new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 7, Parameters.LOG_SEARCH_TRACE, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".7" + "_0"),

                // 08-09
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 8),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 9),

                // 10
                new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, Parameters.CONTENT_SEARCH_CLASS, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".10" + "_0"),
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, "stepUpdateContentSearchParameterValue", "UPDATE_CONTENT_SEARCH_PARAMETER", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".10" + "_1"),
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, "stepUpdateFullTextSearchParameterValue", "UPDATE_FULL_TEXT_SEARCH_PARAMETER", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".10" + "_2"),

                // 11
                new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 11, Parameters.LDAP_RESTRICT_ACCESS_GROUP, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".11" + "_0"),

                // 12
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 12, "stepUpdateAsyncEventListenerParameterValue", "REMOVE_USER_SPECIFIED_LUCENE_EVENT_LISTENER", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".12" + "_0"),

                // 13-14
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 13),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 14),

                // 15
                new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 15, Parameters.SUPERUSER_GROUP_PRINCIPAL_ID, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".15" + "_0"),

                // 16
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, XY_DOCUMENT_CLASSES.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".16" + "_0"),
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, XY_DOC_CLASS_PROPERTIES.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".16" + "_1"),
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, XY_PROPERTY_VALUE_CHOICES.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".16" + "_2"),
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, XY_CLASS_RETENTION_SETS.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".16" + "_4"),
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, XY_TEMPLATE_ACES.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".16" + "_5"),
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, XY_ACL_TEMPLATES.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".16" + "_6"),

                new AddSequenceUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, "xy_document_classes", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".16" + "_8"),
                new AddSequenceUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, "xy_retention_schedules", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".16" + "_9"),
                new AddSequenceUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, "xy_acl_templates", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".16" + "_10"),

                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, XY_DOCUMENT_CLASSES.getInstance(),
                        XY_DOCUMENT_CLASSES.XY_DOC_CLASSES_U1, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".16" + "_11"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, XY_DOCUMENT_CLASSES.getInstance(),
                        XY_DOCUMENT_CLASSES.XY_DOC_CLASSES_U2, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".16" + "_12"),

                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, "stepAddValidatorColumn",
                        "ADD_COLUMN_STEP", new String[]{"XYF_PROPERTY_DEFINITIONS", "VALIDATOR_CLASS"}, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".16" + "_13"),

                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, XY_ACL_TEMPLATES.getInstance(),
                        XY_ACL_TEMPLATES.XY_ACL_TEMPL_U2, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".16" + "_14"),

                // 17
                new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 17, Parameters.LDAP_DOMAIN_DELIMITER, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".17" + "_0"),
                new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 17, Parameters.CLASSIFICATION_ENABLED_FLAG, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".17" + "_1"),

                // 18-19
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 18),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 19),

                // 20
                new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 20, Parameters.PERSISTENT_COOKIE_FLAG, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".20" + "_0"),

                // 21
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 21,
                        "stepAdd50NewUserTemplateManagerClassParameter",
                        "CREATE_PARAMETER", new String[]{LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS_OLD_NAME},
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".21" + "_0"),

                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 21, XY_LDAP_USER_TEMPLATES.getInstance(),
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".21" + "_1"),

                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 21,
                        "stepAdd50NewUserTemplateManagerAttributeParameter",
                        "CREATE_PARAMETER", new String[]{LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE_OLD_NAME},
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".21" + "_2"),

                new AddSequenceUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 21, "xy_ldap_user_templates",
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".21" + "_3"),

                // 22
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22, "stepDrop_XY_PROPERTY_VALUE_CHOICES",
                        "DROP_XY_PROPERTY_VALUE_CHOICES", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".22" + "_0"),
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22,
                        XY_PROPERTY_VALUE_CHOICES.getInstance(),
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".22" + "_1"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22,
                        XY_PROPERTY_VALUE_CHOICES.getInstance(),
                        XY_PROPERTY_VALUE_CHOICES.XY_VALUE_CH_N1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".22" + "_3"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22,
                        XY_PROPERTY_VALUE_CHOICES.getInstance(),
                        XY_PROPERTY_VALUE_CHOICES.XY_VALUE_CH_N2,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".22" + "_4"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22,
                        XY_PROPERTY_VALUE_CHOICES.getInstance(),
                        XY_PROPERTY_VALUE_CHOICES.XY_VALUE_CH_N3,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".22" + "_5"),

                // 23
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23,
                        XY_RETENTION_SCHEDULES.getInstance(),
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".23" + "_6"),

                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23,
                        XY_RETENTION_SCHEDULES.getInstance(),
                        XY_RETENTION_SCHEDULES.XY_RET_SCH_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".23" + "_7"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23,
                        XY_RETENTION_SCHEDULES.getInstance(),
                        XY_RETENTION_SCHEDULES.XY_RET_SCH_U2,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".23" + "_8"),

                //24
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 24),

                //25
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        IDG_ADDRESS_BOOK_ENTRIES.getInstance(),
                        IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_0"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        IDG_GLOBAL_GROUPS.getInstance(),
                        IDG_GLOBAL_GROUPS.IDG_GBL_GRPS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_1"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        IDG_GROUP_MEMBERS.getInstance(),
                        IDG_GROUP_MEMBERS.IDG_GRP_MEMS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_2"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        IDG_SESSIONS.getInstance(),
                        IDG_SESSIONS.IDG_SESSIONS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_3"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        IDG_USERS.getInstance(),
                        IDG_USERS.IDG_USERS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_4"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_ACL_TEMPLATES.getInstance(),
                        XY_ACL_TEMPLATES.XY_ACL_TEMPL_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_5"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_CLASS_RETENTION_SETS.getInstance(),
                        XY_CLASS_RETENTION_SETS.XY_RET_SETS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_6"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_DOC_CLASS_PROPERTIES.getInstance(),
                        XY_DOC_CLASS_PROPERTIES.XY_DCLASS_PROPS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_7"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_DOCUMENT_CLASSES.getInstance(),
                        XY_DOCUMENT_CLASSES.XY_DOC_CLASSES_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_8"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_FILE_INDEXED_PROPS.getInstance(),
                        XY_FILE_INDEXED_PROPS.XY_F_IDX_PROPS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_9"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_FILE_PROPERTIES.getInstance(),
                        XY_FILE_PROPERTIES.XY_FILE_PROPS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_10"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_FILE_SYSTEMS.getInstance(),
                        XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_11"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_LANGUAGES.getInstance(),
                        XY_LANGUAGES.XY_LANGUAGES_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_12"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_LDAP_SERVERS.getInstance(),
                        XY_LDAP_SERVERS.XY_LDAP_SVRS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_13"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_LDAP_USER_TEMPLATES.getInstance(),
                        XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_14"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_NAMESPACES.getInstance(),
                        XY_NAMESPACES.XY_NAMESPACES_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_15"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_NETWORK_ADDRESS_ALIASES.getInstance(),
                        XY_NETWORK_ADDRESS_ALIASES.XY_NWK_ADD_ALS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_16"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_PRIVATE_GROUPS.getInstance(),
                        XY_PRIVATE_GROUPS.XY_PR_GRPS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_17"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_PROPERTY_DEFINITIONS.getInstance(),
                        XY_PROPERTY_DEFINITIONS.XY_PROP_DEF_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_18"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_PROPERTY_NAMESPACES.getInstance(),
                        XY_PROPERTY_NAMESPACES.XY_PROP_NSPACE_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_19"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_RETENTION_SCHEDULES.getInstance(),
                        XY_RETENTION_SCHEDULES.XY_RET_SCH_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_21"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_ROOT_DIRECTORIES.getInstance(),
                        XY_ROOT_DIRECTORIES.XY_ROOT_DIRS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_22"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_RUNNING_SERVERS.getInstance(),
                        XY_RUNNING_SERVERS.XY_RNG_SERVS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_23"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_SEQUENCES.getInstance(),
                        XY_SEQUENCES.XY_SEQUENCES_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_24"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_SERVER_GROUP_PARAMETERS.getInstance(),
                        XY_SERVER_GROUP_PARAMETERS.XY_SVR_GRP_PRMS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_25"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_SERVER_GROUPS.getInstance(),
                        XY_SERVER_GROUPS.XY_SERVER_GRPS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_26"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_STORAGE_LOCATIONS.getInstance(),
                        XY_STORAGE_LOCATIONS.XY_STRGE_LOCS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_27"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_TEMPLATE_ACES.getInstance(),
                        XY_TEMPLATE_ACES.XY_TEMPL_ACES_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_28"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_TIMEZONES.getInstance(),
                        XY_TIMEZONES.XY_TIMEZONES_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_29"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_VIRTUAL_SERVERS.getInstance(),
                        XY_VIRTUAL_SERVERS.XY_VSERVERS_U1$1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_30"),

                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        IDG_ADDRESS_BOOK_ENTRIES.getInstance(),
                        IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_31"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        IDG_GLOBAL_GROUPS.getInstance(),
                        IDG_GLOBAL_GROUPS.IDG_GBL_GRPS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_32"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        IDG_GROUP_MEMBERS.getInstance(),
                        IDG_GROUP_MEMBERS.IDG_GRP_MEMS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_33"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        IDG_SESSIONS.getInstance(),
                        IDG_SESSIONS.IDG_SESSIONS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_34"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        IDG_USERS.getInstance(),
                        IDG_USERS.IDG_USERS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_35"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_ACL_TEMPLATES.getInstance(),
                        XY_ACL_TEMPLATES.XY_ACL_TEMPL_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_36"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_CLASS_RETENTION_SETS.getInstance(),
                        XY_CLASS_RETENTION_SETS.XY_RET_SETS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_37"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_DIR_CFG.getInstance(),
                        XY_DIR_CFG.XY_DIR_CFG_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_38"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_DOC_CLASS_PROPERTIES.getInstance(),
                        XY_DOC_CLASS_PROPERTIES.XY_DCLASS_PROPS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_39"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_DOCUMENT_CLASSES.getInstance(),
                        XY_DOCUMENT_CLASSES.XY_DOC_CLASSES_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_40"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_FILE_INDEXED_PROPS.getInstance(),
                        XY_FILE_INDEXED_PROPS.XY_F_IDX_PROPS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_41"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_FILE_PROPERTIES.getInstance(),
                        XY_FILE_PROPERTIES.XY_FILE_PROPS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_42"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_FILE_SYSTEMS.getInstance(),
                        XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_43"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_LDAP_DOMAINS.getInstance(),
                        XY_LDAP_DOMAINS.XY_LDAP_DOMAINS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_44"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_LANGUAGES.getInstance(),
                        XY_LANGUAGES.XY_LANGUAGES_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_45"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_LDAP_SERVERS.getInstance(),
                        XY_LDAP_SERVERS.XY_LDAP_SVRS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_46"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_LDAP_USER_TEMPLATES.getInstance(),
                        XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_47"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_NAMESPACES.getInstance(),
                        XY_NAMESPACES.XY_NAMESPACES_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_49"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_NETWORK_ADDRESS_ALIASES.getInstance(),
                        XY_NETWORK_ADDRESS_ALIASES.XY_NWK_ADD_ALS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_50"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_PRIVATE_GROUPS.getInstance(),
                        XY_PRIVATE_GROUPS.XY_PR_GRPS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_52"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_PROPERTY_DEFINITIONS.getInstance(),
                        XY_PROPERTY_DEFINITIONS.XY_PROP_DEF_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_53"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_PROPERTY_NAMESPACES.getInstance(),
                        XY_PROPERTY_NAMESPACES.XY_PROP_NSPACE_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_54"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_RETENTION_SCHEDULES.getInstance(),
                        XY_RETENTION_SCHEDULES.XY_RET_SCH_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_56"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_ROOT_DIRECTORIES.getInstance(),
                        XY_ROOT_DIRECTORIES.XY_ROOT_DIRS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_57"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_RUNNING_SERVERS.getInstance(),
                        XY_RUNNING_SERVERS.XY_RNG_SERVS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_58"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_SEQUENCES.getInstance(),
                        XY_SEQUENCES.XY_SEQUENCES_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_59"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_SERVER_GROUP_PARAMETERS.getInstance(),
                        XY_SERVER_GROUP_PARAMETERS.XY_SVR_GRP_PRMS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_60"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_SERVER_GROUPS.getInstance(),
                        XY_SERVER_GROUPS.XY_SERVER_GRPS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_61"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_SMB_SHARES.getInstance(),
                        XY_SMB_SHARES.XY_SMB_SHARES_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_62"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_STORAGE_LOCATIONS.getInstance(),
                        XY_STORAGE_LOCATIONS.XY_STRGE_LOCS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_63"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_TEMPLATE_ACES.getInstance(),
                        XY_TEMPLATE_ACES.XY_TEMPL_ACES_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_64"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_TIMEZONES.getInstance(),
                        XY_TIMEZONES.XY_TIMEZONES_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_65"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_USER_TEMPLATE.getInstance(),
                        XY_USER_TEMPLATE.XY_U_TEMPLT_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_66"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_VIRTUAL_SERVERS.getInstance(),
                        XY_VIRTUAL_SERVERS.XY_VSERVERS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_67"),
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        "setpDrop_XY_NONCES",
                        "DROP_XY_NONCES", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25.68"),
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_NONCES.getInstance(),
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25.69"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_NONCES.getInstance(),
                        XY_NONCES.XY_NONCES_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_70"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25,
                        XY_NONCES.getInstance(),
                        XY_NONCES.XY_NONCES_N1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".25" + "_71"),

                // 26-27
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 27),

                // 28
                new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION,
                        28, Parameters.LOG_WORKFLOW_TRACE,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".28" + "_0"),

                // 29-30
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 29),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 30),

                // 31
                // rename the old tables, recreate them and copy the data back from the renamed ones
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_FILE_SYSTEMS.getInstance(),
                        XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_0"),

                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        "stepRenameFileSystemsTable",
                        "RENAME_TABLE_STEP", "XY_FILE_SYSTEMS", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_1"),

                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_FILE_SYSTEMS.getInstance(),
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_2"),

                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        "stepRepopulateFileSystemsTable",
                        "REPOPULATE_TABLE_STEP", "XY_FILE_SYSTEMS",
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_3"),

                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_FILE_SYSTEMS.getInstance(),
                        XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_4"),

                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_SERVER_GROUP_PARAMETERS.getInstance(),
                        XY_SERVER_GROUP_PARAMETERS.XY_SVR_GRP_PRMS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_5"),

                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        "stepRenameServerGroupParametersTable",
                        "RENAME_TABLE_STEP", "XY_SERVER_GROUP_PARAMETERS",
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_6"),

                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_SERVER_GROUP_PARAMETERS.getInstance(),
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_7"),
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        "stepRepopulateServerGroupParametersTable",
                        "REPOPULATE_TABLE_STEP", "XY_SERVER_GROUP_PARAMETERS",
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_8"),

                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_SERVER_GROUP_PARAMETERS.getInstance(),
                        XY_SERVER_GROUP_PARAMETERS.XY_SVR_GRP_PRMS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_9"),

                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_PRIVATE_GROUPS.getInstance(),
                        XY_PRIVATE_GROUPS.XY_PR_GRPS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_10"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_PRIVATE_GROUPS.getInstance(),
                        XY_PRIVATE_GROUPS.XY_PR_GRPS_U2,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_11"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_PRIVATE_GROUPS.getInstance(),
                        XY_PRIVATE_GROUPS.XY_PR_GRPS_U3,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_12"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_PRIVATE_GROUPS.getInstance(),
                        XY_PRIVATE_GROUPS.XY_PR_GRPS_N1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_13"),

                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        "stepRenamePrivateGroupsTable",
                        "RENAME_TABLE_STEP", "XY_PRIVATE_GROUPS",
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_14"),

                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_PRIVATE_GROUPS.getInstance(),
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_15"),
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        "stepRepopulatePrivateGroupsTable",
                        "REPOPULATE_TABLE_STEP", "XY_PRIVATE_GROUPS",
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_16"),

                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_PRIVATE_GROUPS.getInstance(),
                        XY_PRIVATE_GROUPS.XY_PR_GRPS_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_17"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_PRIVATE_GROUPS.getInstance(),
                        XY_PRIVATE_GROUPS.XY_PR_GRPS_U2,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_18"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_PRIVATE_GROUPS.getInstance(),
                        XY_PRIVATE_GROUPS.XY_PR_GRPS_U3,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_19"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_PRIVATE_GROUPS.getInstance(),
                        XY_PRIVATE_GROUPS.XY_PR_GRPS_N1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_20"),

                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_LDAP_USER_TEMPLATES.getInstance(),
                        XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_21"),

                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_LDAP_USER_TEMPLATES.getInstance(),
                        XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U2,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_22"),
                new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_LDAP_USER_TEMPLATES.getInstance(),
                        XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U3,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_23"),
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        "stepRenameLDAPUserTemplatesTable",
                        "RENAME_TABLE_STEP", "XY_LDAP_USER_TEMPLATES",
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_24"),

                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_LDAP_USER_TEMPLATES.getInstance(),
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_25"),

                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        "stepRepopulateLDAPUserTemplatesTable",
                        "REPOPULATE_TABLE_STEP", "XY_LDAP_USER_TEMPLATES",
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_26"),

                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_LDAP_USER_TEMPLATES.getInstance(),
                        XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U1,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_27"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_LDAP_USER_TEMPLATES.getInstance(),
                        XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U2,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_28"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31,
                        XY_LDAP_USER_TEMPLATES.getInstance(),
                        XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U3,
                        "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".31" + "_29"),

                // 32
                new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 32, Parameters.LDAP_WEBUI_SEARCH_USER_DN, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".32" + "_0"),
                new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 32, Parameters.LDAP_WEBUI_SEARCH_PASSWORD, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".32" + "_1"),
                new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 32, Parameters.LDAP_WEBUI_RESTRICT_SEARCH_SUBQUERY, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".32" + "_2"),
                new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 32, Parameters.LDAP_WEBUI_RESTRICT_SEARCH_GROUP, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".32" + "_3"),

                //33-34
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 33),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 34),

                // 35
                new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 35, XY_VIRTUAL_SERVERS.getInstance(), XY_VIRTUAL_SERVERS.CLASS_ADMIN_GROUP_ID, false, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".35" + "_0"),
                new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 35, XY_VIRTUAL_SERVERS.getInstance(), XY_VIRTUAL_SERVERS.CLASS_USERS_GROUP_ID, false, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".35" + "_1"),

                // 36
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 36),

                // 37
                new AddSequenceUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 37, "xy_expired_entries", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".37" + "_1"),

                //38-40
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 38),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 39),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 40),

                // 41
                new RenameTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 41, XY_DIR_CFG.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".41" + "_0", getUpgradePrefix()),
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 41, XY_DIR_CFG.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".41" + "_1"),

                // do the same for XY_USER_TEMPLATE
                new RenameTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 41, XY_USER_TEMPLATE.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".41" + "_2", getUpgradePrefix()),
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 41, XY_USER_TEMPLATE.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".41" + "_3"),

                // 42-43
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 42),
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 43),

                // 44
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44,
                        "stepFixOld_XY_DIR_CFG",
                        "PROCESS_TABLE", "XY_DIR_CFG", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_0"),
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44,
                        "stepFixOld_XY_USER_TEMPLATE",
                        "PROCESS_TABLE", "XY_USER_TEMPLATE", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_1"),
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44, XY_DIR_CFG.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_2"),
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44, XY_USER_TEMPLATE.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_3"),
                // drop old indices
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44,
                        "stepDropOLD_XY_DIR_CFG_Index",
                        "PROCESS_TABLE", "XY_DIR_CFG", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_4"),
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44,
                        "stepDropOLD_XY_USER_TEMPLATE_Index",
                        "PROCESS_TABLE", "XY_USER_TEMPLATE", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_5"),
                // create the correct indices
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44, XY_DIR_CFG.getInstance(), XY_DIR_CFG.XY_DIR_CFG_U1, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_6"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44, XY_USER_TEMPLATE.getInstance(), XY_USER_TEMPLATE.XY_U_TEMPLT_U1, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_7"),

                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44,
                        "stepDropXY_DIR_CFGIndex",
                        "PROCESS_TABLE", "XY_DIR_CFG", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_7b"),
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44,
                        "stepRenameXY_DIR_CFG",
                        "PROCESS_TABLE", "XY_DIR_CFG", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_7c"),
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44, XY_DIR_CFG.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_7d"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44, XY_DIR_CFG.getInstance(), XY_DIR_CFG.XY_DIR_CFG_U1, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_7e"),
                // repopulate tables
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44,
                        "stepRepopulateDirectoryTemplateTable",
                        "PROCESS_TABLE", "XY_DIR_CFG", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_8"),

                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44,
                        "stepRepopulateUserTemplateTable",
                        "PROCESS_TABLE", "XY_USER_TEMPLATE", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".44_9"),

                // 45
                new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 45, XY_EXPIRED_ENTRIES.getInstance(), "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".45_1"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 45, XY_EXPIRED_ENTRIES.getInstance(), XY_EXPIRED_ENTRIES.XY_EXP_ENTRIES_U1, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".45_2"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 45, XY_EXPIRED_ENTRIES.getInstance(), XY_EXPIRED_ENTRIES.XY_EXP_ENTRIES_N1, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".45_3"),
                new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 45, XY_EXPIRED_ENTRIES.getInstance(), XY_EXPIRED_ENTRIES.XY_EXP_ENTRIES_N2, "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".45_4"),

                // 46
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 46,
                        "stepReplaceNullsInDirectoryTemplateTable",
                        "PROCESS_TABLE", "XY_DIR_CFG", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".46_0"),
                new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 46,
                        "stepReplaceNullsInUserTemplateTable",
                        "PROCESS_TABLE", "XY_USER_TEMPLATE", "G" + MAJOR_VERSION + "." + MINOR_VERSION + ".46_1"),

                // 47
                new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 47)};
        // The order carries dependencies. Steps 10 and 21 write the VALUE column of
        // XY_SERVER_GROUP_PARAMETERS, while step 46 reads PARAMETER_VALUE; the change between them
        // happens at 31_8, when the table is recreated and VALUE is copied into PARAMETER_VALUE.
        // Step 44 must also follow step 41, because its probes look for the prefixed copies that
        // 41 may already have made.
        return l_steps;
    }

    /**
     * Returns "V420_", the prefix for renamed copies. For example, the file systems rename at 31_1
     * and the repopulate at 31_3 agree on the source "V420_XY_FILE_SYSTEMS" only because both take
     * their prefix from here.
     */
    @Override
    public String getUpgradePrefix() {
        return UPGRADE_PREFIX;
    }

    /**
     * Runs at 44_7b. It removes XY_DIR_CFG_U1 from the XY_DIR_CFG table that 44_2 created and 44_6
     * indexed, so that 44_7c can rename that table and 44_7e can create an index with the same
     * name on the table made at 44_7d.
     */
    public void stepDropXY_DIR_CFGIndex()
            throws InstallModelException, SQLException,
            NoValueException {
        DropIndexUpgradeStep.dropIndex(
                this, XY_DIR_CFG.getInstance(), XY_DIR_CFG.XY_DIR_CFG_U1);
    }

    /**
     * Runs at 44_7c and moves the current XY_DIR_CFG aside under the prefix "V420_4_3_44_b". That
     * prefix differs from both prefixes used in stepFixOld_XY_DIR_CFG, so the V420_ copy that 44_8
     * reads from is left in place.
     */
    public void stepRenameXY_DIR_CFG()
            throws InstallModelException, SQLException,
            NoValueException {
        renameTable(this, XY_DIR_CFG.getInstance(), "V420_4_3_44_b", "RENAME_DIR_CFG");
    }


    /**
     * Renames the old XY_DIR_CFG table out of the way.
     * If the prefixed table already exists, the rename has
     * already been done, so the table is renamed with a
     * different prefix instead.
     */
    public void stepFixOld_XY_DIR_CFG()
            throws InstallModelException, SQLException,
            NoValueException {
        // This query only probes whether the prefixed copy exists; its rows are never read. Any
        // SQLException takes the catch path, whether the table is missing or the query fails for
        // some other reason.
        String l_sql = "SELECT * FROM " + getUpgradePrefix() + "XY_DIR_CFG";
        Connection l_dbcon = null;
        try {
            // If getConnection itself throws SQLException, l_dbcon stays null, so the catch branch
            // skips the rollback and still performs the first-time rename.
            l_dbcon = this.getConnection();
            // Success means a V420_XY_DIR_CFG table already exists, for example from the rename at
            // 41_0. The current table then goes aside under "V420_4_3_44_" with its own step id,
            // while the existing V420_ copy stays as the table that 44_4 and 44_8 work on.
            getPreparedStatement(l_sql).execute();
            //if we get here, that table exists - we have already done this step
            //issue the rename but do it with a different number
            renameTable(this, XY_DIR_CFG.getInstance(), "V420_4_3_44_", "RENAME_DIR_CFG_VP");
        } catch (SQLException l_sqe) {
            //if we get here, the table does not exist yet
            //catch the exception (and rollback) and continue on
            if (l_dbcon != null) {
                // Discards the failed probe before the rename is issued. If the rollback itself
                // fails, its SQLException leaves the method and the rename does not happen.
                l_dbcon.rollback();
            }

            // First-time path: the table goes under the V420_ prefix with step id RENAME_DIR_CFG,
            // which is the same step id that stepRenameXY_DIR_CFG passes with its own prefix.
            renameTable(this, XY_DIR_CFG.getInstance(), getUpgradePrefix(), "RENAME_DIR_CFG");
        }
    }

    /**
     * This is analagous to the stepFixOld_XY_DIR_CFG
     * for the XY_USER_TEMPLATE table: the rename with the
     * upgrade prefix is only done once.
     */
    public void stepFixOld_XY_USER_TEMPLATE()
            throws InstallModelException, SQLException,
            NoValueException {
        // Same probe-then-rename scheme as stepFixOld_XY_DIR_CFG, applied to XY_USER_TEMPLATE and
        // run at 44_1. Success means V420_XY_USER_TEMPLATE already exists.
        String l_sql = "SELECT * FROM " + getUpgradePrefix() + "XY_USER_TEMPLATE";
        Connection l_dbcon = null;
        try {
            // A failure here also leaves l_dbcon null, so no rollback is attempted and the catch
            // path renames with the V420_ prefix.
            l_dbcon = getConnection();

            // The prefixed copy is present, so the current table is renamed under "V420_4_3_44_"
            // with step id RENAME_USER_TEMPLATE_VP, and the V420_ copy that 44_9 reads from is
            // left alone.
            getPreparedStatement(l_sql).execute();
            //no exception thrown if we got here -
            //that means we already did this rename
            renameTable(this, XY_USER_TEMPLATE.getInstance(), "V420_4_3_44_", "RENAME_USER_TEMPLATE_VP");
        } catch (SQLException l_sqe) {
            if (l_dbcon != null) {
                // Clears the failed probe before the first-time rename, which uses the V420_
                // prefix and step id RENAME_USER_TEMPLATE.
                l_dbcon.rollback();
            }

            renameTable(this, XY_USER_TEMPLATE.getInstance(), getUpgradePrefix(), "RENAME_USER_TEMPLATE");
        }
    }

    /**
     * Runs at 44_4, on the copy left by 44_0 under the V420_ prefix. That copy still carries the
     * constraint XY_DIR_CFG_U1, and 44_6 creates an index with that same name on the new
     * XY_DIR_CFG.
     */
    public void stepDropOLD_XY_DIR_CFG_Index()
            throws InstallModelException, SQLException,
            NoValueException {
        // The statement is written out by hand because the target is the prefixed table name, not
        // the table object that the table-and-index form of dropIndex would use. For example, it
        // becomes "ALTER TABLE V420_XY_DIR_CFG DROP CONSTRAINT XY_DIR_CFG_U1".
        String l_sql = "ALTER TABLE " + getUpgradePrefix() + "XY_DIR_CFG DROP CONSTRAINT XY_DIR_CFG_U1";
        DropIndexUpgradeStep.dropIndex(this, l_sql);
    }

    /**
     * Runs at 44_5 and mirrors the directory step. It drops XY_U_TEMPLT_U1 from the V420_ copy of
     * XY_USER_TEMPLATE before 44_7 creates an index of the same name on the new table.
     */
    public void stepDropOLD_XY_USER_TEMPLATE_Index()
            throws InstallModelException, SQLException,
            NoValueException {
        String l_sql = "ALTER TABLE " + getUpgradePrefix() + "XY_USER_TEMPLATE DROP CONSTRAINT XY_U_TEMPLT_U1";
        DropIndexUpgradeStep.dropIndex(this, l_sql);
    }

    /**
     * Runs at 46_0, after 44_8 has inserted rows with nine columns left NULL. Every update here
     * touches only rows where the target column is still null, so running it again leaves values
     * that are already filled unchanged.
     */
    public void stepReplaceNullsInDirectoryTemplateTable()
            throws InstallModelException, SQLException,
            NoValueException {
        // build the sql - most of it is the pre-amble
        String l_startOfSql = "UPDATE XY_DIR_CFG SET ";

        // Only the first returned row is used, and there is no GROUP_NAME filter, so if several
        // groups define the parameter, the row the database returns first decides the value. The
        // column is read as PARAMETER_VALUE, the name it has after 31_8.
        String l_quotaSql = "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.Security.NewUserQuotaMBytes'";
        ResultSet l_results = getPreparedStatement(l_quotaSql).executeQuery();
        String l_quotaStringValue = null;
        if (l_results.next()) {
            l_quotaStringValue = l_results.getString(1);
        }
        l_results.close();
        // Stays -1 when the parameter row is missing or its value is null. Otherwise the stored
        // megabytes are scaled to bytes: "100" gives 100 * 1024 * 1024 = 104857600. A non-numeric
        // value makes Long.parseLong throw NumberFormatException, which is not caught here and
        // ends the step.
        long l_quota = -1;
        if (l_quotaStringValue != null) {
            l_quota = Long.parseLong(l_quotaStringValue) * 1024 * 1024;
        }
        StringBuffer l_sql = new StringBuffer();
        l_sql.append(l_startOfSql);
        l_sql.append(" QUOTA = ");
        l_sql.append(" ? ");
        l_sql.append(" WHERE QUOTA IS NULL ");
        // The quota is bound as a parameter rather than written into the SQL text, so the -1
        // default and large byte counts reach the database as a long.
        PreparedStatement l_stmt = getPreparedStatement(l_sql.toString());
        l_stmt.setLong(1, l_quota);
        l_stmt.execute();

        // The bandwidth parameter is already in bytes, so it is parsed without scaling. It
        // defaults to -1 when absent, and like the quota it throws NumberFormatException on a
        // non-numeric value.
        String l_bwSql = "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.Security.NewUserIntervalBandwidthQuotaBytes'";
        l_results = getPreparedStatement(l_bwSql).executeQuery();
        String l_bwStringValue = null;
        if (l_results.next()) {
            l_bwStringValue = l_results.getString(1);
        }
        l_results.close();
        long l_bw = -1;
        if (l_bwStringValue != null) {
            l_bw = Long.parseLong(l_bwStringValue);
        }

        l_sql = new StringBuffer();
        l_sql.append(l_startOfSql);
        l_sql.append(" BANDWIDTH_QUOTA = ");
        l_sql.append(" ? ");
        l_sql.append(" WHERE BANDWIDTH_QUOTA IS NULL ");
        l_stmt = getPreparedStatement(l_sql.toString());
        l_stmt.setLong(1, l_bw);
        l_stmt.execute();

        // OWNER gets the fixed literal 'XY_CREATOR' wherever it is null; no parameter lookup is
        // involved.
        l_sql = new StringBuffer();
        l_sql.append(l_startOfSql);
        l_sql.append(" OWNER = ");
        l_sql.append("'XY_CREATOR'");
        l_sql.append(" WHERE OWNER IS NULL ");
        getPreparedStatement(l_sql.toString()).execute();

        // QUOTA_LOCKED defaults to 'Y' for every row that the copy at 44_8 left null.
        l_sql = new StringBuffer();
        l_sql.append(l_startOfSql);
        l_sql.append(" QUOTA_LOCKED = ");
        l_sql.append(" 'Y' ");
        l_sql.append(" WHERE QUOTA_LOCKED IS NULL ");
        getPreparedStatement(l_sql.toString()).execute();

        // Four root-property flags fill four columns. For example, if the property
        // default-versioning holds "true", DEFAULT_VERSIONING becomes 'Y'; if no row is found, it
        // becomes 'N'. The two writeable variants fill FORCED_VERSIONING and FORCED_LOGGING and
        // default to 'Y'.
        setDirectoryTemplateValueFromRootProperty("default-versioning",
                "DEFAULT_VERSIONING", "N");
        setDirectoryTemplateValueFromRootProperty("default-access-logging",
                "DEFAULT_LOGGING", "N");
        setDirectoryTemplateValueFromRootProperty("default-versioning-writeable",
                "FORCED_VERSIONING", "Y");
        setDirectoryTemplateValueFromRootProperty("default-access-logging-writeable",
                "FORCED_LOGGING", "Y");

        // TEMPLATE_NAME = NAME
        l_sql = new StringBuffer();
        // Copies NAME from the same row into TEMPLATE_NAME. Rows whose NAME is null keep a null
        // TEMPLATE_NAME.
        l_sql.append(l_startOfSql);
        l_sql.append(" TEMPLATE_NAME = ");
        l_sql.append(" NAME ");
        l_sql.append(" WHERE TEMPLATE_NAME IS NULL ");
        getPreparedStatement(l_sql.toString()).execute();
    }


    /**
     * Runs at 46_1 and fills XY_USER_TEMPLATE columns that are still null, reading defaults from
     * the server group parameters under their post-31 column name PARAMETER_VALUE.
     */
    public void stepReplaceNullsInUserTemplateTable()
            throws InstallModelException, SQLException,
            NoValueException {
        // build the sql - most of it is the pre-amble
        String l_startOfSql = "UPDATE XY_USER_TEMPLATE SET ";

        String l_vServerSql = "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.Internal.DefaultVirtualServer'";
        ResultSet l_results = getPreparedStatement(l_vServerSql).executeQuery();
        // Falls back to 0 when no row is found. Integer.parseInt throws NumberFormatException both
        // for a null string and for non-numeric text, and the catch keeps 0 in either case, so "7"
        // gives 7 while "abc" gives 0.
        int l_vServer = 0;
        if (l_results.next()) {
            try {
                String l_vString = l_results.getString(1);
                l_vServer = Integer.parseInt(l_vString);
            } catch (NumberFormatException l_nfe) {
                // keep the default virtual server id of 0
            }
        }
        l_results.close();

        // The virtual server id is bound with setInt, so it is always sent to the database as a
        // number.
        StringBuffer l_sql = new StringBuffer();
        l_sql.append(l_startOfSql);
        l_sql.append(" HOME_DIRECTORY_VIRTUAL_SERVER = ");
        l_sql.append(" ? ");
        l_sql.append(" WHERE HOME_DIRECTORY_VIRTUAL_SERVER IS NULL ");
        PreparedStatement l_stmt = getPreparedStatement(l_sql.toString());
        l_stmt.setInt(1, l_vServer);
        l_stmt.execute();

        // HOME_DIRECTORY_LOCATION defaults to the literal '/'.
        l_sql = new StringBuffer();
        l_sql.append(l_startOfSql);
        l_sql.append(" HOME_DIRECTORY_LOCATION = ");
        l_sql.append(" '/' ");
        l_sql.append(" WHERE HOME_DIRECTORY_LOCATION IS NULL ");
        getPreparedStatement(l_sql.toString()).execute();

        // The timezone comes from a scalar subquery inside the UPDATE itself. If the parameter row
        // is absent, the subquery yields NULL and TIMEZONE_ID stays null.
        l_sql = new StringBuffer();
        l_sql.append(l_startOfSql);
        l_sql.append(" TIMEZONE_ID = ");
        l_sql.append(" (SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.StorageServer.DefaultTimezone') ");
        l_sql.append(" WHERE TIMEZONE_ID IS NULL ");
        getPreparedStatement(l_sql.toString()).execute();

        // LANGUAGE_CODE is filled the same way from its own parameter; when that parameter is
        // missing, the column stays null.
        l_sql = new StringBuffer();
        l_sql.append(l_startOfSql);
        l_sql.append(" LANGUAGE_CODE = ");
        l_sql.append(" (SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.StorageServer.DefaultLanguage') ");
        l_sql.append(" WHERE LANGUAGE_CODE IS NULL ");
        getPreparedStatement(l_sql.toString()).execute();

        // The integer 3 is appended directly into the SQL text, giving "DATE_TIME_FORMAT_MASK =
        // 3".
        l_sql = new StringBuffer();
        l_sql.append(l_startOfSql);
        l_sql.append(" DATE_TIME_FORMAT_MASK = ");
        l_sql.append(3);
        l_sql.append(" WHERE DATE_TIME_FORMAT_MASK IS NULL ");
        getPreparedStatement(l_sql.toString()).execute();
    }

    /**
     * Runs at 44_9 and copies every row from the V420_ copy of XY_USER_TEMPLATE into the table
     * created at 44_3, matching columns by name.
     */
    public void stepRepopulateUserTemplateTable()
            throws InstallModelException, SQLException,
            NoValueException {
        StringBuffer l_sql = new StringBuffer("INSERT INTO ");
        l_sql.append("XY_USER_TEMPLATE");
        l_sql.append(" (");
        StringBuffer l_columnList = new StringBuffer();
        StringBuffer l_selectList = new StringBuffer();
        //model the columns and "select ..." part based on data in the new table
        Column[] l_columns = XY_USER_TEMPLATE.getInstance().getColumns(MAJOR_VERSION, MINOR_VERSION, 41);
        for (int i = 0; i < l_columns.length; i++) {
            // model the select list based on whether stuff is null (canBeNull) and whether we have that field
            if (l_columns[i].canBeNull() && (!(l_columns[i].getVersion().existsInVersion(MAJOR_VERSION, MINOR_VERSION, 40)))) {
                l_selectList.append("NULL");
            } else
                l_selectList.append(l_columns[i].getName());
            l_columnList.append(l_columns[i].getName());
            // A comma goes after every entry except the last, in both lists together, which keeps
            // the two lists the same length and in the same order.
            if (i + 1 < l_columns.length) {
                l_columnList.append(",");
                l_selectList.append(",");
            }
        }
        l_sql.append(l_columnList.toString());
        l_sql.append(") SELECT ");
        l_sql.append(l_selectList.toString());
        l_sql.append(" FROM ");
        // The source table name comes from InstallerUtil.truncateTableName with the V420_ prefix,
        // the same helper the directory step uses, so both steps read the V420_ copies.
        l_sql.append(InstallerUtil.truncateTableName("XY_USER_TEMPLATE", getUpgradePrefix()));

        getPreparedStatement(l_sql.toString()).execute();
    }


    /**
     * Runs at 44_8 and rebuilds XY_DIR_CFG from two old copies at once: most columns come from the
     * V420_ XY_DIR_CFG copy, aliased XDC, and TRASH_PATH comes from the V420_ XY_USER_TEMPLATE
     * copy, aliased XUT.
     */
    public void stepRepopulateDirectoryTemplateTable()
            throws InstallModelException, SQLException,
            NoValueException {
        StringBuffer l_sql = new StringBuffer("INSERT INTO ");
        l_sql.append("XY_DIR_CFG");
        l_sql.append(" (");
        StringBuffer l_columnList = new StringBuffer();
        StringBuffer l_selectList = new StringBuffer();

        //model the columns and "select ..." part based on data in the new table
        Column[] l_columns = XY_DIR_CFG.getInstance().getColumns(MAJOR_VERSION, MINOR_VERSION, 41);
        for (int i = 0; i < l_columns.length; i++) {
            // These nine columns are inserted as NULL and are filled at 46_0 by
            // stepReplaceNullsInDirectoryTemplateTable. Adding a name to this list therefore also
            // needs a matching fill step, or the column stays null.
            if (l_columns[i].getName().equals("QUOTA") ||
                    l_columns[i].getName().equals("BANDWIDTH_QUOTA") ||
                    l_columns[i].getName().equals("OWNER") ||
                    l_columns[i].getName().equals("QUOTA_LOCKED") ||
                    l_columns[i].getName().equals("DEFAULT_VERSIONING") ||
                    l_columns[i].getName().equals("FORCED_VERSIONING") ||
                    l_columns[i].getName().equals("DEFAULT_LOGGING") ||
                    l_columns[i].getName().equals("FORCED_LOGGING") ||
                    l_columns[i].getName().equals("TEMPLATE_NAME")) {

                // these are left null here and filled in later
                l_selectList.append("NULL");
            } else if (l_columns[i].getName().equals("TRASH_PATH")) {
                // TRASH_PATH is the one column taken from the joined user template row instead of
                // the directory row.
                l_selectList.append("XUT.");
                l_selectList.append(l_columns[i].getName());
            } else {
                // Any other column is read from XDC under its own name, so each column of the
                // 4.3.41 model outside the lists above must exist in the old directory copy.
                l_selectList.append("XDC.");
                l_selectList.append(l_columns[i].getName());
            }

            l_columnList.append(l_columns[i].getName());
            if (i + 1 < l_columns.length) {
                l_columnList.append(",");
                l_selectList.append(",");
            }
        }
        l_sql.append(l_columnList.toString());
        l_sql.append(") SELECT ");
        l_sql.append(l_selectList.toString());
        l_sql.append(" FROM ");
        // The FROM clause joins the two copies on XUT.ROOT_DIR_CFG = XDC.DIR_CFG_ID. It is an
        // inner join: a directory row referenced by two templates is inserted twice, and a
        // directory row that no template references is not copied at all.
        l_sql.append(InstallerUtil.truncateTableName("XY_DIR_CFG", getUpgradePrefix()));
        l_sql.append(" XDC, ");
        l_sql.append(InstallerUtil.truncateTableName("XY_USER_TEMPLATE", getUpgradePrefix()));
        l_sql.append(" XUT ");
        l_sql.append(" WHERE XUT.ROOT_DIR_CFG = XDC.DIR_CFG_ID");

        getPreparedStatement(l_sql.toString()).execute();
    }


    /**
     * Runs at 10_1 and copies the FullTextSearchClass value into ContentSearchClass, but only when
     * FullTextSearchClass holds one of the two listed class names. The EXISTS clause does not
     * refer to the outer row, so it acts as a single yes-or-no test for the whole update. The
     * column is named VALUE because step 31 has not yet renamed it.
     */
    public void stepUpdateContentSearchParameterValue()
            throws Exception {
        String l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE = "
                + "(SELECT VALUE FROM XY_SERVER_GROUP_PARAMETERS "
                + "             WHERE PARAMETER_NAME = 'Bridelin.StorageServer.FullTextSearchClass') "
                + "WHERE PARAMETER_NAME = 'Bridelin.StorageServer.ContentSearchClass' AND EXISTS "
                + "    (SELECT -1 FROM XY_SERVER_GROUP_PARAMETERS WHERE "
                + "     PARAMETER_NAME = 'Bridelin.StorageServer.FullTextSearchClass' "
                + "    AND (VALUE = 'com.bridelin.plugins.lucene.LuceneSearch' "
                + "        OR VALUE = 'com.bridelin.plugins.intermedia.IntermediaTextSearch')) ";
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        l_stmt.execute();
    }

    /**
     * Runs at 10_2, after the copy above, and blanks FullTextSearchClass when it is the
     * case-insensitive implementation or equals ContentSearchClass. For example, if both held the
     * Lucene class after 10_1, this update sets FullTextSearchClass to ''. Swapping the two steps
     * would leave nothing to copy at 10_1.
     */
    public void stepUpdateFullTextSearchParameterValue()
            throws Exception {
        String l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE = '' "
                + "WHERE PARAMETER_NAME = 'Bridelin.StorageServer.FullTextSearchClass' "
                + "AND (VALUE = 'com.bridelin.webdav.dasl.CaseInsensitiveTextSearchImpl' "
                + "      OR VALUE = (SELECT VALUE FROM XY_SERVER_GROUP_PARAMETERS "
                + "        WHERE PARAMETER_NAME = 'Bridelin.StorageServer.ContentSearchClass')) ";
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        l_stmt.execute();
    }

    /**
     * Runs at step 12 and removes one Lucene listener class name from the async listener list,
     * checking the name in either of its two package forms.
     */
    public void stepUpdateAsyncEventListenerParameterValue()
            throws Exception {
        final String LUCENE_LISTENER_42 = "com.bridelin.plugins.lucene.LuceneEventListener";
        final String LUCENE_LISTENER_43 = "com.bridelin.plugins.lucene.index.LuceneEventListener";

        // LIKE '%name%' matches the class name anywhere in the stored list. Dots are ordinary
        // characters in LIKE; only % and _ act as wildcards.
        String l_select = "SELECT VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE "
                + "PARAMETER_NAME = 'Bridelin.Internal.AsyncEventListenerClasses' "
                + "AND (VALUE LIKE '%" + LUCENE_LISTENER_42 + "%' "
                + " OR VALUE LIKE '%" + LUCENE_LISTENER_43 + "%') ";
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_select);

        ResultSet l_rset = null;
        String l_value = null;
        try {
            // Only the first matching row is read, and the result set is closed in the finally
            // block even if reading it fails.
            l_rset = l_stmt.executeQuery();
            if (l_rset.next()) {
                l_value = l_rset.getString(1);
            }
        } finally {
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }

        String l_newValue = null;
        if (l_value != null) {
            // The first name is tested before the second, so a value containing both loses only
            // the first, since parseOutOfValue removes just one occurrence.
            if (l_value.indexOf(LUCENE_LISTENER_42) != -1) {
                l_newValue = parseOutOfValue(LUCENE_LISTENER_42, l_value);
            } else if (l_value.indexOf(LUCENE_LISTENER_43) != -1) {
                l_newValue = parseOutOfValue(LUCENE_LISTENER_43, l_value);
            }
        }

        // No update is issued when no row matched. Otherwise the new value is written to every row
        // with that parameter name, whatever its GROUP_NAME.
        if (l_newValue != null) {
            String l_update = "UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE = ? "
                    + "WHERE PARAMETER_NAME = 'Bridelin.Internal.AsyncEventListenerClasses' ";
            PreparedStatement l_stmt2 = getGlobalSchemaPreparedStatement(l_update);
            l_stmt2.setString(1, l_newValue);
            l_stmt2.execute();
        }
    }

    /**
     * Runs at 16_13. The table and column are fixed in this SQL; the string array given to the
     * matching step entry is not read here.
     */
    public void stepAddValidatorColumn()
            throws Exception {
        String l_sql = "ALTER TABLE XY_PROPERTY_DEFINITIONS ADD VALIDATOR_CLASS TEXT";
        PreparedStatement l_stmt = getPreparedStatement(l_sql);
        l_stmt.execute();
    }

    /**
     * Runs at 22_0 and removes the table created at 16_2, so that 22_1 can create it again and
     * 22_3 to 22_5 can add its indices. A drop error that the database info accepts is rolled back
     * and ignored.
     */
    public void stepDrop_XY_PROPERTY_VALUE_CHOICES()
            throws Exception {
        dropTable(XY_PROPERTY_VALUE_CHOICES.getInstance());
    }

    /**
     * Reached at 25.68 only through the exact string "setpDrop_XY_NONCES" in the step list.
     * XY_NONCES is then recreated at 25.69 and indexed at 25_70 and 25_71.
     */
    public void setpDrop_XY_NONCES()
            throws Exception {
        dropTable(XY_NONCES.getInstance());
    }

    /**
     * Runs at 31_1, after 31_0 has dropped the table's index, and moves the table aside under the
     * V420_ prefix with step id RENAME_FILE_SYSTEMS.
     */
    public void stepRenameFileSystemsTable()
            throws Exception {
        renameTable(this, XY_FILE_SYSTEMS.getInstance(), getUpgradePrefix(), "RENAME_FILE_SYSTEMS");
    }

    public void stepRepopulateFileSystemsTable()
            throws SQLException, NoValueException,
            InstallModelException {
        // Values are matched by position: the old TYPE column fills FILE_SYSTEM_TYPE, and every
        // other column keeps its name. The source resolves to "V420_XY_FILE_SYSTEMS". Columns of
        // the new table that are not listed here get whatever the table definition gives them.
        String l_insertSql = "INSERT INTO XY_FILE_SYSTEMS ( NAME, FILE_SYSTEM_TYPE, DB_USERNAME, DB_PASSWORD, "
                + "  DATABASE_TYPE, JDBC_CONNECTION_URL, CONNECTION_EXPIRATION_MINUTES, "
                + "  MAX_CONNECTIONS, MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, "
                + "  STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, "
                + "  SYSTEM_DELETE_AUDIT_DAYS, DISPLAY_NAME, FILTER_CLASS )"
                + "SELECT NAME, TYPE, DB_USERNAME, DB_PASSWORD, "
                + "  DATABASE_TYPE, JDBC_CONNECTION_URL, CONNECTION_EXPIRATION_MINUTES, "
                + "  MAX_CONNECTIONS, MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, "
                + "  STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, "
                + "  SYSTEM_DELETE_AUDIT_DAYS, DISPLAY_NAME, FILTER_CLASS FROM "
                + getUpgradePrefix() + "XY_FILE_SYSTEMS";

        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_insertSql);
        l_stmt.executeUpdate();
    }

    /**
     * Runs at 31_6, after 31_5 has dropped the index, and moves XY_SERVER_GROUP_PARAMETERS aside
     * under the V420_ prefix.
     */
    public void stepRenameServerGroupParametersTable()
            throws Exception {
        renameTable(this, XY_SERVER_GROUP_PARAMETERS.getInstance(), getUpgradePrefix(), "RENAME_SG_PARAMS");
    }

    public void stepRepopulateServerGroupParametersTable()
            throws SQLException, NoValueException,
            InstallModelException {
        // Copies the old VALUE into the new PARAMETER_VALUE, which is why steps after 31 read
        // PARAMETER_VALUE. The source is the fixed name V420_RVER_GROUP_PARAMETERS rather than
        // prefix + table name, so it depends on the rename at 31_6 producing exactly that name.
        String l_insertSql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS ( GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, PARAMETER_VALUE )"
                + "SELECT GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, VALUE FROM V420_RVER_GROUP_PARAMETERS";

        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_insertSql);
        l_stmt.executeUpdate();
    }


    /**
     * Runs at 31_14, after the four indices of the table were dropped at 31_10 to 31_13, and
     * renames the table under the V420_ prefix.
     */
    public void stepRenamePrivateGroupsTable()
            throws Exception {
        renameTable(this, XY_PRIVATE_GROUPS.getInstance(), getUpgradePrefix(), "RENAME_PRIVATE_GROUPS");
    }

    public void stepRepopulatePrivateGroupsTable()
            throws SQLException, NoValueException,
            InstallModelException {
        // The old PASSWORD column becomes GROUP_PASSWORD; the other seven columns are copied under
        // the same names.
        String l_insertSql = "INSERT INTO XY_PRIVATE_GROUPS ( SHORT_ID, GROUP_PRINCIPAL_ID, DISPLAY_NAME, OWNER_PRINCIPAL_ID, "
                + "  CREATION_DATE, GROUP_PASSWORD, GROUP_KEY, EXPIRATION_DATE ) "
                + "SELECT SHORT_ID, GROUP_PRINCIPAL_ID, DISPLAY_NAME, OWNER_PRINCIPAL_ID, "
                + "  CREATION_DATE, PASSWORD, GROUP_KEY, EXPIRATION_DATE FROM " + getUpgradePrefix() + "XY_PRIVATE_GROUPS";

        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_insertSql);
        l_stmt.executeUpdate();
    }

    /**
     * Runs at 31_24, once its three indices are gone, and moves the LDAP user templates table
     * aside under the V420_ prefix.
     */
    public void stepRenameLDAPUserTemplatesTable()
            throws Exception {
        renameTable(this, XY_LDAP_USER_TEMPLATES.getInstance(), getUpgradePrefix(), "RENAME_LDAP_U_TEMP");
    }

    public void stepRepopulateLDAPUserTemplatesTable()
            throws SQLException, NoValueException,
            InstallModelException {
        // ID is copied explicitly, so existing template ids survive the rebuild, and the old VALUE
        // column becomes LDAP_VALUE.
        String l_insertSql = "INSERT INTO XY_LDAP_USER_TEMPLATES (ID, LDAP_VALUE, TEMPLATE_NAME, SEQUENCE_NUMBER, MAPPING_TYPE ) "
                + "SELECT ID, VALUE, TEMPLATE_NAME, SEQUENCE_NUMBER, MAPPING_TYPE FROM " + getUpgradePrefix() + "XY_LDAP_USER_TEMPLATES";

        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_insertSql);
        l_stmt.executeUpdate();
    }


    /**
     * Runs at 21_2. It stores the attribute parameter under its old name, with the default value
     * of the newer parameter.
     */
    public void stepAdd50NewUserTemplateManagerAttributeParameter()
            throws SQLException, NoValueException,
            InstallModelException {
        addOldParameterWithNewParameterDefaultValue(LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE_OLD_NAME,
                Parameters.LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE);
    }

    /**
     * Runs at 21_0, before 21_1 creates XY_LDAP_USER_TEMPLATES. It inserts the old-named class
     * parameter with the newer parameter's default value.
     */
    public void stepAdd50NewUserTemplateManagerClassParameter()
            throws SQLException, NoValueException,
            InstallModelException {
        addOldParameterWithNewParameterDefaultValue(LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS_OLD_NAME,
                Parameters.LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS);
    }

    /**
     * This method looks up a root directory property value and uses it
     * (or the given default) to fill the null values of the given
     * XY_DIR_CFG column
     */
    protected void setDirectoryTemplateValueFromRootProperty(String p_rootPropertyName,
                                                             String p_templateColumnName,
                                                             String p_default)
            throws InstallModelException, SQLException,
            NoValueException {

        //look up the root directory property value
        String l_rootPropertySql = "SELECT STRING_VALUE FROM XY_FILE_PROPERTIES "
                + " WHERE PROPERTY_DEFINITION_ID = "
                + " (SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ?)";
        // Only the first row is used, and the query does not restrict which file the property
        // belongs to, so if several files carry the property, the row the database returns first
        // decides the value.
        PreparedStatement l_stmt = getPreparedStatement(l_rootPropertySql);

        l_stmt.setString(1, p_rootPropertyName);
        ResultSet l_results = l_stmt.executeQuery();
        // Only the exact strings "true" and "false" are mapped, to 'Y' and 'N'. A null value, no
        // row at all, or any other text such as "TRUE" keeps p_default.
        String l_newValue = p_default;
        if (l_results.next()) {
            String l_rootPropValue = l_results.getString(1);
            if (l_rootPropValue != null) {
                if (l_rootPropValue.equals("true")) {
                    l_newValue = "Y";
                } else if (l_rootPropValue.equals("false")) {
                    l_newValue = "N";
                }
            }
        }
        l_results.close();

        StringBuffer l_sql = new StringBuffer();
        l_sql.append("UPDATE XY_DIR_CFG SET ");
        // The column name is placed into the SQL text directly, because column names cannot be
        // bound as parameters; the only callers pass fixed names. The value itself is bound.
        l_sql.append(p_templateColumnName + " = ");
        l_sql.append(" ? ");
        l_sql.append(" WHERE " + p_templateColumnName + " IS NULL ");
        l_stmt = getPreparedStatement(l_sql.toString());
        l_stmt.setString(1, l_newValue);
        l_stmt.execute();
    }


    /**
     * Passes the database description to the superclass, which supplies the connections and
     * statements that every step here uses.
     */
    protected CoreGlobalSchema43Upgrader(GlobalSchemaInfo p_dbInfo) {
        super(p_dbInfo);
    }

    /**
     * Try to drop a table, but if that fails, just rollback
     */
    protected void doProtectedDrop(Statement p_regStmt, Connection p_dbcon, String p_dropSql) {
        // Never lets SQLException escape: a failed drop is rolled back, and a failure of the
        // rollback itself is swallowed as well. The caller supplies both the statement and the
        // connection to roll back.
        try {
            p_regStmt.execute(p_dropSql);
        } catch (SQLException l_sqe) {
            try {
                p_dbcon.rollback();
            } catch (SQLException l_sqe2) {
            }
        }

    }

    protected void addOldParameterWithNewParameterDefaultValue(String p_oldParamName,
                                                               int p_newParamIndex)
            throws SQLException, NoValueException,
            InstallModelException {
        // The row goes into group 'default' with OVERRIDEABLE 'Y'. It writes the VALUE column
        // because this runs at step 21, before 31_8 changes that column to PARAMETER_VALUE. The
        // default value is placed into the SQL text between single quotes.
        String l_sql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS "
                + "(GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, VALUE) "
                + "VALUES ('default', '" + p_oldParamName + "', 'Y', '"
                + ParameterData.getDefaultValue(p_newParamIndex) + "')";
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        l_stmt.execute();
    }

    /**
     * Renames the table using the currently installed core module version.
     */
    protected static void renameTable(Upgrader p_upgrade, SqlTable p_table, String p_versionPrefix, String p_stepID)
            throws InstallModelException, NoValueException {
        // Asks the database info for the installed core module version over the upgrader's
        // connection and passes its first three entries on, so the returned array must hold at
        // least three values.
        int[] l_coreModuleVersion = p_upgrade.getDatabaseInfo()
                .getInstalledVersion(new CoreModule(), p_upgrade.getConnection());
        RenameTableUpgradeStep.renameTable(p_upgrade, p_table, p_versionPrefix, p_stepID, l_coreModuleVersion[0],
                l_coreModuleVersion[1], l_coreModuleVersion[2]);
    }

    /**
     * These are the pre-rename parameter names. They are used both in the step list arguments and
     * by the two stepAdd50 methods, so any change must stay consistent across all of them.
     */
    private static String LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE_OLD_NAME = "Bridelin.Ldap.NewUserTemplateManagerAttribute";
    private static String LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS_OLD_NAME = "Bridelin.Ldap.NewUserTemplateManager";

    /**
     * Compile-time constants that supply the 4 and 3 in every step entry and id string, and in the
     * column-model lookups at 4.3.40 and 4.3.41.
     */
    private static final int MAJOR_VERSION = 4;
    private static final int MINOR_VERSION = 3;
    /**
     * The prefix for renamed copies: "XY_FILE_SYSTEMS" becomes "V420_XY_FILE_SYSTEMS".
     * getUpgradePrefix returns it, and the fixed source name in
     * stepRepopulateServerGroupParametersTable also starts with it.
     */
    private static final String UPGRADE_PREFIX = "V420_";

    /**
     * Not read anywhere in this class; subclasses and classes in the same package can see it.
     */
    protected static final String VERSION = "4.3";

    static {
        // Registers this class's identifier string with ClassVersionCache once, when the class is
        // loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreGlobalSchema43Upgrader.java#11 $");
    }

    /**
     * Removes the first occurrence of p_toParseOut from p_value. If it is absent, the value comes
     * back unchanged; if the whole value matches, the result is "". For example, removing "X" from
     * "aXb" goes to the last branch: l_index is 1 and l_length is 1, so it returns "a" + "b" =
     * "ab".
     */
    private String parseOutOfValue(String p_toParseOut,
                                   String p_value) {
        int l_length = p_toParseOut.length();
        int l_index = p_value.indexOf(p_toParseOut);
        if (l_index == -1) {
            return p_value;
        } else if (p_value.equals(p_toParseOut)) {
            return "";
        } else if (p_value.startsWith(p_toParseOut)) {
            return p_value.substring(l_length);
        } else if (p_value.endsWith(p_toParseOut)) {
            return p_value.substring(0, p_value.length() - l_length);
        } else {
            return (p_value.substring(0, l_index) + p_value.substring(l_index + l_length));
        }
    }

    /**
     * Builds the drop statement from the database's table handler for p_table. SQL errors that the
     * database info accepts during drops, such as a table that does not exist, are rolled back and
     * ignored; any other error is wrapped as Upgrade:340.
     */
    private void dropTable(SqlTable p_table)
            throws SQLException, InstallModelException, NoValueException {
        PreparedStatement l_stmt = null;
        try {
            l_stmt = getPreparedStatement(getDatabaseInfo().getTableHandler().getDropStatement(p_table));
            l_stmt.execute();
        } catch (SQLException l_sqe) {
            // In the case that the table may not exist, issue a rollback and
            // continue.
            if (!getDatabaseInfo().isSQLExceptionOKDuringDropTables(l_sqe)) {
                throw new InstallModelException("Upgrade:340", l_sqe);
            }

            try {
                // Rolls back on the statement's own connection, so that the following steps do not
                // run in a transaction holding the failed drop. A failed rollback is wrapped as
                // Upgrade:348.
                l_stmt.getConnection().rollback();
            } catch (SQLException l_se) {
                throw new InstallModelException("Upgrade:348", l_se);
            }
        }
    }
}
