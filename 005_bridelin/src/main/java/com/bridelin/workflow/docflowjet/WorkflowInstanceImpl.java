package com.bridelin.workflow.docflowjet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webui.docflow.SafePrincipal;
import com.bridelin.webui.docflow.WorkflowWebuiCommon;
import com.bridelin.workflow.api.CannotStartWorkflowNoEngineException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;
import com.bridelin.workflow.api.docflow.SearchResult;
import com.bridelin.workflow.api.docflow.TemplateManager;
import com.bridelin.workflow.api.docflow.WorkflowInstance;
import com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.api.docflow.WorkflowManager;
import com.bridelin.workflow.api.docflow.WorkflowTaskInstance;
import com.bridelin.workflow.api.docflow.WorkflowTemplate;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.BooleanValue;
import com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.exe.TaskInstance;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;
import com.bridelin.workflow.graph.exe.ComplexProcessQuery;
import com.bridelin.workflow.graph.exe.CompoundProcessQuery;
import com.bridelin.workflow.graph.exe.ObjectsFound;
import com.bridelin.workflow.graph.exe.ProcessInstance;
import com.bridelin.workflow.graph.exe.ProcessQuery;
import com.bridelin.workflow.graph.exe.ProcessQueryCriterion;
import com.bridelin.workflow.graph.exe.RuntimeFactory;
import com.bridelin.workflow.graph.exe.RuntimeSessionJet;
import com.bridelin.workflow.graph.exejetimpl.ProcessInstanceImpl;
import com.bridelin.workflow.jetengine.WorkflowExecutorNotRunningException;
import com.bridelin.workflow.security.GlobalUserCacheManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The implementation of the {@link WorkflowInstance} interface. This
 * implementation is based on the Jet WF engine.
 *
 *
 */
public class WorkflowInstanceImpl implements WorkflowInstance
  {
    /**
     * <STRONG>INTERNAL:</STRONG> Determines whether this workflow instance
     * has stopped running and ended more than five days ago.
     *
     * @return true iff this workflow instance can be deleted.
     * @exception WorkflowException if an error occurs.
     */

    public boolean canBeDeleted() throws WorkflowException
      {
        // A workflow with no end time is treated as ended more than five days ago, so deletion
        // then depends only on isRunning().
        Date l_ended = this.getEndTimestamp();
        // One day is 86,400,000 ms, so five days is 432,000,000 ms. The result fits in an int, but
        // it is stored in a long.
        long millsPerDay = 1000*60*60*24;
        long l_minDifference = millsPerDay * 5; 
        // The starting value is five milliseconds above the five-day limit, so the check on line
        // 81 passes when no end time is recorded.
        long l_difference = l_minDifference + 5;
        if (l_ended != null)
        {
          l_difference = (new java.util.Date()).getTime() - l_ended.getTime(); 
        }
        // The limit is exclusive: the workflow must have ended strictly more than five days ago,
        // and it must not be running.
        return (l_difference > l_minDifference) && ! this.isRunning(); 
      }

    /**
     * Creates a new instance of this workflow.
     *
     * @param p_workflowName the name of the workflow
     * @param p_metadata the metadata of the workflow; this may be either an input
     *        parameter for creating a detached instance or the metadata of
     *        a template stored in the DB.
     * @param p_definition The complete process definition including all
     *        necessary variables.
     * @param p_fileEntryId the workflow instance's target file's ID.
     * @param p_defaultExecutionUserId the principal ID of the default
     *        execution user.
     * @param p_executionUsersMap values have to be instances of String,
     *        keys have to be instances of Integer, the Integer value has to be
     *        equal to a task's ID
     * @param p_detachedFromTemplate if <CODE>true</CODE>s then this workflow
     *    will be detached from the template. This paramter is for
     *    technical purposes only.
     * @param p_owner The workflow's owners principal ID if set, or a missing value
     *        appropriate for clearing the owner should be set.
     * @param p_execUserErrorRuntimeDataClass the complete class name of the
     *        specific runtime data class to be used for storing the error
     *        information if the selected execution user lacks rights on some task.
     * @param p_context The application context.
     * @return the new workflow instance's handle.
     * @exception WorkflowException if an error occurs.
     * @exception CannotStartWorkflowNoEngineException if the workflow
     *  engine is not running.
     */
    public static WorkflowInstanceImpl createInstance(String p_workflowName,
                                                 WorkflowTemplate p_metadata,
                                                 ProcessDefinition p_definition,
                                                 String p_fileEntryId,
                                                 String p_defaultExecutionUserId,
                                                 HashMap<Integer, String> p_executionUsersMap,
                                                 boolean p_detachedFromTemplate,
                                                 String p_owner,
                                                 String p_execUserErrorRuntimeDataClass,
                                                 Context p_context
                                                 )
            throws WorkflowException
      {
        // A template that is not found in the database must be detached, and a template that is
        // found must be attached. Either mismatch is rejected before any work is done.
        if ((TemplateManager.getTemplateByID(
                p_metadata.getID(), p_context) == null)
                    != p_detachedFromTemplate)
          {
            throw new WorkflowException(
                "If using a detached template it should not be stored in the DB. " +
                "If using an attached template it must be stored in the DB.");
          }

        FileSystemEntry l_entry;
        try
          {
            l_entry = FileSystem.findEntryFromEntryIdCrossDocstore(
                p_fileEntryId, false, p_context, "WORKFLOW_LISTENER", null);
          }
        catch (BridelinException l_ex)
          {
            throw new WorkflowException(l_ex);
          }
        if (l_entry == null)
          throw new WorkflowException("The file entry with entryID which "+
              "was inserted into createInstance(...) was not found in the " +
              "file system");

        boolean l_isRecord;
        try
          {
            // Workflows may not start on an entry that lies in records-management space.
            l_isRecord = RecordsManagementUtil.isInRMSpace(l_entry);
          }
        catch (BridelinException l_ex)
          {
            throw new WorkflowException(l_ex);
          }
        if (l_isRecord)
          throw new WorkflowException("Cannot start workflows upon records");

        // An empty string from validate() means the definition is valid. Any other text is the
        // validation message.
        String l_valError = p_definition.validate();
        if (! "".equals(l_valError))
          throw new WorkflowException("Definition invalid: " + l_valError);

        // Standard variables and final elements are added to the caller's definition, so
        // p_definition is changed in place.
        WorkflowLogicDefinitionImpl.addStandardVariables(p_workflowName,
            p_definition, p_metadata, p_detachedFromTemplate, p_owner, p_context);
        WorkflowLogicDefinitionImpl.addFinalStandardElements(p_definition,
            p_defaultExecutionUserId, p_executionUsersMap, p_execUserErrorRuntimeDataClass,
            p_context);

        WorkflowLogicDefinitionImpl.replaceTaskActions(p_definition);

        // The definition is validated again after the standard additions. A failure here comes
        // from the generated parts, not the caller's input, which is why the message reads as an
        // internal error.
        l_valError = p_definition.validate();
        if (! "".equals(l_valError))
          throw new WorkflowException("Definition validation internal error: " +
              l_valError);

        // Every task node must have a task action derived from TaskActionBase after
        // replaceTaskActions has run.
        if (!WorkflowLogicDefinitionImpl.checkTaskCompatibility(p_definition)){
          throw new WorkflowException("Workflow logic generation error " +
            "(template ID=" + p_metadata.getID() + "): The workflow logic " +
            "MUST NOT contain " +
            "task nodes without task action derived from " +
            "TaskActionBase.");
        }

        RuntimeSessionJet l_session = RuntimeFactory.createNewRuntimeSession(
            p_context);
        ProcessInstance l_inst = l_session.createProcessInstance(
            p_definition);

        // "document" and "owner" are set before start(), so the process sees its target and
        // initiator from its first step.
        l_inst.getVariableContext()
          .setVariable("document",
              ValueFactory.createStringValue(l_entry.getEntryID()));

        // The initiator is always the context user, stored as a USER actor. getInitiatorID reads
        // this back.
        l_inst.getVariableContext()
          .setVariable("owner",
              ValueFactory.createActorValue(
                  p_context.getContextUser().getPrincipalID(),
                  "USER"));

        try {
          l_inst.start();
        } catch (WorkflowExecutorNotRunningException l_wfnre){
          throw new CannotStartWorkflowNoEngineException();
        }

        WorkflowInstanceImpl l_docflow = new WorkflowInstanceImpl(l_inst);

        if (XSSLog.m_bWorkflowTrace)
          XSSLog.log(51,
                     "WorkflowInstanceImpl:84" +
                     "@" + Thread.currentThread().getName(),
                     "New workflow instance created. Template ID: " + p_metadata.getID() + " \n"
                     + "Template label: " + p_metadata.getLabel() + " \n"
                     + "FileEntry: " + l_entry.getName() + "("
                          + l_entry.getEntryID() + ")" + " \n"
                     + "detached from template: " + p_detachedFromTemplate + " \n"
                     + "Initiator: " +
                          p_context.getContextUser().getPrincipalID() + " \n"
                     + "FlowID: " + l_docflow.getWorkflowInstanceID());
        return l_docflow;
      }

    /**
     * Gets a workflow instance, but only if it carries the workflow
     * status variable.
     *
     * @param p_id the workflow instance's ID.
     * @param p_lock must be set to <CODE>true</CODE> if the returned
     *        object will be used for writing operations. It guarantees
     *        that the temporarily loaded object will not have out-of-date
     *        data.
     * @param p_context The application context.
     * @return the loaded workflow instance or <CODE>null</CODE> if the
     *         passed ID is invalid.
     * @exception WorkflowException if an error occurs.
     * @exception InstanceOutOfSyncException if the instance to be
     *  locked was changed since last load made in the current session.
     */
    public static WorkflowInstanceImpl getWorkflowInstanceByID(String p_id,
                                                          boolean p_lock,
                                                          Context p_context)
    throws WorkflowException
  {
    WorkflowInstanceImpl l_inst = getWorkflowInstanceByIDNoCheck(p_id, p_lock, p_context);
    if(l_inst == null)
    {
      return null;
    }

    // Instances without "flowStatus" are treated as not found, so a valid ID can still yield null
    // here.
    VariableContextInstance vci = l_inst.getGlobalVariableContext();
    if(!vci.hasVariable("flowStatus"))
    {
      return null;
    }
    return l_inst;
  }

	/**
	 * @param p_context the context for the query
	 * @return the IDs of the running workflow instances which execute custom code
	 * @throws WorkflowException
	 */
	public static String[] getCustomCodeExecutingWorkflows(Context p_context) throws WorkflowException
    {
        RuntimeSessionJet l_sess = RuntimeFactory.createNewRuntimeSession(p_context);

        ComplexProcessQuery l_query = l_sess.createProcessQuery();
        ProcessQuery l_subq = l_query.addSubquery();
        // The "templateIdSrch" criterion limits results to instances created through this workflow
        // API.
        l_subq = addWorkflowApiSpecificCriterion(l_subq);

        l_subq.addCriterion().variableExists("isFlowLate");
        l_subq.addCriterion().executesCustomCode();
        l_subq.addCriterion().isRunning(true);
        String[] l_ids = l_sess.findProcessInstances(l_query);

        return l_ids;
    }

    /**
     * Gets a workflow instance (WITHOUT security check performed).
     *
     * @param p_id the workflow instance's ID.
     * @param p_lock must be set to <CODE>true</CODE> if the returned
     *        object will be used for writing operations. It guarantees
     *        that the temporarily loaded object will not have out-of-date
     *        data.
     * @param p_context The application context.
     * @return the loaded workflow instance or <CODE>null</CODE> if the
     *         passed ID is invalid.
     * @exception WorkflowException if an error occurs.
     * @exception InstanceOutOfSyncException if the instance to be
     *  locked was changed since last load made in the current session.
     */
    public static WorkflowInstanceImpl getWorkflowInstanceByIDNoCheck(String p_id,
                                                          boolean p_lock,
                                                          Context p_context)
    throws WorkflowException
      {
        RuntimeSessionJet l_sess = RuntimeFactory.createNewRuntimeSession(
            p_context);
        ProcessInstance l_inst = l_sess.loadProcessInstance(p_id, p_lock);
        if (l_inst == null)
          return null;
        return new WorkflowInstanceImpl(l_inst);
      }
    /**
     * @param p_initiator initiator's ID; may be <CODE>null</CODE>
     * @param p_templateOwnerId template's owner's ID; may be <CODE>null</CODE>
     * @param p_participant workflow participant's ID; may be <CODE>null</CODE>
     * @param p_workflowName workflow name or its part to be matched;
     *               may be <CODE>null</CODE>
     * @param p_fileEntryId ID of some of entries which are target of
     *               searched workflows; may be <CODE>null</CODE>
     * @param p_isLate if <CODE>true</CODE> then only late workflows will
     *                 be found; if <CODE>false</CODE> then only executing
     *                 non-late will be found. May be <CODE>null</CODE>
     *                 for both kinds.
     * @param p_status filtering with respect to a workflow's status;
     *  if <CODE>null</CODE> then all workflow types are located.
     * @param p_startDateStartInterval if positive then only return workflows
     *         which started after this time
     * @param p_startDateEndInterval if positive then only return workflows
     *         which started before this time
     * @param p_endDateStartInterval if positive then only return workflows
     *         which finished after this time
     * @param p_endDateEndInterval if positive then only return workflows
     *         which finished before this time
     * @param p_additionalFilter null-nullSearch-managerOnlySearch-adminSearch
     * @param p_getCountOnly get total number of matches instead of the instances itself;
     * @param p_maxItems the maxium number of workflow instances to be returned.
     * @param p_context the application's context
     * @return the set of workflow instances matching to the given criteria.
     * @exception WorkflowException if an error occurs.
     */
    public static SearchResult searchWorkflows(String p_initiator,
                                               String p_templateOwnerId,
                                               ActorValue p_participant,
                                               String p_workflowName,
                                               String p_fileEntryId,
                                               Boolean p_isLate,
                                               FlowStatus p_status,
                                               long p_startDateStartInterval,
                                               long p_startDateEndInterval,
                                               long p_endDateStartInterval,
                                               long p_endDateEndInterval,
                                               WorkflowManager.SpecialSearchingFilter p_additionalFilter,
                                               boolean p_getCountOnly,
                                               int p_maxItems,
                                               Context p_context)
    throws WorkflowException
  {
    try
    {
      // Group-membership caches for the searching user and for a USER participant are refreshed
      // before the query runs. The filter and participant criteria depend on them.
      if(p_context.getContextUser() != null)
      {
        updateUserCache(p_context.getContextUser().getPrincipalID(), p_context);
      }
      if(p_participant != null && "USER".equals(p_participant.getPrincipalType()))
      {
        updateUserCache(p_participant.getPrincipalID(), p_context);
      }
    }
    catch(BridelinException e)
    {
      throw new WorkflowException(e);
    }

    RuntimeSessionJet l_sess = RuntimeFactory.createNewRuntimeSession(p_context);

    CompoundProcessQuery l_basicQuery = l_sess.createCompoundQuery();
    ProcessQuery l_subquery = l_basicQuery.createEmptyProcessQuery();
    addCriteriaToProcessQuery(l_subquery, p_templateOwnerId, p_initiator,
                       p_participant, p_workflowName, p_fileEntryId, p_isLate,
                       p_status,
                       p_startDateStartInterval, p_startDateEndInterval,
                       p_endDateStartInterval, p_endDateEndInterval);
    l_basicQuery.setCriterionQuery(l_subquery);

    CompoundProcessQuery l_resultingQuery = l_sess.createCompoundQuery();

    CompoundProcessQuery l_filterQuery = SearchingCommon.getFilterQuery(p_additionalFilter,
                                                                        p_context.getContextUser(),
                                                                        false,
                                                                        p_initiator,
                                                                        p_templateOwnerId,
                                                                        p_participant,
                                                                        l_sess,
                                                                        p_context);
    // The access filter is joined to the basic query with AND only when it is not empty. Otherwise
    // the basic query is used on its own.
    if(! l_filterQuery.isEmpty())
    {
      l_resultingQuery.setAndQuery(Arrays.asList(
                                   new CompoundProcessQuery[] {l_basicQuery,
                                                               l_filterQuery}));
    }
    else
    {
      l_resultingQuery = l_basicQuery;
    }
    // The item limit is applied to the combined query, so it caps results after filtering.
    l_resultingQuery.setMaxItems(p_maxItems);

    ObjectsFound l_wfs = l_sess.findProcessInstances(l_resultingQuery, p_getCountOnly);
    WorkflowInstance[] l_insts = getInstancesFromLower(l_wfs.getProcesses());

    Map<SortableWorkflowData, WorkflowInstance> l_sortedInstances =
        new TreeMap<SortableWorkflowData, WorkflowInstance>();

    for (WorkflowInstance l_wfInst : l_insts)
    {
      // Instances that throw InstanceOutOfSyncException while their sort key is built are left out
      // of the result.
      SortableWorkflowData l_data = getSortableData(l_wfInst);
      if (l_data != null)
      {
        l_sortedInstances.put(l_data, l_wfInst);
      }
    }

    int l_totalMatches = l_wfs.getNumberOfTotalMatches();
    if (!p_getCountOnly)
    {
      // When instances are returned, instances skipped while sorting are subtracted from the
      // engine's match count. Instances cut off by p_maxItems are still counted.
      l_totalMatches -= l_insts.length - l_sortedInstances.size();
    }

    SearchResultImpl l_result =
        new SearchResultImpl((p_getCountOnly ? null :
                l_sortedInstances.values().toArray(new WorkflowInstance[l_sortedInstances.size()])),
              l_totalMatches);
    return l_result;
  }

    /**
     * If the workflow was detached from its original template.
     *
     * @return this workflow's "isDetached" variable contents, or
     *         <CODE>false</CODE> if the variable does not exist
     * @exception WorkflowException if an error occurs.
     */
    public boolean isDetachedFromTemplate() throws WorkflowException
      {
        VariableContextInstance l_context =
            m_instance.getVariableContext();
        // A missing "isDetached" variable means the workflow is not detached.
        return l_context.hasVariable("isDetached")
            && ((BooleanValue)
                l_context.getVariable("isDetached"))
                    .getBooleanVal();
      }

    /**
     * Aborts the current workflow instance unless it has already
     * completed, aborted or it just did not start. You may want
     * to invoke this method on several running WF instances and
     * you do not want to just catch exceptions which may be thrown
     * if for example the WF has already been aborted, completed, etc.
     * When this method is called, the status of the workflow shall change
     * to {@link FlowStatus#DF_ABORTED}.
     *
     * @param p_reason the reason of the abort.
     * @exception com.bridelin.workflow.api.WorkflowException if an error occurs.
     */
    @Override
    public void abort(String p_reason) throws WorkflowException
      {
        // Only running or error workflows are aborted. Other states only produce an info log
        // entry, so abort can be called in bulk without catching exceptions.
        if (canBeAborted())
          {
            setState(FlowStatus.DF_ABORTED);
            // The reason is stored only when the instance already has an "abortReason" variable. A
            // missing variable is not created.
            if (m_instance.getVariableContext().hasVariable("abortReason"))
              m_instance.getVariableContext().setVariable("abortReason",
                                                  ValueFactory.createStringValue(p_reason));

            // Only running tasks with writable variable contexts are marked aborted, and this
            // happens before end() ends the process.
            WorkflowTaskInstance[] l_tasks = this.getTasks(false);
            for (WorkflowTaskInstance l_task : l_tasks)
              {
                if (l_task.getTaskStatus() == WorkflowTaskInstance.TaskStatus.TASK_RUNNING
                    && (! l_task.getVariableContext().isReadOnly()))
                  {
                    ((WorkflowTaskInstanceImpl)l_task).setGeneralTaskStatus(
                        WorkflowTaskInstance.TaskStatus.TASK_ABORTED);
                  }
              }
            m_instance.end();
          }
        else if (XSSLog.m_bInfo)
          {
            XSSLog.log(52,
                       "WorkflowInstanceImpl:308",
                       "Attempt to abort a workflow was made on " +
                       "a workflow which is already aborted. " +
                       "FlowID = " + m_instance.getId());
          }
      }

    /**
     * @return the reason string localization keyword provided to
     * the abort(...) method, an empty string if the workflow is not
     * aborted, or <CODE>null</CODE>
     * @exception WorkflowException if an error occurs
     */
    @Override
    public String getAbortReason() throws WorkflowException
      {
        // A workflow that is not aborted reports an empty string, never null.
        if (! this.getState().equals(WorkflowInstance.FlowStatus.DF_ABORTED))
          return "";

        String l_reason = this.getStringVariableValue("abortReason");
        // A workflow aborted by the engine instead of abort() usually has no stored reason, so a
        // fixed localization keyword is returned in that case.
        if (hasBeenLowlevelAborted()
            && (l_reason == null || l_reason.length() == 0))
          {
            l_reason = "XM_MESSAGE_WF_INTERNAL_ERROR";
          }
        return l_reason;
      }

    /**
     * Returns the workflow owner.
     *
     * @return the workflow owner's ID.
     * @exception WorkflowException if an error occurs.
     */
    @Override
    public String getWorkflowOwnerID() throws WorkflowException
      {
        // Fails with a cast or null error if "workflowOwner" is missing. This differs from the
        // "owner" variable, which holds the initiator.
        ActorValue l_owner = (ActorValue)
		      getGlobalVariableContext().getVariable(
            "workflowOwner");
        return l_owner.getPrincipalID();
      }

    /**
     * Gets the lateness status.
     *
     * @return <CODE>true</CODE> iff the workflow is running and late.
     * @exception WorkflowException if an error occurs.
     */
    @Override
    public boolean isLate() throws WorkflowException
      {
        if (! this.isRunning())
          return false;
        // Only asked while running. The "isFlowLate" variable must then exist and hold a
        // BooleanValue.
        return ((BooleanValue)
		        m_instance.getVariableContext().getVariable(
                "isFlowLate"))
		                    .getBooleanVal();
      }

    /**
     * @return <CODE>true</CODE> iff the workflow has been started
     *         already and it hasn't finished yet.
     * @exception WorkflowException if an error occurs
     */
    @Override
    public boolean isRunning() throws WorkflowException
      {
        return (! m_instance.hasEnded() && ! m_instance.isBeforeStart());
      }


    /**
     * Removes this workflow instance from the database.
     *
     * @exception WorkflowException if an error occurs.
     */
    @Override
    public void delete() throws WorkflowException
      {
        m_instance.delete();
      }

    /**
     * @return the name of this workflow instance or <CODE>null</CODE>
     *         if such does not exist
     * @exception WorkflowException if an error occurs
     */
    @Override
    public String getName() throws WorkflowException
      {
        return getStringVariableValue("workflowName");
      }

    /**
     * @return initiator's ID
     * @exception WorkflowException if an error occurs
     */
    @Override
    public String getInitiatorID() throws WorkflowException
      {
        String l_principalId =
            ((ActorValue)m_instance.getVariableContext().getVariable(
                "owner")).getPrincipalID();
          return l_principalId;
      }

    /**
     * @return the date of start (<= current date) if this workflow
     *         has been started already; otherwise <CODE>null</CODE>
     * @exception WorkflowException if an error occurs
     */
    @Override
    public java.sql.Timestamp getStartTimestamp() throws WorkflowException
      {
        final java.util.Date l_date = m_instance.getStartTime();
        return l_date == null ? null : new
            java.sql.Timestamp(m_instance.getStartTime().getTime());
      }

    /**
     * @return the date of end (<= current date) if this workflow has
     *         already finished; in all other cases <CODE>null</CODE>;
     * @exception WorkflowException if an error occurs
     */
    @Override
    public java.sql.Timestamp getEndTimestamp() throws WorkflowException
      {
        final java.util.Date l_date = m_instance.getEndTime();
        return l_date == null ? null : new
                    java.sql.Timestamp(l_date.getTime());
      }

    /**
     * Determines if this workflow instance can be aborted.
     *
     * @return <CODE>true</CODE> iff this workflow instance can be aborted.
     * @exception WorkflowException if an error occurs.
     */
    @Override
    public boolean canBeAborted() throws WorkflowException
      {
	      // getState() is called up to twice here, and each call re-reads the status variable.
	      return getState() == FlowStatus.DF_ERROR || getState() == FlowStatus.DF_RUNNING;
      }

    /**
     * Gets the current state of the current workflow instance.
     *
     * @return this workflow's actual status
     * @exception WorkflowException if an error occurs
     */
    @Override
    public FlowStatus getState() throws WorkflowException
      {
        String l_status = getStringVariableValue(
                    "flowStatus");
        if (l_status == null)
          {
            // Refreshes the instance before throwing, so a later call may read a current status
            // instead of the same missing value.
            m_instance.refreshInstance(false);
            throw new WorkflowException("WF Status is null");
          }
        // The stored status is adjusted against the engine's own ended flag. A process that ended
        // while marked running or error is reported as aborted. A process marked completed that
        // has not ended yet is still reported as running.
        FlowStatus l_toRet = FlowStatus.valueOf(l_status);
        if (m_instance.hasEnded()
            && (l_toRet == FlowStatus.DF_ERROR
                || l_toRet==FlowStatus.DF_RUNNING))
          {
            l_toRet = FlowStatus.DF_ABORTED;
            // Remembers that the abort came from the engine ending the process, not from abort().
            // getAbortReason uses this to supply an internal-error reason.
            m_lowlevelAborted = true;
          }
        if (l_toRet == FlowStatus.DF_COMPLETED && ! m_instance.hasEnded())
          {
            l_toRet = FlowStatus.DF_RUNNING;
          }
	      return l_toRet;
      }

    /**
     * Gets the target of this workflow instance.
     *
     * @return the target object of the workflow or <CODE>null</CODE>
     *         if it does not exist.
     * @exception WorkflowException if an error occurs.
     */
    @Override
    public FileSystemEntry getWorkflowTarget() throws WorkflowException
      {
        try
          {
            return FileSystem.findEntryFromEntryIdCrossDocstore(
                getFileEntryId(), false, getContext(),
                    "WORKFLOW_LISTENER", null);
          }
        catch (BridelinException l_ex)
          {
            throw new WorkflowException(l_ex);
          }
      }

    /**
     * Gets workflow tasks.
     *
     * @param p_allTasks if <CODE>true</CODE> then all tasks are returned,
     *        otherwise only running ones.
     * @return the tasks.
     * @exception WorkflowException if an error occurs
     */
    @Override
    public WorkflowTaskInstance[] getTasks(boolean p_allTasks)
            throws WorkflowException
      {
        TaskInstance[] l_tasks;
        if (p_allTasks)
          l_tasks = m_instance.findAllTasks();
        else
          l_tasks = m_instance.findTasks();
        WorkflowTaskInstance[] l_rets = new WorkflowTaskInstance[l_tasks.length];
        for (int i = 0; i < l_tasks.length; i++)
          l_rets[i] = new WorkflowTaskInstanceImpl(l_tasks[i]);
        return l_rets;
      }

    /**
     * @return this workflow's instance ID
     * @exception WorkflowException if an error occurs
     */
    @Override
    public String getWorkflowInstanceID() throws WorkflowException
      {
        return m_instance.getId();
      }

    /**
     * @return the template ID stored in this instance's searching
     *         variable, or <CODE>null</CODE> if it does not exist
     * @exception WorkflowException if an error occurs
     */
    public String getTemplateIDFast() throws WorkflowException
      {
        return getStringVariableValue("templateIdSrch");
      }

    /** Gets the workflow template description. Note that it is always
     *  non-null but some of its fields may be empty.
     *
     * @return the template, being not connected to the created workflow
     *  instance through a live reference so that its contents
     *  are only a description of why the original template looked
     *  like at the moment of starting the workflow.
     * @exception WorkflowException if an error occurs.
     */
    @Override
    public WorkflowTemplate getTemplate() throws WorkflowException
      {
        WorkflowTemplate l_template =
            new WorkflowTemplateImpl(
                getLongStringVariableValue(
                    "templateMetaXml"), getContext());
        // Detached workflows get a fixed placeholder ID, so the returned template does not point
        // at a stored template.
        if (isDetachedFromTemplate())
          ((WorkflowTemplateImpl)l_template).setID(
            "ABSOLUTELY.NO.TEMPLATE");
        l_template.setTemplateExtension(getTemplateExtensionXml());
        // The returned template is only a description of the template at start time, so saving is
        // disabled.
        l_template.disableSaving();
        return l_template;
      }

    public String getTemplateExtensionXml() throws WorkflowException
      {
        return getLongStringVariableValue(
            "templateXml");
      }

    /** <STRONG>INTERNAL:</STRONG> Sets the workflow's state.
     *
     * @param p_newState state to be set
     * @exception WorkflowException if an error occurs.
     */
    public void setState(FlowStatus p_newState) throws WorkflowException
      {
        // Setting the state does nothing if the instance has no "flowStatus" variable.
        if (m_instance.getVariableContext().hasVariable(
            "flowStatus"))
          m_instance.getVariableContext().setVariable(
              "flowStatus",
                  ValueFactory.createStringValue(p_newState.toString()));
      }

    /**
     * <STRONG>INTERNAL</STRONG>. Sets or unsets the error state of
     * this workflow.
     *
     * @param p_set if <CODE>true</CODE> then sets the error state
     *     otherwise unsets the error state unless any task is in error state.
     * @exception WorkflowException if an error occurs
     */
    public void setErrorState(boolean p_set) throws WorkflowException
      {
        // A request to clear the error state is turned into a request to set it if any task,
        // running or not, is still in error. Aborted workflows skip this scan.
        if (! p_set && getState() != WorkflowInstance.FlowStatus.DF_ABORTED)
          {
            WorkflowTaskInstance[] l_tasks = this.getTasks(true);
            for (WorkflowTaskInstance l_task : l_tasks)
              {
                if (l_task.getTaskStatus().equals(WorkflowTaskInstance.TaskStatus.TASK_ERROR))
                  {
                    p_set = true;
                    break;
                  }
              }
          }
        // Clearing applies only to a workflow currently in error. Any other state is left as it
        // is.
        if (! p_set && getState() != WorkflowInstance.FlowStatus.DF_ERROR)
          return;
        // Aborted and completed workflows are final and are never moved into the error state.
        if (p_set && (getState() == FlowStatus.DF_ABORTED
            || getState() == FlowStatus.DF_COMPLETED))
          {
            return;
          }
        setState(p_set ? WorkflowInstance.FlowStatus.DF_ERROR
            : WorkflowInstance.FlowStatus.DF_RUNNING);
      }

    /**
     * <STRONG>INTERNAL</STRONG>. Gets all running workflows on
     * a given workflow template. Returns workflows, regardless
     * of their being in error.
     *
     * @param p_templateId the ID of the template
     * @param p_maxItems the maxium number of workflow instances to be returned.
     * @param p_context the application context
     * @return the running workflows
     * @throws WorkflowException
     */
    public static WorkflowInstance[] getWorkflowsRunningOnTemplate(
        String p_templateId, int p_maxItems, Context p_context)
            throws WorkflowException
      {
        RuntimeSessionJet l_session = RuntimeFactory.createNewRuntimeSession(
            p_context);
        ComplexProcessQuery l_queryComp = l_session.createProcessQuery();
        ProcessQuery l_query = l_queryComp.addSubquery();
        ProcessQueryCriterion l_crit = l_query.addCriterion();
        l_crit.varValueEquals("templateIdSrch",
            new VariableValue[]{
                ValueFactory.createStringValue(p_templateId)},
                    ProcessQueryCriterion.SEARCH_BY_NAME);
        l_query.addCriterion().isRunning(true);
        // p_maxItems caps the number of running instances returned for the template.
        l_queryComp.setMaxItems(p_maxItems);

        String[] l_insts = l_session.findProcessInstances(l_queryComp);
        // Every ID returned by the engine must load. One missing instance makes the whole call
        // fail.
        return getInstancesByIds(l_insts, p_context);
      }

    /**
     * Returns the execution user set for the given step.
     *
     * @param p_stepID the task ID of the step from which the execution
     *        user is asked for
     * @return the user
     * @exception WorkflowException if an error occurs
     */
    @Override
    public String getExecutionUser(int p_stepID) throws WorkflowException
      {
        String l_name = WorkflowLogicDefinition.createStepSpecificVariableName(
            p_stepID, "stepExecutionUser");
        if (m_instance.getVariableContext().hasVariable(l_name))
          {
            StringValue l_executionUser = (StringValue)
                m_instance.getVariableContext().getVariable(l_name);
            return l_executionUser.getStringVal();
          }
        else
          throw new WorkflowException("The execution user in step " +
              p_stepID + " is not defined");
      }

    public void lock() throws WorkflowException
      {
        ((ProcessInstanceImpl)m_instance).lockProcess();
      }

    /**
     * Sets the execution user for the given step of this instance,
     * overwriting any previous setting.
     *
     * @param p_principalID the user's principal ID.
     * @param p_stepID the task ID of the step to which the execution
     *     user should be set.
     * @exception WorkflowException if an error occurs.
     */
    @Override
    public void setExecutionUser(String p_principalID, int p_stepID)
            throws WorkflowException
      {
        UserBase l_user = null;
        try
          {
            l_user = InternalUsersUtil.findUserCached(p_principalID);
          }
        catch (BridelinException l_ex)
          {
            throw new WorkflowException(l_ex);
          }
        // The user must exist before the step variable is touched.
        if (l_user == null)
          throw new WorkflowException("The exection user " +
              p_principalID + " does not exist.");
        String l_name = WorkflowLogicDefinition.createStepSpecificVariableName(
            p_stepID, "stepExecutionUser");
        StringValue l_varValue = ValueFactory.createStringValue(p_principalID);
        VariableContextInstance l_vars = m_instance.getVariableContext();
        if (l_vars.hasVariable(l_name))
          {
            // The variable is written only when the value changes, which avoids a needless write.
            if (! ((StringValue)l_vars.getVariable(l_name)).getStringVal()
                .equals(p_principalID))
              l_vars.setVariable(l_name, l_varValue);
          }
        else
          throw new WorkflowException("Internal error when generating "+
              "the structure of this workflow instance. The step-specific "+
              "variable for storing the execution user for step ID = " +
              p_stepID + " is missing.");
      }

    /**
     * For internal use.
     *
     * @return the application context
     * @exception WorkflowException if an error occurs
     */
    public Context getContext() throws WorkflowException
      {
        return m_instance.getContext();
      }

    /**
     * <STRONG>INTERNAL</STRONG>. Gets the process definition corresponding to
     * this WF instance.
     *
     * @return this instance's definition
     * @exception WorkflowException if an error occurs
     */
    @Override
    public ProcessDefinition getProcessDefinition() throws WorkflowException
      {
        return m_instance.getProcessDefinition();
      }

    @Override
    public VariableContextInstance getGlobalVariableContext()
        throws WorkflowException
      {
        return m_instance.getVariableContext();
      }

    /**
     * INTERNAL. Changes this instance's technical purpose flag.
     *
     * @param p_value the new flag value.
     */
    public void setTechnicalInstance(boolean p_value)
      {
        ((ProcessInstanceImpl)m_instance).setTechnicalInstance(p_value);
      }

    /**
     * Links this workflow to a logically preceding workflow.
     *
     * @param p_instance the instance to be linked to or <CODE>null</CODE>.
     * @exception WorkflowException if an error occurs.
     */
    @Override
    public void linkToWorkflow(WorkflowInstance p_instance)
        throws WorkflowException
      {
        // Passing null clears the link by storing a null value. The variable itself must already
        // exist.
        if (m_instance.getVariableContext().hasVariable(
              "reservedVar2"))
          {
            VariableValue l_variableValue = null;
            if(p_instance != null)
            {
              l_variableValue = ValueFactory.createStringValue(p_instance.getWorkflowInstanceID());
            }

            m_instance.getVariableContext().setVariable(
                  "reservedVar2", l_variableValue);
          }
        else
          throw new WorkflowException("The variable for storing "+
              "linked workflow was not found.");
      }

    /**
     * @return the linked workflow instance or <CODE>null</CODE>
     * @throws WorkflowException
     */
    @Override
    public WorkflowInstance getLinkedToWorkflow() throws WorkflowException
      {
        final String l_instanceId = getStringVariableValue(
            "reservedVar2");
        if (l_instanceId != null)
          return WorkflowManager.getWorkflowInstanceByID(l_instanceId,
              this.getContext());
        return null;
      }

    /**
     * INTERNAL. Marks this instance as not persistent.
     * @throws WorkflowException
     */
    @Override
    public void setNotPersistent() throws WorkflowException
      {
        ((ProcessInstanceImpl)m_instance).setPersistent(false);
      }

    protected WorkflowInstanceImpl(ProcessInstance p_instance)
        throws WorkflowException
      {
        m_instance = p_instance;
      }
    /**
     * <STRONG>INTERNAL</STRONG>. Sorting key for search results: late
     * workflows first, then the most recently started, then by target
     * document ID.
     */
    private static class SortableWorkflowData implements Comparable<SortableWorkflowData>
      {
        @Override
        public int compareTo(SortableWorkflowData p_wfData)
          {
            // Late workflows sort before workflows that are not late.
            if (m_late != p_wfData.m_late)
              {
                if (m_late)
                  return -1;
                else
                  return 1;
              }

            // Null start times sort after any non-null start time. The check on inequality first
            // keeps two nulls from returning here, so they fall through to the document
            // comparison.
            if (m_startTime != p_wfData.m_startTime && m_startTime == null)
              {
                return 1;
              }
            if (m_startTime != p_wfData.m_startTime
                && p_wfData.m_startTime == null)
              {
                return -1;
              }
            // Later start times come first: if this start is before the other, this object sorts
            // after it. For example, a start of 10:00 sorts after a start of 11:00.
            if (m_startTime != null && p_wfData.m_startTime != null
                && (! m_startTime.equals(p_wfData.m_startTime)) )
              {
                if (m_startTime.before(p_wfData.m_startTime))
                  return 1;
                else
                  return -1;
              }

            // The next tie-breaker is the target document ID. Two instances on the same document
            // with equal lateness and start time are ordered by instance ID.
            if (m_file.equals(p_wfData.m_file))
              return m_id.compareTo(p_wfData.m_id);
            else
              return m_file.compareTo(p_wfData.m_file);
          }
        /**
         * Builds a sort key from an instance. Only WorkflowInstanceImpl is accepted, because the
         * key reads the underlying process instance directly.
         */
        private SortableWorkflowData(WorkflowInstance p_inst)
          throws WorkflowException
          {
            if (p_inst == null)
              throw new WorkflowException(
                  "Workflow instance may not be null.");

            if (! (p_inst instanceof WorkflowInstanceImpl))
              throw new WorkflowException(
                  "Workflow instance can't be casted to WorkflowInstanceImpl.");

            WorkflowInstanceImpl l_inst = (WorkflowInstanceImpl)p_inst;
            VariableContextInstance l_varContext
                = p_inst.getGlobalVariableContext();
            // An ended workflow is never treated as late, whatever its "isFlowLate" variable
            // holds. For a running workflow the variable must exist and hold a BooleanValue, or
            // the cast or lookup fails.
            m_late = ! l_inst.m_instance.hasEnded()
                && ((BooleanValue)l_varContext.getVariable(
                    "isFlowLate")).getBooleanVal();
            // The start timestamp may be null for an instance that has not started. compareTo
            // allows for that.
            m_startTime = p_inst.getStartTimestamp();
            m_id = p_inst.getWorkflowInstanceID();
            // The "document" variable must exist and hold a StringValue. m_file must be non-null
            // because compareTo calls equals on it.
            m_file = ((StringValue)l_varContext.getVariable(
                "document")).getStringVal();
          }
        private boolean m_late = false;
        private java.util.Date m_startTime = null;
        private String m_file = "";
        private String m_id = "";
      }

    /**
     * @param p_entry this workflow's new target file
     * @exception WorkflowException if an error occurs.
     */
    @Override
    public void setWorkflowTarget(FileSystemEntry p_entry)
        throws WorkflowException
      {
        // The target may be changed only while the workflow is running or in error.
        if (getState() != FlowStatus.DF_RUNNING
            && getState() != FlowStatus.DF_ERROR)
          throw new WorkflowException(
            "Attempt to change the workflow target for a not running " +
            "workflow (id=" + this.getWorkflowInstanceID() +
            ", status=" + getState() + ")");
        if (p_entry == null)
          throw new WorkflowException(
              "It is not allowed to remove the workflow target from the "+
              "workflow.");
        VariableContextInstance l_context = m_instance.getVariableContext();
        if (l_context.hasVariable("document"))
          l_context.setVariable(
              "document",
              ValueFactory.createStringValue(p_entry.getEntryID()));
        else
          throw new WorkflowException("The variable for storing "+
              "the workflow target was not found");
      }

    private String getFileEntryId() throws WorkflowException
      {
        String l_id = getStringVariableValue(
            "document");
        // A missing "document" variable becomes an empty ID, never null.
        if (l_id == null)
          l_id = "";
        return l_id;
      }

    private String getLongStringVariableValue(String p_varName)
      throws WorkflowException
      {
        VariableContextInstance l_context = m_instance.getVariableContext();
        if (l_context.hasVariable(p_varName))
          {
            return ((LongStringValue)
                m_instance.getVariableContext().getVariable(p_varName))
                    .getStringVal();
          }
        else
          return null;
      }

    private String getStringVariableValue(String p_varName)
      throws WorkflowException
      {
        VariableContextInstance l_context = m_instance.getVariableContext();
        if (l_context.hasVariable(p_varName))
          {
            return ((StringValue)
                m_instance.getVariableContext().getVariable(p_varName))
                    .getStringVal();
          }
        else
          return null;
      }

    private boolean hasBeenLowlevelAborted()
      throws WorkflowException
      {
        if (m_lowlevelAborted)
          return true;
        // getState() is called only for its side effect of setting m_lowlevelAborted; its return
        // value is ignored.
        getState(); // sets m_lowlevelAborted if applicable
        return m_lowlevelAborted;
      }

    private static ProcessQuery addWorkflowApiSpecificCriterion(
        ProcessQuery p_query)
        throws WorkflowException
      {
        p_query.addCriterion().variableExists(
               "templateIdSrch");
        return p_query;
      }

    private static WorkflowInstance[] getInstancesByIds(String[] p_ids,
                                                        Context p_context)
        throws WorkflowException
      {
        List<WorkflowInstance> l_newInsts = new ArrayList<WorkflowInstance>();
        for (int i = 0; i < p_ids.length; i++)
          {
            final WorkflowInstance l_newWf =
                getWorkflowInstanceByIDNoCheck(p_ids[i], false, p_context);
            if (l_newWf == null)
              {
                throw new WorkflowException("Found null workflow " + p_ids[i]);
              }
            l_newInsts.add(l_newWf);
          }
        return (l_newInsts.toArray(new WorkflowInstance[0]));
      }

    private static WorkflowInstance[] getInstancesFromLower(ProcessInstance[] p_instances)
      throws WorkflowException
    {
      List<WorkflowInstance> l_newInsts = new ArrayList<WorkflowInstance>();
      for(int i = 0; i < p_instances.length; i++)
      {
        final WorkflowInstance l_newWf =
            new WorkflowInstanceImpl(p_instances[i]);
        l_newInsts.add(l_newWf);
      }

      return l_newInsts.toArray(new WorkflowInstance[0]);
    }

    private static SortableWorkflowData getSortableData(WorkflowInstance p_inst)
          throws WorkflowException
        {
          try
            {
              return new SortableWorkflowData(p_inst);
            }
          catch (InstanceOutOfSyncException l_oose)
            {
              return null;
            }
        }

    private static void addCriteriaToProcessQuery(
        ProcessQuery p_query,
        String p_templateOwnerId, String p_initiator, ActorValue p_participant,
        String p_workflowName, String p_fileEntryId, Boolean p_isLate,
        FlowStatus p_status,
        long p_startDateStartInterval, long p_startDateEndInterval,
        long p_endDateStartInterval, long p_endDateEndInterval)
        throws WorkflowException
      {
        // A lateness filter is valid only together with the running status.
        if (p_isLate != null
            && p_status != WorkflowInstance.FlowStatus.DF_RUNNING)
          {
            throw new WorkflowException(
                "Internal error: Late and status not in sync.");
          }
        ProcessQuery l_subquery = p_query;
        SearchingCommon.insertCommonSearchingCriteria(l_subquery,
            p_templateOwnerId, p_participant, p_initiator,
            p_workflowName, p_fileEntryId,
            p_startDateStartInterval, p_startDateEndInterval,
            p_endDateStartInterval, p_endDateEndInterval);


        ProcessQueryCriterion l_crit = l_subquery.addCriterion();
        // A running search also matches "completed" status values. getState reports
        // completed-but-not-ended instances as running, and isRunning(true) narrows these to
        // processes that are still live.
        if (p_status == WorkflowInstance.FlowStatus.DF_RUNNING)
          {
            l_crit.varValueEquals(
                "flowStatus",
                new VariableValue[]{
                    ValueFactory.createStringValue(
                        FlowStatus.DF_RUNNING.toString()),
                    ValueFactory.createStringValue(
                        FlowStatus.DF_COMPLETED.toString())},
                        ProcessQueryCriterion.SEARCH_BY_NAME);
            l_crit = l_subquery.addCriterion();
            l_crit.isRunning(true);
            l_crit = l_subquery.addCriterion();
            // l_crit is reset after every criterion that is used, so the last criterion added is
            // always left unfilled.
            if (p_isLate != null)
               {
                  l_crit.varValueEquals(
                        "isFlowLate",
                        new VariableValue[]{
                              ValueFactory.createBooleanValue(p_isLate.booleanValue())},
                        ProcessQueryCriterion.SEARCH_BY_NAME);
               l_crit = l_subquery.addCriterion();
               }
          }
        else if (p_status == WorkflowInstance.FlowStatus.DF_ABORTED)
          {
            // An aborted search also matches ended processes whose status still reads running or
            // error. getState reports those as aborted.
            l_crit.varValueEquals(
                "flowStatus",
                new VariableValue[]{ValueFactory.createStringValue(
                                          WorkflowInstance.FlowStatus.
                                          DF_RUNNING.toString()),
                                     ValueFactory.createStringValue(
                                          WorkflowInstance.FlowStatus.
                                          DF_ABORTED.toString()),
                                     ValueFactory.createStringValue(
                                          WorkflowInstance.FlowStatus.
                                          DF_ERROR.toString()),
                                    },
                                    ProcessQueryCriterion.SEARCH_BY_NAME);
            l_crit = l_subquery.addCriterion();
            l_crit.isRunning(false);
            l_crit = l_subquery.addCriterion();
          }
        else if (p_status == WorkflowInstance.FlowStatus.DF_COMPLETED)
          {
            l_crit.varValueEquals(
                "flowStatus",
                new VariableValue[]{ValueFactory.createStringValue(
                                          WorkflowInstance.FlowStatus.
                                          DF_COMPLETED.toString())},
                                    ProcessQueryCriterion.SEARCH_BY_NAME);
            l_crit = l_subquery.addCriterion();
            l_crit.isRunning(false);
            l_crit = l_subquery.addCriterion();
          }
        else if (p_status == WorkflowInstance.FlowStatus.DF_ERROR)
          {
            l_crit.varValueEquals(
                "flowStatus",
                new VariableValue[] {
                    ValueFactory.createStringValue(
                        WorkflowInstance.FlowStatus.DF_ERROR.toString())},
                    ProcessQueryCriterion.SEARCH_BY_NAME);
            l_crit = l_subquery.addCriterion();
            l_crit.isRunning(true);
            l_crit = l_subquery.addCriterion();
          }
        else if (p_status != null)
          throw new WorkflowException("Unsupported workflow status "+
              p_status.toString());
      }
    private static void updateUserCache(String p_principalID, Context p_context) throws
      WorkflowException
      {
        try
        {
          SafePrincipal l_safePrincipal = WorkflowWebuiCommon.findPrincipalSafe(p_principalID);
          // Only user principals have their group-membership digest checked. Other principal types
          // are skipped.
          if(l_safePrincipal.isUser())
          {
            GlobalUserCacheManager.validateGroupMembershipDigest(
                p_principalID, "BRIDELIN_POOL", p_context);
          }
        }
        catch(BridelinException l_xe)
        {
          throw new WorkflowException(l_xe);
        }
      }

    private ProcessInstance m_instance = null;
    private boolean m_lowlevelAborted = false;

    /**
     * Registers this class's revision string with ClassVersionCache once, when the class is
     * loaded.
     */
    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/WorkflowInstanceImpl.java#40 $");
      }
}
