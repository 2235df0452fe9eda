package com.bridelin.workflow.docflowjet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.webui.docflow.SafePrincipal;
import com.bridelin.webui.docflow.WorkflowWebuiCommon;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.DocflowComments;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;
import com.bridelin.workflow.api.docflow.SearchResult;
import com.bridelin.workflow.api.docflow.TaskRuntimeData;
import com.bridelin.workflow.api.docflow.WorkflowInstance;
import com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.api.docflow.WorkflowManager;
import com.bridelin.workflow.api.docflow.WorkflowProxySettings;
import com.bridelin.workflow.api.docflow.WorkflowTaskInstance;
import com.bridelin.workflow.api.docflow.WorkflowTemplate;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.BooleanValue;
import com.bridelin.workflow.api.graph.data.IntegerValue;
import com.bridelin.workflow.api.graph.data.ReadOnlyStringValue;
import com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.api.graph.data.TimestampValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.exe.TaskInstance;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;
import com.bridelin.workflow.api.security.WorkflowSecurityManager;
import com.bridelin.workflow.graph.exe.CompoundProcessQuery;
import com.bridelin.workflow.graph.exe.ObjectsFound;
import com.bridelin.workflow.graph.exe.ProcessQuery;
import com.bridelin.workflow.graph.exe.ProcessQueryCriterion;
import com.bridelin.workflow.graph.exe.RuntimeFactory;
import com.bridelin.workflow.graph.exe.RuntimeSessionJet;
import com.bridelin.workflow.graph.exejetimpl.TaskInstanceImpl;
import com.bridelin.workflow.security.GlobalUserCacheManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/WorkflowTaskInstanceImpl.java#27 $
 *
 *
 * The implementation of the WorkflowTaskInstance interface. This class serves <br />
 * as a thin wrapper around the JET TaskInstance. Most of the task information
 * is stored in variables <br /> on the graph.
 *
 * @see WorkflowTaskInstance
 */
public class WorkflowTaskInstanceImpl implements WorkflowTaskInstance
{
    // Helper methods for efficiently using WorkflowInstance
    ////////////////////////////////////////////////////////////////////////

    /**
     * Note: This is an internal API.
     *
     * Getter method for workflow task instance. This method provides an abstraction for creating
     * a WorkflowTaskInstance object.
     *
     * @param p_graphTask The graph.run task instance, cannot be null.
     * @return The workflow task instance.
     * @throws WorkflowException
     */
    public WorkflowTaskInstanceImpl getInstance( TaskInstance p_graphTask) throws WorkflowException
    {
        return new WorkflowTaskInstanceImpl( p_graphTask );
    };
    /**
     * Searches tasks.
     * @param p_participant Match only on tasks for this participant, if not null.
     * @param p_initiator Match only on tasks for workflows with this initiator, if not null.
     * @param p_workflowID Match only on tasks with for workflow with this workflow ID, if not null.
     * @param p_workflowName Match only on tasks for workflow with this name, if not null.
     * @param p_taskTypes Match only on tasks with one of the (string) task types in this array, if not null.
     * @param p_status Match only on tasks with this status, if not null.
     * @param p_fileEntryId Match only on tasks on this file, if not null.
     * @param p_isLate Match only on tasks with this late status. Only allowed when searching for
     * running tasks.
     * @param p_visibleOnly Match only on tasks that are visible for users.
     * @param p_interactiveOnly Match only on tasks that are interactive.
     * @param p_specificStatuses Match only tasks with this specific status.
     * @param p_endDateStartInterval Start of expected end date interval for task. -1 denotes "any date".
     * @param p_endDateEndInterval End of expected end date interval for task. -1 denotes "any date".
     * @param p_dueDateStartInterval Start of interval in which the due date falls. -1 denotes "any date".
     * @param p_dueDateEndInterval End of interval in which the due date falls. -1 denotes "any date".
     * @param p_additionalFilter Filter the result with an additional filter.
     * @param p_getCountOnly If true, then we will only get the number of returned tasks.
     * @param p_maxItems Maximum number of items to consider and return, if possible.
     * @param p_context The context.
     * @return Next to found tasks we also return the number of all matching tasks. The total count is
     *          needed for pagination handling.
     * @throws WorkflowException Thrown when searching for late tasks that are not running,
     * or when the task status is unknown.
     */
    public static SearchResult searchTasks(
            ActorValue p_participant, String p_initiator,
            String p_workflowID, String p_workflowName, String[] p_taskTypes, WorkflowTaskInstance.TaskStatus p_status,
            String p_fileEntryId, Boolean p_isLate, boolean p_visibleOnly, boolean p_interactiveOnly, String[] p_specificStatuses,
            long p_endDateStartInterval, long p_endDateEndInterval, long p_dueDateStartInterval, long p_dueDateEndInterval,
            WorkflowManager.SpecialSearchingFilter p_additionalFilter, boolean p_getCountOnly, int p_maxItems, Context p_context)
            throws WorkflowException
    {
        // The late flag is only stored for running tasks, so any late filter combined with a
        // status other than TASK_RUNNING, including a null status, is rejected before any work is
        // done.
        if (p_isLate != null && p_status != WorkflowTaskInstance.TaskStatus.TASK_RUNNING)
        {
            throw new WorkflowException("You can only search for RUNNING late tasks.");
        }

        // Update the user cache if required
        try
        {
            // The context user's cache is refreshed first, and the participant's only when the
            // participant is a USER principal. A group or role participant is never passed on.
            if (p_context.getContextUser() != null)
            {
                updateUserCache(p_context.getContextUser().getPrincipalID(), p_context);
            }
            // If p_participant is non-null and is of type user, we also update the user cache
            // if required.
            if (p_participant != null && "USER".equals(p_participant.getPrincipalType()))
            {
               updateUserCache(p_participant.getPrincipalID(), p_context);
            }
        }
        catch (BridelinException xe)
        {
            throw new WorkflowException(xe);
        }

        WorkflowTaskInstance [] inst = null;

        int totalCount = 0;
        /*
         * Searching the tasks of a single workflow.
         */
        if (p_workflowID != null)
        {
            SearchResult result = searchTasksWithWorkflowId(
                    p_participant, p_initiator, p_workflowID, p_workflowName, p_taskTypes, p_status,
                    p_fileEntryId, p_isLate, p_visibleOnly, p_interactiveOnly, p_specificStatuses,
                    p_endDateStartInterval, p_endDateEndInterval, p_dueDateStartInterval, p_dueDateEndInterval,
                    p_additionalFilter, p_maxItems, p_context);

            inst = result.getFoundTasks();
            totalCount = result.getNumberOfAllMatchingTasks();

        }
        else
        {
            RuntimeSessionJet sess = RuntimeFactory.createNewRuntimeSession(p_context);

            CompoundProcessQuery basicQuery = sess.createCompoundQuery();
            ProcessQuery subquery = basicQuery.createEmptyProcessQuery();
            basicQuery.setCriterionQuery(subquery);


            SearchingCommon.insertCommonSearchingCriteria(
                    subquery, null, p_participant, p_initiator, p_workflowName, p_fileEntryId,
                    -1L, -1L, p_endDateStartInterval, p_endDateEndInterval);

            // Each filter below fills the current criterion and then opens a new one with
            // addCriterion. A trailing empty criterion is therefore always left at the end of the
            // subquery.
            ProcessQueryCriterion crit = subquery.addCriterion();

            // Limit on task type
            if (p_taskTypes != null && p_taskTypes.length > 0)
            {
                List <VariableValue> values = new ArrayList <VariableValue> ();

                for (String type : p_taskTypes)
                {
                    values.add(ValueFactory.createStringValue(type));
                }

                // A task type matches if it equals any one of the given strings. The same holds
                // for specific statuses further down.
                crit.localVarValueEquals("taskType", values.toArray( new VariableValue [0]), ProcessQueryCriterion.SEARCH_BY_ALIAS);
                crit = subquery.addCriterion();
            }

            if (p_visibleOnly)
            {
                // Visibility and interactivity are stored as integer 1 rather than as booleans, so
                // the query compares against IntegerValue 1.
                crit.localVarValueEquals("isVisible", new VariableValue [] {
                    ValueFactory.createIntegerValue( 1 )
                }, ProcessQueryCriterion.SEARCH_BY_ALIAS);
                crit = subquery.addCriterion();
            }

            if (p_interactiveOnly)
            {
                crit.localVarValueEquals("xtsk_isIntrctv", new VariableValue [] {
                    ValueFactory.createIntegerValue( 1 )
                }, ProcessQueryCriterion.SEARCH_BY_ALIAS);
                crit = subquery.addCriterion();
            }

            // Limit on specific status
            if (p_specificStatuses != null && p_specificStatuses.length > 0)
            {
                List <VariableValue> values = new ArrayList <VariableValue> ();

                for (String status : p_specificStatuses)
                {
                    values.add(ValueFactory.createStringValue(status));
                }

                crit.localVarValueEquals( "taskOutcome", values.toArray( new VariableValue [0]), ProcessQueryCriterion.SEARCH_BY_ALIAS);
                crit = subquery.addCriterion();
            }

            /*
             * task status
             */
            if (p_status != null)
            {
                if (p_status == WorkflowTaskInstance.TaskStatus.TASK_RUNNING)
                {
                    crit.localVarValueEquals("taskStatus", new VariableValue [] {
                        ValueFactory.createStringValue(p_status.toString())
                    }, ProcessQueryCriterion.SEARCH_BY_ALIAS);
                    //setup the running criterion
                    subquery.addCriterion().isRunning(true);
                    crit = subquery.addCriterion();
                    if (p_isLate != null)
                    {
                        crit.localVarValueEquals("isTaskLate", new VariableValue [] {
                            ValueFactory.createBooleanValue(p_isLate.booleanValue() )
                        }, ProcessQueryCriterion.SEARCH_BY_ALIAS);
                        crit = subquery.addCriterion();
                    }
                }
                else if (p_status == WorkflowTaskInstance.TaskStatus.TASK_ERROR)
                {
                    //for an error task, we want to match only on completed tasks
                    crit.localVarValueEquals("taskStatus", new VariableValue [] {
                        ValueFactory.createStringValue(p_status.toString())
                    }, ProcessQueryCriterion.SEARCH_BY_ALIAS);
                    //setup the running criterion
                    subquery.addCriterion().isRunning(false);
                    crit = subquery.addCriterion();
                    crit.completedAs(true);
                    crit = subquery.addCriterion();
                }
                else if (p_status == WorkflowTaskInstance.TaskStatus.TASK_COMPLETED)
                {
                    /*
                     * Completed tasks may still carry RUNNING in their task status variable.
                     */
                    crit.localVarValueEquals("taskStatus", new VariableValue [] {
                        ValueFactory.createStringValue(p_status.toString()),
                        ValueFactory.createStringValue(WorkflowTaskInstance.TaskStatus.TASK_RUNNING.toString())
                    }, ProcessQueryCriterion.SEARCH_BY_ALIAS);
                    //setup the running criterion
                    subquery.addCriterion().isRunning(false);
                    crit = subquery.addCriterion();
                }
                else if (p_status == WorkflowTaskInstance.TaskStatus.TASK_ABORTED)
                {
                    //setup the running criterion
                    subquery.addCriterion().isRunning(false);
                    // completedAs is applied to the criterion left open by the previous branch,
                    // not to the one that just got isRunning(false).
                    crit.completedAs(false);
                    crit = subquery.addCriterion();
                }
                else
                    throw new WorkflowException( "Unknown task status " + p_status.toString() );
            }

            /*
             * due date
             */
            if (p_dueDateStartInterval >= 0 || p_dueDateEndInterval >= 0)
            {
                crit.localVarValueInInterval( "dueDate", p_dueDateStartInterval >= 0
                        ? ValueFactory.createTimestampValue(new Timestamp( p_dueDateStartInterval))
                        : ValueFactory.createTimestampValue(new Timestamp( 0 ) ) // epoch
                                , p_dueDateEndInterval >= 0
                                        ? ValueFactory.createTimestampValue( new Timestamp( p_dueDateEndInterval))
                                        : ValueFactory.createTimestampValue(new Timestamp( Long.MAX_VALUE ))
                                        , true);
                crit = subquery.addCriterion();
            }

            /*
             * matching the "filter"
             */
            //create a query containing the filter
            CompoundProcessQuery filter =
                SearchingCommon.getFilterQuery( p_additionalFilter, p_context.getContextUser(), true,
                        p_initiator, null, p_participant, sess, p_context);

            CompoundProcessQuery query = sess.createCompoundQuery();
            // An empty filter leaves the basic query unwrapped. Otherwise both queries must match,
            // through an AND compound.
            if (filter.isEmpty())
            {
                query = basicQuery;
            }
            else
            {
                //we must add the filter in an "and query" together with the original query
                query.setAndQuery(Arrays.asList(new CompoundProcessQuery [] {
                    basicQuery, filter
                }));
            }

            // The maximum is set on the outer query, so it applies after the filter has been
            // combined.
            query.setMaxItems( p_maxItems );

            //get the search result
            ObjectsFound tasks = sess.findTasks(query, p_getCountOnly);

            totalCount = tasks.getNumberOfTotalMatches();
            final int count = tasks.getTasks().length;
            inst = new WorkflowTaskInstance[count];
            for (int i = 0; i < count; i++)
            {
                inst[i] = new WorkflowTaskInstanceImpl(tasks.getTasks()[i]);
            }
        }

        // Skip tasks that are out of sync
        // and sort the task instances
        Map<SortableWorkflowTaskData, WorkflowTaskInstance> l_sortedInstances = new TreeMap<SortableWorkflowTaskData, WorkflowTaskInstance>();
        // Building the TreeMap drops every task whose sort data cannot be read because its
        // instance is out of sync. Tasks that are equal on lateness, start time and document name
        // are ordered by task ID.
        for (WorkflowTaskInstance l_taskInstance : inst)
        {
               SortableWorkflowTaskData l_data = getSortableWorkflowTaskData(l_taskInstance);
               if(l_data != null)
               {
                  l_sortedInstances.put(l_data, l_taskInstance);
               }
        }

        // When full results are requested, tasks dropped from the sort map are subtracted from the
        // count. Tasks cut off by p_maxItems are still counted. In count-only mode the count
        // reported by the query is kept as is.
        if (!p_getCountOnly)
        {
            totalCount -= inst.length - l_sortedInstances.size();
        }

        // Construct Result
        // Taking Tasks and total Count of matching tasks
        SearchResultImpl l_result = new SearchResultImpl(p_getCountOnly? null : l_sortedInstances.values().toArray(new WorkflowTaskInstance[l_sortedInstances.size()]), totalCount);
        return l_result;
    }

    /**
     * The execution user is resolved through the owning workflow by this task's step ID. That ID
     * is -1 when no stepId variable exists.
     */
    @Override
    public String getExecutionUser() throws WorkflowException
    {
        return this.getWorkflowInstance().getExecutionUser(this.getStepID());
    }

    public void setEffectiveExecutionUser(String p_principalId) throws WorkflowException
    {
        this.m_task.changeExecutionUser(p_principalId);

    }

    public static WorkflowTaskInstanceImpl getWorkflowTaskInstanceByID(String p_id, Context p_context) throws WorkflowException
    {

        RuntimeSessionJet sess = RuntimeFactory.createNewRuntimeSession(p_context);
        // An unknown ID yields null rather than an exception.
        TaskInstance l_inst = sess.loadTaskInstance(p_id);
        if (l_inst == null)
            return null;

        return new WorkflowTaskInstanceImpl(l_inst);
    }

    @Override
    public DocflowComments getComments() throws WorkflowException
    {
        return new DocflowCommentsImpl(m_task);
    }

    @Override
    public Timestamp getStartTime() throws WorkflowException
    {
        return m_task.getStartTime();
    }

    @Override
    public Timestamp getEndTime() throws WorkflowException
    {
        return m_task.getEndTime();
    }

    @Override
    public Timestamp getDueDate() throws WorkflowException
    {
        // A missing dueDate variable means no due date, so null is returned.
        TimestampValue date = (TimestampValue) getValue("dueDate");
        if (date == null)
        {
            return null;
        }
        else
        {
            return date.getTimestampVal();
        }
    }

    @Override
    public boolean isLate() throws WorkflowException
    {
        // Aborted and completed tasks are never late, whatever value their isTaskLate variable
        // holds.
        TaskStatus l_status = getTaskStatus();

        // If this is an active task instance that has been hard-aborted
        // then it is not considered late
        if(l_status == WorkflowTaskInstance.TaskStatus.TASK_ABORTED ||  l_status == WorkflowTaskInstance.TaskStatus.TASK_COMPLETED)
        {
            // Finished tasks are never considered late
            return false;
        }

        BooleanValue late = (BooleanValue) getValue("isTaskLate");
        if (late == null)
        {
            //if no value set, this can't be late
            return false;
        }
        else
        {
            return late.getBooleanVal();
        }
    }

    @Override
    public void reassign( ActorValue p_newActor) throws WorkflowException
    {
        ActorValue l_oldActor = m_task.getAssignedTo();

        // If the new actor has a valid direct proxy, the task is assigned to the proxy inside
        // delegateTaskToProxyIfSet and not here. The notification then names the proxy as the new
        // assignee.
        UserBase l_proxy = delegateTaskToProxyIfSet(p_newActor); //result is null if there is no proxy set

        ActorValue l_newAssignee;
        if (l_proxy == null)
        {
            m_task.assignTo(p_newActor);
            l_newAssignee = p_newActor;
        }
        else
        {
            l_newAssignee = ValueFactory.createActorValue(l_proxy.getPrincipalID(), "USER");
        }

        TaskRuntimeData l_runtimeData = getTaskRuntimeData();
        // m_runtime is null for plain tasks without a runtime class.
        if (l_runtimeData != null)
            l_runtimeData.notifyOfReassignment(l_oldActor, l_newAssignee, getContext());
    }

    @Override
    public ActorValue getAssignedTo() throws WorkflowException
    {
        return m_task.getAssignedTo();
    }

    @Override
    public String getCompletedBy() throws WorkflowException
    {
        return m_task.getCompletedBy();
    }

    @Override
    public TaskStatus getTaskStatus() throws WorkflowException
    {

        // No taskStatus variable reads as completed, and an empty string reads as error. Any other
        // text must be a TaskStatus constant name, or valueOf throws IllegalArgumentException.
        StringValue status = (StringValue)getValue("taskStatus");
        String statusStr;
        if (status != null)
        {
            statusStr = status.getStringVal();
        }
        else
        {
            statusStr = WorkflowTaskInstance.TaskStatus.TASK_COMPLETED.toString();
        }

        // an empty status is treated as an error
        if (statusStr.length() == 0)
            statusStr = WorkflowTaskInstance.TaskStatus.TASK_ERROR.toString();

        WorkflowTaskInstance.TaskStatus returnStatus = WorkflowTaskInstance.TaskStatus.valueOf(statusStr);

        /*
         *  a hard-aborted task whose status is still RUNNING or ERROR is reported as aborted
         */
        if (m_task.isHardAborted()
             && (returnStatus == WorkflowTaskInstance.TaskStatus.TASK_ERROR
                  || returnStatus == WorkflowTaskInstance.TaskStatus.TASK_RUNNING))
        {
            return WorkflowTaskInstance.TaskStatus.TASK_ABORTED;
        }
        else if (m_task.isCompleted())
        {
            //if it is "actually" completed, but RUNNING, we say it is completed
            if (returnStatus == WorkflowTaskInstance.TaskStatus.TASK_RUNNING)
                return WorkflowTaskInstance.TaskStatus.TASK_COMPLETED;
            else
                //return the stored status
                return returnStatus;
        }
        else
            //not completed yet
            return WorkflowTaskInstance.TaskStatus.TASK_RUNNING;

    }

    /**
     * Get the status string of the task from the graph.
     */
    @Override
    public String getSpecificTaskStatus() throws WorkflowException
    {
        TaskStatus l_general = getTaskStatus();

        if( l_general.equals( TaskStatus.TASK_COMPLETED) )
        {
            // Completed tasks with a runtime class report that class's own specific status. Every
            // other case maps to a fixed message key.
            if( m_runtime != null )
                return m_runtime.getSpecificStatus();
            else
                return "XM_OBJECT_WF_TASK_STATUS_COMPLETED";
        }
        else if( l_general.equals( TaskStatus.TASK_ABORTED) )
            return "XM_OBJECT_WF_TASK_STATUS_NOT_COMPLETED";
        else if( l_general.equals( TaskStatus.TASK_ERROR) )
            return "XM_OBJECT_WF_TASK_STATUS_ERROR";
        else if( l_general.equals( TaskStatus.TASK_RUNNING) )
            return "XM_OBJECT_WF_TASK_STATUS_PENDING";
        else return "XM_OBJECT_WF_STATUS_UNKNOWN";
    }

    /**
     * Is the task interactive or not.
     */
    @Override
    public boolean isInteractive() throws WorkflowException
    {
        //plain tasks have no runtime data
        if( m_runtime == null )
            return false;

        return m_runtime.isInteractive();
    }

    @Override
    public boolean isVisible() throws WorkflowException
    {
        //plain tasks have no runtime data
        if( m_runtime == null )
            return false;

        return m_runtime.isVisibleTask();
    };

    @Override
    public WorkflowInstanceImpl getWorkflowInstance() throws WorkflowException
    {
        return new  WorkflowInstanceImpl(m_task.getProcessInstance());
    }

    public void setGeneralTaskStatus( WorkflowTaskInstance.TaskStatus p_status) throws WorkflowException
    {
        // Any status other than TASK_ERROR clears the workflow's error state, so this must be
        // called with the final status.
        if( p_status.equals( WorkflowTaskInstance.TaskStatus.TASK_ERROR) )
            getWorkflowInstance().setErrorState( true );
        else
            getWorkflowInstance().setErrorState( false );

        //Set the variable only if it already exists
        String l_variableName =
            WorkflowLogicDefinition.getRealVariableName(
                    m_task.getNodeName(),
                    "taskStatus");
        // The name is resolved against this task's node. The variable is never created here, so
        // tasks without a taskStatus variable keep only the workflow error flag.
        if (m_task.getVariableContext().hasVariable(l_variableName))
        {
            setValue( "taskStatus", ValueFactory.createStringValue(p_status.toString()));
        }
    }


    @Override
    public void setCompleted() throws WorkflowException
    {
        m_task.setCompleted();
    }


    @Override
    public void setErrorStatus( String p_errorReason ) throws WorkflowException
    {
        String l_varName =
            WorkflowLogicDefinition.getRealVariableName(
                    getWorkflowTask().getNodeName(),
                    "taskErrorReason");

        VariableContextInstance l_varContext = getVariableContext();

        // Error status is set before the reason. When the reason variable is missing, only the
        // status and the workflow error flag change.
        setGeneralTaskStatus(WorkflowTaskInstance.TaskStatus.TASK_ERROR);

        // Set the error reason only if the variable exists
        if (l_varContext.hasVariable(l_varName))
        {
            // The stored variable's type decides between a short and a long string value, so the
            // new value matches the declared type.
            boolean l_isShort = VariableValue.STRING_VALUE_TYPE.equals(l_varContext.getVariable(l_varName).getType());
            setValue( "taskErrorReason",
                      l_isShort ? ValueFactory.createStringValue(p_errorReason)
                                : ValueFactory.createLongStringValue(p_errorReason));
        }
    }

    @Override
    public String getErrorReason() throws WorkflowException
    {
        // This throws a NullPointerException when the task has no taskErrorReason variable.
        return((ReadOnlyStringValue) getValue("taskErrorReason")).getStringVal();
    }

    @Override
    public String getID() throws WorkflowException
    {
        return m_task.getID();
    }

    @Override
    public TaskRuntimeData getTaskRuntimeData()
    {
        return m_runtime;
    };

    public TaskInstance getWorkflowTask()
    {
            return m_task;
    };


    @Override
    public int getStepID() throws WorkflowException
    {
        IntegerValue l_val = (IntegerValue) getValue("stepId");
        if ( l_val != null)
            return l_val.getIntVal();
        else return -1;
    }

    // Non-exposed package utility methods
    ////////////////////////////////////////////////////////////////////////


    /**
     * Wraps the given graph.run task instance.
     */
    public WorkflowTaskInstanceImpl( TaskInstance p_instance ) throws WorkflowException
    {
        // Wrapping requires the JET implementation class. Any other TaskInstance fails with a
        // ClassCastException.
        m_task = (TaskInstanceImpl)p_instance;

        //If we have a name of a runtime class, we attempt to instantiate it
        //otherwise, we keep this object a plain task
        VariableValue l_variableValue = getValue("runtimeClass");
        String l_name = null;
        if (l_variableValue != null)
        {
            l_name = ((StringValue)l_variableValue).getStringVal();
        }

        //Instantiate a runtime class when appropriate
        if( l_name != null && l_name.length() > 0 )
        {
            m_runtime = TaskRuntimeData.instantiate( l_name, this);
            if( m_runtime == null )
            {
                throw new WorkflowException( "Error instantiating runtime class "+ l_name +" for task "+
                    p_instance.getID() );
            }
        }
    }

    @Override
    public String getNodeName() throws WorkflowException
    {
        return m_task.getNodeName();

    }

    /**
     * The security context.
     */
    public Context getContext() throws WorkflowException
    {
        return m_task.getContext();
    }

    @Override
    public VariableContextInstance getVariableContext() throws WorkflowException
    {
        return m_task.getVariableContext();
    }

    @Override
    public String getTaskTypeName() throws WorkflowException
    {
        String l_key = null;
        if( getTaskRuntimeData() == null )
            l_key = "XM_OBJECT_WF_GENERIC_TASK";
        else
            l_key = getTaskRuntimeData().getTaskTypeName();
        return l_key;
    }

    public static String getTaskStatusMessageKey( WorkflowTaskInstance.TaskStatus p_status)
    {
        if( p_status.equals( WorkflowTaskInstance.TaskStatus.TASK_RUNNING) )
            return "XM_OBJECT_WF_TASK_STATUS_PENDING";
        else if( p_status.equals( WorkflowTaskInstance.TaskStatus.TASK_COMPLETED) )
            return "XM_OBJECT_WF_TASK_STATUS_COMPLETED";
        else if( p_status.equals( WorkflowTaskInstance.TaskStatus.TASK_ABORTED) )
            return "XM_OBJECT_WF_TASK_STATUS_NOT_COMPLETED";
        else if( p_status.equals( WorkflowTaskInstance.TaskStatus.TASK_ERROR) )
            return "XM_OBJECT_WF_TASK_STATUS_ERROR";
        else return "XM_OBJECT_WF_STATUS_UNKNOWN";
    }

    @Override
    public long getUniqueStartTag() throws WorkflowException
    {
        return m_task.getUniqueStartTag();
    }


    @Override
    public boolean wasDelegated() throws WorkflowException
    {
        String realName = WorkflowLogicDefinition.getRealVariableName( getNodeName(), "taskDelagator");
        boolean bVarExists = getVariableContext().hasVariable( realName );
        ActorValue actorInDb = null;
        if( bVarExists )
            actorInDb = (ActorValue) getVariableContext().getVariable( realName );

        // The delegator variable is reset to null when a proxy is not used, and a principal of
        // "unknown" also means not delegated. A variable that exists but holds null also means
        // not delegated.
        return bVarExists && actorInDb != null && !StringUtils.equals( actorInDb.getPrincipalID(), "unknown" );
    }

    @Override
    public ActorValue getLastDelegator() throws WorkflowException
    {
        ActorValue ret = null;
        if( wasDelegated() )
        {
            String realName = WorkflowLogicDefinition.getRealVariableName( getNodeName(), "taskDelagator");
            ret = (ActorValue) getVariableContext().getVariable( realName );
        }

        return ret;
    }



    /**
     * Logically delegates the task to the proxy of p_assignee if there is any and
     * if the direct proxy is set and valid.
     * @param p_assignee The assignee for the task.
     * @return The proxy user to which the task was actually delegated, null if none.
     */
    public UserBase delegateTaskToProxyIfSet( ActorValue p_assignee) throws WorkflowException
    {
        WorkflowProxySettings proxySettings = null;
        // Proxy settings are only looked up for USER assignees. Groups and roles are never
        // delegated.
        if (p_assignee != null)
        {
            if ("USER".equals(p_assignee.getPrincipalType()))
            {
                proxySettings = WorkflowManager.loadWorkflowProxySettings(p_assignee.getPrincipalID(), getContext());
            }
        }
        String l_lastDelegatorVarName = WorkflowLogicDefinition.getRealVariableName( getNodeName(), "taskDelagator");

        if (p_assignee != null &&
            proxySettings != null &&
            proxySettings.isDirectProxySet() &&
            proxySettings.isDirectProxyUserValid())
        {
            UserBase proxyUser = proxySettings.getNestedProxyUser(getContext());

            ActorValue proxyUserActor = ValueFactory.createActorValue(proxyUser.getPrincipalID(), "USER");

            // The delegator variable is added to the process definition on first delegation, so
            // later reads by name succeed.
            if (!getVariableContext().hasVariable(l_lastDelegatorVarName))
            {
                WorkflowLogicDefinitionImpl.addNodeVariable( getWorkflowInstance().getProcessDefinition(), getNodeName(),
                                                             "taskDelagator", VariableValue.ACTOR_VALUE_TYPE, null);
            }

            // The old delegator is cleared before the new one is written.
            getVariableContext().setVariable(l_lastDelegatorVarName, null);
            TaskRuntimeData l_runtimeData = getTaskRuntimeData();

            // The delegator records the original assignee as a USER actor, and the task itself is
            // assigned to the proxy.
            setValue( "taskDelagator", ValueFactory.createActorValue(p_assignee.getPrincipalID(), "USER"));
            m_task.assignTo( proxyUserActor);

            // Notify of the delegation
            if (l_runtimeData != null)
                l_runtimeData.notifyOfDelegation(p_assignee, proxyUserActor,
                        proxySettings.isDelegationNotificationEnabled(),
                        getContext());

            return proxyUser;
        }
        else if (getVariableContext().hasVariable(l_lastDelegatorVarName))
            {
                getVariableContext().setVariable(l_lastDelegatorVarName, null);
            }

        //returns null for null arguments
        return null;
    }

    /**
     * Util method.
     */
    protected void setValue( String p_baseName, VariableValue p_value) throws WorkflowException
    {
        // Variables are stored per node. The base name is combined with this task's node name to
        // form the real variable name.
        String l_name = WorkflowLogicDefinition.getRealVariableName( m_task.getNodeName(), p_baseName );
        m_task.getVariableContext().setVariable(l_name, p_value);
    }

    /**
     * Util method.
     */
    protected VariableValue getValue( String p_baseName) throws WorkflowException
    {
        String l_name = WorkflowLogicDefinition.getRealVariableName( m_task.getNodeName(), p_baseName );
        // A missing variable returns null instead of failing, and callers treat null as "not set".
        if( !m_task.getVariableContext().hasVariable( l_name ) )
            return null;

        return m_task.getVariableContext().getVariable(l_name);
    }

    /**
     * Searches tasks of a single workflow.
     */
    private static SearchResult searchTasksWithWorkflowId(
            ActorValue p_participant, String p_initiator,
            String p_workflowID, String p_workflowName, String[] p_taskTypes, WorkflowTaskInstance.TaskStatus p_status,
            String p_fileEntryId, Boolean p_isLate, boolean p_visibleOnly, boolean p_interactiveOnly, String[] p_specificStatuses,
            long p_endDateStartInterval, long p_endDateEndInterval, long p_dueDateStartInterval, long p_dueDateEndInterval,
            WorkflowManager.SpecialSearchingFilter p_explicitFilter, int p_maxItems, Context p_context)
            throws WorkflowException
    {

        String l_contextUserPrincipalId = null;

        if (p_context.getContextUser() != null && p_context.getContextUser().getPrincipalID() != null)
        {
            l_contextUserPrincipalId = p_context.getContextUser().getPrincipalID();
        }

        // Return an empty result set in case of a Nobody-Context
        if(l_contextUserPrincipalId == null)
        {
            return new SearchResultImpl(new WorkflowTaskInstance[0], 0);
        }

        // Find out if the context user can admin workflows.
        boolean l_isWorkflowAdmin = p_context.getContextWorkflowSecurityManager().canAdminWorkflows(l_contextUserPrincipalId,p_context);

        // Non-admins who ask for no filter are limited to tasks they own, administer or are
        // assigned to. For admins, the owner/admin/participant filter and the workflow admin
        // filter are dropped, since they would match everything.
        if(!l_isWorkflowAdmin)
        {
            // Force filtering by participant and owner in case this is not a workflow admin
            if(p_explicitFilter == WorkflowManager.SpecialSearchingFilter.NO_FILTER)
            {
                p_explicitFilter = WorkflowManager.SpecialSearchingFilter.FILTER_ONEOF_OWNER_ADMIN_PARTICIPANT;
            }
        }
        else // remove redundant filter
        {
            if (p_explicitFilter == WorkflowManager.SpecialSearchingFilter.FILTER_ONEOF_OWNER_ADMIN_PARTICIPANT
                  || p_explicitFilter == WorkflowManager.SpecialSearchingFilter.FILTER_WORKFLOW_ADMIN)
               p_explicitFilter = WorkflowManager.SpecialSearchingFilter.NO_FILTER;
        }

        WorkflowInstance l_inst = null;

        /*
         * The workflow may not be found; this is not an error condition.
         */
        if (p_workflowID != null)
        {
            l_inst = WorkflowManager.getWorkflowInstanceByID(p_workflowID, p_context);
        }
        // make an empty result if the workflow was not found
        if (l_inst == null)
            return new SearchResultImpl(new WorkflowTaskInstance [0], 0);

        //this should be an empty set anyway
        if (!l_inst.getGlobalVariableContext().hasVariable("flowStatus"))
            return new SearchResultImpl(new WorkflowTaskInstance [0], 0);

        //apply task level filters searching on a single workflow
        WorkflowTaskInstance[] l_tasks = l_inst.getTasks(true);
        List<WorkflowTaskInstance> l_list = new ArrayList<WorkflowTaskInstance> ();

        // If any of the instances is out of sync, the result is empty.
        try
        {
            for (WorkflowTaskInstance l_task : l_tasks)
            {
                WorkflowInstance l_workflow = l_task.getWorkflowInstance();

                if (l_workflow == null)
                    continue;

                // without a participant, tasks of all participants are searched
                if ( p_participant != null )
                {
                    ActorValue l_assignee = l_task.getAssignedTo();
                    if (l_assignee == null)
                    {
                        continue;
                    }

                    if (l_assignee.getPrincipalID() == null ||
                        !l_assignee.matchesPrincipalID(p_participant.getPrincipalID(), p_context))
                    {
                        continue;
                    }
                }

                if (   p_initiator   != null && !( l_workflow.getInitiatorID()  != null && l_workflow.getInitiatorID().equals(p_initiator)) ) continue;
                if (   p_workflowName != null && !( l_workflow.getName()        != null && l_workflow.getName().equals(p_workflowName))) continue;

                if (p_taskTypes != null)
                {
                    // The type set is rebuilt for every task. A task without runtime data has no
                    // type and is skipped.
                    Set<String> l_types = new HashSet<String>(); l_types.addAll(Arrays.asList(p_taskTypes));
                    if (l_task.getTaskRuntimeData() == null)
                        continue;
                    String l_type = l_task.getTaskRuntimeData().getTaskTypeName();
                    if (l_type == null || !l_types.contains(l_type))
                    {
                        continue;
                    }
                }

                if (   p_status                       != null && !( p_status.equals(l_task.getTaskStatus())) ) continue;
                if (   p_fileEntryId   != null && !( l_workflow.getWorkflowTarget() != null && p_fileEntryId.equals( l_workflow.getWorkflowTarget().getEntryID() ) ) ) continue;
                if (   p_isLate != null && !(  l_task.isLate() == p_isLate.booleanValue() )) continue;
                if (   p_visibleOnly   && !( l_task.getTaskRuntimeData() != null && l_task.getTaskRuntimeData().isVisibleTask())) continue;
                if (   p_interactiveOnly && !(l_task.getTaskRuntimeData() != null && l_task.getTaskRuntimeData().isInteractive())) continue;

                //  specific status filter
                if (p_specificStatuses != null)
                {
                    Set<String> l_statuses = new HashSet<String>(); l_statuses.addAll(Arrays.asList(p_specificStatuses));
                    if (l_task.getTaskRuntimeData() == null)
                        continue;
                    String l_status = l_task.getTaskRuntimeData().getSpecificStatus();
                    if ( l_status == null || !l_statuses.contains( l_status))
                    {
                        continue;
                    }
                }

                  // Each bound applies only when it is zero or more. A task without an end time or
                  // due date fails any bound set on that field.
                  if (   p_endDateStartInterval >= 0 && !( l_task.getEndTime() != null && l_task.getEndTime().getTime() >= p_endDateStartInterval)) continue;
                  if (   p_endDateEndInterval   >= 0 && !( l_task.getEndTime() != null && l_task.getEndTime().getTime() <= p_endDateEndInterval)) continue;
                  if (   p_dueDateEndInterval  >= 0 && !( l_task.getDueDate() != null && l_task.getDueDate().getTime() <= p_dueDateEndInterval)) continue;
                  if (   p_dueDateStartInterval >= 0 && !( l_task.getDueDate() != null && l_task.getDueDate().getTime() >= p_dueDateStartInterval)) continue;

                // the filter is applied relative to the context user

                if (p_explicitFilter == WorkflowManager.SpecialSearchingFilter.FILTER_WORKFLOW_PARTICIPANT)
                {
                    ActorValue l_assignee = l_task.getAssignedTo();

                    if ( l_assignee == null  || l_assignee.getPrincipalID() == null ||
                         !l_assignee.matchesPrincipalID(l_contextUserPrincipalId, p_context)) { continue; }
                }
                else if (p_explicitFilter == WorkflowManager.SpecialSearchingFilter.FILTER_WORKFLOW_OWNER)
                {
                    if ( l_workflow.getWorkflowOwnerID() == null || !l_workflow.getWorkflowOwnerID().equals(l_contextUserPrincipalId) ) continue;
                }
                else if (p_explicitFilter == WorkflowManager.SpecialSearchingFilter.FILTER_WORKFLOW_ADMIN)
                {
                    //if the user is the owner, we don't have to dig for the template
                    if ( l_workflow.getWorkflowOwnerID() != null && l_workflow.getWorkflowOwnerID().equals(l_contextUserPrincipalId) )
                    {
                        l_list.add( l_task );
                        continue;
                    }

                    WorkflowTemplate l_template = l_workflow.getTemplate();
                    if( l_template == null ) continue;

                    String templateID = l_template.getID();
                    if( templateID == null ) continue;

                    WorkflowSecurityManager swm = p_context.getContextWorkflowSecurityManager();
                    if( swm == null || !swm.canAdminTemplate( templateID,  l_contextUserPrincipalId, p_context) ) continue;
                }
                else if (p_explicitFilter == WorkflowManager.SpecialSearchingFilter.FILTER_ONEOF_OWNER_ADMIN_PARTICIPANT)
                {
                    //if the user is the owner, we don't have to dig for the template or the assignee
                    if ( l_workflow.getWorkflowOwnerID() != null && l_workflow.getWorkflowOwnerID().equals(l_contextUserPrincipalId) )
                    {
                        l_list.add( l_task );
                        continue;
                    }

                    //the user is the assignee
                    ActorValue l_assignee = l_task.getAssignedTo();
                    if( l_assignee != null && l_assignee.getPrincipalID() != null && l_assignee.matchesPrincipalID(l_contextUserPrincipalId, p_context) )
                    {
                        l_list.add( l_task );
                        continue;
                    }

                    WorkflowTemplate l_template = l_workflow.getTemplate();
                    if( l_template == null ) continue;

                    String templateID = l_template.getID();
                    if( templateID == null ) continue;

                    WorkflowSecurityManager swm = p_context.getContextWorkflowSecurityManager();
                    if( swm == null || !swm.canAdminTemplate( templateID,  l_contextUserPrincipalId, p_context) ) continue;
                }
                l_list.add(l_task);
            }
        }
        catch (InstanceOutOfSyncException l_ice)
        {
            // Discard the partial result
            l_list = new ArrayList<WorkflowTaskInstance>();
        }

        // The total is counted before truncation, so it reflects every match for pagination. For
        // example, with 30 matches and p_maxItems 10, ten tasks are returned and the total is 30.
        int l_totalCount = l_list.size();

        // Cut off rest of tasks if list is too large
        if (l_list.size() > p_maxItems)
        {
            l_list = l_list.subList(0, p_maxItems);
        }

        // Construct result
        SearchResult l_result = new SearchResultImpl(l_list.toArray(new WorkflowTaskInstance[0]), l_totalCount);

        return l_result;

    }

    /**
     * Small convenience method to return the SortableWorkflowTaskData without throwing an
     * InstanceOutOfSyncException.
     *
     * @param p_taskInstance
     *
     * @return The SortableWorkflowTaskData. Null if InstanceOutOfSyncException occurs.
     */
    private static SortableWorkflowTaskData getSortableWorkflowTaskData(WorkflowTaskInstance p_taskInstance) throws WorkflowException
    {
       try
       {
          return new SortableWorkflowTaskData(p_taskInstance);
       }
       catch(InstanceOutOfSyncException l_oose)
       {
          return null;
       }
    }

    /**
     * Convenience class that extracts and sorts workflow task data. This is useful for sorting the
     * task in the result set.
     *
     */

    private static class SortableWorkflowTaskData implements Comparable<SortableWorkflowTaskData>
    {

       /**
        * Compares two SortableWorkflowTaskData objects
        *
        * The sorting order will be the following: late == true first, then start-date and
        * start-time descending, then file name ascending. Objects without start time are
        * sorted to the bottom.
        *
        * @param p_taskInstance The other SortableWorkflowTaskData object to compare this object to.
        *
        * @return Negative integer, zero or positive integer if this SortableWorkflowTaskData object
        *         is less than, equal to or greater than the specified SortableWorkflowTaskData
        *         object.
        */

       @Override
       public int compareTo(SortableWorkflowTaskData p_taskInstance)
       {
          // Ordering keys, most significant first: late tasks before on-time ones, then start time
          // newest first with null start times last, then document name ascending. Ties are broken
          // by task ID, so distinct tasks never compare as 0.
          if(m_late != p_taskInstance.m_late)
          {
             // LateTask first
             if(m_late)
             {
                return -1;
             }
             else
             {
                return 1;
             }
          }
          else if(m_startTime != p_taskInstance.m_startTime && m_startTime == null)
          {
             // If one of the tasks has startTime == null it will be sorted to the bottom
             return 1;
          }
          else if(m_startTime != p_taskInstance.m_startTime && p_taskInstance.m_startTime == null)
          {
             // If one of the tasks has startTime == null it will be sorted to the bottom
             return -1;
          }
          else if(m_startTime != null && p_taskInstance.m_startTime != null && !m_startTime.equals(p_taskInstance.m_startTime))
          {
             // Descending startdata and starttime first
             if(m_startTime.before(p_taskInstance.m_startTime))
             {
                return 1;
             }
             else
             {
                return -1;
             }
          }
          else if(m_file.equals(p_taskInstance.m_file))
          {
             // Equal file, equal latetime, equal startdatetime: order by task ID
             return m_id.compareTo(p_taskInstance.m_id);
          }
          else
          {
             // File name ascending
             return m_file.compareTo(p_taskInstance.m_file);
          }
       }

       private SortableWorkflowTaskData(WorkflowTaskInstance p_taskInstance) throws WorkflowException
       {
          if(p_taskInstance == null)
          {
             throw new WorkflowException("Workflow task instance may not be null.");
          }
          else if(!(p_taskInstance instanceof WorkflowTaskInstanceImpl))
          {
             throw new WorkflowException("Workflow task instance can't be casted to WorkflowInstanceImpl.");
          }

          WorkflowTaskInstanceImpl l_instance = (WorkflowTaskInstanceImpl) p_taskInstance;

          m_late = l_instance.isLate();
          m_startTime = l_instance.getStartTime();
          m_id = l_instance.getID();

          VariableContextInstance l_variableContext = l_instance.getVariableContext();
          // The document name is read by the bare name "document", not the node-qualified name. A
          // missing variable throws a NullPointerException here.
          m_file = ((StringValue) l_variableContext.getVariable("document")).getStringVal();
       }

       private boolean m_late = false;
       private Date m_startTime = null;
       private String m_file = "";
       private String m_id = "";
    }


    /**
     * Convenience method for updating the user cache of a user principal.
     * @param p_principalID
     * @param p_context
     * @throws WorkflowException
     */
    private static void updateUserCache(String p_principalID, Context p_context) throws WorkflowException
    {
      try
      {

          SafePrincipal l_safePrincipal = WorkflowWebuiCommon.findPrincipalSafe(p_principalID);

          // Group membership is validated only for principals that resolve to users.
          if(l_safePrincipal.isUser())
          {
              GlobalUserCacheManager.validateGroupMembershipDigest(p_principalID, "BRIDELIN_POOL", p_context);
          }
      }
      catch(BridelinException l_xe)
      {
         throw new WorkflowException(l_xe);
      }
    }
    // Member fields
    ////////////////////////////////////////////////////////////////////////

    /**
     * The graph.run representation of the task.
     */
    private TaskInstanceImpl m_task = null;

    /**
     * The runtime data object representation of the task. Null for plain tasks without a
     * runtime class.
     */
    private TaskRuntimeData m_runtime = null;





    // Static initialization
    ////////////////////////////////////////////////////////////////////////

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/WorkflowTaskInstanceImpl.java#27 $");
    }
}
