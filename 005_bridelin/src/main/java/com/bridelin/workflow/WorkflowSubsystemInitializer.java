package com.bridelin.workflow;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.installer.upgrade.CoreGlobalSchema70Upgrader;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerEventBroker;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.storageServer.security.roles.AbilityImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.webview.workflow.extensions.DocflowExtensibilityManager;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.WorkflowInstance;
import com.bridelin.workflow.docflowjet.WorkflowInstanceImpl;
import com.bridelin.workflow.docflowjet.eventDriven.CrossDocstoreMoveEvent;
import com.bridelin.workflow.docflowjet.eventDriven.CrossDocstoreMoveListener;
import com.bridelin.workflow.docflowjet.eventDriven.EventDrivenWorkflowEntryCreatedEvent;
import com.bridelin.workflow.docflowjet.eventDriven.WorkflowCheckListener;
import com.bridelin.workflow.docflowjet.eventDriven.WorkflowExecListener;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.WorkflowExecutor;
import com.bridelin.workflow.tables.XWF_DOCFLOW_TEMPLATE_HEADER;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 *Wrapper class to call initialize methods on the reactor thread and executor thread.
 */
public class WorkflowSubsystemInitializer 
{
    //keeps track whether workflow subsystem has been initialized
    private static boolean m_wfInitialized = false;

    static 
    { 
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/WorkflowSubsystemInitializer.java#59 $");
    }

    /**
     * Within the Bridelin Storage Server environment, initializes the various
     * parts of the workflow system: starts the reactor thread (if records
     * management is enabled) and registers the workflow custom steps.
     */
    public static synchronized void initializeWorkflowSubsystem() 
                                                     throws InternalException 
    {
        //if workflow subsystem has already been initialized, then return *now*
        if(m_wfInitialized)
            return;
        
        // This registration runs only while the subsystem is not yet initialized, so the broker
        // holds one WorkflowExecListener.
        if (extensibilityClassesAvailable()) {
            // registers only if extensibility classes are available
            StorageServerEventBroker.addCustomEventListener(
                new WorkflowExecListener(),
                EventDrivenWorkflowEntryCreatedEvent.class, 
                1
            );
        }

        // The flag is set before the reactor starts and the custom steps load, so if either step
        // throws, later calls return early and never retry them.
        m_wfInitialized = true;
        
        // the reactor is only needed when records management is enabled
        if(Parameters.isRecordsManagementEnabled())
        {
            //start the RMA event processor thread
            Reactor.startReactor();
        }
        
        if (extensibilityClassesAvailable()) {
            try {
                // registers all custom steps
                DocflowExtensibilityManager.getInstance()
                        .getDocflowCustomSteps(null);
            }
            catch (WorkflowException l_ex) {
                throw new InternalException(
                        "Cannot inicialize Workflow Extensibility Manager",
                        l_ex);
            }
        }
        else {
            if (XSSLog.m_bWorkflowTrace)
                XSSLog.log(51, "WorkflowSubsystemInitializer:62", 
                           "Extensibility class are not available and "
                           + "workflow listeners have been not registred.");
        }
    }

    /**
     * Stopping does not clear the initialized flag, so a later initialize call will not start the
     * reactor again.
     */
    public static synchronized void stopWorkflowSubsystem() 
    {
        //if workflow subsistem has not been initialized, then we do not need
        //to shutdown anything.
        if (! m_wfInitialized)
            return;

	//shutdown the reactor
	Reactor.disableReactor();
    }

    public static synchronized boolean isWorkflowSubsystemInitialized()
    {
        // Synchronized so that callers see the flag as written under the same lock that sets it.
        return m_wfInitialized;
    }

    /**
     * Enables workflow if it is not already enabled.  Does not do anything
     * if workflow is already enabled.
     * 
     * <p>
     * This call does not enable ACLs on System/Workflow.
     */
    public static void enableWorkflowIfNotEnabled(Context p_context) 
                                         throws BridelinException 
    {
        // Seeding and the flag update use the caller's context; nothing here commits, so the
        // caller decides whether the changes persist.
        Parameter l_param = ParameterMaster.getGlobalParameter(
                                        Parameters.WORKFLOW_ENABLED_FLAG);
        // The value is compared exactly with "FALSE", so any other value, including "false",
        // counts as enabled and seeding is skipped.
        if(l_param.getValue().equals("FALSE")) {

            // add abilities; can use ability becomes a dependency of workflow admin
            addCanUseWorkflowAndWorkflowAdminAbility(p_context);


            // add seeded templates
            seedRoutingAndApprovalTemplate(p_context);

            // finally enable workflow
            l_param.setParameterValue("TRUE", p_context);
        }
    }

    public static synchronized void startExecutorThreads() throws InternalException
    {
        // registers the WorkflowCheckListener for created and moved entries
        WorkflowCheckListener l_wfCheckListener = new WorkflowCheckListener();
        StorageServerEventBroker.addFileSystemEntryCreatedListener(
            l_wfCheckListener, 
            3
        );
        StorageServerEventBroker.addFileSystemEntryMovedListener(
            l_wfCheckListener,
            3
        );
        // listener for cross docstore move events
        CrossDocstoreMoveListener l_wfCustomListener = new CrossDocstoreMoveListener();
        StorageServerEventBroker.addCustomEventListener(
             l_wfCustomListener, 
             CrossDocstoreMoveEvent.class, 
             1
        );

        
        if(!extensibilityClassesAvailable())
        {
            if(XSSLog.m_bWorkflowTrace)
                XSSLog.log(51, "WorkflowSubsystemInitializer:165", 
                        "Workflow executor will NOT be started because extensibility classes are not available.");

            return;
        } 
        
        // Recovery of interrupted custom-step workflows happens only before the executor's first
        // start; later calls skip it so live workflows are not aborted.
        if(!WorkflowExecutor.getInstance().hasEverBeenStarted())
        {
            //handle any workflows who were executing custom steps when the server shut down
            handleCustomExecutingWorkflows();
            
            //let the executor handle its custom executing workflows as well
            try
            {
                WorkflowExecutor.getInstance().handleCustomExecutingWorkflows();
            }
            catch(JetEngineException e)
            {
                InternalException l_ie = new InternalException("Error during initialization of the workflow subsystem");
                l_ie.initCause(e);
                throw l_ie;
            }
        }
    }
    
    //NULL for Dont know, FALSE for no, TRUE for Yes
    private static Boolean m_extensibilityClassesAvailable = null;
    
    /**
     * Returns whether classes needed for extensibility are available in this
     * distribution. The existence of those classes is tested at runtime by
     * reflection. The result of the first call is cached and then used in
     * the following calls.
     * 
     * @return true if extensibility classes are available, false otherwise.
     */
    public static synchronized boolean extensibilityClassesAvailable()
    {
        // The result is cached after the first probe; a later change to the classpath is not
        // picked up until the class is reloaded.
        if(m_extensibilityClassesAvailable == null)
        {
            try
            {
                // The class is only located, never instantiated; its presence decides whether
                // extensibility features and the executor start.
                Class.forName("com.bridelin.webview.workflow.extensibility.exe.ExtensibilityTemplateManager");
                m_extensibilityClassesAvailable = true;
            }
            catch(ClassNotFoundException l_ex)
            {
                m_extensibilityClassesAvailable = false;
            }
        }
        
        return m_extensibilityClassesAvailable;
    }

    /**
     * Creates the abilities Workflow can use and Workflow Admin and
     * adds Workflow can use ability as dependency of Workflow Admin ability.
     * Also creates the template admin and delegate tasks abilities.
     */
    private static void addCanUseWorkflowAndWorkflowAdminAbility(Context p_context)
                                                    throws BridelinException 
    {
        // The ability lookups below are find-or-create, so running this method again adds no
        // duplicate abilities.
        Ability l_ability = null;

        // is this ability already exist
        Ability l_abilityCanUse = AbilityImpl.findAbility("XY_ABILITY_CAN_USE_WORKFLOW",
                                                          VirtualServer.getDefaultVirtualServer(),
                                                          p_context);
        if (l_abilityCanUse == null) {
            l_abilityCanUse = RolesManager.createGlobalAbility("XY_ABILITY_CAN_USE_WORKFLOW",
                                                               "XY_ABILITY_CAN_USE_WORKFLOW_DESC",
                                                               p_context);
        }


        // check if XY_ABILITY_WORKFLOW_ADMIN ability exist
        l_ability = AbilityImpl.findAbility("XY_ABILITY_WORKFLOW_ADMIN",
                                            VirtualServer.getDefaultVirtualServer(),
                                            p_context);
        if (l_ability == null) {
            l_ability = RolesManager.createGlobalAbility("XY_ABILITY_WORKFLOW_ADMIN",
                                                         "XY_ABILITY_WORKFLOW_ADMIN_DESC",
                                                         p_context);
        }

        // check that XY_ABILITY_CAN_USE_WORKFLOW is dependency of XY_ABILITY_WORKFLOW_ADMIN
        if (l_ability != null) {  
            boolean        l_addCanUseDep = true;

            // The dependency array is rebuilt with the can-use ability appended, keeping the
            // existing dependencies in their original order.
            Ability[] l_abilityArr = l_ability.getDependencies(p_context);
            for (int i = 0 ; i < l_abilityArr.length ; i++) {
                // Matching is by name, so a dependency that already exists blocks a second copy;
                // with two existing deps the new array has length 3.
                if ("XY_ABILITY_CAN_USE_WORKFLOW".equals(l_abilityArr[i].getName()))
                    l_addCanUseDep = false;
            }

            if (l_addCanUseDep) {
                // The existing dependencies are copied because the new dependency list replaces
                // the old one as a whole.
                Ability[] l_abilityArrWithCanUse = new Ability[l_abilityArr.length + 1];
                for (int i = 0; i < l_abilityArr.length ; i++)
                    l_abilityArrWithCanUse[i] = l_abilityArr[i];
                // add l_abilityCanUse as last element of array
                l_abilityArrWithCanUse[l_abilityArrWithCanUse.length - 1] = l_abilityCanUse;
                l_ability.setDependencies(l_abilityArrWithCanUse, p_context);
            }
        }

        // Add template admin ability
        l_ability = AbilityImpl.findAbility("XY_ABILITY_TEMPLATE_ADMIN",
                                            VirtualServer.getDefaultVirtualServer(),
                                            p_context);
        if (l_ability == null) {
            RolesManager.createGlobalAbility("XY_ABILITY_TEMPLATE_ADMIN",
                                             "XY_ABILITY_TEMPLATE_ADMIN_DESC",
                                             p_context);
        }


        // Add ability for delegating tasks
        l_ability = AbilityImpl.findAbility("XY_ABILITY_CAN_DELEGATE_WORKFLOW_TASKS",
                                            VirtualServer.getDefaultVirtualServer(),
                                            p_context);
        if (l_ability == null) {
            RolesManager.createGlobalAbility("XY_ABILITY_CAN_DELEGATE_WORKFLOW_TASKS",
                                             "XY_ABILITY_CAN_DELEGATE_WORKFLOW_TASKS_DESC",
                                             p_context);
        }
    }

    /**
     * Looks for any workflows that were executing custom steps when the server shut down
     * and aborts them.
     */
    private static void handleCustomExecutingWorkflows() 
                                               throws InternalException
    {
        Context l_context = null;
        
        try
        {
            try
            {
                //get a context
                l_context = AdminUtil.getContextForAdmin("abortCustomExecutingWorkflows");

                //preset the operation type on the context
                ((ContextImpl) l_context).setOperationTypeIfNotSet(14);
                          
                //get list of any workflows which did not finish ending the custom execution phase
                String[] l_ids = WorkflowInstanceImpl.getCustomCodeExecutingWorkflows(l_context);
                
                // The id lookup only reads, so its transaction is rolled back before the aborts
                // begin their own commits.
                l_context.rollbackContext();
                
                // The trace message is logged only when at least one workflow is found, so an
                // empty result produces no log output.
                if(l_ids.length > 0)
                    if(XSSLog.m_bWorkflowTrace)
                        XSSLog.log(51, "WorkflowSubsystemInitializer:194", 
                            "Found " + l_ids.length + " workflows which did not finish " +
                            "the custom execution phase correctly before " +
                            "the server was shutdown. Aborting them.");
                
                //abort each of these workflows
                for(String l_id : l_ids)
                {
                    try
                    {
                        // This is called again before each abort because every iteration ends with
                        // a rollback, and the context must be committable again for the next
                        // commit.
                        StorageServerEventBrokerImpl.makeContextCommittableDuringShutdown(l_context);

                        //get the next workflow
                        WorkflowInstance l_inst = WorkflowInstanceImpl.getWorkflowInstanceByID(l_id, true, l_context);
                        
                        //abort the workflow
                        if(l_inst != null)
                        {
                            // A null instance means the id no longer resolves; it is skipped with
                            // no commit and no log entry.
                            l_inst.abort("XM_ERROR_WF_CUSTOM_EXEC_ABORTED");
                            l_context.commitContext();
                        }
                    }
                    catch(Exception e)
                    {
                        //if there's a problem with this one, eat the exception and move on to the next one
                        XSSLog.log(53, "handleCustomExecutingWorkflows", "The workflow " + l_id + " could not be aborted " +
                            "and will be hanging  in the system until manually aborted. Reason: \n" + e.toString());
                    }
                    // This runs after both success and failure, so a failed abort leaves no
                    // partial work on the shared context for the next workflow.
                    l_context.rollbackContext();
                }
            }
            finally
            {
                // The final rollback discards anything left uncommitted if the lookup or loop
                // exits early with an exception.
                if(l_context != null)
                    l_context.rollbackContext();
            }
        }
        catch(BridelinException e)
        {
            // Only the message text of the BridelinException is kept; its stack trace is not
            // attached as a cause.
            throw new InternalException("There was an exception in initializing the workflow system: " + e.toString());
        }
    }



    /**
     * seeds Routing and Approval template
     * @param p_context Context to be used for transaction
     * @throws BridelinException thrown if there is an error
     */
    private static void seedRoutingAndApprovalTemplate(Context p_context) throws BridelinException 
    {
        // check if Routing and Approval template exist
        if (containsSeededTemplates(p_context)) {
            return;
        }
        
        // One variable holds each statement in turn and is set to null after close, so the finally
        // block closes only a statement that is still open.
        PreparedStatement l_stmtSeedTemplate = null;
        
        try
        {
            try
            {
                String l_seedSQL = CoreGlobalSchema70Upgrader.getSeedRoutingAndApprovatTemplateHeaderSQL();
                
                JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
                
                l_stmtSeedTemplate = l_dbcon.prepareStatement(l_seedSQL);
                
                Timestamp l_currentTime = new Timestamp(System.currentTimeMillis());
                
                l_stmtSeedTemplate.setString(1, CoreGlobalSchema70Upgrader.getSeedRoutingAndApprovatTemplateID());
                l_stmtSeedTemplate.setString(2, "XM_LABEL_WF_R_AND_A_TEMPLATE_NAME");
                l_stmtSeedTemplate.setString(3, "XM_LABEL_WF_R_AND_A_TEMPLATE_DESC");
                l_stmtSeedTemplate.setInt(4, 5);
                l_stmtSeedTemplate.setTimestamp(5, l_currentTime);
                l_stmtSeedTemplate.setInt(6, 5);
                l_stmtSeedTemplate.setBoolean(7, true);

                l_stmtSeedTemplate.executeUpdate();
                l_stmtSeedTemplate.close();
                l_stmtSeedTemplate = null;    
                
                String[] l_templateData = CoreGlobalSchema70Upgrader.getSeedRoutingAndApprovatTemplateDataXML();
                
                // Each XML chunk gets its own row with a 1-based sequence number, so a
                // three-element array writes rows 1, 2 and 3.
                for (int i = 0; i < l_templateData.length; i++)
                {
                    // A new statement is prepared for each row and closed within the same
                    // iteration.
                    l_stmtSeedTemplate = l_dbcon.prepareStatement(CoreGlobalSchema70Upgrader.getSeedRoutingAndApprovatTemplateDataSQL());
                    
                    l_stmtSeedTemplate.setString(1, CoreGlobalSchema70Upgrader.getSeedRoutingAndApprovatTemplateID());
                    ((JDBCPreparedStatement) l_stmtSeedTemplate).setUTF8String(2, l_templateData[i]);
                    l_stmtSeedTemplate.setInt(3, i + 1);
                    
                    l_stmtSeedTemplate.executeUpdate();
                    l_stmtSeedTemplate.close();
                    l_stmtSeedTemplate = null;
                }
                
                l_stmtSeedTemplate = l_dbcon.prepareStatement(CoreGlobalSchema70Upgrader.getSeedRoutingAndApprovatAclSQL());
                
                l_stmtSeedTemplate.setString(1, CoreGlobalSchema70Upgrader.getSeedRoutingAndApprovatTemplateID());
                l_stmtSeedTemplate.setInt(2, 3);
                l_stmtSeedTemplate.setString(3, "Y");
                l_stmtSeedTemplate.setString(4, "N");    
                
                l_stmtSeedTemplate.executeUpdate();
                l_stmtSeedTemplate.close();
                l_stmtSeedTemplate = null;
            }
            finally
            {
                if (l_stmtSeedTemplate != null)
                    l_stmtSeedTemplate.close();
            }
        }
        catch (SQLException e)
        {
            // SQL failures are wrapped as WorkflowException; the header and data rows already
            // written are not undone here and depend on the caller's transaction.
            throw new WorkflowException(e);
        }
    }



    /**
     * Returns true when a header row already exists for the seeded template id, which keeps
     * seeding idempotent.
     */
    private static boolean containsSeededTemplates(Context p_context)
        throws WorkflowException 
    {
        PreparedStatement l_stmtSeedTemplate = null;
        ResultSet l_rset = null;


        try {
            try {
                JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();

                // The id is bound as a parameter, and the connection supplies the placeholder form
                // for the TEMPLATE_ID column type.
                l_stmtSeedTemplate = l_dbcon.prepareStatement("SELECT TEMPLATE_ID FROM XWF_DOCFLOW_TEMPLATE_HEADER WHERE TEMPLATE_ID = " +
                                   l_dbcon.getVarcharStmtParam(XWF_DOCFLOW_TEMPLATE_HEADER.TEMPLATE_ID));


                l_stmtSeedTemplate.setString(1, CoreGlobalSchema70Upgrader.getSeedRoutingAndApprovatTemplateID());

                l_rset = l_stmtSeedTemplate.executeQuery();

                // Only whether a row exists matters; its content is not read.
                return l_rset.next();
            } finally {
                // The statement is closed before its result set; if closing the statement throws,
                // the result set close is skipped.
                if (l_stmtSeedTemplate != null)
                    l_stmtSeedTemplate.close();
                if (l_rset != null)
                    l_rset.close();
            }
        } catch (SQLException l_e) {
            throw new WorkflowException(l_e);
        } catch (BridelinException e) {
            throw new WorkflowException(e);
        }
    }

}
