package com.bridelin.workflow.api.docflow;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.webui.docflow.DocflowDispatcher;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.WorkflowInstance.FlowStatus;
import com.bridelin.workflow.api.docflow.WorkflowTaskInstance.TaskStatus;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.docflowjet.ProxyUserUtil;
import com.bridelin.workflow.docflowjet.WorkflowInstanceImpl;
import com.bridelin.workflow.docflowjet.WorkflowTaskInstanceImpl;

import java.util.HashMap;

/**
 * Defined methods provide access to workflow instances and workflow tasks
 * which are subjects of workflow logic.
 *
 */
public class WorkflowManager
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/docflow/WorkflowManager.java#28 $");
	}


	/**
	 * Defines possible filters for workflows or tasks for managers/admins
	 * or users that are normal users according to workflow engine.
	 * Not all filters are available for all methods that search workflows or tasks.
	 */
	public enum SpecialSearchingFilter
	{
		/**
		 * Default filter; means no space admin relation-ship
		 */
		NO_FILTER,

		/**
		 * Filter to limit searching objects (workflows/tasks) for the owner. Usable from p_context of space admin
		 */
		FILTER_WORKFLOW_OWNER,

		/**
		 * Filter to limit searching objects (workflows/tasks) for the administrator. Usable from p_context of space admin
		 */
		FILTER_WORKFLOW_ADMIN,

		/**
		 * Filter for objects in which user takes a place other than owner or admin (who are participant).
 		 * Usable from p_context of space admin
		 */
		FILTER_WORKFLOW_PARTICIPANT,

		/**
		 * Filter for objects in which user takes a place either of owner, admin and participant. Whether or not
		 * the condition is fulfilled as "or" or "and" depends on the entities taken as search criteria.
		 * Usable from p_context of space admin
		 */
		FILTER_ONEOF_OWNER_ADMIN_PARTICIPANT
	}



	/**
	 * Create a new workflow instance from process definition and store runtime
	 * variable data.
	 * @param p_workflowName - name of workflow that is to be created. Can be any string.
	 *        Cannot be null.
	 * @param p_metadata - workflow template metadata necessary for managing of workflow instance.
	 *        Metadata corresponds to the logic definition of realized change request that spawns
	 *        p_definition; it is not used for spawning new workflow instances; rather, semantics
	 *        and relations.
	 * @param p_definition - process definition which is specific realization of workflow
	 *        template corresponding to p_metadata argument. Cannot be null.
	 * @param p_fileEntryID - ID of file entry to be used for this workflow. Must represent valid file entry,
	 *        cannot be null.
	 * @param p_defaultExecutionUserID - default user ID on which identity the tasks in this workflow will execute.
	 *        Usually, the value of this argument will be als ID of the owner.
	 * @param p_detachedFromTemplate - indication whether this workflow instance is going to be completely
	 *        standalone to its template or not. Useful for determining instances belonging to template for supporting
	 *        all cascades.
	 * @param p_ownerId - ID of owner of created workflow instance. Cannot be null.
	 * @param p_executionUserErrorTaskRuntimeDataClass - name of task runtime data class that is to be used in
	 *        the automatically opened error tasks that are created when anything wrong happens to work of service tasks
	 *        in workflow
	 * @param p_context -- context of caller. Cannot be null.
	 * @return -- new instance of non-started instance of the process definition passed in p_definition;
	 *            instance has all runtime variable data attached.
	 * @exception WorkflowException
	 */
	public static WorkflowInstance createInstance (
			String p_workflowName, WorkflowTemplate p_metadata,
			ProcessDefinition p_definition, String p_fileEntryID,
			String p_defaultExecutionUserID, boolean p_detachedFromTemplate,
			String p_ownerId, String p_executionUserErrorTaskRuntimeDataClass,
			Context p_context)
			throws WorkflowException
	{
		// Starts with an empty map of runtime variable data; the caller supplies none through this
		// overload.
		return WorkflowInstanceImpl.createInstance(
				p_workflowName, p_metadata,	p_definition, p_fileEntryID,
				p_defaultExecutionUserID,
				new HashMap<> (),
				p_detachedFromTemplate, p_ownerId,
				p_executionUserErrorTaskRuntimeDataClass, p_context);
	}


	/**
	 * Create a new workflow instance from process definition and store runtime
	 * variable data.
	 * This version of createInstance will assign TaskRuntimeData as task runtime data class used on
	 * automatic error task tasks and context user as workflow owner.
	 * @param p_workflowName - name of workflow that is to be created. Can be any string.
	 *        Cannot be null.
	 * @param p_metadata - workflow template metadata necessary for managing of workflow instance.
	 *        Metadata corresponds to the logic definition of realized change request that spawns
	 *        p_definition; it is not used for spawning new workflow instances; rather, semantics
	 *        and relations.
	 * @param p_definition - process definition which is specific realization of workflow
	 *        template corresponding to p_metadata argument. Cannot be null.
	 * @param p_fileEntryID - ID of file entry to be used for this workflow. Must represent valid file entry,
	 *        cannot be null.
	 * @param p_templateXml - not used by this method.
	 * @param p_defaultExecutionUserID - default user ID on which identity the tasks in this workflow will execute.
	 *        Usually, the value of this argument will be als ID of the owner.
	 * @param p_detachedFromTemplate - indication whether this workflow instance is going to be completely
	 *        standalone to its template or not. Useful for determining instances belonging to template for supporting
	 *        all cascades.
	 * @param p_context -- context with proper user.
	 * @return -- new instance of non-started instance of the process definition passed in p_definition;
	 *            instance has all runtime variable data attached.
	 * @exception WorkflowException
	 */
	public static WorkflowInstance createInstance (
			String p_workflowName, WorkflowTemplate p_metadata,
			ProcessDefinition p_definition, String p_fileEntryID, String p_templateXml,
			String p_defaultExecutionUserID, boolean p_detachedFromTemplate,
			Context p_context)
			throws WorkflowException
	{
		// The context user becomes the owner, and TaskRuntimeData is used for error tasks.
		String l_ownerId = p_context.getContextUser().getPrincipalID();

		return createInstance(
				p_workflowName, p_metadata, p_definition, p_fileEntryID, p_defaultExecutionUserID,
				p_detachedFromTemplate, l_ownerId, TaskRuntimeData.class.getName(),
				p_context);
	}


	/**
	 * Create a new workflow instance from process definition and store runtime
	 * variable data.
	 * This version of createInstance will translate label of p_metadata as workflow name
	 * and will assign TaskRuntimeData as task runtime data class used on
	 * automatic error task tasks and context user as workflow owner.
	 *
	 * @param p_metadata - workflow template metadata necessary for managing of workflow instance.
	 *        Its label is used as the workflow name. Cannot be null.
	 * @param p_definition - process definition which is specific realization of workflow
	 *        template corresponding to p_metadata argument. Cannot be null.
	 * @param p_fileEntryID - ID of file entry to be used for this workflow. Must represent valid file entry,
	 *        cannot be null.
	 * @param p_templateXml - not used by this method.
	 * @param p_defaultExecutionUserID - default user ID on which identity the tasks in this workflow will execute.
	 *        Usually, the value of this argument will be als ID of the owner.
	 * @param p_detachedFromTemplate - indication whether this workflow instance is going to be completely
	 *        standalone to its template or not. Useful for determining instances belonging to template for supporting
	 *        all cascades.
	 * @param p_context -- context with proper user.
	 * @return -- new instance of non-started instance of the process definition passed in p_definition;
	 *            instance has all runtime variable data attached.
	 * @exception WorkflowException
	 */
	public static WorkflowInstance createInstance (
			WorkflowTemplate p_metadata,
			ProcessDefinition p_definition, String p_fileEntryID, String p_templateXml,
			String p_defaultExecutionUserID, boolean p_detachedFromTemplate,
			Context p_context)
			throws WorkflowException
	{
		// The template label is translated for the caller's context, so the same template can
		// yield differently named instances per user locale.
		String l_workflowName = DocflowDispatcher.trans (p_metadata.getLabel(), p_context);

		return createInstance(
				l_workflowName, p_metadata, p_definition, p_fileEntryID, p_templateXml,
				p_defaultExecutionUserID, p_detachedFromTemplate, p_context);
	}


	/**
	 * Retrieves non-locked instance of workflow with ID equal to p_id.
	 * @param p_id - non-null ID of workflow instance
	 * @param p_context -- non-null valid context
	 * @return persistent instance of workflow or NULL if no such workflow can be found with ID of p_id argument
	 * @exception WorkflowException
	 */
	public static WorkflowInstance getWorkflowInstanceByID (String p_id, Context p_context)
			throws WorkflowException
	{
		// Not locked, so nothing needs closing afterwards.
		return getWorkflowInstanceByID(p_id, false, p_context);
	}


	/**
	 * Retrieves instance of workflow with ID equal to p_id.
	 * @param p_id - non-null ID of workflow instance
	 * @param p_lock - indication, whether this method call will result in locking the object in
	 * 				database or not. <i>MUST be closed when not in use anymore</i>
	 * @param p_context -- non-null valid context
	 * @return persistent instance of workflow or NULL if no such workflow can be found with ID of p_id argument
	 * @exception WorkflowException
	 */
	public static WorkflowInstance getWorkflowInstanceByID (String p_id, boolean p_lock, Context p_context)
			throws WorkflowException
	{
		// When p_lock is true the returned instance holds a database lock and must be closed by
		// the caller.
		return WorkflowInstanceImpl.getWorkflowInstanceByID(p_id, p_lock, p_context);
	}


	/**
	 * Returns up to p_maxNumber of workflow instances for user with p_userID that match the given
	 * criteria (status, file entry and date interval).
	 * @param p_userID -- ID of user whose workflows should be searched; must be the context user
	 * @param p_fileEntryID -- ID of file entry to which instances are bound. Cannot be null
	 * @param p_dateIntervalBegin -- timestamp as number of milliseconds elapsed from 1/1/1970
	 *        GETTIME that defines starting date time of interval of which start of workflows is
	 *        to be determined
	 * @param p_dateIntervalEnd -- ending date time of interval containing start dates of workflows.
	 *        p_dateIntervalEnd must be bigger than p_dateIntervalBegin.
	 * @param p_running -- flag for whether or not only running workflows should be found.
	 *        False means only completed workflows should be instead.
	 * @param p_maxNumber -- maximum number of workflows to be returned. Cannot be negative number
	 * @param p_context -- non-null context of user
	 * @return array object of workflow instances matching criteria, empty array if no workflows can be found with
	 *         given criteria
	 * @exception WorkflowException
	 */
	public static WorkflowInstance[] getWorkflowsForUser (
			String p_userID, String p_fileEntryID, long p_dateIntervalBegin,
			long p_dateIntervalEnd, boolean p_running, int p_maxNumber,
			Context p_context)
			throws WorkflowException
	{
		// The boolean picks between running and completed; no other status can be searched through
		// this overload.
		FlowStatus l_status = FlowStatus.DF_RUNNING;
		if ( ! p_running )
			l_status = FlowStatus.DF_COMPLETED;

		// Only the caller's own workflows can be searched here; any other user ID is rejected
		// before searching.
		if ( ! p_userID.equals (p_context.getContextUser().getPrincipalID()))
			throw new WorkflowException ("Internal error not implemented for different user");

		// The combined owner/admin/participant filter returns workflows in which the user takes
		// any role. Start dates are bounded by the interval, end dates stay open (-1), and a full
		// list is requested rather than a count.
		return searchWorkflows(
				p_context.getContextUser().getPrincipalID(),
				null, null,
				null, p_fileEntryID, null, l_status,
				p_dateIntervalBegin, p_dateIntervalEnd,
				-1, -1, SpecialSearchingFilter.FILTER_ONEOF_OWNER_ADMIN_PARTICIPANT,
				false, p_maxNumber,
				p_context
		).getFoundWorkflows();
	}


	/**
	 * Returns up to p_maxNumber of workflow instances for user with p_userID that match the given
	 * criteria (status, file entry plus no other attributes).
	 * This method is shorthand for<br><br>
	 * <code>
	 *   searchWorkflows (p_userID, null, null, null, p_fileEntryID, null, l_status, -1, -1, -1, -1,
	 *         SpecialSearchingFilter.FILTER_ONEOF_OWNER_ADMIN_PARTICIPANT, false, p_maxNumber, p_context);
	 * </code>
	 *
	 * @param p_userID -- ID of user whose workflows should be searched; must be the context user
	 * @param p_fileEntryID -- ID of file entry to which instances are bound. Cannot be null
	 * @param p_running -- flag for whether or not only running workflows should be found.
	 *        False means only completed workflows should be instead.
	 * @param p_maxNumber -- maximum number of workflows to be returned. Can be negative number,
	 *        which means that all workflows bound to given user will be returned
	 * @param p_context -- non-null context of user
	 * @return array object of workflow instances matching criteria, empty array if no workflows can be found with
	 *         given criteria
	 * @exception WorkflowException
	 */
	public static WorkflowInstance[] getWorkflowsForUser (
				String p_userID, String p_fileEntryID, boolean p_running,
				int p_maxNumber, Context p_context
	) throws WorkflowException
	{
		FlowStatus l_status = FlowStatus.DF_RUNNING;
		if ( ! p_running )
			l_status = FlowStatus.DF_COMPLETED;

		// Same restriction to the context user as the interval overload.
		if ( ! p_userID.equals (p_context.getContextUser().getPrincipalID()))
			throw new WorkflowException ("Internal error not implemented for different user");

		// All four date bounds are -1, so no date limits apply.
		return searchWorkflows(
				p_context.getContextUser().getPrincipalID(), null, null,
				null, p_fileEntryID, null, l_status, -1, -1, -1, -1,
				SpecialSearchingFilter.FILTER_ONEOF_OWNER_ADMIN_PARTICIPANT,
				false, p_maxNumber,
				p_context
		).getFoundWorkflows();
	}


	/**
	 * Returns up to p_maxCount of workflow instances for owners with p_flowOwnerID and having as template owner
	 * user with ID of p_templateOwnerID.
	 * This method is shorthand for
	 * <code>
	 *   searchWorkflows (p_flowOwnerID, p_templateOwnerID, null, p_workflowName, p_fileEntryID, null, l_status,
	 *         p_dateIntervalBegin, p_dateIntervalEnd, -1, -1, SpecialSearchingFilter.NO_FILTER, false, p_maxCount, p_context);
	 * </code>
	 *
	 * @param p_flowOwnerID -- user ID to which found workflow instances belong
	 * @param p_templateOwnerID -- user ID of user under which the workflow templates of found workflow instances are created.
	 *        You can pass null in this argument.
	 * @param p_fileEntryID - ID of file entry to which the instances are bound. You can pass null in this argument
	 * @param p_dateIntervalBegin -- timestamp as number of milliseconds elapsed from 1/1/1970
	 *        GETTIME that defines starting date time of interval of which start of workflows is
	 *        to be determined
	 * @param p_dateIntervalEnd -- ending date time of interval containing start dates of workflows.
	 *        p_dateIntervalEnd must be bigger than p_dateIntervalBegin.
	 * @param p_running -- true if running status of instances counts, false for completed.
     * @param p_workflowName - name of workflow that is used in workflow instance's name parameter
	 * @param p_maxCount - maximum number of items to be returned.
	 * 	 	  Negative value here means no max limit
	 * @param p_context - non-null context of user
	 * @return - array object of workflow instances matching criteria, empty array if no workflows
	 * 		 	  can be found with given criteria
	 * @exception WorkflowException
	 */
	public static WorkflowInstance[] searchWorkflows (
			String p_flowOwnerID, String p_templateOwnerID,
			String p_fileEntryID,
			long p_dateIntervalBegin, long p_dateIntervalEnd,
			boolean p_running, String p_workflowName,
			int p_maxCount, Context p_context
	) throws WorkflowException
	{
		FlowStatus l_status = FlowStatus.DF_RUNNING;
		if ( ! p_running )
			l_status = FlowStatus.DF_COMPLETED;

		// No participant or lateness criterion and no extra role filter; the owner ID alone
		// narrows the result.
		return searchWorkflows(
				p_flowOwnerID, p_templateOwnerID, null, p_workflowName,
				p_fileEntryID, null, l_status,
				p_dateIntervalBegin, p_dateIntervalEnd,
				-1, -1,
				SpecialSearchingFilter.NO_FILTER,
				false, p_maxCount, p_context).getFoundWorkflows();
	}


	/**
	 * Returns up to p_maxCount of workflow instances for owners with p_flowOwnerID and having as template owner
	 * user with ID of p_templateOwnerID, using no workflow name criterion.
	 * This method is shorthand for
	 * <code>
	 *   searchWorkflows (p_flowOwnerID, p_templateOwnerID, null, null, p_fileEntryID, null, l_status,
	 *         p_dateIntervalBegin, p_dateIntervalEnd, -1, -1, SpecialSearchingFilter.NO_FILTER, false, p_maxCount, p_context);
	 * </code>
	 *
	 * @param p_flowOwnerID -- user ID to which found workflow instances belong
	 * @param p_templateOwnerID -- user ID of user under which the workflow templates of found workflow instances are created.
	 *        You can pass null in this argument.
	 * @param p_fileEntryID - ID of file entry to which the instances are bound. You can pass null in this argument
	 * @param p_dateIntervalBegin -- timestamp as number of milliseconds elapsed from 1/1/1970
	 *        GETTIME that defines starting date time of interval of which start of workflows is
	 *        to be determined
	 * @param p_dateIntervalEnd -- ending date time of interval containing start dates of workflows.
	 *        p_dateIntervalEnd must be bigger than p_dateIntervalBegin.
	 * @param p_running -- true if running status of instances counts, false for completed.
	 * @param p_maxCount - maximum number of items to be returned.
	 * 	 	  Negative value here means no max limit
	 * @param p_context - non-null context of user
	 * @return - array object of workflow instances matching criteria, empty array if no workflows
	 * 		 	  can be found with given criteria
	 * @exception WorkflowException
	 */
	public static WorkflowInstance[] searchWorkflows (
			String p_flowOwnerID, String p_templateOwnerID,
			String p_fileEntryID,
			long p_dateIntervalBegin, long p_dateIntervalEnd,
			boolean p_running, int p_maxCount, Context p_context
	) throws WorkflowException
	{
		FlowStatus l_status = FlowStatus.DF_RUNNING;
		if ( ! p_running )
			l_status = FlowStatus.DF_COMPLETED;

		// Same as the overload above with the workflow name left null, so any name matches.
		return searchWorkflows(
				p_flowOwnerID, p_templateOwnerID, null, null,
				p_fileEntryID, null, l_status,
				p_dateIntervalBegin, p_dateIntervalEnd,
				-1, -1,
				SpecialSearchingFilter.NO_FILTER,
				false, p_maxCount, p_context).getFoundWorkflows();
	}


	/**
	 * Returns number of workflow instances for owners with p_flowOwnerID and
	 * having as template owner user with ID of p_templateOwnerID and being of workflow name of p_workflowName
	 * (any name matches when p_workflowName is NULL).
	 * This method is shorthand for calling searchWorkflows with p_getCountOnly set to true.
	 *
	 * @param p_flowOwnerID -- user ID to which found workflow instances belong.
	 * @param p_templateOwnerID -- user ID of user under which the workflow templates of found workflow instances are created.
	 *        You can pass null in this argument.
	 * @param p_fileEntryID - ID of file entry to which the instances are bound. You can pass null in this argument
	 * @param p_dateIntervalBegin -- timestamp as number of milliseconds elapsed from 1/1/1970
	 *        GETTIME that defines starting date time of interval of which start of workflows is
	 *        to be determined
	 * @param p_dateIntervalEnd -- ending date time of interval containing start dates of workflows.
	 *        p_dateIntervalEnd must be bigger than p_dateIntervalBegin.
	 * @param p_running -- flag for whether or not only running workflows should be found.
	 *        False means only completed workflows should be instead.
	 * @param p_workflowName - name used as workflow parameter p_workflowName in workflow instance.
	 *        You can pass null in this argument
	 * @param p_context - a context of anyone who has privilege to use this API
	 * @return - number of workflow instances matching criteria, zero if no workflows
	 * 		 	  can be found with given criteria
	 * @exception WorkflowException
	 */
	public static int searchWorkflowsCount (
			String p_flowOwnerID, String p_templateOwnerID,
			String p_fileEntryID,
			long p_dateIntervalBegin, long p_dateIntervalEnd,
			boolean p_running, String p_workflowName,
			Context p_context) throws WorkflowException
	{
		FlowStatus l_status = FlowStatus.DF_RUNNING;
		if ( ! p_running )
			l_status = FlowStatus.DF_COMPLETED;

		// Count-only mode with maxItems -1; the result holds the total count, not instances, so
		// the found array is not read.
		return searchWorkflows(
				p_flowOwnerID, p_templateOwnerID, null, p_workflowName, p_fileEntryID,
				null, l_status,
				p_dateIntervalBegin, p_dateIntervalEnd,
				-1, -1, SpecialSearchingFilter.NO_FILTER, true, -1, p_context
		).getNumberOfAllMatchingWorkflows();
	}


	/**
	 * Returns number of workflow instances for owners with p_flowOwnerID and
	 * having as template owner user with ID of p_templateOwnerID, with any workflow name.
	 * This method is shorthand for calling searchWorkflows with p_getCountOnly set to true.
	 *
	 * @param p_flowOwnerID -- user ID to which found workflow instances belong.
	 * @param p_templateOwnerID -- user ID of user under which the workflow templates of found workflow instances are created.
	 *        You can pass null in this argument.
	 * @param p_fileEntryID - ID of file entry to which the instances are bound. You can pass null in this argument
	 * @param p_dateIntervalBegin -- timestamp as number of milliseconds elapsed from 1/1/1970
	 *        GETTIME that defines starting date time of interval of which start of workflows is
	 *        to be determined
	 * @param p_dateIntervalEnd -- ending date time of interval containing start dates of workflows.
	 *        p_dateIntervalEnd must be bigger than p_dateIntervalBegin.
	 * @param p_running -- flag for whether or not only running workflows should be found.
	 *        False means only completed workflows should be instead.
	 * @param p_context - a context of anyone who has privilege to use this API
	 * @return - number of workflow instances matching criteria, zero if no workflows can
	 * 		 	  be found with given criteria
	 * @exception WorkflowException
	 */
	public static int searchWorkflowsCount (
			String p_flowOwnerID, String p_templateOwnerID,
			String p_fileEntryID, long p_dateIntervalBegin,
			long p_dateIntervalEnd, boolean p_running, Context p_context
	) throws WorkflowException
	{
		FlowStatus l_status = FlowStatus.DF_RUNNING;
		if ( ! p_running )
			l_status = FlowStatus.DF_COMPLETED;

		// Same count query with no name criterion.
		return searchWorkflows(
				p_flowOwnerID, p_templateOwnerID, null, null, p_fileEntryID,
				null, l_status,
				p_dateIntervalBegin, p_dateIntervalEnd, -1, -1,
				SpecialSearchingFilter.NO_FILTER,	true, -1, p_context
		).getNumberOfAllMatchingWorkflows();
	}


	/**
	 * Returns up to p_maxItems running workflow instances of the given template.
	 * @param p_templateID - ID of template whose running workflows should be returned
	 * @param p_maxItems - maximum number of items to be returned. Negative value here
	 * 			means no max limit
	 * @param p_context - non-null context of user
	 * @return - array object of workflow instances matching criteria, empty array if no workflows
	 * 		 	can be found with given criteria. Empty array when p_maxItems is set to zero
	 */
	public static WorkflowInstance[] getRunningWorkflowInstancesForTemplate (
			String p_templateID, int p_maxItems, Context p_context)
			throws WorkflowException
	{
		return WorkflowInstanceImpl.getWorkflowsRunningOnTemplate (
				p_templateID, p_maxItems, p_context);
	}


	/**
	 * Returns up to p_maxItems running tasks that need to be fulfilled by given user.
	 * Basically, please use getInbox() in Assistant (from com.bridelin.webuiLib.inbox.api
	 * package) to get tasks related to user. This method exists to make compatible with 2.0 and older interface.
	 * @param p_userPrincipalID - principal ID of user whose workflows should be searched
	 * @param p_maxItems - maximum number of items to be returned. Negative value here
	 * 			means no max limit
	 * @param p_context - non-null context of user
	 * @return - array object of workflow instances matching criteria;
	 * 		 	can be empty
	 */
	public static WorkflowTaskInstance[] getRunningTasksForUser (
			String p_userPrincipalID, int p_maxItems, Context p_context)
			throws WorkflowException
	{
		// The user is wrapped as a USER actor participant. Only running tasks that are both
		// visible and interactive are returned, with no date bounds.
		return searchTasks(
            ValueFactory.createActorValue(p_userPrincipalID, "USER"),
            null, null, null, null, 
            TaskStatus.TASK_RUNNING, 
            null, null, true, true, null,
            -1, -1, -1, -1, SpecialSearchingFilter.NO_FILTER, false, p_maxItems, p_context
        ).getFoundTasks();
	}
	
	
	/**
	 * Returns up to p_maxItems running tasks related to file entry that need to be fulfilled.
	 * Basically, please use getInbox() in Assistant (from com.bridelin.webuiLib.inbox.api
	 * package) to get tasks related to user. This method exists to make compatible with 2.0 and older interface.
	 * @param p_maxItems - maximum number of items to be returned. Negative value here
	 * 			means no max limit
	 * @param p_context - non-null context of user
	 * @return - array object of workflow instances matching criteria;
	 * 		 	can be empty
	 */
	public static WorkflowTaskInstance[] getRunningTasksForEntry (
				String p_fileEntryID, int p_maxItems,
				Context p_context)
				throws WorkflowException
	{
		// No participant, so every running visible interactive task on the entry matches, subject
		// to the caller's rights.
		return searchTasks(null, null, null, null, null, 
				TaskStatus.TASK_RUNNING, 
				p_fileEntryID, null, true, true, null,
	            -1, -1, -1, -1, SpecialSearchingFilter.NO_FILTER, false, p_maxItems, p_context
		).getFoundTasks();
	}


	/**
	 * Retrieves a workflow task with given id.
	 * @param p_id
	 * @param p_context
	 * @return
	 * @exception WorkflowException
	 */
	public static WorkflowTaskInstance getWorkflowTaskInstanceByID (String p_id, Context p_context)
			throws WorkflowException
	{
		return WorkflowTaskInstanceImpl.getWorkflowTaskInstanceByID(p_id, p_context);
	}


	/**
	 * Search the workflow instances from admin perspective.
	 * @param p_initiator -- user ID to which found workflow instances belong; p_initiator can be instance of USER or GROUP actor value
	 * @param p_templateOwnerID -- user ID of user under which the workflow templates of
	 *        found workflow instances are created. You can pass null in this argument.
	 * @param p_participant -- value of one of participants of workflow. Can be SPECIAL (all participants handled
	 *        separately), USER or GROUP actor value
	 * @param p_workflowName - name used as workflow parameter in workflow instance.
	 *        You can pass null in this argument
	 * @param p_fileEntryId - ID of file entry to which the instances are bound. You can pass null in this argument
	 * @param p_isLate -- boolean value saying whether or not only late or not late value is to be considered;
	 *        null value in this argument means any value is OK
	 * @param p_status - status value used as criterium in search. Cannot be null.
	 * @param p_startDateStartInterval -- get instances that were started betwen date/time value defined by start of interval
	 *        and end of interval. Both must be valid date in milliseconds. You can provide -1 to any value of these four
	 *        parameter to say the interval is open from certain side.
	 * @param p_startDateEndInterval -- similar as p_startDateStartInterval
	 * @param p_endDateStartInterval -- same as p_startDateStartInterval
	 * @param p_endDateEndInterval -- same as p_startDateStartInterval
	 * @param p_additionalFilter -- one of values defined in WorkflowManager class, those starting with FILTER_. This
	 *        argument can have value different from NO_FILTER only when p_getCountOnly is FALSE!. Also, these filters
	 *        are not all possible on this call.
	 * @param p_getCountOnly -- true when only count of records fitting the script is to be
	 * 		  returned. In this case, returned SearchResult object will contain zero items in found
	 * 		  items array and total number of all matching records in
	 *        SearchResult.getNumberOfAllMatchingWorkflows()
	 * @param p_maxItems - maximum number of items to be returned.
	 *         Negative value here means no max limit
	 * @param p_context - context of storage user. Default user context for this API on storage is SPECIAL
	 *        administrator user. When this user performs this operation, he will effectively see all workflows
	 *        on storage.
	 *        When p_context user is other user, this operation will only be performed given the p_context
	 *        is by list of policies identified as assigned administrator user. Different user contexts
	 *        will result in exception!
	 */
	public static SearchResult searchWorkflows (
				String p_initiator, String p_templateOwnerID,
				ActorValue p_participant, String p_workflowName,
				String p_fileEntryId,
				Boolean p_isLate, FlowStatus p_status,
				long p_startDateStartInterval, long p_startDateEndInterval,
				long p_endDateStartInterval, long p_endDateEndInterval,
				SpecialSearchingFilter p_additionalFilter, boolean p_getCountOnly,
				int p_maxItems, Context p_context)
    			throws WorkflowException
 	{
		// Passes straight through; the permission check against the context user happens in the
		// implementation.
		return WorkflowInstanceImpl.searchWorkflows(
				p_initiator, p_templateOwnerID, p_participant, p_workflowName, p_fileEntryId,
				p_isLate, p_status,
				p_startDateStartInterval, p_startDateEndInterval,
				p_endDateStartInterval, p_endDateEndInterval,
				p_additionalFilter, p_getCountOnly,
				p_maxItems, p_context);
	}


	/**
	 * Search the workflow tasks from admin perspective.
	 * Creates search on data by transforming method arguments into data script first and then applying users
	 * filter to available data in manner that limits search to users just tasks.
	 * </b>
	 * @param p_participant -- value of one of participants of workflow. Can be SPECIAL (all participants handled
	 *        separately), USER or GROUP actor value
	 * @param p_initiator -- user ID of work flow instance initiator performing assigned task
	 * @param p_workflowID -- ID of workflow of which tasks to search.
	 * @param p_workflowName -- name used as workflow parameter p_workflowName
	 *        You can pass null in this argument
	 * @param p_taskTypes -- a list of possible task types that will be included in search; if this argument is null,
	 *        any task type fits search condition.
	 * @param p_status -- status of task to search. Cannot be null.
	 * @param p_fileEntryId -- Id of file entry to which the task instances are bound. You can pass null in this argument
	 * @param p_isLate -- boolean value saying whether or not only late or not late value is to be considered;
	 *        null value in this argument means any value is OK
	 * @param p_visibleOnly -- true, if this API should return only tasks that are visible in workspace
	 * @param p_interactiveOnly -- true, if this API should return only interactive tasks
	 * @param p_specificStatuses -- list of values representing specific statuses set on workflow tasks. Can be null
	 *        if specific statuses are not used as criteria.
	 * @param p_endDateStartInterval -- get tasks that ended between start and end of interval, as date in
	 *        milliseconds; -1 means the interval is open from that side
	 * @param p_endDateEndInterval -- same as p_endDateStartInterval
	 * @param p_dueDateStartInterval -- same as p_endDateStartInterval, for due date
	 * @param p_dueDateEndInterval  -- same as p_dueDateStartInterval
	 * @param p_additionalFilter -- one of values defined in WorkflowManager class, those starting with FILTER_. This
	 *        argument can have value different from NO_FILTER only when p_getCountOnly is FALSE!. Also, these filters
	 *        are not all possible on this call.
	 * @param p_getCountOnly -- true, when only count of records fitting the script is to be
	 * 		  returned. In this case, returned SearchResult object will contain zero items in found
	 * 		  items array and total number of all matching records
	 * @param p_maxItems -- maximum number of items to be returned.
	 *         Negative value here means no max limit. Cannot be zero
	 * @param p_context - context of storage user. Default user context for this API on storage is SPECIAL
	 *        administrator user. When this user performs this operation, he will effectively see all workflow tasks
	 *        on storage.
	 *        When p_context user is other user, this operation will only be performed given the p_context
	 *        is by list of policies identified as assigned administrator user. Different user contexts
	 *        will result in exception!
	 */
	public static SearchResult searchTasks(
				ActorValue p_participant, String p_initiator, String p_workflowID,
				String p_workflowName, String[] p_taskTypes, TaskStatus p_status,
				String p_fileEntryId,
				Boolean p_isLate,
				boolean p_visibleOnly,
				boolean p_interactiveOnly,
				String[] p_specificStatuses,
				long p_endDateStartInterval, long p_endDateEndInterval,
				long p_dueDateStartInterval, long p_dueDateEndInterval,
 				SpecialSearchingFilter p_additionalFilter,	boolean p_getCountOnly,
 				int p_maxItems, Context p_context)
 				throws WorkflowException
	{
		// Passes straight through to the implementation, which applies the user filter.
		return WorkflowTaskInstanceImpl.searchTasks(
				p_participant, p_initiator, p_workflowID, p_workflowName,
				p_taskTypes, p_status, p_fileEntryId, p_isLate,
				p_visibleOnly, p_interactiveOnly, p_specificStatuses,
				p_endDateStartInterval, p_endDateEndInterval,
				p_dueDateStartInterval, p_dueDateEndInterval,
				p_additionalFilter, p_getCountOnly,	p_maxItems, p_context);

	}


	/**
	 * Creates instance of proxy settings bound to workflow of user that will never have any
	 * proxy defined. Useful when user does <U>not</U> want to have any proxy
	 *
	 * @param p_proxySettingsOwner -- UserBase object on behalf of which this method is executed.
	 *        If you use the getContextUser() result from your valid context,
	 *        understand the this context user is <U>not</U> the current password data
	 *        and hence setting the proxy settings for this user will not be valid for method
	 *        ((UserInterface)p_context.getContextUser()).getPasswordData()!
	 * @return
	 * @exception WorkflowException
	 */
	public static WorkflowProxySettings createUnassignedWorkflowProxySettings (
			UserBase p_proxySettingsOwner)
				throws WorkflowException
	{
		return ProxyUserUtil.createUnassignedWorkflowProxySettings(p_proxySettingsOwner);
	}


	/**
	 * Creates workflow proxy settings to be used in calls to setWorkflowProxy of owner,
	 * direct proxy and particular indication whether or not notification replacement is to be
	 * used. Is you need to set proxy, this is the best way to set it.
	 * @param p_directProxy -- user that is to be set as proxy for p_proxySettingsOwner and
	 *        whose nested proxy is to be used for resolving nested proxy if needed.
	 * @param p_proxySettingsOwner -- UserBase object on behalf of which this method is executed.
	 *        If you use the getContextUser() result from your valid context,
	 *        understand the this context user is <U>not</U> the current password data
	 *        and hence setting the proxy settings for this user will not be valid for method
	 *        ((UserInterface)p_context.getContextUser()).getPasswordData()!
 	 * @param p_notificationDelegation -- Indication whether or not current workflow user
	 *        intends to replace content of his/her email notifications
	 *        with workflow specific one from proxy user.
	 * @param p_context -- context which will perform this operation. May be instance of SPECIAL
	 *        context of user that is not the current password data
 	 *        and hence setting the proxy settings for this user will not be valid for method
 	 *        ((UserInterface)p_context.getContextUser()).getPasswordData() (it will only cause direct updates of assistant data
 	 *        and that's it)
	 * @return - instance of WorkflowProxySettings that can be used for calls to setWorkflowProxy
	 *        to enable setting workflow delegation of owner
	 * @exception WorkflowException
	 */
	public static WorkflowProxySettings createWorkflowProxySettings (
				UserBase p_directProxy, UserBase p_proxySettingsOwner,
				boolean p_notificationDelegation,
				Context p_context)
				throws WorkflowException
	{
		return ProxyUserUtil.createWorkflowProxySettings(
				p_directProxy, p_proxySettingsOwner, p_notificationDelegation, p_context);
	}


	/**
	 * Sets new workflow proxy settings.
	 * Note that return values of WorkflowProxySettings methods differ depending
	 * on context of method call. See particular methods for details.
	 * @param p_workflowProxySettings -- object containing properly filled data
	 *        about new proxy settings. This object can be obtained by calling
	 *        createWorkflowProxySettings()
	 * @param p_context -- context which will perform this operation; may be instance of SPECIAL context
	 *        of user that is <U><b>not</b></U> the current password data
 	 *        and hence setting the proxy settings for this user will not be valid for method
 	 *        ((UserInterface)p_context.getContextUser()).getPasswordData() (it will only cause direct updates of assistant data
 	 *        and that's it!)
	 * @exception WorkflowException
	 */
	public static void setWorkflowProxy (
				WorkflowProxySettings p_workflowProxySettings,
				Context p_context)
				throws WorkflowException
	{
		ProxyUserUtil.setWorkflowProxy(p_workflowProxySettings, p_context);
	}


	/**
	 * Initializes WorkflowProxySettings object with all data that can be loaded for owner
	 * of these settings be set into it.
	 * Returned object can be used in all its methods, but only the ones that do <U><b>not</b></U>
	 * need context for their resolution will provide reliable results. That means you can
	 * safely use the following methods on WorkflowProxySettings object returned by this
	 * method:<br>
	 * <ul>
	 * <br>getWorkflowSettingsOwner() <br>
	 * <br>isDirectProxySet() <br>
	 * <br>isDirectProxyUserValid() <br>
	 * <br>getDirectProxyUser() <br>
     * <br>getInvalidProxyPrincipalId() <br>
     * <br>isDelegationNotificationEnabled() <br>
	 * <br>setDelegationNotification() <br>
	 * </ul>
	 * The following methods <U>must not</U> be used:<br>
	 * <ul>
	 * <br>getNestedProxyUser() <br>
	 * </ul>
	 *
	 * @param p_principalId -- User data related to principal with this p_principalId will
	 *        be initialized.
	 * @param p_context -- context which must be not null
	 * @return -- instance of WorkflowProxySettings that can be used for calls to setWorkflowProxy
	 *        to enable setting workflow delegation of owner
	 * @exception WorkflowException
	 */
	public static WorkflowProxySettings loadWorkflowProxySettings (
			String p_principalId,
			Context p_context)
			throws WorkflowException
	{
		// Settings loaded here do not resolve nested proxies; getNestedProxyUser must not be used
		// on the result.
		return ProxyUserUtil.loadWorkflowProxySettings((p_principalId), p_context);
	}
}
