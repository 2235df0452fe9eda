/*
 * Upgrades the global schema to version 4.3 (major 4, minor 3) by giving the installer engine an
 * ordered array of upgrade steps, together with the custom step methods some of those steps name.
 * Generic steps add parameters, sequences, tables, columns and indexes. Each UpgradeStep entry
 * carries the name of a public method here that takes an UpgradeContext and runs hand-written SQL
 * against the server group parameters, the directory and user templates and other tables. Several
 * tables are rebuilt in stages: the old table is moved aside under the V420_ prefix, the new one
 * is created, rows are copied across and defaults are filled in, so the steps depend on the order
 * of the array. The protected helpers build INSERT ... SELECT statements, rename tables and
 * indexes, reserve sequence values and add parameters under old names.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.engine.AddColumnUpgradeStep;
import com.bridelin.installer.engine.AddParameterUpgradeStep;
import com.bridelin.installer.engine.AddSequenceUpgradeStep;
import com.bridelin.installer.engine.CreateIndexUpgradeStep;
import com.bridelin.installer.engine.CreateTableUpgradeStep;
import com.bridelin.installer.engine.DropIndexUpgradeStep;
import com.bridelin.installer.engine.GlobalSchemaUpgrade;
import com.bridelin.installer.engine.NullUpgradeStep;
import com.bridelin.installer.engine.RenameTableUpgradeStep;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES;
import com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS;
import com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS;
import com.bridelin.storageServer.tables.XY_USER_TEMPLATE;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Holds no instance fields of its own; every step reads and writes the database through the
 * UpgradeContext it receives, and the constants and old parameter names below are static. The step
 * methods are public, and each is named by a string in getUpgradeSteps. The protected overloads
 * that take a Connection and a Statement run their SQL on whatever the caller passes in.
 */
public class GlobalSchemaUpgradeFrom42To43
    extends GlobalSchemaUpgrade
{

    /**
     * Constructs a GlobalSchemaUpgradeFrom42To43 configured to report
     * progress through the given ProgressAnnouncer.
     *
     * @param  p_announcer  The ProgressAnnouncer to be used for reporting
     *                      progress on this upgrade.
     */
    public GlobalSchemaUpgradeFrom42To43( ProgressAnnouncer p_announcer )
    {
        // Only passes the announcer up to GlobalSchemaUpgrade; nothing else is set up, so an
        // instance can hand out its steps as soon as it is built.
        super(p_announcer);
    }

    /**
     * The name of the upgrade restart table.
     */
    protected static final String RESTART_TABLE = "V420_UPGRADE_RESTART";

    /**
     * Prefix used when backing up old tables.
     */
    protected static final String VERSION_PREFIX = "V420_";

    /**
     * The target version of this upgrade.
     */
    protected static final String VERSION = "4.3";

    /**
     * The array of UpgradeSteps that make up this Upgrade.
     */
    public UpgradeStep[] getUpgradeSteps()
    {
        // Each entry's first argument is its step index, and every index from 0 to 47 is present;
        // a NullUpgradeStep fills an index that has no work. Many entries share an index, and
        // within an index the SQL relies on array order. At 25 all the old unique indexes are
        // dropped before any new ones are created. At 31 each table's indexes are dropped before
        // the table is renamed, so the names are free when the rebuilt table gets indexes of the
        // same names. The last argument is the entry's key, built from G4.3. and the index.
        UpgradeStep[] l_steps =
        {
          new AddParameterUpgradeStep( 0, 128, "G4.3.0_0" ),
          new NullUpgradeStep( 1 ),
          new NullUpgradeStep( 2 ),
          new NullUpgradeStep( 3 ),
          new NullUpgradeStep( 4 ),
          new NullUpgradeStep( 5 ),
          new NullUpgradeStep( 6 ),
          new AddParameterUpgradeStep( 7, 129, "G4.3.7_0" ),
          new NullUpgradeStep( 8 ),
          new NullUpgradeStep( 9 ),
          new AddParameterUpgradeStep( 10, 130, "G4.3.10_0" ),
          new UpgradeStep(
                          10,
                          "stepUpdateContentSearchParameterValue",
                          "UPDATE_CONTENT_SEARCH_PARAMETER",
                          "G4.3.10_1"
                         ),
          new UpgradeStep(
                          10,
                          "stepUpdateFullTextSearchParameterValue",
                          "UPDATE_FULL_TEXT_SEARCH_PARAMETER",
                          "G4.3.10_2"
                         ),
          new AddParameterUpgradeStep( 11, 131, "G4.3.11_0" ),
          new UpgradeStep(
                          12,
                          "stepUpdateAsyncEventListenerParameterValue",
                          "REMOVE_USER_SPECIFIED_LUCENE_EVENT_LISTENER",
                          "G4.3.12_0"
                         ),
          new NullUpgradeStep( 13 ),
          new NullUpgradeStep( 14 ),
          new AddParameterUpgradeStep( 15, 132, "G4.3.15_0" ),

          // adding document classes tables, columns and indexes
          // first create the new classes for metadata management:
          new CreateTableUpgradeStep( 16, com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES.getInstance(), "G4.3.16_0"),
          new CreateTableUpgradeStep( 16, com.bridelin.storageServer.tables.XY_DOC_CLASS_PROPERTIES.getInstance(), "G4.3.16_1"),
          new CreateTableUpgradeStep( 16, com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES.getInstance(), "G4.3.16_2"),
          new CreateTableUpgradeStep( 16, com.bridelin.storageServer.tables.XY_CLASS_RETENTION_SETS.getInstance(), "G4.3.16_4"),
          new CreateTableUpgradeStep( 16, com.bridelin.storageServer.tables.XY_TEMPLATE_ACES.getInstance(), "G4.3.16_5"),
          new CreateTableUpgradeStep( 16, com.bridelin.storageServer.tables.XY_ACL_TEMPLATES.getInstance(), "G4.3.16_6"),

          // each sequence is added in its own step
          new AddSequenceUpgradeStep( 16, "xy_document_classes", "G4.3.16_8"),
          new AddSequenceUpgradeStep( 16, "xy_retention_schedules", "G4.3.16_9"),
          new AddSequenceUpgradeStep( 16, "xy_acl_templates", "G4.3.16_10"),

          // create indexes
          new CreateIndexUpgradeStep( 16, com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES.getInstance(), 
                                      com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES.XY_DOC_CLASSES_U1, "G4.3.16_11" ),
          new CreateIndexUpgradeStep( 16, com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES.getInstance(), 
                                      com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES.XY_DOC_CLASSES_U2, "G4.3.16_12" ),

          // add the validator column to XY_PROPERTY_DEFINITIONS with plain SQL
          new UpgradeStep(
                          16,  // step index number
                          "stepAddValidatorColumn",  // step method name
                          "ADD_COLUMN_STEP",  // step id
                          new String[] { "XYF_PROPERTY_DEFINITIONS", "VALIDATOR_CLASS" }, // hand in the name of table and column to modify.
                          "G4.3.16_13"  // step key
                         ),

          // finish creating new tables
          new CreateIndexUpgradeStep( 16, com.bridelin.storageServer.tables.XY_ACL_TEMPLATES.getInstance(), 
                                      com.bridelin.storageServer.tables.XY_ACL_TEMPLATES.XY_ACL_TEMPL_U2, "G4.3.16_14" ),


          // new LDAP parameters
          new AddParameterUpgradeStep( 17, 133, "G4.3.17_0" ),
          new AddParameterUpgradeStep( 17, 134, "G4.3.17_1" ),
          new AddParameterUpgradeStep( 17, 135, "G4.3.17_2" ),
          new NullUpgradeStep( 18 ),
          new NullUpgradeStep( 19 ),
          new AddParameterUpgradeStep( 20, 136, "G4.3.20_0" ),
          // add the renamed LDAP parameters under their old names
          new UpgradeStep(
                          21,
                          "stepAdd50NewUserTemplateManagerClassParameter" ,
                          "CREATE_PARAMETER",
                          new String[] { LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS_OLD_NAME },
                          "G4.3.21_0"
                         ),
          //      create xy_ldap_user_templates
          new CreateTableUpgradeStep( 21, com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.getInstance(), "G4.3.21_1"),
          new UpgradeStep(
                          21,
                          "stepAdd50NewUserTemplateManagerAttributeParameter" ,
                          "CREATE_PARAMETER",
                          new String[] { LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE_OLD_NAME },
                          "G4.3.21_2"
                         ),

          // create the XY_LDAP_USER_TEMPLATES entry in the XY_SEQUENCE table
            new AddSequenceUpgradeStep(21,
                                        "xy_ldap_user_templates", 
                                        "G4.3.21_3"),
            // recreate the property value choices table
            new UpgradeStep(
                          22,
                          "stepDrop_XY_PROPERTY_VALUE_CHOICES",
                          "DROP_XY_PROPERTY_VALUE_CHOICES",
                          "G4.3.22_0"
                         ),
            new CreateTableUpgradeStep(
                                       22,
                                       com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES.getInstance(),
                                       "G4.3.22_1"
                                      ),
            new CreateIndexUpgradeStep(
                                       22, 
                                       com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES.getInstance(), 
                                       com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES.XY_VALUE_CH_N1, 
                                       "G4.3.22_3"
                                      ),
            new CreateIndexUpgradeStep(
                                       22, 
                                       com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES.getInstance(), 
                                       com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES.XY_VALUE_CH_N2, 
                                       "G4.3.22_4"
                                      ),
            new CreateIndexUpgradeStep(
                                       22, 
                                       com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES.getInstance(), 
                                       com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES.XY_VALUE_CH_N3, 
                                       "G4.3.22_5"
                                      ),
            new CreateTableUpgradeStep(
                                        23,
                                       com.bridelin.storageServer.tables.XY_RETENTION_SCHEDULES.getInstance(),
                                       "G4.3.23_6"
                                       ),
            new CreateIndexUpgradeStep( 
                                       23, 
                                       com.bridelin.storageServer.tables.XY_RETENTION_SCHEDULES.getInstance(), 
                                       com.bridelin.storageServer.tables.XY_RETENTION_SCHEDULES.XY_RET_SCH_U1, 
                                       "G4.3.23_7"
                                      ),
            new CreateIndexUpgradeStep( 
                                       23, 
                                       com.bridelin.storageServer.tables.XY_RETENTION_SCHEDULES.getInstance(), 
                                       com.bridelin.storageServer.tables.XY_RETENTION_SCHEDULES.XY_RET_SCH_U2, 
                                       "G4.3.23_8"
                                      ),
          new NullUpgradeStep( 24 ),
          // drop the old unique indexes and recreate them
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.IDG_ADDRESS_BOOK_ENTRIES.getInstance(),
                                   com.bridelin.storageServer.tables.IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_U1$1,
                                   "G4.3.25_0" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.IDG_GLOBAL_GROUPS.getInstance(),
                                   com.bridelin.storageServer.tables.IDG_GLOBAL_GROUPS.IDG_GBL_GRPS_U1$1,
                                   "G4.3.25_1" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.IDG_GROUP_MEMBERS.getInstance(),
                                   com.bridelin.storageServer.tables.IDG_GROUP_MEMBERS.IDG_GRP_MEMS_U1$1,
                                   "G4.3.25_2" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.IDG_SESSIONS.getInstance(),
                                   com.bridelin.storageServer.tables.IDG_SESSIONS.IDG_SESSIONS_U1$1,
                                   "G4.3.25_3" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.IDG_USERS.getInstance(),
                                   com.bridelin.storageServer.tables.IDG_USERS.IDG_USERS_U1$1,
                                   "G4.3.25_4" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_ACL_TEMPLATES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_ACL_TEMPLATES.XY_ACL_TEMPL_U1$1,
                                   "G4.3.25_5" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_CLASS_RETENTION_SETS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_CLASS_RETENTION_SETS.XY_RET_SETS_U1$1,
                                   "G4.3.25_6" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_DOC_CLASS_PROPERTIES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_DOC_CLASS_PROPERTIES.XY_DCLASS_PROPS_U1$1,
                                   "G4.3.25_7" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES.XY_DOC_CLASSES_U1$1,
                                   "G4.3.25_8" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_FILE_INDEXED_PROPS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_FILE_INDEXED_PROPS.XY_F_IDX_PROPS_U1$1,
                                   "G4.3.25_9" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_FILE_PROPERTIES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_FILE_PROPERTIES.XY_FILE_PROPS_U1$1,
                                   "G4.3.25_10" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_FILE_SYSTEMS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1$1,
                                   "G4.3.25_11" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_LANGUAGES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_LANGUAGES.XY_LANGUAGES_U1$1,
                                   "G4.3.25_12" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_LDAP_SERVERS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_LDAP_SERVERS.XY_LDAP_SVRS_U1$1,
                                   "G4.3.25_13" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U1$1,
                                   "G4.3.25_14" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_NAMESPACES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_NAMESPACES.XY_NAMESPACES_U1$1,
                                   "G4.3.25_15" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_NETWORK_ADDRESS_ALIASES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_NETWORK_ADDRESS_ALIASES.XY_NWK_ADD_ALS_U1$1,
                                   "G4.3.25_16" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.XY_PR_GRPS_U1$1,
                                   "G4.3.25_17" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_PROPERTY_DEFINITIONS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_PROPERTY_DEFINITIONS.XY_PROP_DEF_U1$1,
                                   "G4.3.25_18" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_PROPERTY_NAMESPACES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_PROPERTY_NAMESPACES.XY_PROP_NSPACE_U1$1,
                                   "G4.3.25_19" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_RETENTION_SCHEDULES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_RETENTION_SCHEDULES.XY_RET_SCH_U1$1,
                                   "G4.3.25_21" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_ROOT_DIRECTORIES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_ROOT_DIRECTORIES.XY_ROOT_DIRS_U1$1,
                                   "G4.3.25_22" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_RUNNING_SERVERS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_RUNNING_SERVERS.XY_RNG_SERVS_U1$1,
                                   "G4.3.25_23" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_SEQUENCES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_SEQUENCES.XY_SEQUENCES_U1$1,
                                   "G4.3.25_24" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS.XY_SVR_GRP_PRMS_U1$1,
                                   "G4.3.25_25" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_SERVER_GROUPS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_SERVER_GROUPS.XY_SERVER_GRPS_U1$1,
                                   "G4.3.25_26" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_STORAGE_LOCATIONS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_STORAGE_LOCATIONS.XY_STRGE_LOCS_U1$1,
                                   "G4.3.25_27" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_TEMPLATE_ACES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_TEMPLATE_ACES.XY_TEMPL_ACES_U1$1,
                                   "G4.3.25_28" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_TIMEZONES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_TIMEZONES.XY_TIMEZONES_U1$1,
                                   "G4.3.25_29" ),
          new DropIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS.XY_VSERVERS_U1$1,
                                   "G4.3.25_30" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.IDG_ADDRESS_BOOK_ENTRIES.getInstance(),
                                   com.bridelin.storageServer.tables.IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_U1,
                                   "G4.3.25_31" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.IDG_GLOBAL_GROUPS.getInstance(),
                                   com.bridelin.storageServer.tables.IDG_GLOBAL_GROUPS.IDG_GBL_GRPS_U1,
                                   "G4.3.25_32" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.IDG_GROUP_MEMBERS.getInstance(),
                                   com.bridelin.storageServer.tables.IDG_GROUP_MEMBERS.IDG_GRP_MEMS_U1,
                                   "G4.3.25_33" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.IDG_SESSIONS.getInstance(),
                                   com.bridelin.storageServer.tables.IDG_SESSIONS.IDG_SESSIONS_U1,
                                   "G4.3.25_34" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.IDG_USERS.getInstance(),
                                   com.bridelin.storageServer.tables.IDG_USERS.IDG_USERS_U1,
                                   "G4.3.25_35" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_ACL_TEMPLATES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_ACL_TEMPLATES.XY_ACL_TEMPL_U1,
                                   "G4.3.25_36" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_CLASS_RETENTION_SETS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_CLASS_RETENTION_SETS.XY_RET_SETS_U1,
                                   "G4.3.25_37" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_DIR_CFG.getInstance(),
                                   com.bridelin.storageServer.tables.XY_DIR_CFG.XY_DIR_CFG_U1,
                                   "G4.3.25_38" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_DOC_CLASS_PROPERTIES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_DOC_CLASS_PROPERTIES.XY_DCLASS_PROPS_U1,
                                   "G4.3.25_39" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES.XY_DOC_CLASSES_U1,
                                   "G4.3.25_40" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_FILE_INDEXED_PROPS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_FILE_INDEXED_PROPS.XY_F_IDX_PROPS_U1,
                                   "G4.3.25_41" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_FILE_PROPERTIES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_FILE_PROPERTIES.XY_FILE_PROPS_U1,
                                   "G4.3.25_42" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_FILE_SYSTEMS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1,
                                   "G4.3.25_43" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_LDAP_DOMAINS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_LDAP_DOMAINS.XY_LDAP_DOMAINS_U1,
                                   "G4.3.25_44" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_LANGUAGES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_LANGUAGES.XY_LANGUAGES_U1,
                                   "G4.3.25_45" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_LDAP_SERVERS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_LDAP_SERVERS.XY_LDAP_SVRS_U1,
                                   "G4.3.25_46" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U1,
                                   "G4.3.25_47" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_NAMESPACES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_NAMESPACES.XY_NAMESPACES_U1,
                                   "G4.3.25_49" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_NETWORK_ADDRESS_ALIASES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_NETWORK_ADDRESS_ALIASES.XY_NWK_ADD_ALS_U1,
                                   "G4.3.25_50" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.XY_PR_GRPS_U1,
                                   "G4.3.25_52" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_PROPERTY_DEFINITIONS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_PROPERTY_DEFINITIONS.XY_PROP_DEF_U1,
                                   "G4.3.25_53" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_PROPERTY_NAMESPACES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_PROPERTY_NAMESPACES.XY_PROP_NSPACE_U1,
                                   "G4.3.25_54" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_RETENTION_SCHEDULES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_RETENTION_SCHEDULES.XY_RET_SCH_U1,
                                   "G4.3.25_56" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_ROOT_DIRECTORIES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_ROOT_DIRECTORIES.XY_ROOT_DIRS_U1,
                                   "G4.3.25_57" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_RUNNING_SERVERS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_RUNNING_SERVERS.XY_RNG_SERVS_U1,
                                   "G4.3.25_58" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_SEQUENCES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_SEQUENCES.XY_SEQUENCES_U1,
                                   "G4.3.25_59" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS.XY_SVR_GRP_PRMS_U1,
                                   "G4.3.25_60" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_SERVER_GROUPS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_SERVER_GROUPS.XY_SERVER_GRPS_U1,
                                   "G4.3.25_61" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_SMB_SHARES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_SMB_SHARES.XY_SMB_SHARES_U1,
                                   "G4.3.25_62" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_STORAGE_LOCATIONS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_STORAGE_LOCATIONS.XY_STRGE_LOCS_U1,
                                   "G4.3.25_63" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_TEMPLATE_ACES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_TEMPLATE_ACES.XY_TEMPL_ACES_U1,
                                   "G4.3.25_64" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_TIMEZONES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_TIMEZONES.XY_TIMEZONES_U1,
                                   "G4.3.25_65" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_USER_TEMPLATE.getInstance(),
                                   com.bridelin.storageServer.tables.XY_USER_TEMPLATE.XY_U_TEMPLT_U1,
                                   "G4.3.25_66" ),
            new CreateIndexUpgradeStep( 25, com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS.XY_VSERVERS_U1,
                                   "G4.3.25_67" ),
          new UpgradeStep(
                          25,   // done in step 25
                          "setpDrop_XY_NONCES",
                          "DROP_XY_NONCES",
                          "G4.3.25.68"
                         ),
          // recreate XY_NONCES
          new CreateTableUpgradeStep( 25, 
                                       com.bridelin.storageServer.tables.XY_NONCES.getInstance(),
                                       "G4.3.25.69"
                                       ),
          new CreateIndexUpgradeStep(
                                       25, 
                                       com.bridelin.storageServer.tables.XY_NONCES.getInstance(), 
                                       com.bridelin.storageServer.tables.XY_NONCES.XY_NONCES_U1, 
                                       "G4.3.25_70"
                                      ),
          new CreateIndexUpgradeStep(
                                       25, 
                                       com.bridelin.storageServer.tables.XY_NONCES.getInstance(), 
                                       com.bridelin.storageServer.tables.XY_NONCES.XY_NONCES_N1, 
                                       "G4.3.25_71"
                                      ),

          new AddParameterUpgradeStep( 26, 139, "G4.3.26_0" ),
          new NullUpgradeStep( 27 ),
          new AddParameterUpgradeStep( 28, 140, "G4.3.28_0" ),
          new NullUpgradeStep( 29 ),
          new NullUpgradeStep( 30 ),
          // rebuild XY_FILE_SYSTEMS, XY_SERVER_GROUP_PARAMETERS, XY_PRIVATE_GROUPS and XY_LDAP_USER_TEMPLATES:
          // drop the indexes, rename the old table, create the new table, copy the old data
          // and recreate the indexes

          new DropIndexUpgradeStep( 31, com.bridelin.storageServer.tables.XY_FILE_SYSTEMS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1,
                                   "G4.3.31_0" ),
          new UpgradeStep(
                          31,
                          "stepRenameFileSystemsTable" ,
                          "RENAME_TABLE_STEP",
                          "XY_FILE_SYSTEMS",
                          "G4.3.31_1"
                         ),
          new CreateTableUpgradeStep( 31, com.bridelin.storageServer.tables.XY_FILE_SYSTEMS.getInstance(), "G4.3.31_2" ),
          new UpgradeStep(
                          31,
                          "stepRepopulateFileSystemsTable" ,
                          "REPOPULATE_TABLE_STEP",
                          "XY_FILE_SYSTEMS",
                          "G4.3.31_3"
                         ),
          new CreateIndexUpgradeStep( 31, 
                                      com.bridelin.storageServer.tables.XY_FILE_SYSTEMS.getInstance(),
                                      com.bridelin.storageServer.tables.XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1,
                                      "G4.3.31_4"
                                    ),
          // XY_SERVER_GROUP_PARAMETERS
          new DropIndexUpgradeStep( 31, com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS.XY_SVR_GRP_PRMS_U1,
                                   "G4.3.31_5" ),
          new UpgradeStep(
                          31,
                          "stepRenameServerGroupParametersTable" ,
                          "RENAME_TABLE_STEP",
                          "XY_SERVER_GROUP_PARAMETERS",
                          "G4.3.31_6"
                         ),
          new CreateTableUpgradeStep(
                                     31,
                                     com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS.getInstance(),
                                     "G4.3.31_7" ),
          new UpgradeStep(
                          31,
                          "stepRepopulateServerGroupParametersTable" ,
                          "REPOPULATE_TABLE_STEP",
                          "XY_SERVER_GROUP_PARAMETERS",
                          "G4.3.31_8"
                         ),
          new CreateIndexUpgradeStep( 31, 
                                      com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS.getInstance(),
                                      com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS.XY_SVR_GRP_PRMS_U1,
                                      "G4.3.31_9"
                                    ),

          // XY_PRIVATE_GROUPS
          new DropIndexUpgradeStep( 31, com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.XY_PR_GRPS_U1,
                                   "G4.3.31_10" ),
          new DropIndexUpgradeStep( 31, com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.XY_PR_GRPS_U2,
                                   "G4.3.31_11" ),
          new DropIndexUpgradeStep( 31, com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.XY_PR_GRPS_U3,
                                   "G4.3.31_12" ),
          new DropIndexUpgradeStep( 31, com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.getInstance(),
                                   com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.XY_PR_GRPS_N1,
                                   "G4.3.31_13" ),
          new UpgradeStep(
                          31,
                          "stepRenamePrivateGroupsTable" ,
                          "RENAME_TABLE_STEP",
                          "XY_PRIVATE_GROUPS",
                          "G4.3.31_14"
                         ),
          new CreateTableUpgradeStep(31, com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.getInstance(), "G4.3.31_15" ),
          new UpgradeStep(
                          31,
                          "stepRepopulatePrivateGroupsTable" ,
                          "REPOPULATE_TABLE_STEP",
                          "XY_PRIVATE_GROUPS",
                          "G4.3.31_16"
                         ),
          new CreateIndexUpgradeStep( 31, 
                                      com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.getInstance(),
                                      com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.XY_PR_GRPS_U1,
                                      "G4.3.31_17"
                                    ),
          new CreateIndexUpgradeStep( 31, 
                                      com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.getInstance(),
                                      com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.XY_PR_GRPS_U2,
                                      "G4.3.31_18"
                                    ),
          new CreateIndexUpgradeStep( 31, 
                                      com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.getInstance(),
                                      com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.XY_PR_GRPS_U3,
                                      "G4.3.31_19"
                                    ),
          new CreateIndexUpgradeStep( 31, 
                                      com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.getInstance(),
                                      com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS.XY_PR_GRPS_N1,
                                      "G4.3.31_20"
                                    ),
          // XY_LDAP_USER_TEMPLATES
          new DropIndexUpgradeStep( 31, com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U1,
                                   "G4.3.31_21" ),
          new DropIndexUpgradeStep( 31, com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U2,
                                   "G4.3.31_22" ),
          new DropIndexUpgradeStep( 31, com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.getInstance(),
                                   com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U3,
                                   "G4.3.31_23" ),
          new UpgradeStep(
                          31,
                          "stepRenameLDAPUserTemplatesTable" ,
                          "RENAME_TABLE_STEP",
                          "XY_LDAP_USER_TEMPLATES",
                          "G4.3.31_24"
                         ),
          new CreateTableUpgradeStep( 31, com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.getInstance(), "G4.3.31_25" ),
          new UpgradeStep(
                          31,
                          "stepRepopulateLDAPUserTemplatesTable" ,
                          "REPOPULATE_TABLE_STEP",
                          "XY_LDAP_USER_TEMPLATES",
                          "G4.3.31_26"
                         ),
          new CreateIndexUpgradeStep( 31, 
                                      com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.getInstance(),
                                      com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U1,
                                      "G4.3.31_27"
                                    ),
          new CreateIndexUpgradeStep( 31, 
                                      com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.getInstance(),
                                      com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U2,
                                      "G4.3.31_28"
                                    ),
          new CreateIndexUpgradeStep( 31, 
                                      com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.getInstance(),
                                      com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES.XY_LDAP_TMPLT_U3,
                                      "G4.3.31_29"
                                    ),
          new AddParameterUpgradeStep( 32, 141, "G4.3.32_0" ),
          new AddParameterUpgradeStep( 32, 142, "G4.3.32_1" ),
          new AddParameterUpgradeStep( 32, 143, "G4.3.32_2" ),
          new AddParameterUpgradeStep( 32, 144, "G4.3.32_3" ),
          
          new NullUpgradeStep( 33 ),
          new NullUpgradeStep( 34 ),
          // Adding two new columns to XY_VIRTUAL_SERVERS
          new AddColumnUpgradeStep( 35,
                                    com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS.getInstance(),
                                    com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS.CLASS_ADMIN_GROUP_ID,
                                    "G4.3.35_0" ),
          new AddColumnUpgradeStep( 35,
                                    com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS.getInstance(),
                                    com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS.CLASS_USERS_GROUP_ID,
                                    "G4.3.35_1" ),
          new NullUpgradeStep( 36 ),
          // add new expired entries sequence
          new AddSequenceUpgradeStep( 37,
                                      "xy_expired_entries", 
                                      "G4.3.37_1"),
          new NullUpgradeStep( 38 ),
          new NullUpgradeStep( 39 ),
          new NullUpgradeStep( 40 ),
          //
          // rename and recreate XY_DIR_CFG and XY_USER_TEMPLATE
          //
          //   XY_DIR_CFG
          //
          new RenameTableUpgradeStep( 41,
                                      com.bridelin.storageServer.tables.XY_DIR_CFG.getInstance(),
                                      "G4.3.41_0",
                                      VERSION_PREFIX ),   // rename table
           new CreateTableUpgradeStep( 41,
                                      com.bridelin.storageServer.tables.XY_DIR_CFG.getInstance(),
                                      "G4.3.41_1" ),
          //
          //   XY_USER_TEMPLATE
          //
          new RenameTableUpgradeStep( 41,
                                      com.bridelin.storageServer.tables.XY_USER_TEMPLATE.getInstance(),
                                      "G4.3.41_2",
                                      VERSION_PREFIX ),
           new CreateTableUpgradeStep( 41,
                                      com.bridelin.storageServer.tables.XY_USER_TEMPLATE.getInstance(),
                                      "G4.3.41_3" ),
          new NullUpgradeStep( 42 ),
          new NullUpgradeStep( 43 ),
          new UpgradeStep(
                          44,
                          "stepFixOld_XY_DIR_CFG",
                          "PROCESS_TABLE",
                          "XY_DIR_CFG",
                          "G4.3.44_0"
                         ),
          new UpgradeStep(
                          44,
                          "stepFixOld_XY_USER_TEMPLATE",
                          "PROCESS_TABLE",
                          "XY_USER_TEMPLATE",
                          "G4.3.44_1"
                         ),
          //
          //   XY_DIR_CFG
          //
           new CreateTableUpgradeStep( 44,
                                      com.bridelin.storageServer.tables.XY_DIR_CFG.getInstance(),
                                      "G4.3.44_2" ),
          //
          //   XY_USER_TEMPLATE
          //
           new CreateTableUpgradeStep( 44,
                                      com.bridelin.storageServer.tables.XY_USER_TEMPLATE.getInstance(),
                                      "G4.3.44_3" ),

          //  drop the unique constraints from the old tables
          new UpgradeStep(
                          44,
                          "stepDropOLD_XY_DIR_CFG_Index",
                          "PROCESS_TABLE",
                          "XY_DIR_CFG",
                          "G4.3.44_4"
                         ),
          new UpgradeStep(
                          44,
                          "stepDropOLD_XY_USER_TEMPLATE_Index",
                          "PROCESS_TABLE",
                          "XY_USER_TEMPLATE",
                          "G4.3.44_5"
                         ),
          // Create indexes
          new CreateIndexUpgradeStep(44, 
                                       com.bridelin.storageServer.tables.XY_DIR_CFG.getInstance(),
                                       com.bridelin.storageServer.tables.XY_DIR_CFG.XY_DIR_CFG_U1,
                                       "G4.3.44_6"
                                      ),
                                      
          new CreateIndexUpgradeStep(44, 
                                       com.bridelin.storageServer.tables.XY_USER_TEMPLATE.getInstance(),
                                       com.bridelin.storageServer.tables.XY_USER_TEMPLATE.XY_U_TEMPLT_U1,
                                       "G4.3.44_7"
                                      ),
          // copy the old data into the new tables
          new UpgradeStep(
                          44,
                          "stepRepopulateDirectoryTemplateTable",
                          "PROCESS_TABLE",
                          "XY_DIR_CFG",
                          "G4.3.44_8"
                         ),
          new UpgradeStep(
                          44,
                          "stepRepopulateUserTemplateTable" ,
                          "PROCESS_TABLE",
                          "XY_USER_TEMPLATE",
                          "G4.3.44_9"
                         ),
          
          new CreateTableUpgradeStep( 45,
                                       com.bridelin.storageServer.tables.XY_EXPIRED_ENTRIES.getInstance(),
                                      "G4.3.45_1" ),
          new CreateIndexUpgradeStep( 45, 
                                       com.bridelin.storageServer.tables.XY_EXPIRED_ENTRIES.getInstance(),
                                       com.bridelin.storageServer.tables.XY_EXPIRED_ENTRIES.XY_EXP_ENTRIES_U1,
                                       "G4.3.45_2"
                                      ),
          new CreateIndexUpgradeStep( 45, 
                                       com.bridelin.storageServer.tables.XY_EXPIRED_ENTRIES.getInstance(),
                                       com.bridelin.storageServer.tables.XY_EXPIRED_ENTRIES.XY_EXP_ENTRIES_N1,
                                       "G4.3.45_3"
                                      ),
          new CreateIndexUpgradeStep( 45, 
                                       com.bridelin.storageServer.tables.XY_EXPIRED_ENTRIES.getInstance(),
                                       com.bridelin.storageServer.tables.XY_EXPIRED_ENTRIES.XY_EXP_ENTRIES_N2,
                                       "G4.3.45_4"
                                      ),

          new UpgradeStep(
                          46,
                          "stepReplaceNullsInDirectoryTemplateTable",
                          "PROCESS_TABLE",
                          "XY_DIR_CFG", 
                          "G4.3.46_0"
                         ),
          new UpgradeStep(
                          46,
                          "stepReplaceNullsInUserTemplateTable",
                          "PROCESS_TABLE",
                          "XY_USER_TEMPLATE",
                          "G4.3.46_1"
                         ),
          new NullUpgradeStep( 47 ) // last step 
        };

        // A new array of new step objects is built on every call, so no step object is shared
        // between calls.
        return l_steps;
    }

    /**
    * Gets the name of the table that keeps track of restart status for the upgrade.
    *
    * @returns  RESTART_TABLE
    */
    public String getRestartTableName()
    {
        // The restart table name begins with the same V420_ text as VERSION_PREFIX, the prefix
        // under which old tables are backed up.
        return RESTART_TABLE;
    }

    /**
     * Returns the major version of the schema Upgrade
     *
     * @returns  4
     */
    public int getUpgradeMajorVersion()
    {
      // Together with getUpgradeMinorVersion this gives 4.3, the value VERSION also holds as text.
      return 4;
    }

    /**
     * Returns the minor version of the schema Upgrade
     *
     * @returns  3
     */
    public int getUpgradeMinorVersion()
    {
      return 3;
    }

    /**
     * Renames the current XY_DIR_CFG table out of the way. If a V420_XY_DIR_CFG
     * table already exists, the V420_4_3_44_ prefix is used instead of V420_.
     */  
    public void stepFixOld_XY_DIR_CFG( UpgradeContext p_upgradeContext )
        throws InstallModelException,
             java.sql.SQLException,
             com.bridelin.common.api.NoValueException
    {
    // see if the old table is there
      String l_sql = "SELECT * FROM V420_XY_DIR_CFG";      

      // Declared before the try so the catch can roll it back. It stays null if
      // getPrimaryDbConnection throws a SQLException, and the null check then skips the rollback.
      java.sql.Connection l_dbcon = null;
      try
      {
        l_dbcon = p_upgradeContext.getPrimaryDbConnection();
        
        // The query is only an existence probe: its rows are never read, and whether execute
        // succeeds decides which prefix the rename uses.
        java.sql.PreparedStatement l_regStmt = p_upgradeContext.getPreparedStatement( l_dbcon, l_sql );
        // Success means a V420_XY_DIR_CFG table is already there, for instance from the step 41
        // rename with VERSION_PREFIX. The current XY_DIR_CFG, which by this index is the table
        // step 41 created, therefore goes under the longer V420_4_3_44_ prefix, and
        // V420_XY_DIR_CFG keeps the backed-up rows.
        l_regStmt.execute();
        
         // the old table exists, so use a different prefix
        this.stepRenameTable( p_upgradeContext, XY_DIR_CFG.getInstance(), "V420_4_3_44_", "RENAME_DIR_CFG_VP" );
      }
      catch( java.sql.SQLException l_sqe )
      {
        if( l_dbcon != null )
        {
          // Rolls back the failed probe on the primary connection before renaming, so the failed
          // SELECT leaves nothing pending in that connection's transaction.
          l_dbcon.rollback();
        }
          
        // With no backup present, the current table is moved to the plain V420_ name, which is the
        // table stepDropOLD_XY_DIR_CFG_Index alters at the same step index.
        this.stepRenameTable( p_upgradeContext, XY_DIR_CFG.getInstance(), "V420_", "RENAME_DIR_CFG" );
      }
      
    }
    
    /**
     * Renames the current XY_USER_TEMPLATE table out of the way. If a
     * V420_XY_USER_TEMPLATE table already exists, the V420_4_3_44_ prefix is
     * used instead of V420_.
     */  
    public void stepFixOld_XY_USER_TEMPLATE( UpgradeContext p_upgradeContext )
        throws InstallModelException,
             java.sql.SQLException,
             com.bridelin.common.api.NoValueException
    {
    // see if the old table is there
      String l_sql = "SELECT * FROM V420_XY_USER_TEMPLATE";      

      // As in stepFixOld_XY_DIR_CFG, the connection is held outside the try so the catch can roll
      // it back, and it stays null if fetching it fails.
      java.sql.Connection l_dbcon = null;
      try
      {
        l_dbcon = p_upgradeContext.getPrimaryDbConnection();
        
        // A successful SELECT on V420_XY_USER_TEMPLATE shows that the backup exists; its rows are
        // not read.
        java.sql.PreparedStatement l_regStmt = p_upgradeContext.getPreparedStatement( l_dbcon, l_sql );
        l_regStmt.execute();
        // the old table exists, so use a different prefix
        this.stepRenameTable( p_upgradeContext, XY_USER_TEMPLATE.getInstance(), "V420_4_3_44_", "RENAME_USER_TEMPLATE_VP" );
      }
      catch( java.sql.SQLException l_sqe )
      {
        if( l_dbcon != null )
        {
          // Rolling back after the failed probe keeps that error out of the transaction before the
          // rename runs.
          l_dbcon.rollback();
        }
          
        // Without a backup the table is renamed with V420_, which gives the V420_XY_USER_TEMPLATE
        // name that stepDropOLD_XY_USER_TEMPLATE_Index alters next.
        this.stepRenameTable( p_upgradeContext, XY_USER_TEMPLATE.getInstance(), "V420_", "RENAME_USER_TEMPLATE" );
      }
      
    }
    
    /**
     * Drops the unique constraint from the old V420_XY_DIR_CFG table.
     */
    public void stepDropOLD_XY_DIR_CFG_Index( UpgradeContext p_upgradeContext )
        throws InstallModelException,
             java.sql.SQLException,
             com.bridelin.common.api.NoValueException
    {
      // Runs at G4.3.44_4, after the current table was moved aside and a new XY_DIR_CFG was
      // created at G4.3.44_2. Removing the constraint from the V420_ table frees the XY_DIR_CFG_U1
      // name before G4.3.44_6 creates index XY_DIR_CFG.XY_DIR_CFG_U1 on the new table.
      String l_sql = "ALTER TABLE V420_XY_DIR_CFG DROP CONSTRAINT XY_DIR_CFG_U1";
      // stepDropIndex is inherited from GlobalSchemaUpgrade and receives the complete ALTER TABLE
      // text, so the constraint name is fixed here rather than taken from an Index object.
      this.stepDropIndex(
                         p_upgradeContext,
                         l_sql 
                        );
    }
  
    /**
     * Counterpart of stepDropOLD_XY_DIR_CFG_Index for the user template backup. It runs at
     * G4.3.44_5, before G4.3.44_7 creates XY_USER_TEMPLATE.XY_U_TEMPLT_U1 on the new table, and
     * the constraint it drops carries that same XY_U_TEMPLT_U1 name.
     */
    public void stepDropOLD_XY_USER_TEMPLATE_Index( UpgradeContext p_upgradeContext )
        throws InstallModelException,
             java.sql.SQLException,
             com.bridelin.common.api.NoValueException
    {
      String l_sql = "ALTER TABLE V420_XY_USER_TEMPLATE DROP CONSTRAINT XY_U_TEMPLT_U1";
      this.stepDropIndex(
                         p_upgradeContext,
                         l_sql 
                        );
    }
    /**
     * Fills in null values in XY_DIR_CFG.
     */
    public void stepReplaceNullsInDirectoryTemplateTable( UpgradeContext p_context ) 
        throws InstallModelException,
             java.sql.SQLException,
             com.bridelin.common.api.NoValueException
    {

    // XY_DIR_CFG
      String l_startOfSql = "UPDATE XY_DIR_CFG SET ";
      
      // quota, bandwidth_quota, owner
      String l_quotaSql = 
        "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.Security.NewUserQuotaMBytes'";
      // Runs at step 46, after step 31 rebuilt XY_SERVER_GROUP_PARAMETERS, so the value is read
      // from PARAMETER_VALUE, the column the rebuild filled from the old VALUE column.
      java.sql.ResultSet l_results = 
        p_context.getPrimaryDbPreparedStatement( l_quotaSql ).executeQuery();
      String l_quotaStringValue = null;
      // Only the first returned row is read; with no row the text stays null and the quota below
      // stays at -1.
      if( l_results.next() )
      {
        l_quotaStringValue = l_results.getString( 1 );
      }
      l_results.close();
      long l_quota = -1;
      if( l_quotaStringValue != null )
      {
        // The value is scaled by 1024 * 1024, matching the MBytes in the parameter name, so a
        // parameter of 50 gives 52428800. Long.parseLong throws NumberFormatException for text
        // that is not a whole number, and nothing here catches it.
        l_quota = Long.parseLong( l_quotaStringValue ) * 1024 * 1024;
      }
      StringBuffer l_sql = new StringBuffer();
      l_sql.append( l_startOfSql );
      // quota, 
      l_sql.append( " QUOTA = " );
      l_sql.append( " ? " );
      l_sql.append( " WHERE QUOTA IS NULL " );
      // Only cells that are still NULL change. stepRepopulateDirectoryTemplateTable copies NULL
      // into QUOTA and the other eight new columns, so this step, two indexes later, is what gives
      // them values, and rows that already have a value keep it.
      PreparedStatement l_stmt = p_context.getPrimaryDbPreparedStatement( l_sql.toString() );
      l_stmt.setLong( 1, l_quota );
      l_stmt.execute();
      
      // bandwidth quota
      String l_bwSql = 
        "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.Security.NewUserIntervalBandwidthQuotaBytes'";
      // Same parameter lookup for the bandwidth quota, again reading only the first row.
      l_results = p_context.getPrimaryDbPreparedStatement( l_bwSql ).executeQuery();
      String l_bwStringValue = null;
      if( l_results.next() )
      {
        l_bwStringValue = l_results.getString( 1 );
      }
      l_results.close();
      long l_bw = -1;
      if( l_bwStringValue != null )
      {
        // Unlike the quota, the bandwidth value is stored as read with no scaling, so 1000 stays
        // 1000; -1 remains when the parameter is absent.
        l_bw = Long.parseLong( l_bwStringValue );
      }
      l_sql = new StringBuffer();
      l_sql.append( l_startOfSql );
      // bandwidth_quota, 
      l_sql.append( " BANDWIDTH_QUOTA = " );
      l_sql.append( " ? " );
      l_sql.append( " WHERE BANDWIDTH_QUOTA IS NULL " );
      l_stmt = p_context.getPrimaryDbPreparedStatement( l_sql.toString() );
      
      l_stmt.setLong( 1, l_bw );

      l_stmt.execute();
      
      // OWNER and QUOTA_LOCKED get constants written into the SQL text, so these two statements
      // bind nothing; XY_CREATOR is a quoted string, not a column.
      l_sql = new StringBuffer();
      l_sql.append( l_startOfSql );
      l_sql.append( " OWNER = " );
      l_sql.append( "'XY_CREATOR'" );
      l_sql.append( " WHERE OWNER IS NULL " );
      

      p_context.getPrimaryDbPreparedStatement( l_sql.toString() ).execute();

      l_sql = new StringBuffer();
      l_sql.append( l_startOfSql );
      // quota locked.
      l_sql.append( " QUOTA_LOCKED = " );
      l_sql.append( " 'Y' " );
      l_sql.append( " WHERE QUOTA_LOCKED IS NULL " );
      

      p_context.getPrimaryDbPreparedStatement( l_sql.toString() ).execute();

      // Each of the four calls below fills one flag column from a property in XY_FILE_PROPERTIES.
      // The last argument is used when the property is missing or is neither true nor false: N for
      // the default versioning and logging columns, and Y for the FORCED_ columns, each of which
      // is read from its -writeable property.
      setDirectoryTemplateValueFromRootProperty( 
                                             p_context, 
                                             "default-versioning", 
                                             "DEFAULT_VERSIONING", 
                                             "N" 
                                           );
      setDirectoryTemplateValueFromRootProperty( 
                                           p_context, 
                                           "default-access-logging", 
                                           "DEFAULT_LOGGING", 
                                           "N" 
                                         );
      setDirectoryTemplateValueFromRootProperty( 
                                           p_context, 
                                           "default-versioning-writeable", 
                                           "FORCED_VERSIONING", 
                                           "Y" 
                                         );
      setDirectoryTemplateValueFromRootProperty( 
                                           p_context, 
                                           "default-access-logging-writeable", 
                                           "FORCED_LOGGING", 
                                           "Y" 
                                         );

      // template name
      l_sql = new StringBuffer();
      l_sql.append( l_startOfSql );
      l_sql.append( " TEMPLATE_NAME = " );
      // NAME is unquoted, so it is a column reference: each row with a NULL TEMPLATE_NAME gets a
      // copy of its own NAME, and different rows can get different values.
      l_sql.append( " NAME " );
      l_sql.append( " WHERE TEMPLATE_NAME IS NULL " );
      

      p_context.getPrimaryDbPreparedStatement( l_sql.toString() ).execute();
      
    } 


   /**
    * Sets null values of the given XY_DIR_CFG column to Y or N from the named
    * property, or to the default when the property is not true or false.
    */
   protected void setDirectoryTemplateValueFromRootProperty(
                                                   UpgradeContext p_context,
                                                   String p_rootPropertyName,
                                                   String p_templateColumnName,
                                                   String p_default
                                                 )
     throws InstallModelException,
          SQLException,
          NoValueException
   {
      // The subquery turns the property name into a definition ID. If no definition has that name,
      // it returns nothing, no row matches and the default stands; more than one definition of
      // that name makes the = comparison fail under standard SQL scalar subquery rules. The outer
      // query has no ORDER BY, so when several files carry the property, only the first row
      // returned is used.
      String l_rootPropertySql = "SELECT STRING_VALUE FROM XY_FILE_PROPERTIES " 
                       + " WHERE PROPERTY_DEFINITION_ID = "
                                 + " (SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ?)";
      PreparedStatement l_stmt = p_context.getPrimaryDbPreparedStatement( l_rootPropertySql );
      l_stmt.setString( 1, p_rootPropertyName );
      java.sql.ResultSet l_results = 
        l_stmt.executeQuery();

      // Starting from the default means that no row, a NULL value, or any text other than exactly
      // true or false (such as TRUE or yes) leaves the default in place, since equals is case
      // sensitive.
      String l_newValue = p_default;
      
      if( l_results.next() )
      {
        String l_rootPropValue = l_results.getString( 1 );
        if( l_rootPropValue != null )
        {
          if( l_rootPropValue.equals( "true" ) )
          {
            l_newValue = "Y";
          }
          else if( l_rootPropValue.equals( "false" ) )
          {
            l_newValue = "N";
          }
        }
      }
      l_results.close();

      StringBuffer l_sql = new StringBuffer();
      l_sql.append( "UPDATE XY_DIR_CFG SET " );
      // The column name is joined into the SQL text because a JDBC ? placeholder can only stand
      // for a value; callers pass fixed column names, and only the Y or N value is bound.
      l_sql.append( p_templateColumnName + " = " );
      l_sql.append( " ? " );
      l_sql.append( 
                    " WHERE " 
                    + p_templateColumnName + " IS NULL " 
                  );
      
      // Like the other updates here, only NULL cells of that column change. For DEFAULT_VERSIONING
      // with a property value of true, every NULL DEFAULT_VERSIONING becomes Y.
      l_stmt = p_context.getPrimaryDbPreparedStatement( l_sql.toString() );
      l_stmt.setString( 1, l_newValue );
      l_stmt.execute();
      
   }

    /**
     * Fills NULL cells of the rebuilt XY_USER_TEMPLATE at step 46, after
     * stepRepopulateUserTemplateTable copied the rows at step 44. Each UPDATE is limited to NULL
     * cells, so values copied from the backup stay, and a second run leaves the same result.
     */
    public void stepReplaceNullsInUserTemplateTable( UpgradeContext p_context )
        throws InstallModelException,
             java.sql.SQLException,
             com.bridelin.common.api.NoValueException
    {
    // XY_USER_TEMPLATE
      String l_startOfSql = "UPDATE XY_USER_TEMPLATE SET ";
      
      // default virtual server
      String l_vServerSql = 
        "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.Internal.DefaultVirtualServer'";
      java.sql.ResultSet l_results = 
        p_context.getPrimaryDbPreparedStatement( l_vServerSql ).executeQuery();
      // 0 is the fallback when the parameter row is missing or its value is not an integer. A NULL
      // value also ends here, because Integer.parseInt(null) throws NumberFormatException, which
      // the empty catch absorbs.
      int l_vServer = 0;
      if( l_results.next() )
      {
        try
        {
          l_vServer = Integer.parseInt( l_results.getString( 1 ) );
        }
        catch( NumberFormatException l_nfe )
        {
        }
      }
      l_results.close();

      StringBuffer l_sql = new StringBuffer();
      l_sql.append( l_startOfSql );
      // home directory virtual server
      l_sql.append( " HOME_DIRECTORY_VIRTUAL_SERVER = " );
      l_sql.append( " ? " );
      l_sql.append( " WHERE HOME_DIRECTORY_VIRTUAL_SERVER IS NULL " );
      
      // The virtual server number is bound as an int, although the parameter it came from is
      // stored as text.
      PreparedStatement l_stmt = p_context.getPrimaryDbPreparedStatement( l_sql.toString() );
      l_stmt.setInt( 1, l_vServer ); 
      l_stmt.execute();

      l_sql = new StringBuffer();
      l_sql.append( l_startOfSql );
      // home dir location
      l_sql.append( 
                    " HOME_DIRECTORY_LOCATION = " 
                    + " '/' "
                  );
      // The '/' is a quoted literal in the SQL text, so every NULL HOME_DIRECTORY_LOCATION becomes
      // /.
      l_sql.append( " WHERE HOME_DIRECTORY_LOCATION IS NULL " );
      

      p_context.getPrimaryDbPreparedStatement( l_sql.toString() ).execute();

      l_sql = new StringBuffer();
      l_sql.append( l_startOfSql );
      // timezone id
      l_sql.append( 
                    " TIMEZONE_ID = " 
                    + " (SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS " 
                    +  "WHERE PARAMETER_NAME = 'Bridelin.StorageServer.DefaultTimezone') "
                  );
      // TIMEZONE_ID is filled by a scalar subquery inside the UPDATE rather than read in Java
      // first. With no DefaultTimezone row, the subquery yields NULL and the column stays NULL; if
      // several rows carry that parameter name, the statement fails, since standard SQL allows at
      // most one row there.
      l_sql.append( " WHERE TIMEZONE_ID IS NULL " );
      

      p_context.getPrimaryDbPreparedStatement( l_sql.toString() ).execute();
      
      l_sql = new StringBuffer();
      l_sql.append( l_startOfSql );
      // language code
      l_sql.append( 
                    " LANGUAGE_CODE = " 
                    + " (SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS " 
                    +  "WHERE PARAMETER_NAME = 'Bridelin.StorageServer.DefaultLanguage') "
                  );
      // Same scalar-subquery pattern for LANGUAGE_CODE, taken from the DefaultLanguage parameter,
      // with the same outcomes for a missing or repeated row.
      l_sql.append( " WHERE LANGUAGE_CODE IS NULL " );
      

      p_context.getPrimaryDbPreparedStatement( l_sql.toString() ).execute();

      l_sql = new StringBuffer();
      l_sql.append( l_startOfSql );
      // date time format mask
      l_sql.append( 
                    " DATE_TIME_FORMAT_MASK = " 
                    + 3
                  );
      // The 3 was joined into the text by string concatenation, so the full statement reads UPDATE
      // XY_USER_TEMPLATE SET DATE_TIME_FORMAT_MASK = 3 WHERE DATE_TIME_FORMAT_MASK IS NULL, with
      // nothing bound.
      l_sql.append( " WHERE DATE_TIME_FORMAT_MASK IS NULL " );
      

      p_context.getPrimaryDbPreparedStatement( l_sql.toString() ).execute();
    }   


    /**
     * Copies the rows of the old user template table into XY_USER_TEMPLATE.
     **/
    public void stepRepopulateUserTemplateTable(
                                   UpgradeContext p_context
                                  )
      throws InstallModelException,
             java.sql.SQLException,
             com.bridelin.common.api.NoValueException
    {
      // Builds one INSERT ... SELECT that copies every row of the backup in a single statement
      // with no WHERE clause. The column list and the select list are built side by side, so
      // position n in one matches position n in the other.
      StringBuffer l_sql = new StringBuffer( "INSERT INTO " );
      l_sql.append( 
                    "XY_USER_TEMPLATE"
                  );
      l_sql.append( " (" );
      StringBuffer l_columnList = new StringBuffer();
      StringBuffer l_selectList = new StringBuffer();
      
      // The column set is the table definition at version 4, 3, 41, the same version
      // stepRepopulateDirectoryTemplateTable uses.
      Column l_columns[] =  com.bridelin.storageServer.tables.XY_USER_TEMPLATE.getInstance()
                                       .getColumns( 4, 3, 41 );
      for( int i=0; i<l_columns.length; i++ )
      {
         // since it can be null and does not exist in version, use null.  Otherwise, use name.
         if( 
             l_columns[i].canBeNull()
             && !l_columns[i].getVersion().existsInVersion(4,3,40)
           )
         {
           // A column that may be NULL and did not exist at 4.3.40 is treated as absent from the
           // backup, so NULL is selected in its place; stepReplaceNullsInUserTemplateTable later
           // fills such cells where it has a rule for them.
           l_selectList.append( "NULL" );
         }
         else
         {
           // Every other column, including a new one that cannot be NULL, is selected by its own
           // name, so the backup must have a column of that name or the INSERT fails.
           l_selectList.append( l_columns[i].getName() );
         }

         l_columnList.append( l_columns[i].getName() );
         // Commas go only between entries, keeping the two lists aligned: for columns A and B plus
         // a new nullable C, the lists read A,B,C and A,B,NULL.
         if( i+1 < l_columns.length )
         {
            l_columnList.append( "," );
            l_selectList.append( "," );
         }
      }
      l_sql.append( l_columnList.toString() );
      // The source is whatever name InstallerUtil.truncateTableName forms from XY_USER_TEMPLATE
      // and VERSION_PREFIX, the prefix the step 41 rename was given.
      l_sql.append( 
                    ") SELECT " 
                    + l_selectList.toString()
                    + " FROM " 
                    + com.bridelin.installer.util.InstallerUtil.truncateTableName( 
                                                                         "XY_USER_TEMPLATE", 
                                                                         VERSION_PREFIX 
                                                                       )
                 );

       // The statement comes from the context's primary database, the same source the null-filling
       // steps at 46 use.
       PreparedStatement l_regStmt = p_context.getPrimaryDbPreparedStatement( l_sql.toString() );

       l_regStmt.execute();
     
    }
    
    /**
     * Copies the rows of the old directory template table into XY_DIR_CFG,
     * taking the trash path from the old user template table.
     **/
    public void stepRepopulateDirectoryTemplateTable(
                                   UpgradeContext p_context
                                  )
      throws InstallModelException,
             java.sql.SQLException,
             com.bridelin.common.api.NoValueException
    {
      // Builds INSERT INTO XY_DIR_CFG (...) SELECT ... from two backup tables, keeping the column
      // and select lists aligned entry by entry as in stepRepopulateUserTemplateTable.
      StringBuffer l_sql = new StringBuffer( "INSERT INTO " );
      l_sql.append( 
                    "XY_DIR_CFG"
                  );
      l_sql.append( " (" );
      StringBuffer l_columnList = new StringBuffer();
      StringBuffer l_selectList = new StringBuffer();

      // Uses the 4, 3, 41 column set, so every column in that definition appears in the INSERT,
      // either as NULL, from XUT or from XDC.
      Column l_columns[] =
             com.bridelin.storageServer.tables.XY_DIR_CFG.getInstance()
                                                       .getColumns( 4, 3, 41 );
      for( int i=0; i<l_columns.length; i++ )
      {
         // new columns get NULL, the trash path comes from XY_USER_TEMPLATE,
         // everything else from XY_DIR_CFG
         if(
             l_columns[i].getName().equals( "QUOTA" )
             || l_columns[i].getName().equals( "BANDWIDTH_QUOTA" )
             || l_columns[i].getName().equals( "OWNER" )
             || l_columns[i].getName().equals( "QUOTA_LOCKED" )
             || l_columns[i].getName().equals( "DEFAULT_VERSIONING" )
             || l_columns[i].getName().equals( "FORCED_VERSIONING" )
             || l_columns[i].getName().equals( "DEFAULT_LOGGING" )
             || l_columns[i].getName().equals( "FORCED_LOGGING" )
             || l_columns[i].getName().equals( "TEMPLATE_NAME" )
           )
         {
           // These nine columns are selected as NULL whatever the backup holds.
           // stepReplaceNullsInDirectoryTemplateTable sets all nine at step 46, from parameters,
           // root properties, constants or the row's NAME.
           l_selectList.append( "NULL" );
         }
         else if( l_columns[i].getName().equals ( "TRASH_PATH" ) )
         {
           
           // TRASH_PATH comes through the XUT alias, that is, from the backed-up user template
           // table, not from the old directory template table.
           l_selectList.append( "XUT." );
           l_selectList.append( l_columns[i].getName() );
         }
         else
         {
           // Any other column is read by the same name through the XDC alias, from the backed-up
           // directory template table.
           l_selectList.append( "XDC." );
           l_selectList.append( l_columns[i].getName() );
         }

         l_columnList.append( l_columns[i].getName() );
         if( i+1 < l_columns.length )
         {
            l_columnList.append( "," );
            l_selectList.append( "," );
         }
      }
      l_sql.append( l_columnList.toString() );
      l_sql.append( ") SELECT " + l_selectList.toString() );
      // The comma join with its WHERE condition is an inner join. Each directory template row is
      // copied once for every user template whose ROOT_DIR_CFG equals its DIR_CFG_ID, and a row
      // that no user template points at is not copied.
      l_sql.append( " FROM " 
                    + com.bridelin.installer.util.InstallerUtil.truncateTableName( 
                                                                         "XY_DIR_CFG", 
                                                                         VERSION_PREFIX 
                                                                       )
                    + " XDC, "
                    + com.bridelin.installer.util.InstallerUtil.truncateTableName( 
                                                                         "XY_USER_TEMPLATE", 
                                                                         VERSION_PREFIX 
                                                                       )
                    + " XUT "
                    + " WHERE XUT.ROOT_DIR_CFG = XDC.DIR_CFG_ID"
                  );

       PreparedStatement l_regStmt =
                   p_context.getPrimaryDbPreparedStatement( l_sql.toString() );

       l_regStmt.execute();
    }
  
    /**
     * Copies the full text search class into the content search parameter
     * when it names the Lucene or Intermedia search.
     */
    public void stepUpdateContentSearchParameterValue( UpgradeContext p_context )
    throws Exception
    {

      // Runs at step 10, long before step 31 rebuilds XY_SERVER_GROUP_PARAMETERS, so it still uses
      // the old column name VALUE. The EXISTS test limits the change to the two listed class
      // names; with any other full text class, or with no ContentSearchClass row, no row changes.
      // Example: if FullTextSearchClass holds the LuceneSearch class, ContentSearchClass is set to
      // that same class name.
      String l_sql = 
        "UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE "
        + "= (SELECT VALUE FROM XY_SERVER_GROUP_PARAMETERS "
             + "             WHERE PARAMETER_NAME = 'Bridelin.StorageServer.FullTextSearchClass')"
        + " WHERE PARAMETER_NAME = 'Bridelin.StorageServer.ContentSearchClass'"
        + " AND EXISTS "
        + "    (SELECT -1 FROM XY_SERVER_GROUP_PARAMETERS WHERE "
        + "     PARAMETER_NAME = 'Bridelin.StorageServer.FullTextSearchClass'"
        + "     AND (VALUE = 'com.bridelin.plugins.lucene.LuceneSearch'"
        + "         OR VALUE = 'com.bridelin.plugins.intermedia.IntermediaTextSearch')) ";
      java.sql.PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement( l_sql );
      l_stmt.execute();

    }
    
    /**
     * Clears the full text search parameter when it holds the case insensitive
     * search or the same class as the content search parameter.
     */
    public void stepUpdateFullTextSearchParameterValue( UpgradeContext p_context )
    throws Exception
    {

      // Runs after stepUpdateContentSearchParameterValue at the same index (G4.3.10_2 after
      // G4.3.10_1) and depends on it: once the full text value has been copied into
      // ContentSearchClass, the two are equal, so this blanks FullTextSearchClass. Example:
      // LuceneSearch in the full text parameter ends up in content search, with '' left in full
      // text. An empty string is written, not NULL, and any other value is left as it is.
      String l_sql = 
        "UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE "
        + "= '' "
        + "WHERE PARAMETER_NAME = 'Bridelin.StorageServer.FullTextSearchClass' "
        + "AND (VALUE = 'com.bridelin.webdav.dasl.CaseInsensitiveTextSearchImpl' "
            + "      OR VALUE = (SELECT VALUE FROM XY_SERVER_GROUP_PARAMETERS "
        + "        WHERE PARAMETER_NAME = 'Bridelin.StorageServer.ContentSearchClass')) ";
      java.sql.PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement( l_sql );
      l_stmt.execute();

    }
    
    /**
     * The two old LDAP parameter names are static, so they are set when the class loads, before
     * getUpgradeSteps passes them as the argument of the two step 21 CREATE_PARAMETER entries; the
     * stepAdd50 methods insert rows under these names.
     */
    private static String LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE_OLD_NAME =
      "Bridelin.Ldap.NewUserTemplateManagerAttribute";
    private static String LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS_OLD_NAME =
      "Bridelin.Ldap.NewUserTemplateManager";

    
    /**
     * remove user specified LuceneListener entry
     */
    public void stepUpdateAsyncEventListenerParameterValue( UpgradeContext p_context )
    throws Exception
    {
      // The two class names differ only in the index package segment, and each is searched for as
      // plain text within the stored list.
      String LUCENE_LISTENER_42 = 
                            "com.bridelin.plugins.lucene.LuceneEventListener";
      String LUCENE_LISTENER_43 = 
                            "com.bridelin.plugins.lucene.index.LuceneEventListener";
      
      // Each name is wrapped in %, so the row matches when either name appears anywhere in the
      // value; neither name holds _ or %, so LIKE matches them literally. The query reads VALUE,
      // the column's name before the step 31 rebuild, since this runs at step 12.
      String l_select = 
        "SELECT VALUE FROM XY_SERVER_GROUP_PARAMETERS "
          + "WHERE PARAMETER_NAME = 'Bridelin.Internal.AsyncEventListenerClasses' "
          + "AND (VALUE LIKE '%"
          + LUCENE_LISTENER_42 
          + "%' " 
          + " OR VALUE LIKE '%"
          + LUCENE_LISTENER_43 +"%') ";
      java.sql.PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement( l_select );
      
      java.sql.ResultSet l_rset = null;
      
      String l_value = null;
      try {
        l_rset = l_stmt.executeQuery();
        
        // Only the first matching row is read; with no match l_value stays null and no update
        // follows.
        if( l_rset.next() )
        {
          l_value = l_rset.getString( 1 );
        }
      }
      finally
      {
        // The finally closes the result set even when next or getString throws, and clears the
        // local reference.
        if (l_rset != null)
        {
          l_rset.close();
          l_rset = null;
        }
      }
      
      // Stays null when no row matched, which tells the code below there is nothing to write.
      String l_newValue = null;
      if( l_value != null )
      {
        // The 4.2 name is tried first. "com.bridelin.plugins.lucene.LuceneEventListener" is not a
        // substring of the 4.3 name, so the two tests cannot match the same text. Only one
        // occurrence of one name is removed.
        if( l_value.indexOf( LUCENE_LISTENER_42 ) != -1 )
        {
          l_newValue = parseOutOfValue( LUCENE_LISTENER_42, l_value );
        }
        else if( l_value.indexOf( LUCENE_LISTENER_43 ) != -1 )
        {
          l_newValue = parseOutOfValue( LUCENE_LISTENER_43, l_value );
        }
      }
      
      // parseOutOfValue never returns null for a non-null value, so any matched list is written
      // back, even one that becomes '' because it held only the listener.
      if( l_newValue != null )
      {
       
        // Resetting value in database
        String l_update = "UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE = ? " +
            "WHERE PARAMETER_NAME = 'Bridelin.Internal.AsyncEventListenerClasses' ";
        // The UPDATE filters only on PARAMETER_NAME, so every row with that name, in every group,
        // receives the value computed from the first row read.
        java.sql.PreparedStatement l_stmt2 = p_context.getBridelinDbPreparedStatement( l_update );
        l_stmt2.setString( 1, l_newValue );
        l_stmt2.execute();
      }
    }
    
    /**
     * Removes one occurrence of p_toParseOut and joins the remaining text as it is, leaving
     * separators in place: with X removed, 'A,X,B' becomes 'A,,B' and 'X,B' becomes ',B'. The
     * start and end tests come before the general case, so when the name occurs more than once,
     * which copy goes depends on the branch taken. 'A,X,X' ends with X and becomes 'A,X,' (the
     * last copy goes), while 'X,A,X' starts with X and becomes ',A,X'.
     */
    private String parseOutOfValue( String p_toParseOut, String p_value )
    {
      
      int l_length = p_toParseOut.length();
      int l_index = p_value.indexOf(p_toParseOut);
      if ( l_index == -1)
      {
        // Doesn't exist so return original value
        return p_value;
      }
      else if ( p_value.equals(p_toParseOut) )
      {
        // Both values equal
        return "";
      }
      else if ( p_value.startsWith(p_toParseOut) )
      {
        // Start of string
        return p_value.substring( l_length );
      }
      else if ( p_value.endsWith(p_toParseOut) )
      {
        // End of string
        return p_value.substring( 0, p_value.length() - l_length);
      }
      else
      {
        // Somewhere in the list of strings
        return p_value.substring(0, l_index) + p_value.substring( l_index + l_length );
      }
    }
    
    /**
     * Adds VALIDATOR_CLASS to XY_PROPERTY_DEFINITIONS with a literal ALTER TABLE run on the
     * context's plain Statement, using TEXT as the column type, instead of going through
     * AddColumnUpgradeStep and a column definition.
     */
    public void stepAddValidatorColumn( UpgradeContext p_context )
    throws Exception
    {
      p_context.getStatement().execute( "ALTER TABLE XY_PROPERTY_DEFINITIONS "
                                        + "ADD VALIDATOR_CLASS TEXT" );
    }
    
    /**
     * Drops XY_PROPERTY_VALUE_CHOICES, created earlier at step 16, so that step 22 can create it
     * again from the current definition and add its N1, N2 and N3 indexes; stepDropTable is
     * inherited.
     */
    public void stepDrop_XY_PROPERTY_VALUE_CHOICES( UpgradeContext p_context )
    throws Exception
    {
      stepDropTable( p_context, com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES.getInstance() );
    }
    
    /**
     * Drops XY_NONCES at step 25 so that the entries that follow can create it again with its U1
     * and N1 indexes.
     */
    public void setpDrop_XY_NONCES( UpgradeContext p_context )
    throws Exception
    {
      stepDropTable( p_context, com.bridelin.storageServer.tables.XY_NONCES.getInstance() );
    }
    
    /*
    * stepRenameFileSystemsTable
    */
    public void stepRenameFileSystemsTable(
                                   UpgradeContext p_context
                                  )
    throws Exception
    {
      // First custom step of the XY_FILE_SYSTEMS rebuild at index 31. The unique index is dropped
      // at G4.3.31_0, this rename moves the table aside with VERSION_PREFIX, G4.3.31_2 creates the
      // new table, stepRepopulateFileSystemsTable copies the rows, and G4.3.31_4 creates the index
      // again. The last argument is the string id handed to the inherited stepRenameTable.
      stepRenameTable( p_context, XY_FILE_SYSTEMS.getInstance(), VERSION_PREFIX, "RENAME_FILE_SYSTEMS" );
    } 
    
    /**
     * Copies rows from V420_XY_FILE_SYSTEMS through an explicit column list, which lets the old
     * TYPE column feed FILE_SYSTEM_TYPE while the other fifteen columns keep their names. Any
     * column of the new table left out of the list gets its default or NULL.
     */
    public void stepRepopulateFileSystemsTable(
                                   UpgradeContext p_context
                                  )
      throws java.sql.SQLException,
             com.bridelin.common.api.NoValueException
    {
      // The source table name is written out in full here, while the rename step builds its name
      // from VERSION_PREFIX, so a change to one must be matched in the other.
      String l_insertSql = "INSERT INTO " 
          + "XY_FILE_SYSTEMS"
          + " ( NAME, FILE_SYSTEM_TYPE, DB_USERNAME, DB_PASSWORD, "
          + "  DATABASE_TYPE, JDBC_CONNECTION_URL, CONNECTION_EXPIRATION_MINUTES, "
          + "  MAX_CONNECTIONS, MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, "
          + "  STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, "
          + "  SYSTEM_DELETE_AUDIT_DAYS, DISPLAY_NAME, FILTER_CLASS )"
          + "SELECT NAME, TYPE, DB_USERNAME, DB_PASSWORD, "
          + "  DATABASE_TYPE, JDBC_CONNECTION_URL, CONNECTION_EXPIRATION_MINUTES, "
          + "  MAX_CONNECTIONS, MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, "
          + "  STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, "
          + "  SYSTEM_DELETE_AUDIT_DAYS, DISPLAY_NAME, FILTER_CLASS FROM " 
          + "V420_XY_FILE_SYSTEMS"
          ;
 
      PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement( l_insertSql );
      l_stmt.executeUpdate();
      // After the copy, the context is asked to close its prepared statements.
      p_context.closePreparedStatements();
    }

    /*
    * stepRenameServerGroupParametersTable
    */
    public void stepRenameServerGroupParametersTable(
                                   UpgradeContext p_context
                                  )
    throws Exception
    {
      // Second rebuild at index 31: after its unique index is dropped at G4.3.31_5, the table is
      // moved aside, then created again and refilled by stepRepopulateServerGroupParametersTable.
      stepRenameTable(  p_context,
                        XY_SERVER_GROUP_PARAMETERS.getInstance(),
                        VERSION_PREFIX, // prefix for the renamed table
                        "RENAME_SG_PARAMS"
                   );
    }   
      
    /*
    * stepRepopulateServerGroupParametersTable
    */
    public void stepRepopulateServerGroupParametersTable(
                                   UpgradeContext p_context
                                  )
      throws java.sql.SQLException,
             com.bridelin.common.api.NoValueException
    {
      // The copy maps the old VALUE column to PARAMETER_VALUE, which is why the steps at 10, 12
      // and 21 name VALUE while the steps at 46 read PARAMETER_VALUE. GROUP_NAME, PARAMETER_NAME
      // and OVERRIDEABLE keep their names, and the source table is the name exactly as written in
      // this string.
      String l_insertSql = "INSERT INTO " 
          + "XY_SERVER_GROUP_PARAMETERS"
          + " ( GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, PARAMETER_VALUE )"
          + "SELECT GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, VALUE FROM " 
          + "V420_RVER_GROUP_PARAMETERS"
          ;
 
      PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement( l_insertSql );
      l_stmt.executeUpdate();
      p_context.closePreparedStatements();
    }

    /*
    * stepRenamePrivateGroupsTable
    */
    public void stepRenamePrivateGroupsTable(
                                   UpgradeContext p_context
                                  )
    throws Exception
    {
      // Third rebuild at index 31. All four indexes of the table (U1, U2, U3 and N1) are dropped
      // before this rename and created again after the copy.
      stepRenameTable( p_context, XY_PRIVATE_GROUPS.getInstance(), VERSION_PREFIX, "RENAME_PRIVATE_GROUPS" );
    }
    
    /*
    * stepRepopulatePrivateGroupsTable
    */
    public void stepRepopulatePrivateGroupsTable(
                                   UpgradeContext p_context
                                  )
      throws java.sql.SQLException,
             com.bridelin.common.api.NoValueException
    {
      // Maps the old PASSWORD column to GROUP_PASSWORD; the seven other columns keep their names,
      // and SHORT_ID and GROUP_PRINCIPAL_ID are copied as they are rather than generated again.
      String l_insertSql = "INSERT INTO " 
          + "XY_PRIVATE_GROUPS"
          + " ( SHORT_ID, GROUP_PRINCIPAL_ID, DISPLAY_NAME, OWNER_PRINCIPAL_ID, "
          + "  CREATION_DATE, GROUP_PASSWORD, GROUP_KEY, EXPIRATION_DATE ) "
          + "SELECT SHORT_ID, GROUP_PRINCIPAL_ID, DISPLAY_NAME, OWNER_PRINCIPAL_ID, "
          + "  CREATION_DATE, PASSWORD, GROUP_KEY, EXPIRATION_DATE FROM " 
          + "V420_XY_PRIVATE_GROUPS"
          ;
 
      PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement( l_insertSql );
      l_stmt.executeUpdate();
      p_context.closePreparedStatements();
    }

    /*
    * stepRenameLDAPUserTemplatesTable
    */
    public void stepRenameLDAPUserTemplatesTable(
                                   UpgradeContext p_context
                                  )
    throws Exception
    {
      // Last rebuild at index 31. Its three unique indexes are dropped before the rename and
      // created again after stepRepopulateLDAPUserTemplatesTable.
      stepRenameTable( p_context, XY_LDAP_USER_TEMPLATES.getInstance(), VERSION_PREFIX, "RENAME_LDAP_U_TEMP" );
    }
    
    /*
    * stepRepopulateLDAPUserTemplatesTable
    */
    public void stepRepopulateLDAPUserTemplatesTable(
                                   UpgradeContext p_context
                                  )
      throws java.sql.SQLException,
             com.bridelin.common.api.NoValueException
    {
      // Maps the old VALUE column to LDAP_VALUE and copies ID unchanged, so rows keep their
      // identifiers; the xy_ldap_user_templates sequence added at step 21 is not touched here.
      String l_insertSql = "INSERT INTO " 
          + "XY_LDAP_USER_TEMPLATES"
          + " (ID, LDAP_VALUE, TEMPLATE_NAME, SEQUENCE_NUMBER, MAPPING_TYPE )"
          + " SELECT ID, VALUE, TEMPLATE_NAME, SEQUENCE_NUMBER, MAPPING_TYPE FROM " 
          + "V420_XY_LDAP_USER_TEMPLATES"
          ;
 
      PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement( l_insertSql );
      l_stmt.executeUpdate();
      p_context.closePreparedStatements();
    }


    
    /**
     * Installs the New User template manager attribute parameter under its old
     * name with the new parameter's default value.
     */
    public void stepAdd50NewUserTemplateManagerAttributeParameter(
                                   UpgradeContext p_context
                                  )
    throws java.sql.SQLException,
           com.bridelin.common.api.NoValueException
    {
      // Runs at G4.3.21_2; 138 is the index of the new parameter whose default value is stored
      // under the old attribute name.
      this.addOldParameterWithNewParameterDefaultValue(
                                        p_context,
                                        LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE_OLD_NAME,
                                        138
                                      );
    }
    
    /**
     * Installs the New User template manager class parameter under its old
     * name with the new parameter's default value.
     */
    public void stepAdd50NewUserTemplateManagerClassParameter(
                                   UpgradeContext p_context
                                  )
    throws java.sql.SQLException,
           com.bridelin.common.api.NoValueException
    {
      // Runs at G4.3.21_0, before XY_LDAP_USER_TEMPLATES is created; 137 is the index of the new
      // parameter whose default goes under the old class name.
      this.addOldParameterWithNewParameterDefaultValue(
                                        p_context, 
                                        LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS_OLD_NAME,
                                        137
                                      );
    }
    
    protected void stepRenameTable(
                                   UpgradeContext p_context,
                                   SqlTable p_table
                                  )
    throws java.sql.SQLException,
           com.bridelin.common.api.NoValueException,
           com.bridelin.storageServer.api.installer.InstallModelException
    {
      // Uses the literal V420_, the same text as VERSION_PREFIX, and builds the id as RENAME_
      // followed by p_table.getName().
      stepRenameTable( p_context, p_table, "V420_", "RENAME_" + p_table.getName() );
    }
      
    protected void stepRenameIndex(
                                   java.sql.Connection   p_dbcon,
                                   java.sql.Statement    p_regStmt,
                                   SqlTable           p_table,
                                   Index              p_index
                                  )
    throws java.sql.SQLException

    {
      // Delegates with VERSION_PREFIX as the prefix for the new index name.
      stepRenameIndex( p_dbcon, p_regStmt, p_table, p_index, VERSION_PREFIX );
    } 
 
    protected void stepRenameIndex(
                                   java.sql.Connection   p_dbcon,
                                   java.sql.Statement    p_regStmt,
                                   SqlTable               p_table,
                                   Index                  p_index,
                                   String                 p_versionPrefix
                                  )
    throws java.sql.SQLException

    {
      // failures are rolled back and ignored
      try
      {
        // The index's own name is used where ALTER TABLE usually takes a table name, and the new
        // name is whatever InstallerUtil.truncateIndexName builds from that name and the prefix.
        String l_formerName = p_index.getName();

        p_regStmt.execute( 
                       "ALTER TABLE "
                       + l_formerName 
                       + " RENAME TO " 
                       + com.bridelin.installer.util.InstallerUtil.truncateIndexName( 
                                                                l_formerName, 
                                                                p_versionPrefix 
                                                             )
                     );
      }
      catch( java.sql.SQLException l_sqe )
      {
        try
        {
          // A failure of the rollback is swallowed as well, so neither the rename nor the rollback
          // lets a SQLException out, although one is declared.
          p_dbcon.rollback();
        }
        catch( java.sql.SQLException l_sqe2 )
        {
        }
      }
    }
    
    protected void stepRecreateTable(
                                     java.sql.Connection   p_dbcon,
                                     java.sql.Statement    p_regStmt,
                                     TableHandler           p_tableHandler,
                                     SqlTable               p_table,
                                     int                    p_major,
                                     int                    p_minor,
                                     int                    p_revision
                                    )
    throws java.sql.SQLException
    {
      // Executes, on the caller's Statement, the CREATE statement the TableHandler builds for the
      // table at the given major, minor and revision numbers; any SQLException reaches the caller.
      p_regStmt.execute( 
                         p_tableHandler.getCreateStatement(
                                                           p_table,
                                                           p_major,
                                                           p_minor,
                                                           p_revision
                                                          )
                       );
    }
    protected void stepRecreateIndex(
                                     java.sql.Connection   p_dbcon,
                                     java.sql.Statement    p_regStmt,
                                     TableHandler           p_tableHandler,
                                     SqlTable               p_table,
                                     Index                  p_index,
                                     int                    p_major,
                                     int                    p_minor,
                                     int                    p_revision
                                    )
    throws java.sql.SQLException
    {
      // Same pattern for one index: the TableHandler supplies the CREATE INDEX text for that index
      // of that table at the given version.
      p_regStmt.execute( 
                         p_tableHandler.getCreateIndexStatement(
                                                                p_index,
                                                                p_table,
                                                                p_major,
                                                                p_minor,
                                                                p_revision
                                                               )
                       );
    }
 
    protected void stepRepopulateTable(
                                       java.sql.Connection   p_dbcon,
                                       java.sql.Statement    p_regStmt,
                                       SqlTable               p_table,
                                       int                    p_major,
                                       int                    p_minor,
                                       int                    p_revision
                                      )
    throws java.sql.SQLException
    {
      // Delegates with VERSION_PREFIX as the prefix that locates the backup table.
      stepRepopulateTable(
                          p_dbcon,
                          p_regStmt,
                          p_table,
                          VERSION_PREFIX,  
                          p_major,
                          p_minor,
                          p_revision
                        );
    }
    
    protected void stepRepopulateTable(
                                       java.sql.Connection   p_dbcon,
                                       java.sql.Statement    p_regStmt,
                                       SqlTable               p_table,
                                       String                 p_versionPrefix,
                                       int                    p_major,
                                       int                    p_minor,
                                       int                    p_revision
                                      )
    throws java.sql.SQLException
    {
      // Builds one INSERT ... SELECT with the same column list on both sides, so every column of
      // the table at the given version must exist by name in the backup. For columns ID and NAME
      // of a table XY_X, the text reads INSERT INTO XY_X (ID,NAME) SELECT ID,NAME FROM, followed
      // by the name truncateTableName gives.
      StringBuffer l_sql = new StringBuffer( "INSERT INTO " );
      l_sql.append( p_table.getName() );
      l_sql.append( " (" );
      StringBuffer l_columnList = new StringBuffer();
      Column l_columns[] = p_table.getColumns( p_major, p_minor, p_revision );
      for( int i=0; i<l_columns.length; i++ )
      {
         l_columnList.append( l_columns[i].getName() );
         if( i+1 < l_columns.length )
         {
            l_columnList.append( "," );
         }
      }
      l_sql.append( l_columnList.toString() );
      l_sql.append( ") SELECT " + l_columnList.toString() );
      l_sql.append( " FROM " 
                    + com.bridelin.installer.util.InstallerUtil.truncateTableName( 
                                                                         p_table.getName(), 
                                                                         p_versionPrefix 
                                                                       )
                  );
      
      // Runs on the caller's Statement and, unlike stepRenameIndex and doProtectedDrop, lets a
      // SQLException through.
      p_regStmt.execute( l_sql.toString() );
    }

    /**
     * Runs a drop statement so that its failure never reaches the caller: the connection is rolled
     * back, and a failed rollback is ignored as well.
     */
    protected void doProtectedDrop( java.sql.Statement p_regStmt, java.sql.Connection p_dbcon, String p_dropSql )
    {
      try
      {
        p_regStmt.execute( p_dropSql );
      }
      catch( java.sql.SQLException l_sqe )
      {
        try
        {
          p_dbcon.rollback();
        }
        catch( java.sql.SQLException l_sqe2 )
        {
        }
      }
    }
    
    protected boolean isTableInDropOldList(
                                           UpgradeContext p_context,
                                           String         l_truncatedTableName
                                          )
    throws com.bridelin.common.api.NoValueException
    {
      // Casts the context's DatabaseInfo to DatabaseInfoImpl to reach its installer; if the
      // context holds another DatabaseInfo implementation, the cast throws ClassCastException.
      return ( (DatabaseInfoImpl)p_context.getDatabaseInfo() )
             .getInstaller().isTableInDropOldList( l_truncatedTableName );
    }

    /**
     * Sets a string parameter on the statement.
     */
    protected void setUTF8String( java.sql.PreparedStatement p_stmt, int p_parameterIndex, String p_String ) throws java.sql.SQLException
    {
        // No conversion happens here; the string goes to setString as given.
        p_stmt.setString( p_parameterIndex, p_String );
    }

    /**
    * Reserves p_numberOfValues values from the named sequence in XY_SEQUENCES
    * and returns the first of them.
    */
    protected int getNextSequenceValues( UpgradeContext p_context, String p_seqName, int p_numberOfValues ) throws java.sql.SQLException


    {
        // Both statements use the connection from getBridelinDbConnection, so the reservation and
        // the read go to the same database.
        java.sql.Connection l_conn = p_context.getBridelinDbConnection();
        java.sql.ResultSet l_rset = null;
        java.sql.PreparedStatement l_stmt = null;
        
        l_stmt = p_context.getPreparedStatement( l_conn,
                "UPDATE XY_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + ? WHERE SEQUENCE_NAME = ? " );
        l_stmt.setInt( 1, p_numberOfValues );
        l_stmt.setString( 2, p_seqName );
        // The update runs before the read, so afterwards NEXT_VALUE holds the last value of the
        // reserved block.
        l_stmt.executeUpdate();

        l_stmt =  p_context.getPreparedStatement( l_conn,"SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = ? " );
        l_stmt.setString( 1, p_seqName );
        l_rset = l_stmt.executeQuery();
        // If no row has the sequence name, the update changed nothing, and the else branch throws
        // a SQLException naming the sequence.
        if( l_rset.next() )
        {
            int l_nextValue = l_rset.getInt( 1 );
            l_rset.close();
            l_stmt.close();
            
            // Example: NEXT_VALUE is 100 and 5 values are asked for. The update sets 105, and the
            // method returns 105 - 5 + 1 = 101, so the caller owns 101 to 105.
            return ( l_nextValue - p_numberOfValues ) + 1;
        }
        else
        {
            // sequence not found in the table.  This is bad.
            throw new java.sql.SQLException( "GlobalSchemaUpgradeFrom41To42:762 Sequence '"
                                             + p_seqName
                                             + "' not found. " );
        }
    }

    /**
     * Inserts the parameter under its old name into XY_SERVER_GROUP_PARAMETERS,
     * using the default value of the given new parameter.
     */
    protected void addOldParameterWithNewParameterDefaultValue(
                                   UpgradeContext p_context,
                                   String         p_oldParamName,
                                   int            p_newParamIndex
                                  )
    throws java.sql.SQLException,
           com.bridelin.common.api.NoValueException
    {
      // The statement is built by joining strings: GROUP_NAME is 'default', OVERRIDEABLE is 'Y',
      // and the old name and ParameterData.getDefaultValue(p_newParamIndex) each go inside single
      // quotes. It names the VALUE column because both callers run at step 21, before step 31
      // moves that data to PARAMETER_VALUE.
      String l_sql = 
        "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, "
        + "OVERRIDEABLE, VALUE) VALUES ('default', "
        + "'" + p_oldParamName + "', 'Y', '"
        + com.bridelin.storageServer.admin.ParameterData.getDefaultValue(
                                                   p_newParamIndex
                                                 )
        + "')"
        ;
 
      PreparedStatement l_stmt = 
        p_context.getBridelinDbPreparedStatement( l_sql );
      l_stmt.execute();

    }
    
    /**
     * CVS comment tagger.
     */
    static
    {
    // Runs once, when the class is loaded, and registers this source file's header string with
    // ClassVersionCache.
    com.bridelin.common.api.ClassVersionCache.addClass
          ("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/GlobalSchemaUpgradeFrom42To43.java,v 51.4 2006/11/13 20:19:40 devuser Exp $");
    }

}
