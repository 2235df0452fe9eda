/*
 * Upgrades a 5.0 global schema to 5.1 by giving the GlobalSchemaUpgrade engine an ordered array of
 * numbered steps, together with the public step methods those steps name. Most table changes
 * follow one pattern: drop the indexes, rename the table under the V500_ prefix, create the new
 * table and its indexes, then copy the rows back from the renamed copy. Step 16 turns string
 * principal IDs into integers. Fixed IDs, a temporary table and a database sequence number each
 * distinct principal, the lookup table is filled, the affected tables are rebuilt through joins on
 * it, and row counts are compared. The methods share no mutable fields and depend on the step
 * order and on the UpgradeContext's connections.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.AddColumnUpgradeStep;
import com.bridelin.installer.engine.AddParameterUpgradeStep;
import com.bridelin.installer.engine.AddSequenceUpgradeStep;
import com.bridelin.installer.engine.CreateIndexUpgradeStep;
import com.bridelin.installer.engine.CreateTableUpgradeStep;
import com.bridelin.installer.engine.DropIndexUpgradeStep;
import com.bridelin.installer.engine.GlobalSchemaUpgrade;
import com.bridelin.installer.engine.NullUpgradeStep;
import com.bridelin.installer.engine.RenameIndexUpgradeStep;
import com.bridelin.installer.engine.RenameParameterUpgradeStep;
import com.bridelin.installer.engine.RenameTableUpgradeStep;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.installer.InstallModel;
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

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * used to upgrade FROM WFS 5.0
 */
	public class GlobalSchemaUpgradeFrom50To51 extends GlobalSchemaUpgrade
	{
	/**
	 * Hands the progress announcer to GlobalSchemaUpgrade and does nothing else; no database work
	 * happens until the engine runs the steps that getUpgradeSteps returns.
	 */
	public GlobalSchemaUpgradeFrom50To51(ProgressAnnouncer p_announcer)
		{
		super(p_announcer);
		}
	
	/** 
	* Return array of UpgradeStep objects which define steps that must be performed
	* to upgrade db schema to current version. Steps which are no longer needed may
	* be replaced with NullUpgradeSteps.
	*/
	public UpgradeStep[] getUpgradeSteps()
		{
		// Entries run in array order and are grouped into steps by their first argument; step
		// numbers 0, 25 and 28 to 31 hold only NullUpgradeSteps. For a plain UpgradeStep, the
		// second argument is the name of a public method of this class, so renaming such a method
		// means changing its string here too. Order matters inside a step: an index is dropped
		// before its table is renamed, the new table and its indexes exist before a populate
		// method copies into them, and a column is filled before a later method sets it NOT NULL.
		UpgradeStep[] l_steps = {
				//0
				new NullUpgradeStep(0),
				
				//1
				new DropIndexUpgradeStep(1, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_N6, "G5.1.1_0"),
				new CreateIndexUpgradeStep(1, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_N6, "G5.1.1_1"),
	
				//2 rename parameters
				new RenameParameterUpgradeStep(2, LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE_OLD_NAME, 138, "G5.1.2_0"), 
				new RenameParameterUpgradeStep(2, LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS_OLD_NAME, 137, "G5.1.2_1"), 

				//3: add new table for vserver parameters
				new CreateTableUpgradeStep(3, XY_VSERVER_PARAMETERS.getInstance(), "G5.1.3_0"),				
				new CreateIndexUpgradeStep(3, XY_VSERVER_PARAMETERS.getInstance(), XY_VSERVER_PARAMETERS.XY_VSERVER_PARM_U1, "G5.1.3_1"),

				//3: populate with parms from XY_VIRTUAL_SERVERS
				//	drop index for unique vserver id
				new DropIndexUpgradeStep(3, XY_VIRTUAL_SERVERS.getInstance(), XY_VIRTUAL_SERVERS.XY_VSERVERS_U1, "G5.1.3_2"),
				
				//	rename old table to preserve data while we create the new one
				new RenameTableUpgradeStep(3, XY_VIRTUAL_SERVERS.getInstance(), "G5.1.3_3", VERSION_PREFIX),
				new RenameIndexUpgradeStep(3, XY_VIRTUAL_SERVERS.getInstance(), XY_VIRTUAL_SERVERS.XY_VSERVERS_U2, "G5.1.3_4", VERSION_PREFIX),	
				new CreateTableUpgradeStep(3, XY_VIRTUAL_SERVERS.getInstance(), "G5.1.3_5"),	
				new CreateIndexUpgradeStep(3, XY_VIRTUAL_SERVERS.getInstance(), XY_VIRTUAL_SERVERS.XY_VSERVERS_U1, "G5.1.3_6"),	
				new CreateIndexUpgradeStep(3, XY_VIRTUAL_SERVERS.getInstance(), XY_VIRTUAL_SERVERS.XY_VSERVERS_U2, "G5.1.3_7"),	
				new UpgradeStep(3, "stepPopulateVSParameterTable", "REPOPULATE_TABLE_STEP", "XY_VSERVER_PARAMETERS", "G5.1.3_8"),
				new UpgradeStep(3, "stepPopulateVSTable", "REPOPULATE_TABLE_STEP", "XY_VIRTUAL_SERVERS", "G5.1.3_9"),	
	
				//4 New tables XY_ROLES, XY_ROLE_PRINCIPALS, XY_ROLE_ABILITIES and XY_ABILITIES
				//	as well as sequences and base data for Administer Abilities/Roles ability 
				new CreateTableUpgradeStep(4, XY_ROLES.getInstance(), "G5.1.4_0"),				
				new CreateIndexUpgradeStep(4, XY_ROLES.getInstance(), XY_ROLES.XY_ROLES_U1, "G5.1.4_1"),
				new CreateIndexUpgradeStep(4, XY_ROLES.getInstance(), XY_ROLES.XY_ROLES_U2, "G5.1.4_2"),

				new CreateTableUpgradeStep(4, XY_ABILITIES.getInstance(), "G5.1.4_3"),				
				new CreateIndexUpgradeStep(4, XY_ABILITIES.getInstance(), XY_ABILITIES.XY_ABILITIES_U1, "G5.1.4_4"),
				new CreateIndexUpgradeStep(4, XY_ABILITIES.getInstance(), XY_ABILITIES.XY_ABILITIES_U2, "G5.1.4_5"),

				new CreateTableUpgradeStep(4, XY_ROLE_PRINCIPALS.getInstance(), "G5.1.4_6"),				
				new CreateIndexUpgradeStep(4, XY_ROLE_PRINCIPALS.getInstance(), XY_ROLE_PRINCIPALS.XY_ROLE_PRNCPLS_U1, "G5.1.4_7"),

				new CreateTableUpgradeStep(4, XY_ROLE_ABILITIES.getInstance(), "G5.1.4_8"),				
				new CreateIndexUpgradeStep(4, XY_ROLE_ABILITIES.getInstance(), XY_ROLE_ABILITIES.XY_ROLE_ABLTS_U1, "G5.1.4_9"),
				new CreateIndexUpgradeStep(4, XY_ROLE_ABILITIES.getInstance(), XY_ROLE_ABILITIES.XY_ROLE_ABLTS_N1, "G5.1.4_10"),

				new AddSequenceUpgradeStep(4, "xy_roles", "G5.1.4.11"),
				new AddSequenceUpgradeStep(4, "xy_abilities", "G5.1.4.12"),
				new UpgradeStep(4, "stepInsertAbilitiesRows", "INSERT_ROW", "MANAGE_ROLES_AND_ABILITIES", "G5.1.4.13"),
	
	
				//5: changes to XY_NETWORK_ADDRESS_ALIASES.
				//	set default values for primary_flag col,
				//	then recreate XY_NETWORK_ADDRESS_ALIASES
				new UpgradeStep(5, "stepMakePrimaryFlagDefaultN", "PROCESS_TABLE", "XY_NETWORK_ADDRESS_ALIASES", "G5.1.5_0"),
				new DropIndexUpgradeStep(5, XY_NETWORK_ADDRESS_ALIASES.getInstance(), XY_NETWORK_ADDRESS_ALIASES.XY_NWK_ADD_ALS_U1, "G5.1.5_1"),
				new RenameTableUpgradeStep(5, XY_NETWORK_ADDRESS_ALIASES.getInstance(), "G5.1.5_2", VERSION_PREFIX),
				new CreateTableUpgradeStep(5, XY_NETWORK_ADDRESS_ALIASES.getInstance(), "G5.1.5_3"),
				new CreateIndexUpgradeStep(5, XY_NETWORK_ADDRESS_ALIASES.getInstance(), XY_NETWORK_ADDRESS_ALIASES.XY_NWK_ADD_ALS_U1, "G5.1.5_4"),	
	
				//repopulate XY_NETWORK_ADDRESS_ALIASES from V500_XY_NETWORK_ADDRESS_ALIASES	
				new UpgradeStep(5, "stepPopulateNetworkAddressAliases", "PROCESS_TABLE", "XY_NETWORK_ADDRESS_ALIASES", "G5.1.5_5"),
		
	
				//6: recreate group parameters table
				new DropIndexUpgradeStep(6, XY_SERVER_GROUP_PARAMETERS.getInstance(), XY_SERVER_GROUP_PARAMETERS.XY_SVR_GRP_PRMS_U1, "G5.1.6_0"),
				new RenameTableUpgradeStep(6, XY_SERVER_GROUP_PARAMETERS.getInstance(), "G5.1.6_1", VERSION_PREFIX + "6_"),
				new CreateTableUpgradeStep(6, XY_SERVER_GROUP_PARAMETERS.getInstance(), "G5.1.6_2"),
	
				new CreateIndexUpgradeStep(6, XY_SERVER_GROUP_PARAMETERS.getInstance(), XY_SERVER_GROUP_PARAMETERS.XY_SVR_GRP_PRMS_U1, "G5.1.6_3"),	
				new UpgradeStep(6, "stepRepopulateXY_SERVER_GROUP_PARAMETERS", "PROCESS_TABLE", "XY_SERVER_GROUP_PARAMETERS", "G5.1.6_4"),

				
				//7 new parameter
				new AddParameterUpgradeStep(7, 147, "G5.1.7_0"),
				
				//8 Add new columns to property definition table.
				new AddColumnUpgradeStep(8, XY_PROPERTY_DEFINITIONS.getInstance(), XY_PROPERTY_DEFINITIONS.IS_PROTECTED, "G5.1.8_0"),
				new AddColumnUpgradeStep(8, XY_PROPERTY_DEFINITIONS.getInstance(), XY_PROPERTY_DEFINITIONS.DESCRIPTION, "G5.1.8_1"),
				new UpgradeStep(8,"stepPopulateProtectedFlag", "POPULATE_COLUMN", "IS_PROTECTED", "G5.1.8_2"),
				new UpgradeStep(8, "stepMakeProtectedFlagNotNull", "PROCESS_TABLE", "XY_PROPERTY_DEFINITIONS", "G5.1.8_3"), 
				
				//9
				new AddColumnUpgradeStep(9, XY_DOCUMENT_CLASSES.getInstance(), XY_DOCUMENT_CLASSES.PROTECTED_FLAG, "G5.1.9_0"),			
				new AddColumnUpgradeStep(9, XY_DOC_CLASS_PROPERTIES.getInstance(), XY_DOC_CLASS_PROPERTIES.DELETEABLE_FLAG, "G5.1.9_1"),			
				new UpgradeStep(9,"stepPopulateDocClassProtectedFlag", "POPULATE_COLUMN", "PROTECTED_FLAG", "G5.1.9_2"),
				new UpgradeStep(9,"stepPopulateDocClassPropsDeleteableFlag", "POPULATE_COLUMN", "DELETEABLE_FLAG", "G5.1.9_3"),
				new UpgradeStep(9, "stepMakeDocClassProtectedFlagNotNull", "PROCESS_TABLE", "XY_DOCUMENT_CLASSES", "G5.1.9_4"), 
				new UpgradeStep(9, "stepMakeDocClassPropsDeleteableFlagNotNull", "PROCESS_TABLE", "XY_DOC_CLASS_PROPERTIES", "G5.1.9_5"), 
				
				//10 add new XY_ALLOWED_DOCUMENT_CLASS_PROPERTY based on XY_DOCUMENT_CLASS_PROPERTY
				new UpgradeStep(10,"stepCreateNewDocClassPropertyDef", "CREATE_PROPERTY_DEFINITION", "XY_ALLOWED_DOCUMENT_CLASS_PROPERTY", "G5.1.10_0"),
				
				//11 - VS with simultaneous scans of 30
				new UpgradeStep(11,"stepUpdateVirusScanMaxSimultaneousParam", "UPDATE_VIRUS_SCAN_SIMULTANEOUS_PARAM", "G5.1.11_0"),
				
				//12 - new classification using roles
				new UpgradeStep(12, "stepEnableClassification", "UPDATE_CLASSIFICATION_TO_ROLES", "G5.1.12_0"),

				//12 - XY_ABILITY_DEPENDS
				new CreateTableUpgradeStep(12, XY_ABILITY_DEPENDS.getInstance(), "G5.1.12_1"),				
				new CreateIndexUpgradeStep(12, XY_ABILITY_DEPENDS.getInstance(), XY_ABILITY_DEPENDS.XY_ABILITY_DS_U1, "G5.1.12_2"),

				//13 - make private group display names unique per owner
				new DropIndexUpgradeStep(13, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_N2, "G5.1.13_0"),
				new UpgradeStep(13, "stepRemovePrivateGroupConflicts", "REMOVE_GROUP_CONFLICTS", "G5.1.13_1"),
				new CreateIndexUpgradeStep(13, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U4, "G5.1.13_2"),
			
				//14
				new AddParameterUpgradeStep(14, 148, "G5.1.14_0"),
				new AddParameterUpgradeStep(14, 149, "G5.1.14_1"),

				//15
				new UpgradeStep(15,"stepSetRMRootDirectoryParameter", "UPGRADE_SETABLE_RM_ROOT", "", "G5.1.15_0"),
				
				//16
				new UpgradeStep(16, "stepCreatePrincipalIDTempTable", "PROCESS_TABLE", "V500_TEMP_LOOKUPS", "G5.1.16_0"),
				new UpgradeStep(16, "stepCreatePrincipalIDTempTableIndex", "PROCESS_TABLE", "V500_TEMP_LOOKUPS", "G5.1.16_1"),

				new CreateTableUpgradeStep(16, XY_PRINCIPAL_LOOKUPS.getInstance(), "G5.1.16_2"),				
				new CreateIndexUpgradeStep(16, XY_PRINCIPAL_LOOKUPS.getInstance(), XY_PRINCIPAL_LOOKUPS.XY_PRIN_LKUPS_U1, "G5.1.16_3"),
				new CreateIndexUpgradeStep(16, XY_PRINCIPAL_LOOKUPS.getInstance(), XY_PRINCIPAL_LOOKUPS.XY_PRIN_LKUPS_U2, "G5.1.16_4"),
				new UpgradeStep(16, "stepInsertDummyPrincipalIDs", "PROCESS_TABLE", "XY_PRINCIPAL_LOOKUPS", "G5.1.16_5"),
				
				new AddSequenceUpgradeStep(16, "xy_principal_lookups", "G5.1.16_6"),
				
				new UpgradeStep(16, "stepCreateDBSequence", "CREATE_DB_SEQUENCE", "G5.1.16_7"),

				//populate XY_PRINCIPAL_LOOKUPS according to all principal ID columns in prior GS
				// move all ids and add entry into lookup table, keep old table around
				//
				//IDG_ADDRESS_BOOK_ENTRIES
				new DropIndexUpgradeStep(16, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_U1, "G5.1.16_8"),
				new DropIndexUpgradeStep(16, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_N1, "G5.1.16_9"),
				new RenameTableUpgradeStep(16, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), "G5.1.16_10", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), "G5.1.16_11"),				
				new CreateIndexUpgradeStep(16, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_U1, "G5.1.16_12"),
				new CreateIndexUpgradeStep(16, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_N1, "G5.1.16_13"),
				new UpgradeStep(16, "stepPopulateIDG_ADDRESS_BOOK_ENTRIES", "PROCESS_TABLE", "IDG_ADDRESS_BOOK_ENTRIES", "G5.1.16_14"),
				//
				//IDG_GLOBAL_GROUPS
				new DropIndexUpgradeStep(16, IDG_GLOBAL_GROUPS.getInstance(), IDG_GLOBAL_GROUPS.IDG_GBL_GRPS_U1, "G5.1.16_15"),
				new DropIndexUpgradeStep(16, IDG_GLOBAL_GROUPS.getInstance(), IDG_GLOBAL_GROUPS.IDG_GBL_GRPS_U2, "G5.1.16_16"),
				new RenameTableUpgradeStep(16, IDG_GLOBAL_GROUPS.getInstance(), "G5.1.16_17", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, IDG_GLOBAL_GROUPS.getInstance(), "G5.1.16_18"),				
				new CreateIndexUpgradeStep(16, IDG_GLOBAL_GROUPS.getInstance(), IDG_GLOBAL_GROUPS.IDG_GBL_GRPS_U1, "G5.1.16_19"),
				new CreateIndexUpgradeStep(16, IDG_GLOBAL_GROUPS.getInstance(), IDG_GLOBAL_GROUPS.IDG_GBL_GRPS_U2, "G5.1.16_20"),
				new UpgradeStep(16, "stepPopulateIDG_GLOBAL_GROUPS", "PROCESS_TABLE", "IDG_GLOBAL_GROUPS", "G5.1.16_21"),
				//
				//IDG_GROUP_MEMBERS
				new DropIndexUpgradeStep(16, IDG_GROUP_MEMBERS.getInstance(), IDG_GROUP_MEMBERS.IDG_GRP_MEMS_U1, "G5.1.16_22"),
				new DropIndexUpgradeStep(16, IDG_GROUP_MEMBERS.getInstance(), IDG_GROUP_MEMBERS.IDG_GRP_MEMS_N1, "G5.1.16_23"),
				new RenameTableUpgradeStep(16, IDG_GROUP_MEMBERS.getInstance(), "G5.1.16_24", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, IDG_GROUP_MEMBERS.getInstance(), "G5.1.16_25"),				
				new CreateIndexUpgradeStep(16, IDG_GROUP_MEMBERS.getInstance(), IDG_GROUP_MEMBERS.IDG_GRP_MEMS_U1, "G5.1.16_26"),
				new CreateIndexUpgradeStep(16, IDG_GROUP_MEMBERS.getInstance(), IDG_GROUP_MEMBERS.IDG_GRP_MEMS_N1, "G5.1.16_27"),
				new UpgradeStep(16, "stepPopulateIDG_GROUP_MEMBERS", "PROCESS_TABLE", "IDG_GROUP_MEMBERS", "G5.1.16_28"),
				//
				//IDG_SESSIONS
				new DropIndexUpgradeStep(16, IDG_SESSIONS.getInstance(), IDG_SESSIONS.IDG_SESSIONS_U1, "G5.1.16_29"),
				new DropIndexUpgradeStep(16, IDG_SESSIONS.getInstance(), IDG_SESSIONS.IDG_SESSIONS_U2, "G5.1.16_30"),
				new RenameTableUpgradeStep(16, IDG_SESSIONS.getInstance(), "G5.1.16_31", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, IDG_SESSIONS.getInstance(), "G5.1.16_32"),				
				new CreateIndexUpgradeStep(16, IDG_SESSIONS.getInstance(), IDG_SESSIONS.IDG_SESSIONS_U1, "G5.1.16_33"),
				new CreateIndexUpgradeStep(16, IDG_SESSIONS.getInstance(), IDG_SESSIONS.IDG_SESSIONS_U2, "G5.1.16_34"),
				new UpgradeStep(16, "stepPopulateIDG_SESSIONS", "PROCESS_TABLE", "IDG_SESSIONS", "G5.1.16_35"),
				//
				//IDG_USERS
				new DropIndexUpgradeStep(16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_U1, "G5.1.16_36"),
				new DropIndexUpgradeStep(16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_N1, "G5.1.16_37"),
				new DropIndexUpgradeStep(16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_N2, "G5.1.16_38"),
				new DropIndexUpgradeStep(16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_N3, "G5.1.16_39"),
				new RenameTableUpgradeStep(16, IDG_USERS.getInstance(), "G5.1.16_40", VERSION_PREFIX),				
				new CreateTableUpgradeStep(16, IDG_USERS.getInstance(), "G5.1.16_41"),				
				new CreateIndexUpgradeStep(16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_U1, "G5.1.16_42"),
				new CreateIndexUpgradeStep(16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_N1, "G5.1.16_43"),
				new CreateIndexUpgradeStep(16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_N2, "G5.1.16_44"),
				new CreateIndexUpgradeStep(16, IDG_USERS.getInstance(), IDG_USERS.IDG_USERS_N3, "G5.1.16_45"),
				new UpgradeStep(16, "stepPopulateIDG_USERS", "PROCESS_TABLE", "IDG_USERS", "G5.1.16_46"),
				//
				//XY_ACL_CFG
				new RenameTableUpgradeStep(16, XY_ACL_CFG.getInstance(), "G5.1.16_47", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, XY_ACL_CFG.getInstance(), "G5.1.16_48"),				
				new UpgradeStep(16, "stepPopulateXY_ACL_CFG", "PROCESS_TABLE", "XY_ACL_CFG", "G5.1.16_49"),
				//
				//XY_LANGUAGES
				new DropIndexUpgradeStep(16, XY_LANGUAGES.getInstance(), XY_LANGUAGES.XY_LANGUAGES_U1, "G5.1.16_50"),
				new RenameTableUpgradeStep(16, XY_LANGUAGES.getInstance(), "G5.1.16_51", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, XY_LANGUAGES.getInstance(), "G5.1.16_52"),				
				new CreateIndexUpgradeStep(16, XY_LANGUAGES.getInstance(), XY_LANGUAGES.XY_LANGUAGES_U1, "G5.1.16_53"),
				//
				//XY_NOTIFICATIONS
				new DropIndexUpgradeStep(16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N1, "G5.1.16_54"),
				new DropIndexUpgradeStep(16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N2, "G5.1.16_55"),
				new DropIndexUpgradeStep(16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N3, "G5.1.16_56"),
				new DropIndexUpgradeStep(16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N4, "G5.1.16_57"),
				new RenameTableUpgradeStep(16, XY_NOTIFICATIONS.getInstance(), "G5.1.16_58", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, XY_NOTIFICATIONS.getInstance(), "G5.1.16_59"),				
				new CreateIndexUpgradeStep(16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N1, "G5.1.16_60"),
				new CreateIndexUpgradeStep(16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N2, "G5.1.16_61"),
				new CreateIndexUpgradeStep(16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N3, "G5.1.16_62"),
				new CreateIndexUpgradeStep(16, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.XY_NOTICES_N4, "G5.1.16_63"),
				new UpgradeStep(16, "stepPopulateXY_NOTIFICATIONS", "PROCESS_TABLE", "XY_NOTIFICATIONS", "G5.1.16_64"),
				//
				//XY_PRIVATE_GROUPS
				new DropIndexUpgradeStep(16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U1, "G5.1.16_65"),
				new DropIndexUpgradeStep(16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U2, "G5.1.16_66"),
				new DropIndexUpgradeStep(16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, "G5.1.16_67"),
				new DropIndexUpgradeStep(16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U4, "G5.1.16_68"),
				new DropIndexUpgradeStep(16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_N1, "G5.1.16_69"),
				new RenameTableUpgradeStep(16, XY_PRIVATE_GROUPS.getInstance(), "G5.1.16_70", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, XY_PRIVATE_GROUPS.getInstance(), "G5.1.16_72"),				
				new CreateIndexUpgradeStep(16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U1, "G5.1.16_73"),
				new CreateIndexUpgradeStep(16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U2, "G5.1.16_74"),
				new CreateIndexUpgradeStep(16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, "G5.1.16_75"),
				new CreateIndexUpgradeStep(16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U4, "G5.1.16_76"),
				new CreateIndexUpgradeStep(16, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_N1, "G5.1.16_77"),
				new UpgradeStep(16, "stepPopulateXY_PRIVATE_GROUPS", "PROCESS_TABLE", "XY_PRIVATE_GROUPS", "G5.1.16_78"),
				//
				//XY_RETENTION_SCHEDULES
				new DropIndexUpgradeStep(16, XY_RETENTION_SCHEDULES.getInstance(), XY_RETENTION_SCHEDULES.XY_RET_SCH_U1, "G5.1.16_80"),
				new DropIndexUpgradeStep(16, XY_RETENTION_SCHEDULES.getInstance(), XY_RETENTION_SCHEDULES.XY_RET_SCH_U2, "G5.1.16_81"),
				new RenameTableUpgradeStep(16, XY_RETENTION_SCHEDULES.getInstance(), "G5.1.16_82", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, XY_RETENTION_SCHEDULES.getInstance(), "G5.1.16_83"),				
				new CreateIndexUpgradeStep(16, XY_RETENTION_SCHEDULES.getInstance(), XY_RETENTION_SCHEDULES.XY_RET_SCH_U1, "G5.1.16_84"),
				new CreateIndexUpgradeStep(16, XY_RETENTION_SCHEDULES.getInstance(), XY_RETENTION_SCHEDULES.XY_RET_SCH_U2, "G5.1.16_85"),
				new UpgradeStep(16, "stepPopulateXY_RETENTION_SCHEDULES", "PROCESS_TABLE", "XY_RETENTION_SCHEDULES", "G5.1.16_86"),
				//
				//XY_ROLE_PRINCIPALS
				new DropIndexUpgradeStep(16, XY_ROLE_PRINCIPALS.getInstance(), XY_ROLE_PRINCIPALS.XY_ROLE_PRNCPLS_U1, "G5.1.16_87"),
				new RenameTableUpgradeStep(16, XY_ROLE_PRINCIPALS.getInstance(), "G5.1.16_88", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, XY_ROLE_PRINCIPALS.getInstance(), "G5.1.16_89"),				
				new CreateIndexUpgradeStep(16, XY_ROLE_PRINCIPALS.getInstance(), XY_ROLE_PRINCIPALS.XY_ROLE_PRNCPLS_U1, "G5.1.16_90"),
				new UpgradeStep(16, "stepPopulateXY_ROLE_PRINCIPALS", "PROCESS_TABLE", "XY_ROLE_PRINCIPALS", "G5.1.16_91"),
				//
				//XY_ROOT_DIRECTORIES
				new DropIndexUpgradeStep(16, XY_ROOT_DIRECTORIES.getInstance(), XY_ROOT_DIRECTORIES.XY_ROOT_DIRS_U1, "G5.1.16_92"),
				new RenameTableUpgradeStep(16, XY_ROOT_DIRECTORIES.getInstance(), "G5.1.16_93", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, XY_ROOT_DIRECTORIES.getInstance(), "G5.1.16_94"),				
				new CreateIndexUpgradeStep(16, XY_ROOT_DIRECTORIES.getInstance(), XY_ROOT_DIRECTORIES.XY_ROOT_DIRS_U1, "G5.1.16_95"),
				new UpgradeStep(16, "stepPopulateXY_ROOT_DIRECTORIES", "PROCESS_TABLE", "XY_ROOT_DIRECTORIES", "G5.1.16_96"),
				//
				//XY_TEMPLATE_ACES
				new DropIndexUpgradeStep(16, XY_TEMPLATE_ACES.getInstance(), XY_TEMPLATE_ACES.XY_TEMPL_ACES_U1, "G5.1.16_97"),
				new RenameTableUpgradeStep(16, XY_TEMPLATE_ACES.getInstance(), "G5.1.16_98", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, XY_TEMPLATE_ACES.getInstance(), "G5.1.16_99"),				
				new CreateIndexUpgradeStep(16, XY_TEMPLATE_ACES.getInstance(), XY_TEMPLATE_ACES.XY_TEMPL_ACES_U1, "G5.1.16_100"),
				new UpgradeStep(16, "stepPopulateXY_TEMPLATE_ACES", "PROCESS_TABLE", "XY_TEMPLATE_ACES", "G5.1.16_101"),
				//
				//XY_TIMEZONES
				new DropIndexUpgradeStep(16, XY_TIMEZONES.getInstance(), XY_TIMEZONES.XY_TIMEZONES_U1, "G5.1.16_102"),
				new RenameTableUpgradeStep(16, XY_TIMEZONES.getInstance(), "G5.1.16_103", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, XY_TIMEZONES.getInstance(), "G5.1.16_104"),				
				new CreateIndexUpgradeStep(16, XY_TIMEZONES.getInstance(), XY_TIMEZONES.XY_TIMEZONES_U1, "G5.1.16_105"),
				//
				//XY_DIR_CFG
				new DropIndexUpgradeStep(16, XY_DIR_CFG.getInstance(), XY_DIR_CFG.XY_DIR_CFG_U1, "G5.1.16_106"),
				new RenameTableUpgradeStep(16, XY_DIR_CFG.getInstance(), "G5.1.16_107", VERSION_PREFIX),
				new CreateTableUpgradeStep(16, XY_DIR_CFG.getInstance(), "G5.1.16_108"),				
				new CreateIndexUpgradeStep(16, XY_DIR_CFG.getInstance(), XY_DIR_CFG.XY_DIR_CFG_U1, "G5.1.16_109"),
				new UpgradeStep(16, "stepPopulateXY_DIR_CFG", "PROCESS_TABLE", "XY_DIR_CFG", "G5.1.16_110"),
				//
				//populate final table with unique principal ids from temp table for existing users
				new UpgradeStep(16, "stepPopulateTablePrincipalIDs", "PROCESS_TABLE", "XY_PRINCIPAL_LOOKUPS", "G5.1.16_111"),  
				//
				//populate new table with data
				new UpgradeStep(16, "stepMigrateIDG_ADDRESS_BOOK_ENTRIES", "PROCESS_TABLE", "IDG_ADDRESS_BOOK_ENTRIES", "G5.1.16_112"),
				new UpgradeStep(16, "stepMigrateIDG_GLOBAL_GROUPS", "PROCESS_TABLE", "IDG_ADDRESS_BOOK_ENTRIES", "G5.1.16_113"),
				new UpgradeStep(16, "stepMigrateIDG_GROUP_MEMBERS", "PROCESS_TABLE", "IDG_GROUP_MEMBERS", "G5.1.16_114"),
				new UpgradeStep(16, "stepMigrateIDG_SESSIONS", "PROCESS_TABLE", "IDG_SESSIONS", "G5.1.16_115"),
				new UpgradeStep(16, "stepMigrateIDG_USERS", "PROCESS_TABLE", "IDG_USERS", "G5.1.16_116"),
				new UpgradeStep(16, "stepMigrateXY_ACL_CFG", "PROCESS_TABLE", "XY_ACL_CFG", "G5.1.16_117"),
				new UpgradeStep(16, "stepMigrateXY_LANGUAGES", "PROCESS_TABLE", "XY_LANGUAGES", "G5.1.16_118"),
				new UpgradeStep(16, "stepMigrateXY_NOTIFICATIONS", "PROCESS_TABLE", "XY_NOTIFICATIONS", "G5.1.16_119"),
				new UpgradeStep(16, "stepMigrateXY_PRIVATE_GROUPS", "PROCESS_TABLE", "XY_PRIVATE_GROUPS", "G5.1.16_120"),
				new UpgradeStep(16, "stepMigrateXY_RETENTION_SCHEDULES", "PROCESS_TABLE", "XY_RETENTION_SCHEDULES", "G5.1.16_121"),
				new UpgradeStep(16, "stepMigrateXY_ROLE_PRINCIPALS", "PROCESS_TABLE", "XY_ROLE_PRINCIPALS", "G5.1.16_122"),
				new UpgradeStep(16, "stepMigrateXY_ROOT_DIRECTORIES", "PROCESS_TABLE", "XY_ROOT_DIRECTORIES", "G5.1.16_123"),
				new UpgradeStep(16, "stepMigrateXY_TEMPLATE_ACES", "PROCESS_TABLE", "XY_TEMPLATE_ACES", "G5.1.16_124"),
				new UpgradeStep(16, "stepMigrateXY_TIMEZONES", "PROCESS_TABLE", "XY_TIMEZONES", "G5.1.16_125"),
				new UpgradeStep(16, "stepMigrateXY_DIR_CFG", "PROCESS_TABLE", "XY_DIR_CFG", "G5.1.16_126"),
				//
				//delete dummy values
				new UpgradeStep(16, "stepDeleteDummyPrincipalIds", "PROCESS_TABLE", "XY_PRINCIPAL_LOOKUPS", "G5.1.16_127"),  
				//
				//update sequence
				new UpgradeStep(16, "stepUpdateXySequncesWithNextVal", "PROCESS_TABLE", "XY_SEQUENCES", "G5.1.16_128"),
 
				//17: add new table xy_cached_principals
				new CreateTableUpgradeStep(17, XY_CACHED_PRINCIPALS.getInstance(), "G5.1.17_0"),		
				new CreateIndexUpgradeStep(17, XY_CACHED_PRINCIPALS.getInstance(), XY_CACHED_PRINCIPALS.XY_CACHED_PRNS_U1, "G5.1.17_1"),	
	
				//18 	add the extra columns to XY_FILE_SYSTEMS 
				//			and write out the properties file afterwards
			
				//	rename old table to preserve data while we create the new one
				new DropIndexUpgradeStep(18, XY_FILE_SYSTEMS.getInstance(), XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1, "G5.1.18_0"),
				new RenameTableUpgradeStep(18, XY_FILE_SYSTEMS.getInstance(), "G5.1.18_1", VERSION_PREFIX),				

				new CreateTableUpgradeStep(18, XY_FILE_SYSTEMS.getInstance(), "G5.1.18_2"),	
				new CreateIndexUpgradeStep(18, XY_FILE_SYSTEMS.getInstance(), XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1, "G5.1.18_3"),	 
				new UpgradeStep(18, "stepPopulateDriverClass", "UPGRADE_POPULATE_DRIVER_CLASS", "", "G5.1.18_4"),
				new UpgradeStep(18, "stepWriteOutNewPropertiesFile", "UPGRADE_WRITE_OUT_PROPERTIES_FILE", "", "G5.1.18_5"),
				
				//19 -- new abilities/roles. Need to revise/repopulate XY_ABILITIES
				new DropIndexUpgradeStep(19, XY_ABILITIES.getInstance(), XY_ABILITIES.XY_ABILITIES_U1, "G5.1.19_0"),
				new RenameTableUpgradeStep(19, XY_ABILITIES.getInstance(), "G5.1.19_1", VERSION_PREFIX),
				new RenameIndexUpgradeStep(19, XY_ABILITIES.getInstance(), XY_ABILITIES.XY_ABILITIES_U2, "G5.1.19_2", VERSION_PREFIX),	

				new CreateTableUpgradeStep(19, XY_ABILITIES.getInstance(), "G5.1.19_3"),
				new CreateIndexUpgradeStep(19, XY_ABILITIES.getInstance(), XY_ABILITIES.XY_ABILITIES_U1, "G5.1.19_4"),
				new CreateIndexUpgradeStep(19, XY_ABILITIES.getInstance(), XY_ABILITIES.XY_ABILITIES_U2, "G5.1.19_5"),
				new CreateIndexUpgradeStep(19, XY_ABILITIES.getInstance(), XY_ABILITIES.XY_ABILITIES_U3, "G5.1.19_6"),
				new UpgradeStep(19, "stepAddAbilityKeyRow", "UPDATE_ABILITIES_TABLE", "G5.1.19_7"),

				//20 add xy_action_log/params
				new AddSequenceUpgradeStep(20, "xy_action_id", "G5.1.20_0"),
				new CreateTableUpgradeStep(20, XY_ACTION_LOG.getInstance(), "G5.1.20_1"),
				new CreateIndexUpgradeStep(20, XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.XY_ACTION_LOG_U1, "G5.1.20_2"),
				new CreateTableUpgradeStep(20, XY_ACTION_LOG_PARAMS.getInstance(), "G5.1.20_3"),
				new CreateIndexUpgradeStep(20, XY_ACTION_LOG_PARAMS.getInstance(), XY_ACTION_LOG_PARAMS.XY_LOG_PARAMS_U1, "G5.1.20_4"),

				//21 Add disposition sequences
				new AddSequenceUpgradeStep(21, "disposition_schedules", "G5.1.21_0"),
				new AddSequenceUpgradeStep(21, "disposition_rules", "G5.1.21_1"), 
				new AddSequenceUpgradeStep(21, "disposition_other_objects", "G5.1.21_2"), 

				//22 new parameters
				new AddParameterUpgradeStep(22, 150, "G5.1.22_0"),
				new AddParameterUpgradeStep(22, 151, "G5.1.22_1"),

				//23 - new property meta-data tables
				new CreateTableUpgradeStep(23, XY_PROPERTIES.getInstance(), "G5.1.23_0"),				
				new CreateIndexUpgradeStep(23, XY_PROPERTIES.getInstance(), XY_PROPERTIES.XY_PROPS_U1, "G5.1.23_1"),
				new CreateIndexUpgradeStep(23, XY_PROPERTIES.getInstance(), XY_PROPERTIES.XY_PROPS_N1, "G5.1.23_2"),
				new CreateIndexUpgradeStep(23, XY_PROPERTIES.getInstance(), XY_PROPERTIES.XY_PROPS_N2, "G5.1.23_3"),
				new CreateIndexUpgradeStep(23, XY_PROPERTIES.getInstance(), XY_PROPERTIES.XY_PROPS_N3, "G5.1.23_4"),
				new UpgradeStep(23, "stepPopulateXY_PROPERTIES", "PROCESS_TABLE", "XY_PROPERTIES", "G5.1.23_5"),

				new CreateTableUpgradeStep(23, XY_INDEXED_PROPERTIES.getInstance(), "G5.1.23_6"),				
				new CreateIndexUpgradeStep(23, XY_INDEXED_PROPERTIES.getInstance(), XY_INDEXED_PROPERTIES.XY_IDX_PROPS_U1, "G5.1.23_7"),
				new UpgradeStep(23, "stepPopulateXY_INDEXED_PROPERTIES", "PROCESS_TABLE", "XY_INDEXED_PROPERTIES", "G5.1.23_8"),

				//23 - 	rename old XY_PROPERTY_NAMESPACES, create the new table and index,
				//	then populate it from the old table
				new DropIndexUpgradeStep(23, XY_PROPERTY_NAMESPACES.getInstance(), XY_PROPERTY_NAMESPACES.XY_PROP_NSPACE_U1, "G5.1.23_9"),
				new RenameTableUpgradeStep(23, XY_PROPERTY_NAMESPACES.getInstance(), "G5.1.23_10", VERSION_PREFIX),
				new CreateTableUpgradeStep(23, XY_PROPERTY_NAMESPACES.getInstance(), "G5.1.23_11"),
				new CreateIndexUpgradeStep(23, XY_PROPERTY_NAMESPACES.getInstance(), XY_PROPERTY_NAMESPACES.XY_PROP_NSPACE_U1, "G5.1.23_12"),
				new UpgradeStep(23, "stepPopulateXY_PROPERTY_NAMESPACES", "PROCESS_TABLE", "XY_PROPERTY_NAMESPACES", "G5.1.23_13"),

				//24 change validator class for XY_DATE_FILED
				new UpgradeStep(24, "stepUpdateXY_PROPERTY_DEFINITIONS", "PROCESS_TABLE", "XY_PROPERTY_DEFINITIONS", "G5.1.24_1"),	
				
				//25
				new NullUpgradeStep(25),
				
				//26 - new property definitions
				new UpgradeStep(26, "stepCreatePropDef", "PROCESS_TABLE", "XY_PROPERTY_DEFINITIONS", "G5.1.26_0"), 

				//27 - new tables for parsers 
				//	populate parameters for indexing
				//	populate base parse factories
				//
				//	XY_SEARCH_PARSER_FACTORIES
				new CreateTableUpgradeStep(27, XY_SEARCH_PARSER_FACTORIES.getInstance(), "G5.1.27_0"),
				new CreateIndexUpgradeStep(27, XY_SEARCH_PARSER_FACTORIES.getInstance(), XY_SEARCH_PARSER_FACTORIES.XY_PARSER_FCT_U1, "G5.1.27_1"),
				new CreateIndexUpgradeStep(27, XY_SEARCH_PARSER_FACTORIES.getInstance(), XY_SEARCH_PARSER_FACTORIES.XY_PARSER_FCT_U2, "G5.1.27_2"),
				new CreateIndexUpgradeStep(27, XY_SEARCH_PARSER_FACTORIES.getInstance(), XY_SEARCH_PARSER_FACTORIES.XY_PARSER_FCT_U3, "G5.1.27_3"),
				//
				//	XY_SEARCH_PARSER_FCT_ATTRS
				new CreateTableUpgradeStep(27, XY_SEARCH_PARSER_FCT_ATTRS.getInstance(), "G5.1.27_4"),				
				new CreateIndexUpgradeStep(27, XY_SEARCH_PARSER_FCT_ATTRS.getInstance(), XY_SEARCH_PARSER_FCT_ATTRS.XY_FCT_ATTRS_U1, "G5.1.27_5"),
				//
				//new sequence
				new AddSequenceUpgradeStep(27, "xy_search_parser_factories", "G5.1.27_6"), 

				//populate new search parameters
				new UpgradeStep(27, "stepInsertSearchGlobalParameters", "INSERT_SEARCH_PARAMS", "G5.1.27_7"),
				//
				//populate base content parser factories
				new UpgradeStep(27, "stepInsertContentParserFactories", "INSERT_CONTENT_PARSER_FACTORIES", "G5.1.27_8"), 
				
				//28 nothing to update
				new NullUpgradeStep(28),
				
				//29 nothing to update
				new NullUpgradeStep(29),
				
				//30 nothing to update
				new NullUpgradeStep(30),

				//31 nothing to update
				new NullUpgradeStep(31),
												};
		// A few renamed tables keep an index whose name the new table also needs; XY_VSERVERS_U2
		// and XY_ABILITIES_U2 are renamed with the prefix before the new table is created, so the
		// create-index entries can reuse those names while the old copy keeps its own. A new array
		// is built on every call.
		return l_steps;
		}

	/**
	 * Name of the table that records the upgrade progress.
	 */
	public String getRestartTableName()
		{
		// Returns RESTART_TABLE, the same name the populate methods pass to batchUpdate, so the
		// engine and those calls refer to one table.
		return RESTART_TABLE;
		}
	
	/**
	* return the major version number of this upgrade
	*/
	public int getUpgradeMajorVersion()
		{
		// Major version 5 and minor version 1 together name the schema level this step list
		// produces.
		return 5;
		}
		
	/**
	* return the minor version number of this upgrade
	*/
	public int getUpgradeMinorVersion()
		{
		return 1;
		}
	
	
	
	/**
	 * Runs in step 19, after XY_ABILITIES has been renamed to its V500_ copy and recreated with a
	 * UNIQUE_KEY column. It copies the old ability rows across unchanged and derives the key in
	 * SQL from the ability ID. Because it selects from V500_XY_ABILITIES, it must stay after the
	 * rename and create entries of that step.
	 */
	public void stepAddAbilityKeyRow(UpgradeContext p_context) 
		throws InstallModelException, SQLException
		{
		PreparedStatement l_insertStmt = null;
		
		String l_moveSql = " " +
				"INSERT INTO XY_ABILITIES " +
				"( " +
				"ABILITY_ID, " +
				"ABILITY_NAME, " +
				"DESCRIPTION, " +
				"VIRTUAL_SERVER, " +
				"UNIQUE_KEY" +
				") " +
		
		" SELECT " +
				"ABILITY_ID, " +
				"ABILITY_NAME, " +
				"DESCRIPTION, " +
				"VIRTUAL_SERVER, " +
				"? || ABILITY_ID " +
				" FROM V500_XY_ABILITIES " +
			" ";
				
		// The prefix is bound as parameter 1 and joined to ABILITY_ID with the standard ||
		// concatenation, so ability 7 gets the key XY_AB_7, and keys stay distinct as long as the
		// old ability IDs were.
		l_insertStmt = p_context.getPrimaryDbPreparedStatement(l_moveSql);
				
		//prefix for the unique key
		l_insertStmt.setString(1, "XY_AB_");
		l_insertStmt.executeUpdate();
				
		// The statement came from the context, so it is released through closePreparedStatements
		// instead of being closed directly.
		p_context.closePreparedStatements();
	 	}
	
	/**
	 * Step 15 gives each virtual server that has records management switched on a root directory
	 * parameter for records management. It reads and writes the same XY_VSERVER_PARAMETERS table,
	 * so it relies on step 3 having created and filled that table.
	 */
	public void stepSetRMRootDirectoryParameter(UpgradeContext p_context) 
		throws InstallModelException, SQLException
			{
			PreparedStatement l_insertStmt = null;
			String l_insertSql = "INSERT INTO XY_VSERVER_PARAMETERS " + 
			"(VIRTUAL_SERVER_ID, PARAMETER_NAME, PARAMETER_VALUE) " +
			"SELECT VIRTUAL_SERVER_ID, ?, ? " + 
			" FROM XY_VSERVER_PARAMETERS WHERE PARAMETER_NAME = ? AND PARAMETER_VALUE = ? " +
			" " ;
			
			// Parameters 3 and 4 pick the source rows whose name is XY_RECORDS_MANAGEMENT_ENABLED
			// and whose value equals ENABLED; parameters 1 and 2 are the name and value written
			// for each match. With servers 1 and 4 enabled and server 2 holding any other value,
			// exactly two rows are inserted, for servers 1 and 4, each with the value /XY_RM_5015.
			l_insertStmt = p_context.getPrimaryDbPreparedStatement(l_insertSql);

			setUTF8String(l_insertStmt, 1, "XY_RECORDS_MANAGEMENT_ROOT_DIRECTORY_NAME");
			setUTF8String(l_insertStmt, 2, "/XY_RM_5015");
			
			setUTF8String(l_insertStmt, 3, "XY_RECORDS_MANAGEMENT_ENABLED");
			setUTF8String(l_insertStmt, 4, ENABLED);

			l_insertStmt.executeUpdate();

			p_context.closePreparedStatements();
			}

	/**
	 * Step 3 moves the classification admin and users group IDs out of the renamed
	 * V500_XY_VIRTUAL_SERVERS table into name/value rows of XY_VSERVER_PARAMETERS, one row per
	 * server per group. It is ordered before stepPopulateVSTable, whose copy carries only ID and
	 * NAME.
	 */
	public void stepPopulateVSParameterTable(UpgradeContext p_context) 
		throws InstallModelException, SQLException, NoValueException
		{
		PreparedStatement l_insertStmt = null;
		String l_insertSql = "INSERT INTO XY_VSERVER_PARAMETERS(VIRTUAL_SERVER_ID ,PARAMETER_NAME, PARAMETER_VALUE) " +
				"SELECT ID,?, CLASS_ADMIN_GROUP_ID " +
				" FROM V500_XY_VIRTUAL_SERVERS WHERE CLASS_ADMIN_GROUP_ID IS NOT NULL";
		// The IS NOT NULL filter skips servers without an admin group. A server that has only a
		// users group ends up with one parameter row, and a server with neither group gets none.
		l_insertStmt = p_context.getPrimaryDbPreparedStatement(l_insertSql);
		
		setUTF8String(l_insertStmt, 1, VirtualServer.CLASSIFICATION_ADMIN_GROUP_PRINCIPALID);
		l_insertStmt.executeUpdate();

		l_insertSql = "INSERT INTO XY_VSERVER_PARAMETERS(VIRTUAL_SERVER_ID ,PARAMETER_NAME, PARAMETER_VALUE) " +
				"SELECT ID,?, CLASS_USERS_GROUP_ID " + 
				" FROM V500_XY_VIRTUAL_SERVERS WHERE CLASS_USERS_GROUP_ID IS NOT NULL";
		// The variable is reassigned to a second statement for the users group; both statements
		// came from the context and are left for the closePreparedStatements call at the end.
		l_insertStmt = p_context.getPrimaryDbPreparedStatement(l_insertSql);
		
		setUTF8String(l_insertStmt, 1, VirtualServer.CLASSIFICATION_USERS_GROUP_PRINCIPALID);
		l_insertStmt.executeUpdate();

		p_context.closePreparedStatements();
		}
	
	/**
	 * Step 3 refills the recreated XY_VIRTUAL_SERVERS with the ID and NAME of each old server.
	 * Because the IDs are kept, the parameter rows written by stepPopulateVSParameterTable still
	 * point at the right servers.
	 */
	public void stepPopulateVSTable(UpgradeContext p_context) 
		throws InstallModelException, SQLException, NoValueException
		{
		PreparedStatement l_insertStmt = null;
		String l_insertSql = "INSERT INTO XY_VIRTUAL_SERVERS(ID, NAME) " +
						" SELECT ID, NAME FROM V500_XY_VIRTUAL_SERVERS";

		l_insertStmt = p_context.getPrimaryDbPreparedStatement(l_insertSql.toString());
		l_insertStmt.executeUpdate();
		
		p_context.closePreparedStatements();
		}
	
		
	/**
	 * Step 4 seeds XY_ABILITIES with two literal rows: ID 1 is ManageAbilities and ID 2 is
	 * ManageRoles. Each has a null description and virtual server -1, both written into the SQL
	 * text. The IDs are fixed in code and are not taken from the xy_abilities sequence added just
	 * before in the same step.
	 */
	public void stepInsertAbilitiesRows(UpgradeContext p_context)
	throws Exception
		{
		String l_insert = "INSERT INTO XY_ABILITIES (ABILITY_ID, ABILITY_NAME, DESCRIPTION, VIRTUAL_SERVER) "
							+ "VALUES (?, ?, null, -1) ";
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_insert);

		//ManageAbilities
		l_stmt.setInt(1, 1);
		setUTF8String(l_stmt, 2, "ManageAbilities");
		l_stmt.execute();

		//ManageRoles
		l_stmt.setInt(1, 2);
		// The same prepared statement is executed again after rebinding the ID and the name; no
		// second insert is prepared.
		setUTF8String(l_stmt, 2, "ManageRoles");
		l_stmt.execute();
		p_context.closePreparedStatements();
		}

	/**
	 * First entry of step 5. It fills null PRIMARY_FLAG values with 'N' while the table still has
	 * its old name, so every row that stepPopulateNetworkAddressAliases later copies from the
	 * V500_ copy carries a flag. Rows that already hold a value are untouched.
	 */
	public void stepMakePrimaryFlagDefaultN(UpgradeContext p_context) throws SQLException
		{
		p_context.getStatement().execute("UPDATE XY_NETWORK_ADDRESS_ALIASES SET PRIMARY_FLAG = 'N' WHERE PRIMARY_FLAG IS NULL");
		}
	

	/**
	 * Step 5 copies the five alias columns from the renamed copy into the new table. The source
	 * name is built by InstallerUtil.truncateTableName from the table's name and VERSION_PREFIX,
	 * the same prefix the rename entry of step 5 uses; changing one without the other would point
	 * this select at a different table name.
	 */
	public void stepPopulateNetworkAddressAliases(UpgradeContext p_context) throws SQLException
		{
		//copy all address aliases from the renamed old table
		
		p_context.getStatement().execute(
			new StringBuffer()
			.append("INSERT INTO XY_NETWORK_ADDRESS_ALIASES (PROTOCOL, HOST, PORT, VIRTUAL_SERVER_ID, PRIMARY_FLAG) SELECT ")
			.append("PROTOCOL, HOST, PORT, VIRTUAL_SERVER_ID, PRIMARY_FLAG FROM ")
			.append(InstallerUtil.truncateTableName(XY_NETWORK_ADDRESS_ALIASES.getInstance().getName(), VERSION_PREFIX)).toString());
		}
	
	/**
	 * Step 6 copies group name, parameter name and value back from the renamed copy. Unlike the
	 * other tables, step 6 renames with VERSION_PREFIX plus 6_, so the prefix here must stay
	 * identical to the one in that rename entry.
	 */
	public void stepRepopulateXY_SERVER_GROUP_PARAMETERS(UpgradeContext p_context) throws SQLException
		{
		p_context.getStatement().execute(
			new StringBuffer()
			.append("INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) SELECT ")
			.append("GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE FROM ")
			.append(InstallerUtil.truncateTableName(XY_SERVER_GROUP_PARAMETERS.getInstance().getName(), VERSION_PREFIX + "6_")).toString());
		}

	/**
	 * Step 8 sets IS_PROTECTED to 'N' with a statement whose WHERE 1=1 matches every row. It runs
	 * through the inherited batchUpdate, which receives the restart table, this step's own key
	 * G5.1.8_2, MOVE_SIZE and the ID column.
	 */
	public void stepPopulateProtectedFlag(UpgradeContext p_context) throws InstallModelException
		{
		String l_update = "UPDATE XY_PROPERTY_DEFINITIONS SET IS_PROTECTED = 'N' WHERE 1=1";
		batchUpdate(p_context, l_update, XY_PROPERTY_DEFINITIONS.getInstance(), RESTART_TABLE, "G5.1.8_2", MOVE_SIZE, XY_PROPERTY_DEFINITIONS.ID);
		}


	/**
	 * Must run after stepPopulateProtectedFlag has filled the column, because the database refuses
	 * to add NOT NULL to a column that still holds nulls. This ALTER COLUMN ... SET NOT NULL form
	 * is the PostgreSQL syntax.
	 */
	public void stepMakeProtectedFlagNotNull(UpgradeContext p_context) throws SQLException
		{
		p_context.getStatement().execute("ALTER TABLE XY_PROPERTY_DEFINITIONS ALTER COLUMN IS_PROTECTED SET NOT NULL");
		}


	/**
	 * Step 9 marks existing document classes as not protected, passing CLASS_ID and the step's key
	 * G5.1.9_2 to batchUpdate, before the NOT NULL change runs later in the same step.
	 */
	public void stepPopulateDocClassProtectedFlag(UpgradeContext p_context) throws InstallModelException
		{
		//set all to "N"
		String l_update = "UPDATE XY_DOCUMENT_CLASSES SET PROTECTED_FLAG = 'N' WHERE 1=1";
		batchUpdate(p_context, l_update, XY_DOCUMENT_CLASSES.getInstance(), RESTART_TABLE, "G5.1.9_2", MOVE_SIZE, XY_DOCUMENT_CLASSES.CLASS_ID);
		}

	/**
	 * Step 9 marks existing document class properties as deleteable ('Y'), passing DOC_CLASS_ID
	 * and key G5.1.9_3 to batchUpdate. Existing rows therefore get the opposite default to the
	 * protected flag set just above.
	 */
	public void stepPopulateDocClassPropsDeleteableFlag(UpgradeContext p_context) throws InstallModelException
		{
		//set all to "Y" - deleteable by default
		String l_update = "UPDATE XY_DOC_CLASS_PROPERTIES SET DELETEABLE_FLAG = 'Y' WHERE 1=1";
		batchUpdate(p_context, l_update, XY_DOC_CLASS_PROPERTIES.getInstance(), RESTART_TABLE, "G5.1.9_3", MOVE_SIZE, XY_DOC_CLASS_PROPERTIES.DOC_CLASS_ID);
		}

	/**
	 * Must follow stepPopulateDocClassProtectedFlag in step 9, so that no nulls remain when NOT
	 * NULL is applied.
	 */
	public void stepMakeDocClassProtectedFlagNotNull(UpgradeContext p_context) throws SQLException
		{
		p_context.getStatement().execute("ALTER TABLE XY_DOCUMENT_CLASSES ALTER COLUMN PROTECTED_FLAG SET NOT NULL");
		}

	/**
	 * The deleteable flag has to be filled by stepPopulateDocClassPropsDeleteableFlag first;
	 * otherwise the ALTER fails on the remaining nulls.
	 */
	public void stepMakeDocClassPropsDeleteableFlagNotNull(UpgradeContext p_context) throws SQLException
		{
		p_context.getStatement().execute("ALTER TABLE XY_DOC_CLASS_PROPERTIES ALTER COLUMN DELETEABLE_FLAG SET NOT NULL");
		}

	/**
	 * Step 10 handles each namespace that contains XY_DOCUMENT_CLASS_PROPERTY. It adds a copy of
	 * that definition named XY_ALLOWED_DOCUMENT_CLASS_PROPERTY in the same namespace, with a new
	 * ID taken from the xy_property_definitions row of XY_SEQUENCES. With namespaces 10 and 12 and
	 * NEXT_VALUE 400, the copies get ID 400 in namespace 10 and 401 in namespace 12, and
	 * NEXT_VALUE ends at 402.
	 */
	public void stepCreateNewDocClassPropertyDef(UpgradeContext p_context) throws SQLException
		{
		Connection l_bridelinConn = p_context.getBridelinDbConnection();
		
		//first find all the namespaces to which XY_DOCUMENT_CLASS_PROPERTY is attached
		String l_namespaces = "SELECT NAMESPACE_ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ? ";
		// All three statements are prepared on the one connection held in l_bridelinConn, so each
		// pass's sequence update is visible to the next pass's read on that connection.
		PreparedStatement l_stmt1 = p_context.getPreparedStatement(l_bridelinConn, l_namespaces);
		setUTF8String(l_stmt1, 1, "XY_DOCUMENT_CLASS_PROPERTY");
		ResultSet l_rset1 = l_stmt1.executeQuery();
		while(l_rset1.next())
			{
			int l_namespaceID = l_rset1.getInt(1);
			//get the next value and increment it
			String l_sequence = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_property_definitions' ";
			PreparedStatement l_stmt2 = p_context.getPreparedStatement(l_bridelinConn, l_sequence);
			ResultSet l_rset2 = l_stmt2.executeQuery();
			l_rset2.next();
			// The sequence row is read afresh on every pass instead of being counted locally, so
			// each namespace receives the value left behind by the previous pass.
			int l_propDefID = l_rset2.getInt(1);
			
			//adjust the sequence
			int l_nextValue = l_propDefID + 1;
			// Writes back the ID plus one before inserting, which reserves the ID just read for
			// this namespace's copy.
			p_context.getStatement().execute(new StringBuffer().append("UPDATE XY_SEQUENCES SET NEXT_VALUE = ").append(l_nextValue).append(" ")
							.append("WHERE SEQUENCE_NAME = 'xy_property_definitions' ").toString());
			l_rset2.close();
			l_stmt2.close();
			
			//now save the record
			String l_update = "INSERT INTO XY_PROPERTY_DEFINITIONS (ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, IS_VERSIONED, IS_READABLE, IS_WRITEABLE, CASE_SENSITIVE, IS_INDEXED, IS_PROTECTED, DESCRIPTION, COLUMN_INDEX) "
					+"SELECT ?, ?, ?, DATATYPE, IS_VERSIONED, IS_READABLE, IS_WRITEABLE, CASE_SENSITIVE, IS_INDEXED, IS_PROTECTED, DESCRIPTION, COLUMN_INDEX FROM XY_PROPERTY_DEFINITIONS "
					+"WHERE PROPERTY_NAME = ? AND NAMESPACE_ID = ? ";
			// INSERT ... SELECT copies datatype, flags, description and column index from the
			// original definition. Parameters 4 and 5 select that original by name and namespace;
			// parameters 1 to 3 supply the new ID, namespace and name.
			PreparedStatement l_stmt3 = p_context.getPreparedStatement(l_bridelinConn, l_update);
			l_stmt3.setInt(1, l_propDefID);
			l_stmt3.setInt(2, l_namespaceID);
			setUTF8String(l_stmt3, 3, "XY_ALLOWED_DOCUMENT_CLASS_PROPERTY");
			setUTF8String(l_stmt3, 4, "XY_DOCUMENT_CLASS_PROPERTY");
			l_stmt3.setInt(5, l_namespaceID );
			l_stmt3.execute();
			l_stmt3.close();
			}
		l_rset1.close();
		l_stmt1.close();
		}


	/**
	 * Step 11 lowers the simultaneous virus-scan limit to '2' in every server group whose value is
	 * exactly '30'; groups holding any other value keep it.
	 */
	public void stepUpdateVirusScanMaxSimultaneousParam(UpgradeContext p_context) throws SQLException
		{
		String l_sql = 
			"UPDATE XY_SERVER_GROUP_PARAMETERS " +
			"SET PARAMETER_VALUE = '2' " +
			"  WHERE PARAMETER_NAME = 'Bridelin.VirusScan.MaxSimultaneous' " +
			"  AND PARAMETER_VALUE = '30' ";

		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		l_stmt.execute();

		p_context.closePreparedStatements();
		}

	

	/**
	 * Step 13 runs between dropping the private-group index XY_PR_GRPS_N2 and creating
	 * XY_PR_GRPS_U4, so duplicate display names under one owner are renamed before that index is
	 * built. For one owner with three groups named Team, ordered by group ID as g1, g2 and g3: g1
	 * keeps Team, g2 becomes Team 2 and g3 becomes Team 3.
	 */
	public void stepRemovePrivateGroupConflicts(UpgradeContext p_context)
		throws SQLException
		{
		PreparedStatement l_stmtFindConflicts = null;
		PreparedStatement l_stmtUpdateGroup = null;
		ResultSet l_setConflicts = null;

		try
			{

			// Find all groups whose display name is shared with another group of the same owner
			String l_strFindConflicts =
			"SELECT DISTINCT XPG1.DISPLAY_NAME, XPG1.GROUP_PRINCIPAL_ID, XPG1.OWNER_PRINCIPAL_ID "
							+ "FROM XY_PRIVATE_GROUPS XPG1 "
							+ "WHERE EXISTS ("
							+ "SELECT 'X' FROM XY_PRIVATE_GROUPS XPG2 WHERE XPG1.OWNER_PRINCIPAL_ID = XPG2.OWNER_PRINCIPAL_ID "
							+ "AND XPG1.DISPLAY_NAME = XPG2.DISPLAY_NAME "
							+ "AND XPG1.GROUP_PRINCIPAL_ID != XPG2.GROUP_PRINCIPAL_ID"
							+ ") "
							//need to order by owner to handle more than two with the same name
							+ "ORDER BY XPG1.OWNER_PRINCIPAL_ID, XPG1.DISPLAY_NAME, XPG1.GROUP_PRINCIPAL_ID";
			// The query returns only groups that share owner and display name with another group.
			// It sorts by owner, name and ID, so all members of one duplicate set arrive one after
			// another and the first in ID order comes first.
			l_stmtFindConflicts =
				p_context.getBridelinDbPreparedStatement(l_strFindConflicts);
			l_setConflicts = l_stmtFindConflicts.executeQuery();

			//now loop involved users
			String strPrevOwner = "";
			String strCurOwner;
			// Previous owner and name start as empty strings, so the first row is handled as the
			// start of a new duplicate set.
			String strPrevDisplay = "";
			String strCurDisplay;
			int iCurIndex = 2; // We always start appending the number 2
			while(l_setConflicts.next())
				{
				strCurDisplay = l_setConflicts.getString(1);
				String strCurID = l_setConflicts.getString(2);
				strCurOwner = l_setConflicts.getString(3);
				
				// A row that matches the previous owner and name is a later member of the current
				// set and gets renamed. The first member of each set takes the else branch and
				// keeps its name.
				if(strCurOwner.equals(strPrevOwner) && strCurDisplay.equals(strPrevDisplay))
					{
					// We have found the same display name under the same user!

					// Rename group
					{
					String l_strUpdateName = "UPDATE XY_PRIVATE_GROUPS SET DISPLAY_NAME = ? "
								+ "WHERE GROUP_PRINCIPAL_ID = ?";
					// A fresh update statement is prepared for each conflict and closed at the end
					// of the block, so at most one is open when the finally clause checks it.
					l_stmtUpdateGroup = p_context.getBridelinDbPreparedStatement(l_strUpdateName);
					l_stmtUpdateGroup.setString(1, strCurDisplay + " " + iCurIndex);
					l_stmtUpdateGroup.setString(2, strCurID);
					//if returns a resultset, something went wrong
					if(l_stmtUpdateGroup.execute())
						throw new SQLException("UPDATE Query returned ResultSet");

					// Prepare for next conflict at this user
					iCurIndex++;

					l_stmtUpdateGroup.close();
					l_stmtUpdateGroup = null;
					}
					
					}
				else
					{
					// We have encountered a different user or display name
					strPrevDisplay = strCurDisplay;
					strPrevOwner = strCurOwner;
					iCurIndex = 2; // Reset the number on this conflict
					}
				}
			
			}
			finally
				{
				// Closes whatever is still open when an SQLException escapes mid-loop. After a
				// normal iteration the update statement is already null, because the block sets it
				// to null after closing it.
				if(l_stmtUpdateGroup!=null)
					l_stmtUpdateGroup.close();
				if(l_setConflicts!=null)
					l_setConflicts.close();
				if(l_stmtFindConflicts!=null)
					l_stmtFindConflicts.close();
				}
			}

	/**
	 * Runs only when the server group parameter Bridelin.Classification.Enabled exists and is
	 * exactly "TRUE". A missing row or any other value leaves all virtual servers untouched.
	 */
	public void stepEnableClassification(UpgradeContext p_context) 
		throws InstallModelException, SQLException, NoValueException
		{
		// Step 12 reads the global admin and users group parameters, then each virtual server's
		// own two group parameters. It passes all four values to isClassificationEnabled and, when
		// that returns true, to upgradeVirtualServerClassification.
		String l_sql = 
			"SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS " +
			"WHERE PARAMETER_NAME = 'Bridelin.Classification.Enabled' ";

		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		ResultSet l_rset = l_stmt.executeQuery();

		// When no flag row exists, the method returns without reading the group parameters or
		// touching any server.
		boolean l_result = l_rset.next();
		if(l_result)
			{
			String l_enabledFlag = l_rset.getString(1);
			l_stmt.close();
			l_rset.close();
			//get global admin and global users group vals
			String l_globalAdmin = null;
			String l_globalUsers = null;
			String l_localAdmin = null;
			String l_localUsers = null;
			// The four group variables start as null. Each one stays null when its parameter row
			// is absent, and isClassificationEnabled treats null as unset.
			if(l_enabledFlag.equals("TRUE"))
				{
				l_sql = 
					"SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS " +
					"WHERE PARAMETER_NAME = 'Bridelin.Classification.AdminGroup' ";
				// Only the first returned row is used, since the query does not filter on
				// GROUP_NAME.
				l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
				l_rset = l_stmt.executeQuery();
				if(l_rset.next())
					l_globalAdmin = l_rset.getString(1);

				l_stmt.close();
				l_rset.close();
				
				l_sql = 
					"SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS " +
					"WHERE PARAMETER_NAME = 'Bridelin.Classification.UsersGroup' ";
				l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
				l_rset = l_stmt.executeQuery();
				if(l_rset.next())
					l_globalUsers = l_rset.getString(1);

				l_stmt.close();
				l_rset.close();
				
				//get each VS' id, then its admin and users groups
				l_sql = 
					"SELECT ID FROM XY_VIRTUAL_SERVERS ";
				// Iterates over the servers of the new XY_VIRTUAL_SERVERS, which step 3 refilled,
				// so the loop covers exactly the migrated servers.
				l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
				l_rset = l_stmt.executeQuery();
				int l_vsID = -1;
				PreparedStatement l_stmt2 = null;
				ResultSet l_rset2 = null;
				
				while(l_rset.next())
					{
					l_vsID = l_rset.getInt(1);
					// Local values are reset for every server, so a group found for one server is
					// not carried into the next.
					l_localAdmin = null;
					l_localUsers = null;
					
					//get admin parm
					l_sql = 
						"SELECT PARAMETER_VALUE FROM XY_VSERVER_PARAMETERS " +
						"WHERE PARAMETER_NAME = ? AND VIRTUAL_SERVER_ID = ? ";
						// One statement serves both lookups: parameter 1 is rebound from the admin
						// name to the users name between the two executions, while the server ID
						// stays the same.
						l_stmt2 = p_context.getBridelinDbPreparedStatement(l_sql);
					setUTF8String(l_stmt2, 1, CLASSIFICATION_ADMIN_GROUP_PRINCIPALID);
					l_stmt2.setInt(2, l_vsID);
					l_rset2 = l_stmt2.executeQuery();
					if(l_rset2.next())
						l_localAdmin = l_rset2.getString(1);
					l_rset2.close();
					
					//get users parm
					setUTF8String(l_stmt2, 1, CLASSIFICATION_USERS_GROUP_PRINCIPALID);
					l_stmt2.setInt(2, l_vsID);
					l_rset2 = l_stmt2.executeQuery();
					if(l_rset2.next())
						l_localUsers = l_rset2.getString(1);
					l_rset2.close();
					l_stmt2.close();
					
					// Example: global admin null, global users empty, local admin null and local
					// users set. The check is true, and the server is upgraded with the local
					// users group. With all four null or empty, the server is skipped.
					if(isClassificationEnabled(l_globalAdmin, l_globalUsers, l_localAdmin, l_localUsers))
						upgradeVirtualServerClassification(l_vsID, l_globalAdmin, l_globalUsers, l_localAdmin, l_localUsers, p_context);
					}					
				l_rset.close();
				l_stmt.close();
				}
			}
		}

	/**
	* need to populate this table with old values
	*/
	public void stepPopulateDriverClass(UpgradeContext p_context) 
		throws InstallModelException, SQLException, NoValueException
		{
		// Step 18 copies each file system row from V500_XY_FILE_SYSTEMS into the recreated table
		// and adds a JDBC driver class chosen from the row's database type. A database type
		// outside the six known strings stops the whole step with an InstallModelException.
		PreparedStatement l_selectOldStmt = null;
		PreparedStatement l_insertStmt = null;
		ResultSet l_rset = null;
		String l_selectOldSql = "SELECT " +
									"NAME, FILE_SYSTEM_TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_CONNECTION_URL, " +
									"CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, " +
									"STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS, " +
									"DISPLAY_NAME, FILTER_CLASS " +
								"FROM V500_XY_FILE_SYSTEMS";

		String l_insertSql = "INSERT INTO XY_FILE_SYSTEMS(NAME, FILE_SYSTEM_TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_CONNECTION_URL, " +
									"CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, " +
									"STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS, " +
									"DISPLAY_NAME, FILTER_CLASS, JDBC_DRIVER_CLASS_NAME ) " +
									"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		
		// Both statements use the primary connection; the insert is rebound and executed once for
		// each source row.
		l_selectOldStmt = p_context.getPrimaryDbPreparedStatement(l_selectOldSql);
		l_insertStmt = p_context.getPrimaryDbPreparedStatement(l_insertSql);

		l_rset = l_selectOldStmt.executeQuery();
		while(l_rset.next())
			{
			String l_name = l_rset.getString(1);
			String l_dbType = l_rset.getString(5);
			l_insertStmt.setString(1, l_name);
			l_insertStmt.setString(2, l_rset.getString(2));
			l_insertStmt.setString(3, l_rset.getString(3));
			l_insertStmt.setString(4, l_rset.getString(4));
			l_insertStmt.setString(5, l_dbType);
			l_insertStmt.setString(6, l_rset.getString(6));
			// getInt returns 0 for a SQL NULL, so a null numeric setting in the old row is written
			// as 0 in the new one.
			l_insertStmt.setInt(7, l_rset.getInt(7));
			l_insertStmt.setInt(8, l_rset.getInt(8));
			l_insertStmt.setInt(9, l_rset.getInt(9));
			l_insertStmt.setInt(10, l_rset.getInt(10));
			l_insertStmt.setInt(11, l_rset.getInt(11));
			l_insertStmt.setInt(12, l_rset.getInt(12));
			l_insertStmt.setInt(13, l_rset.getInt(13));
			l_insertStmt.setInt(14, l_rset.getInt(14));
			String l_displayName = l_rset.getString(15);
			// A null or empty display name is replaced by the file system name. For example, a row
			// named fs1 with no display name is written with display name fs1.
			if(l_displayName == null || l_displayName.equals(""))
				l_displayName = l_name; //set to name if null
			setUTF8String(l_insertStmt, 15, l_displayName);
			l_insertStmt.setString(16, l_rset.getString(16));
			
			String l_driverClass;
			// Maps the type string to a JDBC driver class name; postgresql, for example, yields
			// org.postgresql.Driver.
			if(l_dbType.equals("oracle"))
				l_driverClass = "oracle.jdbc.driver.OracleDriver";
			else if(l_dbType.equals("postgresql"))
				l_driverClass = "org.postgresql.Driver";
			else if(l_dbType.equals("mssql"))
				l_driverClass = "net.sourceforge.jtds.jdbc.Driver";
			else if(l_dbType.equals("db2"))
				l_driverClass = "com.ibm.db2.jcc.DB2Driver";
			else if(l_dbType.equals("firebird"))
				l_driverClass = "com.sas.tkts.TKTSDriver";
			else if(l_dbType.equals("jdbc-odbc"))
				l_driverClass = "sun.jdbc.odbc.JdbcOdbcDriver";
			else
				throw new InstallModelException("GlobalSchemaUpgrade:601 Invalid database type '" + l_dbType + "'", (Exception)null);
			
			/*
			 * for mssql use the driver name configured in the server group parameters, if there is one
			 */
			if(l_dbType.equals("mssql"))
				{
				// For mssql, a MssqlDriverName parameter in the default server group replaces the
				// mapped class when its value is non-null. When no row is found, the mapped class
				// stays.
				PreparedStatement l_propSelect = p_context.getPrimaryDbPreparedStatement(
						"SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.StorageServer.MssqlDriverName' AND GROUP_NAME = 'default'");
				ResultSet l_propSelectRset = l_propSelect.executeQuery();
				if(l_propSelectRset.next())
					{
					String l_oldDriver = l_propSelectRset.getString(1);
					if(l_oldDriver!=null)
						{
						l_driverClass = l_oldDriver;
						}
					}
				}
			
			/*
			 * If the Global Schema database type matches this file system's type (firebird or mssql),
			 * use the driver class name from the global schema instead.
			 */
			try
				{
				// The global schema's type code is compared with 4 for a firebird file system and
				// with 2 for an mssql one. On a match, the global schema's driver class name
				// replaces both the mapping and the parameter above. A BridelinException from
				// reading the install model is rethrown inside an InstallModelException.
				int l_globalSchemaDBType = ((DatabaseInfoImpl)p_context.getDatabaseInfo()).getParent().getGlobalSchema().getDatabaseType();
				
				if((l_dbType.equals("firebird") && l_globalSchemaDBType == 4) || (l_dbType.equals("mssql") && l_globalSchemaDBType == 2) )
					{
					l_driverClass = ((DatabaseInfoImpl)p_context.getDatabaseInfo()).getParent().getGlobalSchema().getDriverClassName();
					}
				}
			catch(BridelinException l_e)
				{
				throw new InstallModelException("GlobalSchemaUpgradeFrom50To51:863", l_e);
				}
			
			l_insertStmt.setString(17, l_driverClass);
			l_insertStmt.executeUpdate();
			}
		
		p_context.closePreparedStatements();
		}
	

	/**
	 * After everything is set we write out the new properties file
	 */
	public void stepWriteOutNewPropertiesFile(UpgradeContext p_context) 
	throws InstallModelException, SQLException, NoValueException
	{
	 // Runs last in step 18, after stepPopulateDriverClass, and writes the properties file into
	 // the bundled server's home directory from the install model. An IOException or
	 // BridelinException produces a CANNOT_READ_PROPERTY_FILE warning instead of an exception, so
	 // the upgrade continues without the file being rewritten.
	 InstallModel l_installModel = ((DatabaseInfoImpl)p_context.getDatabaseInfo()).getParent();
	 try
		 {
		 BridelinPropertiesFile.writeToFileForInstaller(l_installModel, l_installModel.getBundledServer().getBridelinHome().getAbsolutePath());
		 }
	 catch(IOException ie)
		 {
		 l_installModel.announceShowWarning("CANNOT_READ_PROPERTY_FILE", new String[0], null);
		 }
	 catch(BridelinException xe)
		 {
		 l_installModel.announceShowWarning("CANNOT_READ_PROPERTY_FILE", new String[0], null);
		 }
	}
	
	/**
	 * First entry of step 16. It creates the scratch table that maps each distinct old principal
	 * string to a new integer. Its column order, string then integer, is what
	 * insertIntoTempLookups relies on when it inserts SELECT * followed by the sequence value.
	 */
	public void stepCreatePrincipalIDTempTable(UpgradeContext p_context) 
		throws SQLException
		{
		p_context.getStatement().execute(
				"CREATE TABLE V500_TEMP_LOOKUPS (" +
				"UNIQUE_PRINCIPAL_ID TEXT," +
				"                                " +
				"INTERNAL_PRINCIPAL_ID INTEGER" + 
				") " +
					"" );
		}
	
	/**
	 * The unique index on UNIQUE_PRINCIPAL_ID allows one integer per principal string; a second
	 * insert of the same string fails instead of creating a second mapping.
	 */
	public void stepCreatePrincipalIDTempTableIndex(UpgradeContext p_context) 
		throws SQLException
			{
			p_context.getStatement().execute(
						"CREATE UNIQUE INDEX V500_TP_LOOKUP_U1 ON V500_TEMP_LOOKUPS (UNIQUE_PRINCIPAL_ID) " );
			}
	
	/**
	 * Writes seven fixed principals with fixed internal IDs (1 to 5, -10 and -20) into both
	 * XY_PRINCIPAL_LOOKUPS and the temporary table. The temporary copy makes insertIntoTempLookups
	 * skip these strings, so they keep their fixed numbers instead of getting sequence values. The
	 * XY_PRINCIPAL_LOOKUPS copy lets the migrate joins resolve them.
	 */
	public void stepInsertDummyPrincipalIDs(UpgradeContext p_context) 
		throws SQLException
		{
		String l_sql = "INSERT INTO XY_PRINCIPAL_LOOKUPS (PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) VALUES (?, ?)";
		String l_sql2 = "INSERT INTO V500_TEMP_LOOKUPS (UNIQUE_PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) VALUES (?, ?)";
		
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		PreparedStatement l_stmt2 = p_context.getBridelinDbPreparedStatement(l_sql2);

		//note we need these set to specific ids
		
		setUTF8String(l_stmt, 1, "ALL_PRINCIPALS@PUBLIC");
		// Each principal is bound to parameter 1 and its ID to parameter 2, alternating between
		// the two inserts, so both tables receive identical pairs.
		l_stmt.setInt(2, 1);
		l_stmt.execute();
		
		setUTF8String(l_stmt2, 1, "ALL_PRINCIPALS@PUBLIC");
		l_stmt2.setInt(2, 1);
		l_stmt2.execute();
		
		setUTF8String(l_stmt, 1, "NOBODY@PUBLIC");
		l_stmt.setInt(2, 2);
		l_stmt.execute();
		
		setUTF8String(l_stmt2, 1, "NOBODY@PUBLIC");
		l_stmt2.setInt(2, 2);
		l_stmt2.execute();
		
		setUTF8String(l_stmt, 1, "AUTHENTICATED@PUBLIC");
		l_stmt.setInt(2, 3);
		l_stmt.execute();
		
		setUTF8String(l_stmt2, 1, "AUTHENTICATED@PUBLIC");
		l_stmt2.setInt(2, 3);
		l_stmt2.execute();
		
		setUTF8String(l_stmt, 1, "OWNER@PUBLIC");
		l_stmt.setInt(2, 4);
		l_stmt.execute();
		
		setUTF8String(l_stmt2, 1, "OWNER@PUBLIC");
		l_stmt2.setInt(2, 4);
		l_stmt2.execute();
		
		setUTF8String(l_stmt, 1, "NO_USER@PUBLIC");
		l_stmt.setInt(2, 5);
		l_stmt.execute();
		
		setUTF8String(l_stmt2, 1, "NO_USER@PUBLIC");
		l_stmt2.setInt(2, 5);
		l_stmt2.execute();
		
		// XY_DEFAULT and XY_CREATOR get the negative IDs -10 and -20, outside the range 1 to 5
		// used by the other fixed principals.
		setUTF8String(l_stmt, 1, "XY_DEFAULT");
		l_stmt.setInt(2, -10);
		l_stmt.execute();
		
		setUTF8String(l_stmt2, 1, "XY_DEFAULT");
		l_stmt2.setInt(2, -10);
		l_stmt2.execute();
		
		setUTF8String(l_stmt, 1, "XY_CREATOR");
		l_stmt.setInt(2, -20);
		l_stmt.execute();
		
		setUTF8String(l_stmt2, 1, "XY_CREATOR");
		l_stmt2.setInt(2, -20);
		l_stmt2.execute();
		}
	
	/**
	 * Creates the sequence that numbers new principals and sets it to 1000. In PostgreSQL the
	 * first nextval then returns 1001, so every generated ID lies above the fixed ones, which is
	 * what the > 10 filter in stepPopulateTablePrincipalIDs depends on.
	 */
	public void stepCreateDBSequence(UpgradeContext p_context) 
		throws SQLException
		{
		p_context.getStatement().execute("create sequence V500_XYPRINCIPALSEQ; ");
		p_context.getStatement().execute("select setval('V500_XYPRINCIPALSEQ', 1000); ");
		}
	
	/**
	 * Runs after all migrate steps. The condition < 6 removes IDs 1 to 5 and also -10 and -20,
	 * leaving only sequence-generated IDs in the lookup table.
	 */
	public void stepDeleteDummyPrincipalIds(UpgradeContext p_context) 
		throws SQLException
		{
		//remove the fixed ids inserted by stepInsertDummyPrincipalIDs
		String l_sql = "DELETE FROM XY_PRINCIPAL_LOOKUPS WHERE INTERNAL_PRINCIPAL_ID < 6";
		p_context.getStatement().execute(l_sql);
		}
	
	/**
	 * Each populate method uses insertIntoTempLookups to add the principal strings from one or
	 * more columns of its renamed table. The call order only decides which sequence number a
	 * string receives; a string already added from an earlier column or table is skipped.
	 */
	public void stepPopulateIDG_ADDRESS_BOOK_ENTRIES(UpgradeContext p_context) 
		throws SQLException
		{
		insertIntoTempLookups(p_context, "PRINCIPAL_ID", "V500_IDG_ADDRESS_BOOK_ENTRIES");
		insertIntoTempLookups(p_context, "ENTRY_PRINCIPAL_ID", "V500_IDG_ADDRESS_BOOK_ENTRIES");
		insertIntoTempLookups(p_context, "CREATED_BY", "V500_IDG_ADDRESS_BOOK_ENTRIES");
		}

	public void stepPopulateIDG_GLOBAL_GROUPS(UpgradeContext p_context) 
		throws SQLException
		{
		insertIntoTempLookups(p_context, "PRINCIPAL_ID", "V500_IDG_GLOBAL_GROUPS");
		insertIntoTempLookups(p_context, "CREATED_BY", "V500_IDG_GLOBAL_GROUPS");
		}

	public void stepPopulateIDG_GROUP_MEMBERS(UpgradeContext p_context) 
		throws SQLException
		{
		insertIntoTempLookups(p_context, "GROUP_PRINCIPAL_ID", "V500_IDG_GROUP_MEMBERS");
		insertIntoTempLookups(p_context, "MEMBER_PRINCIPAL_ID", "V500_IDG_GROUP_MEMBERS");
		insertIntoTempLookups(p_context, "CREATED_BY", "V500_IDG_GROUP_MEMBERS");
		}

	public void stepPopulateIDG_SESSIONS(UpgradeContext p_context) 
		throws SQLException
		{
		insertIntoTempLookups(p_context, "PRINCIPAL_ID", "V500_IDG_SESSIONS");
		}

	/**
	 * IDG_USERS contributes three columns, so principals that appear only as CREATED_BY or
	 * LAST_UPDATED_BY still receive an ID.
	 */
	public void stepPopulateIDG_USERS(UpgradeContext p_context) 
		throws SQLException
		{
		insertIntoTempLookups(p_context, "PRINCIPAL_ID", "V500_IDG_USERS");
		insertIntoTempLookups(p_context, "CREATED_BY", "V500_IDG_USERS");
		insertIntoTempLookups(p_context, "LAST_UPDATED_BY", "V500_IDG_USERS");
		}

	public void stepPopulateXY_ACL_CFG(UpgradeContext p_context) 
		throws SQLException
		{
		insertIntoTempLookups(p_context, "PRINCIPAL_ID", "V500_XY_ACL_CFG");
		}

	public void stepPopulateXY_NOTIFICATIONS(UpgradeContext p_context) 
		throws SQLException
		{
		insertIntoTempLookups(p_context, "SUBSCRIBER_PRINCIPAL_ID", "V500_XY_NOTIFICATIONS");
		}

	public void stepPopulateXY_PRIVATE_GROUPS(UpgradeContext p_context) 
		throws SQLException
		{
		insertIntoTempLookups(p_context, "GROUP_PRINCIPAL_ID", "V500_XY_PRIVATE_GROUPS");
		insertIntoTempLookups(p_context, "OWNER_PRINCIPAL_ID", "V500_XY_PRIVATE_GROUPS");
		}

	/**
	 * Retention schedules name their principal column OWNER_ID, and directory configurations use
	 * OWNER. The names must match the old tables exactly, because they are pasted into the SQL
	 * text.
	 */
	public void stepPopulateXY_RETENTION_SCHEDULES(UpgradeContext p_context) 
		throws SQLException
		{
		insertIntoTempLookups(p_context, "OWNER_ID", "V500_XY_RETENTION_SCHEDULES");
		}

	public void stepPopulateXY_ROLE_PRINCIPALS(UpgradeContext p_context) 
		throws SQLException
		{
		insertIntoTempLookups(p_context, "PRINCIPAL_ID", "V500_XY_ROLE_PRINCIPALS");
		}

	public void stepPopulateXY_ROOT_DIRECTORIES(UpgradeContext p_context) 
		throws SQLException
		{
		insertIntoTempLookups(p_context, "CREATED_BY", "V500_XY_ROOT_DIRECTORIES");
		insertIntoTempLookups(p_context, "LAST_UPDATED_BY", "V500_XY_ROOT_DIRECTORIES");
		}

	public void stepPopulateXY_TEMPLATE_ACES(UpgradeContext p_context) 
		throws SQLException
		{
		insertIntoTempLookups(p_context, "PRINCIPAL_ID", "V500_XY_TEMPLATE_ACES");
		}

	public void stepPopulateXY_DIR_CFG(UpgradeContext p_context) 
		throws SQLException
		{
		insertIntoTempLookups(p_context, "OWNER", "V500_XY_DIR_CFG");
		}	
	
	/**
	 * Copies the generated mappings from the temporary table into XY_PRINCIPAL_LOOKUPS, after all
	 * populate methods and before any migrate method. The > 10 filter leaves out the fixed rows,
	 * which stepInsertDummyPrincipalIDs already wrote there, so no pair is inserted twice.
	 */
	public void stepPopulateTablePrincipalIDs(UpgradeContext p_context) 
		throws SQLException
		{
		p_context.getStatement().execute("INSERT INTO XY_PRINCIPAL_LOOKUPS (PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) " +
																		"SELECT UNIQUE_PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID " +
																		"FROM V500_TEMP_LOOKUPS VTL " +
																		"WHERE INTERNAL_PRINCIPAL_ID > 10");
		}
	
	/**
	 * Rebuilds address book entries from the V500_ copy, replacing each of the three principal
	 * columns with its internal ID. Each getPrincipalIDSql call adds one lookup alias to l_from
	 * and one join condition to l_where. The SQL then reads like FROM
	 * V500_IDG_ADDRESS_BOOK_ENTRIES , XY_PRINCIPAL_LOOKUPS XPLPRINCIPAL_ID ... where 1=1 AND
	 * XPLPRINCIPAL_ID.PRINCIPAL_ID = V500_IDG_ADDRESS_BOOK_ENTRIES.PRINCIPAL_ID ...
	 */
	public void stepMigrateIDG_ADDRESS_BOOK_ENTRIES(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		// Java evaluates the chained append arguments left to right, so every getPrincipalIDSql
		// call has finished filling l_from and l_where before their toString values are appended
		// at the end.
		String l_sql = new StringBuffer()
			.append("INSERT INTO IDG_ADDRESS_BOOK_ENTRIES (PRINCIPAL_ID,  ENTRY_PRINCIPAL_ID, ENTRY_TYPE, CREATED_BY, CREATION_DATE) ")
			.append(" SELECT ")
			.append(getPrincipalIDSql(p_context, "PRINCIPAL_ID", "V500_IDG_ADDRESS_BOOK_ENTRIES", l_from, l_where, false))
			.append(" , ")
			.append(getPrincipalIDSql(p_context, "ENTRY_PRINCIPAL_ID", "V500_IDG_ADDRESS_BOOK_ENTRIES", l_from, l_where, false))
			.append(" ,  ENTRY_TYPE, ")
			.append(getPrincipalIDSql(p_context, "CREATED_BY", "V500_IDG_ADDRESS_BOOK_ENTRIES", l_from, l_where, false))
			.append(" , CREATION_DATE ")
			.append("FROM V500_IDG_ADDRESS_BOOK_ENTRIES ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		// These are inner joins, so a row whose principal is null or has no lookup entry is
		// dropped. checkMigrationCount then throws; for example, it reports (98, 100) when two of
		// 100 old rows were lost.
		checkMigrationCount(p_context, "IDG_ADDRESS_BOOK_ENTRIES", "V500_IDG_ADDRESS_BOOK_ENTRIES");
		}
	
	/**
	 * Same join pattern for global groups; both PRINCIPAL_ID and CREATED_BY must resolve for a row
	 * to be copied.
	 */
	public void stepMigrateIDG_GLOBAL_GROUPS(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		String l_sql = new StringBuffer()
			.append("INSERT INTO IDG_GLOBAL_GROUPS (PRINCIPAL_ID,  GROUP_NAME, VIRTUAL_SERVER, DESCRIPTION, CREATED_BY, CREATION_DATE) ")
			.append(" SELECT ")
			.append(getPrincipalIDSql(p_context, "PRINCIPAL_ID", "V500_IDG_GLOBAL_GROUPS", l_from, l_where, false))
			.append(" , GROUP_NAME, VIRTUAL_SERVER, DESCRIPTION, ")
			.append(getPrincipalIDSql(p_context, "CREATED_BY", "V500_IDG_GLOBAL_GROUPS", l_from, l_where, false))
			.append(" , CREATION_DATE ")
			.append("FROM V500_IDG_GLOBAL_GROUPS ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "IDG_GLOBAL_GROUPS", "V500_IDG_GLOBAL_GROUPS");
		}

	public void stepMigrateIDG_GROUP_MEMBERS(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		String l_sql = new StringBuffer()
			.append("INSERT INTO IDG_GROUP_MEMBERS (GROUP_PRINCIPAL_ID,  MEMBER_PRINCIPAL_ID, CREATED_BY, CREATION_DATE) ")
			.append(" SELECT ")
			.append(getPrincipalIDSql(p_context, "GROUP_PRINCIPAL_ID", "V500_IDG_GROUP_MEMBERS", l_from, l_where, false))
			.append(" , ")
			.append(getPrincipalIDSql(p_context, "MEMBER_PRINCIPAL_ID", "V500_IDG_GROUP_MEMBERS", l_from, l_where, false))
			.append(" , ").append(getPrincipalIDSql(p_context, "CREATED_BY", "V500_IDG_GROUP_MEMBERS", l_from, l_where, false))
			.append(" , CREATION_DATE ")
			.append("FROM V500_IDG_GROUP_MEMBERS ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "IDG_GROUP_MEMBERS", "V500_IDG_GROUP_MEMBERS");
		}

	/**
	 * Sessions keep SESSION_ID and map only PRINCIPAL_ID.
	 */
	public void stepMigrateIDG_SESSIONS(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		String l_sql = new StringBuffer()
			.append("INSERT INTO IDG_SESSIONS (SESSION_ID,  PRINCIPAL_ID, LOGIN_DATE, KEY_VALUE, EXPIRATION_DATE, GROUP_DIGEST, TIMEOUT_DATE) ")
			.append(" SELECT SESSION_ID, ")
			.append(getPrincipalIDSql(p_context, "PRINCIPAL_ID", "V500_IDG_SESSIONS", l_from, l_where, false))
			.append(" , LOGIN_DATE, KEY_VALUE, EXPIRATION_DATE, GROUP_DIGEST, TIMEOUT_DATE ")
			.append("FROM V500_IDG_SESSIONS ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "IDG_SESSIONS", "V500_IDG_SESSIONS");
		}

	/**
	 * CREATED_BY is passed with p_bAllowNull true and built first, so its LEFT OUTER JOIN text
	 * sits directly after FROM V500_IDG_USERS and its ON clause attaches to that table; the
	 * comma-joined lookup for PRINCIPAL_ID follows. A user with a null CREATED_BY keeps the row,
	 * with a null creator.
	 */
	public void stepMigrateIDG_USERS(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		String l_sql = new StringBuffer()
			.append("INSERT INTO IDG_USERS (CREATED_BY, PRINCIPAL_ID, USERNAME, USER_SERVER, CREATION_DATE, LAST_UPDATE_DATE, ")
			.append("USER_AUTHENTICATION_TYPE, USER_AUTHENTICATOR, DISPLAY_NAME, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER, ")
			.append("DATE_TIME_FORMAT_MASK, TIMEZONE_ID, LANGUAGE_CODE, EMAIL, TOKEN) ")
			.append(" SELECT ")
			.append(getPrincipalIDSql(p_context, "CREATED_BY", "V500_IDG_USERS", l_from, l_where, true))
			.append(", ")
			.append(getPrincipalIDSql(p_context, "PRINCIPAL_ID", "V500_IDG_USERS", l_from, l_where, false))
			.append(" , USERNAME, USER_SERVER, CREATION_DATE, LAST_UPDATE_DATE ")
			.append(" , USER_AUTHENTICATION_TYPE, USER_AUTHENTICATOR, DISPLAY_NAME, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER, ")
			.append("DATE_TIME_FORMAT_MASK, TIMEZONE_ID, LANGUAGE_CODE, EMAIL, TOKEN ")
			.append("FROM V500_IDG_USERS ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "IDG_USERS", "V500_IDG_USERS");
		}
	
	/**
	 * ACL entries map PRINCIPAL_ID; DIR_CFG_ID and the flag columns are copied as they are.
	 */
	public void stepMigrateXY_ACL_CFG(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		String l_sql = new StringBuffer()
			.append("INSERT INTO XY_ACL_CFG (PRINCIPAL_ID,  DIR_CFG_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, ")
			.append("CHILD_INHERIT_READ, CHILD_INHERIT_WRITE, CHILD_INHERIT_DELETE, CHILD_INHERIT_PERMISSION) ")
			.append(" SELECT ")
			.append(getPrincipalIDSql(p_context, "PRINCIPAL_ID", "V500_XY_ACL_CFG", l_from, l_where, false))
			.append(" , DIR_CFG_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ, ")
			.append("CHILD_INHERIT_WRITE, CHILD_INHERIT_DELETE, CHILD_INHERIT_PERMISSION ")
			.append("FROM V500_XY_ACL_CFG ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "XY_ACL_CFG", "V500_XY_ACL_CFG");
		}
	
	/**
	 * Languages have no principal columns, so l_from stays empty and the where clause is just 1=1.
	 * The method is a straight copy that still ends with the row-count check.
	 */
	public void stepMigrateXY_LANGUAGES(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		String l_sql = new StringBuffer()
			.append("INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, CREATION_DATE) ")
			.append(" SELECT LANGUAGE_CODE, CREATION_DATE ")
			.append("FROM V500_XY_LANGUAGES ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "XY_LANGUAGES", "V500_XY_LANGUAGES");
		}
	
	public void stepMigrateXY_NOTIFICATIONS(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		String l_sql = new StringBuffer()
			.append("INSERT INTO XY_NOTIFICATIONS (NOTIFICATION_ID, EVENT_DATE, SUBSCRIBER_PRINCIPAL_ID, SUBSCRIBER_DISPLAY_NAME, ")
			.append("SUBSCRIBER_LANGUAGE_CODE, VIRTUAL_SERVER, FULL_PATH, EVENT_TYPE, DELIVERY_TYPE, DELIVERY_URL, ")
			.append("AGGREGATION_TYPE, STATE, FAILURES, USER_DISPLAY_NAME, DETAILS_ARG0, DETAILS_ARG1, DETAILS_ARG2, ")
			.append("DETAILS_ARG3, PREVIOUS_ATTEMPT, NOTIFICATION_DATE, BEING_HELD_BY) ")
			.append(" SELECT NOTIFICATION_ID, EVENT_DATE, ")
			.append(getPrincipalIDSql(p_context, "SUBSCRIBER_PRINCIPAL_ID", "V500_XY_NOTIFICATIONS", l_from, l_where, false))
			.append(", SUBSCRIBER_DISPLAY_NAME, SUBSCRIBER_LANGUAGE_CODE, VIRTUAL_SERVER, FULL_PATH, EVENT_TYPE, ")
			.append("DELIVERY_TYPE, DELIVERY_URL, AGGREGATION_TYPE, STATE, FAILURES, USER_DISPLAY_NAME, ")
			.append("DETAILS_ARG0, DETAILS_ARG1, DETAILS_ARG2, DETAILS_ARG3, PREVIOUS_ATTEMPT, NOTIFICATION_DATE, ")
			.append("BEING_HELD_BY ")
			.append("FROM V500_XY_NOTIFICATIONS ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "XY_NOTIFICATIONS", "V500_XY_NOTIFICATIONS");
		}
	
	/**
	 * Both the group and its owner must resolve. The display names renamed in step 13, before this
	 * table was renamed, are copied as they are, so the per-owner renaming carries over.
	 */
	public void stepMigrateXY_PRIVATE_GROUPS(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		String l_sql = new StringBuffer()
			.append("INSERT INTO XY_PRIVATE_GROUPS (SHORT_ID, GROUP_PRINCIPAL_ID, DISPLAY_NAME, OWNER_PRINCIPAL_ID, ")
			.append("CREATION_DATE, GROUP_PASSWORD, GROUP_KEY, EXPIRATION_DATE) ") 
			
			.append(" SELECT SHORT_ID, ")
			.append(getPrincipalIDSql(p_context, "GROUP_PRINCIPAL_ID", "V500_XY_PRIVATE_GROUPS", l_from, l_where, false))
			.append(", DISPLAY_NAME, ")
			.append(getPrincipalIDSql(p_context, "OWNER_PRINCIPAL_ID", "V500_XY_PRIVATE_GROUPS", l_from, l_where, false))
			.append(", CREATION_DATE, GROUP_PASSWORD, GROUP_KEY, EXPIRATION_DATE ")
			.append("FROM V500_XY_PRIVATE_GROUPS ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "XY_PRIVATE_GROUPS", "V500_XY_PRIVATE_GROUPS");
		}
	
	/**
	 * The renamed table gets the alias VYRS, and that alias is passed as p_tableName, so the LEFT
	 * OUTER JOIN condition reads COALESCE(VYRS.OWNER_ID, ...). Once a table is aliased in FROM,
	 * only the alias can refer to it. A schedule without an owner keeps a null OWNER_ID.
	 */
	public void stepMigrateXY_RETENTION_SCHEDULES(UpgradeContext p_context)
		throws InstallModelException, SQLException
			{
			StringBuffer l_from = new StringBuffer("");
			StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
			
			String l_sql = new StringBuffer()
				.append("INSERT INTO XY_RETENTION_SCHEDULES (RETENTION_ID, RETENTION_NAME, VIRTUAL_SERVER, DESCRIPTION, ")
				.append("EXPIRATION_DAYS, EXPIRATION_MONTHS, EXPIRATION_YEARS, ACL_TEMPLATE_ID, OWNER_ID, PERMANENT_FLAG) ")
				
				.append(" SELECT VYRS.RETENTION_ID, VYRS.RETENTION_NAME, VYRS.VIRTUAL_SERVER, VYRS.DESCRIPTION, ")
				.append("VYRS.EXPIRATION_DAYS, VYRS.EXPIRATION_MONTHS, VYRS.EXPIRATION_YEARS, VYRS.ACL_TEMPLATE_ID, ")
				.append(getPrincipalIDSql(p_context, "OWNER_ID", "VYRS", l_from, l_where, true))
				.append(", VYRS.PERMANENT_FLAG ")
				.append("FROM V500_XY_RETENTION_SCHEDULES VYRS ")
				.append(l_from.toString())
				.append(l_where.toString()).toString();
			
			p_context.getStatement().execute(l_sql);
			checkMigrationCount(p_context, "XY_RETENTION_SCHEDULES", "V500_XY_RETENTION_SCHEDULES");
			}
	
	public void stepMigrateXY_ROLE_PRINCIPALS(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		String l_sql = new StringBuffer()
			.append("INSERT INTO XY_ROLE_PRINCIPALS (PRINCIPAL_ID, ROLE_ID) ")
			.append(" SELECT ")
			.append(getPrincipalIDSql(p_context, "PRINCIPAL_ID", "V500_XY_ROLE_PRINCIPALS", l_from, l_where, false))
			.append(", ROLE_ID ")
			.append("FROM V500_XY_ROLE_PRINCIPALS ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "XY_ROLE_PRINCIPALS", "V500_XY_ROLE_PRINCIPALS");
		}

	/**
	 * Both audit columns use inner joins, so a directory whose CREATED_BY or LAST_UPDATED_BY has
	 * no lookup entry is left out, and the count check then fails.
	 */
	public void stepMigrateXY_ROOT_DIRECTORIES(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		String l_sql = new StringBuffer()
			.append("INSERT INTO XY_ROOT_DIRECTORIES (ROOT_DIRECTORY_NAME, ROOT_DIRECTORY_VIRTUAL_SERVER, CREATED_BY, ")
			.append("CREATION_DATE, LAST_UPDATED_BY, LAST_UPDATE_DATE, FILE_LOCATION) ")
			.append(" SELECT ROOT_DIRECTORY_NAME, ROOT_DIRECTORY_VIRTUAL_SERVER, ")
			.append(getPrincipalIDSql(p_context, "CREATED_BY", "V500_XY_ROOT_DIRECTORIES", l_from, l_where, false))
			.append(", CREATION_DATE, ")
			.append(getPrincipalIDSql(p_context, "LAST_UPDATED_BY", "V500_XY_ROOT_DIRECTORIES", l_from, l_where, false))
			.append(", LAST_UPDATE_DATE, FILE_LOCATION ")
			.append("FROM V500_XY_ROOT_DIRECTORIES ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "XY_ROOT_DIRECTORIES", "V500_XY_ROOT_DIRECTORIES");
		}

	public void stepMigrateXY_TEMPLATE_ACES(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		String l_sql = new StringBuffer()
			.append("INSERT INTO XY_TEMPLATE_ACES (PRINCIPAL_ID, TEMPLATE_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG) ")
			
			.append(" SELECT  ")
			.append(getPrincipalIDSql(p_context, "PRINCIPAL_ID", "V500_XY_TEMPLATE_ACES", l_from, l_where, false))
			.append(", TEMPLATE_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG ")
			.append("FROM V500_XY_TEMPLATE_ACES ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "XY_TEMPLATE_ACES", "V500_XY_TEMPLATE_ACES");
		}

	/**
	 * Time zones, like languages, carry no principal; every column is copied unchanged.
	 */
	public void stepMigrateXY_TIMEZONES(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		String l_sql = new StringBuffer()
			.append("INSERT INTO XY_TIMEZONES (TIMEZONE_ID, CREATION_DATE, JAVA_BUILT_IN, JAVA_VERSION, RAW_OFFSET, USES_DST, ")
			.append("START_MONTH, START_DAY, START_DAY_WEEK, START_TIME, END_MONTH, END_DAY, END_DAY_WEEK, END_TIME) ")
			.append(" SELECT  ")
			.append("TIMEZONE_ID, CREATION_DATE, JAVA_BUILT_IN, JAVA_VERSION, RAW_OFFSET, USES_DST, ")
			.append("START_MONTH, START_DAY, START_DAY_WEEK, START_TIME, END_MONTH, END_DAY, END_DAY_WEEK, END_TIME ")
			.append("FROM V500_XY_TIMEZONES ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "XY_TIMEZONES", "V500_XY_TIMEZONES");
		}

	/**
	 * OWNER is the only mapped column. DIR_CFG_ID is kept, so the ACL rows copied by
	 * stepMigrateXY_ACL_CFG still refer to their configurations.
	 */
	public void stepMigrateXY_DIR_CFG(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		StringBuffer l_from = new StringBuffer("");
		StringBuffer l_where = new StringBuffer("where 1=1 ");//so that every condition added by getPrincipalIDSql can start with AND
		
		String l_sql = new StringBuffer()
			.append("INSERT INTO XY_DIR_CFG (DIR_CFG_ID, NAME, ROOT_FLAG, PARENT_DIR_ID, TRASH_PATH, QUOTA, BANDWIDTH_QUOTA, ")
			.append("OWNER, DEFAULT_VERSIONING, FORCED_VERSIONING, DEFAULT_LOGGING, FORCED_LOGGING, QUOTA_LOCKED, TEMPLATE_NAME) ")
			.append(" SELECT DIR_CFG_ID, NAME, ROOT_FLAG, PARENT_DIR_ID, TRASH_PATH, QUOTA, BANDWIDTH_QUOTA, ")
			.append(getPrincipalIDSql(p_context, "OWNER", "V500_XY_DIR_CFG", l_from, l_where, false))
			.append(", DEFAULT_VERSIONING, FORCED_VERSIONING, DEFAULT_LOGGING, FORCED_LOGGING, QUOTA_LOCKED, ")
			.append("TEMPLATE_NAME ")
			.append("FROM V500_XY_DIR_CFG ")
			.append(l_from.toString())
			.append(l_where.toString()).toString();
		
		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "XY_DIR_CFG", "V500_XY_DIR_CFG");
		}

	/**
	 * Last entry of step 16. It sets the xy_principal_lookups row of XY_SEQUENCES to the highest
	 * internal ID left after the fixed rows are deleted, or to 1001 when the table is empty. With
	 * generated IDs 1001 to 1500 present, NEXT_VALUE becomes 1500.
	 */
	public void stepUpdateXySequncesWithNextVal(UpgradeContext p_context)
		throws InstallModelException, SQLException
			{
			p_context.getStatement().execute("UPDATE XY_SEQUENCES " +
					"SET NEXT_VALUE = " +
					"(SELECT COALESCE(MAX(INTERNAL_PRINCIPAL_ID), " +
					 "1001) " +
					"FROM XY_PRINCIPAL_LOOKUPS) "
					+ "WHERE SEQUENCE_NAME = 'xy_principal_lookups'");
			}

	/**
	* Install new search global parameters for indexing
	*/
	public void stepInsertSearchGlobalParameters(UpgradeContext p_context)
		throws SQLException
		{
		// Step 27 inserts six search settings into the default server group, rebinding one
		// prepared statement for each. The index location is stored as an empty string; the other
		// five settings get the defaults shown.
		String l_sql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) values (?,?, ?) ";
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);

		//search index location
		l_stmt.setString(1, "default");
		l_stmt.setString(2, "Bridelin.Search.IndexLocation");
		l_stmt.setString(3, "");//Must be populated by the user
		l_stmt.execute();

		//event based indexing enabled. Default to True
		l_stmt.setString(1, "default");
		l_stmt.setString(2, "Bridelin.Search.EventBasedIndexingEnabled");
		l_stmt.setString(3, "TRUE");
		l_stmt.execute();
		
		//Index lock release interval. Default 100
		l_stmt.setString(1, "default");
		l_stmt.setString(2, "Bridelin.Search.IndexLockReleaseInterval");
		l_stmt.setString(3, "100");
		l_stmt.execute();
		
		//max size of files to index
		l_stmt.setString(1, "default");
		l_stmt.setString(2, "Bridelin.Search.MaxFileSizeToIndex");
		l_stmt.setString(3, "10000000");
		l_stmt.execute();
		
		//Standard Lucene Analyzer
		l_stmt.setString(1, "default");
		l_stmt.setString(2, "Bridelin.Search.LuceneAnalyzer");
		l_stmt.setString(3, "org.apache.lucene.analysis.standard.StandardAnalyzer");
		l_stmt.execute();
		
		//list of file extensions not to index: Default is set below.
		l_stmt.setString(1, "default");
		l_stmt.setString(2, "Bridelin.Search.ExtensionsNotToIndex");
		l_stmt.setString(3, "exe,dll,zip,jpg,gif,tif,tiff,dmp");
		l_stmt.execute();
		
		p_context.closePreparedStatements();
		}
	
	/**
	* Install the base content parser factories
	*/
	public void stepInsertContentParserFactories(UpgradeContext p_context)
		throws SQLException
		{
		// get our next index
		String	l_sequence =
				"SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = ? ";
		// Step 27 reads the next xy_search_parser_factories value, moves the sequence on by two at
		// once, then inserts the HTML and text factories with consecutive IDs. With NEXT_VALUE 1,
		// HTML gets 1, text gets 2, and the sequence row holds 3. It relies on the
		// AddSequenceUpgradeStep earlier in step 27 having created that row.
		PreparedStatement l_stmt2 = p_context.getBridelinDbPreparedStatement(l_sequence);
		l_stmt2.setString(1, "xy_search_parser_factories");
		ResultSet l_rset2 = l_stmt2.executeQuery();
		l_rset2.next();
		int l_parser_factory_id = l_rset2.getInt(1);
		
		//reserve ids for the two factories
		String  l_sql_update_sequence = "UPDATE XY_SEQUENCES SET NEXT_VALUE =? WHERE"
						+ " SEQUENCE_NAME = ? ";
		PreparedStatement l_stmt_sequence = p_context.getBridelinDbPreparedStatement(l_sql_update_sequence);
		l_stmt_sequence.setInt(1, l_parser_factory_id+2);
		l_stmt_sequence.setString(2, "xy_search_parser_factories");		
		l_stmt_sequence.execute();

		
		//html
		String l_sql_insert = "INSERT INTO XY_SEARCH_PARSER_FACTORIES "
								+ " (PARSER_FACTORY_ID, PARSER_FACTORY_NAME, PARSER_FACTORY_CLASS, "
								+ "FILE_EXTENSIONS, MIME_TYPES) values (?,?, ?, ?, ?) ";
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql_insert);
		l_stmt.setInt(1, l_parser_factory_id);
		l_stmt.setString(2, "HTML Parser Factory");
		l_stmt.setString(3, "com.bridelin.storageServer.search.content.parsers.HTMLContentParserFactory");
		l_stmt.setString(4, "htm,html");
		l_stmt.setString(5, "text/html");
		l_stmt.execute();
		// The local counter is advanced after each insert, so the text factory takes the second
		// reserved ID.
		l_parser_factory_id++;
		
		//text
		l_stmt.setInt(1, l_parser_factory_id);
		l_stmt.setString(2, "Text Parser Factory");
		l_stmt.setString(3, "com.bridelin.storageServer.search.content.parsers.TextContentParserFactory");
		l_stmt.setString(4, "txt,text,asc");
		l_stmt.setString(5, "text/plain");
		l_stmt.execute();
		l_parser_factory_id++;

		p_context.closePreparedStatements();
		}
	
	/**
	* Populate new XY_PROPERTIES table
	*/
	public void stepPopulateXY_PROPERTIES(UpgradeContext p_context)
		throws SQLException, InstallModelException
		{
		// Step 23 copies file properties into the new XY_PROPERTIES with owner type 0 and the file
		// ID as owner ID, passing XY_FILE_PROPERTIES and its FILE_ID column to batchUpdate. The
		// count check afterwards expects exactly one XY_PROPERTIES row per file property, which
		// holds because the table was created empty earlier in the same step.
		String l_update = "INSERT INTO XY_PROPERTIES "
							+ "(PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, "
							+"PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, "
							+ "NUMBER_VALUE, DATE_VALUE, STRING_VALUE, VALUE_LANG, SHORT_STRING_DISPLAY) "
							+ "SELECT 0, FILE_ID,  VERSION_NUMBER, "
							+ "PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, NUMBER_VALUE, DATE_VALUE, "
							+ "STRING_VALUE, VALUE_LANG, SHORT_STRING_DISPLAY FROM XY_FILE_PROPERTIES "
							+ "WHERE 1=1";
		
		batchUpdate(p_context, l_update, XY_FILE_PROPERTIES.getInstance(), RESTART_TABLE, "D5.1.23_5", MOVE_SIZE,
				XY_FILE_PROPERTIES.FILE_ID);
		checkMigrationCount(p_context, "XY_PROPERTIES", "XY_FILE_PROPERTIES");
		}
	
	/**
	* Populate new XY_INDEXED_PROPERTIES table
	*/
	public void stepPopulateXY_INDEXED_PROPERTIES(UpgradeContext p_context)
		throws SQLException, InstallModelException
		{
		// The same copy for indexed property rows, with owner type 0, from XY_FILE_INDEXED_PROPS
		// and its FILE_ID column. The count check compares the whole of both tables.
		String l_update = "INSERT INTO XY_INDEXED_PROPERTIES "
							+ "(PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, "
							+"STRING1, STRING2, STRING3, STRING4, STRING5, LONG1, LONG2, LONG3, "
							+ "LONG4, LONG5, TIMESTAMP1, TIMESTAMP2, TIMESTAMP3, TIMESTAMP4, "
							+ "TIMESTAMP5, DISPLAY1, DISPLAY2, DISPLAY3, DISPLAY4, DISPLAY5) "
							+ "SELECT 0, FILE_ID,  VERSION_NUMBER, "
							+ "STRING1, STRING2, STRING3, STRING4, STRING5, LONG1, LONG2, LONG3, "
							+ "LONG4, LONG5, TIMESTAMP1, TIMESTAMP2, TIMESTAMP3, TIMESTAMP4, TIMESTAMP5,"
							+ " DISPLAY1, DISPLAY2, DISPLAY3, DISPLAY4, DISPLAY5 FROM "
							+ "XY_FILE_INDEXED_PROPS WHERE 1=1 ";

		batchUpdate(p_context, l_update, XY_FILE_INDEXED_PROPS.getInstance(), RESTART_TABLE, "G5.1.23_8", MOVE_SIZE,
				XY_FILE_INDEXED_PROPS.FILE_ID);

		checkMigrationCount(p_context, "XY_INDEXED_PROPERTIES", "XY_FILE_INDEXED_PROPS");
		}

	/**
	* Populate new XY_PROPERTY_NAMESPACES TABLE
	*/
	public void stepPopulateXY_PROPERTY_NAMESPACES(UpgradeContext p_context)
		throws InstallModelException, SQLException
		{
		// Step 23 runs a single INSERT ... SELECT from the renamed namespace table, again with
		// owner type 0 and the file ID as owner, followed by a count comparison.
		String l_sql = "INSERT INTO XY_PROPERTY_NAMESPACES " + 
						"(PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, PROPERTY_DEFINITION_ID, NAMESPACE_ID) "
						+ "SELECT 0, FILE_ID,  PROPERTY_DEFINITION_ID, NAMESPACE_ID FROM V500_XY_PROPERTY_NAMESPACES ";

		p_context.getStatement().execute(l_sql);
		checkMigrationCount(p_context, "XY_PROPERTY_NAMESPACES", "V500_XY_PROPERTY_NAMESPACES");

		}
	
	/**
	* Update validator class for XY_DATE_FILED in the document class namespaces
	*/
	public void stepUpdateXY_PROPERTY_DEFINITIONS(UpgradeContext p_context)
	    throws SQLException
	    {
	    // Step 24 sets a records-management validator class on XY_DATE_FILED, but only in
	    // namespaces whose names start with the document-class prefix bound as parameter 2. The
	    // trailing % is the LIKE wildcard.
	    String l_sql = "UPDATE XY_PROPERTY_DEFINITIONS "+
						"SET VALIDATOR_CLASS =  " +
							"'com.bridelin.storageServer.api.recordsManagement.records5015.CreationDatePropertyDefinitionValidator' "
	                        + " WHERE PROPERTY_NAME = ? "
	                        + "AND NAMESPACE_ID IN "
	                        + " ( SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )";

		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		setUTF8String(l_stmt, 1, "XY_DATE_FILED");
		setUTF8String(l_stmt, 2, "http://www.bridelin.com/documentClasses/%");
		l_stmt.execute();
		l_stmt.close();
	    }

	/**
	* new Calculated Next Review
	*/
	public void stepChangePropertyDefnCALCULATED_NEXT_REVIEW_DATENamespace(UpgradeContext p_context)
		throws SQLException
		{
		//first need to create the new entry
		//need the next sequence value
		String l_sql = "SELECT NEXT_VALUE FROM XY_SEQUENCES " +
							"WHERE SEQUENCE_NAME = 'xy_property_definitions'";
		// Creates one definition of XY_CALCULATED_NEXT_REVIEW_DATE in namespace -1 with datatype
		// 5, then points every property value that used a same-named definition in a namespace
		// above -1 at it. The new ID comes from the xy_property_definitions sequence row, which is
		// advanced by one first.
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		ResultSet l_rsetNextID = l_stmt.executeQuery();
        l_rsetNextID.next();
        int l_propDefID = l_rsetNextID.getInt(1);
		l_rsetNextID.close();
		l_stmt.close();
		
		//increment for next time
        int l_nextSequenceValue = (l_propDefID + 1);
		String l_sql2 = "UPDATE XY_SEQUENCES SET NEXT_VALUE = ? " +
					"WHERE SEQUENCE_NAME = 'xy_property_definitions'";
		PreparedStatement l_stmt2 = p_context.getBridelinDbPreparedStatement(l_sql2);
		l_stmt2.setInt(1, l_nextSequenceValue);
		l_stmt2.execute();
		l_stmt2.close();
		
		//now insert the new definition in namespace -1
		String l_sql3 = "INSERT INTO XY_PROPERTY_DEFINITIONS " +
							"( " +
							"ID, " +
							"NAMESPACE_ID, " +
							"PROPERTY_NAME, " +
							"DATATYPE, " +
							"IS_VERSIONED, " +
							"IS_READABLE, " +
							"IS_WRITEABLE, " +
							"CASE_SENSITIVE, " +
							"IS_INDEXED, " +
							"IS_PROTECTED, " +
							"DESCRIPTION " +
							") " +
						"VALUES " +
							"( " +
							"?, -1, ?, 5, 'N', 'Y', 'N', 'N', 'N', 'Y', ? " +
							" ) ";
		PreparedStatement l_stmt3 = p_context.getBridelinDbPreparedStatement(l_sql3);
		l_stmt3.setInt(1, l_propDefID);
 		setUTF8String(l_stmt3, 2, "XY_CALCULATED_NEXT_REVIEW_DATE");
		setUTF8String(l_stmt3, 3, "XY_CALCULATED_NEXT_REVIEW_DATE_DESC"); //description is stored as a message key
		l_stmt3.execute();
		l_stmt3.close();
		
		
		//now need to update all properties
		String l_sql4 = "UPDATE XY_PROPERTIES " +
						"SET PROPERTY_DEFINITION_ID = ? " +
						" WHERE PROPERTY_DEFINITION_ID IN " +
						" ( " +
						"SELECT ID FROM XY_PROPERTY_DEFINITIONS " +
						"   WHERE PROPERTY_NAME = ? " +
						"   AND NAMESPACE_ID > -1 " +
						" ) ";
		// Only XY_PROPERTIES rows are repointed; the old definitions in the other namespaces stay
		// in XY_PROPERTY_DEFINITIONS.
		PreparedStatement l_stmt4 = p_context.getBridelinDbPreparedStatement(l_sql4);
		l_stmt4.setInt(1, l_propDefID);
 		setUTF8String(l_stmt4, 2, "XY_CALCULATED_NEXT_REVIEW_DATE");
		l_stmt4.execute();
		l_stmt4.close();
		}

	/**
	 * used in STEP 26: create new property definitions
	 */
	public void stepCreatePropDef(UpgradeContext p_context)
		throws SQLException
		{
		// Step 26 adds 19 definitions, 4 in namespace -1 and 15 in namespace -4, each taking the
		// next ID from the sequence in call order. With NEXT_VALUE 500, Bookmarks gets 500,
		// UserSelectedColumns gets 518, and the sequence ends at 519.
		insertNewPropertyDefinition(-1, "Bookmarks", 2, p_context);
		insertNewPropertyDefinition(-1, "ReportPropertyName", 2, p_context);
		insertNewPropertyDefinition(-1, "ReportPropertyValue", 2, p_context);
		insertNewPropertyDefinition(-1, "ReportPropertyType", 2, p_context);
			
		insertNewPropertyDefinition(-4, "FileInfoExpansion", 2, p_context);
		insertNewPropertyDefinition(-4, "DirectoryInfoExpansion", 2, p_context);
		
		insertNewPropertyDefinition(-4, "SortPropertyName", 1, p_context);
		insertNewPropertyDefinition(-4, "SortPropertyNamespace", 1, p_context);
		insertNewPropertyDefinition(-4, "Sort", 1, p_context);
		insertNewPropertyDefinition(-4, "SortOrder", 1, p_context);
		insertNewPropertyDefinition(-4, "SortOnOtherProperty", 1, p_context);
		insertNewPropertyDefinition(-4, "NavigationExpansion", 2, p_context);
		
		insertNewPropertyDefinition(-4, "SavedSearches", 2, p_context);
		insertNewPropertyDefinition(-4, "LastSearch", 1, p_context);

		insertNewPropertyDefinition(-4, "RecordsEmailServer", 1, p_context);
		insertNewPropertyDefinition(-4, "RecordsEmailPassword", 1, p_context);
		insertNewPropertyDefinition(-4, "RecordsEmailFolder", 1, p_context);
		insertNewPropertyDefinition(-4, "RecordsEmailDelete", 1, p_context);

		insertNewPropertyDefinition(-4, "UserSelectedColumns", 1, p_context);

		}

	
	
	/**********************************************************************************************
	* *********** Helper Functions *******************
	**********************************************************************************************/

    protected void checkMigrationCount(UpgradeContext p_context, String p_tableNew, String p_tableTemp)
	    throws SQLException, InstallModelException
	    {
	    // Compares COUNT(*) of the new table with that of its source after a migration. It throws
	    // InstallModelException when the counts differ, naming both tables and both counts, and
	    // also throws when either count query returns no row. Both queries run on the primary
	    // connection.
	    ResultSet l_setNew = null;
	    ResultSet l_setTemp = null;

	    try
		    {
		    l_setNew = p_context.getPrimaryDbConnection().createStatement().executeQuery
				("SELECT COUNT(*) FROM " + p_tableNew);
		    l_setTemp = p_context.getPrimaryDbConnection().createStatement().executeQuery
				("SELECT COUNT(*) FROM " + p_tableTemp);

		    boolean l_newHasNext = l_setNew.next();
            if (!l_newHasNext || !l_setTemp.next())
                {
                throw new InstallModelException("GlobalSchemaUpgrade50to51:1524", (l_newHasNext ? p_tableTemp : p_tableNew)
                                                                                    + " has no rows after migration.");
                }

		    // A source of 100 rows and a new table of 98 throws with (98, 100) in the message.
		    // Equal counts return silently, including 0 and 0 for an empty source.
		    if (l_setNew.getInt(1) != l_setTemp.getInt(1))
			    {
			    throw new InstallModelException("GlobalSchemaUpgrade50to51:1526", "Data migration failed from " + p_tableTemp 
											+ " to " + p_tableNew + "(" + l_setNew.getInt(1) + ", " + l_setTemp.getInt(1) + ")");
			    }
		    }
	    finally
		    {
		    if (l_setNew != null)
			    {
			    l_setNew.close();
			    }
		    if (l_setTemp != null)
			    {
			    l_setTemp.close();
			    }
		    }
	    }

    /*
     * Change whether a property in the doc class is mandatory (Y/N).
     */
	protected void changeMandatoryPropertyStatus(UpgradeContext p_context, String p_strPropertyName, boolean p_bMandatory)
    	throws SQLException
        {
        // Sets MANDATORY_FLAG to Y or N on each document class property whose definition has the
        // given name in a namespace matching the document-class prefix.
        String l_sql =  "UPDATE XY_DOC_CLASS_PROPERTIES SET MANDATORY_FLAG = ? "
						+ "WHERE PROPERTY_DEFINITION_ID IN  "
	                    + "(SELECT ID FROM XY_PROPERTY_DEFINITIONS "
	                    + "WHERE PROPERTY_NAME = ? "
	                    + "AND NAMESPACE_ID IN "
	                    + "(SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? ))";

		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		l_stmt.setString(1, p_bMandatory?"Y":"N");
		setUTF8String(l_stmt, 2, p_strPropertyName);
		setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%");
		l_stmt.execute();
		l_stmt.close();
        }
	
	/**
	* Helper function - return the select column for principal ID migration and
	* add the lookup join to the from and where clauses
	*/
	protected String getPrincipalIDSql(UpgradeContext p_context, String p_columnName, String p_tableName, StringBuffer p_from, StringBuffer p_where, boolean p_bAllowNull)
		throws SQLException
		{
		// With p_columnName OWNER, p_tableName V500_XY_DIR_CFG and nulls not allowed, it returns
		// XPLOWNER.INTERNAL_PRINCIPAL_ID. It appends , XY_PRINCIPAL_LOOKUPS XPLOWNER to p_from and
		// AND XPLOWNER.PRINCIPAL_ID = V500_XY_DIR_CFG.OWNER to p_where. The alias is XPL plus the
		// column name, so one call per column keeps the aliases distinct within a statement.
		String l_selectReturn = new StringBuffer().append("XPL").append(p_columnName).append(".INTERNAL_PRINCIPAL_ID ").toString();
		
		if(!p_bAllowNull)//we don't want left outer join
			{
			//need to lookup only what is already there
			p_from.append(", XY_PRINCIPAL_LOOKUPS XPL").append(p_columnName).append(" ");
			//where to needs the join of this table
			}
		else
			{
			//coalesce makes the left join work for null values
			p_from.append(" LEFT OUTER JOIN XY_PRINCIPAL_LOOKUPS XPL").append(p_columnName).append(" ON (COALESCE(")
					.append(p_tableName).append(".").append(p_columnName).append(", 'xydummyvalueddff') = XPL").append(p_columnName).append(".PRINCIPAL_ID) ");
			}
		// In the allow-null branch, the join condition lives in the ON clause, so nothing is added
		// to p_where and unmatched rows are kept with a null internal ID. The COALESCE turns a
		// null column into a placeholder string, giving the comparison a non-null left side. Any
		// principal without an entry, not only a null one, then yields a null internal ID.
		if(!p_bAllowNull)//we don't want left outer join
			p_where.append("AND XPL").append(p_columnName).append(".PRINCIPAL_ID = ").append(p_tableName).append(".").append(p_columnName).append(" ");
		return l_selectReturn;
		}

	
	/**
	 * Adds to V500_TEMP_LOOKUPS each distinct value of one column of one table that is not already
	 * there, numbering it with nextval on V500_XYPRINCIPALSEQ. Because the temporary table already
	 * holds the fixed principals, a null value compares as unknown in NOT IN and is not added. If
	 * V500_IDG_USERS holds the values a, b and b, and a is present already, only b is inserted,
	 * for example with 1001.
	 */
	protected void insertIntoTempLookups(UpgradeContext p_context, String p_columnName, String p_tableName)
		throws SQLException
		{
		//inline temp table so not selecting previously selected
		String l_sql = new StringBuffer()
			.append("INSERT INTO V500_TEMP_LOOKUPS (UNIQUE_PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) ") //order of columns very important here
			.append("SELECT *, nextval('V500_XYPRINCIPALSEQ') ")
			.append(" FROM (")
			.append("SELECT DISTINCT(").append(p_columnName)
			.append(") FROM ").append(p_tableName)
			.append(" WHERE ").append(p_columnName)
			.append(" NOT IN ").append("(SELECT UNIQUE_PRINCIPAL_ID FROM V500_TEMP_LOOKUPS)")
			.append(")")
			.append("  AS INLINE_TEMP").toString();

		p_context.getStatement().execute(l_sql);
		}
	
	/**
	 * Sets a string parameter on the statement.
	 */
	protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_String)
	throws SQLException
		    {
		    // Binds the value with setString exactly as given, with no conversion; the UTF8 string
		    // bindings in this class all pass through here.
		    p_stmt.setString(p_parameterIndex, p_String);

		    }
	

	protected void makePrimaryFlagNotNull(UpgradeContext p_context) throws SQLException
		{
		// Adds NOT NULL to PRIMARY_FLAG of XY_NETWORK_ADDRESS_ALIASES; the database rejects this
		// while any row still has a null flag.
		p_context.getStatement().execute("ALTER TABLE XY_NETWORK_ADDRESS_ALIASES ALTER COLUMN PRIMARY_FLAG SET NOT NULL");
		}
	
	/**
	 * Takes the current xy_property_definitions NEXT_VALUE as the new ID, increments the row in
	 * SQL, then inserts the definition as not versioned, readable, writeable, not case sensitive,
	 * not indexed and not protected. The read must come before the increment so the ID used is the
	 * value before incrementing, and the finally block closes the result set and statement even
	 * when the query fails.
	 */
	protected void insertNewPropertyDefinition(int p_namespaceID, String p_propertyName, int p_datatype, UpgradeContext p_context)
		throws SQLException
		{
		int l_propDefID = -1;

		//get the right id
		String l_sql = "SELECT NEXT_VALUE FROM XY_SEQUENCES " +
							"WHERE SEQUENCE_NAME = 'xy_property_definitions'";
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		ResultSet l_rset = null;
		try
			{
			l_rset = l_stmt.executeQuery();
			l_rset.next();
			l_propDefID = l_rset.getInt(1);
			}
		finally
			{
			if(l_rset != null)
				{
				l_rset.close();
				l_rset = null;
				}
			if(l_stmt != null)
				{
				l_stmt.close();
				l_stmt = null;
				}
			}
		//and increase for next time
		l_sql = "UPDATE XY_SEQUENCES SET NEXT_VALUE = (NEXT_VALUE + 1) " +
							"WHERE SEQUENCE_NAME = 'xy_property_definitions'";
		l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		l_stmt.execute();

		//Insert the property def.
		l_sql = "INSERT INTO XY_PROPERTY_DEFINITIONS (ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, IS_VERSIONED, IS_READABLE, IS_WRITEABLE, CASE_SENSITIVE, IS_INDEXED, IS_PROTECTED) VALUES (?, ?, ?, ?, ? ,?, ?, ?, ?, ?)";

		l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		l_stmt.setInt(1, l_propDefID);
		l_stmt.setInt(2,  p_namespaceID);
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
	
	/**
	 * Sets VALIDATOR_CLASS for the named property in each namespace matching the document-class
	 * prefix; definitions in other namespaces keep their validator.
	 */
	protected void changePropertyDefinitionValidator(UpgradeContext p_context, String p_strPropertyName, String p_strValidator)
    	throws SQLException
        {
        String l_sql =  "UPDATE XY_PROPERTY_DEFINITIONS SET VALIDATOR_CLASS = ? " +
		                    "WHERE PROPERTY_NAME = ? " +
		                    "AND NAMESPACE_ID IN " +
		                    " (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )";

		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		l_stmt.setString(1, p_strValidator);
		setUTF8String(l_stmt, 2, p_strPropertyName);
		setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%");
		l_stmt.execute();
		l_stmt.close();
        }
	
	/**
	 * Removes the named property from each document class in the matching namespaces and closes
	 * the gap in POSITION_NUMBER. For a class with the property at position 2 of 4, the row at 2
	 * is deleted, and positions 3 and 4 become 2 and 3.
	 */
	protected void removeDocClassProperty(UpgradeContext p_context, String p_strPropertyName)
    	throws SQLException
        {
		// Create the query to get all the resulting Document Class IDs and positions
        final String l_sql1 =
    		"SELECT DOC_CLASS_ID, POSITION_NUMBER FROM XY_DOC_CLASS_PROPERTIES WHERE "
            + "PROPERTY_DEFINITION_ID IN  (SELECT ID FROM XY_PROPERTY_DEFINITIONS "
            + "WHERE PROPERTY_NAME = ? "
            + "AND NAMESPACE_ID IN (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? ))";
		final String l_sql2 = "DELETE FROM XY_DOC_CLASS_PROPERTIES WHERE DOC_CLASS_ID = ? AND POSITION_NUMBER = ?";
		// The shift touches only higher positions within the same class, so the order of the
		// remaining properties is kept.
		final String l_sql3 = "UPDATE XY_DOC_CLASS_PROPERTIES SET POSITION_NUMBER = POSITION_NUMBER - 1 WHERE DOC_CLASS_ID = ? AND POSITION_NUMBER > ?";
		PreparedStatement l_stmtQuery = null;
		PreparedStatement l_stmtDelete = null;
		PreparedStatement l_stmtShift = null;
		ResultSet l_setQuery = null;
		
		try
			{
			l_stmtQuery = p_context.getBridelinDbPreparedStatement(l_sql1);
			l_stmtDelete = p_context.getBridelinDbPreparedStatement(l_sql2);
			l_stmtShift = p_context.getBridelinDbPreparedStatement(l_sql3);
			
			setUTF8String(l_stmtQuery, 1, p_strPropertyName);
			setUTF8String(l_stmtQuery, 2, "http://www.bridelin.com/documentClasses/%");
			l_setQuery = l_stmtQuery.executeQuery();
			
			// Loop through the Document Class Properties and delete each row
			while (l_setQuery.next())
				{
				int l_iDocClassID = l_setQuery.getInt(1);
				int l_iPosition = l_setQuery.getInt(2);

				// Delete the row
				l_stmtDelete.setInt(1, l_iDocClassID);
				l_stmtDelete.setInt(2, l_iPosition);
				l_stmtDelete.executeUpdate();

				// Correct the positions of any other rows
				l_stmtShift.setInt(1, l_iDocClassID);
				l_stmtShift.setInt(2, l_iPosition);
				l_stmtShift.executeUpdate();
				}
			}
		finally
			{
			if (l_stmtDelete != null)
				l_stmtDelete.close();
			if (l_stmtShift != null)
				l_stmtShift.close();
			if (l_setQuery != null)
				l_setQuery.close();
			if (l_stmtQuery != null)
			    l_stmtQuery.close();
			}
        }
	
	/**
	* Escapes %, _ and backslash with a backslash for use in LIKE patterns
	*/
	protected static String escapeStandardLikeString(String p_string)
		{
		//chars to escape
		char[] l_chars = p_string.toCharArray();
		// Prefixes each %, _ and backslash with a backslash, so the string matches literally in a
		// LIKE pattern used with getEscapeString. The input 50%_a\b becomes 50\%\_a\\b.
		StringBuffer l_return = new StringBuffer();
		
		for(int i=0; i < l_chars.length; ++i)
			{
			if(l_chars[i] == '%')
				l_return.append("\\%");
			else if (l_chars[i] == '_')
				l_return.append("\\_");
			else if(l_chars[i] == '\\')
				l_return.append("\\\\");
			else
				l_return.append(l_chars[i]);
			}
		return l_return.toString();
		}

	/**
	* LIKE escape clause using backslash
	*/
	protected String getEscapeString()
		{
		// Returns the clause ESCAPE '\' with a single backslash, which is the escape character
		// that escapeStandardLikeString inserts.
		return " ESCAPE \'\\\' ";
		}	
	
	protected void postupgradehook(UpgradeContext p_upgradeContext) throws SQLException
		{
		// The scheduler-state cleanup is reached through this postupgradehook override, not
		// through the step list, so it has no step number or key.
		stepCleanUpUnboundedQuartzTableGrowth(p_upgradeContext);
		}

	/**
	 * Commits explicitly on the Bridelin connection, so the delete takes effect regardless of how
	 * the step's other work is committed.
	 */
	private void stepCleanUpUnboundedQuartzTableGrowth(UpgradeContext p_context) throws SQLException
		{

		// Deletes the QRTZ_SCHEDULER_STATE rows that have a RECOVERER value; rows with a null
		// RECOVERER stay.
		String l_sql =
					"DELETE FROM QRTZ_SCHEDULER_STATE WHERE RECOVERER IS NOT NULL";
		
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		l_stmt.executeUpdate();
		// Commit the delete
		p_context.getBridelinDbConnection().commit();

		p_context.closePreparedStatements();
		}
	
	private boolean isClassificationEnabled(String p_globalAdmin, String p_globalUsers, String p_localAdmin, String p_localUsers)
		{
		// True when any of the four group values is non-null and non-empty. An empty string counts
		// as unset, so four empty strings give false.
		return (			((p_globalAdmin!=null) && (!p_globalAdmin.equals(""))) 
							|| ((p_localAdmin!=null) && (!p_localAdmin.equals("")))
							|| ((p_globalUsers!=null) && (!p_globalUsers.equals("")))
							|| ((p_localUsers!=null) && (!p_localUsers.equals(""))));
		}

	/**
	 * Creates the classification roles, abilities and role principals for a virtual server
	 * and marks classification as enabled for it.
	 * @param p_vsID
	 * @param p_globalAdmin
	 * @param p_globalUsers
	 * @param p_localAdmin
	 * @param p_localUsers
	 * @param p_context
	 * @throws SQLException
	 */
	private void upgradeVirtualServerClassification(int p_vsID,String p_globalAdmin,
		String p_globalUsers,String p_localAdmin,
		String p_localUsers,UpgradeContext p_context) throws SQLException
		{
		// A non-empty local group takes precedence over the global one. A server with an empty
		// local admin and a set global admin uses the global admin group.
		String l_adminGroup = ((p_localAdmin != null) && (!p_localAdmin.equals("")))?p_localAdmin:p_globalAdmin;
		String l_usersGroup = ((p_localUsers != null) && (!p_localUsers.equals("")))?p_localUsers:p_globalUsers;
		final String[] l_abilityNames =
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

		//first we need to get the sequence values for the roles and abilities IDs
		String l_sequence = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_roles' ";
		// Reserves two role IDs and thirteen ability IDs: it reads each sequence row and writes
		// back the value plus the count before any insert. With xy_roles at 7 and xy_abilities at
		// 20, the roles get 7 and 8, the abilities 20 to 32, and the rows end at 9 and 33.
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sequence);
		ResultSet l_rset = l_stmt.executeQuery();
		l_rset.next();
		int l_roleID = l_rset.getInt(1);
		int l_nextRoleValue = l_roleID + 2;
		p_context.getStatement().execute(new StringBuffer().append("UPDATE XY_SEQUENCES SET NEXT_VALUE = ").append(l_nextRoleValue).append(" ")
				.append("WHERE SEQUENCE_NAME = 'xy_roles' ").toString());
		l_rset.close();
		l_stmt.close();
		
		l_sequence = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_abilities' ";
		l_stmt = p_context.getBridelinDbPreparedStatement(l_sequence);
		l_rset = l_stmt.executeQuery();
		l_rset.next();
		int l_abilityID = l_rset.getInt(1);
		int l_nextAbilityValue = l_abilityID + l_abilityNames.length;
		p_context.getStatement().execute(new StringBuffer().append("UPDATE XY_SEQUENCES SET NEXT_VALUE = ").append(l_nextAbilityValue).append(" ")
				.append("WHERE SEQUENCE_NAME = 'xy_abilities' ").toString());
		l_rset.close();
		l_stmt.close();
		
		//now need to insert new data into tables
		//new roles - admin and users
		String l_roles = "INSERT INTO XY_ROLES (ROLE_ID, ROLE_NAME, PROTECTED_FLAG, VIRTUAL_SERVER) " +
		" VALUES (?, ?, 'Y', ?) ";
		// l_roleID is the administrators role and l_roleID + 1 is the users role; both are
		// inserted as protected and tied to this server.
		l_stmt = p_context.getBridelinDbPreparedStatement(l_roles);
		l_stmt.setInt(1, l_roleID);
		setUTF8String(l_stmt, 2, "Classification Administrators");
		l_stmt.setInt(3, p_vsID);
		l_stmt.execute();
		
		l_stmt.setInt(1, l_roleID + 1);
		setUTF8String(l_stmt, 2, "Classification Users");
		l_stmt.setInt(3, p_vsID);
		l_stmt.execute();
		
		//role principals
		String l_rolePrincipals = "INSERT INTO XY_ROLE_PRINCIPALS (ROLE_ID, PRINCIPAL_ID) " +
		" VALUES (?, ?) ";
		l_stmt = p_context.getBridelinDbPreparedStatement(l_rolePrincipals);
		
		// A role with no resolved group gets no principal row, but the role itself and its
		// abilities are still created.
		if((l_adminGroup!=null) && (!l_adminGroup.equals("")))
			{
			l_stmt.setInt(1, l_roleID);
			setUTF8String(l_stmt, 2, l_adminGroup);
			l_stmt.execute();
			}
		
		if((l_usersGroup!=null) && (!l_usersGroup.equals("")))
			{
			l_stmt.setInt(1, l_roleID + 1);
			setUTF8String(l_stmt, 2, l_usersGroup);
			l_stmt.execute();
			}
		l_stmt.close();

		//abilities
		String l_abilities = "INSERT INTO XY_ABILITIES (ABILITY_ID, ABILITY_NAME, VIRTUAL_SERVER) " +
		" VALUES (?, ?, ?) ";
		String l_roleAbilities = "INSERT INTO XY_ROLE_ABILITIES (ROLE_ID, ABILITY_ID) " +
		" VALUES (?, ?) ";
		l_stmt = p_context.getBridelinDbPreparedStatement(l_abilities);
		PreparedStatement l_stmt2 = p_context.getBridelinDbPreparedStatement(l_roleAbilities);

		// The administrators role is given all thirteen abilities. The users role gets only the
		// four named in the condition: viewing document classes, viewing retention schedules,
		// classifying files and classifying directories.
		for (int i = 0; i < l_abilityNames.length; i++)
			{
			l_stmt.setInt(1, l_abilityID + i);
			setUTF8String(l_stmt, 2, l_abilityNames[i]);
			l_stmt.setInt(3, p_vsID);
			l_stmt.execute();

			l_stmt2.setInt(1, l_roleID);
			l_stmt2.setInt(2, l_abilityID + i);
			l_stmt2.execute();

			if (	(l_abilityNames[i].equals(ClassificationManager.ABILITY_TO_VIEW_DOCUMENT_CLASSES_NAME)) ||
							(l_abilityNames[i].equals(ClassificationManager.ABILITY_TO_VIEW_RETENTION_SCHEDULES_NAME)) ||
							(l_abilityNames[i].equals(ClassificationManager.ABILITY_TO_CLASSIFY_FILES_NAME)) ||
							(l_abilityNames[i].equals(ClassificationManager.ABILITY_TO_CLASSIFY_DIRECTORIES_NAME)))
				{
				l_stmt2.setInt(1, l_roleID + 1);
				l_stmt2.setInt(2, l_abilityID + i);
				l_stmt2.execute();
				}
			}

		l_stmt.close();
		l_stmt2.close();
		
		//finally the XY_ENABLED
		String l_parameter = "INSERT INTO XY_VSERVER_PARAMETERS (VIRTUAL_SERVER_ID, PARAMETER_NAME, PARAMETER_VALUE) " +
		"VALUES (?, ?, ?) ";
		// Marks the server as classification-enabled by writing VIRTUAL_SERVER_ENABLED_PARAM_NAME
		// with the value ENABLED into XY_VSERVER_PARAMETERS.
		l_stmt = p_context.getBridelinDbPreparedStatement(l_parameter);

		l_stmt.setInt(1, p_vsID);
		setUTF8String(l_stmt, 2, VIRTUAL_SERVER_ENABLED_PARAM_NAME);
		setUTF8String(l_stmt, 3, ENABLED);
		l_stmt.execute();
		l_stmt.close();
		}
	
	//old parameter names
	private String LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE_OLD_NAME = "Bridelin.Ldap.NewUserTemplateManagerAttribute";
	/**
	 * Together with the attribute name above, these are the old parameter names handed, with 138
	 * and 137, to the two RenameParameterUpgradeStep entries of step 2.
	 */
	private String LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS_OLD_NAME = "Bridelin.Ldap.NewUserTemplateManager";

	/**
	 * Parameter name that stepEnableClassification looks up in XY_VSERVER_PARAMETERS for each
	 * server's admin group.
	 */
	private static String CLASSIFICATION_ADMIN_GROUP_PRINCIPALID="classificationAdminGroupPrincipalID";
	/**
	 * Parameter name that stepEnableClassification looks up for each server's users group,
	 * rebinding the same statement used for the admin lookup.
	 */
	private static String CLASSIFICATION_USERS_GROUP_PRINCIPALID="classificationUsersGroupPrincipalID";
	/**
	 * Parameter name that upgradeVirtualServerClassification writes to mark a server as
	 * classification-enabled.
	 */
	private static String VIRTUAL_SERVER_ENABLED_PARAM_NAME="XY_CLASSIFICATION_ENABLED";
	/**
	 * Shared value: it is written to mark classification as enabled, and it is also the value
	 * stepSetRMRootDirectoryParameter matches when finding servers with records management
	 * enabled.
	 */
	private static String ENABLED="XY_ENABLED";
	//old prefix for renaming tables to ...V500
	protected static final String V500_VERSION_PREFIX = "V500_";
	//table that notes which step we are on
	protected static final String RESTART_TABLE = "V500_UPGRADE_RESTART";
	//for trimming large transactions into manageable chunks
	protected static final int MOVE_SIZE = 50000;
	
	//unique table prefix
	protected static final String VERSION_PREFIX = "V500_";

	/**
	 * Registers an identifying string with ClassVersionCache once, when the class is loaded.
	 */
	static
		{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/GlobalSchemaUpgradeFrom50To51.java,v 1.55 2007/02/15 20:32:37 jdoe Exp $");
		}
	}
