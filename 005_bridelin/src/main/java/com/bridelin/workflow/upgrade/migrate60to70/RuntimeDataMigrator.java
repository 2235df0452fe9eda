/*
 * Rewrites the stored runtime state of one workflow instance over JDBC, so that its activities,
 * participants, timers, statuses and packed variables match the task data supplied by a
 * ReactorMock. migrateRuntimeData drives the work in passes over the activity real ids from a
 * RuntimeDataLookup: states and dates by placement, then participants, lateness, due dates and
 * timers, then workflow-level status and search variables, then per-node packed variables, and
 * last operands and current-status rows. The packed-variable map is read from XWF_OPERAND once at
 * the start, changed only in memory by the helpers, and written back in a single step at the very
 * end. Each helper prepares and closes its own statements on the shared connection and rethrows
 * SQLException as WorkflowException.
 */
package com.bridelin.workflow.upgrade.migrate60to70;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate60to70.copy.MainCopiedSource;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.JoinNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.data.BooleanValueImpl;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.data.PackedStringMapImpl;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

/**
 * Each instance works on the single workflow described by its ReactorMock, and migrateRuntimeData
 * is its only public method.
 */
public class RuntimeDataMigrator
{
    /**
     * Label of the XWF_OPERAND row whose LARGEVALUE3 column holds the workflow's packed variables;
     * getPackedVariables and setPackedVariables both use it, so the read and the write address the
     * same row.
     */
    private static final String UNSEARCH_VARS = "WFOP.UNSEARCH_VARS";
    /**
     * SimpleDateFormat pattern for the date attribute of migrated comments: abbreviated weekday
     * and month names, the time with seconds, a time-zone name and a four-digit year.
     */
    private static final String XML_DATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

    /**
     * Registers this class's identifier string with ClassVersionCache once, when the class is
     * loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/RuntimeDataMigrator.java#20 $");
    }

    /**
     * Only stores the arguments; no database work happens until migrateRuntimeData. The connection
     * is neither committed nor closed anywhere in this class, so the caller keeps ownership of it
     * and of any transaction.
     */
    public RuntimeDataMigrator( ReactorMock p_instanceData, Connection p_dbcon )
    {
        m_instance = p_instanceData;
        m_dbcon = p_dbcon;
    }

    public void migrateRuntimeData() throws WorkflowException, NoValueException, InstallModelException
    {
        // The lookup maps between activity real ids, task ids, node names, placements, activity
        // types and participant indexes; nearly every step below goes through it.
        RuntimeDataLookup l_lookup = m_instance.getRuntimeLookup();
        
        // The same id set drives four passes below, and later passes read values that earlier
        // passes checked or wrote, so the passes must keep their order.
        Set<Long> l_ids = l_lookup.getAllActivityRealIds();
        
        Workflow60 l_flow = m_instance.getOldWorkflowData();
        java.sql.Timestamp l_startDate = l_flow.getStartDate();
        // l_tasks is indexed by participant index: getTaskParticipantIndex maps an activity to a
        // position in this list, and getApprovalActivityRealId maps a position back to an
        // activity.
        List<Task60> l_tasks = l_flow.getTasks();
        
        long l_workflowRealId = l_lookup.getWorkflowRealId();
        // Loaded once and then only held in memory: every packed-variable setter below edits this
        // map, and nothing reaches the database until setPackedVariables at the end of the method.
        PackedStringMapImpl l_packedVars = getPackedVariables( l_workflowRealId ); 
        
        // Runs before the activity passes; the owner key it sets must already exist in the packed
        // map, or setPackedVariable throws.
        setWorkflowDocumentAndOwner( l_workflowRealId, l_lookup.getWorkflowId(), l_packedVars, l_flow.getOwnerPrincipalId(), l_flow.getFileEntryId() );
        
        // Iterate over all tasks / activities
        for( long l_id : l_ids )
        {
            RuntimeDataLookup.TaskPlacement l_plac = l_lookup.getTaskPlacement( l_id );
            
            // Activities placed before the approval block are marked FINISHED, with the workflow's
            // start date used as both their start and their end date.
            if( l_plac == RuntimeDataLookup.TaskPlacement.BEFORE_APPROVAL )
            {
                setActivityState( l_id, Workflow60.State.FINISHED );
                setActivityStartDate( l_id, l_startDate );
                setActivityEndDate( l_id, l_startDate );
            }
            else if( l_plac == RuntimeDataLookup.TaskPlacement.APPROVAL_BLOCK )
            {
                // Approval-block activities copy state and dates from their own task, found by
                // participant index; -1 means the lookup knows no participant for this node, which
                // stops the migration.
                int l_participantIndex = l_lookup.getTaskParticipantIndex( l_id );
                
                if( l_participantIndex == -1 )
                    throw new WorkflowException( "Unknown participant at node " + l_id );
                
                Task60 l_task = l_tasks.get( l_participantIndex );
                
                // Read from the same list entry as l_task. The branches below map it: UNSTARTED
                // leaves the activity untouched, STARTED writes only a start date, FINISHED writes
                // both dates.
                Workflow60.State l_originalState  = l_tasks.get( l_participantIndex ).getState();
                
                if( l_originalState == Workflow60.State.UNSTARTED )
                {
                    // nothing to do
                }
                else if( l_originalState == Workflow60.State.STARTED )
                {
                    setActivityState( l_id, Workflow60.State.STARTED );
                    setActivityStartDate( l_id, l_task.getStartDate() );
                }
                else if( l_originalState == Workflow60.State.FINISHED )
                {
                    setActivityState( l_id, Workflow60.State.FINISHED );
                    setActivityStartDate( l_id, l_task.getStartDate() );
                    setActivityEndDate( l_id, l_task.getEndDate() );
                }
                else if( l_originalState == Workflow60.State.ABORTED )
                {
                    // An aborted task stays ABORTED only when the whole flow was aborted; a task
                    // aborted inside a flow that ended FINISHED is recorded as FINISHED instead.
                    if( l_flow.getState() == Workflow60.State.ABORTED )
                        setActivityState( l_id, Workflow60.State.ABORTED );
                    else
                        setActivityState( l_id, Workflow60.State.FINISHED );
                    
                    setActivityStartDate( l_id, l_task.getStartDate() );
                    setActivityEndDate( l_id, l_task.getEndDate() );
                }
            }
            else if( l_plac == RuntimeDataLookup.TaskPlacement.AFTER_APPROVAL_COMMON )
            {
                // The common post-approval activity is finished only when every approval task
                // finished; both of its dates come from the end date of the last entry in l_tasks.
                if( l_flow.areAllApprovalTasksFinished() )
                {
                    setActivityState( l_id, Workflow60.State.FINISHED );
                    setActivityStartDate( l_id, l_tasks.get( l_tasks.size() - 1 ).getEndDate() );
                    setActivityEndDate( l_id, l_tasks.get( l_tasks.size() - 1 ).getEndDate() );
                }
            }
            else if( l_plac == RuntimeDataLookup.TaskPlacement.AFTER_APPROVAL_NEGATIVE )
            {
                // The negative branch counts as passed when the owner task is ABORTED or STARTED;
                // its start and end dates are both the owner task's start date.
                if( l_flow.getOwnerTask().getState() == Workflow60.State.ABORTED ||
                    l_flow.getOwnerTask().getState() == Workflow60.State.STARTED )
                {
                    setActivityState( l_id, Workflow60.State.FINISHED );
                    setActivityStartDate( l_id, l_flow.getOwnerTask().getStartDate() );
                    setActivityEndDate( l_id, l_flow.getOwnerTask().getStartDate() );
                }
            }
            else if( l_plac == RuntimeDataLookup.TaskPlacement.AFTER_APPROVAL_POSITIVE )
            {
                // The positive branch counts as passed only when the flow itself FINISHED, and it
                // is dated at the flow's end date.
                if( l_flow.getState() == Workflow60.State.FINISHED )
                {
                    setActivityState( l_id, Workflow60.State.FINISHED );
                    setActivityStartDate( l_id, l_flow.getEndDate() );
                    setActivityEndDate( l_id, l_flow.getEndDate() );
                }
            }
            else if( l_plac == RuntimeDataLookup.TaskPlacement.RESTART_OR_ABORT )
            {
                // The restart-or-abort activity mirrors the owner task: ABORTED or STARTED, with
                // the owner task's start date and no end date written. Any other owner state
                // leaves the activity untouched.
                if( l_flow.getOwnerTask().getState() == Workflow60.State.ABORTED )
                {
                    setActivityState( l_id, Workflow60.State.ABORTED );
                    setActivityStartDate( l_id, l_flow.getOwnerTask().getStartDate() );
                }
                else if( l_flow.getOwnerTask().getState() == Workflow60.State.STARTED )
                {
                    setActivityState( l_id, Workflow60.State.STARTED );
                    setActivityStartDate( l_id, l_flow.getOwnerTask().getStartDate() );
                }
            }
            else if( l_plac == RuntimeDataLookup.TaskPlacement.NEVER_REACHABLE )
            {
                // nothing to do.
            }
            else
            {
                // Any placement not handled above stops the migration, and the message names the
                // activity id and node.
                throw new WorkflowException( "Unknown placement of the task " + l_id +
                                             " node " + l_lookup.getNodeNameForActivity( l_id ) );
            }
        }
        
        // Becomes true when any approval task is late; it is used after this pass to mark the
        // workflow itself late.
        boolean l_flowLate = false;
          
        for( long l_id : l_ids )
        {
            // Second pass: only approval actions and restart/abort activities get participants,
            // and all other activity types are skipped.
            if( l_lookup.getActivityType( l_id ) == RuntimeDataLookup.TaskType.APPROVAL_ACTION )
            {
                // Create task participants in the XWF_PROCESS_ACE database table -- one participant per task
                // but the tasks which are excluded in the definition need not associate any participants  
                int l_approvalId = l_lookup.getTaskParticipantIndex( l_id );
                
                if( l_approvalId < 0 )
                    throw new WorkflowException( "Invalid approval index" );
                
                // The index was checked to be non-negative just above; a value past the end of
                // l_tasks would throw IndexOutOfBoundsException.
                Task60 l_task = l_tasks.get( l_approvalId );
                
                // Generate the isTaskLate
                if( l_task.isLate() )
                {
                    // Sets the node's packed isTaskLate variable and the IS_LATE flag on the
                    // task's XWF_DATA_LOOKUP row.
                    setTaskActivityLate( l_id, l_lookup.getNodeNameForActivity( l_id ), l_packedVars );
                    l_flowLate = true;
                }
                
                // Assign the task to the executor if not unstarted (with execution user equal to the task participant)
                if( l_task.getState() != Workflow60.State.UNSTARTED )
                    setTaskParticipant( l_id, l_task.getExecutorPrincipalId(), l_task.getExecutorPrincipalType(), l_packedVars );
                
                // Insert WFOP.START_MSEC
                if( l_task.getState() == Workflow60.State.STARTED )
                    setOperandForActivity( l_id, "WFOP.START_MSEC", String.valueOf( l_task.getStartDate().getTime() ) );
                
                // Insert dueDate packed variables
                if( l_task.getLength() >= 0 )
                {
                    // The due date is the flow start plus the task length in days, measured from
                    // the flow's start, not the task's. Example: length 3 adds 3 × 86400 = 259200
                    // s, × 1000 = 259200000 ms. l_toAdd is a long before it is multiplied, so
                    // lengths of 25 days or more do not overflow, as int arithmetic would above
                    // 2147483647 ms.
                    long l_time = l_flow.getStartDate().getTime();
                    
                    long l_toAdd = l_task.getLength();
                    l_toAdd *= 24*3600; // seconds
                    l_toAdd *= 1000; // milliseconds
                    l_time += l_toAdd;
                    
                    // Every task with a non-negative length gets the text form of the timestamp in
                    // its node's dueDate variable, whatever the task's state.
                    setTaskSpecificPackedVariable( l_packedVars, l_lookup.getNodeNameForActivity( l_id ), "dueDate", ValueFactory.createTimestampValue( new Timestamp( l_time ) ).toString() );
                    
                    // Only a running task that is not yet late gets a live timer, and the timer id
                    // is stored in the activity's WFOP.EXPCT_TMR operand. Late or finished tasks
                    // get the dueDate variable but no timer.
                    if( !l_task.isLate() && l_task.getState() == Workflow60.State.STARTED && l_task.getLength() >= 0 )
                    {
                        int l_timerId = createTimer( l_lookup.getWorkflowId(), l_lookup.getTaskIdFromRealId( l_id ), new Timestamp( l_time ), "dueDateTimer" );
                        setOperandForActivity( l_id, "WFOP.EXPCT_TMR", String.valueOf( l_timerId ) );
                    }
                }
                else
                {
                    // A negative task length stops the migration instead of producing a due date.
                    throw new WorkflowException( "This code should be never reached, due date should always exist" );
                }
            }
            else if( l_lookup.getActivityType( l_id ) == RuntimeDataLookup.TaskType.RESTART_ABORT )
            {
                // Assign the owner of the task
                setTaskParticipant( l_id, l_flow.getOwnerPrincipalId(), Workflow60.PrincipalType.USER_TYPE, l_packedVars );
            }
        }
        
        // The workflow is marked late only while it is still STARTED; a finished or aborted flow
        // with late tasks keeps only the task-level flags.
        if( l_flowLate && l_flow.getState() == Workflow60.State.STARTED )
            setWorkflowActivityLate( l_workflowRealId, l_lookup.getWorkflowId(), l_packedVars );
        
        // Set the status of the workflow
        if( l_flow.getState() == Workflow60.State.STARTED )
            setWorkflowStatus( l_workflowRealId, MainCopiedSource.FlowStatus.DF_RUNNING );
        else if( l_flow.getState() == Workflow60.State.FINISHED )
            setWorkflowStatus( l_workflowRealId, MainCopiedSource.FlowStatus.DF_COMPLETED );
        else if( l_flow.getState() == Workflow60.State.ABORTED )
            setWorkflowStatus( l_workflowRealId, MainCopiedSource.FlowStatus.DF_ABORTED );
        else
            throw new WorkflowException( "Unknown or not allowed workflow state " + l_flow.getState() ); 
        
        // Set the abort reason for automatically aborted workflow packed variable
        if( l_flow.getState() == Workflow60.State.ABORTED && !l_flow.isAnyApprovalTaskAborted() &&
            l_flow.getOwnerTask().getState() == Workflow60.State.ABORTED )
        {
            // Chosen only when all three hold: the flow is aborted, no approval task is aborted,
            // and the owner task is aborted. The abortReason key must already exist in the packed
            // map.
            setPackedVariable( l_packedVars, "abortReason", "XM_LABEL_WF_ABORTED_REJECTED_60" );
        }
            
        // Set the tempalteIdSrch 
        setSearchableStringVariable( l_workflowRealId, "templateIdSrch", GlobalUpgradeData.getInstance( m_dbcon ).getSeededTemplate().getID() );
        
        // Set some properties at the step level
        setStepSpecificPackedVariable( l_packedVars, l_lookup.getApprovalStepId(), "instructions", l_flow.getInstructions() );
        // stepExecutionUser is set to the owner on every matching step key. stepResult on the
        // approval step becomes T only when all approval tasks finished.
        setStepSpecificPackedVariablesForAllSteps( l_packedVars, "stepExecutionUser", l_flow.getOwnerPrincipalId() );
        if( l_flow.areAllApprovalTasksFinished() )
            setStepSpecificPackedVariable( l_packedVars, l_lookup.getApprovalStepId(), "stepResult", "T" );
        
        // Set default settings to all tasks variables
        setTaskSpecificPackedVariableForAllTasks( l_packedVars, "taskStatus", MainCopiedSource.TaskStatus.TASK_ABORTED.toString() );
        // These defaults must run before the next pass, which overwrites taskStatus for started or
        // finished approval tasks and for running restart tasks, so every other task keeps
        // TASK_ABORTED. REVAR stays F for all tasks.
        setTaskSpecificPackedVariableForAllTasks( l_packedVars, "REVAR", "F" );
        
        //Set more detailed settings to the tasks
        for( long l_id : l_ids )
        {
            // Third pass: builds per-node packed variables. taskStatus becomes running or
            // completed only for STARTED or FINISHED tasks; other states keep the default set
            // above.
            if( l_lookup.getActivityType( l_id ) == RuntimeDataLookup.TaskType.APPROVAL_ACTION )
            {
                // There is no index check here because the second pass already threw for any
                // approval action with a negative index.
                Task60 l_task = l_tasks.get( l_lookup.getTaskParticipantIndex( l_id ) );
                String l_statusSetTo = null;
                
                // Determine the task status packed variable
                if( l_task.getState() == Workflow60.State.STARTED )
                    l_statusSetTo = MainCopiedSource.TaskStatus.TASK_RUNNING.toString();
                else if( l_task.getState() == Workflow60.State.FINISHED )
                    l_statusSetTo = MainCopiedSource.TaskStatus.TASK_COMPLETED.toString();
                
                if( l_statusSetTo != null )  
                    setTaskSpecificPackedVariable( l_packedVars, l_lookup.getNodeNameForActivity( l_id ), "taskStatus", l_statusSetTo );
                
                // Determine the appTaskStatus packed variable
                String l_setAppStatusTo = "apptask_not_approved";
                
                // Determine the approval status packed variable
                if( l_flow.areAllApprovalTasksFinished() && !l_flow.isSerial() &&
                    l_task.getState() == Workflow60.State.FINISHED && l_task.getStatus() == null )
                {
                    // The task was skipped since another one already holds the 'finished' status
                    l_setAppStatusTo = "apptask_skipped";
                }
                else if( l_task.getState() == Workflow60.State.ABORTED )
                {
                    // For a task in the ABORTED state, the flow decides: apptask_not_approved if
                    // the flow aborted too, apptask_skipped otherwise.
                    if( l_flow.getState() == Workflow60.State.ABORTED )
                        l_setAppStatusTo = "apptask_not_approved";
                    else
                        l_setAppStatusTo = "apptask_skipped";
                }
                else if( l_task.getState() == Workflow60.State.UNSTARTED || l_task.getState() == Workflow60.State.STARTED )
                {
                    l_setAppStatusTo = "apptask_not_approved";
                }
                else if( l_task.getStatus() == Workflow60.Status.RESTART )
                {
                    l_setAppStatusTo = "apptask_not_approved";
                }
                else if( l_task.getStatus() == Workflow60.Status.ABORTED )
                {
                    // A task whose own status is ABORTED counts as skipped, unlike a task in the
                    // ABORTED state, whose result depends on the flow.
                    l_setAppStatusTo = "apptask_skipped";
                }
                else if( l_task.getStatus() == Workflow60.Status.ABSTAINED )
                {
                    l_setAppStatusTo = "apptask_abstained";
                }
                else if( l_task.getStatus() == Workflow60.Status.APPROVED )
                {
                    l_setAppStatusTo = "apptask_approved";
                }
                else if( l_task.getStatus() == Workflow60.Status.REJECTED )
                {
                    l_setAppStatusTo = "apptask_not_approved";
                }
                else if( l_task.getStatus() == Workflow60.Status.REVIEWED )
                {
                    // REVIEWED counts as approved, and UNREVIEWED further down counts as not
                    // approved.
                    l_setAppStatusTo = "apptask_approved";
                }
                else if( l_task.getStatus() == Workflow60.Status.SKIP )
                {
                    l_setAppStatusTo = "apptask_skipped";
                }
                else if( l_task.getStatus() == Workflow60.Status.UNAPPROVED )
                {
                    l_setAppStatusTo = "apptask_not_approved";
                }
                else if( l_task.getStatus() == Workflow60.Status.UNREVIEWED )
                {
                    l_setAppStatusTo = "apptask_not_approved";
                }
                // The order of the checks above matters: the parallel-skip test and the task state
                // come before the task status. So a FINISHED task with null status becomes
                // apptask_skipped when all approval tasks finished in a non-serial flow, but keeps
                // the apptask_not_approved default in a serial flow, since no status branch
                // matches null.
                setTaskSpecificPackedVariable( l_packedVars, l_lookup.getNodeNameForActivity( l_id ), "approvalStatus", l_setAppStatusTo );
                
                // Determine the REVAR packet variable
                // by default already set to false
                
                // Determine the comments packed variable
                String l_comment;
                // A comment element is written only for FINISHED tasks with non-empty comment
                // text; every other task gets an empty comments element.
                if( l_task.getState() == Workflow60.State.FINISHED && l_task.getComment() != null && l_task.getComment().length() > 0 )
                {
                    // A new formatter is made for each comment. Locale.US keeps the day and month
                    // names in English, and the end date is formatted in the JVM's default time
                    // zone.
                    DateFormat l_dft = new SimpleDateFormat( XML_DATE_FORMAT, Locale.US );
                    String l_dateStr = l_dft.format( l_task.getEndDate() );
                    
                    
                    // The user id and the comment text go through escapeXml, the date follows the
                    // fixed pattern, and userName is a constant. The user attribute is empty
                    // unless the executor is a user principal.
                    l_comment = "<comments>\n" +
                                "<comment user='" + WorkflowUtils.escapeXml( getCommentedBy( l_task ) ) +
                                            "' date='" + l_dateStr + "' userName='not_supported_now'>" + WorkflowUtils.escapeXml( l_task.getComment() )+ "</comment></comments>";
                }
                else
                {
                    l_comment = "<comments/>";
                }
                setTaskSpecificPackedVariable( l_packedVars, l_lookup.getNodeNameForActivity( l_id ), "comments", l_comment );
            }
            else if( l_lookup.getActivityType( l_id ) == RuntimeDataLookup.TaskType.RESTART_ABORT )
            {
                // A restart/abort activity's taskStatus changes only while the owner task runs;
                // otherwise the TASK_ABORTED default stays.
                if( l_flow.getOwnerTask().getState() == Workflow60.State.STARTED )
                    setTaskSpecificPackedVariable( l_packedVars, l_lookup.getNodeNameForActivity( l_id ), "taskStatus", MainCopiedSource.TaskStatus.TASK_RUNNING.toString() );
            }
            
            // Both participant-bearing activity types also get a taskActor variable, built from
            // the same principal that the second pass assigned.
            if( l_lookup.getActivityType( l_id ) == RuntimeDataLookup.TaskType.RESTART_ABORT ||
                l_lookup.getActivityType( l_id ) == RuntimeDataLookup.TaskType.APPROVAL_ACTION )
            {
                String l_participant;
                Workflow60.PrincipalType l_princType;
                
                if( l_lookup.getActivityType( l_id ) == RuntimeDataLookup.TaskType.RESTART_ABORT )
                {
                    l_flow.getOwnerTask();
                    // Restart/abort activities always act as the workflow owner, typed as a user.
                    l_participant = l_flow.getOwnerPrincipalId();
                    l_princType = Workflow60.PrincipalType.USER_TYPE;
                }
                else
                {
                    Task60 l_task = l_tasks.get( l_lookup.getTaskParticipantIndex( l_id ) );
                    l_participant = l_task.getExecutorPrincipalId();
                    l_princType = l_task.getExecutorPrincipalType();
                }
                
                String l_type;
                // The principal type maps to actor type text: user to USER, group to GROUP, title
                // to ABILITY. Any other type stops the migration.
                if( l_princType == Workflow60.PrincipalType.USER_TYPE )
                    l_type = "USER";
                else if( l_princType == Workflow60.PrincipalType.GROUP_TYPE )
                    l_type = "GROUP";
                else if( l_princType == Workflow60.PrincipalType.TITLE_TYPE )
                    l_type = "ABILITY";
                else
                    throw new WorkflowException( "Unknown actor type" );
                
                ActorValue l_actorVarValue = ValueFactory.createActorValue( l_participant, l_type );
                // The actor value's text form is stored in the node's taskActor variable.
                setTaskSpecificPackedVariable( l_packedVars, l_lookup.getNodeNameForActivity( l_id ), "taskActor", l_actorVarValue.toString() );
            }
        }
        
        // Iterate over all tasks / activities and complete setting everything
        for( long l_id : l_ids )
        {
            // Set XWF_OPERAND specific to tasks.
            
            // Set some WFOP operands to node container
            setOperandForActivity( l_id, "WFOP.TIMER_EXEC_USERspecialTaskNodeTimer_", 
                                   l_flow.getOwnerPrincipalId() );
            // Fourth pass: every activity, whatever its type, gets the owner as timer execution
            // user and a task counter of 1. These are plain UPDATEs, so an activity without these
            // operand rows is left unchanged and no error is raised.
            setOperandForActivity( l_id, "WFOP.TASK_COUNTER", "1" );
            
            // COMPLETED_BY is set to an empty string for approval actions and restart/abort
            // activities, and left alone for all other types.
            if( l_lookup.getActivityType( l_id ) == RuntimeDataLookup.TaskType.APPROVAL_ACTION )
                setOperandForActivity( l_id, "WFOP.COMPLETED_BY", "" );
            else if( l_lookup.getActivityType( l_id ) == RuntimeDataLookup.TaskType.RESTART_ABORT )
                setOperandForActivity( l_id, "WFOP.COMPLETED_BY", "" );
            
            // Set toke for running task in the case the task occurs just once.
            // Other cases are handled further in this code.
            Task60 l_task = null;
            
            // The matching task is the participant's task for approval actions and the owner task
            // for restart/abort activities; other types have none and get no run status.
            if( l_lookup.getActivityType( l_id ) == RuntimeDataLookup.TaskType.APPROVAL_ACTION )
                l_task = l_tasks.get( l_lookup.getTaskParticipantIndex( l_id ) );
            else if( l_lookup.getActivityType( l_id ) == RuntimeDataLookup.TaskType.RESTART_ABORT )
                l_task = l_flow.getOwnerTask();
            
            // A STARTED task marks its activity as current in STATUS.RUNSTATUS.
            if( l_task != null && l_task.getState() == Workflow60.State.STARTED )
                setStatusAsCurrent( l_id, "STATUS.RUNSTATUS" );

            ProcessDefinition l_definition = l_lookup.getDefinition();
            
            // Applies only to a running, non-serial flow whose approvals are not all finished. For
            // each finished approval task, the transition into the join node is marked current.
            // This inner loop repeats for every outer activity id, and the existence check in
            // setStatusAsCurrent keeps the repeats from inserting duplicate rows.
            if( l_flow.getState() == Workflow60.State.STARTED &&
                !l_flow.areAllApprovalTasksFinished() && !l_flow.isSerial() )
            {
                // set XWF_PROCESS_CURRENTSTATUS for the finished tasks
                for( int i = 0; i < l_tasks.size(); i++ )
                {
                    if ( l_tasks.get( i ).getState() == Workflow60.State.FINISHED )
                    {
                        // Maps position i in l_tasks back to the approval activity's real id and
                        // then to its node name in the definition.
                        long l_actId = l_lookup.getApprovalActivityRealId( i );
                        String l_nodeName = l_lookup.getNodeNameForActivity( l_actId );

                        // find the transition leading to the join node
                        Node l_node = l_definition.getNode( l_nodeName ); 
                        Transition[] l_transes = l_node.getLeavingTransitions();
                        
                        Transition l_transToJoin = null;
                        
                        // If several leaving transitions lead to a JoinNode, the last one in the
                        // array is used.
                        for( Transition l_trans : l_transes )
                        {
                            if( l_trans.getTo() instanceof JoinNode )
                                l_transToJoin = l_trans;
                        }
                        
                        // A finished parallel task whose node has no transition into a join node
                        // stops the migration.
                        if( l_transToJoin == null )
                            throw new WorkflowException( "Node " + l_node.getName() + " has no transition to join node" );
                        
                        // The status label is TRSTAT. followed by the transition name; it must
                        // exist in XWF_STATUS for that activity, or setStatusAsCurrent throws.
                        setStatusAsCurrent( l_actId, "TRSTAT." + l_transToJoin.getName() );
                    }
                }
            }
        }
        
        // The single write-back of all packed-variable edits made above. It has to stay last,
        // since changes made after it would not be stored. If an exception is thrown earlier, the
        // SQL updates already run remain but the packed map is not written.
        setPackedVariables( l_workflowRealId, l_packedVars );
    }
    
    private String getCommentedBy( Task60 p_task )
    {
        // Returns the executor id only for a user executor and an empty string for any other
        // principal type; the result fills the comment's user attribute.
        if( p_task.getExecutorPrincipalType() == Workflow60.PrincipalType.USER_TYPE )
            return p_task.getExecutorPrincipalId();
        
        return "";
    }
    
    // Sets the run status and activity state
    private void setActivityState( long p_realId, Workflow60.State p_state ) 
        throws WorkflowException, NoValueException, InstallModelException
    {
        // Writes the state's int value to XWF_PROCESS, then the running flag to XWF_DATA_LOOKUP: 1
        // only for STARTED, 0 for every other state. The lookup row is found by the task id
        // derived from the real id.
        try
        {
            {
                PreparedStatement l_stmt = null;
                
                try
                {
                    l_stmt = m_dbcon.prepareStatement( "UPDATE XWF_PROCESS SET STATE=? WHERE REALID=?" );
    
                    l_stmt.setInt( 1, p_state.getIntValue() );
                    l_stmt.setLong( 2, p_realId );
                    l_stmt.executeUpdate();
                }
                finally
                {
                    if( l_stmt != null )
                    {
                        l_stmt.close();
                        l_stmt = null;
                    }
                }
            }
            
            {
                PreparedStatement l_stmt = null;
                
                try
                {
                    l_stmt = m_dbcon.prepareStatement( "UPDATE XWF_DATA_LOOKUP SET RUNNING=? WHERE FLOW_ID=?" );

                    l_stmt.setInt( 1, p_state == Workflow60.State.STARTED ? 1 : 0 );
                    l_stmt.setString( 2, m_instance.getRuntimeLookup().getTaskIdFromRealId( p_realId ) );
                    l_stmt.executeUpdate();
                }
                finally
                {
                    if( l_stmt != null )
                        l_stmt.close();
                }
            }
        }
        catch( SQLException l_ex )
        {
            // An SQL error from either update is rethrown as WorkflowException wrapping the
            // SQLException; an update that already ran is not undone.
            throw new WorkflowException( l_ex );
        }
    }
    
    // Sets the start date
    private void setActivityStartDate( long p_realId, java.sql.Timestamp p_timestamp )
        throws WorkflowException, NoValueException, InstallModelException
    {
        // Stores the start date in two forms: XWF_PROCESS gets the text from
        // convertTimeStamp2ReactorDate, and XWF_DATA_LOOKUP gets epoch milliseconds. p_timestamp
        // must not be null, because getTime is called on it.
        try
        {
            {
                PreparedStatement l_stmt = null;
                
                try
                {
                    l_stmt = m_dbcon.prepareStatement( "UPDATE XWF_PROCESS SET STARTDATE=? WHERE REALID=?" );
                    
                    l_stmt.setString( 1, Workflow60.convertTimeStamp2ReactorDate( p_timestamp ) );
                    l_stmt.setLong( 2, p_realId );
                    l_stmt.executeUpdate();
                }
                finally
                {
                    if( l_stmt != null )
                    {
                        l_stmt.close();
                        l_stmt = null;
                    }
                }
            }
            
            {
                PreparedStatement l_stmt = null;
                
                try
                {
                    l_stmt = m_dbcon.prepareStatement( "UPDATE XWF_DATA_LOOKUP SET START_DATE=? WHERE FLOW_ID=?" );
                    
                    l_stmt.setLong( 1, p_timestamp.getTime() );
                    l_stmt.setString( 2, m_instance.getRuntimeLookup().getTaskIdFromRealId( p_realId ) );
                    l_stmt.executeUpdate();
                }
                finally
                {
                    if( l_stmt != null )
                        l_stmt.close();
                }
            }
        }
        catch( SQLException l_ex )
        {
            throw new WorkflowException( l_ex );
        }
    }
    
    // Sets the end date
    private void setActivityEndDate( long p_realId, java.sql.Timestamp p_timestamp )
        throws WorkflowException, NoValueException, InstallModelException
    {
        try
        {
            PreparedStatement l_stmt = null;
            
            try
            {
                // Unlike the start date, the end date is written only to XWF_PROCESS; this method
                // makes no XWF_DATA_LOOKUP update.
                l_stmt = m_dbcon.prepareStatement( "UPDATE XWF_PROCESS SET ENDDATE=? WHERE REALID=?" );
                
                l_stmt.setString( 1, Workflow60.convertTimeStamp2ReactorDate( p_timestamp ) );
                l_stmt.setLong( 2, p_realId );
                l_stmt.executeUpdate();
            }
            finally
            {
                if( l_stmt != null )
                    l_stmt.close();
            }
        }
        catch( SQLException l_ex )
        {
            throw new WorkflowException( l_ex );
        }
    }
    
    // Sets isTaskLate packed variable to true and IS_LATE to 1
    private void setTaskActivityLate( long p_realId, String p_nodeName, PackedStringMapImpl p_packedVars )
        throws WorkflowException, NoValueException, InstallModelException
    {
        // Stores the text form of a true boolean value in the node's isTaskLate key, which must
        // already exist in the map. It then sets IS_LATE to 1 on the task's XWF_DATA_LOOKUP row.
        String l_trueValue = new BooleanValueImpl( true ).toString();
        setTaskSpecificPackedVariable( p_packedVars, p_nodeName, "isTaskLate", l_trueValue );

        try
        {
            PreparedStatement l_stmt = null;
            
            try
            {
                l_stmt = m_dbcon.prepareStatement( "UPDATE XWF_DATA_LOOKUP SET IS_LATE=? WHERE FLOW_ID=?" );
                
                l_stmt.setInt( 1, 1 );
                l_stmt.setString( 2, m_instance.getRuntimeLookup().getTaskIdFromRealId( p_realId ) );
                l_stmt.executeUpdate();
            }
            finally
            {
                if( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch( SQLException l_ex )
        {
            throw new WorkflowException( l_ex );
        }
    }
    
    // Sets isFlowLate packed variable to true and IS_LATE to 1
    private void setWorkflowActivityLate( long p_realId, String p_workflowId, PackedStringMapImpl p_packedVars )
        throws WorkflowException, NoValueException, InstallModelException
    {
        // Writes isFlowLate with addElement directly, bypassing the existence check in
        // setPackedVariable. The XWF_DATA_LOOKUP row is found by workflow id rather than task id.
        String l_trueValue = new BooleanValueImpl( true ).toString();
        p_packedVars.addElement( "isFlowLate", l_trueValue );
        
        try
        {
            PreparedStatement l_stmt = null;
            
            try
            {
                l_stmt = m_dbcon.prepareStatement( "UPDATE XWF_DATA_LOOKUP SET IS_LATE=? WHERE FLOW_ID=?" );
                
                l_stmt.setInt( 1, 1 );
                l_stmt.setString( 2, p_workflowId );
                l_stmt.executeUpdate();
            }
            finally
            {
                if( l_stmt != null )
                    l_stmt.close();
            }
        }
        catch( SQLException l_ex )
        {
            throw new WorkflowException( l_ex );
        }
    }

    // Sets participant of the node in the case of RESTART_ABORT and APPROVAL_ACTION task
    private void setTaskParticipant( long p_realId, String p_principalId, Workflow60.PrincipalType p_principalType,
                                     PackedStringMapImpl p_packedVars ) 
        throws WorkflowException, NoValueException, InstallModelException
    {
        // The ACE real id is taken from the PROCESS_ACE_REALID counter in GlobalUpgradeData before
        // the insert.
        GlobalUpgradeData l_globals = GlobalUpgradeData.getInstance( m_dbcon );
        
        long l_aceRealId = l_globals.getNextValue( GlobalUpgradeData.Counter.PROCESS_ACE_REALID );
        
        try
        {
            PreparedStatement l_stmt = null;
            
            try
            {
                // Calls switchOffIdentity for XWF_PROCESS_ACE before the insert, which supplies
                // REALID explicitly, and switchOnIdentity right after it.
                l_globals.switchOffIdentity( "XWF_PROCESS_ACE" );
                l_stmt = m_dbcon.prepareStatement( "INSERT INTO XWF_PROCESS_ACE(REALID, ASSIGNEE, ACE_TYPE, NAME, ACE_ROLE) VALUES (?, ?, ?, ?, ?)" );
    
                l_stmt.setLong( 1, l_aceRealId );
                // ASSIGNEE holds the activity real id, NAME the principal id, and ACE_TYPE the
                // principal type's int value, with the fixed role TASK_ACTOR_ROLE.
                l_stmt.setLong( 2, p_realId );
                l_stmt.setInt( 3, p_principalType.getIntValue() );
                l_stmt.setString( 4, p_principalId );
                l_stmt.setString( 5, "TASK_ACTOR_ROLE" );
                l_stmt.executeUpdate();
                l_globals.switchOnIdentity();
            }
            finally
            {
                if( l_stmt != null )
                    l_stmt.close();
            }
        }
        catch( SQLException l_ex )
        {   
            throw new WorkflowException( l_ex );
        }
    }
    
    /**
     * Sets the document search variable and the owner packed variable as a USER actor. It also
     * writes the owner and file id to the workflow's XWF_DATA_LOOKUP row, keyed by workflow id.
     */
    private void setWorkflowDocumentAndOwner( long p_workflowRealId, String p_workflowId, 
                                              PackedStringMapImpl p_vars,
                                              String p_ownerPrincipalId, String p_documentId )
        throws WorkflowException, NoValueException, InstallModelException
    {
        // Set the file search variable.
        setSearchableStringVariable( p_workflowRealId, "document", p_documentId );
        
        // Set the owner packed variable
        ActorValue l_val = ValueFactory.createActorValue( p_ownerPrincipalId, "USER" );
        setPackedVariable( p_vars, "owner", l_val.toString() );
        
        // Set XWF_DATA_LOOKUP labels
        try
        {
            PreparedStatement l_stmt = null;
            
            try
            {
                l_stmt = m_dbcon.prepareStatement( "UPDATE XWF_DATA_LOOKUP SET PROCESS_OWNER=?, FILE_ID=? WHERE FLOW_ID=?" );
    
                l_stmt.setString( 1, p_ownerPrincipalId );
                l_stmt.setString( 2, p_documentId );
                l_stmt.setString( 3, p_workflowId );
                l_stmt.executeUpdate();
            }
            finally
            {
                if( l_stmt != null )
                    l_stmt.close();
            }
        }
        catch( SQLException l_ex )
        {   
            throw new WorkflowException( l_ex );
        }
    }
    
    /**
     * The status is stored only as the searchable flowStatus variable, using its toString text, on
     * the workflow and on every activity under it.
     */
    private void setWorkflowStatus( long p_workflowRealId, MainCopiedSource.FlowStatus p_status )
        throws WorkflowException, NoValueException, InstallModelException
    {
        setSearchableStringVariable( p_workflowRealId, "flowStatus", p_status.toString() );
    }
    
    // Returns packed variables of the workflow 
    private PackedStringMapImpl getPackedVariables( long p_workflowRealId )
        throws WorkflowException, NoValueException, InstallModelException
    {
        // Reads the operand row labelled UNSEARCH_VARS for the workflow. If no row exists the
        // migration stops, since every packed-variable change needs this map.
        try
        {
            PreparedStatement l_stmt = null;
            ResultSet l_rset = null;
            
            try
            {
                l_stmt = m_dbcon.prepareStatement( "SELECT LARGEVALUE3 FROM XWF_OPERAND WHERE LABEL=? AND PROCESS=? " );
                l_stmt.setString( 1, UNSEARCH_VARS );
                l_stmt.setLong( 2, p_workflowRealId );
                l_rset = l_stmt.executeQuery();
                
                if( !l_rset.next() )
                    throw new WorkflowException("Packed variables for the process(" + p_workflowRealId + ") was not found in XWF_OPERAND table.");
                
                // The stored column text is decoded with decodeLongValue before fromString parses
                // it into the map.
                String l_longVar = MainCopiedSource.decodeLongValue( l_rset.getString( 1 ) );
                
                PackedStringMapImpl l_stringMap = new PackedStringMapImpl();
                l_stringMap.fromString( l_longVar );
                
                return l_stringMap;
            }
            finally
            {
                if( l_rset != null )
                    l_rset.close();
                
                if( l_stmt != null )
                    l_stmt.close();
            }
        }
        catch( SQLException l_ex )
        {
            throw new WorkflowException( l_ex );
        }
    }

    private void setPackedVariables( long p_workflowRealId, PackedStringMapImpl p_vars )
        throws WorkflowException, NoValueException, InstallModelException
    {
        // Serialises the map with toString and stores it Base64-encoded from UTF-8 bytes, in the
        // same row and column that getPackedVariables reads.
        String l_base64Value = encodeString2Base64( p_vars.toString() );
        
        try
        {
            PreparedStatement l_stmt = null;
            
            try
            {
                l_stmt = m_dbcon.prepareStatement( "UPDATE XWF_OPERAND SET LARGEVALUE3=? WHERE LABEL=? AND PROCESS=? " );
                l_stmt.setString( 1, l_base64Value );
                l_stmt.setString( 2, UNSEARCH_VARS );
                l_stmt.setLong( 3, p_workflowRealId );
                l_stmt.executeUpdate();
            }
            finally
            {
                if( l_stmt != null )
                    l_stmt.close();
            }
        }
        catch( SQLException l_ex )
        {
            throw new WorkflowException( l_ex );
        }
    }
    
    private void setTaskSpecificPackedVariableForAllTasks( PackedStringMapImpl p_variables, String p_variableName, String p_variableValue )
        throws WorkflowException
    {
        // Sets the value on every key that contains both docflowVar_ and the variable name, since
        // lastIndexOf >= 0 is only a containment test. Because the match is on substrings, a name
        // contained in a longer variable name also matches that longer key.
        String[] l_keys = p_variables.getKeys();
        
        for( String l_key : l_keys )
        {
            if( l_key.lastIndexOf( "docflowVar_" ) >= 0 && l_key.lastIndexOf( p_variableName ) >= 0 )
                setPackedVariable( p_variables, l_key, p_variableValue );
        }
    }
    
    private void setTaskSpecificPackedVariable( PackedStringMapImpl p_variables, String p_nodeName, String p_variableName, String p_variableValue )
        throws WorkflowException
    {
        // getRealVariableName builds the real key from the node name and variable name; if that
        // key is not in the map, setPackedVariable throws.
        setPackedVariable( p_variables, WorkflowLogicDefinition.getRealVariableName( p_nodeName, p_variableName ), p_variableValue );
    }
    
    private void setStepSpecificPackedVariable( PackedStringMapImpl p_variables, int p_stepId, String p_variableName, String p_variableValue )
        throws WorkflowException
    {
        // createStepSpecificVariableName builds the key from the step id and the name; the key
        // must already exist in the map.
        setPackedVariable( p_variables, WorkflowLogicDefinition.createStepSpecificVariableName( p_stepId, p_variableName ), p_variableValue );
    }
    
    private void setPackedVariable( PackedStringMapImpl p_variables, String p_variableName, String p_variableValue )
        throws WorkflowException
    {
        // Only existing keys can be set. A name absent from the map stops the migration instead of
        // being added, and copying the keys into a HashSet turns the test into a set lookup.
        String[] l_keyArray = p_variables.getKeys();
        Set<String> l_keys = new HashSet<String>();
        l_keys.addAll( Arrays.asList( l_keyArray ) );
        
        if( !l_keys.contains( p_variableName ) )
            throw new WorkflowException( "Trying to set the packed variable " + p_variableName + 
                                         " which is not present in the definition" );
        
        p_variables.addElement( p_variableName, p_variableValue );
    }

    private void setStepSpecificPackedVariablesForAllSteps( PackedStringMapImpl p_variables, String p_variableName, String p_variableValue )
        throws WorkflowException
    {
        String[] l_keys = p_variables.getKeys();
        
        for( String l_key : l_keys )
        {
            // Matches keys that contain docflowStepVar_ and contain the variable name at an index
            // above 0; a key where the name appears only at position 0 is not matched.
            if( l_key.lastIndexOf( "docflowStepVar_" ) >= 0 && l_key.lastIndexOf( p_variableName ) > 0 )
                setPackedVariable( p_variables, l_key, p_variableValue );
        }
    }
    
    // Set the search variable whose label should be in the form GLOBVAL.<variable name>
    private void setSearchableStringVariable( long p_workflowRealId, String p_variableName, String p_value )
        throws WorkflowException, NoValueException, InstallModelException
    {
        // Updates the GLOBVAL.<name> operand on the workflow itself, then the LOCVAL.<name>
        // operand on every XWF_PROCESS row whose ROOTPROCESS is the workflow.
        try
        {
            // Set global variable for the process
            {
                PreparedStatement l_stmt = null;
            
                try
                {
                    l_stmt = m_dbcon.prepareStatement( "UPDATE XWF_OPERAND SET INDEXVALUE=? WHERE LABEL=? AND PROCESS=? " );
                    l_stmt.setString( 1, p_value );
                    l_stmt.setString( 2, "GLOBVAL." + p_variableName );
                    l_stmt.setLong( 3, p_workflowRealId );
                    l_stmt.executeUpdate();
                }
                finally
                {
                    if( l_stmt != null )
                    {
                        l_stmt.close();
                        l_stmt = null;
                    }
                }
            }
            
            // Set task specific variables for the process
            {
                PreparedStatement l_stmt = null;
                ResultSet l_rset = null;
                List<Long> l_activities = new ArrayList<Long>();
                
                try
                {
                    // Collects all activity real ids and closes this query before the update runs.
                    l_stmt = m_dbcon.prepareStatement( "SELECT REALID FROM XWF_PROCESS WHERE ROOTPROCESS=?" );
                    l_stmt.setLong( 1, p_workflowRealId );
                    
                    l_rset = l_stmt.executeQuery();
                    
                    while( l_rset.next() )
                        l_activities.add( l_rset.getLong( "REALID" ) );
                }
                finally
                {
                    if( l_rset != null )
                        l_rset.close();
                    
                    if( l_stmt != null )
                    {
                        l_stmt.close();
                        l_stmt = null;
                    }
                }
                
                // With no child activities the second update is skipped, so the PROCESS list is
                // never built empty.
                if( l_activities.size() > 0 )
                {
                    try
                    {
                        // Builds the PROCESS filter from the collected long ids; for ids 11 and 12
                        // the clause becomes (PROCESS=11 OR PROCESS=12). Only the value and the
                        // label are bound parameters.
                        String l_sqlQuery = "UPDATE XWF_OPERAND SET INDEXVALUE=? WHERE LABEL=? AND (PROCESS=" +
                                                                                                    l_activities.get( 0 );
                                                    
                        for( int i = 1; i < l_activities.size(); i++ )
                            l_sqlQuery += " OR PROCESS=" + l_activities.get( i );
                        
                        l_sqlQuery += ")";
                        
                        l_stmt = m_dbcon.prepareStatement( l_sqlQuery );
                        l_stmt.setString( 1, p_value );
                        l_stmt.setString( 2, "LOCVAL." + p_variableName );
                        l_stmt.executeUpdate();
                    }
                    finally
                    {
                        if( l_stmt != null )
                        {
                            l_stmt.close();
                            l_stmt = null;
                        }
                    }
                }
            }
        }
        catch( SQLException l_ex )
        {
            throw new WorkflowException( l_ex );
        }
    }
    
    // Sets operand for node container of the activity
    private void setOperandForActivity( long p_realId, String p_operandName, String p_value )
        throws WorkflowException, NoValueException, InstallModelException
    {
        // Updates one operand, by label, on one activity; an update that matches zero rows is not
        // treated as an error.
        try
        {
            PreparedStatement l_stmt = null;
            
            try
            {
                l_stmt = m_dbcon.prepareStatement( "UPDATE XWF_OPERAND SET INDEXVALUE=? WHERE LABEL=? AND PROCESS=? " );
                l_stmt.setString( 1, p_value );
                l_stmt.setString( 2, p_operandName );
                l_stmt.setLong( 3, p_realId );
                l_stmt.executeUpdate();
            }
            finally
            {
                if( l_stmt != null )
                    l_stmt.close();
            }
        }
        catch( SQLException l_ex )
        {
            throw new WorkflowException( l_ex );
        }
    }
    
    
    /**
     * Set status as valid for the activity in XWF_PROCESS_CURRENTSTATUS.
     * First, identifier for the status code is looked up according to its name in XWF_STATUS.
     * Then the new entry in XWF_PROCESS_CURRENTSTATUS will be created unless it already exists.
     * 
     * @param p_realId realId of the activity in the activity graph.
     * @param p_statusName name of the status in XWF_STATUS, such as TRSTAT.* or STATUS.RUNSTATUS.
     */
    private void setStatusAsCurrent( long p_realId, String p_statusName ) throws WorkflowException, NoValueException, InstallModelException
    {
        try
        {
            // Find status code for the status label
            PreparedStatement l_stmt = null;
            ResultSet l_rset = null;
            
            // Only a placeholder: when no status row exists, the code throws before l_statusId is
            // ever read.
            int l_statusId = -1;
            
            try
            {
                l_stmt = m_dbcon.prepareStatement( "SELECT REALID FROM XWF_STATUS WHERE PROCESS=? AND LABEL=? " );
                l_stmt.setLong( 1, p_realId );
                l_stmt.setString( 2, p_statusName );
                l_rset = l_stmt.executeQuery();
                
                if( !l_rset.next() )
                    throw new WorkflowException("Status " + p_statusName + " was not found " +
                                                 "for the process(" + p_realId + ") in XWF_STATUS table.");
                
                l_statusId = l_rset.getInt( 1 );
            }
            finally
            {
                if( l_rset != null )
                    l_rset.close();
                
                if( l_stmt != null )
                {
                    l_stmt.close();
                    // Nulling after close matters here because the next two blocks reuse l_stmt.
                    // If a later prepareStatement throws, its finally sees null instead of closing
                    // this statement a second time.
                    l_stmt = null;
                }
            }

            // Check if the status is already active for the activity
            
            boolean l_statusIsSet = false;
            
            try
            {
                l_stmt = m_dbcon.prepareStatement( "SELECT 1 FROM XWF_PROCESS_CURRENTSTATUS WHERE PROCESS=? AND STATUS=? " );
                l_stmt.setLong( 1, p_realId );
                l_stmt.setInt( 2, l_statusId );
                l_rset = l_stmt.executeQuery();
                
                // Any row means the status is already current, so repeated calls for the same
                // activity and status insert at most one row.
                l_statusIsSet = l_rset.next();
            }
            finally
            {
                if( l_rset != null )
                    l_rset.close();
                
                if( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }

            // Set the status if it was not already set            
            if( !l_statusIsSet )
            {
                try
                {
                    l_stmt = m_dbcon.prepareStatement( "INSERT INTO XWF_PROCESS_CURRENTSTATUS(PROCESS, STATUS) VALUES(?, ?) " );
                    l_stmt.setLong( 1, p_realId );
                    l_stmt.setInt( 2, l_statusId );
                    l_stmt.executeUpdate();
                }
                finally
                {
                    if( l_stmt != null )
                    {
                        l_stmt.close();
                        l_stmt = null;
                    }
                }
            }
        }
        catch( SQLException l_ex )
        {
            throw new WorkflowException( l_ex );
        }
    }
    
    private int createTimer( String p_flowId, String p_taskId, Timestamp p_time, String p_timerName )
        throws WorkflowException, NoValueException, InstallModelException
    {
        GlobalUpgradeData l_globals = GlobalUpgradeData.getInstance( m_dbcon );
        // The timer id comes from the TIMER_ID counter, narrowed to int both for XWF_TIMERS and
        // for the caller, which stores it in WFOP.EXPCT_TMR.
        int l_timerId = (int) l_globals.getNextValue( GlobalUpgradeData.Counter.TIMER_ID );
        
        // File timer statement
        PreparedStatement l_stmt = null;
        
        try
        {
            // Execute statement.
            try
            {
                l_stmt = m_dbcon.prepareStatement( "INSERT INTO XWF_TIMERS ( FLOW_ID, TASK_ID, TRIGGER_TIME, TIMER_NAME, TIMER_ID ) " +
                                                   "VALUES ( ?, ?, ?, ?, ? )" );
                l_stmt.setString( 1, p_flowId );
                l_stmt.setString( 2, p_taskId );
                // The trigger time is stored as epoch milliseconds, the same form used for
                // START_DATE in XWF_DATA_LOOKUP.
                l_stmt.setLong( 3, p_time.getTime() );
                l_stmt.setString( 4, p_timerName );
                l_stmt.setInt( 5, l_timerId );
                l_stmt.executeUpdate();
            }
            finally
            {
                if( l_stmt != null )
                    l_stmt.close();
            }
        }
        catch( SQLException l_sqe )
        {
            throw new WorkflowException( l_sqe );
        }
        
        return l_timerId;
    }
    
    /**
     * A null value becomes an empty string. Otherwise the UTF-8 bytes are Base64-encoded, and the
     * ASCII result is read back as a UTF-8 string.
     */
    private static String encodeString2Base64( String p_value )
    {
        // Base64 encode value.
        if( p_value == null )
            return "";
        
        byte[] l_codedToBase64 = null;

        l_codedToBase64 = Base64.encodeBase64( p_value.getBytes( StandardCharsets.UTF_8 ) );
        
        return new String( l_codedToBase64, StandardCharsets.UTF_8 );
    }

    /**
     * Source of the runtime lookup and of the workflow and task data; set once by the constructor.
     */
    private ReactorMock m_instance = null;
    
    /**
     * Connection used by every statement in this class; the caller owns it.
     */
    private Connection m_dbcon;
}
