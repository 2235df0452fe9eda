/*
 * Upgrades a global database schema through the 6.0 series of steps. getUpgradeSteps returns an
 * ordered array of step objects, each tagged with major version 6, minor version 0, a step number
 * and an identifier. The entries built from a string name point at the public step methods defined
 * here. Those methods issue SQL through the superclass's getPreparedStatement and getDatabaseInfo,
 * and they share private and protected helpers for abilities, property definitions, document-class
 * properties, search parser migration, time zones and principal ids. Several helpers allocate ids
 * by reading NEXT_VALUE from XY_SEQUENCES and later writing back a larger value, so they assume no
 * other writer changes that row between the read and the write.
 */
package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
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
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AccedeTemplateChangedActionType;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES;
import com.bridelin.storageServer.tables.XY_INDEXED_PROPERTIES;
import com.bridelin.storageServer.tables.XY_PROPERTIES;
import com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES;
import com.bridelin.storageServer.tables.XY_SEARCH_PARSER_FCT_ATTRS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Abstract with a protected constructor, so it is only used through a subclass, which passes its
 * GlobalSchemaInfo up to CoreGlobalSchemaUpgrader; this class contributes the 6.0 step list, the
 * upgrade prefix and the SQL helpers those steps use.
 */
public abstract class CoreGlobalSchema60Upgrader extends CoreGlobalSchemaUpgrader
	{
	
	/**
	 * @see com.bridelin.installer.upgrade.GlobalSchemaUpgrader#getUpgradeSteps()
	 */
	public UpgradeStep[] getUpgradeSteps(){
		
		// Entries are kept in ascending step-number order. Several entries may share one step
		// number when a change needs several actions; their identifiers then count up, as in
		// G6.0.22_0 through G6.0.22_8. NullUpgradeStep entries carry a step number with no action
		// of their own. Entries built with a method-name string refer to the public step method of
		// that name in this class, such as stepMakeGlobalAbilities. A few entries, such as the
		// 6.0.35 and 6.0.42 ones, pass an extra table name or a String array before the
		// identifier.
		UpgradeStep[] l_steps = 
			{
			 /* ---------------------
			 	-Steps added for the V6.0 upgrade
			 	------------------------ */
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 0), //6.0.0
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 1), //6.0.1
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 2), //6.0.2
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 3), //6.0.3
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5), //6.0.5
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5), //6.0.5
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 6), //6.0.6
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 7), //6.0.7
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 8), //6.0.8
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 9), //6.0.9
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10), //6.0.10

			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 11), //6.0.11
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 12), //6.0.12
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 13), //6.0.13
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 14), //6.0.14
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 15), //6.0.15

			 new AddSequenceUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16, "xy_unique_identifier", "G6.0.16_0"), //6.0.16
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 17), //6.0.17

			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 18), //6.0.18
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 19), //6.0.19
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 20), //6.0.20
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 21), //6.0.21

			 new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22, XY_INDEXED_PROPERTIES.getInstance(), XY_INDEXED_PROPERTIES.BIG_DECIMAL1, false, "G6.0.22_0"), //6.0.22
			 new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22, XY_INDEXED_PROPERTIES.getInstance(), XY_INDEXED_PROPERTIES.BIG_DECIMAL2, false, "G6.0.22_1"), //6.0.22
			 new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22, XY_INDEXED_PROPERTIES.getInstance(), XY_INDEXED_PROPERTIES.BIG_DECIMAL3, false, "G6.0.22_2"), //6.0.22
			 new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22, XY_INDEXED_PROPERTIES.getInstance(), XY_INDEXED_PROPERTIES.BIG_DECIMAL4, false, "G6.0.22_3"), //6.0.22
			 new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22, XY_INDEXED_PROPERTIES.getInstance(), XY_INDEXED_PROPERTIES.BIG_DECIMAL5, false, "G6.0.22_4"), //6.0.22
			 new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22, XY_PROPERTIES.getInstance(), XY_PROPERTIES.BIG_DECIMAL_VALUE, false, "G6.0.22_5"), //6.0.22
			 new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22, XY_PROPERTIES.getInstance(), XY_PROPERTIES.XY_PROPS_N4, "G6.0.22_6"), //6.0.22
			 new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22, XY_PROPERTY_VALUE_CHOICES.getInstance(), XY_PROPERTY_VALUE_CHOICES.BIG_DECIMAL_VALUE, false, "G6.0.22_7"), //6.0.22
			 new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22, XY_PROPERTY_VALUE_CHOICES.getInstance(), XY_PROPERTY_VALUE_CHOICES.XY_VALUE_CH_N4, "G6.0.22_8"), //6.0.22
			 
			 new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23, Parameters.USE_DATES_FROM_HTTP_HEADER, "G6.0.23_0"), //6.0.23

			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 24, "stepCreateDispositionAbilityDependencies", "UPDATING_DISPOSITION_ABILITY_DEPENDENCIES", "G6.0.24_0"), //6.0.24
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25), //6.0.25

			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26), //6.0.26
			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 27, "stepFixAbilityToEditPhysicalRecordTemplateDesc", "UPDATE_METADATA", "G6.0.27_0"), //6.0.27
			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 28, "stepRemoveObsoleteRMAbilities", "REMOVING_UNNEEDED_ABILITIES", "G6.0.28_0"), //6.0.28
			 
			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 29, "stepCreateDenyAnonymousCommentsPropDef", "UPDATE_METADATA", "G6.0.29_0"), //6.0.29
			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 30, "stepAddWebuiServletNameParameter", "ADDING_WEBUI_SERVLET_PARAMETER", "G6.0.30_0"), //6.0.30

			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31, "stepMakeGlobalAbilities", "CREATING_GLOBAL_ABILITIES", "G6.0.31_0"), //6.0.31

			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 32, "stepUpgradeDocClassesWithMulitpleRetentionSchedules", "UPDATING_DOC_CLASSES_WITH_MULTIPLE_RET_SCHEDULES", "G6.0.32_0"), //6.0.32
			 new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 33, XY_DOCUMENT_CLASSES.getInstance(), XY_DOCUMENT_CLASSES.RETENTION_ID, false, "G6.0.33_0"), //6.0.33
			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 33, "stepAddRetentionIDsToDocClassesTable", "ADDING_RETENTION_IDS_TO_XY_DOCUMENT_CLASSES", "G6.0.33_1"), //6.0.33

			 new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 34, Parameters.WEBUI_EMAIL_FOLDER_EXCLUDE_LIST, "G6.0.34_0"), //6.0.34

			 new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 35, XY_SEARCH_PARSER_FCT_ATTRS.getInstance(), XY_SEARCH_PARSER_FCT_ATTRS.XY_FCT_ATTRS_U1, "G6.0.35_0"), //6.0.35
			 new RenameTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 35, XY_SEARCH_PARSER_FCT_ATTRS.getInstance(), "G6.0.35_1", getUpgradePrefix()), //6.0.35
			 new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 35, XY_SEARCH_PARSER_FCT_ATTRS.getInstance(), "G6.0.35_2"), //6.0.35
			 new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 35, XY_SEARCH_PARSER_FCT_ATTRS.getInstance(), XY_SEARCH_PARSER_FCT_ATTRS.XY_FCT_ATTRS_U1, "G6.0.35_3"), //6.0.35
			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 35, "stepMigrateParserFctAttrsToNewTable", "PROCESS_TABLE", "XY_SEARCH_PARSER_FCT_ATTRS", "G6.0.35_4"), //6.0.35

			 new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 36, Parameters.ALLOW_PROPPATCH_DATES, "G6.0.36_0"), //6.0.36
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 37), //6.0.37
			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 38, "stepUpdatePathPropertyCaseSensitive", "UPDATE_METADATA", "G6.0.38_0"), //6.0.38
			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 39, "stepMigrateSearchProperties", "MIGRATE_SEARCH", "G6.0.39_0"), //6.0.39
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 40), //6.0.40
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 41), //6.0.41

			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 42, "stepAddAccedeDocClassParameter", "ADD_PARAM_STEP", new String[] { "ACCEDE_DOC_CLASS" }, "G6.0.42_0"), //6.0.42
			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 42, "stepUpdateAccedeActionLog", "UPDATE_METADATA", "G6.0.42_1"), //6.0.42
			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 42, "stepUpdateAccedeAbility", "UPDATE_METADATA", "G6.0.42_2"), //6.0.42
			 
			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 43, "stepConvertAndDeleteUnsupportedTimezones", "CONVERT_UNSUPPORTED_TIMEZONES", "G6.0.43_0"), //6.0.43
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44), //6.0.44
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 45), //6.0.45
			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 46, "stepCleanUpPrincipleLookups", "UPDATE_METADATA", "G6.0.46_0"), //6.0.46

			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 47), //6.0.47
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 48), //6.0.48
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 49), //6.0.49
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 50), //6.0.50
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 51), //6.0.51
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 52), //6.0.52
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 53), //6.0.53
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 54), //6.0.54
			 new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 56), //6.0.56
			 
			 new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 57, XY_DIR_CFG.getInstance(), XY_DIR_CFG.XY_DIR_CFG_U1, "G6.0.57_0"), //6.0.57
			 new RenameTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 57, XY_DIR_CFG.getInstance(), "G6.0.57_1", getUpgradePrefix()), //6.0.57
			 new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 57, XY_DIR_CFG.getInstance(), "G6.0.57_2"), //6.0.57
			 new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 57, XY_DIR_CFG.getInstance(), XY_DIR_CFG.XY_DIR_CFG_U1, "G6.0.57_3"), //6.0.57
			 new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 57, "stepRepopulateXyDirCfgTable", "REPOPULATE_TABLE_STEP", "XY_DIR_CFG", "G6.0.57_4"), //6.0.57
			 };

		// A new array is built on each call. The 6.0.35 and 6.0.57 groups each drop a unique
		// index, rename the old table using getUpgradePrefix, create the table afresh, recreate
		// the same index and then copy rows back through stepMigrateParserFctAttrsToNewTable or
		// stepRepopulateXyDirCfgTable, so those entries must keep that relative order. Likewise
		// the RETENTION_ID column for 6.0.33 is added before stepAddRetentionIDsToDocClassesTable
		// writes into it.
		return l_steps;
		}

	/**
	 * @see com.bridelin.installer.upgrade.GlobalSchemaUpgrader#getUpgradePrefix()
	 */
	public String getUpgradePrefix()
		{
		// Both the rename steps in the list and the copy-back queries receive this same prefix
		// through InstallerUtil.truncateTableName or RenameTableUpgradeStep, which is how the copy
		// steps name the renamed table.
		return UPGRADE_PREFIX;
		}

    /**
     * Runs as the last action of the 6.0.57 group, after the old table was renamed and a fresh
     * XY_DIR_CFG was created. It copies every row of the renamed table back into the new one in a
     * single INSERT ... SELECT, so no loop or id allocation is needed.
     */
    public void stepRepopulateXyDirCfgTable() throws SQLException, InstallModelException, NoValueException
        {

    	// INSERT ... SELECT matches columns by position, not by name, so the fourteen columns must
    	// stay listed in the same order on both sides. The source table name comes from
    	// InstallerUtil.truncateTableName applied to the XY_DIR_CFG table name and the upgrade
    	// prefix.
    	String l_updateSql = "INSERT INTO XY_DIR_CFG ( DIR_CFG_ID, NAME, ROOT_FLAG, PARENT_DIR_ID, TRASH_PATH, QUOTA, BANDWIDTH_QUOTA, OWNER, DEFAULT_VERSIONING, FORCED_VERSIONING, DEFAULT_LOGGING, FORCED_LOGGING, QUOTA_LOCKED, TEMPLATE_NAME ) " 
		    + "SELECT DIR_CFG_ID, NAME, ROOT_FLAG, PARENT_DIR_ID, TRASH_PATH, QUOTA, BANDWIDTH_QUOTA, OWNER, DEFAULT_VERSIONING, FORCED_VERSIONING, DEFAULT_LOGGING, FORCED_LOGGING, QUOTA_LOCKED, TEMPLATE_NAME FROM "
		    + InstallerUtil.truncateTableName(XY_DIR_CFG.getInstance().getName(), getUpgradePrefix());

    	PreparedStatement l_updateStmt = getPreparedStatement(l_updateSql);

    	l_updateStmt.execute();
        }
	
    /**
	 * Makes the disposition schedule and rule abilities depend on the ability to manage abilities.
	 */
	public void stepCreateDispositionAbilityDependencies()
		throws SQLException, NoValueException, InstallModelException
		{
		// These four abilities each gain a dependency on the ability-management ability on every
		// virtual server where they exist.
		String[] l_abilityNamesToUpdate = { "XY_ABILITY_TO_CREATE_DISPOSITION_SCHEDULES", "XY_ABILITY_TO_MODIFY_DISPOSITION_SCHEDULES", "XY_ABILITY_TO_CREATE_DISPOSITION_RULES", "XY_ABILITY_TO_MODIFY_DISPOSITION_RULES" };
		for (int i=0; i<l_abilityNamesToUpdate.length; i++)
			{
			// addAbilityDependency maps ABILITY_TO_MANAGE_ABILITIES_NAME straight to
			// ABILITY_TO_MANAGE_ABILITIES_ID, so no per-server lookup of the required ability
			// happens. It also skips pairs that already exist, so rerunning this step adds no
			// duplicate rows.
			addAbilityDependency(l_abilityNamesToUpdate[i], ABILITY_TO_MANAGE_ABILITIES_NAME);	
			}
		}
	
	/**
	 * Resets the description of the XY_ABILITY_TO_EDIT_PHYSICAL_RECORD_TEMPLATE_DOCUMENT_CLASS
	 * ability to its description key.
	 */
	public void stepFixAbilityToEditPhysicalRecordTemplateDesc()
		throws SQLException, NoValueException, InstallModelException
		{
		// Every row carrying the ability name is updated, whatever its virtual server.
		String l_sql = "UPDATE XY_ABILITIES SET DESCRIPTION = ? WHERE ABILITY_NAME = ? ";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		String l_abiltyName = "XY_ABILITY_TO_EDIT_PHYSICAL_RECORD_TEMPLATE_DOCUMENT_CLASS";
		// The description becomes the ability name with _DESC appended, for example
		// XY_ABILITY_TO_EDIT_PHYSICAL_RECORD_TEMPLATE_DOCUMENT_CLASS_DESC.
		String l_abilityDesc = l_abiltyName + "_DESC";
		
		getDatabaseInfo().setUTF8String(l_stmt, 1, l_abilityDesc);
		getDatabaseInfo().setUTF8String(l_stmt, 2, l_abiltyName);
		
		l_stmt.executeUpdate();
		}
	
	/**
	 * Creates the property definition "anonymous-comment-flag".
	 */
	public void stepCreateDenyAnonymousCommentsPropDef()
		throws SQLException, NoValueException, InstallModelException
		{
		// The arguments after the description are, in order: no validator, not versioned, not case
		// sensitive, readable, not writeable, not protected. The datatype value is written into
		// DATATYPE unchanged. If no XY_NAMESPACES row exists for this namespace name,
		// createPropertyDef falls back to its built-in id -1 for it, so the definition is still
		// created.
		createPropertyDef("anonymous-comment-flag", "http://www.bridelin.com/namespaces/StorageServer", 7, "Deny Anonymous User Comments Flag", null, false, false, true, false, false);
		}
	
	/**
	 * Remove unused RM abilities.
	 */
	public void stepRemoveObsoleteRMAbilities()
		throws SQLException, NoValueException, InstallModelException
		{
		
		// Any ability row with one of these names is removed, whatever its virtual server.
		String[] l_obsoleteAbilities =
			{
			"XY_ABILITY_TO_CREATE_DISPOSITION_SCHEDULES",
			"XY_ABILITY_TO_CREATE_AUDITS",
			"XY_ABILITY_TO_MODIFY_AUDITS"
			};
		
		// All four statements are prepared once, before the loop, and reused for every name and
		// id. Each one is closed after the loop finishes.
		String l_sql = "SELECT ABILITY_ID FROM XY_ABILITIES WHERE ABILITY_NAME = ? ";
		PreparedStatement l_stmtGetAbility = getPreparedStatement(l_sql);
		
		String l_sql2 = "DELETE FROM XY_ROLE_ABILITIES WHERE ABILITY_ID = ? ";
		PreparedStatement l_stmtDropAbilityRoleRelation = getPreparedStatement(l_sql2);

		String l_sql3 = "DELETE FROM XY_ABILITIES WHERE ABILITY_ID = ? ";
		PreparedStatement l_stmtDropAbility = getPreparedStatement(l_sql3);

		String l_sql4 = "DELETE FROM XY_ABILITY_DEPENDS WHERE ABILITY_ID = ? OR DEPENDS_ON_ID = ? ";
		PreparedStatement l_stmtDropAbilityDepends = getPreparedStatement(l_sql4);
		
		for (int i=0; i<l_obsoleteAbilities.length; i++)
			{
			getDatabaseInfo().setUTF8String(l_stmtGetAbility, 1, l_obsoleteAbilities[i]);
			ResultSet l_rset = l_stmtGetAbility.executeQuery();
			// One name can match several rows, one per virtual server, so every returned
			// ABILITY_ID is processed. A name with no rows simply yields an empty result set and
			// nothing is deleted.
			while (l_rset.next())
				{
				int l_thisAbility = l_rset.getInt(1);
				
				// Role links and dependency rows are removed before the ability row itself, so no
				// row in XY_ROLE_ABILITIES or XY_ABILITY_DEPENDS is left pointing at an id that no
				// longer exists.
				l_stmtDropAbilityRoleRelation.setInt(1, l_thisAbility);
				l_stmtDropAbilityRoleRelation.execute();

				l_stmtDropAbilityDepends.setInt(1, l_thisAbility);
				// Both placeholders take the same id, so the statement removes the dependencies
				// this ability has and the dependencies other abilities have on it.
				l_stmtDropAbilityDepends.setInt(2, l_thisAbility);
				l_stmtDropAbilityDepends.execute();

				l_stmtDropAbility.setInt(1, l_thisAbility);
				l_stmtDropAbility.execute();
				}
			l_rset.close();
			}	
		
		l_stmtGetAbility.close();
		l_stmtDropAbilityRoleRelation.close();
		l_stmtDropAbilityDepends.close();
		l_stmtDropAbility.close();
		}
	
	/**
	 * This step adds a default value to the Bridelin.Webui.WebuiServletName parameter if it isn't set yet.
	 */
	public void stepAddWebuiServletNameParameter()
		throws SQLException, NoValueException, InstallModelException
		{
		// INSERT ... SELECT with NOT EXISTS yields the constant row (default group, servlet name
		// parameter, value webui) only when the default group has no such parameter yet. An
		// existing value, whatever it is, is never overwritten, and rerunning the step inserts
		// nothing.
		String l_sql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) " 
			+ "SELECT 'default', 'Bridelin.Webui.WebuiServletName', 'webui' FROM BRIDELIN_DUAL WHERE NOT EXISTS " 
			+ " (SELECT 1 FROM XY_SERVER_GROUP_PARAMETERS  " 
			+ " WHERE GROUP_NAME = 'default'  " 
			+ " AND PARAMETER_NAME = 'Bridelin.Webui.WebuiServletName') ";
		
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		l_stmt.execute();
		}
	
	/**
	 * Makes the given vserver-specific abilities global: creates a global ability, moves the
	 * role assignments to it and removes the vserver-specific copies.
	 */
	public void stepMakeGlobalAbilities()
		throws SQLException, NoValueException, InstallModelException
		{	
		// Each of these abilities is turned from per-server copies into a single global ability.
		String[] l_globals =
			{
			"XY_ABILITY_TO_RUN_REPORTS",
			"XY_ABILITY_TO_RUN_REPORTS_ALL",
			"XY_ABILITY_TO_EXPORT",
			"XY_ABILITY_TO_EXPORT_ALL"
			};
		
		// One insert statement serves the whole loop: the ability column is bound once per
		// ability, and the role column is rebound for each role.
		String l_roleSQL = "INSERT INTO XY_ROLE_ABILITIES ( ROLE_ID, ABILITY_ID ) VALUES ( ?, ? ) ";
		PreparedStatement l_stmt = getPreparedStatement(l_roleSQL);

		for (int i=0; i<l_globals.length; i++)
			{			
			// Creates one row on virtual server -1 with an empty description and returns the id
			// taken from the xy_abilities sequence. See addAbility for how the id is allocated.
			int l_newAbilityID = addAbility(l_globals[i], "", -1);
			l_stmt.setInt(2, l_newAbilityID);
			// Must run before deleteAbility. The role list is read from the links to the
			// per-server copies (VIRTUAL_SERVER > 0), and deleteAbility removes exactly those
			// links. Because the query uses DISTINCT, a role linked to copies on three servers
			// gets one link to the global ability, not three.
			Integer[] l_rolesUsingThisAbility = getRolesUsingAbility(l_globals[i]);
			if (l_rolesUsingThisAbility != null)
				{
				for (int j=0; j<l_rolesUsingThisAbility.length; j++)
					{
					l_stmt.setInt(1, l_rolesUsingThisAbility[j]);
					l_stmt.execute();
					}
				}
			// The per-server copies and their role links go. The global row made just above
			// survives because deleteAbility only matches VIRTUAL_SERVER > 0.
			deleteAbility(l_globals[i]);
			}
		
		l_stmt.close();
		}
	
	/**
	 * Splits document classes that have more than one retention schedule into copies with one schedule each.
	 */
	public void stepUpgradeDocClassesWithMulitpleRetentionSchedules()
		throws SQLException, NoValueException, InstallModelException
		{
		
		// step1: compile all the information needed 
		
		DocumentClassWithMultipleRetSchedueles[] l_docClassesToDuplicate = getDocClassesToDuplicate();

		// step2: change the document classes
		

		for(int i=0; i < l_docClassesToDuplicate.length; i++)
			{
			// Worked case: class 12 with retention ids 3, 5 and 8 keeps 3 (the lowest).
			// duplicateDocClass then deletes the rows for 5 and 8 and adds a class named
			// NAME_XY_COPY_1_FROM_DC_12 with schedule 5 and NAME_XY_COPY_2_FROM_DC_12 with
			// schedule 8. Each copy gets the original's property links. All classes are gathered
			// before any change is made, so the rows inserted here are never fed back into the
			// list.
			duplicateDocClass(l_docClassesToDuplicate[i]);
			}
		}
 
	/**
	 * Copies the retention schedule ids of the document classes into XY_DOCUMENT_CLASSES.
	 */
	public void stepAddRetentionIDsToDocClassesTable() throws SQLException, NoValueException, InstallModelException
		{
		//Get a list of all document classes to retention schedules

		String l_sql1 = "SELECT DOC_CLASS_ID, RETENTION_ID FROM XY_CLASS_RETENTION_SETS ";
		PreparedStatement l_stmt1 = getPreparedStatement(l_sql1);
		ResultSet l_rset1 = l_stmt1.executeQuery();
		// Runs after the RETENTION_ID column is added and after the 6.0.32 split. That split
		// leaves each document class with a single row in XY_CLASS_RETENTION_SETS, so each class
		// receives one value. Classes with no retention row are not touched.
		while (l_rset1.next())
			{
			int l_docClassID = l_rset1.getInt(1);
			int l_retentionScheduleID = l_rset1.getInt(2);
			String l_sql2 = "UPDATE XY_DOCUMENT_CLASSES SET RETENTION_ID = ? WHERE CLASS_ID = ?";
			// A fresh statement is prepared for every source row and closed through
			// cleanupStatementResultSet before the next row is read.
			PreparedStatement l_stmt2 = getPreparedStatement(l_sql2);
			l_stmt2.setInt(1, l_retentionScheduleID);
			l_stmt2.setInt(2, l_docClassID);
			l_stmt2.execute();
			cleanupStatementResultSet(null, l_stmt2);
			}
		cleanupStatementResultSet(l_rset1, l_stmt1);
		}
	
	/**
	 * Copies the parser factory attributes from the renamed old table into the new XY_SEARCH_PARSER_FCT_ATTRS.
	 */
	public void stepMigrateParserFctAttrsToNewTable()
		throws SQLException, NoValueException, InstallModelException
		{
		
		// Copies the three columns of every row from the table renamed earlier in the 6.0.35
		// group, whose name is built from the upgrade prefix. The copy runs after the new table
		// and its unique index exist.
		PreparedStatement l_stmt = getPreparedStatement("INSERT INTO XY_SEARCH_PARSER_FCT_ATTRS (PARSER_FACTORY_ID, ATTR_NAME, ATTR_VAL) SELECT PARSER_FACTORY_ID, ATTR_NAME, ATTR_VAL FROM " + InstallerUtil.truncateTableName(XY_SEARCH_PARSER_FCT_ATTRS.getInstance().getName(), getUpgradePrefix()));
		l_stmt.execute();
		}
	
	/**
	 * Makes the path-type record property definitions case sensitive.
	 */
	public void stepUpdatePathPropertyCaseSensitive()
		throws SQLException, NoValueException, InstallModelException
		{
		// Only definitions that pass two tests are switched to 'Y': their VALIDATOR_CLASS must be
		// one of the three listed validator classes, and their DATATYPE must equal one of the two
		// bound values. Rows that already hold 'Y' are rewritten with the same value, so the step
		// can be repeated.
		String l_sql = "UPDATE XY_PROPERTY_DEFINITIONS SET CASE_SENSITIVE = 'Y' "
			+ " WHERE (VALIDATOR_CLASS =  'com.bridelin.storageServer.api.recordsManagement.records5015.RecordRelationshipPropertyDefinitionValidator'" 
			+ "  OR VALIDATOR_CLASS =  'com.bridelin.storageServer.api.recordsManagement.records5015.RecordVersionPropertyDefinitionValidator'" 
			+ "  OR VALIDATOR_CLASS =  'com.bridelin.storageServer.api.recordsManagement.records5015.RecordPropertyDefinitionValidator')" 
			+ " AND  (DATATYPE = ? OR DATATYPE = ?)";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		// The two datatype codes are bound as parameters rather than written into the SQL.
		// Changing which definitions are affected means changing these two values.
		l_stmt.setInt(1, 9);
		l_stmt.setInt(2, 10);
		
		l_stmt.execute();
		l_stmt.close();
		}
	
	/**
	 * Migrates the search settings from the "Search" resource bundle into the database.
	 */
	public void stepMigrateSearchProperties()
		throws SQLException, NoValueException, InstallModelException
		{

	 	try
	 		{
			// ResourceBundle.getBundle looks up the bundle named Search for the default locale. If
			// it cannot be found, the MissingResourceException handler below announces the problem
			// and the step ends without changing anything. Keys missing from a bundle that does
			// load are handled inside each helper instead.
			ResourceBundle l_bundleSearch = ResourceBundle.getBundle("Search");
							
			/**
			 * General
			 */
			migrateGlobalProperty(l_bundleSearch, "IndexLocation", "Bridelin.Search.IndexLocation", "");
			// Each migrate call copies a bundle value over the database parameter only while that
			// parameter still holds the expected value given last. A missing or empty bundle value
			// leaves the parameter alone.
			migrateGlobalProperty(l_bundleSearch, "LuceneAnalyzer", "Bridelin.Search.LuceneAnalyzer", "org.apache.lucene.analysis.standard.StandardAnalyzer");
	
			/**
			 * Indexing
			 */
			migrateGlobalBooleanProperty(l_bundleSearch, "EventBasedIndexingEnabled", "Bridelin.Search.EventBasedIndexingEnabled", "TRUE");
			// Worked case: MaxFileSizeToIndex=5000000 in the bundle replaces a stored 10000000,
			// but a stored 20000000 stays, so a value changed after installation is kept.
			migrateGlobalProperty(l_bundleSearch, "MaxFileSizeToIndex", "Bridelin.Search.MaxFileSizeToIndex", "10000000");
			// The bundle key and the parameter name differ here (IndexLockReleaseEventInterval
			// versus IndexLockReleaseInterval), so both strings must be kept as written.
			migrateGlobalProperty(l_bundleSearch, "IndexLockReleaseEventInterval", "Bridelin.Search.IndexLockReleaseInterval", "100");
			migrateGlobalProperty(l_bundleSearch, "ExtensionsNotToIndex", "Bridelin.Search.ExtensionsNotToIndex", "exe,dll,zip,jpg,gif,tif,tiff,dmp");
					 
			
			/**
			 * Content parsing
			 */
			String[] l_contentParserFactories = getMultiValueStringProperty(l_bundleSearch, "ContentParserFactories");
			// Both maps are keyed by factory class name. They hold only the classes whose key with
			// @supportedMIME or @supportedEXT appended is present and non-empty in the bundle; for
			// any other class, the built-in defaults below are used.
			HashMap l_supportedMimeTypes = getHashMapValueFromProperty(l_bundleSearch, l_contentParserFactories, "@supportedMIME");
			HashMap l_supportedExtentions = getHashMapValueFromProperty(l_bundleSearch, l_contentParserFactories, "@supportedEXT");
			
			for (int l_iCurParser = 0; l_iCurParser < l_contentParserFactories.length; l_iCurParser++)
				{
				String l_parserFactoryClassName = l_contentParserFactories[l_iCurParser];	
				
				// Only the seven listed factory classes are migrated. Any other class in
				// ContentParserFactories is reported through the announcer with its class name and
				// skipped, so it never reaches XY_SEARCH_PARSER_FACTORIES.
				if (!"com.bridelin.storageServer.search.content.parsers.CommandLineContentParserFactory".equals(l_parserFactoryClassName)
					&& !"com.bridelin.storageServer.search.content.parsers.HTMLContentParserFactory".equals(l_parserFactoryClassName)
					&& !"com.bridelin.storageServer.search.content.parsers.OOoContentParserFactory".equals(l_parserFactoryClassName)
					&& !"com.bridelin.storageServer.search.content.parsers.PDFContentParserFactory".equals(l_parserFactoryClassName)
					&& !"com.bridelin.storageServer.search.content.parsers.TextContentParserFactory".equals(l_parserFactoryClassName)
					&& !"com.bridelin.storageServer.search.content.parsers.WordContentParserFactory".equals(l_parserFactoryClassName)
					&& !"com.bridelin.plugins.searchFilters.SearchFiltersContentParserFactory".equals(l_parserFactoryClassName)
					)
					{
					getDatabaseInfo().getAnnouncer().announceShowMessage("CANNOT_MIGRATE_SEARCH_PARSERS", new String[] { l_parserFactoryClassName }, "G6.0.39_0");
					continue;
					}
		
				// check for and set extentions and mime types
				String l_extensions = (String)l_supportedExtentions.get(l_parserFactoryClassName);
				// Defaults exist for only four classes. The other three accepted factories keep
				// null extensions and MIME types when the bundle gives none, and null is what
				// insertContentParser then stores.
				if(l_extensions == null)
					{
					if ("com.bridelin.storageServer.search.content.parsers.HTMLContentParserFactory".equals(l_parserFactoryClassName))
						l_extensions = "html,htm";
					else if ("com.bridelin.storageServer.search.content.parsers.TextContentParserFactory".equals(l_parserFactoryClassName))
						l_extensions = "txt,text,asc";
					else if ("com.bridelin.storageServer.search.content.parsers.PDFContentParserFactory".equals(l_parserFactoryClassName))
						l_extensions = "pdf";
					else if ("com.bridelin.storageServer.search.content.parsers.WordContentParserFactory".equals(l_parserFactoryClassName))
						l_extensions = "doc,dot";
					}
				String l_mimes = (String)l_supportedMimeTypes.get(l_parserFactoryClassName);
				if (l_mimes == null)
					{
					if ("com.bridelin.storageServer.search.content.parsers.HTMLContentParserFactory".equals(l_parserFactoryClassName))
						l_mimes = "text/html";
					else if ("com.bridelin.storageServer.search.content.parsers.TextContentParserFactory".equals(l_parserFactoryClassName))
						l_mimes = "text/plain";
					else if ("com.bridelin.storageServer.search.content.parsers.PDFContentParserFactory".equals(l_parserFactoryClassName))
						l_mimes = "application/pdf";
					else if ("com.bridelin.storageServer.search.content.parsers.WordContentParserFactory".equals(l_parserFactoryClassName))
						l_mimes = "application/msword";
					}					
		
				// insertContentParser inserts nothing when a factory with this name or class is
				// already registered, so rerunning the step leaves existing rows and their lists
				// unchanged.
				insertContentParser(l_parserFactoryClassName, l_extensions, l_mimes);
				}
			
			// command line parser factory
			migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserCommand", "com.bridelin.storageServer.search.content.parsers.CommandLineContentParserFactory", "CommandLineParserCommand");
			migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserArguments", "com.bridelin.storageServer.search.content.parsers.CommandLineContentParserFactory", "CommandLineParserArguments");
			migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserEnvironment", "com.bridelin.storageServer.search.content.parsers.CommandLineContentParserFactory", "CommandLineParserEnvironment");
			// The bundle key ends in Timeout, while the stored attribute name ends in
			// TimeOutSeconds.
			migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserTimeout", "com.bridelin.storageServer.search.content.parsers.CommandLineContentParserFactory", "CommandLineParserTimeOutSeconds");
			migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserCommand", "com.bridelin.plugins.searchFilters.SearchFiltersContentParserFactory", "CommandLineParserCommand");
			migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserArguments", "com.bridelin.plugins.searchFilters.SearchFiltersContentParserFactory", "CommandLineParserArguments");
			migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserEnvironment", "com.bridelin.plugins.searchFilters.SearchFiltersContentParserFactory", "CommandLineParserEnvironment");
			migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserTimeout", "com.bridelin.plugins.searchFilters.SearchFiltersContentParserFactory", "CommandLineParserTimeOutSeconds");
			 
			// open office
			migrateContentParserAttribute(l_bundleSearch, "OpenOfficeExe", "com.bridelin.storageServer.search.content.parsers.OOoContentParserFactory", "OpenOfficeExe");
			migrateContentParserAttribute(l_bundleSearch, "OpenOfficeServer", "com.bridelin.storageServer.search.content.parsers.OOoContentParserFactory", "OpenOfficeServer");			
			migrateContentParserAttribute(l_bundleSearch, "OpenOfficePort", "com.bridelin.storageServer.search.content.parsers.OOoContentParserFactory", "OpenOfficePort");
			}
	 	catch (MissingResourceException l_exMissing)
	 		{
			// Announced with an empty argument array under this step's identifier. The step then
			// returns normally, so the upgrade continues without the search settings.
			getDatabaseInfo().getAnnouncer().announceShowMessage("CANNOT_READ_SEARCH_PROPERTY_FILE", new String[] { }, "G6.0.39_0");
			return;
	 		}
		}	
	
	/**
	 * Accede support added.
	 */
	public void stepAddAccedeDocClassParameter() 
		throws SQLException, NoValueException, InstallModelException
		{
		PreparedStatement l_insertStmt = null; 
		
		/**
		 * Adds the parameter to every vserver with records management enabled, unless it already exists
		 */
		String l_insertSql = "INSERT INTO XY_VSERVER_PARAMETERS (VIRTUAL_SERVER_ID, PARAMETER_NAME, PARAMETER_VALUE) "
			+ "SELECT VIRTUAL_SERVER_ID, ?, ?  FROM XY_VSERVER_PARAMETERS WHERE PARAMETER_NAME = ? AND PARAMETER_VALUE = ? "
			+ "AND NOT EXISTS(SELECT 1 FROM  XY_VSERVER_PARAMETERS WHERE PARAMETER_NAME = ?) ";
	
		// Placeholders 1 and 2 are the new parameter's name and value. Placeholders 3 and 4 select
		// the virtual servers whose records-management parameter equals XY_ENABLED. Placeholder 5
		// is the name checked by NOT EXISTS. That check covers the whole table, so once any
		// virtual server has this parameter nothing at all is inserted, and a second run adds no
		// rows.
		l_insertStmt = getPreparedStatement(l_insertSql);
		getDatabaseInfo().setUTF8String(l_insertStmt, 1, "ACCEDE_DOC_CLASS");
		getDatabaseInfo().setUTF8String(l_insertStmt, 2, "XY_ACCEDE_TO_NARA");
		getDatabaseInfo().setUTF8String(l_insertStmt, 3, "XY_RECORDS_MANAGEMENT_ENABLED");
		getDatabaseInfo().setUTF8String(l_insertStmt, 4, "XY_ENABLED");
		getDatabaseInfo().setUTF8String(l_insertStmt, 5, "ACCEDE_DOC_CLASS");
		
		l_insertStmt.executeUpdate();
		}

	/**
	 * Accede support added.
	 */
	public void stepUpdateAccedeActionLog() 
		throws SQLException, NoValueException, InstallModelException
		{
		// Log rows whose ACTION_TYPE is the old literal are relabelled with the type constant from
		// AccedeTemplateChangedActionType. Rows already carrying the new type are left alone, so
		// the update is safe to repeat.
		PreparedStatement l_stmtUpdate = getPreparedStatement("UPDATE XY_ACTION_LOG SET ACTION_TYPE = ? WHERE ACTION_TYPE = ?");
		l_stmtUpdate.setString(1, AccedeTemplateChangedActionType.ACCEDE_ACTION_TYPE);
		l_stmtUpdate.setString(2, "ACEDE_TO_NARA_TEMPLATE_CHANGED");
		l_stmtUpdate.executeUpdate();
		}

	/**
	 * Accede support added.
	 */
	public void stepUpdateAccedeAbility() 
		throws SQLException, NoValueException, InstallModelException
		{
		// Only the name changes; ABILITY_ID stays the same, so role links and dependency rows,
		// which refer to the id, keep applying to the renamed ability.
		PreparedStatement l_stmtUpdate = getPreparedStatement("UPDATE XY_ABILITIES SET ABILITY_NAME = ? WHERE ABILITY_NAME = ?");
		
		getDatabaseInfo().setUTF8String(l_stmtUpdate, 1, "XY_ABILITY_TO_EDIT_ACCEDE_TEMPLATE_DOCUMENT_CLASS"); 
		getDatabaseInfo().setUTF8String(l_stmtUpdate, 2, "XY_ABILITY_TO_EDIT_NARA_TEMPLATE_DOCUMENT_CLASS");
		l_stmtUpdate.executeUpdate();
		}
	
	/**
	 * Replaces unsupported timezone ids with supported ones and removes the unsupported ones.
	 */
	public void stepConvertAndDeleteUnsupportedTimezones()
		throws Exception
		{
		
		// For each unsupported id, the references in IDG_USERS, XY_USER_TEMPLATE and the
		// default-timezone server parameter are rewritten before the XY_TIMEZONES row is deleted,
		// so no stored value is left naming a removed zone. Hashtable enumeration order is
		// unspecified, but the order does not matter because no replacement id is also a key.
		// Worked case: every EST reference becomes America/New_York, then the EST row is deleted.
		Hashtable l_timezonesToConvert = getTimezonesToConvert();
		Enumeration l_keyEnum = l_timezonesToConvert.keys();
		while(l_keyEnum.hasMoreElements())
			{
			String l_unsupportedTimezone = (String)l_keyEnum.nextElement();
			String l_newTimezone = (String)l_timezonesToConvert.get(l_unsupportedTimezone);
			
			fixTimezoneIDG_USERS(l_unsupportedTimezone, l_newTimezone);
			fixTimezoneXY_USER_TEMPLATE(l_unsupportedTimezone, l_newTimezone);
			fixDefaultServerTimezone(l_unsupportedTimezone, l_newTimezone);
			
			removeTimezone(l_unsupportedTimezone);
			}
		}	
	
	/**
	 * Gives the built-in public principals their fixed internal ids.
	 */
	public void stepCleanUpPrincipleLookups() throws 
		SQLException, NoValueException, InstallModelException
		{
		// Each call moves one built-in public principal to a fixed internal id and commits on its
		// own. If the step is interrupted, the earlier principals stay moved; because
		// updatePrincipalRow skips a principal already at its target id, rerunning the step redoes
		// only the unfinished ones.
		updatePrincipalRow("ALL_PRINCIPALS@PUBLIC", 1); 
		updatePrincipalRow("NOBODY@PUBLIC", 2);
		updatePrincipalRow("AUTHENTICATED@PUBLIC", 3);
		updatePrincipalRow("OWNER@PUBLIC",4);
		updatePrincipalRow("NO_USER@PUBLIC",5);
		}
		
// ---------- Constants ----------
	
	protected static final String ABILITY_TO_MANAGE_ABILITIES_NAME 	= "ManageAbilities";
	protected static final String ABILITY_TO_MANAGE_ROLES_NAME		= "ManageRoles";

	/**
	 * These fixed ids are used directly as DEPENDS_ON_ID values for the two management abilities,
	 * on every virtual server alike.
	 */
	protected static final int ABILITY_TO_MANAGE_ABILITIES_ID 		= 1;
	protected static final int ABILITY_TO_MANAGE_ROLES_ID			= 2;
	
	
	/**
	 * Hands the schema information to the superclass, which supplies the connection and the
	 * prepared-statement helpers used throughout.
	 */
	protected CoreGlobalSchema60Upgrader(GlobalSchemaInfo p_dbInfo)
		{
		  super(p_dbInfo);
		}

	/**
	 * Removes the vserver-specific copies of the named ability together with their role assignments.
	 */
	private void deleteAbility(String p_abilityName)
		throws SQLException,NoValueException, InstallModelException
		{
		
		// Role links are deleted first, through a subquery on the ability name, and only then the
		// ability rows, so no link is left pointing at a removed ability.
		String l_sql = "DELETE FROM XY_ROLE_ABILITIES WHERE ABILITY_ID IN " 
			+ "   (SELECT ABILITY_ID FROM XY_ABILITIES  " 
			+ "  WHERE ABILITY_NAME = ? AND VIRTUAL_SERVER > ? ) ";	
				
		String l_sql2 = "DELETE FROM XY_ABILITIES WHERE ABILITY_NAME = ? AND VIRTUAL_SERVER > ? ";

		PreparedStatement l_stmtDropRoleAbilityRel = getPreparedStatement(l_sql);
		getDatabaseInfo().setUTF8String(l_stmtDropRoleAbilityRel, 1, p_abilityName);
		// The bound 0 makes the filter VIRTUAL_SERVER > 0. That matches only the per-server
		// copies, so the global row on server -1 made by stepMakeGlobalAbilities is kept.
		l_stmtDropRoleAbilityRel.setInt(2, 0);
		l_stmtDropRoleAbilityRel.execute();
		l_stmtDropRoleAbilityRel.close();
		
		PreparedStatement l_stmtDropAbility = getPreparedStatement(l_sql2);
		getDatabaseInfo().setUTF8String(l_stmtDropAbility, 1, p_abilityName);
		l_stmtDropAbility.setInt(2, 0);
		l_stmtDropAbility.execute();
		l_stmtDropAbility.close();	
		}
	
	/**
	 * Finds the roles which have been authorized to the vserver-specific copies of the named ability.
	 */
	private Integer[] getRolesUsingAbility(String p_abilityName)
		throws SQLException,NoValueException, InstallModelException
		{
		
		// Collects the distinct roles linked to any per-server copy of the ability; the global row
		// on server -1 is excluded by the same VIRTUAL_SERVER > 0 filter.
		Vector l_roleIDs = new Vector();
		String l_sql = "SELECT DISTINCT ROLE_ID FROM XY_ROLE_ABILITIES WHERE ABILITY_ID IN "
			 	+ "    (SELECT ABILITY_ID FROM XY_ABILITIES  "
				+ "   WHERE ABILITY_NAME = ? AND VIRTUAL_SERVER > ? ) ";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		getDatabaseInfo().setUTF8String(l_stmt, 1, p_abilityName);
		l_stmt.setInt(2, 0);
		
		ResultSet l_rset = l_stmt.executeQuery();
		while (l_rset.next())
			{
			l_roleIDs.add(Integer.valueOf(l_rset.getInt(1)));
			}
		
		l_rset.close();
		l_stmt.close();
		
		// Returns an empty array, never null, when no role is linked.
		return (Integer[]) l_roleIDs.toArray(new Integer[0]);
		}
	
	/**
	 * Allocates the id from the xy_abilities row of XY_SEQUENCES, inserts the ability, then stores
	 * id + 1 as the next value. Worked case: NEXT_VALUE 57 gives ability 57 with unique key
	 * XY_AB_57, and the sequence then reads 58. The xy_abilities sequence row must exist, since
	 * the first result row is read directly.
	 */
	private int addAbility(String p_abilityName, String p_abilityDesc, int p_vServerID)
		throws SQLException,NoValueException, InstallModelException
		{
		String l_sql = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_abilities'";
		PreparedStatement l_stmtGetNextID = getPreparedStatement(l_sql);
		ResultSet l_rsetNextAbilityID = l_stmtGetNextID.executeQuery();
		l_rsetNextAbilityID.next();
		int l_abilityID = l_rsetNextAbilityID.getInt(1);
		l_rsetNextAbilityID.close();
		l_stmtGetNextID.close();
		
		String l_sql2 = "INSERT INTO XY_ABILITIES " 
			+ "  ("
			+ "   ABILITY_ID, "
			+ "   ABILITY_NAME, "
			+ "   DESCRIPTION, "
			+ "   VIRTUAL_SERVER, "
			+ "   UNIQUE_KEY " 
			+ ") " 
			+ " VALUES ( " 
			//ABILITY_ID
			+ " ?, "
			// ABILITY_NAME
			+ "?, "
			// DESCRIPTION
			+ "?, "
			// VIRTUAL_SERVER
			+ "?, "
			// UNIQUE_KEY
			+ "? " 
			+ ") ";
		
		PreparedStatement l_stmtInsertNewAbility = getPreparedStatement(l_sql2);
		
		// UNIQUE_KEY is derived from the allocated id, so it is distinct exactly as long as the
		// ids are.
		String l_abilityUniqueKey = "XY_AB_" + l_abilityID;
		l_stmtInsertNewAbility.setInt(1, l_abilityID);
		getDatabaseInfo().setUTF8String(l_stmtInsertNewAbility, 2, p_abilityName);			
		getDatabaseInfo().setUTF8String(l_stmtInsertNewAbility, 3, p_abilityDesc);
		l_stmtInsertNewAbility.setInt(4, p_vServerID);
		getDatabaseInfo().setUTF8String(l_stmtInsertNewAbility, 5, l_abilityUniqueKey);	
		l_stmtInsertNewAbility.execute();
		l_stmtInsertNewAbility.close();
		
		String l_sql3 = "UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = 'xy_abilities'";
		PreparedStatement l_stmtUpdateNextID = getPreparedStatement(l_sql3);
		// The sequence is advanced only after the insert has run, so a failed insert leaves
		// NEXT_VALUE unchanged.
		int l_nextID = l_abilityID+1;
		l_stmtUpdateNextID.setInt(1, l_nextID);
		l_stmtUpdateNextID.execute();
		l_stmtUpdateNextID.close();
		
		return l_abilityID;
		}
	
	/**
	 * Adds the ability to every vserver that has the record creation ability and lacks this one.
	 */
	@SuppressWarnings("unused")
	public void addAbilityToRMEnabledVServer(String p_abilityName, String p_abilityDesc, String[] p_dependentOnAbilityNames)
		throws SQLException,NoValueException, InstallModelException
		{
		// select all rm-enabled vservers
		String l_sql = "SELECT DISTINCT A.VIRTUAL_SERVER " 
			+ " FROM XY_ABILITIES A "
			+ " WHERE A.ABILITY_NAME = ? "
			+ " AND NOT EXISTS ( "
			+ "     SELECT ABILITY_ID "
			+ "     FROM XY_ABILITIES "
			+ "     WHERE ABILITY_NAME = ? "
			+ "     AND VIRTUAL_SERVER = A.VIRTUAL_SERVER "
			+ " ) ";
		// Selects each virtual server that has XY_ABILITY_TO_CREATE_RECORDS but not yet an ability
		// named p_abilityName. Servers that already have it are skipped, so the method can be
		// called again without creating duplicates.
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		
		getDatabaseInfo().setUTF8String(l_stmt, 1, "XY_ABILITY_TO_CREATE_RECORDS");
		getDatabaseInfo().setUTF8String(l_stmt, 2, p_abilityName);

		
		
		// get the next ability ID
		String l_sql2 = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_abilities'";
		PreparedStatement l_stmtGetNextID = getPreparedStatement(l_sql2);
		ResultSet l_rsetNextAbilityID = l_stmtGetNextID.executeQuery();
		l_rsetNextAbilityID.next();
		// The next id is read once. Inside the loop it is incremented in memory for each server,
		// and the final value is written back only after the loop.
		int l_abilityID = l_rsetNextAbilityID.getInt(1);
		l_rsetNextAbilityID.close();
		l_stmtGetNextID.close();

		
	  	String l_sql3 = "INSERT INTO XY_ABILITIES "
	  		+ "  ("
			+ "  ABILITY_ID,"
			+ "  ABILITY_NAME,"
			+ "  DESCRIPTION,"
			+ "  VIRTUAL_SERVER,"
			+ "  UNIQUE_KEY "
			+ ") "
			+ " VALUES ( "
			+ " ?, ?, ?, ?, ? "
			+ ") ";
	  	PreparedStatement l_stmtInsertNewAbility = getPreparedStatement(l_sql3);
	  	// Name and description are bound once and keep their values for every execution; only the
	  	// id, server and unique key are rebound inside the loop.
	  	getDatabaseInfo().setUTF8String(l_stmtInsertNewAbility, 2, p_abilityName);
	  	getDatabaseInfo().setUTF8String(l_stmtInsertNewAbility, 3, p_abilityDesc); 
	  	
	  	// setup for ability dependancies
		String l_sql4 = "SELECT ABILITY_ID FROM XY_ABILITIES WHERE ABILITY_NAME = ? AND VIRTUAL_SERVER = ? ";
		PreparedStatement l_selectDependsOn = getPreparedStatement(l_sql4);
		
		String l_sql5 = "INSERT INTO XY_ABILITY_DEPENDS (ABILITY_ID, DEPENDS_ON_ID) VALUES ( ?, ? )";
		PreparedStatement l_insertDependsOn = getPreparedStatement(l_sql5);
		
		
		// insert the ability for each selected vserver
		ResultSet l_rsetServers = l_stmt.executeQuery();
		while (l_rsetServers.next())
			{
			// Worked case: NEXT_VALUE 40 and two matching servers give ids 40 and 41 with keys
			// XY_AB_40 and XY_AB_41, and the sequence is set to 42 afterwards.
			int l_thisServer = l_rsetServers.getInt("VIRTUAL_SERVER");
	
			String l_abilityUniqueKey = "XY_AB_" + l_abilityID;
			
			l_stmtInsertNewAbility.setInt(1, l_abilityID);
			l_stmtInsertNewAbility.setInt(4, l_thisServer);
			getDatabaseInfo().setUTF8String(l_stmtInsertNewAbility, 5, l_abilityUniqueKey);
			l_stmtInsertNewAbility.execute();
			
			// setup ability dependancies
			if (p_dependentOnAbilityNames != null && p_dependentOnAbilityNames.length > 0)
				{
				for (int i=0; i<p_dependentOnAbilityNames.length; i++)
					{
					getDatabaseInfo().setUTF8String(l_selectDependsOn, 1, p_dependentOnAbilityNames[i]);
					l_selectDependsOn.setInt(2, l_thisServer);

					ResultSet l_rsetDependsOn = l_selectDependsOn.executeQuery();
					// Each prerequisite is looked up by name on the same server. Only the first
					// matching row is used, and a prerequisite missing on that server is skipped
					// without an error.
					if (l_rsetDependsOn.next())
						{
						l_insertDependsOn.setInt(1, l_abilityID);
						l_insertDependsOn.setInt(2, l_rsetDependsOn.getInt(1));
						l_insertDependsOn.execute();
						}
					
					l_rsetDependsOn.close();
					}
				}
			l_abilityID++;
			}	
		
		l_rsetServers.close();
		l_stmt.close();
		l_stmtInsertNewAbility.close();
		l_selectDependsOn.close();
		l_insertDependsOn.close();
		
		String l_sql6 = "UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = 'xy_abilities'";
		PreparedStatement l_stmtUpdateNextID = getPreparedStatement(l_sql6);
		// l_abilityID has already been advanced past the last id used, so it is the correct next
		// value. With no matching servers it is written back unchanged.
		l_stmtUpdateNextID.setInt(1, l_abilityID);
		l_stmtUpdateNextID.execute();
		l_stmtUpdateNextID.close();
		}
	
	/**
	 * Creates the definition once in every document-class namespace, with fixed flags: not
	 * versioned, readable, writeable, not case sensitive, not indexed and protected. Each
	 * namespace takes one sequence value. Worked case: three namespaces and NEXT_VALUE 100 give
	 * ids 100, 101 and 102, leaving the sequence at 103.
	 */
	protected void createDocClassPropertyDef(String p_strPropertyName, int p_iDataType, String p_strDescription, String p_strValidator)
		throws SQLException, NoValueException, InstallModelException
		{
		PreparedStatement l_stmtSelNamespace = getPreparedStatement(
				"SELECT NAMESPACE_ID" +
				" FROM XY_NAMESPACES" +
				" WHERE NAMESPACE_NAME LIKE ? ");
		// The trailing % makes LIKE match every namespace whose name starts with the
		// document-class prefix, one for each virtual server.
		getDatabaseInfo().setUTF8String(l_stmtSelNamespace, 1, "http://www.bridelin.com/documentClasses/%");
		PreparedStatement l_stmtSelSeq = getPreparedStatement(
				"SELECT NEXT_VALUE FROM XY_SEQUENCES" +
				" WHERE SEQUENCE_NAME = 'xy_property_definitions'");
		PreparedStatement l_stmtUpSeq = getPreparedStatement(
				"UPDATE XY_SEQUENCES" +
				" SET NEXT_VALUE = ?" +
				" WHERE SEQUENCE_NAME = 'xy_property_definitions'");
		PreparedStatement l_stmtInsert = getPreparedStatement(
				"INSERT INTO XY_PROPERTY_DEFINITIONS" +
					" ( ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, IS_VERSIONED, IS_READABLE, IS_WRITEABLE, CASE_SENSITIVE, IS_INDEXED, IS_PROTECTED, DESCRIPTION, VALIDATOR_CLASS )" +
					" VALUES " +
					" ( ?, ?, ?, ?, 'N', 'Y', 'Y', 'N', 'N', 'Y', ?, ? ) ");
		
		ResultSet l_setNamespace = l_stmtSelNamespace.executeQuery();
		while(l_setNamespace.next())
			{
			int l_iNamespaceID = l_setNamespace.getInt(1);
			
			ResultSet l_rsetNextID = l_stmtSelSeq.executeQuery();
			l_rsetNextID.next();
			int l_propDefID = l_rsetNextID.getInt(1);
			l_rsetNextID.close();
			
			int l_nextSequenceValue = l_propDefID + 1;
			l_stmtUpSeq.setInt(1, l_nextSequenceValue);
			l_stmtUpSeq.execute();
			
			int l_iParam = 0;
			l_stmtInsert.setInt(++l_iParam, l_propDefID);
			l_stmtInsert.setInt(++l_iParam, l_iNamespaceID);
			getDatabaseInfo().setUTF8String(l_stmtInsert, ++l_iParam, p_strPropertyName);
			l_stmtInsert.setInt(++l_iParam, p_iDataType);
			getDatabaseInfo().setUTF8String(l_stmtInsert, ++l_iParam, p_strDescription);
			l_stmtInsert.setString(++l_iParam, p_strValidator);
			l_stmtInsert.execute();
			}
		l_stmtSelSeq.close();
		l_stmtUpSeq.close();
		l_stmtInsert.close();
		}
	
	/**
	 * Creates one definition in the named namespace. Each boolean is turned into Y or N, and
	 * IS_INDEXED is always N. Exactly one sequence value is used when the namespace resolves, and
	 * none when it does not.
	 */
	protected void createPropertyDef(String p_strPropertyName, String p_strPropertyNamespaceName, int p_iDataType, String p_strDescription, 
			String p_strValidator, boolean p_isVersioned, boolean p_caseSensetive, boolean p_readable, boolean p_writeable, boolean p_protected)
		throws SQLException, NoValueException, InstallModelException
		{
		
		PreparedStatement l_stmtSelNamespace = getPreparedStatement(
				"SELECT NAMESPACE_ID" +
				" FROM XY_NAMESPACES" +
				" WHERE NAMESPACE_NAME = ? ");
		getDatabaseInfo().setUTF8String(l_stmtSelNamespace, 1, p_strPropertyNamespaceName);
		PreparedStatement l_stmtSelSeq = getPreparedStatement(
				"SELECT NEXT_VALUE FROM XY_SEQUENCES" +
				" WHERE SEQUENCE_NAME = 'xy_property_definitions'");
		PreparedStatement l_stmtUpSeq = getPreparedStatement(
				"UPDATE XY_SEQUENCES" +
				" SET NEXT_VALUE = ?" +
				" WHERE SEQUENCE_NAME = 'xy_property_definitions'");
		PreparedStatement l_stmtInsert = getPreparedStatement(
				"INSERT INTO XY_PROPERTY_DEFINITIONS" +
					" ( ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, IS_VERSIONED, IS_READABLE, IS_WRITEABLE, CASE_SENSITIVE, IS_INDEXED, IS_PROTECTED, DESCRIPTION, VALIDATOR_CLASS )" +
					" VALUES " +
					" ( ?, ?, ?, ?, ?, ?, ?, ?, 'N', ?, ?, ? ) ");

ResultSet l_setNamespace = l_stmtSelNamespace.executeQuery();
		
		// -100 marks an unresolved namespace. When no XY_NAMESPACES row exists, the two built-in
		// namespaces fall back to ids -1 and 0; any other unknown name leaves -100, and the
		// definition is skipped without an error.
		int l_iNamespaceID = -100; 
		if (l_setNamespace.next())
			{
			l_iNamespaceID = l_setNamespace.getInt(1);
			}
		else if(p_strPropertyNamespaceName.equals("http://www.bridelin.com/namespaces/StorageServer"))
			{
			l_iNamespaceID = -1;
			}
		else if (p_strPropertyNamespaceName.equals("DAV:"))
			{
			l_iNamespaceID = 0;
			}
		
		if(l_iNamespaceID > -100)
			{
			ResultSet l_rsetNextID = l_stmtSelSeq.executeQuery();
			l_rsetNextID.next();
			int l_propDefID = l_rsetNextID.getInt(1);
			l_rsetNextID.close();
	
			int l_nextSequenceValue = l_propDefID + 1;
			l_stmtUpSeq.setInt(1, l_nextSequenceValue);
			l_stmtUpSeq.execute();

			int l_iParam = 0;
			l_stmtInsert.setInt(++l_iParam, l_propDefID);
			l_stmtInsert.setInt(++l_iParam, l_iNamespaceID);
			getDatabaseInfo().setUTF8String(l_stmtInsert, ++l_iParam, p_strPropertyName);
			l_stmtInsert.setInt(++l_iParam, p_iDataType);
			// Binding follows the column order (versioned, readable, writeable, case-sensitive,
			// then protected after the literal N for IS_INDEXED). That order differs from the
			// parameter list, so a reordering must follow the columns, not the method signature.
			l_stmtInsert.setString(++l_iParam, p_isVersioned ? "Y" : "N");
			l_stmtInsert.setString(++l_iParam, p_readable ? "Y" : "N");
			l_stmtInsert.setString(++l_iParam, p_writeable? "Y" : "N");
			l_stmtInsert.setString(++l_iParam, p_caseSensetive ? "Y" : "N");
			l_stmtInsert.setString(++l_iParam, p_protected ? "Y" : "N");
			getDatabaseInfo().setUTF8String(l_stmtInsert, ++l_iParam, p_strDescription);
			l_stmtInsert.setString(++l_iParam, p_strValidator);
			l_stmtInsert.execute();
			}
		
		l_stmtSelSeq.close();
		l_stmtUpSeq.close();
		l_stmtInsert.close();
		
		l_setNamespace.close();
		}
	
	/**
	 * Applies to the named property in every document-class namespace, so all virtual servers
	 * change together.
	 */
	protected void changePropertyCaseSensitive(String p_strPropertyName, boolean p_bCaseSensitive)
		throws SQLException, NoValueException, InstallModelException
		{
		String l_sql = "UPDATE XY_PROPERTY_DEFINITIONS" +
			" SET CASE_SENSITIVE = ?" +
			" WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		l_stmt.setString(1, p_bCaseSensitive ? "Y" : "N");
		getDatabaseInfo().setUTF8String(l_stmt, 2, p_strPropertyName);
		getDatabaseInfo().setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%");
		l_stmt.execute();
		l_stmt.close();
		}
	
	/**
	 * Like changePropertyCaseSensitive, the new datatype applies to the named property in every
	 * document-class namespace at once.
	 */
	protected void changePropertyDataType(String p_strPropertyName, int p_iNewDataType)
		throws SQLException, NoValueException, InstallModelException
		{
		String l_sql = "UPDATE XY_PROPERTY_DEFINITIONS" +
			" SET DATATYPE = ?" +
			" WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		l_stmt.setInt(1, p_iNewDataType);
		getDatabaseInfo().setUTF8String(l_stmt, 2, p_strPropertyName);
		getDatabaseInfo().setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%");
		l_stmt.execute();
		l_stmt.close();
		}
	
	/**
	 * Sets VALIDATOR_CLASS for the named property in every document-class namespace; the validator
	 * string is bound as given, including null.
	 */
	protected void changePropertyDefinitionValidator(String p_strPropertyName, String p_strValidator)
		throws SQLException, NoValueException, InstallModelException
		{
		String l_sql = "UPDATE XY_PROPERTY_DEFINITIONS" +
			" SET VALIDATOR_CLASS = ?" +
			" WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN " +
			" (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);
		l_stmt.setString(1, p_strValidator);
		getDatabaseInfo().setUTF8String(l_stmt, 2, p_strPropertyName);
		getDatabaseInfo().setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%");
		l_stmt.execute();
		l_stmt.close();
		}
	
	/**
	 * Restricted to the property's links in classes with the given name. Several classes sharing
	 * that name, for example on different virtual servers, are all updated.
	 */
	protected void changePropertyDeleteableStatus(String p_strPropertyName, String p_strDocClass, boolean p_bDeleteable)
		throws SQLException, NoValueException, InstallModelException
		{
		String l_strPropQuery = "UPDATE XY_DOC_CLASS_PROPERTIES" +
			" SET DELETEABLE_FLAG = ?" +
			" WHERE PROPERTY_DEFINITION_ID IN" +
			" (SELECT ID" +
			" FROM XY_PROPERTY_DEFINITIONS" +
			" WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN" +
			" (SELECT NAMESPACE_ID" +
			" FROM XY_NAMESPACES" +
			" WHERE NAMESPACE_NAME LIKE ? ))" +
			" AND DOC_CLASS_ID IN" +
			" (SELECT CLASS_ID FROM XY_DOCUMENT_CLASSES" +
			" WHERE CLASS_NAME = ?)";
		PreparedStatement l_stmt = getPreparedStatement(l_strPropQuery);
		l_stmt.setString(1, p_bDeleteable ? "Y" : "N");
		getDatabaseInfo().setUTF8String(l_stmt, 2, p_strPropertyName);
		getDatabaseInfo().setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%");
		getDatabaseInfo().setUTF8String(l_stmt, 4, p_strDocClass);
		l_stmt.execute();
		l_stmt.close();
		}	
	
	/**
	 * No class filter is applied: the flag changes on every document class that uses the property,
	 * in every document-class namespace.
	 */
	protected void changePropertyMandatoryStatus(String p_strPropertyName, boolean p_bMandatory)
		throws SQLException, NoValueException, InstallModelException
		{
		String l_sql = "UPDATE XY_DOC_CLASS_PROPERTIES" +
			" SET MANDATORY_FLAG = ?" +
			" WHERE PROPERTY_DEFINITION_ID IN " +
			" (SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN " +
			" (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? ))";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);

		l_stmt.setString(1, p_bMandatory ? "Y" : "N");
		getDatabaseInfo().setUTF8String(l_stmt, 2, p_strPropertyName);
		getDatabaseInfo().setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%");
		l_stmt.execute();
		l_stmt.close();
		}
	
	protected void insertDocClassProperty(String p_strPropertyName, boolean p_mandatory, boolean p_deleteable, String[] p_strDocClasses)
		throws SQLException, NoValueException, InstallModelException
		{
		
		// MAX(POSITION_NUMBER) + 1 appends after the last property. For a class with no
		// properties, MAX yields SQL NULL, which getInt reads as 0, so the first property lands at
		// position 0.
		PreparedStatement l_stmtGetMaxPosition = getPreparedStatement(
				"SELECT MAX(POSITION_NUMBER) + 1" +
				" FROM XY_DOC_CLASS_PROPERTIES" +
				" WHERE DOC_CLASS_ID = ? ");
		PreparedStatement l_stmtGetPropDefID = getPreparedStatement(
				"SELECT ID" +
				" FROM XY_PROPERTY_DEFINITIONS" +
				" WHERE PROPERTY_NAME = ?" +
				" AND NAMESPACE_ID IN " +
				" (SELECT NAMESPACE_ID " +
				" FROM XY_NAMESPACES " +
				" WHERE NAMESPACE_NAME = ?)");
		PreparedStatement l_stmtInsertProp = getPreparedStatement(
				"INSERT INTO XY_DOC_CLASS_PROPERTIES" +
				" (DOC_CLASS_ID, MANDATORY_FLAG, DELETEABLE_FLAG, POSITION_NUMBER, PROPERTY_DEFINITION_ID)" +
				" VALUES (?, " + (p_mandatory ? "'Y'" : "'N'") + ", " + (p_deleteable ? "'Y'" : "'N'") + ", " +
				" ?, ?)");
		
		// Starting from WHERE 1 = 0 lets each class name add an OR CLASS_NAME = ? clause. An empty
		// array therefore selects no classes instead of producing invalid SQL.
		StringBuffer l_strQuery = new StringBuffer("SELECT CLASS_ID, VIRTUAL_SERVER"
												 + " FROM XY_DOCUMENT_CLASSES"
												 + " WHERE 1 = 0");
		for(int l_iCurClass = 0; l_iCurClass < p_strDocClasses.length; l_iCurClass++)
			{
			l_strQuery.append(" OR CLASS_NAME = ?");
			}
		PreparedStatement l_stmtSelDocClass = getPreparedStatement(l_strQuery.toString());
		for(int l_iCurClass = 0; l_iCurClass < p_strDocClasses.length; l_iCurClass++)
			{
			getDatabaseInfo().setUTF8String(l_stmtSelDocClass, l_iCurClass+1, p_strDocClasses[l_iCurClass]);
			}
		
		ResultSet l_rsetDocClass = l_stmtSelDocClass.executeQuery();
		while(l_rsetDocClass.next())
			{
			int l_iClassID = l_rsetDocClass.getInt(1);
			int l_iVirtualServer = l_rsetDocClass.getInt(2);
			
			l_stmtGetMaxPosition.setInt(1, l_iClassID);
			ResultSet l_rsetGetMaxPosition = l_stmtGetMaxPosition.executeQuery();
			int l_maxPosition = 0;
			if(l_rsetGetMaxPosition.next())
				l_maxPosition = l_rsetGetMaxPosition.getInt(1);
			l_rsetGetMaxPosition.close();
			
			getDatabaseInfo().setUTF8String(l_stmtGetPropDefID, 1, p_strPropertyName);
			// The property definition is looked up in the namespace of the class's own virtual
			// server: the document-class prefix followed by the server number.
			getDatabaseInfo().setUTF8String(l_stmtGetPropDefID, 2, "http://www.bridelin.com/documentClasses/" + l_iVirtualServer);
			ResultSet l_rsetGetPropDefID = l_stmtGetPropDefID.executeQuery();
			int l_propDefID = -1;
			if(l_rsetGetPropDefID.next())
				{
				l_propDefID = l_rsetGetPropDefID.getInt(1);
				}
			l_rsetGetPropDefID.close();
			
			// When no definition exists in that server's namespace, the class is skipped rather
			// than linked to an invalid id.
			if(l_propDefID > 0)
				{
				int l_iParam = 0;
				l_stmtInsertProp.setInt(++l_iParam, l_iClassID);
				l_stmtInsertProp.setInt(++l_iParam, l_maxPosition);
				l_stmtInsertProp.setInt(++l_iParam, l_propDefID);
				
				l_stmtInsertProp.execute();
				}
			}
		l_rsetDocClass.close();
		}	
	
	/**
	 * Removes the property from each class with that name, then closes the gap it leaves. Every
	 * class whose name and property match is handled, and all statements are closed in the finally
	 * block, even on failure.
	 */
	protected void removeDocClassProperty(String p_strPropertyName, String p_strDocClass)
		throws SQLException, NoValueException, InstallModelException
		{
		
		PreparedStatement l_stmtQuery = null;
		PreparedStatement l_stmtDelete = null;
		PreparedStatement l_stmtShift = null;
		ResultSet l_setQuery = null;
		try
			{
			// get the classes and position numbers
			l_stmtQuery = getPreparedStatement ("SELECT CP.DOC_CLASS_ID, POSITION_NUMBER " +
					"FROM XY_DOC_CLASS_PROPERTIES CP, XY_DOCUMENT_CLASSES DC " +
					"WHERE DC.CLASS_NAME = ? " +
					"AND DC.CLASS_ID = CP.DOC_CLASS_ID " +
					"AND CP.PROPERTY_DEFINITION_ID IN " +
					" (SELECT ID FROM XY_PROPERTY_DEFINITIONS " +
					"WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN " +
					"(SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? ))");
			l_stmtDelete = getPreparedStatement("DELETE FROM XY_DOC_CLASS_PROPERTIES " +
					"WHERE DOC_CLASS_ID = ? AND POSITION_NUMBER = ?");
			l_stmtShift =  getPreparedStatement("UPDATE XY_DOC_CLASS_PROPERTIES " +
					"SET POSITION_NUMBER = POSITION_NUMBER - 1 " +
					"WHERE DOC_CLASS_ID = ? AND POSITION_NUMBER = ?");
			
			getDatabaseInfo().setUTF8String(l_stmtQuery, 1, p_strDocClass);
			getDatabaseInfo().setUTF8String(l_stmtQuery, 2, p_strPropertyName);
			getDatabaseInfo().setUTF8String(l_stmtQuery, 3, "http://www.bridelin.com/documentClasses/%");
			l_setQuery = l_stmtQuery.executeQuery();
			
			while(l_setQuery.next())
				{
				int l_iDocClassID = l_setQuery.getInt(1);
				int l_iPosition = l_setQuery.getInt(2);
				l_stmtDelete.setInt(1, l_iDocClassID);
				l_stmtDelete.setInt(2, l_iPosition);
				l_stmtDelete.executeUpdate();
				
				int l_iCount = 0;
				// Worked case: with positions 0 to 4 and the property at 2, row 2 is deleted, then
				// 3 moves to 2 and 4 moves to 3. The update for 5 touches no row, which stops the
				// loop. The walk relies on positions being consecutive, since it stops at the
				// first gap.
				do
					{
					l_iPosition++;
					l_stmtShift.setInt(1, l_iDocClassID);
					l_stmtShift.setInt(2, l_iPosition);
					l_iCount = l_stmtShift.executeUpdate();
					}
				while(l_iCount > 0);
				}
			}
		finally
			{
			if(l_stmtDelete!=null)l_stmtDelete.close();
			if(l_stmtShift!=null)l_stmtShift.close();
			if(l_setQuery!=null)l_setQuery.close();
			if(l_stmtQuery!=null)l_stmtQuery.close();
			}
		}
	
	/**
	 * Handles each row with the ability name, one per virtual server. For each, it resolves the
	 * required ability, either to a fixed id or to the same-named ability on the same server, and
	 * inserts the dependency pair only if both ids are positive and the pair is not already
	 * stored. Repeated calls add nothing new.
	 */
	protected void addAbilityDependency(String p_abilityName, String p_requiredAbilityName)
		throws SQLException, NoValueException, InstallModelException
		{
		String l_sqlCheck = "SELECT ABILITY_ID FROM XY_ABILITY_DEPENDS "
			+ " WHERE ABILITY_ID = ? "
			+ " AND DEPENDS_ON_ID = ? ";
		PreparedStatement l_stmtCheckDependencyExists = getPreparedStatement(l_sqlCheck);
		
		String l_dependencyInsertionSql = " INSERT INTO XY_ABILITY_DEPENDS " 
			+ " (ABILITY_ID, DEPENDS_ON_ID) " 
			+ " VALUES (?, ?) ";
		PreparedStatement l_stmtInsertDependency = getPreparedStatement(l_dependencyInsertionSql);
		
		// used if a dependent ability isn't cluster-wide
		String l_sqlGetAbilityIDThisVServer = "SELECT ABILITY_ID, VIRTUAL_SERVER FROM XY_ABILITIES "
			+ " WHERE ABILITY_NAME = ? "
			+ " AND VIRTUAL_SERVER = ? ";
		PreparedStatement l_stmtGetAbilityIDThisVServer = getPreparedStatement(l_sqlGetAbilityIDThisVServer);
		
		String l_sql = "SELECT ABILITY_ID, VIRTUAL_SERVER FROM XY_ABILITIES WHERE ABILITY_NAME = ? ";
		PreparedStatement l_stmtGetAbility = getPreparedStatement(l_sql);
		getDatabaseInfo().setUTF8String(l_stmtGetAbility, 1, p_abilityName);
		ResultSet l_rset = l_stmtGetAbility.executeQuery();
		while (l_rset.next())
			{
			int l_thisAbility = l_rset.getInt(1);
			int l_thisVServer = l_rset.getInt(2);
			
			int l_thisRequiredAbility = 0;
			if (ABILITY_TO_MANAGE_ABILITIES_NAME.equals(p_requiredAbilityName))
				{
				l_thisRequiredAbility = ABILITY_TO_MANAGE_ABILITIES_ID;
				}
			else if (ABILITY_TO_MANAGE_ROLES_NAME.equals(p_requiredAbilityName))
				{
				l_thisRequiredAbility = ABILITY_TO_MANAGE_ROLES_ID;	
				}
			else
				{
				// For any other required ability, the lookup is limited to the same virtual server
				// as the dependent ability. If it is not found there, the id stays 0 and the pair
				// is skipped.
				getDatabaseInfo().setUTF8String(l_stmtGetAbilityIDThisVServer, 1, p_requiredAbilityName);
				l_stmtGetAbilityIDThisVServer.setInt(2, l_thisVServer);
				ResultSet l_rsetRequiredAbilityID = l_stmtGetAbilityIDThisVServer.executeQuery();
				if (l_rsetRequiredAbilityID.next())
					{
					l_thisRequiredAbility = l_rsetRequiredAbilityID.getInt(1);
					}
				l_rsetRequiredAbilityID.close();
				}
			if (l_thisAbility > 0 && l_thisRequiredAbility > 0)
				{
				l_stmtCheckDependencyExists.setInt(1, l_thisAbility);
				l_stmtCheckDependencyExists.setInt(2, l_thisRequiredAbility);
				ResultSet l_rsetCheck = l_stmtCheckDependencyExists.executeQuery();
				if(!l_rsetCheck.next())
					{
					l_stmtInsertDependency.setInt(1, l_thisAbility);
					l_stmtInsertDependency.setInt(2, l_thisRequiredAbility);
					l_stmtInsertDependency.execute();
					}
				l_rsetCheck.close();
				}
			}
		l_rset.close();
		l_stmtGetAbility.close();
		l_stmtInsertDependency.close();
		l_stmtCheckDependencyExists.close();
		l_stmtGetAbilityIDThisVServer.close();
		}
	
	/**
	 * Gives each extra retention schedule of the document class its own copy of the class.
	 */
	protected void duplicateDocClass(DocumentClassWithMultipleRetSchedueles p_docClass)
		throws SQLException, NoValueException, InstallModelException
		{		
		// remove the class to retention schedule rows  relationship for ret ids to remove
		String l_retIdCondition = "";
		// Builds a condition such as RETENTION_ID = 5 OR RETENTION_ID = 8 from the Integer ids. It
		// is wrapped in parentheses below, so the OR terms stay bound to the class-id test.
		for(int i=0; i < p_docClass.m_retentionScheduleIDsToRemove.length; i++)
			{
			if(i > 0)
				l_retIdCondition += " OR ";
			
			l_retIdCondition += "RETENTION_ID = "+ p_docClass.m_retentionScheduleIDsToRemove[i].intValue();
			}
		
		String l_sql1 = "DELETE from XY_CLASS_RETENTION_SETS where " 
			+ " (DOC_CLASS_ID = ? AND (" + l_retIdCondition + "))";
				
		PreparedStatement l_stmt1 = getPreparedStatement(l_sql1);
		l_stmt1.setInt(1, p_docClass.m_id);
		l_stmt1.execute();
		
		cleanupStatementResultSet(null, l_stmt1);		
		
		// Duplicate the document class for each retention schedule id to remove (excluding the one to keep)
		for(int i=0; i < p_docClass.m_retentionScheduleIDsToRemove.length; i++)
			{
			// get next canonical ID 
			String l_sequenceName = "xy_document_classes";
			// Each copy takes its CLASS_ID from the xy_document_classes sequence, and NEXT_VALUE
			// is then advanced past the id just taken before the class row is inserted.
			String l_sqlS1 = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = ? ";
			PreparedStatement l_stmtS1 = getPreparedStatement(l_sqlS1);
			l_stmtS1.setString(1, l_sequenceName);
			ResultSet l_rsetS1 = l_stmtS1.executeQuery();
			l_rsetS1.next();
			int l_newDocClassID = l_rsetS1.getInt(1);
			
			cleanupStatementResultSet(l_rsetS1, l_stmtS1);
		
			// advance NEXT_VALUE
			
			String l_sqlS2 = "UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = ? ";
			PreparedStatement l_stmtS2 = getPreparedStatement(l_sqlS2);
			l_stmtS2.setInt(1, l_newDocClassID+2);
			l_stmtS2.setString(2, l_sequenceName);
			l_stmtS2.execute();

			cleanupStatementResultSet(null, l_stmtS2);

			// insert a new node in XY_DOCUMENT_CLASSES
			
			String l_newDocClassName = p_docClass.m_name + "_" + "XY_COPY_" + (i+1) + "_FROM_DC_" + p_docClass.m_id;
			String l_sql2 = "INSERT INTO XY_DOCUMENT_CLASSES (CLASS_ID, CLASS_NAME, DESCRIPTION, VIRTUAL_SERVER, PROTECTED_FLAG)"  
				+ "  VALUES (?, ?, ?, ?, ?)" ;
			
			PreparedStatement l_stmt2 = getPreparedStatement(l_sql2);
			l_stmt2.setInt(1, l_newDocClassID);
			l_stmt2.setString(2, l_newDocClassName);
			l_stmt2.setString(3, p_docClass.m_description);
			l_stmt2.setInt(4, p_docClass.m_virtualServerID);
			// The description, virtual server and protected flag are copied from the original, so
			// the copy lives on the same server as the original.
			l_stmt2.setString(5, p_docClass.m_isProtectedFlag);
			l_stmt2.execute();
			
			cleanupStatementResultSet(null, l_stmt2);
			
			// Add a new  XY_CLASS_RETENTION_SETS ROW
			String l_sql3 = "INSERT INTO XY_CLASS_RETENTION_SETS (DOC_CLASS_ID, RETENTION_ID) "
				+" VALUES (?, ?)";
			PreparedStatement l_stmt3 = getPreparedStatement(l_sql3);
			l_stmt3.setInt(1, l_newDocClassID);
			// Each copy receives one of the removed schedules, so across the original and its
			// copies every schedule remains attached to exactly one class.
			l_stmt3.setInt(2, p_docClass.m_retentionScheduleIDsToRemove[i]);
			l_stmt3.execute();
			
			cleanupStatementResultSet(null, l_stmt3);

			// for each proeprty relationship of old doc class, add new properties relationship
			// get properties of origional doc class.
			String l_sql4 = "SELECT DOC_CLASS_ID, PROPERTY_DEFINITION_ID, POSITION_NUMBER, MANDATORY_FLAG, DELETEABLE_FLAG FROM XY_DOC_CLASS_PROPERTIES WHERE DOC_CLASS_ID = ?";
			PreparedStatement l_stmt4 = getPreparedStatement(l_sql4);
			l_stmt4.setInt(1, p_docClass.m_id);
			ResultSet l_rset4 = l_stmt4.executeQuery();
			// Each property link of the original is repeated on the copy with the same definition
			// id, position and flags, so the copy presents the same properties in the same order.
			while(l_rset4.next())
				{
				int	l_propDefId = l_rset4.getInt(2); //PROPERTY_DEFINITION_ID
				int l_positionNumber = l_rset4.getInt(3); 
				String l_manditoryFlag = l_rset4.getString(4);
				String l_deleteableFlag = l_rset4.getString(5);
				String l_sql5 =  "INSERT INTO XY_DOC_CLASS_PROPERTIES (DOC_CLASS_ID, PROPERTY_DEFINITION_ID, POSITION_NUMBER, MANDATORY_FLAG, DELETEABLE_FLAG)"
					+" VALUES (?, ?, ?, ?, ?)";
				PreparedStatement l_stmt5 = getPreparedStatement(l_sql5);
				l_stmt5.setInt(1, l_newDocClassID);
				l_stmt5.setInt(2, l_propDefId);
				l_stmt5.setInt(3, l_positionNumber);
				l_stmt5.setString(4, l_manditoryFlag);
				l_stmt5.setString(5, l_deleteableFlag);
				l_stmt5.execute();
				
				cleanupStatementResultSet(null, l_stmt5);
				}
			
			cleanupStatementResultSet(l_rset4, l_stmt4);
			}
		}	
	
	/**
	 *used in stepUpgradeDocClassesWithMulitpleRetentionSchedules()
	 */ 
	private static class DocumentClassWithMultipleRetSchedueles
			{
			/**
			 * CLASS_ID of the original class.
			 */
			public int m_id;
			public String m_name;
			public String m_description;
			public int m_virtualServerID;
			public String m_isProtectedFlag;
			/**
			 * The lowest retention id of the class, kept on the original because the query orders
			 * rows by RETENTION_ID.
			 */
			public int m_retentionScheduleIDToKeep;
			/**
			 * The remaining retention ids in ascending order; each one becomes a new copy of the
			 * class.
			 */
			public Integer[] m_retentionScheduleIDsToRemove;
			
			/**
			 * Debugging text listing every field, with the ids to remove separated by spaces.
			 */
			public String toString()
				{
				String l_retSheculesToRemoveStr="";
				for(int i=0; i < m_retentionScheduleIDsToRemove.length; i++)
					{
					l_retSheculesToRemoveStr += m_retentionScheduleIDsToRemove[i].intValue() +" ";
					}
				return ("<Document Class>\n"
						+" id " +m_id + "\n"
						+" name " +m_name + "\n"
						+" description " +m_description + "\n"
						+" virtualServerID " +m_virtualServerID + "\n"
						+" isProtectedFlag " +m_isProtectedFlag + "\n"
						+" retentionScheduleIDToKeep " +m_retentionScheduleIDToKeep + "\n"
						+" retSchedulesToRemove " + l_retSheculesToRemoveStr+"\n"
						+"</Document Class>");
				}
			}

	/**
	 * Used with stepUpgradeDocClassesWithMulitpleRetentionSchedules()
	 */ 
	protected DocumentClassWithMultipleRetSchedueles[] getDocClassesToDuplicate()
		throws SQLException, NoValueException, InstallModelException
		{
//		step 1: find all the document classes that are related to more than one retention schedule
		ArrayList l_docStoreIDList = new ArrayList();
		
		// The correlated count keeps only classes that appear in more than one retention row, and
		// DISTINCT returns each such class once.
		String l_sql1 = "SELECT DISTINCT RS.DOC_CLASS_ID from XY_CLASS_RETENTION_SETS RS WHERE (select count(RS2.DOC_CLASS_ID) from XY_CLASS_RETENTION_SETS RS2 WHERE RS.DOC_CLASS_ID = RS2.DOC_CLASS_ID) > 1";
		PreparedStatement l_stmt1 = getPreparedStatement(l_sql1);
		ResultSet l_rset1 = l_stmt1.executeQuery();
		
		while (l_rset1.next())
			{
			l_docStoreIDList.add(Integer.valueOf(l_rset1.getInt(1)));
			}
		
		l_rset1.close();
		l_stmt1.close();
		
		Integer[] l_docStoreIDs = (Integer[]) l_docStoreIDList.toArray(new Integer[0]);
		
//		step 2: For each document class requiring upgrade, retrieve the information needed to perform upgrade on it
		
		Vector l_docClassesToDupVect = new Vector();
		for(int i=0; i < l_docStoreIDs.length; i++)
			{
			// Ordering by RETENTION_ID makes the first row carry the lowest id, and that one is
			// the schedule kept.
			String l_sql2 = "SELECT DC.CLASS_ID, DC.CLASS_NAME, DC.DESCRIPTION, DC.VIRTUAL_SERVER, DC.PROTECTED_FLAG, RS.RETENTION_ID FROM XY_DOCUMENT_CLASSES DC INNER JOIN XY_CLASS_RETENTION_SETS RS"
				+" ON DC.CLASS_ID = RS.DOC_CLASS_ID"
				+" WHERE CLASS_ID = ?"
				+" ORDER BY RS.RETENTION_ID";
					
			PreparedStatement l_stmt2 = getPreparedStatement(l_sql2);
			l_stmt2.setInt(1, l_docStoreIDs[i]);
			ResultSet l_rset2 = l_stmt2.executeQuery();
			
			DocumentClassWithMultipleRetSchedueles l_docClassToDup = new DocumentClassWithMultipleRetSchedueles();
			Vector l_retSheduleIDsToRemove = new Vector();
			int l_num=1;
			while(l_rset2.next())
				{					
				// Class details are taken from the first row only, since the join repeats them on
				// every row; the later rows contribute just their retention ids.
				if(l_num ==1)
					{
					l_docClassToDup.m_id = l_rset2.getInt(1);
					l_docClassToDup.m_name = l_rset2.getString(2);
					l_docClassToDup.m_description = l_rset2.getString(3);
					l_docClassToDup.m_virtualServerID = l_rset2.getInt(4);
					l_docClassToDup.m_isProtectedFlag = l_rset2.getString(5);
					l_docClassToDup.m_retentionScheduleIDToKeep = l_rset2.getInt(6);	
					}
				else
					{
					l_retSheduleIDsToRemove.add(Integer.valueOf(l_rset2.getInt(6)));
					}
			
				l_num++;	
				}
			l_rset2.close();
			l_stmt2.close();
			
			l_docClassToDup.m_retentionScheduleIDsToRemove = new Integer[l_retSheduleIDsToRemove.size()];
			l_retSheduleIDsToRemove.copyInto(l_docClassToDup.m_retentionScheduleIDsToRemove);
			
			l_docClassesToDupVect.add(l_docClassToDup);
			}
		
		
		DocumentClassWithMultipleRetSchedueles[] l_docClassesToDuplicate = new DocumentClassWithMultipleRetSchedueles[l_docClassesToDupVect.size()];
		l_docClassesToDupVect.copyInto(l_docClassesToDuplicate);
		
		return l_docClassesToDuplicate;
		}
	
	/**
	 * Conditional overwrite: the new value is written only where the parameter still equals
	 * p_expectedDefaultValue. A value that was changed, or a parameter that is absent, is left as
	 * it is.
	 */
	protected void updateGlobalProperty(String p_propName, String p_propValue, String p_expectedDefaultValue)
		throws SQLException, NoValueException, InstallModelException
		{
		
		PreparedStatement l_stmt = getPreparedStatement("UPDATE XY_SERVER_GROUP_PARAMETERS "
											+ " SET PARAMETER_VALUE = ? "
											+ " WHERE PARAMETER_NAME = ? "
											+ " AND PARAMETER_VALUE = ?");
		getDatabaseInfo().setUTF8String(l_stmt, 1, p_propValue);
		getDatabaseInfo().setUTF8String(l_stmt, 2, p_propName);
		getDatabaseInfo().setUTF8String(l_stmt, 3, p_expectedDefaultValue);
		l_stmt.execute();
		}
	
	/**
	 * Content parsers are global across vservers
	 */
	protected void insertContentParser(String p_contentParser, String p_extensions, String p_mimeTypes)
		throws SQLException, NoValueException, InstallModelException
		{
		

		// Name and class are both set to the factory class string. A match on either column counts
		// as already registered, and nothing is inserted.
		PreparedStatement l_stmtFindDup = getPreparedStatement(
				"SELECT 1 FROM XY_SEARCH_PARSER_FACTORIES " 
				 + "WHERE PARSER_FACTORY_NAME = ? OR PARSER_FACTORY_CLASS = ?");
		
		getDatabaseInfo().setUTF8String(l_stmtFindDup, 1, p_contentParser);
		l_stmtFindDup.setString(2, p_contentParser);
			
		
		ResultSet l_setFind = l_stmtFindDup.executeQuery();
		if(!l_setFind.next())
			{
			PreparedStatement l_stmtSelSeq = getPreparedStatement(
					"SELECT NEXT_VALUE FROM XY_SEQUENCES" +
					" WHERE SEQUENCE_NAME = 'xy_search_parser_factories'");
			PreparedStatement l_stmtUpSeq = getPreparedStatement(
					"UPDATE XY_SEQUENCES" +
					" SET NEXT_VALUE = ?" +
					" WHERE SEQUENCE_NAME = 'xy_search_parser_factories'");
			PreparedStatement l_stmtInsert = getPreparedStatement("INSERT INTO XY_SEARCH_PARSER_FACTORIES " 
					+ "(PARSER_FACTORY_ID, PARSER_FACTORY_NAME,  PARSER_FACTORY_CLASS, FILE_EXTENSIONS,  MIME_TYPES) "
					+ "VALUES (?, ?, ?, ?, ?)");
			
		
			
			ResultSet l_setSeq = l_stmtSelSeq.executeQuery();	
			l_setSeq.next();
			// The id comes from the xy_search_parser_factories sequence, which is advanced to id +
			// 1 only after the insert succeeds.
			int l_parser_factory_id = l_setSeq.getInt(1);
			
			l_stmtInsert.setInt(1, l_parser_factory_id);
			getDatabaseInfo().setUTF8String(l_stmtInsert, 2, p_contentParser);
			l_stmtInsert.setString(3, p_contentParser);
			l_stmtInsert.setString(4, p_extensions);
			l_stmtInsert.setString(5, p_mimeTypes);
			l_stmtInsert.executeUpdate();
		
			l_stmtUpSeq.setInt(1, l_parser_factory_id + 1);
			l_stmtUpSeq.executeUpdate();
			
			l_stmtUpSeq.close();
			l_stmtInsert.close();
			
			l_setSeq.close();
			l_stmtSelSeq.close();
			}
		
		l_setFind.close();
		l_stmtFindDup.close();
		}
	
	/**
	 * Inserts a content parser attribute if it doesn't already exist.
	 */
	protected void insertContentParserAttribute(String p_contentParser, String p_attributeName, String p_value)
		throws SQLException, NoValueException, InstallModelException
		{
		// Returns the factory id only when a factory with this name and class exists and has no
		// attribute of this name yet. So a missing factory and an already present attribute both
		// lead to no insert, and existing values are never replaced.
		PreparedStatement l_stmtFindDup = getPreparedStatement(
				"SELECT PARSER_FACTORY_ID FROM XY_SEARCH_PARSER_FACTORIES WHERE PARSER_FACTORY_NAME = ? AND PARSER_FACTORY_CLASS = ? AND NOT EXISTS "
			+ "(SELECT 1 FROM XY_SEARCH_PARSER_FCT_ATTRS "
			+ "WHERE ATTR_NAME = ? "
			+ "AND PARSER_FACTORY_ID IN "
			+ "(SELECT PARSER_FACTORY_ID FROM XY_SEARCH_PARSER_FACTORIES WHERE PARSER_FACTORY_NAME = ? AND PARSER_FACTORY_CLASS = ?))");
		
		getDatabaseInfo().setUTF8String(l_stmtFindDup, 1, p_contentParser);
		l_stmtFindDup.setString(2, p_contentParser);
		l_stmtFindDup.setString(3, p_attributeName);
		getDatabaseInfo().setUTF8String(l_stmtFindDup, 4, p_contentParser);
		l_stmtFindDup.setString(5, p_contentParser);

		ResultSet l_setFind = l_stmtFindDup.executeQuery();
		if(l_setFind.next())
			{
			PreparedStatement l_stmtInsert = getPreparedStatement("INSERT INTO XY_SEARCH_PARSER_FCT_ATTRS (PARSER_FACTORY_ID, ATTR_NAME, ATTR_VAL) VALUES (?, ?, ?)");

			l_stmtInsert.setInt(1, l_setFind.getInt(1));
			l_stmtInsert.setString(2, p_attributeName);
			l_stmtInsert.setString(3, p_value);
			l_stmtInsert.executeUpdate();
			l_stmtInsert.close();
			}
		l_setFind.close();
		l_stmtFindDup.close();
		}
	
	/**
	 * Splits a comma-separated bundle value and trims each part: a, b ,c gives three entries.
	 * StringTokenizer skips empty tokens, so a,,b gives two. A missing key returns an empty array,
	 * never null.
	 */
	protected String[] getMultiValueStringProperty(ResourceBundle p_bundle, String p_propName)
		{
		String[] l_return = new String[0];
		
		try
			{
			String l_propValue = p_bundle.getString(p_propName);
			
			StringTokenizer l_t = new StringTokenizer(l_propValue, ",");
			Vector l_props = new Vector();
			while(l_t.hasMoreTokens())
				{
				l_props.add(l_t.nextToken().trim());
				}
			
			l_return = (String[]) l_props.toArray(new String[l_props.size()]);
			}
		catch (MissingResourceException l_exMissing)
			{
			}
		return l_return;
		}
	
	/**
	 * A missing or empty bundle value changes nothing. Otherwise updateGlobalProperty writes the
	 * value only while the parameter still holds p_expectedGlobalValue.
	 */
	protected void migrateGlobalProperty(ResourceBundle p_bundle, String p_filePropName, String p_globalPropName, String p_expectedGlobalValue)
		throws SQLException, NoValueException, InstallModelException
		{
		String l_value = null;
		try
			{
			l_value = p_bundle.getString(p_filePropName);
			}
		catch (MissingResourceException l_exMissing)
			{
			}
		
		if (l_value != null && !"".equals(l_value))
			updateGlobalProperty(p_globalPropName, l_value, p_expectedGlobalValue);
		}
	
	protected void migrateGlobalBooleanProperty(ResourceBundle p_bundle, String p_filePropName, String p_globalPropName, String p_expectedGlobalValue)
		throws SQLException, NoValueException, InstallModelException
		{
		String l_value = null;
		try
			{
			l_value = p_bundle.getString(p_filePropName);
			}
		catch (MissingResourceException l_exMissing)
			{
			}
		
		if (l_value != null && !"".equals(l_value))
			updateGlobalProperty(p_globalPropName, l_value.toUpperCase(), p_expectedGlobalValue); // boolean values are stored in upper case
		}
	
	protected void migrateContentParserAttribute(ResourceBundle p_bundle, String p_filePropName, String p_contentParser, String p_attributeName)
		throws SQLException, NoValueException, InstallModelException
		{
		// Starts from an empty string, so a key missing from the bundle still yields an attribute
		// row with an empty value, provided the factory exists.
		String l_value = "";
		try
			{
			l_value = p_bundle.getString(p_filePropName);
			}
		catch (MissingResourceException l_exMissing)
			{
			}
		insertContentParserAttribute(p_contentParser, p_attributeName, l_value);
		}
	
	@SuppressWarnings("unchecked")
	protected HashMap getHashMapValueFromProperty(ResourceBundle p_bundle, String[] p_keys, String p_suffix)
		{
		HashMap l_hashMap = new HashMap();
		for (int i=0; i<p_keys.length; i++)
			{
			String l_strValue = null;
			try
				{
				l_strValue = p_bundle.getString(p_keys[i] + p_suffix);
				}
			catch (MissingResourceException l_exMissing)
				{
				}
			
			if (l_strValue != null && !"".equals(l_strValue))
				l_hashMap.put(p_keys[i], l_strValue);	
			}
		
		return l_hashMap;
		}
	
	/**
	 * Rewrites every user whose TIMEZONE_ID equals the old id; users on other zones are not
	 * touched.
	 */
	protected void fixTimezoneIDG_USERS(String p_oldTimezone, String p_newTimezone)
		throws Exception
		{
		String l_sql = "UPDATE IDG_USERS set TIMEZONE_ID = ? WHERE TIMEZONE_ID = ?";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);

		l_stmt.setString(1, p_newTimezone);
		l_stmt.setString(2, p_oldTimezone);
		l_stmt.execute();
		l_stmt.close();
		l_stmt = null;
		}
	
	/**
	 * Same rewrite for user templates.
	 */
	protected void fixTimezoneXY_USER_TEMPLATE(String p_oldTimezone, String p_newTimezone)
		throws Exception
		{
		String l_sql = "UPDATE XY_USER_TEMPLATE set TIMEZONE_ID = ? WHERE TIMEZONE_ID = ?";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);

		l_stmt.setString(1, p_newTimezone);
		l_stmt.setString(2, p_oldTimezone);
		l_stmt.execute();
		l_stmt.close();
		l_stmt = null;	
		}	
	
	/**
	 * Changes the server-group default-timezone parameter only where it currently holds the old
	 * id, in every group.
	 */
	protected void fixDefaultServerTimezone(String p_oldTimezone, String p_newTimezone)
		throws Exception
		{
		String l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS set PARAMETER_VALUE = ? WHERE PARAMETER_NAME = ? AND PARAMETER_VALUE = ?";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);

		l_stmt.setString(1, p_newTimezone);
		l_stmt.setString(2, "Bridelin.StorageServer.DefaultTimezone");
		l_stmt.setString(3, p_oldTimezone);
		l_stmt.execute();
		l_stmt.close();
		l_stmt = null;		
		}
	
	/**
	 * Called only after the three rewrites above, so no user, template or default still names the
	 * zone being deleted.
	 */
	protected void removeTimezone(String p_timezoneToRemove)
		throws Exception
		{
		String l_sql = "DELETE FROM XY_TIMEZONES WHERE TIMEZONE_ID = ?";
		PreparedStatement l_stmt = getPreparedStatement(l_sql);

		l_stmt.setString(1, p_timezoneToRemove);
		l_stmt.execute();
		l_stmt.close();
		l_stmt = null;	
		}

   /**
    * Accepts null for either argument and closes the result set before its statement.
    */
   private void cleanupStatementResultSet(ResultSet p_rset, PreparedStatement p_stmt) throws SQLException
		{
		if(p_rset != null)
			{
			p_rset.close();
			p_rset = null;
			}
		if(p_stmt != null)
			{
			p_stmt.close();
			p_stmt = null;
			}
		}

   /**
    * Built once on first use and then reused. Each key is an unsupported time-zone id and its
    * value is the id that replaces it.
    */
   static private Hashtable m_timezonesToConvert = null;
   private static Hashtable getTimezonesToConvert()
		{
		if(m_timezonesToConvert == null)
			{
			Hashtable l_toConvert = new Hashtable();
			
			l_toConvert.put("AST", "America/Anchorage");
			l_toConvert.put("CST", "America/Regina");
			l_toConvert.put("CTT", "Asia/Hong_Kong");
			l_toConvert.put("EST", "America/New_York");
			l_toConvert.put("HST", "Pacific/Honolulu");
			l_toConvert.put("IET", "America/Indianapolis");
			l_toConvert.put("IST", "Asia/Calcutta");
			l_toConvert.put("JST", "Asia/Tokyo");
			l_toConvert.put("MET", "Asia/Tehran");
			l_toConvert.put("MEX", "America/Mexico_City");
			l_toConvert.put("MIT", "Pacific/Niue");
			l_toConvert.put("MST", "America/Denver");
			l_toConvert.put("NET", "Asia/Muscat");
			l_toConvert.put("NST", "Pacific/Fiji");
			l_toConvert.put("PNT", "America/Phoenix");
			l_toConvert.put("PST", "America/Los_Angeles");
			l_toConvert.put("VST", "Asia/Bangkok");
			m_timezonesToConvert = l_toConvert;
			}
		return m_timezonesToConvert;
		}
   
   /**
    * Looks up the principal's current internal id. If it differs from p_newID, every referencing
    * column is rewritten first and then the lookup row; if no lookup row exists, one is inserted
    * with p_newID. Worked case: NOBODY@PUBLIC stored as 17 has every 17 in the listed columns
    * changed to 2 before its lookup row becomes 2.
    */
   private void updatePrincipalRow(String p_principal, int p_newID) throws SQLException, NoValueException, InstallModelException
		{
		try (PreparedStatement l_stmt = getPreparedStatement("SELECT INTERNAL_PRINCIPAL_ID FROM XY_PRINCIPAL_LOOKUPS WHERE PRINCIPAL_ID = ?"))
			{
			getDatabaseInfo().setUTF8String(l_stmt, 1, p_principal);
			ResultSet l_rset = l_stmt.executeQuery();
			if(l_rset.next())
				{
				int l_old = l_rset.getInt(1);
				if(l_old != p_newID) // we may already be at the new ID, in which case no action needs to be taken
					{
					updatePrincipalTables(l_old, p_newID); // now update all tables that reference the principal
					try (PreparedStatement l_updateStmt = getPreparedStatement("UPDATE XY_PRINCIPAL_LOOKUPS SET INTERNAL_PRINCIPAL_ID = ? WHERE INTERNAL_PRINCIPAL_ID = ?"))
						{
						l_updateStmt.setInt(1, p_newID);
						l_updateStmt.setInt(2, l_old);
						l_updateStmt.execute();
						}
					}
				}
			else
				{
				// A principal with no lookup row gets one directly at the fixed id; there are no
				// references to rewrite because it had no internal id before.
				try (PreparedStatement l_insertStatement = getPreparedStatement("INSERT INTO XY_PRINCIPAL_LOOKUPS (PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) VALUES (? , ?)"))
					{
					getDatabaseInfo().setUTF8String(l_insertStatement, 1, p_principal);
					l_insertStatement.setInt(2, p_newID);	
					l_insertStatement.execute();
					}
				}
			// The commit covers this principal's rewrites and lookup change together, whichever
			// branch ran.
			getConnection().commit();
			}
		}
   
   /**
    * Lists every table and column that stores an internal principal id. Each update replaces old
    * with new, so a column left off this list would keep pointing at the old id.
    */
   private void updatePrincipalTables(int p_oldPrincipal, int p_newPrincipal) throws SQLException, NoValueException, InstallModelException
	   {
	   updatePrincipal("IDG_ADDRESS_BOOK_ENTRIES", "PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   updatePrincipal("IDG_ADDRESS_BOOK_ENTRIES", "ENTRY_PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   updatePrincipal("IDG_ADDRESS_BOOK_ENTRIES", "CREATED_BY", p_oldPrincipal, p_newPrincipal);
	   
	   updatePrincipal("IDG_GLOBAL_GROUPS", "PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   updatePrincipal("IDG_GLOBAL_GROUPS", "CREATED_BY", p_oldPrincipal, p_newPrincipal);
	   
	   updatePrincipal("IDG_GROUP_MEMBERS", "GROUP_PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   updatePrincipal("IDG_GROUP_MEMBERS", "MEMBER_PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   updatePrincipal("IDG_GROUP_MEMBERS", "CREATED_BY", p_oldPrincipal, p_newPrincipal);
	   
	   updatePrincipal("IDG_SESSIONS", "PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   
	   updatePrincipal("IDG_USERS", "PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   updatePrincipal("IDG_USERS", "CREATED_BY", p_oldPrincipal, p_newPrincipal);
	   
	   updatePrincipal("XY_ACL_CFG", "PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   
	   updatePrincipal("XY_ACTION_LOG", "PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);

	   updatePrincipal("XY_CACHED_PRINCIPALS", "PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   updatePrincipal("XY_CACHED_PRINCIPALS", "ALT_PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   
	   updatePrincipal("XY_DIR_CFG", "OWNER", p_oldPrincipal, p_newPrincipal);   
	   
	   updatePrincipalPropertyTable("XY_INDEXED_PROPERTIES", "PROPERTY_OWNER_ID", p_oldPrincipal, p_newPrincipal);
	   
	   updatePrincipal("XY_NOTIFICATIONS", "SUBSCRIBER_PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   
	   updatePrincipal("XY_PRIVATE_GROUPS", "GROUP_PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   updatePrincipal("XY_PRIVATE_GROUPS", "OWNER_PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   
	   updatePrincipalPropertyTable("XY_PROPERTIES", "PROPERTY_OWNER_ID", p_oldPrincipal, p_newPrincipal);
	   updatePrincipalPropertyTable("XY_PROPERTY_NAMESPACES", "PROPERTY_OWNER_ID", p_oldPrincipal, p_newPrincipal);
	  
	   updatePrincipal("XY_RETENTION_SCHEDULES", "OWNER_ID", p_oldPrincipal, p_newPrincipal);
	   
	   updatePrincipal("XY_ROLE_PRINCIPALS", "PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   
	   updatePrincipal("XY_ROOT_DIRECTORIES", "CREATED_BY", p_oldPrincipal, p_newPrincipal);
	   updatePrincipal("XY_ROOT_DIRECTORIES", "LAST_UPDATED_BY", p_oldPrincipal, p_newPrincipal);
	   
	   updatePrincipal("XY_TEMPLATE_ACES", "PRINCIPAL_ID", p_oldPrincipal, p_newPrincipal);
	   }
       
   /**
    * Table and column are concatenated into the SQL, and the callers pass only fixed literals. The
    * PROPERTY_OWNER_TYPE filter leaves rows owned by other kinds of owner unchanged, even if their
    * owner id equals the old value.
    */
   private void updatePrincipalPropertyTable(String p_tableName, String p_column, int p_oldPrincipal, int p_newPrincipal) throws  SQLException, NoValueException, InstallModelException
	   {
	   // owner type 1 marks properties owned by a principal
	   PreparedStatement l_stmtUpdate  = getPreparedStatement("UPDATE " + p_tableName + " SET " + p_column + " = ? " +  "WHERE " + p_column + " = ? AND PROPERTY_OWNER_TYPE = 1");
	   l_stmtUpdate.setInt(1, p_newPrincipal);
	   l_stmtUpdate.setInt(2, p_oldPrincipal);
	   l_stmtUpdate.executeUpdate();
	   }
   
   private void updatePrincipal(String p_tableName, String p_column, int p_oldPrincipal, int p_newPrincipal) throws  SQLException, NoValueException, InstallModelException
   	{
   	// Rewrites every row whose column equals the old id, with no further filter.
   	PreparedStatement l_stmtUpdate  = getPreparedStatement("UPDATE " + p_tableName + " SET " + p_column + " = ? " +  "WHERE " + p_column + " = ?");
   	l_stmtUpdate.setInt(1, p_newPrincipal);
   	l_stmtUpdate.setInt(2, p_oldPrincipal);
   	l_stmtUpdate.executeUpdate();
   	}
	
	// ---------- Static Initializers ----------
	static
		{

		// Registers this class's version identifier string with ClassVersionCache when the class
		// is loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreGlobalSchema60Upgrader.java#14 $");
		}

	/**
	 * Major and minor version stamped on every step in getUpgradeSteps.
	 */
	private static final int MAJOR_VERSION = 6;
	private static final int MINOR_VERSION = 0;
	/**
	 * Prefix used when old tables are renamed during the 6.0.35 and 6.0.57 table rebuilds and when
	 * their rows are copied back.
	 */
	private static final String UPGRADE_PREFIX = "V510_";
	}
