/*
 * Defines the ordered list of 7.0 global schema upgrade steps, together with the step methods and
 * SQL helpers those steps run against the global schema. getUpgradeSteps mixes declarative steps
 * (add parameter, add column, create, rename or drop a table or index) with UpgradeStep entries
 * whose first string names one of the public step methods below. Several tables are moved aside
 * under a prefix, recreated, reindexed and refilled with INSERT ... SELECT from the renamed copy,
 * so each copy method depends on the rename and create entries listed before it. The step methods
 * use the inherited prepared statements, connections and restart-table calls, and the saved-search
 * conversion shares one lazily loaded map of records management roots. Subclasses can override the
 * SQL helpers, the LIKE escape settings and hooks such as updateSequenceGenerator and
 * needTurnOffIdentities.
 */
package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.engine.InstallModelImpl;
import com.bridelin.installer.upgrade.upgradeSteps.AddAbilityUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.AddColumnUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.AddParameterUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.AddPropertyDefinitionUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.AddPropertyDefinitionUpgradeStepPre7_2_24;
import com.bridelin.installer.upgrade.upgradeSteps.AddSequenceUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.DropIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.NullUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RemoveParameterUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RenameIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RenameParameterUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.RenameTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XY_ACTION_LOG;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_PRINCIPAL_LOOKUPS;
import com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.tables.XWF_ACLS;
import com.bridelin.workflow.tables.XWF_DATA_LOOKUP;
import com.bridelin.workflow.tables.XWF_DOCFLOW_TEMPLATE_DATA;
import com.bridelin.workflow.tables.XWF_DOCFLOW_TEMPLATE_HEADER;
import com.bridelin.workflow.tables.XWF_FLOW_LOCKS;
import com.bridelin.workflow.tables.XWF_OPERAND;
import com.bridelin.workflow.tables.XWF_PARENT_LOOKUP;
import com.bridelin.workflow.tables.XWF_TIMERS;
import com.bridelin.workflow.upgrade.MigrateWorkflowTemplates;
import com.bridelin.workflow.upgrade.WorkflowStopper;
import com.bridelin.workflow.upgrade.migrate60to70.GlobalUpgradeData;
import com.bridelin.workflow.upgrade.migrate60to70.WorkflowInstanceMigrator60to70;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** 
 * Upgrade steps for the global schema in the 7.0 format.
 */

abstract public class CoreGlobalSchema70Upgrader extends CoreGlobalSchemaUpgrader
{

	//marker prefixed to principal ids that still need case insensitive processing
	protected static final String PROCESS_INSENSITIVE = "_PROCESS_INSENSITIVE_";
	/**
	 * Length of the marker, which is 21 characters. stepCaseInsensitiveDN strips this many leading
	 * characters to get back the unmarked principal id, so "_PROCESS_INSENSITIVE_cn=Ann" becomes
	 * "cn=Ann". If the marker text changes, this length follows it automatically because it is
	 * computed from the constant.
	 */
	protected static final int PROCESS_INSENSITIVE_LEN = PROCESS_INSENSITIVE.length();
	/**
	 * Batch size handed to the inherited batchUpdate for each LDAP domain when
	 * stepMarkCaseInsensitivePrincipals prefixes principal ids with the marker.
	 */
	protected static final int INSENSITVE_BATCH_COUNT = 10000;
	/**
	 * Number of marked rows stepCaseInsensitiveDN handles per query pass; a pass that handles
	 * fewer rows than this ends its loop. The saved-search steps also use it as the divisor in
	 * their in-loop commit test.
	 */
	protected static final int SEARCH_BATCH_COUNT = 10000;
	/**
	 * Width of each GROUP_PRINCIPAL_ID window in batchPrivateGroupInsert. Each window is one
	 * insert statement and one restart record, so a smaller value gives more, shorter restartable
	 * units.
	 */
	protected static final int PRIVATE_GROUP_BATCH_COUNT = 10000;
	
	/**
	 * Step id string kept for the log principal update; the G7.0.4_4 entry registered in
	 * getUpgradeSteps names stepNOP, so no work is bound to it here.
	 */
	protected static final String STEP_UPDATE_LOG_PRINCIPALS		= "G7.0.4_4";
	//log processing principals are fetched 100 at a time
	protected static final String LOG_PRINCIPAL_LIMIT = "100";

	/**
	 * Role name, with its description key on the next line. seedAuthenticatedUsersRoles stores
	 * both in XY_ROLES, and the principal and ability inserts find the role again only through
	 * this name, so the three places must keep using the same constant.
	 */
	protected static final String XY_ROLE_AUTHENTICATED_USERS_ROLE = "XY_ROLE_AUTHENTICATED_USERS_ROLE";
	protected static final String XY_ROLE_AUTHENTICATED_USERS_ROLE_DESC = "XY_ROLE_AUTHENTICATED_USERS_ROLE_DESC";
	
	//virtual server name to records management root directory, loaded once
	private HashMap m_rmRootHashMap = null;
	
	//system namespace ids and names
	private static final int DAVID = 0;
	/**
	 * Fixed namespace ids stored by stepPopulateSystemNamespaces with the URIs below. WFSID and
	 * WEBUI_ID are also used to select property definitions and property values in other steps, so
	 * a changed id would make those lookups miss their rows.
	 */
	private static final int WFSID = -1;
	private static final int WFS_ACLID = -3;
	private static final int SOAP_ENCID = -5;
	private static final int XML_SCHEMAID = -6;
	private static final int XML_SCHEMA_INSTANCEID = -7;
	/**
	 * Namespace URIs paired with the ids above. The namespace insert skips any URI that is already
	 * present, so an existing row keeps whatever id it already has even when it differs from the
	 * constant.
	 */
	private static final String DAVNS = "DAV:";
	private static final String WFSNS = "http://www.bridelin.com/namespaces/StorageServer";
	private static final String WFS_ACLNS = "http://www.bridelin.com/namespaces/StorageServer/acl/";
	private static final String SOAP_ENCNS = "http://schemas.xmlsoap.org/soap/encoding/";
	private static final String XML_SCHEMANS = "http://www.w3.org/2001/XMLSchema";
	private static final String XML_SCHEMA_INSTANCENS = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Namespace of the WebUI custom properties; its id WEBUI_ID selects the SavedSearches and
	 * LastSearch values and the XY_USER_EMAIL_AUTO_COMPLETE definition.
	 */
	private static final String WEBUI_NS = "http://www.bridelin.com/namespaces/custom/";
	private static final int WEBUI_ID = -4;
	
	//the new version we're upgrading to
	private static final int MAJOR_VERSION = 7;
	/**
	 * Only the first entry of getUpgradeSteps uses MINOR_VERSION; every other entry passes 0
	 * directly, and the third number of each entry is the build within 7.0.
	 */
	private static final int MINOR_VERSION = 0;

	/**
	 * Prefix given to tables and indexes that are moved aside before being recreated.
	 * getPrefixForSecondTableWithSameName appends 2 to it for the second move of the same table,
	 * so the two renamed copies get different names.
	 */
	private static final String UPGRADE_PREFIX = "V600_";

	/**
	 * Parameter names before and after the rename done by the LDAP subquery step; the two NEW_
	 * names select the rows whose values are checked and re-encoded after the rename.
	 */
	private static final String OLD_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY = "Bridelin.Ldap.WebuiRestrictSearchSubquery";
	private static final String OLD_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY = "Bridelin.Ldap.RestrictAccessSubquery";
	private static final String NEW_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY = "Bridelin.Ldap.NewWebuiRestrictSearchSubquery";
	private static final String NEW_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY = "Bridelin.Ldap.NewRestrictAccessSubquery";
	/**
	 * Bind order is 1 the new value, 2 the parameter name and 3 the group name, so each execution
	 * rewrites one server group's copy of one parameter.
	 */
	private static final String UPDATE_LDAP_SUBQUERY_PARAMETER_SQL = " UPDATE XY_SERVER_GROUP_PARAMETERS  SET PARAMETER_VALUE = ?  WHERE PARAMETER_NAME = ? AND GROUP_NAME = ? ";

	static
	{
		// Registers this class's source identifier string with ClassVersionCache once, when the
		// class is loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreGlobalSchema70Upgrader.java#26 $");
	}
	
	/**
	 * Builds a new array with new step objects on each call. Entries that depend on each other are
	 * listed in dependency order: a table is renamed before it is recreated, its indexes are
	 * created after the table, and data is copied only after the new table and its indexes exist.
	 */
	public UpgradeStep[] getUpgradeSteps()
	{
		// An UpgradeStep entry whose first string matches a public method below, such as
		// stepCheckForLuceneIndexes, names the method that carries its work; stepNOP entries do
		// nothing. XWF_DATA_LOOKUP and XWF_DOCFLOW_TEMPLATE_HEADER go through the
		// drop-unique-index, rename, rename-indexes, recreate, reindex and copy cycle twice, at
		// build 27 with getUpgradePrefix and at build 54 with getPrefixForSecondTableWithSameName,
		// because the first renamed copy still occupies the first prefixed name. XY_PRIVATE_GROUPS
		// and XY_DIR_CFG follow the same cycle once, and the renamed indexes free their names for
		// the recreated table.
		UpgradeStep[] l_steps =
		{	
			new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 0),

			//G7.0.1_0
			new UpgradeStep(MAJOR_VERSION, 0, 1, "stepCheckForLuceneIndexes", "CHECKING_FOR_SEARCH_INDEXES", "G7.0.1_0"),
			//G7.0.2_0
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 2, Parameters.MIN_RSS_TIME_TO_LIVE, "G7.0.2_0"),
			
			//G7.0.3_0
			new AddAbilityUpgradeStep(MAJOR_VERSION, 0, 3, "XY_ABILITY_TO_UNTRANSFER_RECORDS", "XY_ABILITY_TO_UNTRANSFER_RECORDS_DESC", new String[0], AddAbilityUpgradeStep.RM_ENABLED_VIRTUAL_SERVERS, "G7.0.3_0"),

			//G7.0.4_0  NOP
			new UpgradeStep(MAJOR_VERSION, 0, 4, "stepNOP", "PROCESS_TABLE", "XY_PRINCIPAL_LOOKUPS", "G7.0.4_0"),

			//G7.0.4_1
			new AddColumnUpgradeStep(MAJOR_VERSION, 0, 4, XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.USER_ID, false, "G7.0.4_1" ),
			//G7.0.4_2
			new AddColumnUpgradeStep(MAJOR_VERSION, 0, 4, XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.USER_LOCATION, false, "G7.0.4_2" ),
			//G7.0.4_3
			new AddColumnUpgradeStep(MAJOR_VERSION, 0, 4, XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.DISPLAY_NAME, false, "G7.0.4_3" ),
			
			//G7.0.4_4  
			new UpgradeStep(MAJOR_VERSION, 0, 4, "stepNOP", "UPDATE_LOG_DB", "G7.0.4_4"),
			//G7.0.4_5  - create new indexes on XY_ACTION_LOG
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 4, XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.XY_ACTION_LOG_N1, "G7.0.4_5" ),
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 4, XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.XY_ACTION_LOG_N2, "G7.0.4_6" ),
			//G7.0.5_0  - drop old indexes on XY_ACTION_LOG
			new DropIndexUpgradeStep(MAJOR_VERSION, 0, 5, XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.XY_ACTION_LOG_N3, "G7.0.5_0" ),
			new DropIndexUpgradeStep(MAJOR_VERSION, 0, 5, XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.XY_ACTION_LOG_N4, "G7.0.5_1" ),
			new DropIndexUpgradeStep(MAJOR_VERSION, 0, 5, XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.XY_ACTION_LOG_N5, "G7.0.5_2" ),
			//G7.0.5_3  - recreate the indexes on XY_ACTION_LOG
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 5, XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.XY_ACTION_LOG_N3, "G7.0.5_3" ),
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 5, XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.XY_ACTION_LOG_N4, "G7.0.5_4" ),
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 5, XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.XY_ACTION_LOG_N5, "G7.0.5_5" ),
			
			//G7.0.6_0
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 6, Parameters.VIRUSSCAN_NOTIFICATION_ENABLED, "G7.0.6_0"),
			
			//G7.0.7_0
			new AddAbilityUpgradeStep(MAJOR_VERSION, 0, 7, "XY_ABILITY_TO_CREATE_WIKI", "XY_ABILITY_TO_CREATE_WIKI_DESC", new String[0], AddAbilityUpgradeStep.GLOBAL_ABILITY_VIRTUAL_SERVER, "G7.0.7_0"),
			//G7.0.8_0
			new NullUpgradeStep(MAJOR_VERSION, 0, 8),

			//G7.0.9_0
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 9, Parameters.WEBVIEW_SERVLET_NAME, "G7.0.9_0"),
			
			//G7.0.10
			new NullUpgradeStep(MAJOR_VERSION, 0, 10),
			
			//G7.0.11_0
			new NullUpgradeStep(MAJOR_VERSION, 0, 11),
			
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 12, Parameters.SHARING_REQUIRE_ADMIN_PERMISSION, "G7.0.12_2"),
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 12, Parameters.SHARING_SHARE_TO_SYS_PRINCIPALS, "G7.0.12_3"),
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 12, Parameters.PRINCIPAL_AUTOCOMPLETE_LEN, "G7.0.12_4"),			

			//G7.0.13_0
			new UpgradeStep(MAJOR_VERSION, 0, 13, "stepAddAllowEditContentTypeParameter", "CREATE_PARAMETER", new String[] 
			 {"Bridelin.Security.AllowEditContentType"}, "G7.0.13_0"),
			
			//G7.0.14_0  give the system principals their fixed ids
			new UpgradeStep(MAJOR_VERSION, 0, 14, "stepCleanUpPrincipleLookups", "UPDATE_METADATA", "G7.0.14_0"),

			//G7.0.15_0  Default is unlimited
			new UpgradeStep(MAJOR_VERSION, 0, 15, "stepAddTransactionLimitParameter", "CREATE_PARAMETER", "Bridelin.Internal.TransactionLimit", "G7.0.15_0"),
			
			//G7.0.16
			new NullUpgradeStep(MAJOR_VERSION, 0, 16),

			//G7.0.17_0
			new UpgradeStep(MAJOR_VERSION, 0, 17, "stepMarkCaseInsensitivePrincipals", "PROCESS_TABLE", "XY_PRINCIPAL_LOOKUPS", "G7.0.17_0"),
			//G7.0.17_1
			new UpgradeStep(MAJOR_VERSION, 0, 17, "stepCaseInsensitiveDN", "PROCESS_TABLE", "XY_PRINCIPAL_LOOKUPS", "G7.0.17_1"),
			//G7.0.18_0
			new NullUpgradeStep(MAJOR_VERSION, 0, 18),
			//G7.0.19_0
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 19, Parameters.LIMIT_SEARCH_LOCATIONS, "G7.0.19_0"),
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 19, Parameters.LIMIT_SEARCH_PRINCIPAL, "G7.0.19_1"),
			//G7.0.20_0
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 20, Parameters.PRINCIPAL_AUTOCOMPLETE_FIELDS, "G7.0.20_0"),
			//G7.0.21_0
			new AddPropertyDefinitionUpgradeStepPre7_2_24(MAJOR_VERSION, 0, 21, "XY_LIVE_DEAD_DESCRIPTION", WFSNS, 9, "", null, AddPropertyDefinitionUpgradeStep.Versioned.TRUE, AddPropertyDefinitionUpgradeStep.CaseSensitive.TRUE, AddPropertyDefinitionUpgradeStep.Readable.FALSE, AddPropertyDefinitionUpgradeStep.Writeable.FALSE, AddPropertyDefinitionUpgradeStep.Protected.FALSE, "G7.0.21.0"),
			//G7.0.22_0
			new AddPropertyDefinitionUpgradeStepPre7_2_24(MAJOR_VERSION, 0, 22, "Tags", WFSNS, 10, "", "com.bridelin.fileSystem.TagsValidator", AddPropertyDefinitionUpgradeStep.Versioned.FALSE, AddPropertyDefinitionUpgradeStep.CaseSensitive.FALSE, AddPropertyDefinitionUpgradeStep.Readable.TRUE, AddPropertyDefinitionUpgradeStep.Writeable.TRUE, AddPropertyDefinitionUpgradeStep.Protected.FALSE, "G7.0.22_0"),
			//G7.0.23_0
			new UpgradeStep(MAJOR_VERSION, 0, 23, "stepAddPageSearchLimitParameter", "CREATE_PARAMETER", "Bridelin.Internal.PagedSearchLimit", "G7.0.23_0"),

			//G7.0.24_0  - convert the SavedSearches property
			new UpgradeStep(MAJOR_VERSION, 0, 24, "stepUpdateSavedSearchFormat", "UPDATING_SAVED_SEARCH_FORMAT", "G7.0.24_0"),
			
			//G7.0.24_1  - convert the LastSearch property
			new UpgradeStep(MAJOR_VERSION, 0, 24, "stepUpdateLastSearchFormat", "UPDATING_LAST_SEARCH_FORMAT", "G7.0.24_1"),

			//G7.0.25_0
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 25, Parameters.NOTIFICATION_INTERVAL, "G7.0.25_0"),
			//G7.0.26_0
			new NullUpgradeStep(MAJOR_VERSION, 0, 26),
			//G7.0.27_0
			new AddSequenceUpgradeStep(MAJOR_VERSION, 0, 27, "xwf_unique_identifier","G7.0.27_0"),

			//G7.0.27_3  creates the workflow abilities (G7.0.27_1, G7.0.27_2) and assigns them to the authenticated users role
			new UpgradeStep(MAJOR_VERSION, 0, 27, "stepSeedWorkflowAbilityAndAssignToAuthenticatedUsersRole", "XM_UPGRADESTEP_CREATE_AND_ASSIGN_WORKFLOW_ABILITY_TO_AUTH_USERS_ROLE", "G7.0.27_3"),
			
			//Workflow table creation  
			new CreateTableUpgradeStep(MAJOR_VERSION, 0, 27, XWF_ACLS.getInstance(), "G7.0.27_4"),
			
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_ACLS.getInstance(), XWF_ACLS.XWF_ACLS_U1, "G7.0.27_5"),
			//Table creation
			new CreateTableUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), "G7.0.27_6"),
			//Index creation
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N1,"G7.0.27_7"),
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N2,"G7.0.27_8"),
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N3,"G7.0.27_9"),
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N4,"G7.0.27_10"),
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N5,"G7.0.27_11"),
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N6,"G7.0.27_12"),
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N7,"G7.0.27_13"),
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_U1,"G7.0.27_14"),
			//table creation
			new CreateTableUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DOCFLOW_TEMPLATE_DATA.getInstance(), "G7.0.27_15"),
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DOCFLOW_TEMPLATE_DATA.getInstance(), XWF_DOCFLOW_TEMPLATE_DATA.XWF_DF_T_D_U1,"G7.0.27_16"),
			//table creation        		
			new CreateTableUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), "G7.0.27_17"), 
			//index creation
			new CreateIndexUpgradeStep(MAJOR_VERSION,0, 27, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XY_DF_T_H_N3,"G7.0.27_18"),
			new CreateIndexUpgradeStep(MAJOR_VERSION,0, 27, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XY_DF_T_H_U2,"G7.0.27_19"),        		
			new CreateIndexUpgradeStep(MAJOR_VERSION,0, 27, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XWF_DF_T_H_U1,"G7.0.27_20"),
			//table creation
			new CreateTableUpgradeStep(MAJOR_VERSION, 0, 27, XWF_PARENT_LOOKUP.getInstance(), "G7.0.27_21"),
			//index creation
			new CreateIndexUpgradeStep(MAJOR_VERSION,0, 27, XWF_PARENT_LOOKUP.getInstance(), XWF_PARENT_LOOKUP.XWF_PARLOOKUP_N1,"G7.0.27_22"),
			new CreateIndexUpgradeStep(MAJOR_VERSION,0, 27, XWF_PARENT_LOOKUP.getInstance(), XWF_PARENT_LOOKUP.XWF_PARLOOKUP_U1,"G7.0.27_23"),
			//workflow seeds
			new UpgradeStep(MAJOR_VERSION, 0, 27, "stepSeedRoutingAndApprovalWorkflowTemplate", "SEEDING_ROUTING_AND_APPROVAL_WORKFLOW_TEMPLATE", "G7.0.27_24"),
			
			new AddColumnUpgradeStep(MAJOR_VERSION, 0, 27, XWF_OPERAND.getInstance(), XWF_OPERAND.LARGEVALUE2, false, "G7.0.27_25"),
			
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 27, Parameters.WORKFLOW_SECURITY_MANAGER_CLASS, "G7.0.27_26"),
			
			//G7.0.27_27
			new DropIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_U1, "G7.0.27_27"),
			//G7.0.27_28
			new UpgradeStep(MAJOR_VERSION, 0, 27, "stepRenameWorkflowDataLookupTable", "RENAME_XWF_DATA_LOOKUP", "G7.0.27_28"),
			//G7.0.27_29
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N1, "G7.0.27_29", getUpgradePrefix()),
			//G7.0.27_30
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N2, "G7.0.27_30", getUpgradePrefix()),
			//G7.0.27_31
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N3, "G7.0.27_31", getUpgradePrefix()),
			//G7.0.27_32
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N4, "G7.0.27_32", getUpgradePrefix()),
			//G7.0.27_33
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N5, "G7.0.27_33", getUpgradePrefix()),
			//G7.0.27_34
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N6, "G7.0.27_34", getUpgradePrefix()),
			//G7.0.27_35
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N7, "G7.0.27_35", getUpgradePrefix()),
			
			//G7.0.27_36
			new CreateTableUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), "G7.0.27_36"),
			//G7.0.27_37
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N1,"G7.0.27_37"),
			//G7.0.27_38
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N2,"G7.0.27_38"),
			//G7.0.27_39
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N3,"G7.0.27_39"),
			//G7.0.27_40
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N4,"G7.0.27_40"),
			//G7.0.27_41
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N5,"G7.0.27_41"),
			//G7.0.27_42
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N6,"G7.0.27_42"),
			//G7.0.27_43
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N7,"G7.0.27_43"),
			//G7.0.27_44
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_U1,"G7.0.27_44"),
			//move the data now from the old XWF_DATA_LOOKUP that was renamed.
			//G7.0.27_45
			new UpgradeStep(MAJOR_VERSION, 0, 27, "stepCopyDataFromOldXwfDataLookupFirst", "PROCESS_TABLE", "XWF_DATA_LOOKUP", "G7.0.27_45"),
			//G7.0.27_46
			new DropIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XWF_DF_T_H_U1, "G7.0.27_46"),
			//G7.0.27_47
			new UpgradeStep(MAJOR_VERSION, 0, 27, "stepRenameDocflowTemplateHeaderTable", "RENAME_XWF_DOCFLOW_TEMPLATE_HEADER", "G7.0.27_47"),

			//G7.0.27_48
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XY_DF_T_H_N3, "G7.0.27_48", getUpgradePrefix()),
			//G7.0.27_49
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XY_DF_T_H_U2, "G7.0.27_49", getUpgradePrefix()),
			//table creation        		
			//G7.0.27_50
			new CreateTableUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), "G7.0.27_50"),
			//index creation
			//G7.0.27_51
			new CreateIndexUpgradeStep(MAJOR_VERSION,0, 27, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XY_DF_T_H_N3,"G7.0.27_51"),
			//G7.0.27_52
			new CreateIndexUpgradeStep(MAJOR_VERSION,0, 27, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XY_DF_T_H_U2,"G7.0.27_52"),        		
			//G7.0.27_53
			new CreateIndexUpgradeStep(MAJOR_VERSION,0, 27, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XWF_DF_T_H_U1,"G7.0.27_53"),
			//G7.0.27_54 data copy
			new UpgradeStep(MAJOR_VERSION, 0, 27, "stepCopyDataFromOldXwfDocflowTemplateHeaderFirst", "PROCESS_TABLE", "XWF_DOCFLOW_TEMPLATE_HEADER", "G7.0.27_54"),
			
			//G7.0.27_55  - migrate the existing templates.
			new UpgradeStep(MAJOR_VERSION, 0, 27, "stepMigrateTemplates", "MIGRATING_TEPLATES", "G7.0.27_55" ),
			
			//G7.0.28_0
			new DropIndexUpgradeStep(MAJOR_VERSION, 0, 28, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U1, "G7.0.28_0"),
			//G7.0.28_1
			new RenameTableUpgradeStep(MAJOR_VERSION, 0, 28, XY_PRIVATE_GROUPS.getInstance(), "G7.0.28_1", getUpgradePrefix()),
			
			//G7.0.28_2
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 28, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U2, "G7.0.28_2", getUpgradePrefix() ),
			//G7.0.28_3
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 28, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, "G7.0.28_3", getUpgradePrefix() ),
			//G7.0.28_4
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 28, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U4, "G7.0.28_4", getUpgradePrefix() ),
			//G7.0.28_5
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 28, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_N1, "G7.0.28_5", getUpgradePrefix() ),
			//create new table
			//G7.0.28_6
			new CreateTableUpgradeStep(MAJOR_VERSION, 0, 28, XY_PRIVATE_GROUPS.getInstance(), "G7.0.28_6"),
			//G7.0.28_7
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 28, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U1, "G7.0.28_7"),
			//G7.0.28_8
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 28, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U2, "G7.0.28_8"),
			//G7.0.28_9
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 28, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, "G7.0.28_9"),
			//G7.0.28_10
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 28, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U4, "G7.0.28_10"),
			//G7.0.28_11
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 28, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_N1, "G7.0.28_11"),
			//repopulate the data.
			//G7.0.28_12
			new UpgradeStep(MAJOR_VERSION, 0, 28, "stepRepopulatePrivateGroups", "REPOPULATE_TABLE_STEP", "XY_PRIVATE_GROUPS", "G7.0.28_12"),

			//G7.0.29_0
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 29, Parameters.LDAP_FOLLOW_REFERRALS, "G7.0.29_0"),
			//G7.0.30_0
			new UpgradeStep(MAJOR_VERSION, 0, 30, "stepRemoveWelcomeModuleContentDirParameter", "REMOVE_PARAMETER", "Bridelin.WebUI.WelcomeModuleContentDir", "G7.0.30_0"),

			//G7.0.31_0
			new AddPropertyDefinitionUpgradeStepPre7_2_24(MAJOR_VERSION, 0, 31, "XY_USER_EMAIL_AUTO_COMPLETE", WEBUI_NS, 10, "", null, AddPropertyDefinitionUpgradeStep.Versioned.TRUE, AddPropertyDefinitionUpgradeStep.CaseSensitive.TRUE, AddPropertyDefinitionUpgradeStep.Readable.FALSE, AddPropertyDefinitionUpgradeStep.Writeable.FALSE, AddPropertyDefinitionUpgradeStep.Protected.FALSE, "G7.0.31.0"),
			
			//G7.0.32_0
			new UpgradeStep(MAJOR_VERSION, 0, 32, "stepRemoveForceOverrideParameter", "REMOVE_PARAMETER", "Bridelin.Webui.Sharing.ForceOverrideChildren", "G7.0.32_0"),
			
			//G7.0.33_0
			new UpgradeStep(MAJOR_VERSION, 0, 33, "stepRemoveSetParentsReadable", "REMOVE_PARAMETER", "Bridelin.Webui.Sharing.SetParentsReadable", "G7.0.33_0"),
			
			//G7.0.34_0
			new NullUpgradeStep(MAJOR_VERSION, 0, 34),
			
			//G7.0.35_0
			new NullUpgradeStep(MAJOR_VERSION, 0, 35),
			
			//G7.0.36_0
			new UpgradeStep(MAJOR_VERSION, 0, 36, "stepRemoveFullTextSearchParameter", "REMOVE_PARAMETER", "Bridelin.StorageServer.FullTextSearchClass", "G7.0.36_0"),
			
			//G7.0.37_0
			new RemoveParameterUpgradeStep(MAJOR_VERSION, 0, 37, "Bridelin.Classification.AdminGroup","G7.0.37_0"),

			//Table creation
			//G7.0.38_0
			new CreateTableUpgradeStep(MAJOR_VERSION, 0, 38, XWF_FLOW_LOCKS.getInstance(), "G7.0.38_0"),
			//G7.0.38_1
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 38, XWF_FLOW_LOCKS.getInstance(), XWF_FLOW_LOCKS.XWF_FLOWLOCKS_U1,"G7.0.38_1"),
			
			//Initial table fill
			//G7.0.38_2
			new UpgradeStep(MAJOR_VERSION, 0, 38, "stepFillFlowLocksTable", "FILLING_FLOW_LOCKS_TABLE", "G7.0.38_2"),
			
			//G7.0.39_0
			new UpgradeStep(MAJOR_VERSION, 0, 39, "stepMakeWikiLastModifiedPropsVersioned", "MAKE_WIKI_LAST_MODIFIED_PROPS_VERSIONED", "G7.0.39_0"),
			
			//G7.0.39_1
			new RemoveParameterUpgradeStep(MAJOR_VERSION, 0, 39, "Bridelin.Classification.UsersGroup","G7.0.39_1"),
			
			//G7.0.40_0
			new CreateTableUpgradeStep(MAJOR_VERSION, 0, 40, XWF_TIMERS.getInstance(), "G7.0.40_0"),
			//G7.0.40_1
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 40, XWF_TIMERS.getInstance(), XWF_TIMERS.XWF_TIMERS_U1,"G7.0.40_1"),
			//G7.0.40_2
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 40, XWF_TIMERS.getInstance(), XWF_TIMERS.TRIGGER_TIME_N1,"G7.0.40_2"),
			//G7.0.40_3
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 40, XWF_TIMERS.getInstance(), XWF_TIMERS.FLOW_ID_N2,"G7.0.40_3"),
			
			//G7.0.40_4
			new AddColumnUpgradeStep( MAJOR_VERSION, 0, 40, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.FLOW_NAME, false, "G7.0.40_4" ),
			//G7.0.40_5  stop all running workflows
			new UpgradeStep(MAJOR_VERSION, 0, 40, "stepAbortRunningWorkflowsAfterQuartz", "ABORT_RUNNING_WORKFLOWS", "G7.0.40_5"),
			
			//G7.0.40_6
			new AddColumnUpgradeStep( MAJOR_VERSION, 0, 40, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.DUE_DATE, false, "G7.0.40_6" ),
			//G7.0.41_0
			new AddColumnUpgradeStep( MAJOR_VERSION, 0, 41, XWF_OPERAND.getInstance(), XWF_OPERAND.LARGEVALUE3, false, "G7.0.41_0"),
			//now we copy that data in.
			//G7.0.41_1
			new UpgradeStep(MAJOR_VERSION, 0, 41, "stepFillLongOperandValues", "ALTER_LONG_OPERAND_COLUMN", "G7.0.41_1" ),
			//G7.0.42_0
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 42, Parameters.DOCUMENT_SERVLET_PREFIX, "G7.0.42_0"),
			
			//G7.0.43_0
			new AddPropertyDefinitionUpgradeStepPre7_2_24(MAJOR_VERSION, 0, 43, "XY_SUBWIKI_ORDER", WFSNS, 10, "", null, AddPropertyDefinitionUpgradeStep.Versioned.TRUE, AddPropertyDefinitionUpgradeStep.CaseSensitive.FALSE, AddPropertyDefinitionUpgradeStep.Readable.FALSE, AddPropertyDefinitionUpgradeStep.Writeable.FALSE, AddPropertyDefinitionUpgradeStep.Protected.FALSE, "G7.0.43_0"),
		
			//G7.0.44_0
			new NullUpgradeStep(MAJOR_VERSION, 0, 44),
			//G7.0.45_0
			new UpgradeStep(MAJOR_VERSION, 0, 45, "stepUpdateJDBCDriverName", "PROCESS_TABLE", "XY_FILE_SYSTEMS", "G7.0.45_0"),

			//G7.0.46_0
			new NullUpgradeStep(MAJOR_VERSION, 0, 46),
			
			//G7.0.47_0
			new UpgradeStep(MAJOR_VERSION, 0, 47, "stepPopulateSystemNamespaces", "PROCESS_TABLE", "XY_NAMESPACES", "G7.0.47_0"),
			
			//G7.0.48_0
			new UpgradeStep(MAJOR_VERSION, 0, 48, "stepCaseInsenetiveGroupUserTemplateMapping", "PROCESS_TABLE", "XY_LDAP_USER_TEMPLATES", "G7.0.48_0"),

			//G7.0.48_1
			new UpgradeStep(MAJOR_VERSION, 0, 48, "stepConvertGroupuserTemplateMappingsToInternal", "PROCESS_TABLE", "XY_LDAP_USER_TEMPLATES", "G7.0.48_1"),

			//G7.0.49_0
			new UpgradeStep(MAJOR_VERSION, 0, 49, "stepFixLiveDeadUserEmailPropDefs", "FIX_LIVE_DEAD_EMAIL_PROPERTY_DEFINITIONS", "G7.0.49_0"),
			 
			//add the new log class
			//G7.0.50_0
			new UpgradeStep(MAJOR_VERSION, 0, 50, "stepUpdateCustomLogClassesParam", "UPDATING_CUSTOM_LOG_CLASSES_PARAMETER", "G7.0.50_0"),

			//remove index.wiki if we find it
			//G7.0.50_1
			new UpgradeStep(MAJOR_VERSION, 0, 50, "stepUpdateDirectoryIndexFilesParam", "UPDATING_DIRECTORY_INDEX_FILES_PARAMETER", "G7.0.50_1"),
			
			//G7.0.51_0
			new UpgradeStep(MAJOR_VERSION, 0, 51, "stepMigrateRunningWorkflows", "MIGRATING_RUNNING_WORKFLOWS", "G7.0.51_0"),
			
			//G7.0.51_1
			new UpgradeStep(MAJOR_VERSION, 0, 51, "stepCleanUpUnboundedQuartzTableGrowth", "CLEANUP_QUARTZ_TABLES", "G7.0.51_1"),
			
			//G7.0.52_0
			new UpgradeStep(MAJOR_VERSION, 0, 52, "stepUpdateCreateWikiAbility", "UPDATING_CREATE_WIKI_ABILITY", "G7.0.52_0"),
			
			//G7.0.53_0
			new AddParameterUpgradeStep(MAJOR_VERSION, 0, 53, Parameters.WIKI_PUBLISH_URL, "G7.0.53_0"),
			
			new NullUpgradeStep(MAJOR_VERSION,0, 54),
			
			//move the XWF_DATA_LOOKUP table aside a second time and recreate it
			//G7.0.54_0
			new DropIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_U1, "G7.0.54_0"),
			//G7.0.54_1
			new RenameTableUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), "G7.0.54_1", getPrefixForSecondTableWithSameName()),
			//G7.0.54_2
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N1, "G7.0.54_2", getPrefixForSecondTableWithSameName()),
			//G7.0.54_3
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N2, "G7.0.54_3", getPrefixForSecondTableWithSameName()),
			//G7.0.54_4
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N3, "G7.0.54_4", getPrefixForSecondTableWithSameName()),
			//G7.0.54_5
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N4, "G7.0.54_5", getPrefixForSecondTableWithSameName()),
			//G7.0.54_6
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N5, "G7.0.54_6", getPrefixForSecondTableWithSameName()),
			//G7.0.54_7
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N6, "G7.0.54_7", getPrefixForSecondTableWithSameName()),
			//G7.0.54_8
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N7, "G7.0.54_8", getPrefixForSecondTableWithSameName()),
			//G7.0.54_9
			new CreateTableUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), "G7.0.54_9"),
			//G7.0.54_10
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N1,"G7.0.54_10"),
			//G7.0.54_11
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N2,"G7.0.54_11"),
			//G7.0.54_12
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N3,"G7.0.54_12"),
			//G7.0.54_13
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N4,"G7.0.54_13"),
			//G7.0.54_14
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N5,"G7.0.54_14"),
			//G7.0.54_15
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N6,"G7.0.54_15"),
			//G7.0.54_16
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_N7,"G7.0.54_16"),
			//G7.0.54_17
			new CreateIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DATA_LOOKUP.getInstance(), XWF_DATA_LOOKUP.XWF_DLOOK_U1,"G7.0.54_17"),
			//G7.0.54_18
			new UpgradeStep(MAJOR_VERSION, 0, 54, "stepCopyDataFromOldXwfDataLookupSecond", "PROCESS_TABLE", "XWF_DATA_LOOKUP", "G7.0.54_18"),
			
			//same for XWF_DOCFLOW_TEMPLATE_HEADER
			//G7.0.54_19
			new DropIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XWF_DF_T_H_U1, "G7.0.54_19"),
			//G7.0.54_20
			new RenameTableUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), "G7.0.54_20", getPrefixForSecondTableWithSameName()),
			//G7.0.54_21
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XY_DF_T_H_N3, "G7.0.54_21", getPrefixForSecondTableWithSameName()),
			//G7.0.54_22
			new RenameIndexUpgradeStep(MAJOR_VERSION, 0, 54, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XY_DF_T_H_U2, "G7.0.54_22", getPrefixForSecondTableWithSameName()),
			//G7.0.54_23
			new CreateTableUpgradeStep(MAJOR_VERSION,0, 54, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), "G7.0.54_23"),
			//G7.0.54_24
			new CreateIndexUpgradeStep(MAJOR_VERSION,0, 54, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XY_DF_T_H_N3,"G7.0.54_24"),
			//G7.0.54_25
			new CreateIndexUpgradeStep(MAJOR_VERSION,0, 54, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XY_DF_T_H_U2,"G7.0.54_25"),
			//G7.0.54_26
			new CreateIndexUpgradeStep(MAJOR_VERSION,0, 54, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), XWF_DOCFLOW_TEMPLATE_HEADER.XWF_DF_T_H_U1,"G7.0.54_26"),
			//G7.0.54_27
			new UpgradeStep(MAJOR_VERSION, 0, 54, "stepCopyDataFromOldXwfDocflowTemplateHeaderSecond", "PROCESS_TABLE", "XWF_DOCFLOW_TEMPLATE_HEADER", "G7.0.54_27"),
			
			//G7.0.59_0
			new UpgradeStep(MAJOR_VERSION, 0, 59, "stepFixEscapingInUnicodeLdapParameters", "FIX_ESCAPING_IN_UNICODE_LDAP_SUBQUERIES", "G7.0.59_0"),
			
			//drop the index
			new DropIndexUpgradeStep(MAJOR_VERSION, 0, 60, XY_DIR_CFG.getInstance(), XY_DIR_CFG.XY_DIR_CFG_U1, "G7.0.60_0"),
			 
			new RenameTableUpgradeStep(MAJOR_VERSION, 0, 60, XY_DIR_CFG.getInstance(), "G7.0.60_1", getUpgradePrefix()),
			 
			new CreateTableUpgradeStep(MAJOR_VERSION, 0, 60, XY_DIR_CFG.getInstance(), "G7.0.60_2"),
			   
			new CreateIndexUpgradeStep(MAJOR_VERSION,0, 60, XY_DIR_CFG.getInstance(), XY_DIR_CFG.XY_DIR_CFG_U1, "G7.0.60_3"),

			//Repopulate the data
			new UpgradeStep(MAJOR_VERSION, 0, 60, "stepRepopulateXyDirCfgTable", "REPOPULATE_TABLE_STEP", "XY_DIR_CFG", "G7.0.60_4"),
			
		};

		// Callers receive the array built above; it is not cached, so each call gives a fresh set
		// of step objects.
		return l_steps;
	}
	
	/**
	 * Prefix passed to every first-time rename entry and to InstallerUtil.truncateTableName when a
	 * copy step reads back the renamed table. The rename and the copy must use the same prefix to
	 * refer to the same table.
	 */
	public String getUpgradePrefix()
	{
		String l_prefix = CoreGlobalSchema70Upgrader.UPGRADE_PREFIX;
		return l_prefix;
	}

	/**
	 * Refills the recreated XY_DIR_CFG from the copy that the G7.0.60_1 entry renamed with
	 * getUpgradePrefix. It must run after that rename, the recreate at G7.0.60_2 and the index at
	 * G7.0.60_3, in the order getUpgradeSteps lists them.
	 */
	public void stepRepopulateXyDirCfgTable() throws SQLException, InstallModelException, NoValueException
	{
		// Both sides list the same fourteen columns by name, so the copy does not depend on column
		// order in either table, and any further column of the recreated table is left to its
		// database default.
		String l_updateSql = "INSERT INTO XY_DIR_CFG ( DIR_CFG_ID, NAME, ROOT_FLAG, PARENT_DIR_ID, TRASH_PATH, QUOTA, BANDWIDTH_QUOTA, OWNER, DEFAULT_VERSIONING, FORCED_VERSIONING, DEFAULT_LOGGING, FORCED_LOGGING, QUOTA_LOCKED, TEMPLATE_NAME ) "
				+ "SELECT DIR_CFG_ID, NAME, ROOT_FLAG, PARENT_DIR_ID, TRASH_PATH, QUOTA, BANDWIDTH_QUOTA, OWNER, DEFAULT_VERSIONING, FORCED_VERSIONING, DEFAULT_LOGGING, FORCED_LOGGING, QUOTA_LOCKED, TEMPLATE_NAME FROM " +
				InstallerUtil.truncateTableName(XY_DIR_CFG.getInstance().getName(), getUpgradePrefix());
		PreparedStatement l_updateStmt = 	getPreparedStatement(l_updateSql);	
		// Copies all rows in one statement, with no batching and no commit of its own.
		l_updateStmt.execute();
	}
	
	//renames the old LDAP subquery parameters and escapes their values unless they are already escaped
	public void stepFixEscapingInUnicodeLdapParameters() throws SQLException, NoValueException, InstallModelException
	{
		// The presence of any row with an old name is all that matters. After a completed run no
		// old names remain, so a later run takes the else branch and only announces that nothing
		// needs processing.
		String l_checkIfUnicodeLdapParameterExistWithOldNameSql = 
			"SELECT 1 FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME IN ( '" +
			OLD_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY + "' , '" + OLD_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY + "' )";
		String l_getParameterDetailsSql = "SELECT GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE FROM " +
			"XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME IN ( '" + NEW_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY +
			"' , '" + NEW_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY + "' )";
		
		ResultSet l_rsetForExistsCheck = null;
		ResultSet l_rsetParamDetails = null;
		try
		{
	        PreparedStatement l_updateSubqueryParameterStmt = getPreparedStatement(UPDATE_LDAP_SUBQUERY_PARAMETER_SQL );
			PreparedStatement l_checkIfUnicodeLdapParameterExistWithOldNameStmt = getPreparedStatement(l_checkIfUnicodeLdapParameterExistWithOldNameSql);
			l_rsetForExistsCheck = l_checkIfUnicodeLdapParameterExistWithOldNameStmt.executeQuery();
			
			boolean l_renameParameters = l_rsetForExistsCheck.next();
			if ( l_renameParameters )
			{
				// A double-escaped value contains %25 followed by two hex digits, for example
				// "cn=a%2528", which is an escaped "%28" whose % was escaped again. The pattern is
				// anchored by matches() and the leading and trailing .* let the sequence sit
				// anywhere in the value.
				Pattern l_doubleEscaping = Pattern.compile(".*(%25[A-Fa-f0-9]{2})+.*");
				// A single-escaped value contains % followed by two hex digits anywhere, for
				// example "cn=a%28". Any double-escaped value also matches this pattern, since %25
				// is itself % plus two hex digits, which is why the double test runs first.
				Pattern l_singleEscaping = Pattern.compile(".*(%[A-Fa-f0-9]{2})+.*");
				
				// Both renames run whenever either old name exists; the values are then read under
				// their NEW_ names rather than under the old ones.
				RenameParameterUpgradeStep.renameParameter(this, OLD_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY, Parameters.LDAP_WEBUI_RESTRICT_SEARCH_SUBQUERY);
				RenameParameterUpgradeStep.renameParameter(this, OLD_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY, Parameters.LDAP_RESTRICT_ACCESS_SUBQUERY);
				
				PreparedStatement l_getParameterDetailsStmt = getPreparedStatement(l_getParameterDetailsSql);
				l_rsetParamDetails = l_getParameterDetailsStmt.executeQuery();
				while ( l_rsetParamDetails.next() )
				{
					String l_groupName = l_rsetParamDetails.getString(1);
					String l_paramName = l_rsetParamDetails.getString(2);
					String l_paramValue = l_rsetParamDetails.getString(3);
					// Null and empty values are skipped without any message or update.
					if ( l_paramValue != null && !"".equals(l_paramValue))
					{
						// Worked cases: "cn=a%2528" matches both patterns and is reported as
						// double-escaped, "cn=a%28" matches only the single pattern and is
						// reported as already escaped, and "cn=(a)" matches neither, so only that
						// last kind of value is encoded and written back.
						if ( l_doubleEscaping.matcher(l_paramValue).matches() )
						{
							// Double-escaped values are left exactly as stored and only reported;
							// the message key chosen depends on which of the two parameters the
							// row holds, and the group name is passed with it.
							if ( NEW_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY.equals(l_paramName))
							{
								getDatabaseInfo().getAnnouncer().announceShowMessage("LDAP_PARAMETERS_WEBUI_RESTRICTSEARCH_SUBQUERY_DOUBLE_ESCAPED", new String[] { NEW_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY,  l_groupName } , null);
							}
							if ( NEW_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY.equals(l_paramName))
							{
								getDatabaseInfo().getAnnouncer().announceShowMessage("LDAP_PARAMETERS_RESTRICTACCESS_SUBQUERY_DOUBLE_ESCAPED", new String[] { NEW_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY, l_groupName } , null);
							}	
							continue;
						}

						
						// A value already escaped once is reported and left alone, so this step
						// never encodes a value a second time, including on a rerun.
						if ( l_singleEscaping.matcher(l_paramValue).matches())
						{
							getDatabaseInfo().getAnnouncer().announceShowMessage("LDAP_SUBQUERY_ESCAPED_ONCE", new String[] { l_paramName, l_groupName } , null);
							continue;
						}
						// Only values with no %xx sequence reach this point; the ServletUtil
						// conversion produces the encoded value and the update writes it to this
						// group's row of this parameter.
						String l_value = ServletUtil.string2HttpSafe(l_paramValue);
						
			  			l_updateSubqueryParameterStmt.setString( 1, l_value );
			  			l_updateSubqueryParameterStmt.setString( 2, l_paramName );
			  			l_updateSubqueryParameterStmt.setString( 3, l_groupName );
			  			l_updateSubqueryParameterStmt.execute();
			  			
			  			getDatabaseInfo().getAnnouncer().announceShowMessage("LDAP_SUBQUERY_ESCAPED_AND_SAVED", new String[] { l_paramName, l_groupName } , null);
					}
					
				}
			}
			else
			{
				// Reached when no old parameter name exists, which covers both systems that never
				// had the old names and a rerun after a completed rename.
				getDatabaseInfo().getAnnouncer().announceShowMessage("LDAP_PARAMETERS_DONT_NEED_PROCESSING", null);
			}
		} 
		finally
		{
			if ( l_rsetParamDetails != null )
				l_rsetParamDetails.close();
			if ( l_rsetForExistsCheck != null)
				l_rsetForExistsCheck.close();
		}
	}
        
    
	/**
	 * Performs the rename with a RenameTableUpgradeStep built here with the same step id as the
	 * registered G7.0.27_28 entry, moving XWF_DATA_LOOKUP aside under getUpgradePrefix before the
	 * recreate at G7.0.27_36.
	 */
	public void stepRenameWorkflowDataLookupTable() throws InstallModelException
	{
		RenameTableUpgradeStep l_step60 = new RenameTableUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DATA_LOOKUP.getInstance(), "G7.0.27_28", getUpgradePrefix());
		l_step60.step(this);
	}
	
	/**
	 * Same approach for XWF_DOCFLOW_TEMPLATE_HEADER under step id G7.0.27_47; the renamed table
	 * must exist before the recreate at G7.0.27_50 and the copy at G7.0.27_54.
	 */
	public void stepRenameDocflowTemplateHeaderTable() throws InstallModelException
	{
		RenameTableUpgradeStep l_step60 = new RenameTableUpgradeStep(MAJOR_VERSION, 0, 27, XWF_DOCFLOW_TEMPLATE_HEADER.getInstance(), "G7.0.27_47", getUpgradePrefix());
		l_step60.step(this);
	}
	
	/**
	 * Copies the first renamed XWF_DATA_LOOKUP into the new table. Passing false leaves FLOW_NAME
	 * and DUE_DATE out of both column lists; in the step order those columns are added only by
	 * G7.0.40_4 and G7.0.40_6, after this copy.
	 */
	public void stepCopyDataFromOldXwfDataLookupFirst() throws SQLException, InstallModelException, NoValueException
	{
		String l_sql = getCopyDataLookUpSQL( InstallerUtil.truncateTableName( XWF_DATA_LOOKUP.getInstance().getName(), getUpgradePrefix()), false );
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		l_stmt.executeUpdate();
		l_stmt.close();
	}
	
	/**
	 * Reads the table moved aside at G7.0.54_1 under getPrefixForSecondTableWithSameName, whose
	 * name truncateTableName forms from V600_2. Passing true also copies FLOW_NAME and DUE_DATE,
	 * which build 40 has added by the time build 54 runs.
	 */
	public void stepCopyDataFromOldXwfDataLookupSecond() throws SQLException, InstallModelException, NoValueException
	{
		String l_sql = getCopyDataLookUpSQL( InstallerUtil.truncateTableName( XWF_DATA_LOOKUP.getInstance().getName(), getPrefixForSecondTableWithSameName() ), true );
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		l_stmt.executeUpdate();
		l_stmt.close();
	}
	
	/**
	 * Copies the header rows from the table renamed at G7.0.27_47; it runs after the recreated
	 * table and its three indexes exist, so rows that break the recreated unique indexes make the
	 * statement fail.
	 */
	public void stepCopyDataFromOldXwfDocflowTemplateHeaderFirst() throws SQLException, InstallModelException, NoValueException
	{
		String l_sql = getCopyDocflowTemplateHeaderSQL( InstallerUtil.truncateTableName( XWF_DOCFLOW_TEMPLATE_HEADER.getInstance().getName(), getUpgradePrefix() ) );
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		l_stmt.executeUpdate();
		l_stmt.close();
	}
	
	/**
	 * Copies the header rows from the second renamed copy, named with
	 * getPrefixForSecondTableWithSameName, into the table recreated at G7.0.54_23.
	 */
	public void stepCopyDataFromOldXwfDocflowTemplateHeaderSecond() throws SQLException, InstallModelException, NoValueException
	{
		String l_sql = getCopyDocflowTemplateHeaderSQL( InstallerUtil.truncateTableName( XWF_DOCFLOW_TEMPLATE_HEADER.getInstance().getName(), getPrefixForSecondTableWithSameName() ) );
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		l_stmt.executeUpdate();
		l_stmt.close();
	}
	
	/**
	 * Sets the description key only where the description is null or empty, so a description that
	 * is already set is kept and a rerun changes nothing.
	 */
	public void stepUpdateCreateWikiAbility() throws SQLException, InstallModelException, NoValueException
	{
		StringBuffer l_sql = new StringBuffer()
			.append(" UPDATE XY_ABILITIES ")
			.append(" SET DESCRIPTION = 'XY_ABILITY_TO_CREATE_WIKI_DESC' ")
			.append(" WHERE ABILITY_NAME = 'XY_ABILITY_TO_CREATE_WIKI' ")
			.append(" AND ( DESCRIPTION IS NULL OR DESCRIPTION='') ");
		PreparedStatement l_stmt = getPreparedStatement( l_sql.toString());
		l_stmt.execute();
	}
        
    //removes scheduler state rows that have a recoverer set
	public void stepCleanUpUnboundedQuartzTableGrowth() throws SQLException, InstallModelException, NoValueException
	{
		String l_sql = "DELETE FROM QRTZ_SCHEDULER_STATE WHERE RECOVERER IS NOT NULL";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);	
		// In the step order this runs right after the running-workflow migration at G7.0.51_0;
		// rows whose RECOVERER is null are kept.
		l_stmt.executeUpdate();
	}
	
	/**
	 * Makes sure the custom log class list contains the document servlet log class. A null value
	 * is treated as empty, so "a.B" becomes
	 * "a.B,com.bridelin.storageServer.classification.servlet.DocumentServletLog" and an empty
	 * value becomes just the class name.
	 */
	public void stepUpdateCustomLogClassesParam() throws SQLException, NoValueException, InstallModelException
	{
		String l_sql = "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = ?";
		PreparedStatement l_querystmt =getPreparedStatement(l_sql);
		getDatabaseInfo().setUTF8String( l_querystmt, 1, "Bridelin.Log.CustomLogClasses");
		ResultSet l_rset = l_querystmt.executeQuery();
		l_rset.next();
		String l_logClasses = l_rset.getString(1);
		l_rset.close();

        if ( l_logClasses == null )
        {
        	l_logClasses = "";
        }
		
		// indexOf is a plain substring test, so the class counts as present when its name appears
		// anywhere in the value, and the update is then skipped.
		if (l_logClasses.indexOf("com.bridelin.storageServer.classification.servlet.DocumentServletLog") == -1)
		{
			String l_append = ",com.bridelin.storageServer.classification.servlet.DocumentServletLog";
			// The separating comma is left off only when the current list is empty, so the stored
			// list never starts with a comma.
			if ( "".equals(l_logClasses) )
			{
				l_append = "com.bridelin.storageServer.classification.servlet.DocumentServletLog";
			}
			
			// The update has no group condition, so every server group's row of this parameter
			// receives the same value, built from the first row read above.
			PreparedStatement l_stmt = getPreparedStatement(" UPDATE XY_SERVER_GROUP_PARAMETERS " +
					" SET PARAMETER_VALUE = ? " +
					" WHERE PARAMETER_NAME = 'Bridelin.Log.CustomLogClasses' " );
					
			getDatabaseInfo().setUTF8String(l_stmt, 1, l_logClasses + l_append);
			l_stmt.execute();
		}
	}
	
	/**
	 * Removes the first index.wiki entry from the directory index file list. For
	 * "index.html,index.wiki,default.htm" the kept prefix is "index.html,", index.wiki and its
	 * following comma are skipped, and the result is "index.html,default.htm".
	 */
	public void stepUpdateDirectoryIndexFilesParam() throws SQLException, NoValueException, InstallModelException
	{
		String l_sql = "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = ?";
		PreparedStatement l_querystmt =getPreparedStatement(l_sql);
		getDatabaseInfo().setUTF8String( l_querystmt, 1, "Bridelin.Internal.DirectoryIndexFiles");
		ResultSet l_rset = l_querystmt.executeQuery();
		l_rset.next();
		String l_indexFiles = l_rset.getString(1);
		l_rset.close();

        if ( l_indexFiles != null )
        {
        	// Only the first occurrence is removed, and the match is a substring test, so text
        	// such as "myindex.wiki" would also be matched at its index.wiki part.
        	int l_index = l_indexFiles.indexOf("index.wiki");
        	if ( l_index != -1 )
        	{
        		StringBuffer l_strbuf = new StringBuffer();
        		l_strbuf.append(l_indexFiles.substring(0,l_index));
        		
        		// l_beginindex points just past index.wiki; the length checks stop charAt and
        		// substring from running past the end when the entry is last in the list.
        		int l_beginindex = l_index + "index.wiki".length();
                if (l_indexFiles.length() > l_beginindex) {
                    //if the next character is a comma, skip it.
                    if (l_indexFiles.charAt(l_beginindex) == ',')
                        l_beginindex += 1;
                    if (l_indexFiles.length() > l_beginindex) {
                        l_strbuf.append(l_indexFiles.substring(l_beginindex));
                    }
                }
                
                
                String l_value = l_strbuf.toString();
                // When index.wiki was the last entry, as in "index.html,index.wiki", the kept
                // prefix "index.html," ends with the separating comma, which is trimmed here to
                // give "index.html".
                if ( l_value.endsWith(","))
                {
                	l_value = l_value.substring(0 , l_value.length() -1);
                }
                
                
			// The update runs only when index.wiki was found, and it has no group condition, so
			// every server group's row of this parameter receives the new value.
			PreparedStatement l_stmt = getPreparedStatement(
					" UPDATE XY_SERVER_GROUP_PARAMETERS " +
					" SET PARAMETER_VALUE = ? " +
					" WHERE PARAMETER_NAME = 'Bridelin.Internal.DirectoryIndexFiles' " );
			getDatabaseInfo().setUTF8String(l_stmt, 1, l_value);
			l_stmt.execute();
        	}
        }
	}
	
	/**
	 * Resets the flags of XY_LIVE_DEAD_DESCRIPTION in the WFS namespace and
	 * XY_USER_EMAIL_AUTO_COMPLETE in the WebUI namespace to the values their G7.0.21 and G7.0.31
	 * entries pass: versioned, case sensitive, not readable and not writeable. One statement is
	 * rebound per pair, and a missing definition updates no row.
	 */
	public void stepFixLiveDeadUserEmailPropDefs() throws SQLException, InstallModelException, NoValueException
	{
		String l_updateSql = "UPDATE XY_PROPERTY_DEFINITIONS SET IS_VERSIONED = 'Y', CASE_SENSITIVE = 'Y', IS_READABLE = 'N', IS_WRITEABLE = 'N' " +
		"WHERE PROPERTY_NAME = ? AND NAMESPACE_ID = ? ";
		
		PreparedStatement l_stmt = getPreparedStatement(l_updateSql);
		getDatabaseInfo().setUTF8String(l_stmt, 1, "XY_LIVE_DEAD_DESCRIPTION");
		l_stmt.setInt(2, WFSID);
		l_stmt.executeUpdate();
		getDatabaseInfo().setUTF8String(l_stmt, 1, "XY_USER_EMAIL_AUTO_COMPLETE");
		l_stmt.setInt(2, WEBUI_ID);
		l_stmt.executeUpdate();
		l_stmt.close();
	}
	
	
	//replaces the group principal ids of the LDAP group mappings with internal principal ids
	public void stepConvertGroupuserTemplateMappingsToInternal() throws SQLException, InstallModelException, NoValueException
	{
		// Only mappings of type G are converted; afterwards LDAP_VALUE holds the decimal internal
		// principal id as text instead of the group principal id.
		String l_selectSql = "SELECT ID, LDAP_VALUE FROM XY_LDAP_USER_TEMPLATES WHERE MAPPING_TYPE = 'G' ";
		
		String l_idSelectSql = "SELECT INTERNAL_PRINCIPAL_ID FROM XY_PRINCIPAL_LOOKUPS WHERE PRINCIPAL_ID = ? ";
		
		String l_updateSql = "UPDATE XY_LDAP_USER_TEMPLATES SET LDAP_VALUE = ? WHERE ID = ? ";
		
		// The sequence is read and incremented in two separate statements; the value read before
		// the increment becomes the new internal id, so a NEXT_VALUE of 500 gives id 500 and
		// leaves 501 for the next caller.
		String l_sequenceSelectSql = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xyf_principal_lookups' ";
		
		String l_sequenceUpdateSql = "UPDATE XY_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + 1 WHERE SEQUENCE_NAME = 'xyf_principal_lookups' ";
		
		String l_insertSql = "INSERT INTO XY_PRINCIPAL_LOOKUPS (PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) VALUES (?, ?) ";
		
		PreparedStatement l_selectStmt = getPreparedStatement(l_selectSql);
		PreparedStatement l_idSelectStmt = getPreparedStatement(l_idSelectSql);
		PreparedStatement l_updateStmt = getPreparedStatement(l_updateSql);
		PreparedStatement l_sequenceSelectStmt = getPreparedStatement(l_sequenceSelectSql);
		PreparedStatement l_sequenceUpdateStmt = getPreparedStatement(l_sequenceUpdateSql);
		PreparedStatement l_insertStmt = getPreparedStatement(l_insertSql);
		
		ResultSet l_rset = l_selectStmt.executeQuery();
		int l_id = -1;
		String l_principalID = null;
		
		while ( l_rset.next() )
		{
			l_id = l_rset.getInt(1);
			
			l_principalID = l_rset.getString(2);
			
			getDatabaseInfo().setUTF8String(l_idSelectStmt, 1, l_principalID);
			
			ResultSet l_internalRset = l_idSelectStmt.executeQuery();
			
			// A principal with no lookup row gets one here. The lookup is executed again after the
			// insert, so the id used below is always read from the table, and a row that still
			// cannot be found stops the upgrade with an InstallModelException.
			if ( !l_internalRset.next() )
			{
				ResultSet l_seqRset = l_sequenceSelectStmt.executeQuery();
				if ( !l_seqRset.next() )
				{	
					throw new InstallModelException("CoreGlobalSchemaUpdateFrom60to70:326", "No value for 'xy_principal_lookups' sequence.");					
				}
				int l_internalPrincipalID = l_seqRset.getInt(1);
				
				l_seqRset.close();
				l_sequenceUpdateStmt.executeUpdate();
				
				getDatabaseInfo().setUTF8String(l_insertStmt, 1, l_principalID);
				l_insertStmt.setInt(2, l_internalPrincipalID);
				l_insertStmt.executeUpdate();
				l_internalRset.close();
				
				l_internalRset = l_idSelectStmt.executeQuery();
				if ( !l_internalRset.next() )
				{
					throw new InstallModelException ("CoreGlobalSchemaUpdateFrom60to70:345", "Unable to insert lookup table entry for: " + l_principalID + " Statement is [" + l_insertSql + "] {" + l_principalID + ", " + l_internalPrincipalID + "}");
				}
			}
			int l_internalID = l_internalRset.getInt(1);
			l_internalRset.close();
			
			// The internal id is stored as text, for example 742 becomes "742", because LDAP_VALUE
			// is a string column bound with setUTF8String.
			getDatabaseInfo().setUTF8String(l_updateStmt, 1, String.valueOf(l_internalID) );
			l_updateStmt.setInt(2, l_id);
			// ID selects one mapping row, so exactly one row must change; any other count aborts
			// with the principal and the mapping id in the message.
			if ( l_updateStmt.executeUpdate() != 1)
			{
				throw new InstallModelException ("CoreGlobalSchemaUpdateFrom60to70:345", "Unable to update Ldap group mapping principal: " + l_principalID + " Statement is [" + l_updateSql + "] {" + l_principalID + ", " + l_id + "}");
			}
		}
		l_rset.close();
		
		l_selectStmt.close();
		l_idSelectStmt.close();
		l_insertStmt.close();
		l_sequenceSelectStmt.close();
		l_sequenceUpdateStmt.close();
		l_updateStmt.close();
	}
	
	/**
	 * Upper-cases group mapping values only when groups are identified by dn. It is listed before
	 * G7.0.48_1, so the exact-match lookup there compares upper-case values with the dn-based
	 * principal ids that G7.0.17_1 upper-cased.
	 */
	public void stepCaseInsenetiveGroupUserTemplateMapping() throws SQLException, InstallModelException, NoValueException
	{
		if ( isGroupUniqueDN() )
		{
			String l_update = "UPDATE XY_LDAP_USER_TEMPLATES SET LDAP_VALUE = UPPER(LDAP_VALUE) WHERE MAPPING_TYPE = 'G'" ;
			PreparedStatement l_stmt = getPreparedStatement(l_update);
			l_stmt.executeUpdate();
			l_stmt.close();
		}
	}
	
	//inserts each system namespace unless a namespace with that name already exists
	public void stepPopulateSystemNamespaces() throws SQLException, InstallModelException, NoValueException
	{		
		// The same statement serves all seven system namespaces: parameter 1 is the fixed id,
		// parameter 2 the URI to insert and parameter 3 the same URI for the NOT EXISTS test, so a
		// URI already present keeps its row and its current id.
		PreparedStatement l_stmt = getInsertNamespaceStatement();
				
		l_stmt.setInt(1, DAVID);
    	getDatabaseInfo().setUTF8String(l_stmt, 2, DAVNS);
    	getDatabaseInfo().setUTF8String(l_stmt, 3, DAVNS);
    	l_stmt.executeUpdate();
    	
		l_stmt.setInt(1, WFSID);
    	getDatabaseInfo().setUTF8String(l_stmt, 2, WFSNS);
    	getDatabaseInfo().setUTF8String(l_stmt, 3, WFSNS);
		l_stmt.executeUpdate();
		
		l_stmt.setInt(1, XML_SCHEMAID);
		getDatabaseInfo().setUTF8String(l_stmt, 2, XML_SCHEMANS);
		getDatabaseInfo().setUTF8String(l_stmt, 3, XML_SCHEMANS);
		l_stmt.executeUpdate();
		
		l_stmt.setInt(1, XML_SCHEMA_INSTANCEID);
		getDatabaseInfo().setUTF8String(l_stmt, 2, XML_SCHEMA_INSTANCENS);
		getDatabaseInfo().setUTF8String(l_stmt, 3, XML_SCHEMA_INSTANCENS);
		l_stmt.executeUpdate();
		
		l_stmt.setInt(1, SOAP_ENCID);
		getDatabaseInfo().setUTF8String(l_stmt, 2, SOAP_ENCNS);
		getDatabaseInfo().setUTF8String(l_stmt, 3, SOAP_ENCNS);
		l_stmt.executeUpdate();

        l_stmt.setInt(1, WFS_ACLID);
        getDatabaseInfo().setUTF8String(l_stmt, 2, WFS_ACLNS);
        getDatabaseInfo().setUTF8String(l_stmt, 3, WFS_ACLNS);
        l_stmt.executeUpdate();
		
        l_stmt.setInt(1, WEBUI_ID);
        getDatabaseInfo().setUTF8String(l_stmt, 2, WEBUI_NS);
        getDatabaseInfo().setUTF8String(l_stmt, 3, WEBUI_NS);
    	l_stmt.executeUpdate();
	}
	
	public void stepRemoveWelcomeModuleContentDirParameter() throws SQLException, InstallModelException, NoValueException
	{
		// Deletes this parameter for every server group; when no row exists the delete changes
		// nothing, so a rerun leaves the table as it is.
		String l_sql = "DELETE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.WebUI.WelcomeModuleContentDir' ";		
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		l_stmt.execute();
	}

	public void stepRemoveForceOverrideParameter() throws SQLException, InstallModelException, NoValueException
	{
		// Deletes the parameter for every server group; a rerun finds no row and changes nothing.
		String l_sql = "DELETE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.Webui.Sharing.ForceOverrideChildren'";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		l_stmt.execute();
		l_stmt.close();
	}

	public void stepRemoveSetParentsReadable() throws SQLException, InstallModelException, NoValueException
	{
		// Deletes the parameter for every server group; a rerun finds no row and changes nothing.
		String l_sql = "DELETE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.Webui.Sharing.SetParentsReadable'";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		l_stmt.execute();
		l_stmt.close();
	}
		
	public void stepRemoveFullTextSearchParameter() throws SQLException, InstallModelException, NoValueException
	{
		// Deletes the parameter for every server group; a rerun finds no row and changes nothing.
		String l_sql = "DELETE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.StorageServer.FullTextSearchClass'";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);	
		l_stmt.execute();
		l_stmt.close();
	}
	
    public void stepCheckForRunningWorkflows( ) throws SQLException, InstallModelException, NoValueException
	{
    	//the check is skipped when enable_stop_workflows.xml is on the classpath
		if (getClass().getClassLoader().getResource("enable_stop_workflows.xml") == null)
		{
			// A running Routing and Approval process is a root process in state 2 that is neither
			// deleted nor a definition and has an IS_ROUTE_OPERAND or IS_LATE_NOTIFICATION
			// operand, as getWFWhereCondition builds it. One such row is enough to abort the
			// upgrade with the message below.
			String l_sql = 
				"SELECT * FROM XWF_PROCESS PROCESS INNER JOIN XWF_OPERAND OPERAND ON (PROCESS.REALID = OPERAND.PROCESS)" +
				getWFWhereCondition();
			
			PreparedStatement l_stmt = getPreparedStatement(l_sql);
			ResultSet l_rset = l_stmt.executeQuery();
			
			if(l_rset.next())
			{
				throw new InstallModelException(
	    				"CoreGlobalSchemaUpgradeFrom60To70:332",
	                    "******************************\n"
	                  + "Currently, there are Routing and Approval workflows running on the system.  "
	                  + "All running Routing and Approval workflows must be completed or stopped before the the system can be upgraded.\n"
	                  + "******************************\n",
	                  new Exception("Some running workflows found")
	                  );
			}
			if (l_rset != null) {
				l_rset.close();
			}
			if(l_stmt != null) {
				l_stmt.close();
			}
		}
	}
	
    public void stepCheckForLuceneIndexes( ) throws SQLException, InstallModelException, NoValueException
	{
 		// One statement is rebound to read two parameters in turn: the index location first, then
 		// the analyzer class name.
 		String l_sql = "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = ?";
		PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
		getDatabaseInfo().setUTF8String(l_stmt, 1, "Bridelin.Search.IndexLocation");
		ResultSet l_rset = l_stmt.executeQuery();
		
		l_rset.next();
		String l_indexLoc = l_rset.getString(1);
		l_rset.close();
		
		getDatabaseInfo().setUTF8String(l_stmt, 1, "Bridelin.Search.LuceneAnalyzer");
		l_rset = l_stmt.executeQuery();
		l_rset.next();
		String l_analyzerClassName = l_rset.getString(1);
		l_rset.close();
		l_stmt.close();
		
		// The index is reset only when both values are non-blank after trimming; with either
		// missing or blank, the step does nothing at all.
		if((l_indexLoc != null) && (l_indexLoc.trim().length() > 0) && (l_analyzerClassName != null) && (l_analyzerClassName.trim().length() > 0))
		{
			File l_indexDir = new File(l_indexLoc.trim() + File.separator + "index");
			// The index directory is the trimmed location plus the separator and "index", so a
			// location of "/data/search" gives "/data/search/index", and the Lucene lock directory
			// system property is pointed there for this JVM.
			System.setProperty("org.apache.lucene.lockDir",l_indexDir.getAbsolutePath());
			Analyzer l_luceneAnalyzer = null;
			try
			{
				// The analyzer class is loaded by name and created with its no-arg constructor;
				// any failure, including a class that is not an Analyzer and fails the cast, ends
				// the step with an InstallModelException that carries the class name.
				Class l_luceneAnalyzerClass = Class.forName(l_analyzerClassName.trim());
				l_luceneAnalyzer = (Analyzer)l_luceneAnalyzerClass.newInstance();
			}
			catch(Exception l_e)
			{
				throw new InstallModelException (
							"CoreGlobalSchemaUpgradeFrom60To70:164",
							"Could not instantiate the Lucene analyzer class " + l_analyzerClassName,
							l_e);
			}
			
			//creating the index writer with create=true replaces the existing index
			try{
				IndexWriter iw = new IndexWriter(l_indexDir,l_luceneAnalyzer,true);
				iw.close();
				getDatabaseInfo().getAnnouncer().announceShowMessage("SEARCH_INDEXES_DELETED", "G7.0.1_0");
			} catch (IOException l_ioe)
			{
				// An IOException is only announced; the step still completes and the upgrade
				// continues.
				getDatabaseInfo().getAnnouncer().announceShowMessage("COULD_NOT_DELETE_SEARCH_INDEXES", "G7.0.1_0");
			}
			
		}
	}

	/**
	 * Does nothing; entries that need a step slot without work, such as G7.0.4_0 and G7.0.4_4,
	 * name this method.
	 */
	public void stepNOP()
	{
	}
	
	public void stepAddAllowEditContentTypeParameter() throws SQLException, NoValueException, InstallModelException
	{
		// NOT EXISTS against BRIDELIN_DUAL makes the insert a no-op when the default group already
		// has the parameter, so the step can be rerun.
		String l_sql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) "+
			"SELECT 'default', 'Bridelin.Security.AllowEditContentType', 'TRUE' " +
			"FROM BRIDELIN_DUAL " +
			"WHERE NOT EXISTS  (SELECT 1 FROM XY_SERVER_GROUP_PARAMETERS " +
			"  WHERE GROUP_NAME = 'default' " +
			"  AND PARAMETER_NAME = 'Bridelin.Security.AllowEditContentType') "; 
		// The parameter is created only for the default group, with the value TRUE; other groups
		// get no row from this step.
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		l_stmt.execute();
	}
	
	public void stepMarkCaseInsensitivePrincipals() throws InstallModelException, SQLException, NoValueException
    {
		ResultSet l_setEnum = null;
		ArrayList<String> l_binds = new ArrayList<String>();
		
		// Only the LDAP user model is processed; with any other UserLifecycleClass value the step
		// does nothing.
		if ( isLDAPUserModel() )
		{
			// These flags decide which LDAP domain types getDomains returns; when neither users
			// nor groups are dn-identified, no domain matches and nothing is marked.
			boolean l_users = isUserUniqueDN();
			boolean l_groups = isGroupUniqueDN();
					
			String l_sqlUpdate = getMarkInsensitivePrincipal();
						
			try 
			{
				// Every DN is read and the result set is closed before any update runs, so the
				// batch updates never run while the domain query is still open.
				l_setEnum = getDomains(l_users, l_groups);
			    while ( l_setEnum.next() )
			    {
			    	l_binds.add(l_setEnum.getString(1));
			    }
			}
			finally
			{
				if ( l_setEnum != null )
					l_setEnum.close();
			}
									
			for ( String l_dbDN : l_binds ) {
				// Each domain DN is converted, upper-cased and used as a suffix: the pattern is %
				// followed by the escaped DN, so UPPER(PRINCIPAL_ID) LIKE it matches every
				// principal whose id ends with that DN, whatever its letter case.
				String l_safeDN = InstallerUtil.string2HttpSafe(l_dbDN).toUpperCase();
				String l_wildDN = "%" + escapeLikeCondition(l_safeDN);
		      
				// Each domain gets its own step id, G7.0.17_0 followed by the raw DN, together
				// with the lookup table, INTERNAL_PRINCIPAL_ID and the batch size, all passed to
				// the inherited batchUpdate.
				batchUpdate(l_sqlUpdate, new String[] {l_wildDN}, new int[] {}, XY_PRINCIPAL_LOOKUPS.getInstance(), l_safeDN, 
						getRestartTableName(), "G7.0.17_0" + (l_dbDN), INSENSITVE_BATCH_COUNT, XY_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID);
			}
		}
    }
	
	public void stepCaseInsensitiveDN() throws SQLException, InstallModelException, NoValueException
	{
		// Selects every principal still carrying the marker, highest internal id first. Each
		// processed row loses the marker, so running the same query again returns only the rows
		// not yet handled.
		PreparedStatement l_stmtQuery = getPreparedStatement("SELECT INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID FROM XY_PRINCIPAL_LOOKUPS "
				+ "WHERE PRINCIPAL_ID LIKE '" + escapeLikeCondition(PROCESS_INSENSITIVE) + "%' " + getEscapeClause() + " " 
				+ "ORDER BY INTERNAL_PRINCIPAL_ID DESC");
		
		PreparedStatement l_stmtUpdateValid = getCaseInsensitiveUpdateValidStatement();
		PreparedStatement l_stmtUpdateConflict = getPreparedStatement("UPDATE XY_PRINCIPAL_LOOKUPS "
				+ "SET PRINCIPAL_ID = " + getConcat("'_DELETED_CONFLICT_'", "?") + " " 
				+ "WHERE INTERNAL_PRINCIPAL_ID = ?");
		int l_updateCount;
		
		// Passes repeat while a pass handles a full batch. For 25000 marked rows the passes handle
		// 10000, 10000 and 5000 and then stop; for exactly 20000 a third pass finds nothing and
		// ends the loop.
		for ( int l_count = SEARCH_BATCH_COUNT; l_count == SEARCH_BATCH_COUNT; )
		{
			l_count = 0;
			ResultSet l_setQuery = l_stmtQuery.executeQuery();
			try 		
			{
                // Upper-case each marked principal; if the upper-cased id already exists,
                // the principal is marked as a deleted conflict instead.
				while ( l_setQuery.next() && l_count < SEARCH_BATCH_COUNT )
				{
					l_count++;
					int l_internalID = l_setQuery.getInt(1);
					String l_markedPrincipalID = l_setQuery.getString(2);
					// Removes the 21-character marker to get the id as it was before marking.
					String l_principalID = l_markedPrincipalID.substring(PROCESS_INSENSITIVE_LEN);
					
					getDatabaseInfo().setUTF8String(l_stmtUpdateValid, 1, l_principalID);
					l_stmtUpdateValid.setInt(2, l_internalID);
					getDatabaseInfo().setUTF8String(l_stmtUpdateValid, 3, l_principalID);
					// Parameters 1 and 3 both take the unmarked id; the row is upper-cased only if
					// no row already holds the upper-case id. For a marked "cn=Ann" with an
					// existing "CN=ANN", zero rows change and the conflict branch runs.
					l_updateCount = l_stmtUpdateValid.executeUpdate();
					
					// We failed to update the principal, so there was a conflict.
					if (l_updateCount == 0)
					{
						// On a conflict the row becomes _DELETED_CONFLICT_ followed by the
						// unmarked id, which removes the marker and, through the _DELETED test in
						// getMarkInsensitivePrincipal, keeps the row from being marked again.
						getDatabaseInfo().setUTF8String(l_stmtUpdateConflict, 1, l_principalID);
						l_stmtUpdateConflict.setInt(2, l_internalID);
						l_updateCount = l_stmtUpdateConflict.executeUpdate();
					}
					
					// Sanity check to make sure the update affected exactly one row.
					if (l_updateCount != 1)
					{
						throw new InstallModelException("CoreGlobalSchemaUpdateFrom60to70:399", "Sanity check failed: Unexpected update count: " + l_updateCount);
					}
				}
			}
			finally
			{
				if ( l_setQuery != null )
					l_setQuery.close();
			}
	        
			// Each pass commits, so a failure loses at most the current pass, and committed rows
			// are no longer marked and are not revisited.
			getConnection().commit();
		}
	}
        
	//gives the system principals their fixed internal ids
	public void stepCleanUpPrincipleLookups() throws SQLException, InstallModelException, NoValueException
	{
		// Each call moves one system principal to its fixed internal id, 1 to 5, committing after
		// each. Later steps rely on these ids: 3 for the authenticated-users role member and the
		// template ACL, 5 for the seeded template's owner.
		updatePrincipalRow("ALL_PRINCIPALS@PUBLIC", 1);
		updatePrincipalRow("NOBODY@PUBLIC", 2);
		updatePrincipalRow("AUTHENTICATED@PUBLIC", 3);
		updatePrincipalRow("OWNER@PUBLIC", 4);
		updatePrincipalRow("NO_USER@PUBLIC", 5);
	}
	
	public void stepAddTransactionLimitParameter() throws SQLException, InstallModelException, NoValueException
	{
		// Inserts -1 for the default group only when that group has no such parameter, so an
		// existing value is kept and a rerun inserts nothing.
		String l_sql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) " +
		"SELECT 'default', 'Bridelin.Internal.TransactionLimit', '-1' " +
		"FROM BRIDELIN_DUAL " +
		"WHERE NOT EXISTS  (SELECT 1 FROM XY_SERVER_GROUP_PARAMETERS " +
			"  WHERE GROUP_NAME = 'default' " + 
			"  AND PARAMETER_NAME = 'Bridelin.Internal.TransactionLimit') ";
		
		PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
		l_stmt.execute();
	}

	public void stepAddPageSearchLimitParameter() throws SQLException, InstallModelException, NoValueException
    {
		// Inserts 1000 for the default group only when that group has no such parameter, so an
		// existing value is kept.
		String l_sql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) " +
			"SELECT 'default', 'Bridelin.Internal.PagedSearchLimit', '1000' " +
			"FROM BRIDELIN_DUAL " +
			"WHERE NOT EXISTS  (SELECT 1 FROM XY_SERVER_GROUP_PARAMETERS " +
			"  WHERE GROUP_NAME = 'default' " + 
			"  AND PARAMETER_NAME = 'Bridelin.Internal.PagedSearchLimit') ";
		
		PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
		l_stmt.execute();
    }
	
	public void stepUpdateSavedSearchFormat() throws InstallModelException, NoValueException, SQLException
	{
		// The query reads SavedSearches values of owner type 1 from every version, but the update
		// below writes only the VERSION_NUMBER -1 row with the same owner, definition and
		// position.
		String l_sql = 
    		 "SELECT XP.STRING_VALUE, XP.PROPERTY_OWNER_ID, XP.VALUE_POSITION, XP.PROPERTY_DEFINITION_ID " +
    		 "FROM XY_PROPERTY_DEFINITIONS XPD, XY_PROPERTIES XP " +
             "WHERE XPD.NAMESPACE_ID = ? "  +
             " AND XPD.PROPERTY_NAME = ? " +
             "AND XPD.ID = XP.PROPERTY_DEFINITION_ID  " +
             "AND XP.PROPERTY_OWNER_TYPE=1 ";

    	String l_update = "UPDATE  XY_PROPERTIES SET STRING_VALUE = ? "+
    				      "WHERE PROPERTY_OWNER_TYPE = 1 " +
    				      "AND PROPERTY_OWNER_ID = ? "  + 
    				      "AND VERSION_NUMBER = -1 " +
    				      "AND PROPERTY_DEFINITION_ID = ? " + 
    				      "AND VALUE_POSITION = ? ";

    	ResultSet l_rset = null;
        PreparedStatement l_stmt = null;
        PreparedStatement l_updatestmt = null;
        try
        {
        	//each value is the saved search DASL followed by the search name in []
        	l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        	l_stmt.setInt(1, WEBUI_ID);
        	l_stmt.setString(2, "SavedSearches");
        	l_rset = l_stmt.executeQuery();
        	int l_count = 0;
            int l_ownerId, l_position, l_proddefid;
            String l_value;
            l_updatestmt = getGlobalSchemaPreparedStatement(l_update);
            
            while (l_rset.next())
            {
            	l_value = l_rset.getString(1);
            	l_ownerId = l_rset.getInt(2);
             	l_position = l_rset.getInt(3);
            	l_proddefid = l_rset.getInt(4);
                StringBuffer l_transformedvalue = new StringBuffer();
            	// Values the transform declines, for example one with no [name] part, one already
            	// marked as an advanced search or one searching inside a records management root,
            	// are left as stored.
            	if (transformSavedSearch(l_value, l_transformedvalue, getRMRootHashMap()))
            	{
            		l_updatestmt.setString(1, l_transformedvalue.toString());
            		l_updatestmt.setInt(2, l_ownerId);
            		l_updatestmt.setInt(3, l_proddefid);
            		l_updatestmt.setInt(4, l_position);
            		l_updatestmt.execute();
            	}
                if (l_count != 0 && (l_count % SEARCH_BATCH_COUNT) == 0)
                {
                    getGlobalSchemaConnection().commit();
                }
            }
            // The commit after the loop makes all the updates durable; the finally block then
            // closes the update statement, the result set and the query statement.
            getGlobalSchemaConnection().commit();
        }
        finally
        {
 			if (l_updatestmt != null){l_updatestmt.close();}
            if (l_rset != null){l_rset.close();l_rset=null;}
            if (l_stmt != null){l_stmt.close();}
        }
	}
	
	public void stepUpdateLastSearchFormat() throws InstallModelException, NoValueException, SQLException
	{
		String l_sql = 
    		 "SELECT XP.STRING_VALUE, XP.PROPERTY_OWNER_ID, XP.VALUE_POSITION, XP.PROPERTY_DEFINITION_ID " +
    		 "FROM XY_PROPERTY_DEFINITIONS XPD, XY_PROPERTIES XP " +
             "WHERE XPD.NAMESPACE_ID = ? "  +
             " AND XPD.PROPERTY_NAME = ? " +
             "AND XPD.ID = XP.PROPERTY_DEFINITION_ID " +
             "AND XP.PROPERTY_OWNER_TYPE=1 ";

    	String l_update = "UPDATE  XY_PROPERTIES SET STRING_VALUE = ? "+
    				      "WHERE PROPERTY_OWNER_TYPE = 1 " +
    				      "AND PROPERTY_OWNER_ID = ? "  + 
    				      "AND VERSION_NUMBER = -1 " +
    				      "AND PROPERTY_DEFINITION_ID = ? " +
    				      "AND VALUE_POSITION = ? ";

    	ResultSet l_rset = null;
        PreparedStatement l_stmt = null;
        PreparedStatement l_updatestmt = null;
        int l_count = 0;
        try
        {
        	//each value is a plain DASL document
        	l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        	l_stmt.setInt(1, WEBUI_ID);
        	l_stmt.setString(2, "LastSearch");
        	l_rset = l_stmt.executeQuery();
            int l_ownerId, l_position, l_proddefid;
            String l_value;
            l_updatestmt = getGlobalSchemaPreparedStatement(l_update);
            while (l_rset.next())
            {
            	l_value = l_rset.getString(1);
            	l_ownerId = l_rset.getInt(2);
             	l_position = l_rset.getInt(3);
            	l_proddefid = l_rset.getInt(4);
                StringBuffer l_transformedvalue = new StringBuffer();
            	// LastSearch values are plain DASL with no [name] suffix, so they go straight to
            	// transformSavedSearchDasl and only the rows it converts are updated.
            	if (transformSavedSearchDasl(l_value, l_transformedvalue, getRMRootHashMap()))
            	{
            		l_updatestmt.setString(1, l_transformedvalue.toString());
            		l_updatestmt.setInt(2, l_ownerId);
            		l_updatestmt.setInt(3, l_proddefid);
            		l_updatestmt.setInt(4, l_position);
            		l_updatestmt.execute();
            		
                    if (l_count != 0 && (l_count % SEARCH_BATCH_COUNT) == 0)
                    {
                        getGlobalSchemaConnection().commit();
                    }
            	}
            }
            getGlobalSchemaConnection().commit();
        }
        finally
        {
 			if (l_updatestmt != null){l_updatestmt.close();}
            if (l_rset != null){l_rset.close();l_rset=null;}
            if (l_stmt != null){l_stmt.close();}
        }
	}
	
	//copies the renamed private groups table back, split into tickets, contact lists and private groups
	public void stepRepopulatePrivateGroups() throws SQLException, InstallModelException, NoValueException
	{
		// The source is the XY_PRIVATE_GROUPS copy renamed at G7.0.28_1 with getUpgradePrefix; the
		// three WHERE variants below split its rows by membership, password and expiration into
		// three PG_TYPE values.
		String l_tmpPGTable = InstallerUtil.truncateTableName("XY_PRIVATE_GROUPS", getUpgradePrefix());
		String l_insertPrefix = "INSERT INTO XY_PRIVATE_GROUPS (SHORT_ID, GROUP_PRINCIPAL_ID, DISPLAY_NAME, "
			+ "OWNER_PRINCIPAL_ID, CREATION_DATE, GROUP_PASSWORD, GROUP_KEY, EXPIRATION_DATE, PG_TYPE) "
			+ "SELECT XP.SHORT_ID, XP.GROUP_PRINCIPAL_ID, XP.DISPLAY_NAME, XP.OWNER_PRINCIPAL_ID, XP.CREATION_DATE, "
			+ "XP.GROUP_PASSWORD, XP.GROUP_KEY, XP.EXPIRATION_DATE, ? "
			+ " FROM " + l_tmpPGTable + " XP ";
		String l_hasMembers = "EXISTS (SELECT 'X' FROM IDG_GROUP_MEMBERS GM "
			+ "WHERE GM.GROUP_PRINCIPAL_ID = XP.GROUP_PRINCIPAL_ID) ";
		
		// The three conditions are disjoint and together cover every row: a group with no members
		// is a ticket T; one with members and neither password nor expiration is a contact list
		// CL; one with members and a password or an expiration is a private group PG.
		String l_ticketWhere = "WHERE NOT " + l_hasMembers;
		String l_contactListWhere = "WHERE XP.GROUP_PASSWORD IS NULL AND XP.EXPIRATION_DATE IS NULL AND " + l_hasMembers;
		String l_privateGroupWhere = "WHERE (XP.GROUP_PASSWORD IS NOT NULL OR XP.EXPIRATION_DATE IS NOT NULL) AND "  + l_hasMembers;
		// Both window bounds are exclusive; batchPrivateGroupInsert sets them so that consecutive
		// windows together cover every id.
		String l_batchAnd = "AND XP.GROUP_PRINCIPAL_ID > ? AND XP.GROUP_PRINCIPAL_ID < ? ";
		//get the range
		PreparedStatement l_rangeSelect = getPreparedStatement("SELECT MIN(GROUP_PRINCIPAL_ID), MAX(GROUP_PRINCIPAL_ID) FROM " + l_tmpPGTable);
		ResultSet l_rangeResult = l_rangeSelect.executeQuery();
		if ( !l_rangeResult.next() )
		{
			throw new InstallModelException("CoreGlobalUpgrade60To70:stepRepopulatePrivateGroups", "Error getting range.");
		}
		// MIN and MAX of an empty table are NULL, which getInt reads as 0, so an empty table gives
		// a single window that inserts nothing.
		int l_min = l_rangeResult.getInt(1);
		int l_max = l_rangeResult.getInt(2);
		l_rangeResult.close();
		
		// Bind 1 is the PG_TYPE literal because the ? in the SELECT list comes before the two
		// window bounds; each call also records its own restart entries keyed by type.
		batchPrivateGroupInsert(l_insertPrefix + l_ticketWhere + l_batchAnd, "T", l_min, l_max, "POPULATING_TICKETS");
		batchPrivateGroupInsert(l_insertPrefix + l_contactListWhere + l_batchAnd, "CL", l_min, l_max, "POPULATING_CONTACT_LISTS");	
		batchPrivateGroupInsert(l_insertPrefix + l_privateGroupWhere + l_batchAnd, "PG", l_min, l_max, "POPULATING_PRIVATE_GROUPS");	
		
	}

	public void stepAbortRunningWorkflows() throws SQLException, NoValueException, InstallModelException
	{
		// Stops the processes selected by getWFWhereCondition through WorkflowStopper;
		// migrateRunningWorkflows calls this after a successful migration.
		WorkflowStopper.stepAbortRunningWorkflows(this, getWFWhereCondition());
	}
	
	public void stepAbortRunningWorkflowsAfterQuartz() throws SQLException, InstallModelException, NoValueException
	{
		// Aborts root processes found through the GLOBVAL.document operand, then clears RUNNING on
		// every lookup row still set to 1, so no lookup row reports a running flow afterwards.
		WorkflowStopper.stepAbortRunningWorkflows(this, getWFWhereConditionAfterQuartz());
		PreparedStatement l_stmt = getGlobalSchemaPreparedStatement("UPDATE XWF_DATA_LOOKUP SET RUNNING = 0 WHERE RUNNING = 1");
		l_stmt.execute();
	}
	
	public void migrateTemplates(Connection p_connection) throws SQLException, InstallModelException, NoValueException, WorkflowException
	{
		// The migration runs only when the install model has the WebUI parameter on, and it works
		// on the connection passed in.
		if ( isWebUIOn() )
		{
		    MigrateWorkflowTemplates l_migration = new MigrateWorkflowTemplates();
		    l_migration.migrateTemplate(p_connection);
		}
	}
	
	public void stepMigrateTemplates() throws SQLException, InstallModelException, NoValueException, WorkflowException
	{
		migrateTemplates(getGlobalSchemaConnection());
	}
	
	public void stepSeedWorkflowAbilityAndAssignToAuthenticatedUsersRole() throws SQLException, InstallModelException, NoValueException
	{
    	// Both the role seeding and the ability creation and assignment are skipped unless
    	// isWorkflowEnabled finds TRUE; the role is seeded first because the ability assignment
    	// looks the role up by name.
    	boolean l_isWorkflowEnabled = isWorkflowEnabled();
		if (l_isWorkflowEnabled)
		{
	       //Create the Roles 
	       seedAuthenticatedUsersRoles();
		     
	       //Create and assign the abilities to the workflow role
	       createAndAssignWorkflowAbilityToWorkflowRole();
		}
	} 

	public void migrateRunningWorkflows(Connection p_connection) throws SQLException, NoValueException, WorkflowException, InstallModelException
	{
		if ( isWebUIOn() )
		{
		    WorkflowInstanceMigrator60to70 l_migrator = new WorkflowInstanceMigrator60to70();
		    // The sequence update and the abort run only when the migrator reports true;
		    // needTurnOffIdentities is passed through so a subclass can change how the migrator
		    // inserts rows.
		    if (l_migrator.migrateWorkflows(p_connection, needTurnOffIdentities()))
		    {
		    	GlobalUpgradeData l_globals = GlobalUpgradeData.getInstance(p_connection);
		        long l_lastUsedValue = l_globals.getNextValue(GlobalUpgradeData.Counter.PROCESS_REALID);
		        // The counter value divided by 100 plus 10 goes to updateSequenceGenerator, which
		        // does nothing unless a subclass overrides it; for example 12345 gives 123 plus
		        // 10, that is 133, with long division.
		        updateSequenceGenerator(l_lastUsedValue / 100 + 10, p_connection);
		        stepAbortRunningWorkflows();
		    }
		}
	}
	
	public void stepMigrateRunningWorkflows() throws SQLException, NoValueException, WorkflowException, InstallModelException
	{
		migrateRunningWorkflows(getGlobalSchemaConnection());
	}
	
	public void stepFillLongOperandValues() throws SQLException, InstallModelException, NoValueException
	{
		// Copies LARGEVALUE2 into LARGEVALUE3 for every operand row; LARGEVALUE3 is added by the
		// G7.0.41_0 entry just before this step.
		PreparedStatement l_stmt = getPreparedStatement("UPDATE XWF_OPERAND SET LARGEVALUE3=LARGEVALUE2");
		l_stmt.execute();
		l_stmt.close();
	}
	
	//create the routing and approval template
	public void stepSeedRoutingAndApprovalWorkflowTemplate() throws SQLException, InstallModelException, NoValueException
	{
		boolean l_isWorkflowEnabled = isWorkflowEnabled();
		if ( l_isWorkflowEnabled )
		{
			if ( isWebUIOn() )
			{ 
				 // The header is bound as template id, label and description message keys, owner 5
				 // and modified-by 5 (the id stepCleanUpPrincipleLookups gives NO_USER@PUBLIC),
				 // the current time as last modified, and true for the shipped flag.
				 String l_seedSQL = getSeedRoutingAndApprovatTemplateHeaderSQL();
		    	 PreparedStatement l_stmtSeedTemplate = getPreparedStatement(l_seedSQL);
	    		 Timestamp l_currentTime = new java.sql.Timestamp(System.currentTimeMillis());
			     
	    		 getDatabaseInfo().setUTF8String(l_stmtSeedTemplate, 1, getSeedRoutingAndApprovatTemplateID());
			     getDatabaseInfo().setUTF8String(l_stmtSeedTemplate, 2, "XM_LABEL_WF_R_AND_A_TEMPLATE_NAME"); 
			     getDatabaseInfo().setUTF8String(l_stmtSeedTemplate, 3, "XM_LABEL_WF_R_AND_A_TEMPLATE_DESC"); 
			     l_stmtSeedTemplate.setInt(4, 5);
			     l_stmtSeedTemplate.setTimestamp(5, l_currentTime);
			     l_stmtSeedTemplate.setInt(6, 5);
			     l_stmtSeedTemplate.setBoolean(7, true);
			     l_stmtSeedTemplate.executeUpdate();
			     
			     // Chunks are stored in order with TEMPLATE_ORDER starting at 1, so reading the
			     // rows by that column and joining them gives back the full template XML.
			     String[] l_templateData = getSeedRoutingAndApprovatTemplateDataXML();
				     
				 l_stmtSeedTemplate = getPreparedStatement(getSeedRoutingAndApprovatTemplateDataSQL());
			     //insert the template xml in chunks
				 for ( int i = 0;  i < l_templateData.length; i++)
				 {
					 getDatabaseInfo().setUTF8String(l_stmtSeedTemplate, 1, getSeedRoutingAndApprovatTemplateID());
					 getDatabaseInfo().setUTF8String(l_stmtSeedTemplate, 2, l_templateData[i]);
					 l_stmtSeedTemplate.setInt(3, (i+1));
					 l_stmtSeedTemplate.executeUpdate();
				 }
				 
				 //published for authenticated users, no admin privilege
				 l_stmtSeedTemplate =  getPreparedStatement(getSeedRoutingAndApprovatAclSQL());
				 getDatabaseInfo().setUTF8String(l_stmtSeedTemplate, 1, getSeedRoutingAndApprovatTemplateID());
				 // Principal 3 is the id stepCleanUpPrincipleLookups fixes for
				 // AUTHENTICATED@PUBLIC; parameters 3 and 4 are the published and admin flags.
				 l_stmtSeedTemplate.setInt(2, 3);
				 getDatabaseInfo().setUTF8String(l_stmtSeedTemplate, 3, "Y");
				 getDatabaseInfo().setUTF8String(l_stmtSeedTemplate, 4, "N");
				 l_stmtSeedTemplate.executeUpdate();
			}
		}
	}
			
	public void stepFillFlowLocksTable() throws SQLException, InstallModelException, NoValueException
	{
		// Inserts one lock row per flow found by getFillLocksTableSQL; the table and its unique
		// index are created by the two entries listed just before this step.
		String l_fillSQL = getFillLocksTableSQL();
		PreparedStatement l_stmtSeedTemplate = getPreparedStatement(l_fillSQL);
		l_stmtSeedTemplate.executeUpdate();
	}
	
	public void stepMakeWikiLastModifiedPropsVersioned() throws SQLException, InstallModelException, NoValueException
	{
		// Sets IS_VERSIONED on two wiki panel property definitions in the WFS namespace with one
		// rebound statement; a definition that does not exist updates no row.
		String l_sql = "UPDATE XY_PROPERTY_DEFINITIONS SET IS_VERSIONED = 'Y' " +
		"WHERE PROPERTY_NAME = ? AND NAMESPACE_ID = ? ";

		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		getDatabaseInfo().setUTF8String(l_stmt, 1, "XY_WIKI_PANEL_LAST_MODIFIED");
		l_stmt.setInt(2, WFSID);
		l_stmt.executeUpdate();
		getDatabaseInfo().setUTF8String(l_stmt, 1, "XY_WIKI_PANEL_LAST_MODIFIED_BY");
		l_stmt.setInt(2, WFSID);
		l_stmt.executeUpdate();
		l_stmt.close();
	}

	public static String getFillLocksTableSQL() 
	{
		// The INSERT has no column list, so the selected FLOW_ID must line up with the columns of
		// XWF_FLOW_LOCKS; one row is produced for each lookup row that has a file id or a
		// parameter flag.
		return "INSERT INTO XWF_FLOW_LOCKS SELECT FLOW_ID FROM XWF_DATA_LOOKUP WHERE FILE_ID IS NOT NULL OR IS_PARAM IS NOT NULL";
	}
	
	public static String getSeedRoutingAndApprovatTemplateID()
	{
		// Fixed template id shared by the header row, the data chunks and the ACL row of the
		// seeded template, so all three inserts must use this same value.
		return "predefined_template_id_82412395678213";
	}
	
	public static String getSeedRoutingAndApprovatTemplateHeaderSQL()
	{
		// Seven placeholders in column order, which is the bind order used by
		// stepSeedRoutingAndApprovalWorkflowTemplate.
		return "INSERT INTO XWF_DOCFLOW_TEMPLATE_HEADER (TEMPLATE_ID, LABEL, DESCRIPTION, OWNER, LAST_MODIFIED, MODIFIED_BY, SHIPPED_BY_BRIDELIN) VALUES (?, ?, ?, ?, ?, ?, ?)";
	}
	public static String getSeedRoutingAndApprovatAclSQL()
	{
		// Bind order is template id, principal id, published flag, admin flag.
		return "INSERT INTO XWF_ACLS (TEMPLATE_ID, PRINCIPAL_ID, PUBLISHED_PRIV, ADMIN_PRIV) VALUES(?, ?, ?, ?)";
	}
	
	public static String getSeedRoutingAndApprovatTemplateDataSQL()
	{
		// Bind order is template id, one chunk of the template XML, and the chunk's 1-based
		// position.
		return "INSERT INTO XWF_DOCFLOW_TEMPLATE_DATA (TEMPLATE_ID, TEMPLATE_DATA , TEMPLATE_ORDER) VALUES (?, ?, ?)";
	}
	
	public static String[] getSeedRoutingAndApprovatTemplateDataXML()
	{
		
		//the template xml, split below into chunks of at most 900 characters
		String l_templateData =  "<docflow_template notify='true' submitteradmin='true' " +
				"    notifywho='PROCESS_SUBMITTER'>" +
				"<steps  id='0' lastId='384'>" +
		        "    <if>" +
		        "<steps  id='6' lastId='1'>" +
		        "        <steps  id='7' lastId='1'>" +
		        "        <step  id='10' customstep='com.bridelin.webview.workflow.extensions.approval.ApprovalStep'" +
		        "             params_enabled='true'" +
		        "             params_instr='XM_LABEL_WF_R_AND_A_TEMPLATE_PARINSTR'>" +
		        "        <com_bridelin_approval parallel='false'" +
		        "             instructions='XM_LABEL_WF_R_AND_A_TEMPLATE_INSTR'>" +
		        "        </com_bridelin_approval>" +
		        "        </step>" + 
		        "        </steps>" +
		        "        <then>" +
		        "        <steps  id='8' lastId='1'>" +
		        "        <step  id='11'" +
		        "             customstep='com.bridelin.webview.workflow.extensibility.def.NoopStep'" +
		        "             params_enabled='false'" +
		        "             params_instr=''>" +
		        "        <com_bridelin_noopstep/>" +
		        "        </step>" +
		        "        </steps>" +
		        "        </then>" +
		        "        <else>" +
		        "        <steps  id='9' lastId='1'>" +
		        "        <step  id='363'" +
		        "             customstep='com.bridelin.webview.workflow.extensions.control.RestartOrAbortStep'" +
		        "             params_enabled='false'" +
		        "             params_instr='XM_LABEL_WF_DEFAULT_RT_PAR_INSTRS'>" +
		        "        <com_bridelin_restart_or_abort_flow" +
		        "             instr='XM_LABEL_WF_R_AND_A_TEMPLATE_RESTART_INSTR'/>" +
		        "        </step>" +
		        "        </steps>" +
		        "        </else>" +
		        "    </steps>" +
		        "</if>" +
		        "</steps>" +
		        "</docflow_template>";
		
		// Chunk count is the length divided by 900, plus one for any remainder; a 2000-character
		// template gives 2 + 1 = 3 chunks of 900, 900 and 200 characters, while exactly 1800
		// characters gives 2.
		int l_xmlDataLength = l_templateData.length()/900 + (l_templateData.length()%900 > 0 ? 1 : 0);
		String l_xmlData[] = new String[l_xmlDataLength];
		for ( int i = 0 ; i < l_xmlData.length; i++ )
		{
			// The last chunk takes what is left, which is 900 characters or fewer, and the loop
			// ends with the string emptied.
			if ( l_templateData.length() <= 900 )
			{
				l_xmlData[i] = l_templateData;
				l_templateData = "";
			}
			else
			{
				l_xmlData[i] = l_templateData.substring(0, 900);
				l_templateData = l_templateData.substring(900);
			}
		}
		return l_xmlData;
	}
	
	/**
	 * The G7.0.45_0 entry names this method; in this class it changes nothing in XY_FILE_SYSTEMS.
	 */
	public void stepUpdateJDBCDriverName() throws SQLException, InstallModelException, NoValueException
	{
		//NOP
	}

	protected CoreGlobalSchema70Upgrader(GlobalSchemaInfo p_dbInfo)
	{
		// Hands the global schema info to CoreGlobalSchemaUpgrader; only subclasses can call this
		// constructor because the class is abstract.
		super(p_dbInfo);
	}

	protected PreparedStatement getInsertNamespaceStatement() throws SQLException, InstallModelException, NoValueException
	{
		// Parameter 1 is the id, 2 the URI to insert and 3 the same URI for the NOT EXISTS test;
		// the test is by URI only, so a row holding the URI under another id is left as it is.
		PreparedStatement l_stmt = getPreparedStatement("INSERT INTO XY_NAMESPACES " +
				"(NAMESPACE_ID, NAMESPACE_NAME) " +
				"SELECT  ?, ? " +
				"FROM BRIDELIN_DUAL " +
				"WHERE NOT EXISTS  (SELECT 1 FROM XY_NAMESPACES " +
				"WHERE NAMESPACE_NAME = ?)");
		
		return l_stmt;
		
	}
	//inserts in id ranges of PRIVATE_GROUP_BATCH_COUNT, recording each completed range for restarts
	protected void batchPrivateGroupInsert(String p_insert, String p_type, int p_min, int p_max, String p_msg) 
		throws SQLException, NoValueException, InstallModelException
	{
		// Windows start one below the minimum and advance by PRIVATE_GROUP_BATCH_COUNT - 1 so that
		// the exclusive bounds leave no gaps. With min 1 and max 25000 the windows are (0,10000),
		// (9999,19999) and (19998,29998), covering ids 1 to 9999, 10000 to 19998 and 19999 to
		// 29997.
		int l_greater = p_min -1;
		int l_less = l_greater + PRIVATE_GROUP_BATCH_COUNT;
		Connection l_conn = getConnection();
		PreparedStatement l_update = getPreparedStatement(p_insert);
		while (l_greater <= p_max)
		{
			// The restart id combines a fixed stem, the type and the lower bound, for example
			// G7.0.27_12_T_0, so each type and window is tracked on its own.
			String l_stepID = "G7.0.27_12_" + p_type + "_" + l_greater;
			
			if ( !isStepCompleted(getRestartTableName(), l_stepID, l_conn) )
			{
				l_update.setString(1, p_type);
				l_update.setInt(2, l_greater);
				l_update.setInt(3, l_less);
				l_update.executeUpdate();
				// Each window is recorded as completed right after its insert, so a restart skips
				// the windows already copied; the message shows the bounds, for example [0-10000].
				setStepCompleted(getRestartTableName(), l_stepID, l_conn, p_msg, new String[] {"[" + l_greater + "-" + l_less + "]"});
			}
			
			l_greater = l_less - 1;
			l_less = l_greater + PRIVATE_GROUP_BATCH_COUNT;
		}
		
		l_update.close();
	}
	
	protected String getRightOperator(String p_strColumn, String p_strStart) {
	    // Builds SUBSTR(column, start), the text from position start to the end; SUBSTR counts
	    // from 1.
	    return "SUBSTR(" + p_strColumn + ", " + p_strStart + ")";
	} 
	
	protected  String getConcat(String p_strLeft, String p_strRight) {
	    // Joins two SQL expressions with the || operator; getMarkInsensitivePrincipal and the
	    // conflict rename in stepCaseInsensitiveDN build their SET clauses with it.
	    return p_strLeft + " || " + p_strRight;
	}
	
	protected PreparedStatement getLogProcessingPrincipals() throws SQLException, NoValueException, InstallModelException
	{
		// Joins each user to its virtual server and to a lookup row whose principal id starts with
		// __LOG_PROCESSING__, returning at most LOG_PRINCIPAL_LIMIT rows per call.
		return this.getPreparedStatement("SELECT IU.PRINCIPAL_ID, IU.USERNAME, VS.NAME, IU.DISPLAY_NAME " +
				"FROM IDG_USERS IU, XY_VIRTUAL_SERVERS VS, XY_PRINCIPAL_LOOKUPS XPL " +
				"WHERE IU.USER_SERVER = VS.ID " +
				"AND IU.PRINCIPAL_ID = XPL.INTERNAL_PRINCIPAL_ID " +
				"AND XPL.PRINCIPAL_ID LIKE '__LOG_PROCESSING__%' LIMIT " + LOG_PRINCIPAL_LIMIT);
	}
	
	/**
	 * Hook called by migrateRunningWorkflows with the derived sequence value; this class leaves
	 * the sequence unchanged.
	 */
	protected void updateSequenceGenerator(long p_newValue, Connection p_dbcon) 
		throws SQLException, NoValueException, InstallModelException
	{
	    // NOP by default
	}
	
	protected boolean needTurnOffIdentities()
	{
	    // Passed to WorkflowInstanceMigrator60to70.migrateWorkflows; this class returns false and
	    // a subclass may return true.
	    return false;
	}

	/**
	 * Returns true when any server group has this parameter with exactly this value; the
	 * comparison follows the database's own string comparison.
	 */
	protected boolean isExpectedParameter(String p_param, String p_expected) throws SQLException, NoValueException, InstallModelException
	{
        PreparedStatement l_stmt = null;
        ResultSet l_set = null;
        try
        {
        	l_stmt = getGlobalSchemaPreparedStatement("SELECT 1 FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = ? AND PARAMETER_VALUE = ?");
        	l_stmt.setString(1, p_param);
        	l_stmt.setString(2, p_expected);
        	l_set = l_stmt.executeQuery();
        	
        	return l_set.next();
        }
        finally
        {
        	if ( l_set != null )
        		l_set.close();
        	if ( l_stmt != null )
        		l_stmt.close();
        }
	}
	
	protected boolean isGroupUniqueDN() throws SQLException, NoValueException, InstallModelException
	{
		// Groups count as dn-identified when any server group has GroupUniqueIDAttributeName set
		// to dn.
		return isExpectedParameter("Bridelin.Ldap.GroupUniqueIDAttributeName", "dn");
	}
	
	protected boolean isUserUniqueDN() throws SQLException, NoValueException, InstallModelException
	{
		// Users count as dn-identified when any server group has UserUniqueIDAttributeName set to
		// dn.
		return isExpectedParameter("Bridelin.Ldap.UserUniqueIDAttributeName", "dn");
	}
	
	protected boolean isLDAPUserModel() throws SQLException, NoValueException, InstallModelException
	{
		// The LDAP user model is recognised only by this exact class name in UserLifecycleClass.
		return isExpectedParameter("Bridelin.Security.UserLifecycleClass", "com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager");
	}
	
	protected boolean isStandardUserModel() throws SQLException, NoValueException, InstallModelException
	{
		// The standard user model is recognised only by this exact class name in
		// UserLifecycleClass.
		return isExpectedParameter("Bridelin.Security.UserLifecycleClass", "com.bridelin.security.DefaultPrincipalManager");
	}

	/**
	 * Fails if any principal is still marked for log processing.
	 */
    public void sanityLogProcessed() throws InstallModelException, SQLException, NoValueException
    {
		ResultSet l_setSanity = null;
		try 
		{
			// One row with a principal id starting with __LOG_PROCESSING__ is enough to fail.
			PreparedStatement l_stmt = getPreparedStatement("SELECT 1 FROM XY_PRINCIPAL_LOOKUPS WHERE PRINCIPAL_ID LIKE '__LOG_PROCESSING__%'");
			l_setSanity = l_stmt.executeQuery();
		    if ( l_setSanity.next() )
		    {
		        throw new InstallModelException("GlobalSchemaUpgradeFrom60to70:178", "Not all principals processed");
		    }
		} 
		finally
		{
			if ( l_setSanity != null )
				l_setSanity.close();
		}
    }
	
	//returns the DNs of the LDAP domains whose principals are identified by dn
	protected ResultSet getDomains(boolean p_users, boolean p_groups) throws SQLException, NoValueException, InstallModelException
	{
		// WHERE 0=1 starts the OR chain with a false term, so each optional clause can begin with
		// OR; with neither flag set the query returns no rows. Active Directory root domains are
		// included when either flag is set.
		PreparedStatement l_stmtEnum = getGlobalSchemaPreparedStatement( "SELECT DN FROM XY_LDAP_DOMAINS " +
				"WHERE 0=1 " +
				(!p_users && !p_groups ? "" : "OR DN_TYPE_FLAG = ? ") +
				(p_users ? "OR DN_TYPE_FLAG = ? OR DN_TYPE_FLAG = ? " : "") +
				(p_groups ? "OR DN_TYPE_FLAG = ? " : "") );
		
		int l_param = 0;
		
		if ( p_users || p_groups )
		{
			// Parameter indexes follow the clauses in the order they were appended; for users
			// only, index 1 is ACTIVE_DIR_ROOT_DOMAIN, 2 USER_DOMAIN and 3 DEFAULT_USER_DOMAIN.
			l_stmtEnum.setString(++l_param, "ACTIVE_DIR_ROOT_DOMAIN");
		}
		
		if ( p_users )
		{
	        l_stmtEnum.setString(++l_param, "USER_DOMAIN");
	        l_stmtEnum.setString(++l_param, "DEFAULT_USER_DOMAIN");
		}
		
		if ( p_groups )
		{
	        l_stmtEnum.setString(++l_param, "GROUP_DOMAIN");
	    }
		
	    return l_stmtEnum.executeQuery();
	}
	
	protected String getMarkInsensitivePrincipal() throws SQLException
	{
		// Prefixes the marker to matching ids, skipping ids already marked and ids beginning with
		// _DELETED, so a rerun does not mark a row twice and conflict rows stay out. Each LIKE
		// carries its own ESCAPE clause because the escaped literals contain $.
		return "UPDATE XY_PRINCIPAL_LOOKUPS " 
			+ "SET PRINCIPAL_ID = " + getConcat("'" + PROCESS_INSENSITIVE + "'", "PRINCIPAL_ID") + " "
			+ "WHERE "
			+ "UPPER(PRINCIPAL_ID) LIKE ? " + getEscapeClause() + " " 
			+ "AND PRINCIPAL_ID NOT LIKE '" + escapeLikeCondition(PROCESS_INSENSITIVE) + "%' " + getEscapeClause()
			+ "AND PRINCIPAL_ID NOT LIKE '" + escapeLikeCondition("_DELETED") + "%' " + getEscapeClause();
	}

	protected PreparedStatement getCaseInsensitiveUpdateValidStatement() throws SQLException, NoValueException, InstallModelException
	{
		// Parameter 1 and parameter 3 take the same unmarked id; the NOT EXISTS makes the update
		// change zero rows when the upper-case id already belongs to another row.
		return getPreparedStatement("UPDATE XY_PRINCIPAL_LOOKUPS "
				+ "SET PRINCIPAL_ID = UPPER(?) "
				+ "WHERE INTERNAL_PRINCIPAL_ID = ? AND NOT EXISTS "
				+ "(SELECT 1 FROM XY_PRINCIPAL_LOOKUPS XPM WHERE XPM.PRINCIPAL_ID = UPPER(?))");
	}

	protected String escapeLikeCondition(String p_condition) {
		// Puts the escape character before each %, _ and $, so "_PROCESS_INSENSITIVE_" becomes
		// "$_PROCESS$_INSENSITIVE$_" and LIKE matches the underscores literally instead of as
		// single-character wildcards.
		return p_condition.replaceAll("([%_" + getEscapeReplace() + "])", getEscapeReplace() + "$1");
	}
	
	protected String getEscapeReplace() {
		// The Java string is the two characters \ and $. Inside the regex character class it
		// stands for a literal $, and as replacement text it inserts a literal $, matching the
		// ESCAPE '$' clause.
		return "\\$";
	}
	
	protected String getEscapeClause() {
		// Appended after each LIKE that uses escaped text; a subclass changing the escape
		// character must change getEscapeReplace to match.
		return "ESCAPE '$'";
	}
	
	protected String getWFWhereCondition()
	{
		// Root, non-deleted, non-definition processes in state 2 that carry a route or
		// late-notification operand; the caller supplies the PROCESS and OPERAND aliases through
		// its join.
		return " WHERE PROCESS.STATE = 2"
         + " AND PROCESS.ISROOT = 1 AND PROCESS.ISDELETED = 0 AND PROCESS.ISDEFINITION = 0"
         + " AND (OPERAND.LABEL = 'IS_ROUTE_OPERAND' OR OPERAND.LABEL = 'IS_LATE_NOTIFICATION')";
	}
	
	protected String getWFWhereConditionAfterQuartz()
	{
		// Same process conditions, but selected through the GLOBVAL.document operand instead of
		// the route and late-notification operands.
		return " WHERE PROCESS.STATE = 2"
         + " AND PROCESS.ISROOT = 1 AND PROCESS.ISDELETED = 0 AND PROCESS.ISDEFINITION = 0"
         + " AND (OPERAND.LABEL = 'GLOBVAL.document')";
	}
	
	protected boolean isWorkflowEnabled() throws SQLException, InstallModelException, NoValueException
	{
		// Reads Bridelin.Workflow.Enabled; only the first row returned is looked at, and a missing
		// row leaves the result false.
		PreparedStatement l_stmtIsWorkflowEnabled = getPreparedStatement(  "SELECT PARAMETER_VALUE" + 
				"    FROM XY_SERVER_GROUP_PARAMETERS" + 
				"    WHERE PARAMETER_NAME = ? ");
		
		l_stmtIsWorkflowEnabled.setString(1, "Bridelin.Workflow.Enabled");
		
		ResultSet l_rsetIsWorkflowEnabled = null;
		boolean l_isWorkflowEnabled = false;
	    try
	    {
	    	l_rsetIsWorkflowEnabled = l_stmtIsWorkflowEnabled.executeQuery();
	    	if ( l_rsetIsWorkflowEnabled.next() )
	    	{
			String l_isWorkFlowEnabledStringValue = l_rsetIsWorkflowEnabled.getString(1);	
				// TRUE in any letter case enables workflow; any other value leaves the result
				// false.
				if (l_isWorkFlowEnabledStringValue.equalsIgnoreCase("TRUE"))
				{
					l_isWorkflowEnabled = true;
				}
			}		
	    }
	    finally
		{	
		    if(l_rsetIsWorkflowEnabled != null)
		    {
		        l_rsetIsWorkflowEnabled.close();
		        l_rsetIsWorkflowEnabled = null;
		    }
		}
	    return l_isWorkflowEnabled;
	}
	
	protected void seedAuthenticatedUsersRoles() throws SQLException, InstallModelException, NoValueException
	{
		// For every virtual server, creates the authenticated-users role if missing and adds
		// principal 3 as a member if missing, taking role ids from the xy_roles sequence.
		PreparedStatement l_stmtVS = getPreparedStatement("SELECT ID FROM XY_VIRTUAL_SERVERS ");
		//Insert the new role
		PreparedStatement l_stmtInsertRole = getPreparedStatement(getInsertRoleSQL());
		//Insert the role principals
		PreparedStatement l_stmtInsertPrincipal = getPreparedStatement(getAddPrincipalToRoleSQL());
		//Get the sequence number for Role Id		
		PreparedStatement l_stmtSeqNextVal = getPreparedStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = '" 
				+ "xy_roles" + "' ");
		//Update the sequence number for Role Id
		PreparedStatement l_stmtUpdateSeq = getPreparedStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = '"
				+ "xy_roles" + "' ");
		
		ResultSet l_rsetVS = null;
	    try
	    {
			l_rsetVS = l_stmtVS.executeQuery();
			
			// Loop through all the virtual servers	
			while ( l_rsetVS.next() )
			{
				// Get the VS Id
		        int l_vsID = l_rsetVS.getInt(1);
	
		        ResultSet l_rsetSeqNextVal = null;
		        try 
		        {
		            // 1.  Get the sequence number
		            l_rsetSeqNextVal = l_stmtSeqNextVal.executeQuery();
		            // The current NEXT_VALUE is used directly as the new role id.
		            l_rsetSeqNextVal.next();
		            int l_seqNextValue = l_rsetSeqNextVal.getInt(1);
		            
		            // 2.  Create the role
		            l_stmtInsertRole.setInt(1, l_seqNextValue);
		            // Parameters 6 and 7 repeat the role name and virtual server id for the NOT
		            // EXISTS test, so an existing role on this server is not inserted again.
		            getDatabaseInfo().setUTF8String(l_stmtInsertRole, 2, XY_ROLE_AUTHENTICATED_USERS_ROLE);
		            getDatabaseInfo().setUTF8String(l_stmtInsertRole, 3, XY_ROLE_AUTHENTICATED_USERS_ROLE_DESC);
		            l_stmtInsertRole.setInt(4, l_vsID);
		            l_stmtInsertRole.setString(5, "Y");
		            getDatabaseInfo().setUTF8String(l_stmtInsertRole, 6, XY_ROLE_AUTHENTICATED_USERS_ROLE);
		            l_stmtInsertRole.setInt(7, l_vsID);
		            l_stmtInsertRole.executeUpdate();
		            
		            // 3.  Add authenticated users principal.
		            l_stmtInsertPrincipal.setInt(1, 3);
		            getDatabaseInfo().setUTF8String(l_stmtInsertPrincipal, 2, XY_ROLE_AUTHENTICATED_USERS_ROLE);
		            l_stmtInsertPrincipal.setInt(3, l_vsID);
		            l_stmtInsertPrincipal.setInt(4, 3);
		            l_stmtInsertPrincipal.executeUpdate();
		            
		            // 4.  Update sequence
		            l_stmtUpdateSeq.setInt(1, l_seqNextValue + 1);
		            l_stmtUpdateSeq.executeUpdate();		
		        }
		        finally
		        {	
		            if (l_rsetSeqNextVal != null)
		            {
		                l_rsetSeqNextVal.close();
		                l_rsetSeqNextVal = null;
		            }
		        }
			}
	    }
	    finally
		{	
		    if(l_rsetVS != null)
		    {
		        l_rsetVS.close();
		        l_rsetVS = null;
		    }
		}		
	}
	
	protected void createAndAssignWorkflowAbilityToWorkflowRole() throws SQLException, InstallModelException, NoValueException
	{
		// Runs two AddAbilityUpgradeStep objects directly with step ids G7.0.27_1 and G7.0.27_2;
		// neither id has its own entry in getUpgradeSteps, as the comment on the G7.0.27_3 entry
		// notes.
		AddAbilityUpgradeStep l_stepUseAbility = new AddAbilityUpgradeStep(MAJOR_VERSION, 0, 26, "XY_ABILITY_CAN_USE_WORKFLOW", "XY_ABILITY_CAN_USE_WORKFLOW_DESC", new String[0], AddAbilityUpgradeStep.GLOBAL_ABILITY_VIRTUAL_SERVER, "G7.0.27_1");
		l_stepUseAbility.step(this);

		AddAbilityUpgradeStep l_stepAdminAbility = new AddAbilityUpgradeStep(MAJOR_VERSION, 0, 13, "XY_ABILITY_WORKFLOW_ADMIN", "XY_ABILITY_WORKFLOW_ADMIN_DESC", new String[0], AddAbilityUpgradeStep.GLOBAL_ABILITY_VIRTUAL_SERVER, "G7.0.27_2");
		l_stepAdminAbility.step(this);
		
		ResultSet l_rsetAbilityID = null;
		int l_abilityID  = 0 ;
		try
		{
			// Looks up the id of the use-workflow ability just created, which the assignment below
			// needs.
			String l_abilitySQL = "SELECT ABILITY_ID FROM XY_ABILITIES WHERE ABILITY_NAME = ?";
			PreparedStatement l_stmtAbilityID = getPreparedStatement(l_abilitySQL);
			getDatabaseInfo().setUTF8String(l_stmtAbilityID, 1, "XY_ABILITY_CAN_USE_WORKFLOW");
			l_rsetAbilityID = l_stmtAbilityID.executeQuery(); 
			l_rsetAbilityID.next();
			l_abilityID = l_rsetAbilityID.getInt(1);
		}
		finally
		{
            if(l_rsetAbilityID != null)
            {
            	l_rsetAbilityID.close();
            	l_rsetAbilityID = null;
            }
		}
        
        // Only the use-workflow ability is assigned; the admin ability is created but not linked
        // to any role here. The role is matched by name alone, so every virtual server's
        // authenticated-users role receives the ability.
        if (l_abilityID > 0)
        {
    		// Link Ability with role
			String l_assignAbilitySQL = getAddAbilityToRoleSQL();
			PreparedStatement l_stmtAssignAbility = getPreparedStatement(l_assignAbilitySQL); 
			l_stmtAssignAbility.setInt(1, l_abilityID);
			getDatabaseInfo().setUTF8String(l_stmtAssignAbility, 2, XY_ROLE_AUTHENTICATED_USERS_ROLE);
			l_stmtAssignAbility.setInt(3, l_abilityID);
		    l_stmtAssignAbility.executeUpdate();       
        }		
	}
	
	protected String getInsertRoleSQL() throws NoValueException
	{
		// Seven placeholders: id, name, description, virtual server and protected flag, then name
		// and virtual server again for the NOT EXISTS test.
		String l_sql = "INSERT INTO XY_ROLES (ROLE_ID, ROLE_NAME, DESCRIPTION, VIRTUAL_SERVER, PROTECTED_FLAG) "
			+ "SELECT ?, ?, ?, ?, ?    "
			+ "FROM BRIDELIN_DUAL    "
			+ "WHERE NOT EXISTS (SELECT 1                      "
			+ "FROM XY_ROLES                      "
			+ "WHERE ROLE_NAME = ?                      "
			+ "AND VIRTUAL_SERVER = ?) ";
		
		return l_sql;
	}
	
	protected String getAddPrincipalToRoleSQL() throws NoValueException
	{
		// Bind order is principal id, role name, virtual server, principal id again for the NOT
		// EXISTS test.
		String l_sql = "INSERT INTO XY_ROLE_PRINCIPALS (ROLE_ID, PRINCIPAL_ID) "
			+ "SELECT XY_ROLES.ROLE_ID, ?    "
			+ "FROM XY_ROLES    "
			+ "WHERE XY_ROLES.ROLE_NAME = ?   "
			+ "AND XY_ROLES.VIRTUAL_SERVER = ?   "
			+ "AND NOT EXISTS (SELECT 1                      "
			+ "FROM XY_ROLE_PRINCIPALS                      "
			+ "WHERE XY_ROLE_PRINCIPALS.ROLE_ID = XY_ROLES.ROLE_ID                      "
			+ "AND PRINCIPAL_ID =  ?) ";
		return l_sql;
	}
	
	protected String getAddAbilityToRoleSQL() throws NoValueException
	{
		// Bind order is ability id, role name, ability id again; with no virtual server condition,
		// one execution covers every role of that name.
		String l_sql = "INSERT INTO XY_ROLE_ABILITIES (ROLE_ID, ABILITY_ID) "
			+ "SELECT XY_ROLES.ROLE_ID, ?    "
			+ "FROM XY_ROLES    "
			+ "WHERE XY_ROLES.ROLE_NAME = ?   "
			+ "AND NOT EXISTS (SELECT 1                    "
			+ "FROM XY_ROLE_ABILITIES                    "
			+ "WHERE XY_ROLE_ABILITIES.ROLE_ID = XY_ROLES.ROLE_ID                    "
			+ "AND XY_ROLE_ABILITIES.ABILITY_ID = ?) ";
		return l_sql;
	}
	
	protected String getCopyDataLookUpSQL( String p_from, boolean p_addNewerColumns )
	{
		// With p_addNewerColumns false, both lists hold the ten base columns; with true, FLOW_NAME
		// and DUE_DATE are appended to both, so the INSERT and SELECT column lists always match.
		String l_sql = "INSERT INTO XWF_DATA_LOOKUP (FLOW_ID, FILE_ID, TEMPLATE_ID, PROCESS_OWNER, " +
				"TEMPLATE_OWNER, PARTICIPANT, START_DATE, IS_LATE, RUNNING, IS_PARAM " +
				( p_addNewerColumns ? ", FLOW_NAME, DUE_DATE" : "" )+
				") " +
				"SELECT FLOW_ID, FILE_ID, TEMPLATE_ID, PROCESS_OWNER, " +
				"TEMPLATE_OWNER, " +
				"PARTICIPANT, START_DATE, IS_LATE, RUNNING, IS_PARAM" +
				( p_addNewerColumns ? ", FLOW_NAME, DUE_DATE " : " " ) + 
				"FROM " + p_from;
		return l_sql;
	}
	
	
	protected String getCopyDocflowTemplateHeaderSQL( String p_from )
	{
		// The same seven columns on both sides copy every header row from p_from into the
		// recreated table.
		String l_sql = "INSERT INTO XWF_DOCFLOW_TEMPLATE_HEADER (TEMPLATE_ID, LABEL, DESCRIPTION, OWNER, LAST_MODIFIED, " +
				"MODIFIED_BY, SHIPPED_BY_BRIDELIN) " +
				"SELECT TEMPLATE_ID, LABEL, DESCRIPTION, OWNER, LAST_MODIFIED, " +
				"MODIFIED_BY, SHIPPED_BY_BRIDELIN " +
				"FROM " + p_from;
		return l_sql;
	}
	
    /**
     * Moves one system principal to a fixed internal id. If it exists under another id, every
     * referencing column is rewritten first and then the lookup row; if it does not exist, it is
     * inserted with the fixed id; either way the work is committed.
     */
    private void updatePrincipalRow(String p_principal, int p_newID) throws SQLException, NoValueException, InstallModelException
    {
		//first lookup the principal if it exists.
		PreparedStatement l_stmt = getPreparedStatement("SELECT INTERNAL_PRINCIPAL_ID FROM XY_PRINCIPAL_LOOKUPS WHERE PRINCIPAL_ID = ?");
		
		// The resource form try (l_stmt) closes the lookup statement when the block ends.
		try( l_stmt; )
		{
			getDatabaseInfo().setUTF8String(l_stmt, 1, p_principal);
			ResultSet l_rset = l_stmt.executeQuery();
			
			//if we find the principal we'll need to update the tables that use this value.
			if ( l_rset.next() )
			{
				int l_old = l_rset.getInt(1);
				// For AUTHENTICATED@PUBLIC stored under 117 and a target of 3, every listed
				// reference changes from 117 to 3 before the lookup row itself is changed; a
				// principal already at its target id is left alone.
				if ( l_old != p_newID )
				{
					//update tables that contain this value.
					updatePrincipalTables(l_old, p_newID);
					//update the value in the principal lookup table.
					try( PreparedStatement l_updateStatement = getPreparedStatement( "UPDATE XY_PRINCIPAL_LOOKUPS SET INTERNAL_PRINCIPAL_ID = ? WHERE INTERNAL_PRINCIPAL_ID = ?") )
					{
						l_updateStatement.setInt(1, p_newID);
						l_updateStatement.setInt(2, l_old);
						l_updateStatement.execute();
					}
				}
			}
			//insert the principal
			else
			{
				try( PreparedStatement l_insertStatement = getPreparedStatement("INSERT INTO XY_PRINCIPAL_LOOKUPS (PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) VALUES (? , ?)") )
				{
					getDatabaseInfo().setUTF8String(l_insertStatement, 1, p_principal);
					l_insertStatement.setInt(2, p_newID);
					l_insertStatement.execute();
				}
			}
			// One commit per principal, so each of the five moves in stepCleanUpPrincipleLookups
			// is kept once it completes.
			getConnection().commit();
		}
    }
    
    /**
     * Rewrites every listed column holding the old id; the property tables go through
     * updatePrincipalPropertyTable so only principal-owned rows change. A column that stores
     * principal ids but is absent from this list would keep the old id.
     */
    private void updatePrincipalTables( int p_oldPrincipal, int p_newPrincipal ) throws SQLException, InstallModelException, NoValueException
    {
    	//update all our tables
        updatePrincipal("IDG_ADDRESS_BOOK_ENTRIES", "PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("IDG_ADDRESS_BOOK_ENTRIES", "ENTRY_PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal);        	
        updatePrincipal("IDG_ADDRESS_BOOK_ENTRIES", "CREATED_BY",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("IDG_GLOBAL_GROUPS", "PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("IDG_GLOBAL_GROUPS", "CREATED_BY",  p_oldPrincipal, p_newPrincipal);         	
        updatePrincipal("IDG_GROUP_MEMBERS", "GROUP_PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("IDG_GROUP_MEMBERS", "MEMBER_PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("IDG_GROUP_MEMBERS", "CREATED_BY",  p_oldPrincipal, p_newPrincipal);     
        updatePrincipal("IDG_SESSIONS", "PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("IDG_USERS", "PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal);         
        updatePrincipal("IDG_USERS", "CREATED_BY",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("XY_ACL_CFG", "PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal);        	
        updatePrincipal("XY_ACTION_LOG", "PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("XY_CACHED_PRINCIPALS", "PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("XY_CACHED_PRINCIPALS", "ALT_PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("XY_DIR_CFG", "OWNER",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipalPropertyTable("XY_INDEXED_PROPERTIES", "PROPERTY_OWNER_ID",  p_oldPrincipal, p_newPrincipal);     	
        updatePrincipal("XY_NOTIFICATIONS", "SUBSCRIBER_PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal);     	
        updatePrincipal("XY_PRIVATE_GROUPS", "GROUP_PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("XY_PRIVATE_GROUPS", "OWNER_PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipalPropertyTable("XY_PROPERTIES", "PROPERTY_OWNER_ID",  p_oldPrincipal, p_newPrincipal);                
        updatePrincipalPropertyTable("XY_PROPERTY_NAMESPACES", "PROPERTY_OWNER_ID",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("XY_RETENTION_SCHEDULES", "OWNER_ID",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("XY_ROLE_PRINCIPALS", "PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("XY_ROOT_DIRECTORIES", "CREATED_BY",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("XY_ROOT_DIRECTORIES", "LAST_UPDATED_BY",  p_oldPrincipal, p_newPrincipal); 
        updatePrincipal("XY_TEMPLATE_ACES", "PRINCIPAL_ID",  p_oldPrincipal, p_newPrincipal); 
    }
    
    private void updatePrincipalPropertyTable(String p_tableName, String p_column, int p_oldPrincipal, int p_newPrincipal )
		throws SQLException, NoValueException, InstallModelException
    {
    	// Adds PROPERTY_OWNER_TYPE = 1, the owner type the principal updates in this class use, so
    	// rows of other owner types whose owner id equals the old value are left alone.
    	PreparedStatement l_stmtUpdate = getPreparedStatement("UPDATE " + p_tableName + " SET " + p_column
    			+ " = ? WHERE " + p_column + " = ? AND "
    			+ "PROPERTY_OWNER_TYPE = 1");
    	l_stmtUpdate.setInt(1, p_newPrincipal);
    	l_stmtUpdate.setInt(2, p_oldPrincipal);
    	l_stmtUpdate.executeUpdate();       	
    }
    
    private void updatePrincipal(String p_tableName, String p_column, int p_oldPrincipal, int p_newPrincipal ) throws SQLException, NoValueException, InstallModelException
    {
    	// The table and column names are concatenated into the SQL text and only the two ids are
    	// bound; it rewrites every row holding the old id.
    	PreparedStatement l_stmtUpdate = getPreparedStatement("UPDATE " + p_tableName + " SET " + p_column
    			+ " = ? WHERE " + p_column + " = ?");
    	l_stmtUpdate.setInt(1, p_newPrincipal);
    	l_stmtUpdate.setInt(2, p_oldPrincipal);
    	l_stmtUpdate.executeUpdate();       	
    }
	
	//a saved search value is the DASL followed by the search name in []
	private boolean transformSavedSearch( String p_savedSearchValue, StringBuffer p_transformedvalue, HashMap p_rmrootHashMap )
		throws SQLException
	{
		// The search name is the text inside the last bracket pair: for
		// "<D:searchrequest>...</D:searchrequest>\n[My search]" the DASL is everything before the
		// last "[" and the name is "My search". A value with no "[" is left unchanged.
		int l_loc  = p_savedSearchValue.lastIndexOf("[");
		if (l_loc == -1)
		{
			//discard if no search name
			return false;
		}
		
		String l_dasl = p_savedSearchValue.substring(0, l_loc);
		//ignoring the last []
		String l_searchName = p_savedSearchValue.substring(l_loc+1, p_savedSearchValue.length() - 1);
		
		StringBuffer l_transformeddasl = new StringBuffer();
		boolean l_ret = transformSavedSearchDasl(l_dasl,l_transformeddasl, p_rmrootHashMap);
		
		if (l_ret)
		{
			// The output rebuilds the same layout, the converted DASL then a newline and the name
			// in brackets; nothing is appended when the conversion is declined.
			p_transformedvalue.append(l_transformeddasl + "\n[" + l_searchName + "]");
		}
		return l_ret;
	}
    
    public Document getDocument(final String p_xml) throws IOException, SAXException,ParserConfigurationException, UnsupportedEncodingException
    {
   		// The string is turned into UTF-8 bytes so the parser reads it with a known encoding.
   		ByteArrayInputStream l_stream = new ByteArrayInputStream(p_xml.getBytes(StandardCharsets.UTF_8));
   
   		InputSource l_inSource = new InputSource(l_stream);
 
   		DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
 
   		l_dbf.setNamespaceAware(true);
   		// External general and parameter entities and XInclude are turned off and entity
   		// references are not expanded, so only the text of the string itself is parsed.
   		l_dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
   		l_dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   		l_dbf.setXIncludeAware(false);
   		l_dbf.setExpandEntityReferences(false);
  		DocumentBuilder l_parser = l_dbf.newDocumentBuilder();
  		l_parser.setErrorHandler(null);
  		
   		return l_parser.parse( l_inSource );
    }

	//rewrites a basic search DASL into the advanced search format; returns false if the search is left unchanged
	private boolean transformSavedSearchDasl( String p_dasl, StringBuffer p_transformeddasl, HashMap rmrootMap )
	{
		try {

		if (p_dasl == null || p_dasl.equals(""))
		{
			return false;
		}
		
		Document l_document = getDocument(p_dasl);
		// Element names are matched below by qualified name, so the prefix the document binds to
		// the WFS namespace is looked up first.
		String l_wfsns = l_document.lookupPrefix(WFSNS);
		//fall back to the default prefix when the namespace isn't declared
		if (l_wfsns == null)
		{
			// When the namespace is not declared, the prefix X is assumed, the same prefix used
			// for the searchtype element added below.
			l_wfsns = "X"; 
		}
		
		//Discard if already an advanced search
		NodeList l_searchtypetags = l_document.getElementsByTagName(l_wfsns + ":searchtype");
		// An existing searchtype of advancedsearch means the value is already in the new format,
		// so it is left unchanged.
		if (l_searchtypetags != null && l_searchtypetags.getLength() > 0)
		{
			String l_searchtype = l_searchtypetags.item(0).getFirstChild().getNodeValue();
			if ("advancedsearch".equals(l_searchtype))
			{
				return false;
			}
		}
		NodeList l_vservertags = l_document.getElementsByTagName(l_wfsns + ":vserver");
		NodeList l_fromtags = l_document.getElementsByTagName(l_wfsns + ":localpath");
		String l_vserver = null, l_from = null;
		// Both vserver and localpath must be present and have text; otherwise the records
		// management test below is skipped.
		if (l_vservertags.getLength() > 0 && l_fromtags.getLength() > 0 && l_vservertags.item(0).hasChildNodes() && l_fromtags.item(0).hasChildNodes())
		{
			l_from = l_fromtags.item(0).getFirstChild().getNodeValue();
			l_vserver = l_vservertags.item(0).getFirstChild().getNodeValue();
		}
		//Discard searches within the records management root
		if (l_vserver != null && l_from != null)
		{
			String l_rmroot = (String) rmrootMap.get(l_vserver);
			if (l_rmroot != null)
			{
				// Both paths get a trailing slash before the prefix test, so with root "/RM" the
				// path "/RM/sub" matches "/RM/" but "/RMX" becomes "/RMX/" and does not.
				if (!l_from.endsWith("/"))
				{
					l_from += "/";
				}
				if (!l_rmroot.endsWith("/"))
				{
					l_rmroot += "/";
				}
				if (l_from.startsWith(l_rmroot))
				{
					return false;
				}
			}
		}
		
		// D:where and D:and are found by qualified name, so only documents that use the D prefix
		// for these elements are converted; without them the value is left unchanged.
		NodeList l_wheretags = l_document.getElementsByTagName("D:where");
		Node l_where = null;
		if (l_wheretags.getLength() > 0)
		{
			l_where = l_wheretags.item(0);
		}
		
		if (l_where == null)
		{
			return false;
		}
		NodeList l_andNodeList = l_where.getChildNodes();
		Node l_andNode = null;
		// The first D:and element child of D:where is the one replaced; text and other nodes
		// between the elements are skipped.
		for ( int i = 0 ; i < l_andNodeList.getLength(); i++ )
		{
			if ( l_andNodeList.item(i) instanceof Element )
			{
				if ( l_andNodeList.item(i).getNodeName().equals("D:and") )
				{
					l_andNode = l_andNodeList.item(i);
					break;
				}
			}
		}
		
		if (l_andNode == null)
		{
			return false;
		}
		//collect the operands into a single flat D:and
		NodeList l_andKids = l_andNode.getChildNodes();
		ArrayList l_addoplist = new ArrayList();
		for (int i = 0; i < l_andKids.getLength(); i++)
		{
			Node l_thisChild = l_andKids.item(i);
			if (l_thisChild != null && l_thisChild instanceof Element)
			{
				if (l_thisChild.getNodeName().equals("D:or"))
				{
					NodeList l_currChildren = l_thisChild.getChildNodes();
					// Operands of a nested D:or or D:and are lifted one level into the new D:and,
					// but only children that have a first child node of their own.
					for (int j=0; j < l_currChildren.getLength(); j++)
					{
						if (l_currChildren.item(j).getChildNodes() != null && l_currChildren.item(j).getChildNodes().item(0) != null)
						{
							l_addoplist.add(l_currChildren.item(j));
						}
					}
				}
				else if (l_thisChild.getNodeName().equals("D:and"))
				{
					NodeList l_currChildren = l_thisChild.getChildNodes();
					for (int j=0; j < l_currChildren.getLength(); j++)
					{
						if (l_currChildren.item(j).getChildNodes() != null && l_currChildren.item(j).getChildNodes().item(0) != null)
						{
							l_addoplist.add(l_currChildren.item(j));
						}
					}	
				}
				else if (l_thisChild.getNodeName().equals("D:contains"))
				{
					// A direct D:contains, a D:like on the display name, D:eq and D:isdefined are
					// kept as they stand; any other element under the old D:and is dropped.
					l_addoplist.add(l_thisChild);
				}
				else if (isFileNameComparisonNode(l_thisChild))
				{
					l_addoplist.add(l_thisChild);
				}
				else if (l_thisChild.getNodeName().equals("D:eq"))
				{
					l_addoplist.add(l_thisChild);
				}
				else if (l_thisChild.getNodeName().equals("D:isdefined"))
				{
					l_addoplist.add(l_thisChild);
				}
			}
		}
		
		// Appending a node moves it out of its old parent, which is why the nodes were first
		// collected into a list rather than moved while the live child list was being walked.
		Node l_newOp = l_document.createElement("D:and");
		for (int i = 0; i < l_addoplist.size(); i++)
		{
			l_newOp.appendChild((Node)l_addoplist.get(i));
		}
		// The new flat D:and takes the old one's place under D:where.
		l_where.replaceChild(l_newOp, l_andNode);
		
        // The searchtype element is created without a namespace URI and appended to the document's
        // root element.
        Node l_searchtypenode = l_document.createElement("X:searchtype");
        l_searchtypenode.setTextContent("advancedsearch");
        l_document.getDocumentElement().appendChild(l_searchtypenode);
        
		DOMSource domSource = new DOMSource(l_document);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        // A default Transformer writes the changed document to a string, which is what the caller
        // stores.
        transformer.transform(domSource, result);
		p_transformeddasl.append(writer.toString());
		
		return true;
		
		}
		catch (Exception l_e) { 
			// Any exception during parsing or conversion is logged with the original DASL and the
			// message, and false is returned, so the stored value stays as it was.
			String[] l_msg = { p_dasl, l_e.getMessage() };
			InstallerUtil.logln("UPDATING_SAVED_SEARCH_ERROR", l_msg);
			return false;
		}
	}
	
	private boolean isFileNameComparisonNode(Node p_thisNode)
	{
		// True only for a D:like with a D:prop child that holds a D:displayname element, which is
		// how a comparison on the file name is recognised.
		if (p_thisNode.getNodeName().equals("D:like"))
		{
			for (int i=0; i < p_thisNode.getChildNodes().getLength(); i++)
			{
				Node l_possiblePropNode = p_thisNode.getChildNodes().item(i);
				if (l_possiblePropNode.getNodeName().equals("D:prop"))
				{
					for (int j=0; j < l_possiblePropNode.getChildNodes().getLength(); j++)
					{
						String l_prop = l_possiblePropNode.getChildNodes().item(j).getNodeName();
						if (l_prop.equals("D:displayname"))
						{
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	private HashMap getRMRootHashMap() throws InstallModelException, NoValueException, SQLException 
	{
		// The map is loaded on the first call and reused for the life of this instance; an empty
		// map is also cached, so the query runs only once.
		if (m_rmRootHashMap != null)
		{
			return m_rmRootHashMap;
		}
		m_rmRootHashMap = new HashMap();
		String l_sql = "SELECT XS.NAME  "
			+",XP.PARAMETER_VALUE FROM XY_VSERVER_PARAMETERS XP, XY_VIRTUAL_SERVERS XS WHERE "
			+"XS.ID = XP.VIRTUAL_SERVER_ID AND XP.PARAMETER_NAME = ? ";
		ResultSet l_rset = null;
		PreparedStatement l_stmt = null;
		try
		{	
			l_stmt = getGlobalSchemaPreparedStatement(l_sql);
			// Maps each virtual server name to its records management root directory name; servers
			// without that parameter have no entry, and get returns null for them.
			l_stmt.setString(1, "XY_RECORDS_MANAGEMENT_ROOT_DIRECTORY_NAME");
			l_rset = l_stmt.executeQuery();
			while (l_rset.next())
			{
			    String l_vsname = l_rset.getString(1);
			    String l_rmroot = l_rset.getString(2);
			    m_rmRootHashMap.put(l_vsname, l_rmroot);
			}
			
			return m_rmRootHashMap;
		}
		finally
		{	
			if (l_rset != null){l_rset.close();}
			if (l_stmt != null){l_stmt.close();}
		}
	}
	
	private boolean isWebUIOn() throws InstallModelException
	{
		// The install model is cast to InstallModelImpl to read its WebUI parameter setting.
		return ((InstallModelImpl)getDatabaseInfo().getInstallModel()).isWebUIParameterOn();
	}
	
	//prefix for the second renaming of a table that keeps its name
	private String getPrefixForSecondTableWithSameName()
	{
		// Appends 2 to the base prefix, so V600_ becomes V600_2, keeping the second renamed copy
		// of a table apart from the first.
		return getUpgradePrefix() + 2;
	}
}
