/*
 * Prepares and seeds the global database schema during install. The constructor registers the
 * global table set, then queues keyed SQL: seed rows for sequences, languages, locks, abilities,
 * principal lookups, namespaces, server-group parameters and time zones, plus DROP statements for
 * obsolete tables. Each helper reads the map, puts an entry and writes the map back, and because
 * entries are keyed a repeated key leaves only the last statement. coreGlobalSchemaSetup writes
 * the remaining rows over its own connection: the locale's language, the default virtual server
 * and its lock token, property definitions, search parser factories and program markers. dropOld
 * adds a prefix-based purge of obsolete property definitions, committing each prefix separately,
 * and both connection users roll back and close in finally so uncommitted work is discarded.
 */
package com.bridelin.installer.install;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.upgrade.upgradeSteps.AddPropertyDefinitionUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.AddPropertyDefinitionUpgradeStep.CaseSensitive;
import com.bridelin.installer.upgrade.upgradeSteps.AddPropertyDefinitionUpgradeStep.Derived;
import com.bridelin.installer.upgrade.upgradeSteps.AddPropertyDefinitionUpgradeStep.FULL_TEXT_INDEXED;
import com.bridelin.installer.upgrade.upgradeSteps.AddPropertyDefinitionUpgradeStep.Protected;
import com.bridelin.installer.upgrade.upgradeSteps.AddPropertyDefinitionUpgradeStep.Readable;
import com.bridelin.installer.upgrade.upgradeSteps.AddPropertyDefinitionUpgradeStep.Versioned;
import com.bridelin.installer.upgrade.upgradeSteps.AddPropertyDefinitionUpgradeStep.Writeable;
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
import com.bridelin.storageServer.tables.BRIDELIN_DUAL;
import com.bridelin.storageServer.tables.BRIDELIN_VERSION;
import com.bridelin.storageServer.tables.XY_ABILITIES;
import com.bridelin.storageServer.tables.XY_ABILITY_DEPENDS;
import com.bridelin.storageServer.tables.XY_ACL_CFG;
import com.bridelin.storageServer.tables.XY_ACL_TEMPLATES;
import com.bridelin.storageServer.tables.XY_ACTION_LOG;
import com.bridelin.storageServer.tables.XY_ACTION_LOG_PARAMS;
import com.bridelin.storageServer.tables.XY_CACHED_PRINCIPALS;
import com.bridelin.storageServer.tables.XY_CRIT_ERROR;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES;
import com.bridelin.storageServer.tables.XY_DOC_CLASS_PROPERTIES;
import com.bridelin.storageServer.tables.XY_EXPIRED_ENTRIES;
import com.bridelin.storageServer.tables.XY_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XY_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_INDEXED_PROPERTIES;
import com.bridelin.storageServer.tables.XY_INDEX_REMOVE;
import com.bridelin.storageServer.tables.XY_INDEX_SLICE;
import com.bridelin.storageServer.tables.XY_LANGUAGES;
import com.bridelin.storageServer.tables.XY_LAST_UNORPH_DOC;
import com.bridelin.storageServer.tables.XY_LDAP_DOMAINS;
import com.bridelin.storageServer.tables.XY_LDAP_SERVERS;
import com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES;
import com.bridelin.storageServer.tables.XY_MANAGER;
import com.bridelin.storageServer.tables.XY_NAMESPACES;
import com.bridelin.storageServer.tables.XY_NETWORK_ADDRESS_ALIASES;
import com.bridelin.storageServer.tables.XY_NONCES;
import com.bridelin.storageServer.tables.XY_NOTIFICATIONS;
import com.bridelin.storageServer.tables.XY_PRINCIPAL_LOOKUPS;
import com.bridelin.storageServer.tables.XY_PRINCIPAL_LOOKUP_ALIASES;
import com.bridelin.storageServer.tables.XY_PRINCIPAL_MANAGER_IMPLS;
import com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS;
import com.bridelin.storageServer.tables.XY_PROGRAMS;
import com.bridelin.storageServer.tables.XY_PROPERTIES;
import com.bridelin.storageServer.tables.XY_PROPERTY_DEFINITIONS;
import com.bridelin.storageServer.tables.XY_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES;
import com.bridelin.storageServer.tables.XY_RETENTION_SCHEDULES;
import com.bridelin.storageServer.tables.XY_ROLES;
import com.bridelin.storageServer.tables.XY_ROLE_ABILITIES;
import com.bridelin.storageServer.tables.XY_ROLE_PRINCIPALS;
import com.bridelin.storageServer.tables.XY_ROOT_DIRECTORIES;
import com.bridelin.storageServer.tables.XY_RUNNING_SERVERS;
import com.bridelin.storageServer.tables.XY_SEARCH_PARSER_FACTORIES;
import com.bridelin.storageServer.tables.XY_SEARCH_PARSER_FCT_ATTRS;
import com.bridelin.storageServer.tables.XY_SEQUENCES;
import com.bridelin.storageServer.tables.XY_SERVER_GROUPS;
import com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS;
import com.bridelin.storageServer.tables.XY_SESSION_MANAGER_IMPLS;
import com.bridelin.storageServer.tables.XY_SMB_SHARES;
import com.bridelin.storageServer.tables.XY_STORAGE_LOCATIONS;
import com.bridelin.storageServer.tables.XY_STORAGE_PARAMETERS;
import com.bridelin.storageServer.tables.XY_TEMPLATE_ACES;
import com.bridelin.storageServer.tables.XY_TIMEZONES;
import com.bridelin.storageServer.tables.XY_USER_MATCH_INFO;
import com.bridelin.storageServer.tables.XY_USER_TEMPLATE;
import com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS;
import com.bridelin.storageServer.tables.XY_VSERVER_PARAMETERS;
import com.bridelin.storageServer.tables.XY_WEB_APPLICATION_MODULES;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.tables.QRTZ_BLOB_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_CALENDARS;
import com.bridelin.workflow.tables.QRTZ_CRON_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_FIRED_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_JOB_DETAILS;
import com.bridelin.workflow.tables.QRTZ_JOB_LISTENERS;
import com.bridelin.workflow.tables.QRTZ_LOCKS;
import com.bridelin.workflow.tables.QRTZ_PAUSED_TRIGGER_GRPS;
import com.bridelin.workflow.tables.QRTZ_SCHEDULER_STATE;
import com.bridelin.workflow.tables.QRTZ_SIMPLE_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_TRIGGER_LISTENERS;
import com.bridelin.workflow.tables.REACTOR_ACLUPDATED;
import com.bridelin.workflow.tables.REACTOR_EVENT;
import com.bridelin.workflow.tables.REACTOR_OPERANDUPDATED;
import com.bridelin.workflow.tables.REACTOR_OPERANDVALUES;
import com.bridelin.workflow.tables.REACTOR_POLICYEXECUTED;
import com.bridelin.workflow.tables.REACTOR_PROCESSSTARTED;
import com.bridelin.workflow.tables.REACTOR_PROCESSSTOPPED;
import com.bridelin.workflow.tables.REACTOR_STATUSADDED;
import com.bridelin.workflow.tables.REACTOR_STATUSREMOVED;
import com.bridelin.workflow.tables.XWFN_DEFINITION;
import com.bridelin.workflow.tables.XWFN_DEFINITION_XML;
import com.bridelin.workflow.tables.XWFN_DEF_NODE;
import com.bridelin.workflow.tables.XWFN_EXEC_POINTER;
import com.bridelin.workflow.tables.XWFN_LOCKS;
import com.bridelin.workflow.tables.XWFN_MULT_VAL;
import com.bridelin.workflow.tables.XWFN_NAME;
import com.bridelin.workflow.tables.XWFN_NODE;
import com.bridelin.workflow.tables.XWFN_PROCESS;
import com.bridelin.workflow.tables.XWFN_TASK;
import com.bridelin.workflow.tables.XWFN_TIMER;
import com.bridelin.workflow.tables.XWFN_TIMER_DEF;
import com.bridelin.workflow.tables.XWFN_TRANSITION;
import com.bridelin.workflow.tables.XWFN_VARIABLE;
import com.bridelin.workflow.tables.XWFN_VARIABLE_DEF;
import com.bridelin.workflow.tables.XWF_ACE;
import com.bridelin.workflow.tables.XWF_ACLS;
import com.bridelin.workflow.tables.XWF_AUTHTOKENS;
import com.bridelin.workflow.tables.XWF_CONDITIONAL_CHANGE;
import com.bridelin.workflow.tables.XWF_DATA_LOOKUP;
import com.bridelin.workflow.tables.XWF_DOCFLOW_TEMPLATE_DATA;
import com.bridelin.workflow.tables.XWF_DOCFLOW_TEMPLATE_HEADER;
import com.bridelin.workflow.tables.XWF_FLOW_LOCKS;
import com.bridelin.workflow.tables.XWF_HIBMEDIATIONOBJECT;
import com.bridelin.workflow.tables.XWF_OPERAND;
import com.bridelin.workflow.tables.XWF_OPERAND_ACE;
import com.bridelin.workflow.tables.XWF_OPERAND_ATTRIBUTES;
import com.bridelin.workflow.tables.XWF_OPERAND_METADATA;
import com.bridelin.workflow.tables.XWF_PARENT_LOOKUP;
import com.bridelin.workflow.tables.XWF_PERSISTENT;
import com.bridelin.workflow.tables.XWF_POLICY;
import com.bridelin.workflow.tables.XWF_POLICYLABELPATHEVENTATTR;
import com.bridelin.workflow.tables.XWF_POLICY_ACE;
import com.bridelin.workflow.tables.XWF_POLICY_ATTRIBUTES;
import com.bridelin.workflow.tables.XWF_POLICY_METADATA;
import com.bridelin.workflow.tables.XWF_POLICY_STRING_EVENT_ATTR;
import com.bridelin.workflow.tables.XWF_PROCESS;
import com.bridelin.workflow.tables.XWF_PROCESS_ACE;
import com.bridelin.workflow.tables.XWF_PROCESS_ATTRIBUTES;
import com.bridelin.workflow.tables.XWF_PROCESS_CURRENTSTATUS;
import com.bridelin.workflow.tables.XWF_PROCESS_METADATA;
import com.bridelin.workflow.tables.XWF_REACTOR_EVENT;
import com.bridelin.workflow.tables.XWF_STATUS;
import com.bridelin.workflow.tables.XWF_STATUS_ACE;
import com.bridelin.workflow.tables.XWF_STATUS_ATTRIBUTES;
import com.bridelin.workflow.tables.XWF_STATUS_METADATA;
import com.bridelin.workflow.tables.XWF_TIMERS;
import com.bridelin.workflow.tables.XWF_TIMERSTRINGEVENTATTR;
import com.bridelin.workflow.tables.XWF_TIMER_LAB_PATH_EVT_ATTR;
import com.bridelin.workflow.tables.XWF_TIMER_SPEC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Abstract, so it is used through a subclass. The protected helpers getLangInsertSql, addTimezone
 * and populateHashtables can be overridden there. populateHashtables runs from this class's
 * constructor, so an override runs before the subclass's own constructor body and cannot rely on
 * fields that body sets.
 */
public abstract class CoreGlobalSchemaInstaller extends GlobalSchemaInstaller {
	/**
	 * Namespace IDs and URIs come in pairs (DAVID with DAVNS, WFSID with WFSNS, WFS_ACLID with
	 * WFS_ACLNS, SOAP_ENCID with SOAP_ENCNS, XML_SCHEMAID with XML_SCHEMANS, XML_SCHEMA_INSTANCEID
	 * with XML_SCHEMA_INSTANCENS, WEBUI_ID with WEBUI_NS). populateHashtables writes each pair as
	 * one XY_NAMESPACES row, so changing either side changes the stored row. All the IDs are zero
	 * or negative.
	 */
	protected static final int DAVID = 0;
	/**
	 * WFSID is also the namespace for most predefined property definitions and for every prefix
	 * purged in deleteOldPropDef.
	 */
	protected static final int WFSID = -1;
	protected static final int WFS_ACLID = -3;
	protected static final int SOAP_ENCID = -5;
	protected static final int XML_SCHEMAID = -6;
	protected static final int XML_SCHEMA_INSTANCEID = -7;
	protected static final String DAVNS = "DAV:";
	protected static final String WFSNS = "http://www.bridelin.com/namespaces/StorageServer";
	protected static final String WFS_ACLNS = "http://www.bridelin.com/namespaces/StorageServer/acl/";
	protected static final String SOAP_ENCNS = "http://schemas.xmlsoap.org/soap/encoding/";
	protected static final String XML_SCHEMANS = "http://www.w3.org/2001/XMLSchema";
	protected static final String XML_SCHEMA_INSTANCENS = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * WEBUI_NS and WEBUI_ID are declared apart from the other pairs, but they are used the same
	 * way: they make one namespace row, and WEBUI_ID is the namespace for definitions such as
	 * FileInfoExpansion, Sort and SavedSearches.
	 */
	protected static final String WEBUI_NS = "http://www.bridelin.com/namespaces/custom/";
	protected static final int WEBUI_ID = -4;

	static {
		// Registers this class's identifying string with ClassVersionCache once, when the class is
		// first loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/install/CoreGlobalSchemaInstaller.java#57 $");
	}

	/**
	 * Runs the inherited dropOld first, then opens a separate connection for the
	 * property-definition purge. deleteOldPropDef commits after each prefix and swallows its SQL
	 * errors, so the rollback in finally only discards a delete that failed before its commit.
	 * Errors from rollback or close are swallowed, so cleanup does not replace an exception
	 * already in flight.
	 */
	@Override
	public void dropOld() throws InstallModelException, NoValueException {
		super.dropOld();
		
		Connection l_conn = null;
		try {
			l_conn = getDatabaseInfo().createConnection();
			deleteOldPropDef(l_conn);			
		}
		finally {
			if (l_conn != null)
				try {
					// The rollback comes before close so a partly applied delete is undone
					// explicitly and is not left to the driver's behaviour on close.
					l_conn.rollback();
					l_conn.close();
				} catch (SQLException l_se) {}
		}
	}

	/**
	 * Writes the rows that are inserted directly over a connection rather than queued in the
	 * insert-row map. The order is: the optional language row and DefaultLanguage update, then the
	 * default virtual server with its lock token, then property definitions, parser factories and
	 * programs, then one commit. The later helpers do not commit, so if any of them throws, the
	 * rollback in finally discards everything after the language step. That step has already been
	 * committed on its own and stays.
	 */
	public void coreGlobalSchemaSetup() throws InstallModelException {
		Connection l_conn = null;
		try {
			try {
				l_conn = getDatabaseInfo().createConnection();
				
				// getLanguage returns only the language part of the JVM default locale, without
				// the country, so a default of fr_CA yields "fr". English skips the branch because
				// populateHashtables already queues an "en" language row, and inserting it again
				// here would duplicate that row.
				String l_locale = Locale.getDefault().getLanguage();
				if (!l_locale.equals("en")) {
					// Example: with a default locale of de, this builds an XY_LANGUAGES insert for
					// 'de', and the UPDATE below sets the DefaultLanguage parameter to 'de'. The
					// SQL comes from the overridable getLangInsertSql, so a subclass's form of the
					// insert is the one used here.
					String l_sql = getLangInsertSql(l_locale);
					// Committing before the insert starts the language row in a transaction of its
					// own. The commit after it makes the row permanent even if a later step fails
					// and the finally block rolls back.
					l_conn.commit();
					InstallerUtil.logln("Executing: " + l_sql);
					PreparedStatement l_stmt = l_conn.prepareStatement(l_sql);
					l_stmt.execute();
					l_stmt.close();
					l_conn.commit();
					
					// The WHERE clause has no GROUP_NAME filter, so the UPDATE changes this
					// parameter in every server group that has it. If no such row exists yet, it
					// changes nothing and raises no error.
					l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = '" + l_locale + "' " +
							"WHERE PARAMETER_NAME = 'Bridelin.StorageServer.DefaultLanguage'";
					InstallerUtil.logln("Executing: " + l_sql);
					l_stmt = l_conn.prepareStatement(l_sql);
					l_stmt.execute();
					l_stmt.close();
					l_conn.commit();
					
				}
				
				// The default virtual server name comes from the GlobalSchemaInfo cast of the
				// database info. insertVirtualServer inserts it with ID 1 and derives the lock
				// token parameter from it, all on this connection and without committing.
				insertVirtualServer(((GlobalSchemaInfo)getDatabaseInfo()).getDefaultVirtualServerName().getValue(), l_conn);
				// The announcement is made only after insertVirtualServer returns, so nothing is
				// announced if that insert throws. It reports the same name that was just
				// inserted.
				getDatabaseInfo().getAnnouncer().announceRowFilledIn("XY_VIRTUAL_SERVERS", ((GlobalSchemaInfo)getDatabaseInfo()).getDefaultVirtualServerName().getValue(), null);
				
				// The three helpers below share this connection and none of them commits, so their
				// rows become permanent together at the single commit that follows, or not at all.
				insertPredefinedPropertyDefinitions(l_conn);
				// This step reads NEXT_VALUE of the xy_search_parser_factories sequence, so that
				// XY_SEQUENCES row must already exist in the database. Otherwise the read fails
				// and the whole setup is rolled back.
				insertPredefinedParserFactories(l_conn);
				insertPredefinedPrograms(l_conn);
				
				// After this commit, the rollback in finally has nothing left to undo. It matters
				// only when an exception skips the commit.
				l_conn.commit();
			} finally {
				if (l_conn != null) {
					l_conn.rollback();
					l_conn.close();
				}
			}
		} catch (SQLException l_sqe) {
			// Both SQL and Bridelin failures are wrapped in InstallModelException so callers handle
			// a single exception type.
			throw new InstallModelException("CoreGlobalSchemaInstaller:344", l_sqe);
		} catch (BridelinException l_xe) {
			// BridelinException failures, such as those raised while fetching the virtual server
			// name or building property-definition SQL, are wrapped with their own message key,
			// separate from SQL failures.
			throw new InstallModelException("CoreGlobalSchemaInstaller:232",l_xe);
		}
	}
	
	/**
	 * Fills the table list first, then the insert-row and drop-old SQL maps, so the installer is
	 * fully described as soon as it is built. Both calls rely on state that super(p_dbInfo)
	 * prepares.
	 */
	protected CoreGlobalSchemaInstaller(GlobalSchemaInfo p_dbInfo) {
		super(p_dbInfo);
		registerGlobalTables();
		populateHashtables();
	}

	/**
	 * Builds an XY_LANGUAGES insert with the given code and a fixed creation date written through
	 * TO_DATE. For example, "en" yields a row with LANGUAGE_CODE 'en'. It is used both for the
	 * queued English row and for the default-locale row in coreGlobalSchemaSetup, so a subclass
	 * override changes both.
	 */
	protected String getLangInsertSql(String l_locale) {
		return "INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, CREATION_DATE) VALUES ('" + l_locale + "',TO_DATE('2000-01-01', 'YYYY-MM-DD'))";
	}
	
	
	/**
	 * Queues one XY_TIMEZONES insert under the key "XY_TIMEZONES/" plus the zone ID, so adding a
	 * zone twice keeps only the last statement. Built-in zones store only the ID, the fixed date,
	 * 'Y' and the Java version, and they ignore p_rawOffset and p_usesDST. Other zones also store
	 * the raw offset and a 'Y' or 'N' DST flag.
	 */
	protected void addTimezone(String p_timezone, boolean p_javaBuiltIn, String p_rawOffset, boolean p_usesDST, String p_javaVersion) {
		String l_insertString = null;
		// Example: ("Europe/Paris", true, null, false, "1.2.2") gives an insert of Europe/Paris
		// with JAVA_BUILT_IN 'Y' and JAVA_VERSION '1.2.2'.
		if (p_javaBuiltIn) {
			l_insertString = "INSERT INTO XY_TIMEZONES " +
							" (TIMEZONE_ID, CREATION_DATE,   " +
							" JAVA_BUILT_IN, JAVA_VERSION) VALUES ('" + p_timezone + "', "
							+ "TO_DATE('2000-01-01', 'YYYY-MM-DD'), "
							+ "'Y', '" + p_javaVersion + "')";
		} else {
			// p_rawOffset is spliced in without quotes, so it must already be valid SQL number
			// text. A null offset here would put the word null into the VALUES list.
			l_insertString = "INSERT INTO XY_TIMEZONES" +
							" (TIMEZONE_ID, CREATION_DATE, " +
							" RAW_OFFSET, JAVA_BUILT_IN, JAVA_VERSION,  USES_DST) VALUES ('" + p_timezone + "', "
							+ "TO_DATE('2000-01-01', 'YYYY-MM-DD'), "
							+ p_rawOffset + ", 'N', '" + p_javaVersion + "', '" +
							((p_usesDST)?"Y":"N") + "')" ;
		}
		// Reading the map, putting the entry and writing it back keeps the entry whether or not
		// getInsertRowsSql hands out the stored map itself. addParameter and populateHashtables
		// follow the same cycle.
		HashMap<String,String> l_insertRows = getInsertRowsSql();
		l_insertRows.put("XY_TIMEZONES/" + p_timezone, l_insertString);
		setInsertRowsSql(l_insertRows);
	}
	
	/**
	 * Fills the insert-row map with fixed seed rows and the drop-old map with obsolete tables.
	 * Keys are map keys, so a key used twice keeps only its last SQL. Most keys take the form
	 * "TABLE/name", but several principal, namespace and DUAL keys use other forms; only their
	 * uniqueness matters. The map is a HashMap, so the order of the put calls is not kept.
	 */
	protected void populateHashtables() {
		HashMap<String,String> l_insertRows = getInsertRowsSql();
		
		// hashtable for default group
		l_insertRows.put("XY_SERVER_GROUPS/default", "INSERT INTO XY_SERVER_GROUPS (GROUP_NAME) VALUES ('default')");

		// hashtable for XY_LANGUAGES
		l_insertRows.put("XY_LANGUAGES/en", getLangInsertSql("en"));

		// hashtable for XY_SEQUENCES
		l_insertRows.put("XY_SEQUENCES/idg_sessions", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('idg_sessions', 1000)");
		l_insertRows.put("XY_SEQUENCES/idg_users", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('idg_users', 1000)");
		l_insertRows.put("XY_SEQUENCES/xyf_files", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xyf_files', 1000)");
		l_insertRows.put("XY_SEQUENCES/xyf_external_storage_dirs", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xyf_external_storage_dirs', 1000)");
		l_insertRows.put("XY_SEQUENCES/xyf_file_versions", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xyf_file_versions', 1000)");
		l_insertRows.put("XY_SEQUENCES/xyf_locks", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xyf_locks', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_namespaces", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_namespaces', 1000)");
		l_insertRows.put("XY_SEQUENCES/xyf_blobs", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xyf_blobs', 1000)");
		l_insertRows.put("XY_SEQUENCES/xyf_searches", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xyf_searches', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_virtual_servers", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_virtual_servers', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_storage_locations", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_storage_locations', 1000)");
		l_insertRows.put("XY_SEQUENCES/xyf_comments", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xyf_comments', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_ldap_domains", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_ldap_domains', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_ldap_servers", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_ldap_servers', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_home_cfg", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_home_cfg', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_dir_cfg", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_dir_cfg', 1000)");
		l_insertRows.put("XY_SEQUENCES/xyf_subscriptions", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xyf_subscriptions', 1000)");
		l_insertRows.put("XY_SEQUENCES/xyf_subscription_groups", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xyf_subscription_groups', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_notifications", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_notifications', 1000)");
		l_insertRows.put("XY_SEQUENCES/xyf_size_offset", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xyf_size_offset', 1000)");
		l_insertRows.put("XY_SEQUENCES/xyf_urls", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xyf_urls', 1000)");
		// xy_file_systems is the one sequence whose first NEXT_VALUE is 0 rather than 1000.
		l_insertRows.put("XY_SEQUENCES/xy_file_systems", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_file_systems', 0)");
		l_insertRows.put("XY_SEQUENCES/xyf_bandwidth_usage", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xyf_bandwidth_usage', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_property_definitions", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_property_definitions', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_deliverer", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_deliverer', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_ldap_servers", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_ldap_servers', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_private_groups", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_private_groups', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_document_classes", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_document_classes', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_retention_schedules", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_retention_schedules', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_acl_templates", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_acl_templates', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_ldap_user_templates", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_ldap_user_templates', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_expired_entries", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_expired_entries', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_roles", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_roles', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_principal_lookups", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_principal_lookups', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_abilities", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_abilities', 1000)");
		l_insertRows.put("XY_SEQUENCES/disposition_rules", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('disposition_rules', 1000)");
		l_insertRows.put("XY_SEQUENCES/disposition_schedules", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('disposition_schedules', 1000)");
		l_insertRows.put("XY_SEQUENCES/disposition_other_objects", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('disposition_other_objects', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_action_id", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_action_id', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_search_parser_factories", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_search_parser_factories', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_unique_identifier", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_unique_identifier', 1000)");
		l_insertRows.put("XY_SEQUENCES/xwf_unique_identifier", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xwf_unique_identifier', 1000)");
		
		l_insertRows.put("XY_SEQUENCES/xy_principal_manager_impls", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_principal_manager_impls', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_user_match_info", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_user_match_info', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_user_match_values", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_user_match_values', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_session_manager_impls", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_session_manager_impls', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_web_application_modules", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_web_application_modules', 1000)");
		

		l_insertRows.put("XY_SEQUENCES/xy_bookmarks", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_bookmarks', 1000)");

		l_insertRows.put("XY_SEQUENCES/xy_indexing_request", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_indexing_request', 1000)");
		
		l_insertRows.put("XY_SEQUENCES/xy_index_slice", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_index_slice', 1000)");
		l_insertRows.put("XY_SEQUENCES/xy_row_owner_id", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('xy_row_owner_id', 1000)");
		
		// hashtable for BRIDELIN_DUAL
		l_insertRows.put("BRIDELIN_DUAL", "INSERT INTO BRIDELIN_DUAL VALUES ('X')");

    // hashtable for QRTZ_LOCKS
    l_insertRows.put("QRTZ_LOCKS/TRIGGER_ACCESS", "INSERT INTO QRTZ_LOCKS VALUES ('TRIGGER_ACCESS')");
    l_insertRows.put("QRTZ_LOCKS/JOB_ACCESS", "INSERT INTO QRTZ_LOCKS VALUES ('JOB_ACCESS')");
    l_insertRows.put("QRTZ_LOCKS/CALENDAR_ACCESS", "INSERT INTO QRTZ_LOCKS VALUES ('CALENDAR_ACCESS')");
    l_insertRows.put("QRTZ_LOCKS/STATE_ACCESS", "INSERT INTO QRTZ_LOCKS VALUES ('STATE_ACCESS')");
    l_insertRows.put("QRTZ_LOCKS/MISFIRE_ACCESS", "INSERT INTO QRTZ_LOCKS VALUES ('MISFIRE_ACCESS')");
    
		// hashtable for XY_ABILITIES
		l_insertRows.put("XY_ABILITIES/MANAGE_ROLES_ABILITY",
					"INSERT INTO XY_ABILITIES VALUES (2, 'ManageRoles', null, -1, 'XY_AB_2' )");
		l_insertRows.put("XY_ABILITIES/MANAGE_ABILITIES_ABILITY",
					"INSERT INTO XY_ABILITIES VALUES (1, 'ManageAbilities', null, -1, 'XY_AB_1' )");
		l_insertRows.put("XY_ABILITIES/XY_ABILITY_TO_RUN_REPORTS",
					"INSERT INTO XY_ABILITIES VALUES (3, 'XY_ABILITY_TO_RUN_REPORTS', null, -1, 'XY_AB_3' )");
		l_insertRows.put("XY_ABILITIES/XY_ABILITY_TO_RUN_REPORTS_ALL",
					"INSERT INTO XY_ABILITIES VALUES (4, 'XY_ABILITY_TO_RUN_REPORTS_ALL', null, -1, 'XY_AB_4' )");
		l_insertRows.put("XY_ABILITIES/XY_ABILITY_TO_EXPORT",
					"INSERT INTO XY_ABILITIES VALUES (5, 'XY_ABILITY_TO_EXPORT', null, -1, 'XY_AB_5' )");
		l_insertRows.put("XY_ABILITIES/XY_ABILITY_TO_EXPORT_ALL",
					"INSERT INTO XY_ABILITIES VALUES (6, 'XY_ABILITY_TO_EXPORT_ALL', null, -1, 'XY_AB_6' )");
                l_insertRows.put("XY_ABILITIES/XY_ABILITY_TO_CREATE_WIKI",
                            "INSERT INTO XY_ABILITIES VALUES (7, 'XY_ABILITY_TO_CREATE_WIKI', 'XY_ABILITY_TO_CREATE_WIKI_DESC', -1, 'XY_AB_7' )");
                l_insertRows.put("XY_ABILITIES/XY_ABILITY_TO_CREATE_DROPBOX",
                            "INSERT INTO XY_ABILITIES VALUES (8, 'XY_ABILITY_TO_CREATE_DROPBOX', 'XY_ABILITY_TO_CREATE_DROPBOX', -1, 'XY_AB_8' )");
                
		// hashtable for XY_PRINCIPAL_MANAGER_IMPLS
		l_insertRows.put("XY_PRINCIPAL_MANAGER_IMPLS_1",
				"INSERT INTO XY_PRINCIPAL_MANAGER_IMPLS (PRINCIPAL_IMPL_ID, PRINCIPAL_IMPL_CLASS_NAME) VALUES (1, " +
				"'com.bridelin.security.api.BridelinCorePrincipalManager') ");	
		l_insertRows.put("XY_PRINCIPAL_MANAGER_IMPLS_2",
				"INSERT INTO XY_PRINCIPAL_MANAGER_IMPLS (PRINCIPAL_IMPL_ID, PRINCIPAL_IMPL_CLASS_NAME) VALUES (2, " +
				"'com.bridelin.security.DefaultPrincipalManager') ");	

		// hashtable for XY_SESSION_MANAGER_IMPLS
		l_insertRows.put("XY_SESSION_MANAGER_IMPLS_1",
				"INSERT INTO XY_SESSION_MANAGER_IMPLS (SESSION_IMPL_ID, SESSION_IMPL_CLASS_NAME) VALUES (1, " +
				"'com.bridelin.security.api.SessionManagerBase') ");	

		// hashtable for XY_PRINCIPAL_LOOKUPS
		l_insertRows.put("XY_PRINCIPAL_LOOKUPS_1",
				"INSERT INTO XY_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (1, " +
				"'ALL_PRINCIPALS@PUBLIC') ");
		l_insertRows.put("XY_PRINCIPAL_LOOKUP_ALIASES_1",
				"INSERT INTO XY_PRINCIPAL_LOOKUP_ALIASES (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID) VALUES (1, " +
				"'ALL_PRINCIPALS@PUBLIC', 1) ");

		l_insertRows.put("XY_PRINCIPAL_LOOKUPS_2","INSERT INTO XY_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (2, " +
				"'NOBODY@PUBLIC') ");
		l_insertRows.put("XY_PRINCIPAL_LOOKUP_ALIASES_2","INSERT INTO XY_PRINCIPAL_LOOKUP_ALIASES (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID) VALUES (2, " +
				"'NOBODY@PUBLIC', 1) ");

		l_insertRows.put("XY_PRINCIPAL_LOOKUPS_3","INSERT INTO XY_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (3, " +
				"'AUTHENTICATED@PUBLIC') ");
		l_insertRows.put("XY_PRINCIPAL_LOOKUP_ALIASES_3","INSERT INTO XY_PRINCIPAL_LOOKUP_ALIASES (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID) VALUES (3, " +
				"'AUTHENTICATED@PUBLIC', 1) ");

		l_insertRows.put("XY_PRINCIPAL_LOOKUPS_4","INSERT INTO XY_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (4, " +
				"'OWNER@PUBLIC') ");
		l_insertRows.put("XY_PRINCIPAL_LOOKUP_ALIASES_4","INSERT INTO XY_PRINCIPAL_LOOKUP_ALIASES (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID) VALUES (4, " +
				"'OWNER@PUBLIC', 1) ");

		l_insertRows.put("XY_PRINCIPAL_LOOKUPS_5","INSERT INTO XY_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (5, " +
				"'NO_USER@PUBLIC') ");
		l_insertRows.put("XY_PRINCIPAL_LOOKUP_ALIASES_5","INSERT INTO XY_PRINCIPAL_LOOKUP_ALIASES (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID) VALUES (5, " +
				"'NO_USER@PUBLIC', 1) ");

		// hashtable for XY_NAMESPACES
		l_insertRows.put("XY_NAMESPACES_DAVID",
				"INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (" + DAVID + ", '"+DAVNS+"')");
		l_insertRows.put("XY_NAMESPACES_WFSID",
				"INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (" + WFSID + ", '"+WFSNS+"')");
		l_insertRows.put("XY_NAMESPACES_XML_SCHEMAID",
				"INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (" + XML_SCHEMAID + ", '"+XML_SCHEMANS+"')");
		l_insertRows.put("XY_NAMESPACES_XML_SCHEMA_INSTANCEID",
				"INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (" + XML_SCHEMA_INSTANCEID + ", '"+XML_SCHEMA_INSTANCENS+"')");
		l_insertRows.put("XY_NAMESPACES_SOAP_ENCID",
				"INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (" + SOAP_ENCID + ", '"+SOAP_ENCNS+"')");
		l_insertRows.put("XY_NAMESPACES_WFS_ACLID",
				"INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (" + WFS_ACLID + ", '"+WFS_ACLNS+"')");
		l_insertRows.put("XY_NAMESPACES_WEBUI_ID",
				"INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (" + WEBUI_ID + ", '"+WEBUI_NS+"')");
		
		// A single GLOBAL row for XWFN_LOCKS, inserted without a column list.
		l_insertRows.put("XWFN_LOCKS/GLOBAL","INSERT INTO XWFN_LOCKS VALUES ('GLOBAL')");



		// hashtable for XY_SERVER_GROUP_PARAMETERS
		setInsertRowsSql(l_insertRows);
		
		// Queues one default-group row for each parameter index from 0 to PARAMETER_LIST_SIZE - 1.
		// For index i, the name and default value come from ParameterData. A name that appears
		// twice keeps only its last value, because the parameter name is part of the key.
		for (int i = 0; i < Parameters.PARAMETER_LIST_SIZE; i++) {
			addParameter(ParameterData.getParameterName(i), ParameterData.getDefaultValue(i));
		}

		// hashtable for XY_TIMEZONES

		addTimezone("GMT", "1.1");

		// The calls are grouped roughly by UTC offset from west to east. The grouping only helps
		// the reader, because the HashMap does not keep insertion order.
		addTimezone("Pacific/Niue", "1.2.2");
		addTimezone("Pacific/Apia", "1.2.2");
		addTimezone("Pacific/Pago_Pago", "1.2.2");

		addTimezone("Pacific/Tahiti", "1.2.2");
		addTimezone("Pacific/Fakaofo", "1.2.2");

		addTimezone("Pacific/Honolulu", "1.2.2");
		addTimezone("America/Adak", "1.2.2");

		addTimezone("Pacific/Rarotonga", "1.2.2");
		addTimezone("Pacific/Marquesas", "1.2.2");
		addTimezone("Pacific/Gambier", "1.2.2");

		addTimezone("America/Anchorage", "1.2.2");

		addTimezone("Pacific/Pitcairn", "1.2.2");

		addTimezone("America/Vancouver", "1.2.2");

		addTimezone("America/Tijuana", "1.2.2");
		addTimezone("America/Los_Angeles", "1.2.2");

		addTimezone("America/Dawson_Creek", "1.2.2");

		addTimezone("America/Phoenix", "1.2.2");

		addTimezone("America/Edmonton", "1.2.2");

		addTimezone("America/Mazatlan", "1.2.2");

		addTimezone("America/Denver", "1.2.2");

		addTimezone("America/Belize", "1.2.2");

		addTimezone("America/Regina", "1.2.2");

		addTimezone("Pacific/Galapagos", "1.2.2");

		addTimezone("America/Guatemala", "1.2.2");
		addTimezone("America/Tegucigalpa", "1.2.2");
		addTimezone("America/El_Salvador", "1.2.2");
		addTimezone("America/Costa_Rica", "1.2.2");

		addTimezone("America/Winnipeg", "1.2.2");

		addTimezone("Pacific/Easter", "1.2.2");

		addTimezone("America/Mexico_City", "1.2.2");
		addTimezone("America/Chicago", "1.2.2");

		// IDs are stored as written. Nothing here checks them against the JVM's time-zone
		// database, so an alias or retired ID is still inserted.
		addTimezone("America/Porto_Acre", "1.2.2");
		addTimezone("America/Bogota", "1.2.2");
		addTimezone("America/Guayaquil", "1.2.2");
		addTimezone("America/Jamaica", "1.2.2");

		addTimezone("America/Cayman", "1.2.2");

		addTimezone("America/Managua", "1.2.2");
		addTimezone("America/Panama", "1.2.2");
		addTimezone("America/Lima", "1.2.2");

		addTimezone("America/Indianapolis", "1.2.2");
		addTimezone("America/Nassau", "1.2.2");

		addTimezone("America/Montreal", "1.2.2");

		addTimezone("America/Havana", "1.2.2");
		addTimezone("America/Port-au-Prince", "1.2.2");
		addTimezone("America/Grand_Turk", "1.2.2");

		addTimezone("America/New_York", "1.2.2");

		addTimezone("America/Antigua", "1.2.2");
		addTimezone("America/Anguilla", "1.2.2");

		addTimezone("America/Curacao", "1.2.2");
		addTimezone("America/Aruba", "1.2.2");
		addTimezone("America/Barbados", "1.2.2");

		addTimezone("America/La_Paz", "1.2.2");
		addTimezone("America/Manaus", "1.2.2");
		addTimezone("America/Dominica", "1.2.2");
		addTimezone("America/Santo_Domingo", "1.2.2");
		addTimezone("America/Grenada", "1.2.2");
		addTimezone("America/Guadeloupe", "1.2.2");
		addTimezone("America/Guyana", "1.2.2");
		addTimezone("America/St_Kitts", "1.2.2");
		addTimezone("America/St_Lucia", "1.2.2");
		addTimezone("America/Martinique", "1.2.2");
		addTimezone("America/Montserrat", "1.2.2");
		addTimezone("America/Puerto_Rico", "1.2.2");
		addTimezone("America/Port_of_Spain", "1.2.2");
		addTimezone("America/St_Vincent", "1.2.2");
		addTimezone("America/Tortola", "1.2.2");
		addTimezone("America/St_Thomas", "1.2.2");
		addTimezone("America/Caracas", "1.2.2");

		addTimezone("Antarctica/Palmer", "1.2.2");

		addTimezone("Atlantic/Bermuda", "1.2.2");

		addTimezone("America/Cuiaba", "1.2.2");
		addTimezone("America/Halifax", "1.2.2");

		addTimezone("Atlantic/Stanley", "1.2.2");

		addTimezone("America/Thule", "1.2.2");

		addTimezone("America/Asuncion", "1.2.2");
		addTimezone("America/Santiago", "1.2.2");

		addTimezone("America/St_Johns", "1.2.2");

		addTimezone("America/Fortaleza", "1.2.2");
		addTimezone("America/Cayenne", "1.2.2");
		addTimezone("America/Paramaribo", "1.2.2");
		addTimezone("America/Montevideo", "1.2.2");
		addTimezone("America/Buenos_Aires", "1.2.2");

		addTimezone("America/Godthab", "1.2.2");

		addTimezone("America/Miquelon", "1.2.2");

		addTimezone("America/Sao_Paulo", "1.2.2");
		addTimezone("America/Noronha", "1.2.2");

		addTimezone("Atlantic/South_Georgia", "1.2.2");
		addTimezone("Atlantic/Jan_Mayen", "1.2.2");
		addTimezone("Atlantic/Cape_Verde", "1.2.2");
		addTimezone("America/Scoresbysund", "1.2.2");
		addTimezone("Atlantic/Azores", "1.2.2");

		addTimezone("Africa/Ouagadougou", "1.2.2");
		addTimezone("Africa/Abidjan", "1.2.2");
		addTimezone("Africa/Accra", "1.2.2");
		// Zones that share an offset become separate rows. Each ID is its own key, so neighbouring
		// calls never replace one another.
		addTimezone("Africa/Banjul", "1.2.2");
		addTimezone("Africa/Conakry", "1.2.2");
		addTimezone("Africa/Bissau", "1.2.2");

		addTimezone("Atlantic/Reykjavik", "1.2.2");

		addTimezone("Africa/Monrovia", "1.2.2");
		addTimezone("Africa/Casablanca", "1.2.2");
		addTimezone("Africa/Timbuktu", "1.2.2");
		addTimezone("Africa/Nouakchott", "1.2.2");

		addTimezone("Atlantic/St_Helena", "1.2.2");
		addTimezone("Africa/Freetown", "1.2.2");
		addTimezone("Africa/Dakar", "1.2.2");
		addTimezone("Africa/Sao_Tome", "1.2.2");
		addTimezone("Africa/Lome", "1.2.2");

		addTimezone("Atlantic/Faeroe", "1.2.2");

		addTimezone("Atlantic/Canary", "1.2.2");

		addTimezone("Europe/Dublin", "1.2.2");
		addTimezone("Europe/Lisbon", "1.2.2");
		addTimezone("Europe/London", "1.2.2");

		addTimezone("Africa/Luanda", "1.2.2");
		addTimezone("Africa/Porto-Novo", "1.2.2");
		addTimezone("Africa/Bangui", "1.2.2");
		addTimezone("Africa/Kinshasa", "1.2.2");
		addTimezone("Africa/Douala", "1.2.2");
		addTimezone("Africa/Libreville", "1.2.2");
		addTimezone("Africa/Malabo", "1.2.2");

		addTimezone("Africa/Niamey", "1.2.2");
		addTimezone("Africa/Lagos", "1.2.2");
		addTimezone("Africa/Ndjamena", "1.2.2");

		addTimezone("Africa/Tunis", "1.2.2");
		addTimezone("Africa/Algiers", "1.2.2");

		addTimezone("Europe/Andorra", "1.2.2");
		addTimezone("Europe/Tirane", "1.2.2");
		addTimezone("Europe/Vienna", "1.2.2");
		addTimezone("Europe/Brussels", "1.2.2");
		addTimezone("Europe/Zurich", "1.2.2");
		addTimezone("Europe/Prague", "1.2.2");
		addTimezone("Europe/Berlin", "1.2.2");
		addTimezone("Europe/Copenhagen", "1.2.2");
		addTimezone("Europe/Madrid", "1.2.2");
		addTimezone("Europe/Gibraltar", "1.2.2");
		addTimezone("Europe/Budapest", "1.2.2");
		addTimezone("Europe/Rome", "1.2.2");
		addTimezone("Europe/Vaduz", "1.2.2");
		addTimezone("Europe/Luxembourg", "1.2.2");

		addTimezone("Africa/Tripoli", "1.2.2");
		addTimezone("Europe/Monaco", "1.2.2");
		addTimezone("Europe/Malta", "1.2.2");

		addTimezone("Africa/Windhoek", "1.2.2");
		addTimezone("Europe/Amsterdam", "1.2.2");
		addTimezone("Europe/Oslo", "1.2.2");
		addTimezone("Europe/Warsaw", "1.2.2");
		addTimezone("Europe/Stockholm", "1.2.2");
		addTimezone("Europe/Belgrade", "1.2.2");
		addTimezone("Europe/Paris", "1.2.2");

		addTimezone("Africa/Bujumbura", "1.2.2");
		addTimezone("Africa/Gaborone", "1.2.2");
		addTimezone("Africa/Lubumbashi", "1.2.2");
		addTimezone("Africa/Maseru", "1.2.2");
		addTimezone("Africa/Blantyre", "1.2.2");
		addTimezone("Africa/Maputo", "1.2.2");
		addTimezone("Africa/Kigali", "1.2.2");
		addTimezone("Africa/Khartoum", "1.2.2");
		addTimezone("Africa/Mbabane", "1.2.2");
		addTimezone("Africa/Lusaka", "1.2.2");
		addTimezone("Africa/Harare", "1.2.2");

		addTimezone("Africa/Johannesburg", "1.2.2");
		addTimezone("Europe/Sofia", "1.2.2");
		addTimezone("Europe/Minsk", "1.2.2");
		addTimezone("Asia/Nicosia", "1.2.2");
		addTimezone("Europe/Tallinn", "1.2.2");
		addTimezone("Africa/Cairo", "1.2.2");
		addTimezone("Europe/Helsinki", "1.2.2");

		addTimezone("Europe/Athens", "1.2.2");

		addTimezone("Asia/Jerusalem", "1.2.2");

		addTimezone("Asia/Amman", "1.2.2");

		addTimezone("Asia/Beirut", "1.2.2");
		addTimezone("Europe/Vilnius", "1.2.2");
		addTimezone("Europe/Riga", "1.2.2");
		addTimezone("Europe/Chisinau", "1.2.2");
		addTimezone("Europe/Bucharest", "1.2.2");
		addTimezone("Europe/Kaliningrad", "1.2.2");
		addTimezone("Asia/Damascus", "1.2.2");
		addTimezone("Europe/Kiev", "1.2.2");
		addTimezone("Europe/Istanbul", "1.2.2");

		addTimezone("Asia/Bahrain", "1.2.2");
		addTimezone("Africa/Djibouti", "1.2.2");
		addTimezone("Africa/Asmera", "1.2.2");
		addTimezone("Africa/Addis_Ababa", "1.2.2");
		addTimezone("Africa/Nairobi", "1.2.2");
		addTimezone("Indian/Comoro", "1.2.2");

		addTimezone("Asia/Kuwait", "1.2.2");
		addTimezone("Indian/Antananarivo", "1.2.2");
		addTimezone("Asia/Qatar", "1.2.2");

		addTimezone("Africa/Mogadishu", "1.2.2");
		addTimezone("Africa/Dar_es_Salaam", "1.2.2");
		addTimezone("Africa/Kampala", "1.2.2");
		addTimezone("Asia/Aden", "1.2.2");
		addTimezone("Indian/Mayotte", "1.2.2");
		addTimezone("Asia/Riyadh", "1.2.2");
		addTimezone("Asia/Baghdad", "1.2.2");

		addTimezone("Europe/Simferopol", "1.2.2");
		// Removing a call drops that zone's seed row only. Nothing else in this file refers to
		// individual zone IDs.
		addTimezone("Europe/Moscow", "1.2.2");

		addTimezone("Asia/Tehran", "1.2.2");

		addTimezone("Asia/Dubai", "1.2.2");
		addTimezone("Indian/Mauritius", "1.2.2");

		addTimezone("Asia/Muscat", "1.2.2");
		addTimezone("Indian/Reunion", "1.2.2");
		addTimezone("Indian/Mahe", "1.2.2");
		addTimezone("Asia/Yerevan", "1.2.2");
		addTimezone("Asia/Baku", "1.2.2");
		addTimezone("Asia/Aqtau", "1.2.2");

		addTimezone("Europe/Samara", "1.2.2");
		addTimezone("Asia/Kabul", "1.2.2");
		addTimezone("Indian/Kerguelen", "1.2.2");
		addTimezone("Asia/Tbilisi", "1.2.2");
		addTimezone("Indian/Chagos", "1.2.2");
		addTimezone("Indian/Maldives", "1.2.2");
		addTimezone("Asia/Dushanbe", "1.2.2");
		addTimezone("Asia/Ashkhabad", "1.2.2");
		addTimezone("Asia/Tashkent", "1.2.2");
		addTimezone("Asia/Karachi", "1.2.2");
		addTimezone("Asia/Bishkek", "1.2.2");
		addTimezone("Asia/Aqtobe", "1.2.2");
		addTimezone("Asia/Yekaterinburg", "1.2.2");
		addTimezone("Asia/Calcutta", "1.2.2");

		addTimezone("Asia/Katmandu", "1.2.2");
		addTimezone("Antarctica/Mawson", "1.2.2");

		addTimezone("Asia/Thimbu", "1.2.2");
		addTimezone("Asia/Colombo", "1.2.2");
		addTimezone("Asia/Dacca", "1.2.2");
		addTimezone("Asia/Alma-Ata", "1.2.2");
		addTimezone("Asia/Novosibirsk", "1.2.2");
		addTimezone("Indian/Cocos", "1.2.2");
		addTimezone("Asia/Rangoon", "1.2.2");
		addTimezone("Indian/Christmas", "1.2.2");
		addTimezone("Asia/Jakarta", "1.2.2");
		addTimezone("Asia/Phnom_Penh", "1.2.2");
		addTimezone("Asia/Vientiane", "1.2.2");
		addTimezone("Asia/Saigon", "1.2.2");
		addTimezone("Asia/Bangkok", "1.2.2");
		addTimezone("Asia/Krasnoyarsk", "1.2.2");
		addTimezone("Antarctica/Casey", "1.2.2");
		addTimezone("Australia/Perth", "1.2.2");
		addTimezone("Asia/Brunei", "1.2.2");
		addTimezone("Asia/Hong_Kong", "1.2.2");
		addTimezone("Asia/Ujung_Pandang", "1.2.2");
		addTimezone("Asia/Ishigaki", "1.2.2");
		addTimezone("Asia/Macao", "1.2.2");
		addTimezone("Asia/Kuala_Lumpur", "1.2.2");
		addTimezone("Asia/Manila", "1.2.2");
		addTimezone("Asia/Singapore", "1.2.2");
		addTimezone("Asia/Taipei", "1.2.2");
		addTimezone("Asia/Shanghai", "1.2.2");
		addTimezone("Asia/Ulan_Bator", "1.2.2");

		addTimezone("Asia/Irkutsk", "1.2.2");
		addTimezone("Asia/Jayapura", "1.2.2");
		addTimezone("Asia/Pyongyang", "1.2.2");
		addTimezone("Asia/Seoul", "1.2.2");
		addTimezone("Pacific/Palau", "1.2.2");
		addTimezone("Asia/Tokyo", "1.2.2");
		addTimezone("Asia/Yakutsk", "1.2.2");

		addTimezone("Australia/Darwin", "1.2.2");
		addTimezone("Australia/Adelaide", "1.2.2");
		addTimezone("Antarctica/DumontDUrville", "1.2.2");
		addTimezone("Pacific/Guam", "1.2.2");
		addTimezone("Pacific/Saipan", "1.2.2");
		addTimezone("Pacific/Port_Moresby", "1.2.2");

		addTimezone("Australia/Brisbane", "1.2.2");
		addTimezone("Asia/Vladivostok", "1.2.2");
		addTimezone("Australia/Sydney", "1.2.2");
		addTimezone("Australia/Lord_Howe", "1.2.2");
		addTimezone("Pacific/Ponape", "1.2.2");
		addTimezone("Pacific/Efate", "1.2.2");
		addTimezone("Pacific/Guadalcanal", "1.2.2");
		addTimezone("Pacific/Noumea", "1.2.2");
		addTimezone("Asia/Magadan", "1.2.2");
		addTimezone("Pacific/Norfolk", "1.2.2");
		addTimezone("Pacific/Kosrae", "1.2.2");
		addTimezone("Pacific/Tarawa", "1.2.2");
		addTimezone("Pacific/Majuro", "1.2.2");
		addTimezone("Pacific/Nauru", "1.2.2");

		addTimezone("Pacific/Funafuti", "1.2.2");
		addTimezone("Pacific/Wake", "1.2.2");
		addTimezone("Pacific/Wallis", "1.2.2");

		addTimezone("Pacific/Fiji", "1.2.2");
		addTimezone("Antarctica/McMurdo", "1.2.2");
		addTimezone("Asia/Kamchatka", "1.2.2");

		addTimezone("Pacific/Auckland", "1.2.2");
		addTimezone("Pacific/Chatham", "1.2.2");
		addTimezone("Pacific/Enderbury", "1.2.2");
		addTimezone("Pacific/Tongatapu", "1.2.2");

		addTimezone("Asia/Anadyr", "1.2.2");
		// This is the last zone. Each call has queued one entry keyed "XY_TIMEZONES/" plus the ID,
		// and repeating a zone anywhere in the list would still produce a single row.
		addTimezone("Pacific/Kiritimati", "1.2.2");

		// hashtable for Drop Old script

		HashMap<String,String> l_dropOld = getDropOldSql();
		// Each drop-old entry is keyed by a table name and holds a DROP TABLE for a table, one
		// statement per key. The map is filled here and handed back with setDropOldSql at the end
		// of this method.
		l_dropOld.put("V2_IDG_SESSIONS","DROP TABLE V2_IDG_SESSIONS");
		l_dropOld.put("V2_IDG_USERS","DROP TABLE V2_IDG_USERS");
		l_dropOld.put("V2_UPGRADE_RESTART","DROP TABLE V2_UPGRADE_RESTART");
		l_dropOld.put("V2_XY_DOMAINS","DROP TABLE V2_XY_DOMAINS");
		l_dropOld.put("V2_XY_FILE_SYSTEMS","DROP TABLE V2_XY_FILE_SYSTEMS");
		l_dropOld.put("V2_XY_ROOT_DIRECTORIES","DROP TABLE V2_XY_ROOT_DIRECTORIES");
		l_dropOld.put("V302_UPGRADE_RESTART","DROP TABLE V302_UPGRADE_RESTART");
		l_dropOld.put("V311_IDG_USERS","DROP TABLE V311_IDG_USERS");
		l_dropOld.put("V311_UPGRADE_RESTART","DROP TABLE V311_UPGRADE_RESTART");
		l_dropOld.put("V311_XY_FILE_SYSTEMS","DROP TABLE V311_XY_FILE_SYSTEMS");
		l_dropOld.put("V311_XY_NONCES","DROP TABLE V311_XY_NONCES");
		l_dropOld.put("V320_UPGRADE_RESTART","DROP TABLE V320_UPGRADE_RESTART");
		l_dropOld.put("V320_V320_IDG_SESSIONS","DROP TABLE V320_IDG_SESSIONS");
		l_dropOld.put("V330_UPGRADE_RESTART","DROP TABLE V330_UPGRADE_RESTART");
		l_dropOld.put("V330_XY_FILE_SYSTEMS","DROP TABLE V330_XY_FILE_SYSTEMS");
		l_dropOld.put("V403_XY_FILE_SYSTEMS","DROP TABLE V403_XY_FILE_SYSTEMS");
		l_dropOld.put("XY_LDAP_ATTRIBUTES","DROP TABLE XY_LDAP_ATTRIBUTES");
		l_dropOld.put("V400_IDG_ADDRESS_BOOK_ENTRIES","DROP TABLE V400_IDG_ADDRESS_BOOK_ENTRIES");
		l_dropOld.put("V400_IDG_GLOBAL_GROUPS","DROP TABLE V400_IDG_GLOBAL_GROUPS");
		l_dropOld.put("V400_IDG_GROUP_MEMBERS","DROP TABLE V400_IDG_GROUP_MEMBERS");
		l_dropOld.put("V400_IDG_SESSIONS","DROP TABLE V400_IDG_SESSIONS");
		l_dropOld.put("V400_IDG_USERS","DROP TABLE V400_IDG_USERS");
		l_dropOld.put("V400_UPGRADE_RESTART","DROP TABLE V400_UPGRADE_RESTART");
		l_dropOld.put("V400_XY_ACL_CFG","DROP TABLE V400_XY_ACL_CFG");
		l_dropOld.put("V400_XY_DIR_CFG","DROP TABLE V400_XY_DIR_CFG");
		l_dropOld.put("V400_XY_FILE_SYSTEMS","DROP TABLE V400_XY_FILE_SYSTEMS");
		l_dropOld.put("V400_XY_LANGUAGES","DROP TABLE V400_XY_LANGUAGES");
		l_dropOld.put("V400_XY_LDAP_DOMAINS","DROP TABLE V400_XY_LDAP_DOMAINS");
		l_dropOld.put("V400_XY_MANAGER","DROP TABLE V400_XY_MANAGER");
		l_dropOld.put("V400_TWORK_ADDRESS_ALIASES","DROP TABLE V400_TWORK_ADDRESS_ALIASES");
		l_dropOld.put("V400_XY_NONCES","DROP TABLE V400_XY_NONCES");
		l_dropOld.put("V400_XY_NOTIFICATIONS","DROP TABLE V400_XY_NOTIFICATIONS");
		l_dropOld.put("V400_XY_ROOT_DIRECTORIES","DROP TABLE V400_XY_ROOT_DIRECTORIES");
		l_dropOld.put("V400_XY_RUNNING_SERVERS","DROP TABLE V400_XY_RUNNING_SERVERS");
		l_dropOld.put("V400_XY_SEQUENCES","DROP TABLE V400_XY_SEQUENCES");
		l_dropOld.put("V400_RVER_GROUP_PARAMETERS","DROP TABLE V400_RVER_GROUP_PARAMETERS");
		l_dropOld.put("V400_XY_SERVER_GROUPS","DROP TABLE V400_XY_SERVER_GROUPS");
		l_dropOld.put("V400_XY_SMB_SHARES","DROP TABLE V400_XY_SMB_SHARES");
		l_dropOld.put("V400_XY_STORAGE_LOCATIONS","DROP TABLE V400_XY_STORAGE_LOCATIONS");
		l_dropOld.put("V400_XY_TIMEZONES","DROP TABLE V400_XY_TIMEZONES");
		l_dropOld.put("V400_XY_USER_TEMPLATE","DROP TABLE V400_XY_USER_TEMPLATE");
		l_dropOld.put("V400_XY_VIRTUAL_SERVERS","DROP TABLE V400_XY_VIRTUAL_SERVERS");
		l_dropOld.put("V400_BRIDELIN_DUAL","DROP TABLE V400_BRIDELIN_DUAL");
		l_dropOld.put("V400_BRIDELIN_VERSION","DROP TABLE V400_BRIDELIN_VERSION");
		l_dropOld.put("v418_XY_FILE_SYSTEMS","DROP TABLE v418_XY_FILE_SYSTEMS");
		l_dropOld.put("V410_XY_PRIVATE_GROUPS","DROP TABLE V410_XY_PRIVATE_GROUPS");
		l_dropOld.put("V4114_XY_PRIVATE_GROUPS","DROP TABLE V4114_XY_PRIVATE_GROUPS");
		l_dropOld.put("V4214_XY_PRIVATE_GROUPS","DROP TABLE V4214_XY_PRIVATE_GROUPS");
		l_dropOld.put("V410_XY_FILE_INDEXED_PROPS","DROP TABLE V410_XY_FILE_INDEXED_PROPS");
		l_dropOld.put("V410_XY_FILE_SYSTEMS","DROP TABLE V410_XY_FILE_SYSTEMS");
		l_dropOld.put("V410_UPGRADE_RESTART","DROP TABLE V410_UPGRADE_RESTART");
		l_dropOld.put("V410_2_XY_FILE_INDEXED_PROPS","DROP TABLE V410_2_XY_FILE_INDEXED_PROPS");
		l_dropOld.put("V420_XY_FILE_SYSTEMS","DROP TABLE V420_XY_FILE_SYSTEMS");
		l_dropOld.put("V420_RVER_GROUP_PARAMETERS","DROP TABLE V420_RVER_GROUP_PARAMETERS");
		l_dropOld.put("V420_XY_PRIVATE_GROUPS","DROP TABLE V420_XY_PRIVATE_GROUPS");
		l_dropOld.put("V420_XY_LDAP_USER_TEMPLATES","DROP TABLE V420_XY_LDAP_USER_TEMPLATES");
		l_dropOld.put("V420_XY_DIR_CFG","DROP TABLE V420_XY_DIR_CFG");
		l_dropOld.put("V420_XY_USER_TEMPLATE","DROP TABLE V420_XY_USER_TEMPLATE");
		l_dropOld.put("V420_4_3_44_XY_DIR_CFG", "DROP TABLE V420_4_3_44_XY_DIR_CFG");
		l_dropOld.put("V420_4_3_44_XY_USER_TEMPLATE","DROP TABLE V420_4_3_44_XY_USER_TEMPLATE");
		l_dropOld.put("V420_4_3_44_bXY_DIR_CFG","DROP TABLE V420_4_3_44_bXY_DIR_CFG");
		l_dropOld.put("V400_2_IDG_USERS","DROP TABLE V400_2_IDG_USERS");
		l_dropOld.put("V400_2_XY_DIR_CFG","DROP TABLE V400_2_XY_DIR_CFG");
		l_dropOld.put("V400_2_XY_USER_TEMPLATE","DROP TABLE V400_2_XY_USER_TEMPLATE");
		l_dropOld.put("V420_UPGRADE_RESTART","DROP TABLE V420_UPGRADE_RESTART");
		l_dropOld.put("V430_IDG_USERS","DROP TABLE V430_IDG_USERS");
		l_dropOld.put("V500_XY_VIRTUAL_SERVERS","DROP TABLE V500_XY_VIRTUAL_SERVERS");
		l_dropOld.put("V500_6_ER_GROUP_PARAMETERS","DROP TABLE V500_6_ER_GROUP_PARAMETERS");
		l_dropOld.put("V500_IDG_ADDRESS_BOOK_ENTRIES","DROP TABLE V500_IDG_ADDRESS_BOOK_ENTRIES");
		l_dropOld.put("V500_IDG_GLOBAL_GROUPS","DROP TABLE V500_IDG_GLOBAL_GROUPS");
		l_dropOld.put("V500_IDG_GROUP_MEMBERS","DROP TABLE V500_IDG_GROUP_MEMBERS");
		l_dropOld.put("V500_IDG_SESSIONS","DROP TABLE V500_IDG_SESSIONS");
		l_dropOld.put("V500_IDG_USERS","DROP TABLE V500_IDG_USERS");
		l_dropOld.put("V500_XY_ACL_CFG","DROP TABLE V500_XY_ACL_CFG");
		l_dropOld.put("V500_XY_LANGUAGES","DROP TABLE V500_XY_LANGUAGES");
		l_dropOld.put("V500_XY_NOTIFICATIONS","DROP TABLE V500_XY_NOTIFICATIONS");
		l_dropOld.put("V500_XY_PRIVATE_GROUPS","DROP TABLE V500_XY_PRIVATE_GROUPS");
		l_dropOld.put("V500_XY_RETENTION_SCHEDULES","DROP TABLE V500_XY_RETENTION_SCHEDULES");
		l_dropOld.put("V500_XY_ROLE_PRINCIPALS","DROP TABLE V500_XY_ROLE_PRINCIPALS");
		l_dropOld.put("V500_XY_ROOT_DIRECTORIES","DROP TABLE V500_XY_ROOT_DIRECTORIES");
		l_dropOld.put("V500_XY_TEMPLATE_ACES","DROP TABLE V500_XY_TEMPLATE_ACES");
		l_dropOld.put("V500_XY_TIMEZONES","DROP TABLE V500_XY_TIMEZONES");
		l_dropOld.put("V500_XY_DIR_CFG","DROP TABLE V500_XY_DIR_CFG");
		l_dropOld.put("V500_TEMP_LOOKUPS","DROP TABLE V500_TEMP_LOOKUPS");
		l_dropOld.put("V500_XY_FILE_SYSTEMS","DROP TABLE V500_XY_FILE_SYSTEMS");
		l_dropOld.put("V500_XY_ABILITIES","DROP TABLE V500_XY_ABILITIES");
		l_dropOld.put("V500_XY_PROPERTY_NAMESPACES","DROP TABLE V500_XY_PROPERTY_NAMESPACES");
		l_dropOld.put("XY_FILE_PROPERTIES","DROP TABLE XY_FILE_PROPERTIES");
		l_dropOld.put("XY_FILE_INDEXED_PROPS","DROP TABLE XY_FILE_INDEXED_PROPS");
		l_dropOld.put("V500_TWORK_ADDRESS_ALIASES","DROP TABLE V500_TWORK_ADDRESS_ALIASES");
		l_dropOld.put("XY_CLASS_RETENTION_SETS","DROP TABLE XY_CLASS_RETENTION_SETS");
		// The key and the DROP target come from the same truncateTableName call with a prefix, so
		// they always name the same table. The name is whatever that helper returns for the
		// registered table's name and the given prefix.
		l_dropOld.put(InstallerUtil.truncateTableName(XY_SEARCH_PARSER_FCT_ATTRS.getInstance().getName(), "V510_"), "DROP TABLE " + InstallerUtil.truncateTableName(XY_SEARCH_PARSER_FCT_ATTRS.getInstance().getName(), "V510_"));
		l_dropOld.put("XWF_ACE", "DROP TABLE XWF_ACE");
		l_dropOld.put("XWF_HIBMEDIATIONOBJECT", "DROP TABLE XWF_HIBMEDIATIONOBJECT");
		l_dropOld.put("XWF_OPERAND_ACE", "DROP TABLE XWF_OPERAND_ACE");
		l_dropOld.put("XWF_OPERAND_METADATA", "DROP TABLE XWF_OPERAND_METADATA");
		l_dropOld.put("XWF_PERSISTENT", "DROP TABLE XWF_PERSISTENT");
		l_dropOld.put("XWF_POLICYLABELPATHEVENTATTR", "DROP TABLE XWF_POLICYLABELPATHEVENTATTR");
		l_dropOld.put("XWF_POLICY_ACE", "DROP TABLE XWF_POLICY_ACE");
		l_dropOld.put("XWF_POLICY_METADATA", "DROP TABLE XWF_POLICY_METADATA");
		l_dropOld.put("XWF_POLICY_STRING_EVENT_ATTR", "DROP TABLE XWF_POLICY_STRING_EVENT_ATTR");
		l_dropOld.put("XWF_PROCESS_METADATA", "DROP TABLE XWF_PROCESS_METADATA");
		l_dropOld.put("XWF_STATUS_ACE", "DROP TABLE XWF_STATUS_ACE");
		l_dropOld.put("XWF_STATUS_METADATA", "DROP TABLE XWF_STATUS_METADATA");
		l_dropOld.put("XWF_TIMERSTRINGEVENTATTR", "DROP TABLE XWF_TIMERSTRINGEVENTATTR");
		l_dropOld.put("XWF_TIMER_LAB_PATH_EVT_ATTR", "DROP TABLE XWF_TIMER_LAB_PATH_EVT_ATTR");
		l_dropOld.put("V600_XY_PRIVATE_GROUPS", "DROP TABLE V600_XY_PRIVATE_GROUPS");
		
		// The REACTOR_ tables are listed for dropping here and are also registered in
		// registerGlobalTables.
		l_dropOld.put("REACTOR_ACLUPDATED", "DROP TABLE REACTOR_ACLUPDATED");
		l_dropOld.put("REACTOR_OPERANDUPDATED", "DROP TABLE REACTOR_OPERANDUPDATED");
		l_dropOld.put("REACTOR_OPERANDVALUES", "DROP TABLE REACTOR_OPERANDVALUES");
		l_dropOld.put("REACTOR_POLICYEXECUTED", "DROP TABLE REACTOR_POLICYEXECUTED");
		l_dropOld.put("REACTOR_PROCESSSTARTED", "DROP TABLE REACTOR_PROCESSSTARTED");
		l_dropOld.put("REACTOR_PROCESSSTOPPED", "DROP TABLE REACTOR_PROCESSSTOPPED");		
		l_dropOld.put("REACTOR_STATUSADDED", "DROP TABLE REACTOR_STATUSADDED");
		l_dropOld.put("REACTOR_STATUSREMOVED", "DROP TABLE REACTOR_STATUSREMOVED");
		l_dropOld.put("REACTOR_EVENT", "DROP TABLE REACTOR_EVENT");
		
		l_dropOld.put("V430_UPGRADE_RESTART", "DROP TABLE V430_UPGRADE_RESTART");
		l_dropOld.put("V500_UPGRADE_RESTART", "DROP TABLE V500_UPGRADE_RESTART");
		l_dropOld.put("V510_UPGRADE_RESTART", "DROP TABLE V510_UPGRADE_RESTART");
		l_dropOld.put("V600_UPGRADE_RESTART", "DROP TABLE V600_UPGRADE_RESTART");
		l_dropOld.put("V700_XY_PRIVATE_GROUPS", "DROP TABLE V700_XY_PRIVATE_GROUPS");
		l_dropOld.put("V600_XWF_DATA_LOOKUP", "DROP TABLE V600_XWF_DATA_LOOKUP");
		l_dropOld.put("V600_OCFLOW_TEMPLATE_HEADER", "DROP TABLE V600_OCFLOW_TEMPLATE_HEADER");
		l_dropOld.put("V600_2XWF_DATA_LOOKUP", "DROP TABLE V600_2XWF_DATA_LOOKUP");
		l_dropOld.put("V600_2CFLOW_TEMPLATE_HEADER", "DROP TABLE V600_2CFLOW_TEMPLATE_HEADER");
		l_dropOld.put("XWF_DATA_LOOKUP", "DROP TABLE XWF_DATA_LOOKUP");
		l_dropOld.put("XWF_FLOW_LOCKS", "DROP TABLE XWF_FLOW_LOCKS");
		l_dropOld.put("XWF_PARENT_LOOKUP", "DROP TABLE XWF_PARENT_LOOKUP");
		l_dropOld.put("XWF_TIMERS", "DROP TABLE XWF_TIMERS");
		l_dropOld.put("V700_XWFN_EXEC_POINTER", "DROP TABLE V700_XWFN_EXEC_POINTER");
		l_dropOld.put("V710_XWFN_EXEC_POINTER", "DROP TABLE V710_XWFN_EXEC_POINTER");
		l_dropOld.put("V710_BRIDELIN_VERSION", "DROP TABLE V710_BRIDELIN_VERSION");
		l_dropOld.put("V710_XWF_OPERAND", "DROP TABLE V710_XWF_OPERAND");
		
		l_dropOld.put("V710_QRTZ_JOB_DETAILS", "DROP TABLE V710_QRTZ_JOB_DETAILS");
		// The same truncation is applied to XY_DIR_CFG with four prefixes, V510_, V600_, V700_
		// and, below, V710_. This yields up to four drop entries, fewer if two truncated names
		// coincide and share a key.
		l_dropOld.put(InstallerUtil.truncateTableName(XY_DIR_CFG.getInstance().getName(), "V510_"), "DROP TABLE " + InstallerUtil.truncateTableName(XY_DIR_CFG.getInstance().getName(), "V510_"));
		l_dropOld.put(InstallerUtil.truncateTableName(XY_DIR_CFG.getInstance().getName(), "V600_"), "DROP TABLE " + InstallerUtil.truncateTableName(XY_DIR_CFG.getInstance().getName(), "V600_"));
		l_dropOld.put(InstallerUtil.truncateTableName(XY_DIR_CFG.getInstance().getName(), "V700_"), "DROP TABLE " + InstallerUtil.truncateTableName(XY_DIR_CFG.getInstance().getName(), "V700_"));
		
		l_dropOld.put("XYT_LOG_PRINCIPAL_UP", "DROP TABLE XYT_LOG_PRINCIPAL_UP");
		l_dropOld.put(InstallerUtil.truncateTableName(XY_DIR_CFG.getInstance().getName(), "V710_"), "DROP TABLE " + InstallerUtil.truncateTableName(XY_DIR_CFG.getInstance().getName(), "V710_"));
		
		l_dropOld.put("V710_2_BRIDELIN_VERSION", "DROP TABLE V710_2_BRIDELIN_VERSION");

		// Writes the finished drop-old map back, the same read, put and write-back cycle used for
		// the insert rows.
		setDropOldSql(l_dropOld);
	}

	/**
	 * Collects the shared SqlTable instance of each global table from getInstance and hands the
	 * whole array to setTables in one call. A table left out of this array is not in the set this
	 * installer registers.
	 */
	private void registerGlobalTables() {
		SqlTable[] l_tables = {
			BRIDELIN_VERSION.getInstance(),
			IDG_USERS.getInstance(),
			IDG_SESSIONS.getInstance(),
			IDG_ADDRESS_BOOK_ENTRIES.getInstance(),
			IDG_GROUP_MEMBERS.getInstance(),
			IDG_GLOBAL_GROUPS.getInstance(),
			XY_FILE_SYSTEMS.getInstance(),
			XY_INDEX_SLICE.getInstance(),
			XY_ROOT_DIRECTORIES.getInstance(),
			XY_VIRTUAL_SERVERS.getInstance(),
			XY_VSERVER_PARAMETERS.getInstance(),
			XY_NETWORK_ADDRESS_ALIASES.getInstance(),
			XY_SERVER_GROUPS.getInstance(),
			XY_SERVER_GROUP_PARAMETERS.getInstance(),
			XY_TIMEZONES.getInstance(),
			XY_RUNNING_SERVERS.getInstance(),
			XY_LANGUAGES.getInstance(),
			XY_SEQUENCES.getInstance(),
			XY_NAMESPACES.getInstance(),
			XY_PROPERTY_DEFINITIONS.getInstance(),
			XY_NONCES.getInstance(),
			XY_STORAGE_LOCATIONS.getInstance(),
			BRIDELIN_DUAL.getInstance(),
			XY_MANAGER.getInstance(),
			XY_NOTIFICATIONS.getInstance(),
			XY_LDAP_DOMAINS.getInstance(),
			XY_LDAP_SERVERS.getInstance(),
			XY_ACL_CFG.getInstance(),
			XY_DIR_CFG.getInstance(),
			XY_SMB_SHARES.getInstance(),
			XY_USER_TEMPLATE.getInstance(),
			XY_PRIVATE_GROUPS.getInstance(),
			XY_PROPERTIES.getInstance(),
			XY_FILE_PROPERTIES.getInstance(),
			XY_PROPERTY_NAMESPACES.getInstance(),
			XY_INDEXED_PROPERTIES.getInstance(),
			XY_FILE_INDEXED_PROPS.getInstance(),
			XY_DOCUMENT_CLASSES.getInstance(),
			XY_DOC_CLASS_PROPERTIES.getInstance(),
			XY_PROPERTY_VALUE_CHOICES.getInstance(),
			XY_RETENTION_SCHEDULES.getInstance(),
			XY_TEMPLATE_ACES.getInstance(),
			XY_ACL_TEMPLATES.getInstance(),
			XY_LDAP_USER_TEMPLATES.getInstance(),
			XY_PRINCIPAL_LOOKUPS.getInstance(),
			XWF_ACE.getInstance(),
			XWF_AUTHTOKENS.getInstance(),
			XWF_HIBMEDIATIONOBJECT.getInstance(),
			XWF_PERSISTENT.getInstance(),
			XWF_PROCESS.getInstance(),
			XWF_PROCESS_ACE.getInstance(),
			XWF_PROCESS_ATTRIBUTES.getInstance(),
			XWF_PROCESS_METADATA.getInstance(),
			XWF_POLICY.getInstance(),
			XWF_POLICY_ACE.getInstance(),
			XWF_POLICY_ATTRIBUTES.getInstance(),
			XWF_POLICYLABELPATHEVENTATTR.getInstance(),
			XWF_POLICY_METADATA.getInstance(),
			XWF_POLICY_STRING_EVENT_ATTR.getInstance(),
			XWF_OPERAND.getInstance(),
			XWF_OPERAND_ACE.getInstance(),
			XWF_OPERAND_ATTRIBUTES.getInstance(),
			XWF_OPERAND_METADATA.getInstance(),
			QRTZ_JOB_DETAILS.getInstance(),
			QRTZ_TRIGGERS.getInstance(),
			QRTZ_BLOB_TRIGGERS.getInstance(),
			QRTZ_CALENDARS.getInstance(),
			QRTZ_CRON_TRIGGERS.getInstance(),
			QRTZ_FIRED_TRIGGERS.getInstance(),
			QRTZ_JOB_LISTENERS.getInstance(),
			QRTZ_LOCKS.getInstance(),
			QRTZ_PAUSED_TRIGGER_GRPS.getInstance(),
			QRTZ_SCHEDULER_STATE.getInstance(),
			QRTZ_SIMPLE_TRIGGERS.getInstance(),
			QRTZ_TRIGGER_LISTENERS.getInstance(),
			REACTOR_EVENT.getInstance(),
			REACTOR_ACLUPDATED.getInstance(),
			REACTOR_OPERANDUPDATED.getInstance(),
			REACTOR_OPERANDVALUES.getInstance(),
			REACTOR_POLICYEXECUTED.getInstance(),
			REACTOR_PROCESSSTARTED.getInstance(),
			REACTOR_PROCESSSTOPPED.getInstance(),		
			REACTOR_STATUSADDED.getInstance(),
			REACTOR_STATUSREMOVED.getInstance(),
			XWF_REACTOR_EVENT.getInstance(),
			XWF_STATUS.getInstance(),
			XWF_STATUS_ACE.getInstance(),
			XWF_STATUS_ATTRIBUTES.getInstance(),
			XWF_STATUS_METADATA.getInstance(),
			XWF_TIMER_LAB_PATH_EVT_ATTR.getInstance(),
			XWF_TIMER_SPEC.getInstance(),
			XWF_TIMERSTRINGEVENTATTR.getInstance(),
			XWF_CONDITIONAL_CHANGE.getInstance(),
			XWF_PROCESS_CURRENTSTATUS.getInstance(),
			XWF_ACLS.getInstance(),
			XWF_PARENT_LOOKUP.getInstance(),
			XWF_DATA_LOOKUP.getInstance(),
			XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(),
			XWF_DOCFLOW_TEMPLATE_DATA.getInstance(),
			XWF_FLOW_LOCKS.getInstance(),
			XWF_TIMERS.getInstance(),
			XY_EXPIRED_ENTRIES.getInstance(),
			XY_ROLES.getInstance(),
			XY_ABILITIES.getInstance(),
			XY_ROLE_PRINCIPALS.getInstance(),
			XY_ROLE_ABILITIES.getInstance(),
			XY_ABILITY_DEPENDS.getInstance(),
			XY_CACHED_PRINCIPALS.getInstance(),
			XY_ACTION_LOG.getInstance(),
			XY_ACTION_LOG_PARAMS.getInstance(),
			XY_SEARCH_PARSER_FACTORIES.getInstance(),
			XWFN_PROCESS.getInstance(),
			XWFN_TASK.getInstance(),
			XWFN_DEFINITION_XML.getInstance(),
			XWFN_VARIABLE.getInstance(),
			XWFN_MULT_VAL.getInstance(),
			XWFN_TIMER.getInstance(),
			XWFN_EXEC_POINTER.getInstance(),
			XWFN_LOCKS.getInstance(),
			XY_SEARCH_PARSER_FCT_ATTRS.getInstance(),
			XY_PROGRAMS.getInstance(),
			XY_PRINCIPAL_MANAGER_IMPLS.getInstance(),
			XY_USER_MATCH_INFO.getInstance(),
			XY_PRINCIPAL_LOOKUP_ALIASES.getInstance(),
			XY_SESSION_MANAGER_IMPLS.getInstance(),
			XY_WEB_APPLICATION_MODULES.getInstance(),
			XWFN_NODE.getInstance(),
			XWFN_NAME.getInstance(),
			XWFN_DEFINITION.getInstance(),
			XWFN_DEF_NODE.getInstance(),
			XWFN_TRANSITION.getInstance(),
			XWFN_TIMER_DEF.getInstance(),
			XWFN_VARIABLE_DEF.getInstance(),
			XY_CRIT_ERROR.getInstance(),
			XY_LAST_UNORPH_DOC.getInstance(),
			XY_INDEX_REMOVE.getInstance(),
			XY_STORAGE_PARAMETERS.getInstance(),
		};
		
		// One call replaces the registered set with this array, so any table added later must be
		// put in the literal above.
		setTables(l_tables);
	}


// P R O P E R T Y   D E F I N I T I O N   M E T H O D S

	private void insertPredefinedPropertyDefinitions(Connection p_dbconn) throws InstallModelException, NoValueException {
		// Inserts each predefined property definition through insertNewPropertyDefinition, which
		// builds the SQL with AddPropertyDefinitionUpgradeStep and runs it on p_dbconn without
		// committing. The first SQLException stops the remaining inserts and is wrapped.
		// NoValueException passes through to the caller. The datatype argument is the fourth
		// parameter and is passed through as given.
		try {
			
			// Every definition here except "thumbnail" and "thumbnailSmall" uses the shorter
			// overload, which passes Derived.FALSE.
			insertNewPropertyDefinition(WFSID,"BookmarksXML",null,13,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,
					Protected.FALSE, FULL_TEXT_INDEXED.FALSE, null, p_dbconn);
			
			insertNewPropertyDefinition(WFSID,"ReportPropertyName",null,2,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WFSID,"ReportPropertyValue",null,2,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WFSID,"ReportPropertyType",null,2,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			
			// The WEBUI_ID definitions live in a different namespace from the WFSID prefixes that
			// deleteOldPropDef purges, so dropOld never removes them.
			insertNewPropertyDefinition(WEBUI_ID,"FileInfoExpansion",null,2,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WEBUI_ID,"DirectoryInfoExpansion",null,2,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WEBUI_ID,"Sort",null,1,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WEBUI_ID,"SortPropertyName",null,1,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WEBUI_ID,"SortPropertyNamespace",null,1,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WEBUI_ID,"SortOrder",null,1,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WEBUI_ID,"SortOnOtherProperty",null,1,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WEBUI_ID,"NavigationExpansion",null,2,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			
			insertNewPropertyDefinition(WEBUI_ID,"SavedSearches",null,2,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WEBUI_ID,"LastSearch",null,1,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			
			insertNewPropertyDefinition(WEBUI_ID,"RecordsEmailServer",null,1,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WEBUI_ID,"RecordsEmailPassword",null,1,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WEBUI_ID,"RecordsEmailFolder",null,1,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WEBUI_ID,"RecordsEmailDelete",null,1,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			
			insertNewPropertyDefinition(WEBUI_ID,"UserSelectedColumns",null,1,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			
			// Tags is the only definition with a validator class and with FULL_TEXT_INDEXED.TRUE.
			// Every other definition passes null for the validator.
			insertNewPropertyDefinition(WFSID,"anonymous-comment-flag",null,7,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			//insert a multivalued property
			insertNewPropertyDefinition(WFSID,"Tags",null,10,CaseSensitive.FALSE,Versioned.FALSE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.TRUE,"com.bridelin.fileSystem.TagsValidator",p_dbconn);
			
			// XY_LIVE_DEAD_DESCRIPTION and the two definitions after it are Readable.FALSE and
			// Writeable.FALSE.
			insertNewPropertyDefinition(WFSID, "XY_LIVE_DEAD_DESCRIPTION", null, 9, CaseSensitive.TRUE, Versioned.TRUE, Readable.FALSE, Writeable.FALSE, Protected.FALSE, FULL_TEXT_INDEXED.FALSE, null, p_dbconn);
			// E-mail autocomplete
			insertNewPropertyDefinition(WEBUI_ID,"XY_USER_EMAIL_AUTO_COMPLETE",null,10,CaseSensitive.TRUE,Versioned.TRUE,Readable.FALSE,Writeable.FALSE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			
			// Subwiki ordering property
			insertNewPropertyDefinition(WFSID,"XY_SUBWIKI_ORDER",null,10,CaseSensitive.FALSE,Versioned.TRUE,Readable.FALSE,Writeable.FALSE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);			
			
			// The XY_TRASH_ definitions are all Protected.TRUE and Writeable.FALSE. The first five
			// are versioned and the last three are not.
			insertNewPropertyDefinition(WFSID,"XY_TRASH_DATE",null,5,CaseSensitive.TRUE,Versioned.TRUE,Readable.TRUE,Writeable.FALSE,Protected.TRUE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WFSID,"XY_TRASH_ORIGINAL_OWNER",null,1,CaseSensitive.TRUE,Versioned.TRUE,Readable.TRUE,Writeable.FALSE,Protected.TRUE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WFSID,"XY_TRASH_DELETED_BY",null,1,CaseSensitive.TRUE,Versioned.TRUE,Readable.TRUE,Writeable.FALSE,Protected.TRUE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WFSID,"XY_TRASH_ORGINAL_PERMISSIONS",null,10,CaseSensitive.FALSE,Versioned.TRUE,Readable.TRUE,Writeable.FALSE,Protected.TRUE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WFSID,"XY_TRASH_ORGINAL_PERMISSION_USERS",null,2,CaseSensitive.TRUE,Versioned.TRUE,Readable.TRUE,Writeable.FALSE,Protected.TRUE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WFSID,"XY_TRASH_ENTRY_ID",null,1,CaseSensitive.TRUE,Versioned.FALSE,Readable.TRUE,Writeable.FALSE,Protected.TRUE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WFSID,"XY_TRASH_OLDEST_VER_DATE",null,5,CaseSensitive.TRUE,Versioned.FALSE,Readable.TRUE,Writeable.FALSE,Protected.TRUE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WFSID,"XY_TRASH_OVERWRITTEN_FILES_DIRNAME",null,1,CaseSensitive.TRUE,Versioned.FALSE,Readable.TRUE,Writeable.FALSE,Protected.TRUE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			// XY_AcctInitialized is the only definition whose description is its own name.
			insertNewPropertyDefinition(WFSID, "XY_AcctInitialized", "XY_AcctInitialized",
					2, CaseSensitive.TRUE, Versioned.FALSE, Readable.TRUE, Writeable.FALSE, Protected.TRUE, FULL_TEXT_INDEXED.FALSE, null, p_dbconn);
			
			insertNewPropertyDefinition(WFSID,"default-access-logging",null,7,CaseSensitive.FALSE,Versioned.TRUE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			
			insertNewPropertyDefinition(WFSID,"default-access-logging-writeable",null,7,CaseSensitive.FALSE,Versioned.TRUE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			insertNewPropertyDefinition(WFSID,"default-versioning",null,7,CaseSensitive.FALSE,Versioned.TRUE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			
			insertNewPropertyDefinition(WFSID,"default-versioning-writeable",null,7,CaseSensitive.FALSE,Versioned.TRUE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			
			insertNewPropertyDefinition(WFSID,"comments_sharedorprivate",null,9,CaseSensitive.FALSE,Versioned.TRUE,Readable.TRUE,Writeable.TRUE,Protected.FALSE,FULL_TEXT_INDEXED.FALSE,null,p_dbconn);
			
			// "thumbnail" and "thumbnailSmall" are the only definitions that use the overload
			// taking a Derived flag, and both pass Derived.TRUE.
			insertNewPropertyDefinition(WFSID, "thumbnail", "Thumbnail storage property", 14, CaseSensitive.TRUE, Versioned.TRUE, Readable.FALSE, Writeable.FALSE,
					Protected.TRUE, FULL_TEXT_INDEXED.FALSE, Derived.TRUE, null, p_dbconn);
			
			insertNewPropertyDefinition(WFSID, "thumbnailSmall", "Small thumbnail storage property", 14, CaseSensitive.TRUE, Versioned.TRUE, Readable.FALSE,
					Writeable.FALSE, Protected.TRUE, FULL_TEXT_INDEXED.FALSE, Derived.TRUE, null, p_dbconn);
			
			// The flag pattern matches the user definitions above (readable, writeable,
			// unprotected), but this one also carries a description.
			insertNewPropertyDefinition(WFSID, "BookmarkedEntryIDs", "Entry IDs pointed to by bookmarks", 10, CaseSensitive.FALSE, Versioned.FALSE, Readable.TRUE, Writeable.TRUE,
					Protected.FALSE, FULL_TEXT_INDEXED.FALSE, null, p_dbconn);
			
	        // The two workflow task definitions are readable and writeable yet Protected.TRUE.
	        insertNewPropertyDefinition(WFSID,"XY_WF_TASKS_PROXY_USER_PRINCIPAL_ID", "Principal ID of workflow tasks proxy user", 1,CaseSensitive.TRUE, Versioned.FALSE, Readable.TRUE, Writeable.TRUE, Protected.TRUE,FULL_TEXT_INDEXED.FALSE, null, p_dbconn);
	        insertNewPropertyDefinition(WFSID,"XY_WF_TASKS_SEND_DELEGATION_NOTIFICATION", "Workflow tasks forwarding notification flag", 7,CaseSensitive.FALSE, Versioned.FALSE, Readable.TRUE, Writeable.TRUE, Protected.TRUE,FULL_TEXT_INDEXED.FALSE, null, p_dbconn);
	        
		} catch (SQLException l_sqe) {
			// The error text is printed before wrapping, so it is visible even if a caller handles
			// the InstallModelException quietly.
			InstallerUtil.println(l_sqe.toString());
			throw new InstallModelException("CoreGlobalSchemaInstaller:1229", "CANNOT_INSERT_PROPERTY_DEFINITIONS", l_sqe);  
		}
	}

	
	/**
	* Inserts predefined parser factories and updates the matching sequence
	* value. Does not commit; the caller owns the transaction.
	*/
	private void insertPredefinedParserFactories(Connection p_dbconn) throws InstallModelException {
		
		// The four JDBC handles are fields of the method scope so the finally block can close
		// whichever of them the success path has not already closed and set to null.
		PreparedStatement l_stmt_sequence = null;
		PreparedStatement l_stmt2 = null;
		PreparedStatement l_stmt = null;
		ResultSet l_rset2 = null;
		
		try {
	
			// first get the sequence bit
			String l_sequence = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = " + getDatabaseInfo().getVarcharStmtParam(XY_SEQUENCES.SEQUENCE_NAME);
			l_stmt2 = p_dbconn.prepareStatement(l_sequence);
			l_stmt2.setString(1, "xy_search_parser_factories");
			l_rset2 = l_stmt2.executeQuery();
			
			// get the next value
			l_rset2.next();
			int l_parser_factory_id = l_rset2.getInt(1);
			l_rset2.close();
			l_stmt2.close();
			// Setting the handles to null after closing stops the finally block from closing them
			// a second time.
			l_rset2 = null;
			l_stmt2 = null;
	
			// ready for the dabase calls
			String l_sql_insert = "INSERT INTO XY_SEARCH_PARSER_FACTORIES " +
									" (PARSER_FACTORY_ID," +
									" PARSER_FACTORY_NAME," +
									" PARSER_FACTORY_CLASS," +
									" FILE_EXTENSIONS," +
									" MIME_TYPES) values" +
									" (?," +
									"?, " +
									"?, " +
									"?, " +
									"?) ";
			// One prepared statement is reused for all seven rows. Each block sets all five
			// parameters before execute, so no value carries over from the previous row.
			l_stmt = p_dbconn.prepareStatement(l_sql_insert);
	
			// HTML
			l_stmt.setInt(1, l_parser_factory_id);
			l_stmt.setString(2, "HTML Parser Factory");
			l_stmt.setString(3, "com.bridelin.storageServer.search.content.parsers.HTMLContentParserFactory");
			// FILE_EXTENSIONS and MIME_TYPES are stored as single comma-separated strings, with no
			// spaces between the entries.
			l_stmt.setString(4, "htm,html");
			l_stmt.setString(5, "text/html");
			l_stmt.execute();
			l_parser_factory_id++;
			
			// TXT
			l_stmt.setInt(1, l_parser_factory_id);
			l_stmt.setString(2, "Text Parser Factory");
			l_stmt.setString(3, "com.bridelin.storageServer.search.content.parsers.TextContentParserFactory");
			l_stmt.setString(4, "txt,text,asc");
			l_stmt.setString(5, "text/plain");
			l_stmt.execute();
			l_parser_factory_id++;
			
			// PDF
			l_stmt.setInt(1, l_parser_factory_id);
			l_stmt.setString(2, "PDF Parser Factory");
			l_stmt.setString(3, "com.bridelin.storageServer.search.content.parsers.PDFContentParserFactory");
			l_stmt.setString(4, "pdf");
			l_stmt.setString(5, "application/pdf");
			l_stmt.execute();
			l_parser_factory_id++;
			
			// WORD
			l_stmt.setInt(1, l_parser_factory_id);
			l_stmt.setString(2, "Word Parser Factory");
			l_stmt.setString(3, "com.bridelin.storageServer.search.content.parsers.WordContentParserFactory");
			l_stmt.setString(4, "doc,dot,docx,dotx");
			l_stmt.setString(5, "application/msword," +
						"application/vnd.openxmlformats-officedocument.wordprocessingml.document," +
						"application/vnd.openxmlformats-officedocument.wordprocessingml.template");
			l_stmt.execute();
			l_parser_factory_id++;
			
			// RTF
			l_stmt.setInt(1, l_parser_factory_id);
			l_stmt.setString(2, "RTF Parser Factory");
			l_stmt.setString(3, "com.bridelin.storageServer.search.content.parsers.RtfContentParserFactory");
			l_stmt.setString(4, "rtf,rtx");
			l_stmt.setString(5, "application/x-rtf,application/rtf,text/richtext");
			l_stmt.execute();
			l_parser_factory_id++;
			
			// EXCEL
			l_stmt.setInt(1, l_parser_factory_id);
			l_stmt.setString(2, "Excel Parser Factory");
			l_stmt.setString(3, "com.bridelin.storageServer.search.content.parsers.XlsContentParserFactory");
			l_stmt.setString(4, "xls,xlt,xlsx,xltx");
			l_stmt.setString(5, "application/excel,application/vnd.ms-excel,application/x-excel,application/x-msexcel," +
									"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet," +
									"application/vnd.openxmlformats-officedocument.spreadsheetml.template");
			l_stmt.execute();
			l_parser_factory_id++;
			
			// BINARY DUMMY PARSER
			l_stmt.setInt(1, l_parser_factory_id);
			l_stmt.setString(2, "Binary Parser Factory");
			l_stmt.setString(3, "com.bridelin.storageServer.search.content.parsers.BinaryContentParserFactory");
			// The binary factory's list holds presentation, diagram and publishing formats, none
			// of which appears in another factory's row.
			l_stmt.setString(4, "ppt,pps,pot,pptx,potx,ppsx,vsd,pub");
			l_stmt.setString(5, "application/vnd.ms-powerpoint," +
									"application/vnd.openxmlformats-officedocument.presentationml.presentation," +
									"application/vnd.openxmlformats-officedocument.presentationml.template," +
									"application/vnd.openxmlformats-officedocument.presentationml.slideshow," +
									"application/x-visio," +
									"application/x-mspublisher");
			l_stmt.execute();
			// After the seventh insert the counter holds the start value plus 7, which is the
			// value written back to the sequence.
			l_parser_factory_id++;
			
			// now update the sequence record
			l_stmt.close();
			l_stmt = null;
			
			// Continuing the example, starting from 1000 writes NEXT_VALUE 1007, so the next
			// factory created from this sequence does not reuse 1000 to 1006. Like the inserts,
			// this update is not committed here.
			String l_sql_update_sequence = "UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = " + getDatabaseInfo().getVarcharStmtParam(XY_SEQUENCES.SEQUENCE_NAME);
			l_stmt_sequence = p_dbconn.prepareStatement(l_sql_update_sequence);
			l_stmt_sequence.setInt(1, l_parser_factory_id);
			l_stmt_sequence.setString(2, "xy_search_parser_factories");
			l_stmt_sequence.execute();
			l_stmt_sequence.close();
			l_stmt_sequence = null;
	
		} catch (SQLException l_sqe) {
			InstallerUtil.println(l_sqe.toString());
			// This message key is shared by failures of the read, the inserts and the update
			// alike, so the wrapped SQLException is what tells them apart.
			throw new InstallModelException("GlobalSchemaInstaller:638", "CANNOT_INSERT_PARSER_FACTORIES", l_sqe);
		} finally {
			// On success every handle is already null and nothing is closed here. After a failure,
			// only the handles still open are closed, and their close errors are swallowed so they
			// do not hide the original exception.
			if (l_rset2 != null) {
				try {
					l_rset2.close();
				} catch(SQLException l_sqe) {}
			}
			
			if (l_stmt2 != null) {
				try {
					l_stmt2.close();
				} catch(SQLException l_sqe) {}
			}
		
			if (l_stmt != null) {
				try {
					l_stmt.close();
				} catch(SQLException l_sqe) {}
			}
			
			if (l_stmt_sequence != null) {
				try {
					l_stmt_sequence.close();
				} catch(SQLException l_sqe) {}
			}
		}	
	}

	/**
	 * Inserts three rows into XY_PROGRAMS through one reused statement, each stamped with the
	 * current GMT time. Like the other setup helpers it does not commit, and any SQLException is
	 * printed and wrapped as CANNOT_INSERT_PROGRAMS.
	 */
	private void insertPredefinedPrograms(Connection p_dbconn) throws InstallModelException {
		
		PreparedStatement l_stmt = null;
				
		try {
			
			String l_sql_insert = "INSERT INTO XY_PROGRAMS " +
									" (PROGRAM_NAME," +
									" LAST_RUN_DATE) values" +
									" (?," +
									" ?) ";
			l_stmt = p_dbconn.prepareStatement(l_sql_insert);
			
			
			l_stmt.setString(1, "XY_RESEED_USER_MATCH_INFO_DATA");
			// getGMT is called once per row, so the three LAST_RUN_DATE values are taken
			// separately and need not be identical.
			l_stmt.setTimestamp(2, ServletUtil.getGMT());
			l_stmt.execute();
			
			l_stmt.setString(1, "XY_LUCENE_DRIVER");
			l_stmt.setTimestamp(2, ServletUtil.getGMT());
			l_stmt.execute();
			
			l_stmt.setString(1, "XY_NEW_PROGRAM_INSERT");
			l_stmt.setTimestamp(2, ServletUtil.getGMT());
			l_stmt.execute();
					
			l_stmt.close();
			l_stmt = null;
			
		} catch (SQLException l_sqe) {
			InstallerUtil.println(l_sqe.toString());
			throw new InstallModelException("GlobalSchemaInstaller:1376", "CANNOT_INSERT_PROGRAMS", l_sqe);
		} finally {			
		
			// On success the statement has already been closed and set to null, so this closes it
			// only after a failure.
			if (l_stmt != null) {
				try {
					l_stmt.close();
				} catch(SQLException l_sqe) {}
			}			
		}	
	}

// C L E A N   U P

	private void deleteOldPropertyDefintions(int p_namespace, String p_prefix, Connection p_context) {
		// Deletes every definition in the namespace whose name starts with p_prefix, then commits
		// at once, so each prefix is its own transaction. Any SQLException is swallowed, so a
		// failing prefix is skipped and the following ones still run.
		try {
			// ESCAPE '\' declares the backslash as the LIKE escape character, which is the form
			// escapeStandardLikeString produces. Without it, '%' and '_' in a prefix would act as
			// wildcards.
			String l_sql = "DELETE FROM XY_PROPERTY_DEFINITIONS WHERE NAMESPACE_ID = ? AND PROPERTY_NAME LIKE ? ESCAPE '\\' ";
			PreparedStatement l_stmt = p_context.prepareStatement(l_sql);
			l_stmt.setInt(1,p_namespace);
			// Example: the prefix "xy_search_" becomes "xy\_search\_%", which matches only names
			// that literally begin with xy_search_. The value is bound through setUTF8String on
			// the database info rather than setString.
			getDatabaseInfo().setUTF8String(l_stmt, 2, escapeStandardLikeString(p_prefix) + "%");
			l_stmt.execute();
			l_stmt.close();
			// Committing per prefix means an earlier deletion stays even if a later prefix fails.
			p_context.commit();
		} catch (SQLException l_sqe) {}
	}
	/**
	 * Queues one default-group parameter row under the key "XY_SERVER_GROUP_PARAMETERS/" plus the
	 * name, using the same read, put and write-back cycle as addTimezone. For example, ("A", "1")
	 * yields ('default', 'A', '1'). The name and value are spliced between quotes.
	 */
	private void addParameter(String p_paramName, String p_value) {
		HashMap<String,String> l_insertRows = getInsertRowsSql();
		l_insertRows.put("XY_SERVER_GROUP_PARAMETERS/" + p_paramName, "INSERT INTO XY_SERVER_GROUP_PARAMETERS " +
		"(GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) VALUES ('default', '" +
		p_paramName + "', '" + p_value + "')");
		setInsertRowsSql(l_insertRows);
	}
	
	/**
	 * This overload is the usual path: it passes Derived.FALSE and otherwise forwards every
	 * argument unchanged.
	 */
	private void insertNewPropertyDefinition(int p_namespaceID, String p_propertyName, String p_description, int p_datatype,
			CaseSensitive p_caseSensitive, Versioned p_isVersioned, Readable p_isReadable, Writeable p_isWriteable, Protected p_isProtected, FULL_TEXT_INDEXED p_daslContains, String p_validatorClass, Connection p_dbcon) throws NoValueException, InstallModelException, SQLException {
		insertNewPropertyDefinition(p_namespaceID, p_propertyName, p_description, p_datatype, p_caseSensitive, p_isVersioned, p_isReadable, p_isWriteable, p_isProtected, p_daslContains,
				Derived.FALSE,
				p_validatorClass, p_dbcon);
	}
	
	/**
	 * The SQL text is produced by AddPropertyDefinitionUpgradeStep, which also receives the
	 * connection and database info. Both the SQL and any IDs it assigns come from there. This
	 * method only prepares, executes and closes the statement, and leaves the commit to the
	 * caller.
	 */
	private void insertNewPropertyDefinition(int p_namespaceID, String p_propertyName, String p_description, int p_datatype,
			CaseSensitive p_caseSensitive, Versioned p_isVersioned, Readable p_isReadable, Writeable p_isWriteable, Protected p_isProtected, FULL_TEXT_INDEXED p_daslContains, Derived p_derived, String p_validatorClass, Connection p_dbcon) throws NoValueException, InstallModelException, SQLException {
		
		
		String l_sql = AddPropertyDefinitionUpgradeStep.getAddPropertyDefinitionSQL(p_dbcon, getDatabaseInfo(), p_propertyName, p_namespaceID, p_datatype, p_description, p_validatorClass, p_isVersioned, p_caseSensitive, p_isReadable, p_isWriteable, p_isProtected,
				p_daslContains, p_derived);
		
		// The statement is closed only after a successful execute. If execute throws, the
		// SQLException goes to the caller.
		PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql);
		
		l_stmt.execute();
		l_stmt.close();
	}

	/**
	 * Backslash-escapes the LIKE wildcards '%' and '_' and the escape character itself, copying
	 * every other character. Example: "a_b%c\d" becomes "a\_b\%c\\d". A null input throws at
	 * toCharArray.
	 */
	private static String escapeStandardLikeString(String p_string) {
		char[] l_chars = p_string.toCharArray();
		StringBuffer l_return = new StringBuffer();
		for (int i = 0; i < l_chars.length; i++) {
			if (l_chars[i] == '%') {
				l_return.append("\\%");
			}  
			else if (l_chars[i] == '_') {
				l_return.append("\\_");
			}
			else if (l_chars[i] == '\\') {
				l_return.append("\\\\");
			}
			else {
				l_return.append(l_chars[i]);
			}
		}
		return l_return.toString();
	}
	/**
	 * Shortcut for a Java built-in zone. It passes a null offset and no DST, which the
	 * five-argument form ignores for built-in zones anyway.
	 */
	private void addTimezone(String p_timezone, String p_javaVersion) {
		addTimezone(p_timezone, true, null, false, p_javaVersion);
	}
	/**
	 * Each call purges every WFSID definition whose name starts with the given text. Because LIKE
	 * is used, a short prefix also covers longer names. All prefixes are in WFSID, so the WEBUI_ID
	 * definitions inserted by setup are never touched.
	 */
	private void deleteOldPropDef(Connection p_context) {
		deleteOldPropertyDefintions(WFSID,"sharefroms",p_context);
		deleteOldPropertyDefintions(WFSID,"report_property_name",p_context);
		deleteOldPropertyDefintions(WFSID,"report_property_type",p_context);
		deleteOldPropertyDefintions(WFSID,"report_property_value",p_context);
		deleteOldPropertyDefintions(WFSID,"fileInfoExpansion",p_context);
		deleteOldPropertyDefintions(WFSID,"directoryInfoExpansion",p_context);
		deleteOldPropertyDefintions(WFSID,"sortpropertyname",p_context);
		deleteOldPropertyDefintions(WFSID,"sortpropertynamespace",p_context);
		// Example: "sort" also matches sortorder, sortpropertyname and the other sort names, if
		// the database compares case as written. In that case the calls for those names find
		// nothing left to delete and still commit without error.
		deleteOldPropertyDefintions(WFSID,"sort",p_context);
		deleteOldPropertyDefintions(WFSID,"sortorder",p_context);
		deleteOldPropertyDefintions(WFSID,"sortonotherprop",p_context);
		deleteOldPropertyDefintions(WFSID,"NavigationExpansion",p_context);
		// Here the underscores are escaped, so "xy_search_" removes only names with that exact
		// literal start.
		deleteOldPropertyDefintions(WFSID,"xy_search_",p_context);
		deleteOldPropertyDefintions(WFSID,"lastsearch",p_context);
		deleteOldPropertyDefintions(WFSID,"recordsEmailServer",p_context);
		deleteOldPropertyDefintions(WFSID,"recordsEmailPassword",p_context);
		deleteOldPropertyDefintions(WFSID,"recordsEmailFolder",p_context);
		deleteOldPropertyDefintions(WFSID,"recordEmailDelete",p_context);
		deleteOldPropertyDefintions(WFSID,"userSelectedColumns",p_context);
	}

	/**
	 * Inserts the virtual server with the fixed ID 1, then replaces the lock token parameter.
	 * Neither step commits, and any SQLException is wrapped.
	 */
	private void insertVirtualServer(String p_virtualServer, Connection p_dbcon) throws InstallModelException {
		PreparedStatement l_stmt = null;
		try {
			try {
				// The ID is fixed at 1, so a second call on the same database would try to insert
				// ID 1 again.
				String l_sql = "INSERT INTO XY_VIRTUAL_SERVERS (NAME, ID) VALUES (?, 1)";
				InstallerUtil.logln("Executing: " + l_sql);
				l_stmt = p_dbcon.prepareStatement(l_sql);
				l_stmt.setString(1, p_virtualServer);
				l_stmt.execute();
				l_stmt.close();
				l_stmt = null;
				
				// The lock token in the default group is replaced only while it still holds the
				// placeholder 'ChangeThisValue', so a token already set is never overwritten. If
				// the parameter row is absent, nothing changes.
				l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ? WHERE PARAMETER_NAME = 'Bridelin.Internal.LockToken' " +
						"AND GROUP_NAME = 'default' AND PARAMETER_VALUE = 'ChangeThisValue' ";
				InstallerUtil.logln("Executing: " + l_sql);
				l_stmt = p_dbcon.prepareStatement(l_sql);
				// Example: a virtual server named "MyServer" gives the token "myserver-LockToken".
				// toLowerCase uses the JVM default locale.
				l_stmt.setString(1, p_virtualServer.toLowerCase() + "-LockToken");
				l_stmt.execute();
				l_stmt.close();
				l_stmt = null;		
			} finally {
				// The statement is still non-null here only when a step threw before it was
				// closed. A close failure at this point is also caught below and wrapped.
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch (SQLException l_sqe) {
			throw new InstallModelException("CoreGlobalSchemaInstaller:315", l_sqe);
		}
	}
}
