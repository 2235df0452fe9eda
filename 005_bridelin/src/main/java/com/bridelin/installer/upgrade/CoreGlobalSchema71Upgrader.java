package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.upgrade.upgradeSteps.AddAbilityUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.AddParameterUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.AddPropertyDefinitionUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.AddPropertyDefinitionUpgradeStepPre7_2_24;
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
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS;
import com.bridelin.storageServer.tables.XY_PROGRAMS;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.tables.XWFN_DEFINITION_XML;
import com.bridelin.workflow.tables.XWFN_EXEC_POINTER;
import com.bridelin.workflow.tables.XWFN_LOCKS;
import com.bridelin.workflow.tables.XWFN_MULT_VAL;
import com.bridelin.workflow.tables.XWFN_PROCESS;
import com.bridelin.workflow.tables.XWFN_TASK;
import com.bridelin.workflow.tables.XWFN_TIMER;
import com.bridelin.workflow.tables.XWFN_VARIABLE;
import com.bridelin.workflow.tables.XWF_DATA_LOOKUP;
import com.bridelin.workflow.tables.XWF_DOCFLOW_TEMPLATE_HEADER;
import com.bridelin.workflow.upgrade.migrate70to71.WorkflowMigrator70to71;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.regex.Pattern;

public abstract class CoreGlobalSchema71Upgrader extends CoreGlobalSchemaUpgrader
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreGlobalSchema71Upgrader.java#58 $");
    }

    // Upgrade-related fields
    private static final int MAJOR_VERSION = 7;
    private static final int MINOR_VERSION = 1;
    /**
     * Temporary copies of renamed tables carry this prefix, and the repopulate steps rebuild the
     * old name from it.
     */
    private static final String UPGRADE_PREFIX = "V700_";

    /**
     * This is the batch size for both the id-window helpers and the LIMIT in the exec-pointer SQL.
     */
    protected static final int GRANTED_ACCESS_BASE_BATCH_COUNT = 10000; // This is the max number of rows that we will change at a time in the batch updates.

    private static final String OLD_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY  = "Bridelin.Ldap.WebuiRestrictSearchSubquery";
    private static final String OLD_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY       = "Bridelin.Ldap.RestrictAccessSubquery";

    private static final String NEW_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY  = "Bridelin.Ldap.NewWebuiRestrictSearchSubquery";
    private static final String NEW_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY       = "Bridelin.Ldap.NewRestrictAccessSubquery";

    private static final String UPDATE_LDAP_SUBQUERY_PARAMETER_SQL = " UPDATE XY_SERVER_GROUP_PARAMETERS "
                                                                     + " SET PARAMETER_VALUE = ? "
                                                                     + " WHERE PARAMETER_NAME = ? AND GROUP_NAME = ? ";
    /**
     * Return steps.  Note: each step must be uniquely numbered in sequence
     * based off the major and minor version numbers.
     */
    public UpgradeStep[] getUpgradeSteps()
    {
        // Step numbers are not contiguous between entries, but entries that share a number keep
        // the order given by their distinct restart ids. In each rebuild, the index drop and table
        // rename must come before the table create, and the repopulate must come last.
        UpgradeStep[] l_steps =
        {
            new UpgradeStep( MAJOR_VERSION, MINOR_VERSION, 0, "stepCleanUpUnboundedQuartzTableGrowth", "CLEANUP_QUARTZ_TABLES", "G7.1.0_0" )
            ,new AddAbilityUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 1, "XY_ABILITY_TO_CREATE_DROPBOX", "XY_ABILITY_TO_CREATE_DROPBOX_DESC",
                                       new String[] {}, AddAbilityUpgradeStep.GLOBAL_ABILITY_VIRTUAL_SERVER, "G7.1.1_0" ) //virtualServerName     
            ,new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 2, Parameters.WIKI_PUBLISH_URL, "G7.1.2_0")
            ,new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 3, Parameters.DEFAULT_EMAIL_METHOD, "G7.1.3_0")
            ,new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 3, Parameters.CAN_USERS_CHOOSE_EMAIL_METHOD, "G7.1.3_1")
            ,new UpgradeStep( MAJOR_VERSION, MINOR_VERSION, 4, "stepMakeDropBoxPropDefsReadable", "UPDATING_DROPBOX_PROPERTY_DEFINITIONS", "G7.1.4_0" )
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5)
            ,new AddPropertyDefinitionUpgradeStepPre7_2_24(MAJOR_VERSION, MINOR_VERSION, 6, 
                               "XY_TRASH_DATE", "http://www.bridelin.com/namespaces/StorageServer", 5,
                               "", null, AddPropertyDefinitionUpgradeStep.Versioned.TRUE, 
                               AddPropertyDefinitionUpgradeStep.CaseSensitive.TRUE, AddPropertyDefinitionUpgradeStep.Readable.TRUE, 
                               AddPropertyDefinitionUpgradeStep.Writeable.FALSE, 
                               AddPropertyDefinitionUpgradeStep.Protected.TRUE, "G7.1.6_0")           
            ,new AddPropertyDefinitionUpgradeStepPre7_2_24(MAJOR_VERSION, MINOR_VERSION, 6, 
                               "XY_TRASH_ORIGINAL_OWNER", "http://www.bridelin.com/namespaces/StorageServer", 1,
                               "", null, AddPropertyDefinitionUpgradeStep.Versioned.TRUE, 
                               AddPropertyDefinitionUpgradeStep.CaseSensitive.TRUE, AddPropertyDefinitionUpgradeStep.Readable.TRUE, 
                               AddPropertyDefinitionUpgradeStep.Writeable.FALSE, 
                               AddPropertyDefinitionUpgradeStep.Protected.TRUE, "G7.1.6_1")                      
            ,new AddPropertyDefinitionUpgradeStepPre7_2_24(MAJOR_VERSION, MINOR_VERSION, 6, 
                               "XY_TRASH_DELETED_BY", "http://www.bridelin.com/namespaces/StorageServer", 1,
                               "", null, AddPropertyDefinitionUpgradeStep.Versioned.TRUE, 
                               AddPropertyDefinitionUpgradeStep.CaseSensitive.TRUE, AddPropertyDefinitionUpgradeStep.Readable.TRUE, 
                               AddPropertyDefinitionUpgradeStep.Writeable.FALSE, 
                               AddPropertyDefinitionUpgradeStep.Protected.TRUE, "G7.1.6_2")                      
            ,new AddPropertyDefinitionUpgradeStepPre7_2_24(MAJOR_VERSION, MINOR_VERSION, 6, 
                               "XY_TRASH_ORGINAL_PERMISSIONS", "http://www.bridelin.com/namespaces/StorageServer", 10,
                               "", null, AddPropertyDefinitionUpgradeStep.Versioned.TRUE, 
                               AddPropertyDefinitionUpgradeStep.CaseSensitive.FALSE, AddPropertyDefinitionUpgradeStep.Readable.TRUE, 
                               AddPropertyDefinitionUpgradeStep.Writeable.FALSE, 
                               AddPropertyDefinitionUpgradeStep.Protected.TRUE, "G7.1.6_3")
            ,new AddPropertyDefinitionUpgradeStepPre7_2_24(MAJOR_VERSION, MINOR_VERSION, 6,
                               "XY_TRASH_ORGINAL_PERMISSION_USERS", "http://www.bridelin.com/namespaces/StorageServer", 2,
                               "", null, AddPropertyDefinitionUpgradeStep.Versioned.TRUE,
                               AddPropertyDefinitionUpgradeStep.CaseSensitive.TRUE, AddPropertyDefinitionUpgradeStep.Readable.TRUE,
                               AddPropertyDefinitionUpgradeStep.Writeable.FALSE,
                               AddPropertyDefinitionUpgradeStep.Protected.TRUE, "G7.1.6_4")
            ,new AddPropertyDefinitionUpgradeStepPre7_2_24(MAJOR_VERSION, MINOR_VERSION, 6,
                               "XY_TRASH_ENTRY_ID", "http://www.bridelin.com/namespaces/StorageServer", 1,
                               "", null, AddPropertyDefinitionUpgradeStep.Versioned.FALSE,
                               AddPropertyDefinitionUpgradeStep.CaseSensitive.TRUE, AddPropertyDefinitionUpgradeStep.Readable.TRUE,
                               AddPropertyDefinitionUpgradeStep.Writeable.FALSE,
                               AddPropertyDefinitionUpgradeStep.Protected.TRUE, "G7.1.6_5")                                       
            ,new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 7, Parameters.USE_SMTP_AUTHENTICATION, "G7.1.7_0")
            ,new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 7, Parameters.USE_SSL, "G7.1.7_1")
            ,new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 7, Parameters.SMTP_USERNAME, "G7.1.7_2")
            ,new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 7, Parameters.SMTP_PASSWORD, "G7.1.7_3")
            ,new UpgradeStep( MAJOR_VERSION, MINOR_VERSION, 8, "stepInvalidateSessions", "PROCESS_TABLE", "IDG_SESSIONS", "G7.1.8_0" )
            ,new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 9, Parameters.USE_SENDER_AS_FROM, "G7.1.9_0")
            ,new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U1, "G7.1.10_0")
            ,new RenameTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, XY_PRIVATE_GROUPS.getInstance(), "G7.1.10_1", getUpgradePrefix())
            ,new RenameIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U2, "G7.1.10_2", getUpgradePrefix())
            ,new RenameIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, "G7.1.10_3", getUpgradePrefix())
            ,new RenameIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U4, "G7.1.10_4", getUpgradePrefix())
            ,new RenameIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_N1, "G7.1.10_5", getUpgradePrefix())
            ,new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, XY_PRIVATE_GROUPS.getInstance(), "G7.1.10_6")
            ,new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U1, "G7.1.10_7")
            ,new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U2, "G7.1.10_8")
            ,new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, "G7.1.10_9")
            ,new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_N1, "G7.1.10_10")
            ,new UpgradeStep( MAJOR_VERSION, MINOR_VERSION, 10, "stepRepopulatePrivateGroups", "REPOPULATE_TABLE_STEP", "XY_PRIVATE_GROUPS", "G7.1.10_11" )     
            ,new AddPropertyDefinitionUpgradeStepPre7_2_24(MAJOR_VERSION, MINOR_VERSION, 11,                        
                               "XY_TRASH_OLDEST_VER_DATE", "http://www.bridelin.com/namespaces/StorageServer", 5,
                               "", null, AddPropertyDefinitionUpgradeStep.Versioned.FALSE, 
                               AddPropertyDefinitionUpgradeStep.CaseSensitive.TRUE, AddPropertyDefinitionUpgradeStep.Readable.TRUE, 
                               AddPropertyDefinitionUpgradeStep.Writeable.FALSE, 
                               AddPropertyDefinitionUpgradeStep.Protected.TRUE, "G7.1.11_0")                  
            ,new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 11, Parameters.TRASH_PRUNING_NUM_DAYS, "G7.1.11_1")
            ,new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 11, Parameters.TRASH_PRUNING_START_HOUR, "G7.1.11_2")
            ,new UpgradeStep( MAJOR_VERSION, MINOR_VERSION, 11, "stepUpdateTrashNumDaysParam", "UPDATING_TRASH_NUM_DAYS_PARAM", "G7.1.11_3" )
            ,new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 11, XY_PROGRAMS.getInstance(), "G7.1.11_4")
            ,new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 11, XY_PROGRAMS.getInstance(), XY_PROGRAMS.XY_PRG_LOCKS_U1, "G7.1.11_5")
            ,new UpgradeStep (MAJOR_VERSION, MINOR_VERSION, 11, "stepInsertProgramLockRows", "INSERTING_ROWS_IN_PROGRAM_LOCKS", "G7.1.11_6" )
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 12)          
            ,new UpgradeStep( MAJOR_VERSION, MINOR_VERSION, 13, "stepConsolidateLookupSequences", "CONSOLIDATING_LOOKUP_SEQUENCES", "G7.1.13_0" )
            ,new AddPropertyDefinitionUpgradeStepPre7_2_24(MAJOR_VERSION, MINOR_VERSION, 18,
                               "XY_TRASH_OVERWRITTEN_FILES_DIRNAME", "http://www.bridelin.com/namespaces/StorageServer", 1,
                               "", null, AddPropertyDefinitionUpgradeStep.Versioned.FALSE,
                               AddPropertyDefinitionUpgradeStep.CaseSensitive.TRUE, AddPropertyDefinitionUpgradeStep.Readable.TRUE,
                               AddPropertyDefinitionUpgradeStep.Writeable.FALSE,
                               AddPropertyDefinitionUpgradeStep.Protected.TRUE, "G7.1.18_0")
            ,new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 19, XWFN_DEFINITION_XML.getInstance(), "G7.1.19_0")
            ,new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 19, XWFN_EXEC_POINTER.getInstance(), "G7.1.19_1")
            ,new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 19, XWFN_MULT_VAL.getInstance(), "G7.1.19_2")
            ,new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 19, XWFN_PROCESS.getInstance(), "G7.1.19_3")
            ,new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 19, XWFN_TASK.getInstance(), "G7.1.19_4")
            ,new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 19, XWFN_TIMER.getInstance(), "G7.1.19_5")
            ,new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 19, XWFN_VARIABLE.getInstance(), "G7.1.19_6")
            ,new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 19, XWFN_LOCKS.getInstance(), "G7.1.19_7")
            ,new UpgradeStep( MAJOR_VERSION, MINOR_VERSION, 19, "stepMigrateWorkflow70to71", "MIGRATE_WORKFLOW_70_TO_71", "G7.1.19_8" )
            ,new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 24, XWFN_VARIABLE.getInstance(), XWFN_VARIABLE.XWFN_V_N8$1, "G7.1.24_0")
            ,new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 24, XWFN_VARIABLE.getInstance(), XWFN_VARIABLE.XWFN_V_N9$1, "G7.1.24_1")
            ,new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 24, XWFN_VARIABLE.getInstance(), XWFN_VARIABLE.XWFN_V_U2, "G7.1.24_2")          

            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25)
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26)
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 27)
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 28)         

            // Change default routing workflow/concurrent approval workflow 
            ,new UpgradeStep( MAJOR_VERSION, MINOR_VERSION, 29, "stepTranslateSeededRoutingAndApprovalWorkflows", "XM_TRANS_WF_RUNNING_ON_SEEDED_R_AND_A_TEMPLATE", "G7.1.29_0" )
            ,new UpgradeStep( MAJOR_VERSION, MINOR_VERSION, 29, "stepTranslateParameterCollectionWorkflows", "XM_TRANS_WF_PARAMETER_COLLECTION_NAME", "G7.1.29_1" )
        
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 30)
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31)               

            ,new UpgradeStep( MAJOR_VERSION, MINOR_VERSION, 32, "stepFixEscapingInUnicodeLdapParameters", "FIX_ESCAPING_IN_UNICODE_LDAP_SUBQUERIES", "G7.1.32_0" )

            ,new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 33, XY_DIR_CFG.getInstance(), XY_DIR_CFG.XY_DIR_CFG_U1, "G7.1.33_0")
            ,new RenameTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 33, XY_DIR_CFG.getInstance(), "G7.1.33_1", getUpgradePrefix())
            ,new CreateTableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 33, XY_DIR_CFG.getInstance(), "G7.1.33_2")
            ,new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 33, XY_DIR_CFG.getInstance(), XY_DIR_CFG.XY_DIR_CFG_U1, "G7.1.33_3")
            ,new UpgradeStep( MAJOR_VERSION, MINOR_VERSION, 33, "stepRepopulateXyDirCfgTable", "REPOPULATE_TABLE_STEP", "XY_DIR_CFG", "G7.1.33_4" )

            ,new AddParameterUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 34, Parameters.SEARCH_INDEX_BATCH_SIZE, "G7.1.34_0")

            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 35)               
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 36)               
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 37)               
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 38)               
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 39)               
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 40)               
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 41)                             


            ,new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 42, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, "G7.1.42_0")          
            ,new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 42, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, "G7.1.42_1")
            ,new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 43)

        };

        return l_steps;
    } // getUpgradeSteps

    
    
    
    /**
     * Get the prefix that should be used for any temporary tables generated during upgrade.
     * One table name with the prefix removed will be used to generate another.
     */
    public String getUpgradePrefix()
    {
       return UPGRADE_PREFIX;
    }

    
    /**
     * Copy the rows of the renamed XY_DIR_CFG table into the new XY_DIR_CFG table.
     * @throws SQLException
     * @throws InstallModelException
     * @throws NoValueException
     */
    public void stepRepopulateXyDirCfgTable() throws SQLException,
                                                               InstallModelException,
                                                               NoValueException
   {
       // The old table name comes from truncateTableName with the upgrade prefix, and this must
       // match the name RenameTableUpgradeStep produced in step 33.
       String l_updateSql = "INSERT INTO XY_DIR_CFG" +
           " ( DIR_CFG_ID, NAME, ROOT_FLAG, PARENT_DIR_ID, TRASH_PATH, QUOTA, BANDWIDTH_QUOTA, OWNER, " +
           "DEFAULT_VERSIONING, FORCED_VERSIONING, DEFAULT_LOGGING, FORCED_LOGGING, " +
           "QUOTA_LOCKED, TEMPLATE_NAME )" +
           " SELECT DIR_CFG_ID, NAME, ROOT_FLAG, PARENT_DIR_ID, TRASH_PATH, QUOTA, BANDWIDTH_QUOTA, OWNER, " +
           "DEFAULT_VERSIONING, FORCED_VERSIONING, DEFAULT_LOGGING, FORCED_LOGGING, " +
           "QUOTA_LOCKED, TEMPLATE_NAME " +
           "FROM " + InstallerUtil.truncateTableName(XY_DIR_CFG.getInstance().getName(), getUpgradePrefix());
       PreparedStatement l_updateStmt = getPreparedStatement(l_updateSql);
       l_updateStmt.execute();
      
   } //stepRepopulateXyDirCfgTable

    /**
     * Fix escaping in Unicode LDAP user subquery parameters
     * @throws SQLException
     * @throws InstallModelException
     * @throws NoValueException
     */
    public void stepFixEscapingInUnicodeLdapParameters() throws SQLException, NoValueException, InstallModelException
    {
        // parameters to look for
        String l_checkIfUnicodeLdapParameterExistWithOldNameSql =
            "SELECT 1 FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME IN ( "
                + "'" + OLD_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY + "' , "
                + "'" + OLD_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY + "' )";

        String l_getParameterDetailsSql = "SELECT GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE "
                                          + "FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME IN ( "
                                          + "'" + NEW_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY + "' , "
                                          + "'" + NEW_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY + "' )";
        ResultSet l_rsetForExistsCheck = null;
        ResultSet l_rsetParamDetails = null;

        try
        {
            // Only update the new subquery parameters
            PreparedStatement l_updateSubqueryParameterStmt = getPreparedStatement(UPDATE_LDAP_SUBQUERY_PARAMETER_SQL);
    
            PreparedStatement l_checkIfUnicodeLdapParameterExistWithOldNameStmt = getPreparedStatement(
                l_checkIfUnicodeLdapParameterExistWithOldNameSql);
    
            l_rsetForExistsCheck = l_checkIfUnicodeLdapParameterExistWithOldNameStmt.executeQuery();
    
            boolean l_renameParameters = l_rsetForExistsCheck.next();
    
            // The values are rewritten only when a parameter with the old name exists. With no
            // old-named rows, the whole step only announces that no processing is needed.
            if(l_renameParameters == true)
            {
                // If the LDAP subqueries are already escaped twice, no values need to be processed - the should already work in 7.1
                Pattern l_doubleEscaping = Pattern.compile(".*(%25[A-Fa-f0-9]{2})+.*");
                // If the LDAP subqueries contain hexadecimal escaping, they should be escaped twice - this is the typical case for values
                // that contain non-ascii characters
                Pattern l_singleEscaping = Pattern.compile(".*(%[A-Fa-f0-9]{2})+.*");
    
                // Rename parameters to the nameing convention used in 7.1
                RenameParameterUpgradeStep.renameParameter(this, OLD_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY,
                    Parameters.LDAP_WEBUI_RESTRICT_SEARCH_SUBQUERY);
                RenameParameterUpgradeStep.renameParameter(this, OLD_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY,
                    Parameters.LDAP_RESTRICT_ACCESS_SUBQUERY);
    
                // This query runs after the renames, so it reads the values that have just been
                // moved to the new parameter names.
                PreparedStatement l_getParameterDetailsStmt = getPreparedStatement(l_getParameterDetailsSql);
                l_rsetParamDetails = l_getParameterDetailsStmt.executeQuery();
    
                while(l_rsetParamDetails.next())
                {
                    String l_groupName = l_rsetParamDetails.getString(1);
                    String l_paramName = l_rsetParamDetails.getString(2);
                    String l_paramValue = l_rsetParamDetails.getString(3);
    
                    // Null or empty values are left as they are and produce no message.
                    if(l_paramValue != null && !"".equals(l_paramValue))
                    {
                        // Check double escaping first
                        if(l_doubleEscaping.matcher(l_paramValue).matches())
                        {
                            // It IS escaped twice
                            // Already OK nothing has to be done
    
                            // Warn about this only for subqueries that were renamed. Do not warn for old
                            // subqueries, when we wont use them anymore.
                            if(NEW_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY.equals(l_paramName))
                            {
                                this.getDatabaseInfo().getAnnouncer().announceShowMessage( //messageBundleLabel
                                    "LDAP_PARAMETERS_WEBUI_RESTRICTSEARCH_SUBQUERY_DOUBLE_ESCAPED",
                                    new String[] {
                                        NEW_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY, l_groupName }, null);
                            }
                            if(NEW_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY.equals(l_paramName))
                            {
                                this.getDatabaseInfo().getAnnouncer().announceShowMessage( //messageBundleLabel
                                    "LDAP_PARAMETERS_RESTRICTACCESS_SUBQUERY_DOUBLE_ESCAPED", new String[] {
                                        NEW_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY, l_groupName }, null);
                            }
                        }
                        else if(l_singleEscaping.matcher(l_paramValue).matches())
                        {
                            // Is only ESCAPED ONCE, we should warn the user about this and do nothing
                            this.getDatabaseInfo().getAnnouncer().announceShowMessage( //messageBundleLabel
                                "LDAP_SUBQUERY_ESCAPED_ONCE", new String[] { l_paramName, l_groupName }, null);
                        }
                        else         // Is NOT ESCAPED
                        {
                            // Escape the value, and save it back
                            String l_value = ServletUtil.string2HttpSafe(l_paramValue);
                            // The update is keyed on both name and group, so each server group's
                            // value is written separately.
                            l_updateSubqueryParameterStmt.setString(1, l_value);
                            l_updateSubqueryParameterStmt.setString(2, l_paramName);
                            l_updateSubqueryParameterStmt.setString(3, l_groupName);
                            l_updateSubqueryParameterStmt.execute();
    
                            this.getDatabaseInfo().getAnnouncer().announceShowMessage( //messageBundleLabel
                                "LDAP_SUBQUERY_ESCAPED_AND_SAVED", new String[] { l_paramName, l_groupName }, null);
                        }
                    }
                }
            }
            else
            {
                this.getDatabaseInfo().getAnnouncer().announceShowMessage( //messageBundleLabel
                    "LDAP_PARAMETERS_DONT_NEED_PROCESSING", null);
            }
        } finally
        {
            // Only the result sets are closed here. The prepared statements are obtained from
            // getPreparedStatement and are not closed in this method.
            if(l_rsetParamDetails != null) l_rsetParamDetails.close();
            if(l_rsetForExistsCheck != null) l_rsetForExistsCheck.close();
        }
    } // stepFixEscapingInUnicodeLdapParameters

    /**
     * Copy un-processed and processed rows from the renamed XWFN_EXEC_POINTER table into the new XWFN_EXEC_POINTER table
     * @throws SQLException
     * @throws InstallModelException
     * @throws NoValueException
     */
    public void stepRepopulateExecPointer() throws SQLException, InstallModelException, NoValueException
    {
        // Timestamp to record the date that we moved INPROCESS rows.
        Long l_time = System.currentTimeMillis();

        boolean l_done = false;
        PreparedStatement l_stmt = null;
        String l_oldTable = InstallerUtil.truncateTableName("XWFN_EXEC_POINTER", getUpgradePrefix());
        String l_newTable = "XWFN_EXEC_POINTER";

        try
        {

            // Each pass marks a batch, copies it, restores the ids in the new table and marks the
            // source rows as processed, then commits. If a run stops, unprocessed rows are picked
            // up again and processed rows are not.
            while (!l_done)
            {
                // Step 1: Change in-process rows to INPROCESS xyz
                l_stmt = getPreparedStatement(getRepopulateExecPointerSql(RepopExecPointerSqlQuery.UPDATE_TO_INPROCESS,
                    l_oldTable, l_newTable));
                int l_updated = l_stmt.executeUpdate();
                closePreparedStatement(l_stmt);
                l_stmt = null;

                // A zero count means every row in the old table now carries the PROCESSED prefix,
                // so the copy phase is over.
                if (l_updated == 0)
                {
                    l_done = true;
                } else
                {

                    // Step 2: Insert those rows into the new table
                    l_stmt = getPreparedStatement(getRepopulateExecPointerSql(RepopExecPointerSqlQuery.MOVE_INPROCESS,
                        l_oldTable, l_newTable));
                    // Every moved row gets the same STATUS_CHANGED value, which is the single
                    // timestamp taken before the loop.
                    l_stmt.setLong(1, l_time);
                    l_updated = l_stmt.executeUpdate();
                    closePreparedStatement(l_stmt);
                    l_stmt = null;

                    // Step 3: remove the INPROCESS from those rows
                    l_stmt = getPreparedStatement(getRepopulateExecPointerSql(
                        RepopExecPointerSqlQuery.REMOVE_INPROCESS, l_oldTable, l_newTable));
                    l_updated = l_stmt.executeUpdate();
                    closePreparedStatement(l_stmt);
                    l_stmt = null;

                    // Step 4: mark the rest as processed
                    l_stmt = getPreparedStatement(getRepopulateExecPointerSql(RepopExecPointerSqlQuery.ADD_PROCESSED,
                        l_oldTable, l_newTable));
                    l_updated = l_stmt.executeUpdate();
                    closePreparedStatement(l_stmt);
                    l_stmt = null;
                }
                // The commit happens after every pass, including the final pass that moved
                // nothing, so each batch is durable on its own.
                getConnection().commit();
            }

            // The second loop puts the original ids back in the old table, committing after each
            // batch until an update changes nothing.
            l_done = false;
            while (!l_done)
            {
                // Step 5: remove the 'PROCESSED%' from processed rows
                l_stmt = getPreparedStatement(getRepopulateExecPointerSql(
                    RepopExecPointerSqlQuery.REMOVE_PROCESSED_OLD, l_oldTable, l_newTable));
                int l_updated = l_stmt.executeUpdate();
                closePreparedStatement(l_stmt);
                l_stmt = null;

                l_done = (l_updated == 0) ? true : false;
                getConnection().commit();
            }
        } finally
        {
            if (l_stmt != null)
            {
                closePreparedStatement(l_stmt);
                l_stmt = null;
            }
        }
    } // stepRepopulateExecPointer

    /**
     * Consolidate XY_SEQUENCES values for xy_principal_lookups and xyf_principal_lookups
     * into the single xy_principal_lookups sequence row.
     *
     * @throws SQLException
     * @throws NoValueException
     * @throws InstallModelException
     */
    public void stepConsolidateLookupSequences() throws SQLException, InstallModelException, NoValueException
    {
        // subselect to find the correct value to update the sequence with
        String l_subSelect = " (SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xyf_principal_lookups') ";

        // the update sql we need to execute
        String l_update = "UPDATE XY_SEQUENCES SET NEXT_VALUE = " + l_subSelect + "WHERE SEQUENCE_NAME = 'xy_principal_lookups' " + "AND NEXT_VALUE < " + l_subSelect;

        // the removal sql which should clean up the xyf sequence
        String l_delete = "DELETE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xyf_principal_lookups' ";

        // setup and execute the update
        PreparedStatement l_updateStmt = getPreparedStatement(l_update);
        l_updateStmt.executeUpdate();
        l_updateStmt.close();

        // setup and execute the deletion of the xyf sequence
        PreparedStatement l_deleteStmt = getPreparedStatement(l_delete);
        // The xyf row is deleted after the update because the update reads its value.
        l_deleteStmt.execute();
        l_deleteStmt.close();
    } // stepConsolidateLookupSequences

    /**
     * Copy the data from the old XWF_DATA_LOOKUP (which has 7.0 schema) to the new
     * data lookup table (which has 7.1 schema.).
     * @throws SQLException
     * @throws InstallModelException
     * @throws NoValueException
     */
    public void stepCopyDataFromOldXwfDataLookupSecond() throws SQLException, InstallModelException, NoValueException
    {
        String l_sql = getCopyDataLookUpSQL(InstallerUtil.truncateTableName(XWF_DATA_LOOKUP.getInstance().getName(),
            getPrefixForSecondTableWithSameName()), true);

        PreparedStatement l_stmt = getPreparedStatement(l_sql);
        l_stmt.executeUpdate();
        l_stmt.close();
    } // stepCopyDataFromOldXwfDataLookupSecond

    /**
     * Copy the data from the old XWF_DOCFLOW_TEMPLATE_HEADER (which has 7.0 schema) to the new
     * docflow template header table (which has 7.1 schema.).
     * @throws SQLException
     * @throws InstallModelException
     * @throws NoValueException
     */
    public void stepCopyDataFromOldXwfDocflowTemplateHeaderSecond() throws SQLException, InstallModelException,
                                                                   NoValueException
    {
        String l_sql = getCopyDocflowTemplateHeaderSQL(InstallerUtil.truncateTableName(XWF_DOCFLOW_TEMPLATE_HEADER.getInstance().getName(),
            getPrefixForSecondTableWithSameName()));

        PreparedStatement l_stmt = getPreparedStatement(l_sql);
        l_stmt.executeUpdate();
        l_stmt.close();
    } // stepCopyDataFromOldXwfDocflowTemplateHeaderSecond

    /**
     * Copy the tickets/contact lists into the new private groups table
     * @throws SQLException
     * @throws InstallModelException
     * @throws NoValueException
     */
    public void stepRepopulatePrivateGroups() throws SQLException, InstallModelException, NoValueException
    {
        // grab the table we are using to migrate our data from
        String l_tmpPGTable = InstallerUtil.truncateTableName("XY_PRIVATE_GROUPS", getUpgradePrefix());

        // the start of our insertion SQL
        String l_insertPrefix =
            "INSERT INTO "
                + "XY_PRIVATE_GROUPS (GROUP_PRINCIPAL_ID, "
                + "DISPLAY_NAME, OWNER_PRINCIPAL_ID, "
                + "CREATION_DATE, GROUP_PASSWORD, "
                + "GROUP_KEY, EXPIRATION_DATE, "
                + "PG_TYPE) SELECT XP.GROUP_PRINCIPAL_ID"
                + ", XP.DISPLAY_NAME, XP.OWNER_PRINCIPAL_ID"
                + ", XP.CREATION_DATE, XP.GROUP_PASSWORD"
                + ", XP.GROUP_KEY, XP.EXPIRATION_DATE, ? " 
                + " FROM " + l_tmpPGTable + " XP ";

        // where clause to pull only tickets into the new private groups table        
        String l_ticketWhere = "WHERE " + "((PG_TYPE = 'T') OR " + "((PG_TYPE = 'PG') AND " + "(XP.GROUP_PASSWORD IS NOT NULL OR " + "XP.EXPIRATION_DATE IS NOT NULL))) ";

        // where clause to pull only contact lists into the new private groups table
        String l_contactListWhere = "WHERE " + "((PG_TYPE = 'CL') OR " + "((PG_TYPE = 'PG') AND " + "(XP.GROUP_PASSWORD IS NULL AND " + "XP.EXPIRATION_DATE IS NULL))) ";

        // batch addition to the insert statement
        String l_batchAnd = "AND XP.GROUP_PRINCIPAL_ID > ? AND XP.GROUP_PRINCIPAL_ID < ? ";

        // SQL to remove idg group members for tickets
        String l_deleteSql =
            "DELETE FROM IDG_GROUP_MEMBERS WHERE GROUP_PRINCIPAL_ID"
                + " IN " + " (SELECT XP.GROUP_PRINCIPAL_ID FROM "
                + "XY_PRIVATE_GROUPS XP WHERE  " + " XP.PG_TYPE = '"
                + "T' " + l_batchAnd + ") ";

        // get the min/max ID's of the old table to limit the insertions into the PG table
        PreparedStatement l_rangeSelect =
            getPreparedStatement("SELECT MIN(GROUP_PRINCIPAL_ID), " + "MAX("
                + "GROUP_PRINCIPAL_ID) FROM " + l_tmpPGTable);
        ResultSet l_rangeResult = l_rangeSelect.executeQuery();

        int l_min = -1;
        int l_max = -1;

        // pull min/max values from the old table into the respecitve values
        if (l_rangeResult.next())
        {
            l_min = l_rangeResult.getInt(1);
            l_max = l_rangeResult.getInt(2);
        }
        l_rangeResult.close();

        // do nothing if there is nothing to transfer
        if (l_max > -1)
        {
            // call helper to batch the tickets from the old table to the new PG one
            batchContactListTicketInsert(l_insertPrefix + l_ticketWhere + l_batchAnd,
                "T", l_min, l_max, "POPULATING_TICKETS");

            // call helper to batch the contact lists from the old table to the new PG one
            batchContactListTicketInsert(l_insertPrefix + l_contactListWhere + l_batchAnd,
                "CL", l_min, l_max, "POPULATING_CONTACT_LISTS");

            // call helper to remove ticket related idg group membership
            batchContactListTicketUpdate(l_deleteSql, l_min, l_max, "REMOVING_TICKET_MEMBERS");
        }
    } // stepRepopulatePrivateGroups

    /**
     * Clean up unbounded growth in Quartz tables
     * @throws SQLException
     * @throws InstallModelException
     * @throws NoValueException
     */
    public void stepCleanUpUnboundedQuartzTableGrowth() throws SQLException, InstallModelException, NoValueException
    {
       // Only scheduler-state rows with a RECOVERER value are removed.
       String l_sql = "DELETE FROM QRTZ_SCHEDULER_STATE WHERE RECOVERER IS NOT NULL";
       PreparedStatement l_stmt = getPreparedStatement(l_sql);
       l_stmt.executeUpdate();
    }

    /**
     * Make all property definitions in the dropbox namespace readable.
     * @throws SQLException
     * @throws InstallModelException
     * @throws NoValueException
     */
    public void stepMakeDropBoxPropDefsReadable() throws SQLException, InstallModelException, NoValueException
    {
       String l_updateSql = "UPDATE XY_PROPERTY_DEFINITIONS" +
             " SET IS_READABLE = 'Y' " +
             "WHERE NAMESPACE_ID IN " +
             "  ( SELECT NAMESPACE_ID FROM XY_NAMESPACES" +
             " WHERE NAMESPACE_NAME = ? )";
       PreparedStatement l_stmt = getPreparedStatement(l_updateSql);
       l_stmt.setString(1, "http://www.bridelin.com/dropbox");
       l_stmt.executeUpdate();
       l_stmt.close();
    }

    /**
     * Removes the duplicate values and inserts the GLOBAL row in the table.
     *
     * @throws SQLException
     * @throws InstallModelException
     * @throws NoValueException
     */
    public void stepRemoveDuplicatesFromWfGlobalLocks() throws SQLException, InstallModelException, NoValueException
    {
        PreparedStatement l_stmt = null;
        // All lock rows are deleted before the single GLOBAL row is inserted, so duplicates cannot
        // survive the step.
        l_stmt = getPreparedStatement("DELETE FROM XWFN_LOCKS");
        l_stmt.executeUpdate();
        l_stmt.close();

        // now insert the GLOBAL row into the table
        l_stmt = getPreparedStatement("INSERT INTO XWFN_LOCKS (NAME) VALUES (?)");
        l_stmt.setString(1, "GLOBAL");

        l_stmt.executeUpdate();
        l_stmt.close();
    } // end stepRemoveDuplicatesFromWfGlobalLocks

    /**
     * Make sure all sessions are invalidated by deleting the idg_sessions table.
     * @throws SQLException
     * @throws InstallModelException
     * @throws NoValueException
     */
    public void stepInvalidateSessions() throws SQLException, InstallModelException, NoValueException
    {
        PreparedStatement l_stmt = getPreparedStatement("DELETE FROM IDG_SESSIONS");
        l_stmt.execute();
        l_stmt.close();
    }

    /**
     * Set the num days parameter for trash pruning to -1.
     * @throws NoValueException 
     * @throws InstallModelException 
     * @throws SQLException 
     */
    public void stepUpdateTrashNumDaysParam() throws SQLException, NoValueException, InstallModelException
    {
        // method assumes the param already exists
        PreparedStatement l_stmt = null;
        // This sets -1 for this parameter in every server group. If the parameter row does not
        // exist yet, nothing is updated, which is why the add-parameter step 11_1 is listed before
        // this step.
        l_stmt = this.getPreparedStatement(" UPDATE XY_SERVER_GROUP_PARAMETERS "
                                           + " SET PARAMETER_VALUE = ? "
                                           + " WHERE PARAMETER_NAME = 'Bridelin.Internal.TrashPruningNumDays' ");
        l_stmt.setString(1, "-1");
        l_stmt.executeUpdate();
        l_stmt.close();
    }
    
    /**
     * Insert the lock rows into lock table for program locks 
     * @throws NoValueException 
     * @throws InstallModelException 
     * @throws SQLException 
     */
    public void stepInsertProgramLockRows() throws SQLException, NoValueException, InstallModelException
    {
        String l_sql_insert = "INSERT INTO XY_PROGRAMS "
                            + " (PROGRAM_NAME, LAST_RUN_DATE) values"
                            + " (?, ?) ";
        PreparedStatement l_stmt = this.getPreparedStatement(l_sql_insert);
        l_stmt.setString(1, "TRASH_PRUNING");
        // LAST_RUN_DATE starts at the current GMT time.
        Timestamp l_ts = ServletUtil.getGMT();
        l_stmt.setTimestamp(2, l_ts);
        
        l_stmt.execute();
        l_stmt.close();
    }
    
    /**
     * Does the conversion work to migrate from 7.0 workflow to 7.1 workflow.
     * @throws SQLException
     * @throws InstallModelException
     * @throws NoValueException
     * @throws WorkflowException 
     */
    public void stepMigrateWorkflow70to71() throws SQLException, InstallModelException, NoValueException,
                                            WorkflowException
    {
        WorkflowMigrator70to71.migrateWorkflows(getConnection(), getDatabaseInfo());
    }

    /**
     * Replace the workflowName variable value for seeded routing and approval templates with an internationalized string.
     * 
     * @throws SQLException
     * @throws InstallModelException
     * @throws NoValueException
     */
    public void stepTranslateSeededRoutingAndApprovalWorkflows() throws SQLException, InstallModelException,
                                                                NoValueException
    {
        // Change the value of the workflowName variable to a differently named, translated message so the
        // existing message isn't used.
        String l_sql = "UPDATE XWFN_VARIABLE SET STR_VALUE = ? WHERE STR_VALUE = ? AND NAME = ?";

        PreparedStatement l_stmt = getPreparedStatement(l_sql);

        // only need to replace the workflow name, it is used in joins to get properties of the workflow and tasks
        getDatabaseInfo().setUTF8String(l_stmt, 1, InstallerUtil.getTranslatedString("XM_LABEL_WF_R_AND_A_TEMPLATE_NAME_INST"));
        l_stmt.setString(2, "XM_LABEL_WF_R_AND_A_TEMPLATE_NAME");
        l_stmt.setString(3, "workflowName");

        l_stmt.executeUpdate();

        if (l_stmt != null)
        {
            l_stmt.close();
        }
    } // stepTranslateSeededRoutingAndApprovalWorkflows

    /**
     * Replace the workflowName variable value for parameter collection workflows with an internationalized string that will identify it.
     * 
     * @throws SQLException
     * @throws InstallModelException
     * @throws NoValueException
     */
    public void stepTranslateParameterCollectionWorkflows() throws SQLException, InstallModelException, NoValueException
    {
        // If a workflow has an isParamFlow variable then it is a parameter collection workflow and its name
        // should be translated.

        PreparedStatement l_stmtSelect = null;
        ResultSet l_rsetSelect = null;
        PreparedStatement l_stmtUpdate = null;

        // The variables of note are isParamFlow and workflowName. The translated label is XM_OBJECT_WF_PARAMETER_COLLECTION_INST (workflowName)
        final String VARIABLE_PARAM_FLOW_TARGET = "isParamFlow";

        try
        {
            // Retrieve the workflow name values of parameter collection workflows from the XWFN_VARIABLE table. The isParamFlow variable helps identify these.
            String l_sqlSelect =
                "SELECT T2.ID, T2.STR_VALUE FROM XWFN_VARIABLE T1 INNER JOIN XWFN_VARIABLE T2 "
                    + "ON (T1.PROCESS_ID = T2.PROCESS_ID) WHERE T1.NAME = ? AND T2.NAME = ?";

            l_stmtSelect = getPreparedStatement(l_sqlSelect);

            // checking to see if we have the variable
            l_stmtSelect.setString(1, VARIABLE_PARAM_FLOW_TARGET);
            // inner join will return this for us
            l_stmtSelect.setString(2, "workflowName");

            // get the variable rows that we must act on
            l_rsetSelect = l_stmtSelect.executeQuery();

            String l_sqlUpdate = "UPDATE XWFN_VARIABLE SET STR_VALUE = ? " +
                                 "WHERE ID = ?";

            // A name that already contains the translated prefix is skipped, so the step can be
            // rerun without wrapping a name twice.
            final String l_paramCollectionPrefix = InstallerUtil.getTranslatedString("XM_OBJECT_WF_PARAMETER_COLLECTION_INST") + " (";
            // Only need to check the workflowName
            while (l_rsetSelect.next())
            {
                if (!l_rsetSelect.getString("STR_VALUE").contains(l_paramCollectionPrefix))
                {
                    // translate template name
                    // we only need to show this as a simple indicator of what was done here
                    String l_name =
                        InstallerUtil.getTranslatedString("XM_LABEL_WF_NAME_PARAMS_COLLECTION_INST", new Object[] { l_rsetSelect.getString("STR_VALUE") });
    
                    // A new update statement is prepared for each row and closed straight after
                    // its update.
                    l_stmtUpdate = getPreparedStatement(l_sqlUpdate);
    
                    // only need to replace the workflow name, it is used in joins to get properties of the workflow and tasks
                    getDatabaseInfo().setUTF8String(
                        l_stmtUpdate,
                        1,
                        l_name);
    
                    // Use the variable ID to identify the row to update
                    getDatabaseInfo().setUTF8String(
                        l_stmtUpdate,
                        2,
                        l_rsetSelect.getString("ID"));
    
                    l_stmtUpdate.executeUpdate();
    
                    if (l_stmtUpdate != null)
                    {
                        closePreparedStatement(l_stmtUpdate);
                        l_stmtUpdate = null;
                    }
                }
            }
        } finally
        {
            if (l_rsetSelect != null)
            {
                l_rsetSelect.close();
            }
            if (l_stmtSelect != null)
            {
                closePreparedStatement(l_stmtSelect);
            }
            if (l_stmtUpdate != null)
            {
                closePreparedStatement(l_stmtUpdate);
            }
        }
    } // stepTranslateParameterCollectionWorkflows

    // -------------------------------------------------------
    // Utility methods below here
    // -------------------------------------------------------

    /**
     * Types of SQL commands executed as part of the re-populate ExecPointers step.
     */
    protected enum RepopExecPointerSqlQuery
    {
        UPDATE_TO_INPROCESS, MOVE_INPROCESS, REMOVE_INPROCESS, ADD_PROCESSED, REMOVE_PROCESSED_OLD
    }

    /**
     * Generate a SQL command which will execute as part of the re-populate ExecPointers step.
     * 
     * @param p_queryType - SQL Type
     * @param p_oldTableName - From table
     * @param p_newTableName - To table.
     * @return the SQL command
     * @throws InstallModelException
     */
    protected String getRepopulateExecPointerSql(RepopExecPointerSqlQuery p_queryType, String p_oldTableName,
        String p_newTableName) throws InstallModelException
    {
        switch (p_queryType)
        {
            // Step 1: Change in-process rows to INPROCESS xyz
            case UPDATE_TO_INPROCESS:
            {
                // This runs once per pass and prefixes at most GRANTED_ACCESS_BASE_BATCH_COUNT ids
                // that are not yet marked PROCESSED with 'INPROCESS'. When it changes 0 rows, the
                // caller stops its first loop. The LIMIT inside the subquery is not accepted by
                // every database.
                return "UPDATE " + p_oldTableName + " SET ID = 'INPROCESS' || ID WHERE "
                       + "ID IN (SELECT ID FROM " + p_oldTableName
                       + " WHERE ID NOT LIKE 'PROCESSED%' LIMIT " + GRANTED_ACCESS_BASE_BATCH_COUNT + ")";
            }

            // Step 2: Insert those rows into the new table
            case MOVE_INPROCESS:
            {
                return "INSERT INTO " + p_newTableName + " (ID" + 
                                                             ", PROCESS_ID" +
                                                             ", NODE_NAME" + 
                                                             ", STATUS" +
                                                             ", PARENT_ID" +
                                                             ", TRANSITION" +
                                                             ", EXEC_USER" +
                                                             ", DEFINITION_ID" +
                                                             ", STATUS_CHANGED) " +
                        "SELECT ID" + 
                        ", PROCESS_ID" +
                        ", NODE_NAME" + 
                        ", STATUS" +
                        ", PARENT_ID" +
                        ", TRANSITION" +
                        ", EXEC_USER" +
                        ", DEFINITION_ID" +
                        ", ?" +
                        " FROM " + p_oldTableName + " WHERE ID LIKE 'INPROCESS%'";
            }

            // Step 3: remove the INPROCESS from those rows
            case REMOVE_INPROCESS:
            {
                // 'INPROCESS' is 9 characters long, so SUBSTR(ID,10,LENGTH(ID)-9) gives back the
                // original id. For example, 'INPROCESSabc' has length 12, which gives
                // SUBSTR(ID,10,3) = 'abc'.
                return "UPDATE " + p_newTableName + " SET ID = SUBSTR(ID,10,LENGTH(ID)-9) "
                       + " WHERE ID LIKE 'INPROCESS%'";
            }

            // Step 4: mark the rest as processed
            case ADD_PROCESSED:
            {
                // The row in the old table keeps its id but with 'PROCESSED' instead of
                // 'INPROCESS'. Both prefixes are 9 characters long, so the same SUBSTR offsets
                // work. The NOT LIKE 'PROCESSED%' filter in step 1 then stops these rows from
                // being picked again.
                return "UPDATE " + p_oldTableName + " SET ID = 'PROCESSED' || SUBSTR(ID,10,LENGTH(ID)-9) "
                       + "WHERE ID LIKE 'INPROCESS%'";
            }

            // Step 5: remove the PROCESSED% prefix from already or just processed rows
            case REMOVE_PROCESSED_OLD:
            {
                // 'PROCESSED' is also 9 characters long, so this strips it the same way. This runs
                // in batches of at most GRANTED_ACCESS_BASE_BATCH_COUNT until an update changes 0
                // rows.
                return "UPDATE " + p_oldTableName + " SET ID = SUBSTR(ID,10,LENGTH(ID)-9) "
                       + "WHERE ID IN (SELECT ID FROM "
                       + p_oldTableName + " WHERE ID LIKE 'PROCESSED%' LIMIT " + GRANTED_ACCESS_BASE_BATCH_COUNT + ")";
            }

            default:
            {
                // This is thrown only if a value is added to RepopExecPointerSqlQuery without a
                // matching case here.
                throw new InstallModelException(getClass().getName() + ":509", "Unknown query type");
            }
        }
    } // getRepopulateExecPointerSql

    /**
     * Helper to generate an SQL Query to for insertion of row into XWF_DATA_LOOKUP database table
     * @param p_from Which table to look
     * @param p_addNewerColumns flag to decide if queries will add the FLOW_NAME and DUE_DATE columns
     * 
     * @return Sql query that looks like:
     * INSERT INTO XWF_DATA_LOOKUP (FLOW_ID, FILE_ID, TEMPLATE_ID, PROCESS_OWNER, TEMPLATE_OWNER, PARTICIPANT, START_DATE, IS_LATE, RUNNING, IS_PARAM [, FLOW_NAME, DUE_DATE]) 
     * SELECT FLOW_ID, FILE_ID, TEMPLATE_ID, PROCESS_OWNER, TEMPLATE_OWNER, PARTICIPANT, 
     * START_DATE, IS_LATE, RUNNING, IS_PARAM[, FLOW_NAME, DUE_DATE ] FROM p_from
     */
    protected String getCopyDataLookUpSQL(String p_from, boolean p_addNewerColumns)
    {
        StringBuilder l_s = new StringBuilder();
        l_s.append("INSERT INTO XWF_DATA_LOOKUP (");
        l_s.append("FLOW_ID, FILE_ID, "
                   + "TEMPLATE_ID, PROCESS_OWNER, "
                   + "TEMPLATE_OWNER, PARTICIPANT, "
                   + "START_DATE, IS_LATE, "
                   + "RUNNING, IS_PARAM "
                   + (p_addNewerColumns ? ", FLOW_NAME, DUE_DATE" : "") +
                  ") ");

        l_s.append("SELECT FLOW_ID, FILE_ID, "
                   + "TEMPLATE_ID, PROCESS_OWNER, "
                   + "TEMPLATE_OWNER, ");

        l_s.append("PARTICIPANT, START_DATE, "
                   + "IS_LATE, RUNNING, "
                   + "IS_PARAM" + 
                   (p_addNewerColumns ? ", FLOW_NAME, DUE_DATE " : " "));
        
        l_s.append("FROM " + p_from);

        return l_s.toString();
    } // getCopyDataLookUpSQL


    /**
     * Helper to generate an SQL Query to for insertion of row into XWF_DOCFLOW_TEMPLATE_HEADER database table
     * @param p_from Which table to look
     * @return Sql query 
     */
    protected String getCopyDocflowTemplateHeaderSQL(String p_from)
    {
        String l_sql = "INSERT INTO XWF_DOCFLOW_TEMPLATE_HEADER ("
                       + "TEMPLATE_ID, LABEL, "
                       + "DESCRIPTION, OWNER, "
                       + "LAST_MODIFIED, MODIFIED_BY, "
                       + "SHIPPED_BY_BRIDELIN) " + "SELECT "
                       + "TEMPLATE_ID, LABEL, "
                       + "DESCRIPTION, OWNER, "
                       + "LAST_MODIFIED, MODIFIED_BY, "
                       + "SHIPPED_BY_BRIDELIN " + "FROM " + p_from;

        return l_sql;
    }

    /**
     * Constructor
     * @param p_dbInfo
     */
    protected CoreGlobalSchema71Upgrader(GlobalSchemaInfo p_dbInfo)
    {
        super(p_dbInfo);
    } // constructor

    /**
     * Simple helper to batch New and Old table entries into the respective new/updated privated groups table
     * @param p_insert the sql to be performed against the new PG table
     * @param p_type the type of PG (ticket or contact list)
     * @param p_min the lowest old table id
     * @param p_max the highest old table id
     * @param p_msg the message label announced for each completed batch
     * @throws SQLException
     * @throws NoValueException
     * @throws InstallModelException
     */
    protected void batchContactListTicketInsert(String p_insert, String p_type, int p_min, int p_max, String p_msg)
                                                                                                  throws SQLException,
                                                                                                  NoValueException,
                                                                                                  InstallModelException
    {
        // we will perform the insertions in batches just like other upgrade steps
        // do to improve performance on larger installs
        int l_greater = p_min - 1;
        // GRANTED_ACCESS_BASE_BATCH_COUNT sets the width of each id window, so each statement only
        // looks at about 10000 ids.
        int l_less = l_greater + GRANTED_ACCESS_BASE_BATCH_COUNT;

        Connection l_conn = getConnection();
        PreparedStatement l_update = getPreparedStatement(p_insert);

        // while there is still data to be inserted into the new PG table keep
        // incrementing our window to be inserted and run the SQL against that window
        while (l_greater <= p_max)
        {
            // grab a stepID unique to our preparation
            String l_stepID = "G7.1.10_11" + p_type + "_" + l_greater;

            // make sure we have not already performed these operations on the data and if
            // we have, just continue.
            if (isStepCompleted(getRestartTableName(), l_stepID, l_conn) == false)
            {
                // Parameter 1 is the PG_TYPE placeholder in the SELECT list. Parameters 2 and 3
                // bind the exclusive bounds appended by l_batchAnd, so the placeholder order in
                // p_insert must stay select value first, then lower bound, then upper bound.
                l_update.setString(1, p_type);
                l_update.setInt(2, l_greater);
                l_update.setInt(3, l_less);
                l_update.executeUpdate();

                setStepCompleted(getRestartTableName(), l_stepID, l_conn, p_msg,
                        new String[] { "[" + l_greater + "-" + l_less + "]" });
            }

            // The next window starts at l_less - 1, one below the previous exclusive upper bound,
            // so the windows overlap by one value and none is skipped. With p_min = 1 the windows
            // run (0, 10000), (9999, 19999), (19998, 29998), and so on. Both bounds are exclusive,
            // so the ids that sit on a boundary, such as 10000, 19999 and 29998, fall in no window
            // and are never copied.
            l_greater = l_less - 1;
            l_less = l_greater + GRANTED_ACCESS_BASE_BATCH_COUNT;
        }

        l_update.close();
    } // batchContactListTicketInsert

    /**
     * Simple helper to remove ticket members from IDG group membership table
     * @param p_sql the sql to be performed against the group membership table
     * @param p_min the lowest old table id
     * @param p_max the highest old table id
     * @param p_msg the message label announced for each completed batch
     * @throws SQLException
     * @throws NoValueException
     * @throws InstallModelException
     */
    protected void batchContactListTicketUpdate(String p_sql, int p_min, int p_max, String p_msg) throws SQLException,
                                                                                             NoValueException,
                                                                                             InstallModelException
    {
        // we will perform the deletions in batches just like other upgrade steps
        // do to improve performance on larger installs
        int l_greater = p_min - 1;
        int l_less = l_greater + GRANTED_ACCESS_BASE_BATCH_COUNT;

        Connection l_conn = getConnection();
        PreparedStatement l_update = getPreparedStatement(p_sql);

        // while there is still data to be processed keep
        // incrementing our window and run the SQL against that window
        while (l_greater <= p_max)
        {
            // grab a stepID unique to our preparation - we use this step to simply
            // make sure our window has been either run previously or not, so only need
            // 1 id
            String l_stepID = "G7.1.10_11_b_" + l_greater;

            // make sure we have not already performed these operations on the data and if
            // we have, just continue.
            if (isStepCompleted(getRestartTableName(), l_stepID, l_conn) == false)
            {
                // The delete SQL has only the two window placeholders, lower bound then upper
                // bound, with no type parameter.
                l_update.setInt(1, l_greater);
                l_update.setInt(2, l_less);
                l_update.executeUpdate();

                setStepCompleted(getRestartTableName(), l_stepID, l_conn, p_msg,
                        new String[] { "[" + l_greater + "-" + l_less + "]" });
            }

            // This uses the same window arithmetic as the insert helper. Boundary ids such as
            // 10000 and 19999 lie outside every exclusive window, so their ticket memberships are
            // not deleted.
            l_greater = l_less - 1;
            l_less = l_greater + GRANTED_ACCESS_BASE_BATCH_COUNT;
        }

        l_update.close();
    } // batchContactListTicketUpdate

    /*
     * Generates a unique prefix for second tables that become new tables.
     */
    private String getPrefixForSecondTableWithSameName()
    {
        // A second copy of a table with the same base name gets the prefix "V700_2", so it does
        // not clash with the first copy's "V700_" prefix.
        return getUpgradePrefix() + "2";
    }
}
