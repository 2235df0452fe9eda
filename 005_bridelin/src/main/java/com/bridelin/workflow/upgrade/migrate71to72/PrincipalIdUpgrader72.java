/*
 * Rewrites the principal IDs stored in existing workflow data so that each one matches what the
 * current principal managers recognise. main first checks the restart table to decide whether the
 * step is needed. doUpgrade then runs a workflow pass, a template pass and a search-variable pass,
 * and finally records the step as done in the restart table. updatePrincipalId is the single
 * mapping that every pass relies on. It caches each result in the process-wide
 * PrincipalUpgradeCache. Each pass opens its own admin context, commits after every item, and
 * rolls back in a finally block, so only the item in progress is lost on failure.
 */
package com.bridelin.workflow.upgrade.migrate71to72;

import com.bridelin.common.InternalException;
import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.PrincipalUpgradeCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.DefaultPrincipalManager;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceUser;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webview.workflow.extensibility.upgrade.PrincipalIdUpgrader;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.DocflowComment;
import com.bridelin.workflow.api.docflow.DocflowComments;
import com.bridelin.workflow.api.docflow.WorkflowInstance;
import com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.api.docflow.WorkflowManager;
import com.bridelin.workflow.api.docflow.WorkflowTaskInstance;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;
import com.bridelin.workflow.docflowjet.DocflowCommentsImpl;
import com.bridelin.workflow.docflowjet.WorkflowInstanceImpl;
import com.bridelin.workflow.docflowjet.WorkflowTemplateImpl;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.upgrade.migrate71to72.sql.PrincipalIdUpgrader72Sql;

import java.io.BufferedWriter;
import java.io.File;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

//
// Upgrade tool to update Bridelin EDM PrincipalIDs of old Workflow data.
// Upgrader will change old PrincipalIDs to new PrincipalID, depending 
// on User Management setup on customers system.
//
public class PrincipalIdUpgrader72
{

    //+---------------------------------------------------------------+
    //| Public final                                                  |
    //+---------------------------------------------------------------+
    public final static String WF_PID_STEP_ID           = "7_2_workflow_pids_update";
    /**
     * Restart table that holds the names of completed upgrade steps; isWorkflowUpgradeNeeded reads
     * it and setUpdateCompleted adds WF_PID_STEP_ID to it.
     */
    public final static String RESTART_TABLE_NAME       = "V710_UPGRADE_RESTART";
    /**
     * Value written into each workflow's RESERVED_VAR variable in the same commit as that
     * workflow's rewritten IDs, so the variable records that the workflow has been through this
     * pass.
     */
    public final static String PID_UPGRADE_COMPLETE     = "xy__principalIDUpgradeComplete7.2"; 
    
    //+---------------------------------------------------------------+
    //| Private final                                                 |
    //+---------------------------------------------------------------+
    private final static String m_className             = PrincipalIdUpgrader72.class.getName();
    /**
     * Variable name handed to the SQL that selects the workflows to process; it is also the
     * variable that receives PID_UPGRADE_COMPLETE.
     */
    private final static String RESERVED_VAR            = "reservedVar1";
    /**
     * Task-local variable that is read and rewritten directly through SQL rather than through the
     * global variable context.
     */
    private final static String DONEBY_VAR              = "doneBy";
    //+---------------------------------------------------------------+
    //| Private static final integers                                 |
    //+---------------------------------------------------------------+   
    private static final int WORKFLOW_COUNT_TO_LOG      = 1000;
    /**
     * Batch size for removeUnusedMultValues; purging repeats while a batch removes exactly this
     * many rows. For example, 2500 unused rows are removed as 1000, 1000 and then 500, and the
     * loop stops at 500.
     */
    private static final int DELETED_MULT_VALUES_LIMIT  = 1000;
    /**
     * Number of committed workflows between two purge runs inside the workflow loop; for example,
     * purges run after workflow 200, 400 and so on.
     */
    private static final int MULT_VALUES_DELETION_CYCLE = 200;

    //+---------------------------------------------------------------+
    //| Private members                                               |
    //+---------------------------------------------------------------+
    private BufferedWriter    m_logWriter       = null;
       
    //+---------------------------------------------------------------+
    //| Constructor                                                   |
    //+---------------------------------------------------------------+
    /**
     * Creates an instance of PrincipalIdUpgrader72 class without log file provided 
     */
    public PrincipalIdUpgrader72()
    {
    }
    
    /**
     * Creates an instance of PrincipalIdUpgrader72 class.
     *  
     * @param  p_logToFile logs the process to log file.
     * @param  p_logFile   log file to write into
     */
    public PrincipalIdUpgrader72(boolean p_logToFile, File p_logFile)
    {
        // The empty constructor leaves m_logWriter null, so when p_logToFile is false every
        // logToFile call does nothing.
        this();
        // When this is true and p_logFile is null, initLogFile falls back to standard output.
        if (p_logToFile)
            initLogFile(p_logFile);
                
    }
    
    
    /**
     * Main method. Upgrades Workflows, Templates and search variables.
     * 
     * @param p_args   p_args[0] - file path to log file
     */
    public static void main(String p_args[])
    {
        // p_args will be the filename for log file
        File l_logFile = null;
        // This outer try catches the WorkflowException that isWorkflowUpgradeNeeded can throw
        // before any upgrader exists.
        try
        {
            // check arguments
            if (p_args.length <= 1)
            {
                // The run mode is set before isWorkflowUpgradeNeeded opens the first admin
                // context, so every context in this run is created in application mode. Zero or
                // one argument is accepted.
                Properties l_props = System.getProperties();
                // set the application mode
                l_props.put("Bridelin.RunMode", "application");
                // With no argument l_logFile stays null, and the log then goes to standard output.
                if (p_args.length == 1)
                    l_logFile = new File(p_args[0]);
                // The check runs before an upgrader is built, so nothing is logged or changed when
                // the restart table says the step is not needed.
                if ( !isWorkflowUpgradeNeeded())
                {
                    // This branch covers every reason the check returns false: the step is already
                    // done, the 7.2.0 step is missing, the restart table is missing, or the webui
                    // class is absent.
                    System.out.println("Workflow data does not need to be upgraded.");
                }
                else
                {
                    // Logging is always on here; only the target of the log depends on whether an
                    // argument was given.
                    PrincipalIdUpgrader72 l_idUpgrader  = new PrincipalIdUpgrader72(true, l_logFile);
                    try            
                    {
                        // Each log line carries a GMT timestamp, so the start and end lines
                        // bracket how long the run took.
                        l_idUpgrader.logToFile("Start Processing...");
                        // Runs the workflow, template and search passes, then marks completion; a
                        // WorkflowException aborts all remaining passes.
                        l_idUpgrader.doUpgrade();
                        l_idUpgrader.logToFile("End Processing.");
                    }             
                    catch(WorkflowException l_wfe)
                    {
                        // The stack trace goes to standard error, and execution still reaches
                        // System.exit(0) afterwards.
                        l_wfe.printStackTrace(); //an exception was thrown.
                    }
                    finally
                    {
                        // The log is closed in finally, so buffered text reaches the file even
                        // when doUpgrade throws.
                        if (l_idUpgrader != null)
                            l_idUpgrader.closeLogFile();
                    }
                }
            }
            else //Invalid arguments
            {
                // Two or more arguments end the run here with exit code 1, before any database
                // access.
                System.err.println("Invalid arguments. USAGE: wfUpgradeId [logFileName]");
                System.exit(1);
            }
        }
        catch (WorkflowException l_wfe)
        {
            // A failed check is reported on standard error, and the process then exits with code 0
            // like a normal run.
            l_wfe.printStackTrace(); //an exception was thrown.
        }                
        // Reached on every path except invalid arguments, so failures caught above do not change
        // the exit code.
        System.exit(0);
    }
    
    /**
     * Upgrades all Workflow and Template data to new PrincipalIDs. 
     * Variables, actors, template metadata and subclasses will be updated with
     * new PrincipalID, that fits current User Management setup.
     * 
     * @exception WorkflowException
     * @exception MissingClassesException
     */
    public void doUpgrade()
        throws WorkflowException, MissingClassesException
    {
        // Every BridelinException raised by the passes is rewrapped as a WorkflowException below.
        try
        {
            // Repeats the class check because doUpgrade is public and can be called without the
            // check in main.
            if (!existsWebuiUpgrader())
                throw new MissingClassesException("Missing webui classes");
            // The storage event broker must be running before any workflow is changed; it is
            // stopped and drained once all passes are done.
            StorageServerEventBrokerImpl.getInstance().startRunning();          
                    
            // One PrincipalIdUpgrader instance is shared by both passes; each pass also hands it
            // this object.
            PrincipalIdUpgrader l_pidUpgrader = new PrincipalIdUpgrader();
                    
            // Workflows go first: for each one, the template XML, the variables, the task
            // comments, the actors and doneBy values are rewritten and committed.
            doWorkflowUpdate(l_pidUpgrader);
                    
            // Templates are rewritten after workflows, one commit per template.
            doTemplateUpdate(l_pidUpgrader);
                        
            SearchUpgrade l_searchUpgrade = new SearchUpgrade();
            // Search variables are upgraded last, before setUpdateCompleted marks the step as
            // done.
            l_searchUpgrade.updateSearchVariables();
                             
            // mark the upgrade as completed
            setUpdateCompleted();
                    
            // Stopping the broker comes before waitForCleanQueues, so the wait covers only events
            // that were already queued.
            StorageServerEventBrokerImpl.getInstance().stopRunning();
            StorageServerEventBrokerImpl.getInstance().waitForCleanQueues();
            // Listeners are cleared only after the queues are empty.
            StorageServerEventBrokerImpl.clearListeners();
        }
        catch (BridelinException l_ex)
        {
            // The original exception is kept as the cause.
            throw new WorkflowException(l_ex);
        }
        
    }
    
    /**
     * Upgrades PrincipalID of a given String and returns the new String.
     * 
     * @param  p_oldPrincipalId PrincipalID String to update.  
     * @return new PrincipalID String. If the old one is not upgradable or 
     *         already new then p_oldPrincipalId is returned
     * @throws WorkflowException
     */ 
    public String updatePrincipalId(String p_oldPrincipalId)
        throws WorkflowException
    {
        // if the String is null or empty, return the argument
        if (p_oldPrincipalId == null || p_oldPrincipalId.length() == 0)
            return p_oldPrincipalId;
        // Only BridelinException is converted here; any other exception passes through unchanged.
        try
        {
            // The cache is a singleton shared by every call, including the identity and null
            // results stored below. Each distinct non-empty ID is therefore resolved through the
            // principal managers at most once per process, unless a lookup throws.
            PrincipalUpgradeCache l_caches = PrincipalUpgradeCache.getInstance();
    
            // try to get the PrincipalID from the cache first
            String l_newPrincipalId = l_caches.getPrincipalId(p_oldPrincipalId);
            // A cached hit is returned even when it maps the ID to itself.
            if (l_newPrincipalId != null)
                return l_newPrincipalId;
            // This is the default result: the ID stays as it is unless one of the branches below
            // finds a better value.
            l_newPrincipalId        = p_oldPrincipalId;
    
            //get Principal from the old PrincipalID
            Principal l_principal   = PrincipalManager.findPrincipal(p_oldPrincipalId);
    
            // if Principal could not be found, try the PrincipalID with each known segment prefix
            if (l_principal == null)
            {
                // Prefixes are tried in a fixed order: default-manager user, directory user,
                // directory group. The first hit wins. For example, "jdoe" becomes
                // "XY_DEF_USR:jdoe" if that user exists, even if a directory user or group with
                // the same name also exists.
                l_newPrincipalId    = DefaultPrincipalManagerHelper.getUserPIDSegment() + p_oldPrincipalId;
                l_principal         = PrincipalManager.findUser(l_newPrincipalId);
                if (l_principal != null)
                {
                    l_caches.addPrincipalId(p_oldPrincipalId, l_newPrincipalId);
                    return l_newPrincipalId;
                }
    
                // Reached only when no default-manager user matched; this tries the
                // directory-service user prefix.
                l_newPrincipalId    = DirectoryServicePrincipalManagerHelper.getUserPIDSegment() + p_oldPrincipalId;
                l_principal         = PrincipalManager.findUser(l_newPrincipalId);
                if (l_principal != null)
                {
                    l_caches.addPrincipalId(p_oldPrincipalId, l_newPrincipalId);
                    return l_newPrincipalId;
                }
                    
                // The last prefix is looked up with findGroupBase, so only a group can match here.
                l_newPrincipalId    = DirectoryServicePrincipalManagerHelper.getGroupPIDSegment() + p_oldPrincipalId;
                l_principal         = PrincipalManager.findGroupBase(l_newPrincipalId);
                if (l_principal != null)
                {
                    l_caches.addPrincipalId(p_oldPrincipalId, l_newPrincipalId);
                    return l_newPrincipalId;
                }
                //let the same PrincipalID be, if not found
                l_caches.addPrincipalId(p_oldPrincipalId, p_oldPrincipalId);
                return p_oldPrincipalId;
            }
            else
            {
                // The principal was found under its old ID, so its own manager decides whether
                // that ID is still current.
                PrincipalManagerBase l_pmbInstance = PrincipalManager.getPrincipalManagerImplFromPrincipal(l_principal);
                // only PrincipalIDs unknown to the DefaultPrincipalManager or the DirectoryServicePrincipalManager 
                // are rewritten here.
                if (l_pmbInstance != null && !l_pmbInstance.isKnownPrincipalID(p_oldPrincipalId) 
                    && ((l_pmbInstance instanceof DefaultPrincipalManager) || (l_pmbInstance instanceof DirectoryServicePrincipalManager)))
                {
                    // getNewPrincipalIDString returns null when no prefixed form exists; that null
                    // is cached and returned. Every caller in this class treats a null result as
                    // "no change".
                    l_newPrincipalId    = getNewPrincipalIDString(l_pmbInstance, p_oldPrincipalId);                                    
                }
                l_caches.addPrincipalId(p_oldPrincipalId, l_newPrincipalId);
                return l_newPrincipalId;
            }
        }
        catch (BridelinException l_ex)
        {
            // The cause is kept, and callers see only WorkflowException.
            throw new WorkflowException(l_ex);
        }
    }
    
    //+---------------------------------------------------------------+
    //| Public static                                                 |
    //+---------------------------------------------------------------+
    
    /**
     * Checks whether Workflow data needs PrincipalID upgrade.
     * 
     * @throws WorkflowException
     */
    public static boolean isWorkflowUpgradeNeeded()
        throws WorkflowException
    {
        // The context is used only for reading and is always rolled back in finally.
        Context l_context = null;
        try
        {
            try
            {
                l_context = AdminUtil.getContextForAdmin("PrincipalIdUpgrader72:isWorkflowUpgradeNeeded()");
                // All four checks below share this one connection.
                JDBCConnection l_con                = ((ContextImpl)l_context).getBaseDBConnection();
              
                // The SQL helper is looked up per connection through the SQL class mapping; see
                // getPrincipalUpgrader72Sql.
                PrincipalIdUpgrader72Sql l_sql = getPrincipalUpgrader72Sql(l_con);
                // The upgrade is needed only when all four conditions hold, checked left to right
                // with short-circuiting, so a missing class means no SQL runs. Example: the table
                // exists and contains "G7.2.0_0" but not WF_PID_STEP_ID, so the result is true;
                // after setUpdateCompleted writes the step, it is false.
                return 
                    (
                        existsWebuiUpgrader() &&
                        l_sql.tableExists(RESTART_TABLE_NAME, l_con ) && 
                        !l_sql.doesRestartTableContainStep(RESTART_TABLE_NAME, WF_PID_STEP_ID, l_con )   &&
                        //the 7.2.0 restart step must be found
                        l_sql.doesRestartTableContainStep(RESTART_TABLE_NAME, "G7.2.0_0", l_con)
                    );
            }
            finally
            {
                if (l_context != null)
                {
                    // Rollback is enough because nothing was written; the context is then cleared.
                    l_context.rollbackContext();
                    l_context = null;  
                }
            }
        }
        catch(SQLException l_ex)
        {
            // Failures from the table and step queries surface as WorkflowException.
            throw new WorkflowException(l_ex);
        }
        catch (BridelinException l_ex)
        {            
            // Context creation and lookup failures are wrapped the same way.
            throw new WorkflowException(l_ex);
        }
    }
    
    /**
     * Checks whether PrincipalIdUpgrader exists
     *
     */
    public static boolean existsWebuiUpgrader()
    {
        try
        {
            // A reflective lookup by name lets callers test for the webui class without failing
            // when it is absent; if it is found, Class.forName also initialises it.
            Class.forName("com.bridelin.webview.workflow.extensibility.upgrade.PrincipalIdUpgrader");
        }
        catch(ClassNotFoundException cnfe)
        {
            // Absence is reported as false rather than as an exception.
            return false;
        }
        return true;
    }
    
    
    
    //+---------------------------------------------------------------+
    //| Private                                                       |
    //+---------------------------------------------------------------+
    
    
    private void doWorkflowUpdate(PrincipalIdUpgrader p_pidUpgrader)
        throws WorkflowException
    {                     
        // One admin context serves the whole workflow loop; each workflow is committed separately
        // on it.
        Context l_context       = null;
        try
        {
            try
            {
                // The label passed here names the calling method.
                l_context               = AdminUtil.getContextForAdmin("PrincipalIdUpgrader72:doWorkflowUpdate()");

                // This first connection is used for the two list queries that run before the loop.
                JDBCConnection l_con    = ((ContextImpl)l_context).getBaseDBConnection();
                PrincipalIdUpgrader72Sql l_sql  = getPrincipalUpgrader72Sql(l_con);
                                            
                // Returns the IDs of the workflows this pass will touch; the SQL receives the
                // RESERVED_VAR name.
                String[] l_wfIds        = l_sql.getWorkflowsForPrincipalIDUpgrade(l_con, RESERVED_VAR);
                // The map from instance ID to definition ID is loaded once for all instances
                // rather than queried per workflow.
                Map<String, Integer> l_wfIdsToDefIds = l_sql.getProcessIDWitdDefId(l_con); // String: instanceId, Integer:procDefId
                // Counts only workflows that were committed; it drives progress logging and
                // purging.
                int l_upgradedWorkflowsCount = 0;
                // The start message carries the total number of workflows selected.
                InstallerUtil.println("XM_WF_PRINCIPAL_ID_UPGRADE_START", new Object[]{Integer.valueOf(l_wfIds.length)});
                    
                // Workflows are processed in the order returned by the SQL.
                for (String l_wfId : l_wfIds)
                {
                    // The base connection is fetched again from the context for each workflow,
                    // after the previous commit.
                    l_con           = ((ContextImpl) l_context).getBaseDBConnection();
                    // The instance is marked technical before any change is made to it.
                    WorkflowInstance l_workflow = WorkflowManager.getWorkflowInstanceByID(l_wfId, l_context);                
                    ((WorkflowInstanceImpl)l_workflow).setTechnicalInstance(true);
                    // The definition ID is looked up by instance ID; if the ID is missing from the
                    // map, null is passed on as it is.
                    Integer l_defId             = l_wfIdsToDefIds.get(l_wfId);
                    // Maps each step ID to its task node names; both passes over this workflow use
                    // it.
                    Map<Integer, Collection<String>> l_stepNodes = 
                        l_sql.getStepTaskNodes(l_wfId, l_defId, l_con);
                                             
                    // Upgrade Workflow subclass specific and generic variables
                    String l_template = p_pidUpgrader.doWorkflowUpgrade(l_workflow, l_stepNodes, l_context, this);
                    // The XML that PrincipalIdUpgrader returns replaces the workflow's templateXml
                    // variable as a long string.
                    l_workflow.getGlobalVariableContext().setVariable("templateXml", 
                            ValueFactory.createLongStringValue(l_template));
                        
                    // Upgrade step execution users, task actors, owners and the remaining variables
                    doInternalWorkfowUpgrade(l_workflow, l_stepNodes, p_pidUpgrader.getAlreadyUpgradedVarNames(), l_context);                
                    
                    // The completion marker is set last, so it is committed together with every
                    // other change to this workflow.
                    l_workflow.getGlobalVariableContext().setVariable(RESERVED_VAR, 
                        ValueFactory.createStringValue(PID_UPGRADE_COMPLETE));
                    // One commit per workflow: earlier workflows stay upgraded if a later one
                    // fails, and the rollback in finally discards only the uncommitted one.
                    l_context.commitContext();
                    // After every 200th commit, unused multi-values are purged in batches of 1000
                    // until a batch comes back short. Progress is printed after every 1000th
                    // commit.
                    l_upgradedWorkflowsCount++;
                    //purge table in order to keep it clean
                    if (l_upgradedWorkflowsCount % MULT_VALUES_DELETION_CYCLE == 0)
                        while(VariableStorage.removeUnusedMultValues(DELETED_MULT_VALUES_LIMIT, null) == DELETED_MULT_VALUES_LIMIT);
                    //logging every x steps
                    if ( l_upgradedWorkflowsCount % WORKFLOW_COUNT_TO_LOG == 0 )
                        InstallerUtil.println("XM_WF_PRINCIPAL_ID_UPGRADE_RUN", new Object[]{Integer.valueOf(l_upgradedWorkflowsCount)});                
                }
                    
                // Prints the final count unless the loop has just printed it. For example, 2500
                // workflows print 1000 and 2000 in the loop and 2500 here; with 2000 or with zero
                // workflows nothing is printed here.
                if (l_upgradedWorkflowsCount % WORKFLOW_COUNT_TO_LOG != 0)
                    InstallerUtil.println("XM_WF_PRINCIPAL_ID_UPGRADE_RUN", new Object[]{Integer.valueOf(l_upgradedWorkflowsCount)});
                // delete unused MultValues
                while(VariableStorage.removeUnusedMultValues(DELETED_MULT_VALUES_LIMIT, null) == DELETED_MULT_VALUES_LIMIT);
            }
            finally
            {
                // Rolls back whatever the loop left uncommitted, on success or failure.
                if (l_context != null)
                {
                    l_context.rollbackContext();
                    l_context = null;  
                }
            }
        }
        catch(SQLException l_ex)
        {
            // SQL failures from the list queries and per-step queries are wrapped here.
            throw new WorkflowException(l_ex);
        }
        catch (BridelinException l_ex)
        {            
            // Context and lookup failures are wrapped the same way.
            throw new WorkflowException(l_ex);
        }
    }
    
    /**
     * Rewrites the stored template XML documents, committing after each one.
     */
    private void doTemplateUpdate(PrincipalIdUpgrader p_pidUpgrader)
    	throws WorkflowException
    {
    	// Uses a separate admin context from the workflow pass.
    	Context l_context = null;
    	try
    	{
    	    try
    	    {
    		    // The label passed here names the calling method.
    		    l_context = AdminUtil.getContextForAdmin("PrincipalIdUpgrader72:doTemplateUpdate()");
    		    
    		    JDBCConnection l_con = ((ContextImpl)l_context).getBaseDBConnection();
                PrincipalIdUpgrader72Sql l_sql = getPrincipalUpgrader72Sql(l_con);
    		    
    		    // Only the template IDs selected by the SQL are processed.
    		    String[] l_templateIds = l_sql.getTemplateIdsForPrincipalIDUpgrade(l_con);
    		    int l_upgradedTemplateCount = 0;
    		     
    		    // The start message carries the total number of templates.
    		    InstallerUtil.println("XM_WF_TEMPLATE_UPGRADE_START", new Object[]{Integer.valueOf(l_templateIds.length)});

    		    // Each template is read, rewritten and saved independently.
    		    for(String l_templateId : l_templateIds)
    		    {
    		        // The base connection is fetched again after each commit.
    		        l_con = ((ContextImpl) l_context).getBaseDBConnection();
    		        // Reads the template XML as a string.
    		        String l_oldTemplate = l_sql.getTemplateByID(l_templateId, l_con);
    		        
    		        // The rewrite is done by PrincipalIdUpgrader, which receives this object as
    		        // well.
    		        String l_newTemplate =  p_pidUpgrader.doTemplateUpgrade(l_oldTemplate, l_context, this);
     
    		        // Overwrites the stored template with the rewritten XML; the commit that
    		        // follows makes it permanent.
    		        l_sql.saveTemplateToDB(l_newTemplate, l_templateId, l_con);
    		        l_context.commitContext();
                    l_upgradedTemplateCount++;
    		    }
    		    // Unlike the workflow pass, progress is printed only once, after the loop.
    		    InstallerUtil.println("XM_WF_TEMPLATE_UPGRADE_RUN", new Object[]{Integer.valueOf(l_upgradedTemplateCount)});
    	    }
    	    finally
            {
                // Discards the template in progress if a failure interrupted it.
                if (l_context != null)
                {
                    l_context.rollbackContext();
                    l_context = null;  
                }
            }
    	}
    	catch(SQLException l_ex)
        {
            throw new WorkflowException(l_ex);
        }
        catch (BridelinException l_ex)
        {            
            throw new WorkflowException(l_ex);
        }
    }
    
    /**
     * Upgrades the IDs held in a workflow's fixed variables, task comments and doneBy values. It
     * then hands every variable not yet upgraded to doAdditionalUpgrade. Changes go to the global
     * variable context and task tables and are committed by the caller.
     */
    private void doInternalWorkfowUpgrade(WorkflowInstance p_workflow, 
        Map<Integer, Collection<String>> p_stepNodes,
        List<String> p_alreadyUpgradedVarNames, Context p_context)
        throws WorkflowException
    {
        try
        {
            // This connection serves the node-name and doneBy queries and the doneBy updates.
            JDBCConnection l_con                    = ((ContextImpl)p_context).getBaseDBConnection();
            PrincipalIdUpgrader72Sql l_sql          = getPrincipalUpgrader72Sql(l_con);
            // Every setVariable below writes through this context.
            VariableContextInstance l_varContext    = p_workflow.getGlobalVariableContext();

            // Each step key yields a step-specific "stepExecutionUser" variable name.
            for (Integer l_stepId : p_stepNodes.keySet())
            {
                String l_varName                = WorkflowLogicDefinition.createStepSpecificVariableName(l_stepId,
                                                    "stepExecutionUser");
                // Steps without that variable are skipped.
                if(l_varContext.hasVariable(l_varName))
                {
                    // The variable is read as a StringValue.
                    StringValue l_oldPID            = (StringValue)l_varContext.getVariable(l_varName);
                    // The value goes through the same cached mapping used everywhere else.
                    String l_newPID                 = updatePrincipalId(l_oldPID.getStringVal());
                    // A variable is written only when the new ID is non-null, non-empty and
                    // different. Only then is its name added to the list, so unchanged variables
                    // remain candidates for doAdditionalUpgrade. The same rule repeats for each
                    // variable below.
                    if (l_newPID != null && !"".equals(l_newPID) && !l_newPID.equals(l_oldPID.getStringVal()))
                    {
                        l_varContext.setVariable(l_varName, 
                            ValueFactory.createStringValue(l_newPID));
                        p_alreadyUpgradedVarNames.add(l_varName);
                    }
                }
            }
            // Task comments are rewritten before the actor variables; see updateTaskComments.
            updateTaskComments(p_workflow);
            //Upgrade all node actors and doneBy variables of each completed task
            List<String> l_wfTaskNodeNames  = l_sql.getAllWfTaskNodeNames(p_workflow.getWorkflowInstanceID(), ((ContextImpl)p_context).getBaseDBConnection());
            // For each task node, the node-specific "taskActor" variable is resolved.
            for (String l_nodeName : l_wfTaskNodeNames)
            {
                String l_varName = WorkflowLogicDefinition.getRealVariableName(l_nodeName, "taskActor");
                if (l_varContext.hasVariable(l_varName))
                {
                    // The variable is read as an ActorValue; the replacement keeps its principal
                    // type and changes only the ID.
                    ActorValue l_oldPIDValue            = (ActorValue)l_varContext.getVariable(l_varName);
                    String l_newPID                     = updatePrincipalId(l_oldPIDValue.getPrincipalID());
                    if (l_newPID != null && !"".equals(l_newPID) && !l_newPID.equals(l_oldPIDValue.getPrincipalID()))
                    {
                        l_varContext.setVariable(l_varName, 
                            ValueFactory.createActorValue(l_newPID, l_oldPIDValue.getPrincipalType()) );
                        p_alreadyUpgradedVarNames.add(l_varName);
                    }
                }
            }
            //DoneBy
            Map<String, String> l_taskIdOldPid = l_sql.getTaskLocalVariableValues(p_workflow.getWorkflowInstanceID(), DONEBY_VAR, l_con);
            // doneBy values map task ID to old ID; changed ones are updated directly in the
            // task-local variable through SQL and are not added to the list of upgraded names.
            for(String l_taskId : l_taskIdOldPid.keySet())
            {
                String l_newPID = updatePrincipalId(l_taskIdOldPid.get(l_taskId));
                if (l_newPID != null && !"".equals(l_newPID) && !l_newPID.equals(l_taskIdOldPid.get(l_taskId)))
                    l_sql.updateTaskLocalVariable(l_taskId, l_newPID, DONEBY_VAR, l_con);
            }

            // The "owner" variable holds an ActorValue; its principal type is preserved.
            if (l_varContext.hasVariable("owner")) // Actor
            {
                ActorValue l_oldPIDValue = (ActorValue)l_varContext.getVariable("owner");
                String l_newPID = updatePrincipalId(l_oldPIDValue.getPrincipalID());
                if (l_newPID != null && !"".equals(l_newPID) && !l_newPID.equals(l_oldPIDValue.getPrincipalID()))
                {
                    l_varContext.setVariable("owner", 
                        ValueFactory.createActorValue(l_newPID, l_oldPIDValue.getPrincipalType()) );
                    p_alreadyUpgradedVarNames.add("owner");
                }                
            }
            // The "templateOwner" variable holds a plain StringValue.
            if (l_varContext.hasVariable("templateOwner")) //StringValue
            {
                StringValue l_oldPID = (StringValue)l_varContext.getVariable("templateOwner");
                String l_newPID = updatePrincipalId(l_oldPID.getStringVal());
                if (l_newPID != null && !"".equals(l_newPID) && !l_newPID.equals(l_oldPID.getStringVal()))
                {
                    l_varContext.setVariable("templateOwner", 
                        ValueFactory.createStringValue(l_newPID));
                    p_alreadyUpgradedVarNames.add("templateOwner");
                }
            }
            // The "workflowOwner" variable holds an ActorValue and is handled like "owner".
            if (l_varContext.hasVariable("workflowOwner")) //Actor
            {
                ActorValue l_oldPIDValue = (ActorValue)l_varContext.getVariable("workflowOwner");
                String l_newPID = updatePrincipalId(l_oldPIDValue.getPrincipalID()); 
                if (l_newPID != null && !"".equals(l_newPID) && !l_newPID.equals(l_oldPIDValue.getPrincipalID()))
                {
                    l_varContext.setVariable("workflowOwner", 
                        ValueFactory.createActorValue(l_newPID, l_oldPIDValue.getPrincipalType()) );
                    p_alreadyUpgradedVarNames.add("workflowOwner");
                }
            }
            // The template metadata XML is parsed so that its owner and modifiedBy fields can be
            // rewritten separately.
            if (l_varContext.hasVariable("templateMetaXml")) //LongStringValue
            {
                LongStringValue l_oldPIDValue = (LongStringValue)l_varContext.getVariable("templateMetaXml");
                WorkflowTemplateImpl l_wfTemplate = 
                    new WorkflowTemplateImpl(l_oldPIDValue.getStringVal(), null);
                // Both IDs are resolved before either is checked, and each goes through the cache.
                String l_newOwnerPID = updatePrincipalId(l_wfTemplate.getOwner());
                String l_newModByPID = updatePrincipalId(l_wfTemplate.getModifiedBy());
                
                // The metadata is saved only when at least one of the two IDs changed.
                boolean l_needToSave = false;
                if (l_newOwnerPID != null && !"".equals(l_newOwnerPID) && !l_newOwnerPID.equals(l_wfTemplate.getOwner()))
                {
                    l_wfTemplate.setOwner(l_newOwnerPID);                    
                    l_needToSave = true;
                }
                if (l_newModByPID != null && !"".equals(l_newModByPID) && !l_newModByPID.equals(l_wfTemplate.getModifiedBy()))
                {
                    // The existing last-modified value is kept; only the modifier ID is replaced.
                    l_wfTemplate.setModified(l_wfTemplate.getLastModified(), l_newModByPID);
                    l_needToSave = true;
                }
                // saveToXml turns the updated template back into the long string variable.
                if (l_needToSave)
                    l_varContext.setVariable("templateMetaXml", 
                        ValueFactory.createLongStringValue(l_wfTemplate.saveToXml()));
                // Unlike the other variables, this name is added even when nothing changed, so
                // doAdditionalUpgrade never touches templateMetaXml.
                p_alreadyUpgradedVarNames.add("templateMetaXml");                
            }
            // upgrade all other variables Workflow variables
            doAdditionalUpgrade(p_workflow.getWorkflowInstanceID(), p_alreadyUpgradedVarNames, p_context);
                
        }
        catch(SQLException l_se)
        {
            // SQL failures from the node and doneBy queries are wrapped here.
            throw new WorkflowException(l_se);
        }
        catch (BridelinException l_ex)
        {
            // Other Bridelin failures are wrapped the same way.
            throw new WorkflowException(l_ex);
        }
    }
    
    /**
     * Rebuilds each task's comment list so that every comment carries the current user ID.
     */
    private void updateTaskComments(WorkflowInstance p_flow)
        throws WorkflowException
    {
        // getTasks is called with true.
        WorkflowTaskInstance l_tasks[] = p_flow.getTasks(true);

        // Each task's comments are handled independently.
        for (WorkflowTaskInstance l_task : l_tasks)
        {
            DocflowComments l_allComments = l_task.getComments();
            DocflowComment l_oldComments [] = l_allComments.getComments();
            // The array is sized to match the comment list, so index i pairs each new ID with its
            // old comment.
            String l_newPIDs[] = new String[l_oldComments.length];

            // Tasks without comments are skipped, so deleteAll is not called for them.
            if (l_oldComments.length == 0)
                continue;
            
            // All IDs are resolved before anything is deleted, so a WorkflowException here leaves
            // the task's comments untouched.
            for (int i = 0; i < l_oldComments.length; ++i)
            {
                String l_oldPID = l_oldComments[i].getUserID();
                l_newPIDs[i] = updatePrincipalId(l_oldPID);
            }

            // first delete all comments and then add them back
            l_allComments.deleteAll();

            // Comments are added back in their original order with their original content and
            // timestamp; only the user ID may differ.
            for (int i = 0; i < l_oldComments.length; ++ i)
            {
                // The new ID is used only when it is non-null, non-empty and different; otherwise
                // the old user ID is restored.
                if (l_newPIDs[i] != null && !"".equals(l_newPIDs[i]) && !l_newPIDs[i].equals(l_oldComments[i].getUserID()))
                {
                    ((DocflowCommentsImpl)l_allComments).addComment(l_newPIDs[i], 
                        l_oldComments[i].getCommentContent(), l_oldComments[i].getTimestamp());
                }
                else
                {
                    ((DocflowCommentsImpl)l_allComments).addComment(l_oldComments[i].getUserID(), 
                        l_oldComments[i].getCommentContent(), l_oldComments[i].getTimestamp());
                }
            }
        }
    }

    
        
    /**
     * Upgrades every remaining workflow variable that the SQL reports as holding an ID, skipping
     * the names already upgraded, and writes all changes in one call.
     */
    private void doAdditionalUpgrade(String p_workflowId, 
        List<String> p_alreadyUpgradedVarNames, Context p_context)
        throws WorkflowException
    {
        try
        {
            // This connection is used for both the read and the write.
            JDBCConnection l_con                    = ((ContextImpl)p_context).getBaseDBConnection();
            PrincipalIdUpgrader72Sql l_sql          = getPrincipalUpgrader72Sql(l_con);
            
            // The SQL returns a map from variable name to value for this workflow, leaving out the
            // names in p_alreadyUpgradedVarNames.
            Map<String, String> l_varsAndValuesToUpgrade = l_sql.getVariablesToUpgrade(p_workflowId, p_alreadyUpgradedVarNames, l_con);
            // Holds only the variables whose ID actually changes.
            Map<String, String> l_varsAndNewValuesToUpgrade = new HashMap<String, String>();
            // Each value is resolved through the cached mapping.
            for (String l_varName: l_varsAndValuesToUpgrade.keySet())
            {                
                // The old value may be null or empty; updatePrincipalId returns such values
                // unchanged.
                String l_oldPID = l_varsAndValuesToUpgrade.get(l_varName);                
                // The lookup may return null when a manager knows the principal but has no
                // prefixed form for it.
                String l_newPID = updatePrincipalId(l_oldPID);                
                // Null or empty old values, null results and unchanged IDs are all left out of the
                // write.
                if (l_oldPID != null && l_oldPID.length() > 0 && l_newPID != null && !l_oldPID.equals(l_newPID))
                {
                    l_varsAndNewValuesToUpgrade.put(l_varName, l_newPID);            
                }                
            }
            // Called even when the map is empty, which hands the SQL layer an empty set of
            // changes.
            l_sql.upgradeVariables(p_workflowId, l_varsAndNewValuesToUpgrade, l_con);
        } 
        catch(SQLException l_se)
        {
            // SQL failures are wrapped here.
            throw new WorkflowException(l_se);
        }
        catch (BridelinException l_ex)
        {            
            // Other Bridelin failures are wrapped the same way.
            throw new WorkflowException(l_ex);
        }
        
    }
    
    /**
     * Looks up the database-specific SQL helper registered under this class's fully qualified
     * name.
     */
    private static PrincipalIdUpgrader72Sql getPrincipalUpgrader72Sql(JDBCConnection p_dbcon)
        throws WorkflowException
    {

        //gets a PrincipalIdUpgrader72Sql object from the SQLClass.properties file
        PrincipalIdUpgrader72Sql l_principalUpgraderSql = null;
        try
        {
            // The lookup result is cast to PrincipalIdUpgrader72Sql.
            l_principalUpgraderSql = (PrincipalIdUpgrader72Sql) p_dbcon.sqlClassLookup(m_className);
        }
        catch(InternalException l_ie)
        {
            // Only the message text of the InternalException is carried into the
            // WorkflowException.
            throw new WorkflowException("Can't get PrincipalIdUpgrader72Sql instance: " + l_ie.getMessage());
        }

        // The helper is returned to the caller, who uses it with the same connection it was looked
        // up on.
        return l_principalUpgraderSql;
    } 
    
    /**
     * Records in the restart table that the workflow ID step is finished.
     */
    private void setUpdateCompleted()
        throws WorkflowException
    {
        // Uses its own admin context, separate from the passes.
        Context l_context = null;
        try
        {
            try
            {
                // The label passed here names the calling method.
                l_context = AdminUtil.getContextForAdmin("PrincipalIdUpgrader72:setUpdateCompleted()");

                // Base connection for the write below.
                JDBCConnection l_con                = ((ContextImpl)l_context).getBaseDBConnection();
                // Same lookup as the other methods.
                PrincipalIdUpgrader72Sql l_sql      = getPrincipalUpgrader72Sql(l_con);
                // After this row is committed, isWorkflowUpgradeNeeded returns false on later
                // runs.
                l_sql.setWorkflowPIDsUpdateCompleted(RESTART_TABLE_NAME, WF_PID_STEP_ID, l_con);
                // The step is committed only after all three passes have finished without an
                // exception.
                l_context.commitContext();
            }
            finally
            {
                // Rollback runs in finally on both the success and failure paths.
                if (l_context != null)
                {
                    l_context.rollbackContext();
                    l_context = null;  
                }
            }
        }
        catch(SQLException l_ex)
        {
            // A SQL failure while writing the step is wrapped.
            throw new WorkflowException(l_ex);
        }
        catch (WorkflowException l_ex)
        {
            // A WorkflowException, for example from the SQL helper lookup, is rethrown unchanged
            // rather than wrapped again.
            throw l_ex;
        }
        catch (BridelinException l_ex)
        {            
            // Any other Bridelin failure is wrapped.
            throw new WorkflowException(l_ex);
        }
    }

    /**
     * Builds the prefixed ID for a principal that its manager found under the old ID but does not
     * accept as current.
     */
    private String getNewPrincipalIDString(PrincipalManagerBase p_instance, String p_oldPrincipalID)
        throws BridelinException
    {
        // Stays null when no prefixed form matches, and the null is returned to updatePrincipalId.
        String l_returnPrincipalID  = null;
        // Holds whichever principal the lookups below find.
        Principal l_principalToUpdate           = null;
        // For the default manager, a user found under either the old ID or the prefixed ID yields
        // the prefixed user ID. For example, "jdoe" yields "XY_DEF_USR:jdoe".
        if (p_instance instanceof DefaultPrincipalManager)
        {
            // The lookup runs on the given manager instance, not through the static
            // PrincipalManager.
            l_principalToUpdate          = p_instance.findUser(p_oldPrincipalID);
            // The unprefixed lookup failed, so the user prefix is tried next.
            if (l_principalToUpdate == null)
            {
                l_principalToUpdate = p_instance.findUser(DefaultPrincipalManagerHelper.getUserPIDSegment()  + p_oldPrincipalID);
            }
            // Whichever lookup succeeded, the result is the prefixed form.
            if(l_principalToUpdate != null)
            {
                // user
                l_returnPrincipalID = DefaultPrincipalManagerHelper.getUserPIDSegment()  + p_oldPrincipalID;
            }
        }
        else if (p_instance instanceof DirectoryServicePrincipalManager)
        {
            // For the directory manager, the user prefix is tried first and accepted only if the
            // result is a DirectoryServiceUser.
            l_principalToUpdate = ((DirectoryServicePrincipalManager)p_instance).findUser(DirectoryServicePrincipalManagerHelper.getUserPIDSegment() + p_oldPrincipalID);
            if (l_principalToUpdate != null && l_principalToUpdate instanceof DirectoryServiceUser)
            {
                //user
                l_returnPrincipalID = DirectoryServicePrincipalManagerHelper.getUserPIDSegment() + p_oldPrincipalID;
            }
            else
            {
                //might be a group
                l_principalToUpdate = ((DirectoryServicePrincipalManager)p_instance).findGroupBase(DirectoryServicePrincipalManagerHelper.getGroupPIDSegment() + p_oldPrincipalID);
                // Otherwise the group prefix is tried and accepted only if the result is a
                // DirectoryServiceGroup; if neither matches, the result stays null.
                if (l_principalToUpdate != null && l_principalToUpdate instanceof DirectoryServiceGroup)
                {
                    //group
                    l_returnPrincipalID = DirectoryServicePrincipalManagerHelper.getGroupPIDSegment() + p_oldPrincipalID;
                }
            }
        }
        // else this should not be possible.
        return l_returnPrincipalID;
    }

    /**
     * Helper class providing the PrincipalID segment used by the {@link DefaultPrincipalManager}.
     */
    private static class DefaultPrincipalManagerHelper extends DefaultPrincipalManager
    {
        /**
         * Returns the Segment used to differentiate Users from Groups in the Principal manager.
         *
         * @return User Principal ID Segment
         */
        public static String getUserPIDSegment() 
        {
            // The segment ends in a colon, and callers append the old ID directly after it.
            return "XY_DEF_USR:"; 
        }
    }
    
    /**
     * Helper class providing the PrincipalID segments used by the {@link DirectoryServicePrincipalManager}.
     */
    private static class DirectoryServicePrincipalManagerHelper extends DirectoryServicePrincipalManager
    {
        /**
         * Returns the Segment used to differentiate Users from Groups in the Principal manager.
         *
         * @return User Principal ID Segment
         */
        public static String getUserPIDSegment() 
        { 
            // Prefix for directory-service users; callers append the old ID to it directly.
            return "XY_LDAP_USR:"; 
        }
        /**
         * Returns the Segment used to differentiate Groups from Users in the Principal manager.
         *
         * @return Group Principal ID Segment
         */
        public static String getGroupPIDSegment() 
        { 
            // Prefix for directory-service groups; callers append the old ID to it directly.
            return "XY_LDAP_GRP:"; 
        }
    }
    
    
    //+---------------------------------------------------------------+
    //| Log methods                                                   |
    //+---------------------------------------------------------------+
    private void initLogFile(File p_logFile)
    {   
        // Any failure while opening the writer is swallowed and turns logging off instead of
        // stopping the upgrade.
        try
        {      
            // A null file means the log goes to standard output.
            if (p_logFile == null)
            {
                // Standard output is wrapped in a UTF-8 writer, and a notice is printed so the
                // operator knows where the log goes.
                m_logWriter = new BufferedWriter(new OutputStreamUTF8Writer(System.out));
                System.out.println("No log file set in PrincipalIdUpgrader72. Will write the log to the Standard Output.");
            }
            else                 
                m_logWriter = new BufferedWriter(new OutputStreamUTF8Writer(p_logFile , true));
        }catch(Exception l_fnfe)
        {
            // The writer is reset to null, so logToFile silently does nothing from then on.
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_fnfe);
            m_logWriter = null;
        }
    }
    
    /**
     * Writes one timestamped line per message, or nothing when no writer exists.
     */
    private void logToFile(String p_msg)
    {
        try
        {
            // A null writer means logging was never opened or failed to open.
            if (m_logWriter != null)
            {
                // Each line starts with the current GMT time in square brackets.
                m_logWriter.write("[" + ServletUtil.getGMT().toString() + "] ");
                m_logWriter.write(p_msg);
                // The platform line separator ends each message.
                m_logWriter.write(System.getProperty("line.separator"));
                // Flushing after every message keeps the log up to date even if the process exits
                // without closing it.
                m_logWriter.flush();
            }
        }
        catch(Exception l_e)
        {
            // Write failures are printed to standard error and do not interrupt the upgrade.
            l_e.printStackTrace();
        }

    }
    
    /**
     * Flushes and closes the writer if one exists.
     */
    private void closeLogFile()
    {
        // Nothing to do when logging was never opened.
        if (m_logWriter !=null)
        {
            try
            {
                // Flushing before closing keeps any buffered text.
                m_logWriter.flush();
                m_logWriter.close();
            }
            catch(Exception l_e1)
            {
                // Errors while closing are swallowed so the exit path in main continues.
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e1);
                // ignore exceptions on closing, probably already closed
            }        
        }
    } 
    
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate71to72/PrincipalIdUpgrader72.java#19 $"); }    
}
