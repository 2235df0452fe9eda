package com.bridelin.workflow.jetengine.instances;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.LdapSleepStateException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.def.EndNode;
import com.bridelin.workflow.api.graph.def.ForkNode;
import com.bridelin.workflow.api.graph.def.JoinNode;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.StartNode;
import com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.api.graph.exe.TaskAction;
import com.bridelin.workflow.graph.exe.TaskActionHooks;
import com.bridelin.workflow.graph.exejetimpl.TaskInstanceImpl;
import com.bridelin.workflow.jetengine.DeadlockJetEngineException;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.TimerManager;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.WorkflowExecutor;
import com.bridelin.workflow.jetengine.definitions.DefinitionLRUCache;
import com.bridelin.workflow.jetengine.definitions.DefinitionStorage;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/*
     The main jet engine class. The method "doExecutionStep" moves one
     execution pointer one step forward (call prepare of taskaction, complete
     node, run leaving transition, initialize the node etc).
*/


public class WorkflowExecutionInstance extends ContextHolder
{
	private Workflow m_workflow;
	private static final String ERROR_TRANSITION_NAME = "ERROR_TRANS"; // NOI18N

	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/instances/WorkflowExecutionInstance.java#22 $");
	}


	/**
	  * Standard constructor. The workflow instance has to be locked before constructing
	  * this instance. If it is not locked then JetEngine exception is thrown!
	  */

	public WorkflowExecutionInstance(Workflow p_instance) throws JetEngineException
	{
		this(p_instance, false);
	}


	/**
	  * Constructor with specification whenther to throw an exception if the workflow is not locked
	  */
	public WorkflowExecutionInstance(Workflow p_instance, boolean p_noLock) throws JetEngineException
	{
		super(p_instance.getInstanceId(), p_instance.getContext());

		if (!p_noLock && p_instance.isLocked() == false)
			throw new JetEngineException("Before creating WorkflowExecutionInstance you always must lock the workflow", p_instance.getInstanceId());

		m_workflow = p_instance;
	}



	/**
	  * Executes prepare or afterFinished method on a particular instance of a custom activity.
	  */

	public String executeCustomCode(boolean p_executePrepare, TaskNode p_node,
									String p_transitionToTake) throws WorkflowException
	{
		TaskAction l_action = instantiateTaskAction(p_node);

		if (l_action == null)
			throw new JetEngineException("Could not instantiate task action of workflow " + // NOI18N
										 m_workflow.getInstanceId());

		String l_result = null;

		if (p_executePrepare)
		{
			l_result = l_action.prepare(p_node.getTaskActionArgument());
			TaskInstanceImpl.checkTaskActionMethodCalled(TaskAction.ExecMethod.PREPARE, l_action);
		}
		else
		{
			l_result = l_action.afterFinished(p_node.getTaskActionArgument(), p_transitionToTake);
			TaskInstanceImpl.checkTaskActionMethodCalled(TaskAction.ExecMethod.AFTER_FINISHED, l_action);
		}

		if (l_result == null)
			throw new JetEngineException((p_executePrepare ? "prepare" : "afterFinished") + // NOI18N
				" in " + l_action.getClass().getName() + " returned null which is not allowed", // NOI18N
				m_workflow.getInstanceId());

		return l_result;
	}


	/**
	  * Handles the timer trigger. Returns true if timer can be deleted.
	  * Can also modify the relevant task/execution pointer states.
	  * Workflow should already be locked.
	  * Throws exception in case of error.
	  */

	public boolean timerTriggered(String p_timerName, ExecutionPointer p_pointer,
	                              Task p_task) throws JetEngineException
	{
		// The pointer's node is cast to TaskNode; timers are only expected on task nodes.
		TaskNode l_node = (TaskNode) m_workflow.getProcessDefinition().getNode(p_pointer.getNodeName());
		TaskAction l_action = instantiateTaskAction(l_node);
		TimerDefinition l_def = l_node.getTimer(p_timerName);
		String l_transName = l_def.getTransitionName();

		// An empty name means no transition is set for the timer; the task action may replace it.
		if (l_transName == null)
			l_transName = "";

		String l_workflowId = m_workflow.getInstanceId();

		if (l_action != null)
		{
			try
			{
				// The task action must not end the transaction here; pointer validity is checked
				// afterwards in case it did anyway.
				TaskInstanceImpl.disableTransactionAbort(l_action);

				l_transName = l_action.timerTriggered(p_timerName, l_transName);
				TaskInstanceImpl.checkTaskActionMethodCalled(TaskAction.ExecMethod.TIMER_TRIGGERED, l_action);
			}
			catch (WorkflowException e)
			{
				throw new JetEngineException(e, l_workflowId);
			}
		}

		// timerTriggered in custom activity instance could theoretically end
		// a transaction (if TaskInstanceImpl.disableTransactionAbort() didnt prevent it
		// for some reason) and we need to check that. If that happens, an exception is thrown

		if (!p_pointer.isInstanceValid())
			throw new JetEngineException("Custom activity ended transaction in TaskAction.timerTriggered which is not allowed. See the documentation of that method for explanation. This is an internal error of the custom workflow activity.", l_workflowId); // NOI18N

		if (l_transName == null)
			l_transName = "";

		// Empty result leaves the pointer untouched and tells the caller it may delete the timer.
		if (l_transName.equals(""))
		{
			// Jet engine must decide what happens with the timer now
			return true;
		}

		Transition l_transToTake = null;

		// ".anyTransition" requires the node to have exactly one leaving transition.
		if (l_transName.equals(".anyTransition")) // NOI18N
		{
			Node l_nextNode = getTheOnlyNextNode(l_node);
			l_transToTake = l_node.getLeavingTransitionToNode(l_nextNode);
		}
		else
			l_transToTake = l_node.getLeavingTransition(l_transName);

		if (l_transToTake == null)
		{
			throw new JetEngineException("Timer " + p_timerName + " on node " + p_pointer.getNodeName() +
						" returned invalid transition name to continue ('" + l_transName + "')" , m_workflow.getInstanceId());
		}

		// Setting EP and task to COMPLETED at once

		p_pointer.changeTransitionToTake(l_transName);
		// Pointer and task both become COMPLETED in the same step, so the next execution step runs
		// afterFinished or moves on.
		p_pointer.changeState(ExecutionPointer.State.COMPLETED);
		p_task.setStatus(ProcessBase.Status.COMPLETED);

		return false;
	}



	/**
	  * Starts up the workflow (i.e. changes status to the running and creates start
	  * execution pointer).
	  */

	public void startWorkflow() throws JetEngineException
	{
		// Starting is allowed only once, from NOT_STARTED.
		if (m_workflow.getStatus() != ProcessBase.Status.NOT_STARTED)
			throw new JetEngineException("Trying to start a workflow that already has been started before. Id = " +
						m_workflow.getInstanceId(), m_workflow.getInstanceId());

		m_workflow.setStatus(ProcessBase.Status.RUNNING);
		ExecutionPointer.createStartingPointer(m_workflow);
		m_workflow.setStartTimestamp(new Timestamp(new Date().getTime()));

		// Wakes the executor after commit so the new starting pointer is picked up.
		WorkflowExecutor.getInstance().notifyMeAtTheEndOfTransaction(getContext());
	}


	/**
	  * Ends the workflow (aborted or completed). Does nothing if the workflow
	  * is already completed or aborted.
	  * Caller is reponsible for locking and refreshing the workflow.
	  */

	public void end(boolean p_abort) throws JetEngineException
	{
		// Ending is idempotent: a finished or aborted workflow is left unchanged.
		if (m_workflow.getStatus() == ProcessBase.Status.ABORTED ||
		    m_workflow.getStatus() == ProcessBase.Status.COMPLETED)
		{
			return;
		}

		if (p_abort == true)
			m_workflow.setStatus(ProcessBase.Status.ABORTED);
		else
			m_workflow.setStatus(ProcessBase.Status.COMPLETED);

		// remove all timers and execution pointers
		TimerManager.discardAllTimersOfWorkflow(m_workflow.getInstanceId(), m_workflow.getContext());
		// Timers go first, then pointers, then tasks, so nothing can fire or advance against a
		// workflow being ended.
		ExecutionPointer.discardAllPointersOfWorkflow(m_workflow.getInstanceId(), m_workflow.getContext());
		Task.abortAllTasksOfWorkflow(m_workflow);

		if (XSSLog.m_bWorkflowTrace)
		{
			XSSLog.log(51,	"WorkflowExecutionInstance:169", // NOI18N
					"Workflow " + m_workflow.getInstanceId() + (p_abort ? " has been aborted" : " has finished")); // NOI18N
		}

		// Non-persistent workflows are removed entirely once they end.
		if (m_workflow.isPersistent() == false)
			m_workflow.delete();
	}



	/**
	  * Called from user action when one task is completed.
	  */

	public void onTaskCompleted(Task p_task) throws JetEngineException
	{
		final ExecutionPointer l_pointer = ExecutionPointer.loadPointerByTaskNode(p_task.getParentWorkflow(),
					p_task.getTaskNodeName());

		// Only a pointer WAITING on the task's node may be completed by a user action.
		if (l_pointer == null || l_pointer.getState() != ExecutionPointer.State.WAITING)
		{
			throw new JetEngineException("Tasks and execution pointers out of sync, task = " + // NOI18N
							p_task.getInstanceId() +
							(l_pointer == null ? "" : " pointer= " + l_pointer.getId() + " state = " + l_pointer.getState()), // NOI18N
							m_workflow.getInstanceId());
		}

		l_pointer.changeState(ExecutionPointer.State.COMPLETED);
		// The task's timers are dropped because the task no longer waits.
		TimerManager.discardAllTimersOfTask(p_task.getInstanceId(), p_task.getContext());

		// let the executor continue once this transaction ends

		WorkflowExecutor.getInstance().notifyMeAtTheEndOfTransaction(getContext());

		// repair an invalid execution user with the current context user

		if (l_pointer.hasInvalidExecutionUser())
			l_pointer.setExecutionUser(getContext().getContextUser());
	}



	/**
	  * Moves one execution pointer one step forward. Should be called only
	  * from JetEngine thread (i.e. never from user action). The workflow
	  * should be under transaction (with lock) and ensured refreshed.
	  * Returns the pointer if it is still valid afterwards, otherwise null.
	  */

	public ExecutionPointer doExecutionStep(ExecutionPointer p_pointer) throws JetEngineException
	{
		ExecutionPointer l_pointer = p_pointer;

		// Safety check - the workflow object itself is compared, not only its id


		if (p_pointer.getWorkflow() != m_workflow)
			throw new JetEngineException("Internal error - trying to execute EP on different workflow"); // NOI18N

		ProcessDefinition l_definition = m_workflow.getProcessDefinition();
		Node l_node = l_definition.getNode(l_pointer.getNodeName());
		ExecutionPointer.State l_state = l_pointer.getState();

		if (l_node == null)
			throw new JetEngineException("Workflow " + m_workflow.getInstanceId() + " has EP set on unknown node named " + l_pointer.getNodeName(), m_workflow.getInstanceId());

		// Each state is handled by one step that moves the pointer to its next state: BEFORE_NODE,
		// BEFORE_HOOK, BEFORE_PREPARE, EXECUTE_PREPARE, then WAITING or COMPLETED,
		// EXECUTE_AFTERFINISHED, BEFORE_NODE again.
		if (l_state == ExecutionPointer.State.BEFORE_NODE)
			doBeforeNode(l_definition, l_node, l_pointer);
		else if (l_state == ExecutionPointer.State.BEFORE_HOOK)
		{
			if (l_node instanceof TaskNode == false)
				nodeStateNotSupported(l_node, l_state);

			doBeforeHook((TaskNode) l_node, l_pointer);
		}
		else if (l_state == ExecutionPointer.State.BEFORE_PREPARE)
		{
			if (l_node instanceof TaskNode == false)
				nodeStateNotSupported(l_node, l_state);

			doBeforePrepare((TaskNode) l_node, l_pointer);
		}
		else if (l_state == ExecutionPointer.State.EXECUTE_PREPARE)
		{
			if (l_node instanceof TaskNode == false)
				nodeStateNotSupported(l_node, l_state);

			doAfterPrepare((TaskNode) l_node, l_pointer);
		}
		else if (l_state == ExecutionPointer.State.WAITING)
		{
			throw new JetEngineException("Jet engine internal error - no execution pointer in WAITING state may be chosen for execution", m_workflow.getInstanceId()); // NOI18N
		}
		else if (l_state == ExecutionPointer.State.WAITING_FOR_CHILDREN)
		{
			throw new JetEngineException("Jet engine internal error - no execution pointer in WAITING_FOR_CHILDREN state may be chosen for execution", m_workflow.getInstanceId()); // NOI18N
		}
		else if (l_state == ExecutionPointer.State.EXECUTE_AFTERFINISHED)
		{
			if (l_node instanceof TaskNode == false)
				nodeStateNotSupported(l_node, l_state);

			doAfterAfterFinished((TaskNode) l_node, l_pointer);
		}
		else if (l_state == ExecutionPointer.State.COMPLETED)
		{
			if (l_node instanceof TaskNode == false)
				nodeStateNotSupported(l_node, l_state);

			doCompleted((TaskNode) l_node, l_pointer);
		}
		else
			throw new JetEngineException("Unkown EP state encountered " + l_state.toString(), m_workflow.getInstanceId()); // NOI18N


		// A step can delete the pointer (join) or end the workflow, in which case null is
		// returned.
		if (l_pointer != null && l_pointer.isValid())
			return l_pointer;

		return null;
	}



	/**
	  * Choses the execution pointer which can be advanced. If p_preferredPointer
	  * is specified and is ready for execution then it is returned regardles of its age.
	  * Otherwise pointers of cached definitions are tried in random order, then the
	  * oldest pointers ready for execution.
	  * If p_forCustomCodeExecution is true, then only the preferred pointer is considered.
	  * Returns null if none.
	  */

	public static ExecutionPointer selectPointerToExecute(String p_preferredPointer, boolean p_forCustomCodeExecution) throws JetEngineException
	{
		// Holds the workflow id of the pointer currently being locked, so a non-LDAP failure
		// during locking can be reported against that workflow. It is reset to null whenever a
		// candidate is skipped.
		String l_workflowToAbort = null;
		Context l_context = null;

		try
		{
			// Deadlocks handling for selecting of execution pointers. Even when
			// no change is made to the workflow the selection still can cause a deadlock because other
			// pointer may be already locked.

			int l_retries = 0;
			DeadlockJetEngineException l_exception = null;

			do
			{
				l_exception = null;

				// Made on the first pass, and again after a pass that released the selecting context.
				if (l_context == null)
				{
					l_context = AdminUtil.getContextForAdmin("selectPointerToExecute"); // NOI18N

					((ContextImpl) l_context).setOperationTypeIfNotSet(14);

					if (p_forCustomCodeExecution == false)
					{
						// Lower the deadlock priority of this transaction
						Workflow.setLowDeadlockPriority(l_context);

						// The value of dirty rows is not important here
						((ContextImpl) l_context).disableDirtyTransactionCheckingOnRollback();
					}
				}

				try
				{
					ExecutionPointer l_pointer = null;

					// preferred pointer

					if (p_preferredPointer != null)
					{
						l_pointer = ExecutionPointer.loadPointerById(p_preferredPointer, null, l_context);
					}

					if (l_pointer != null)
					{
						l_workflowToAbort = l_pointer.getWorkflow().getInstanceId();
						String l_localPointerId = l_pointer.getId();

						// The read context is rolled back before locking so it holds no locks
						// while lockAndCheckPointer opens its own contexts.
						l_context.rollbackContext();
						l_pointer = lockAndCheckPointer(l_localPointerId, l_workflowToAbort, true, p_forCustomCodeExecution);

						if (l_pointer != null)
							return l_pointer;

						l_workflowToAbort = null;
					}

					l_context.rollbackContext();

					// Custom code execution only ever considers the preferred pointer.
					if (p_forCustomCodeExecution)
						return null;

					// Random choice - workflows in cache are preferred. If there are none or none of them
					// can be locked, we compute oldest lock ready pointer from the DB
					List<String> l_defs = DefinitionStorage.getInstance().getFirstCachedDefinitionIds(getNumberOfRandomChoiceSet());
					List<String> l_checkedIds = new ArrayList<String>();

					List<ExecutionPointer> l_pointers = new ArrayList<ExecutionPointer>();
					List<String> l_selectedIds  = new ArrayList<String>();
					List<String> l_workflowIds  = new ArrayList<String>();

					if (l_defs.size() > 0)
					{
						l_pointers = ExecutionPointer.loadPointersForExecutionByDefinitionId(l_defs, l_context);
						// Shuffling spreads executor threads across candidates so they rarely
						// contend for the same pointer.
						Collections.shuffle(l_pointers);

						for (ExecutionPointer l_ptr : l_pointers)
						{
							l_selectedIds.add(l_ptr.getId());
							l_workflowIds.add(l_ptr.getWorkflow().getInstanceId());
						}
					}

					// Ids are collected first and the context released before any locking, so this
					// selecting transaction never holds rows while waiting for others.
					l_context.rollbackContext();

					for (int i = 0; i < l_selectedIds.size(); i++)
					{
						l_workflowToAbort = l_workflowIds.get(i);
						l_pointer = lockAndCheckPointer(l_selectedIds.get(i), l_workflowToAbort, true, false);

						if (l_pointer != null)
							return l_pointer;

						l_workflowToAbort = null;

						// Pointers already tried are excluded from the oldest-pointer query so
						// they are not locked twice.
						l_checkedIds.add(l_selectedIds.get(i));
					}

					// Fall back to the oldest pointers ready for execution. The selecting context
					// is released before they are locked, each entry is "pointerId#workflowId"

					l_selectedIds = ExecutionPointer.loadOldestPointersForExecution(getNumberOfRandomChoiceSet(), l_checkedIds, l_context);

					if (l_selectedIds.size() > 1)
						Collections.shuffle(l_selectedIds);

					l_context.rollbackContext();
					// From here the selecting context is gone; setting it to null keeps the catch
					// and finally blocks from rolling it back again.
					l_context = null;
					l_workflowToAbort = null;

					for (int i = 0; i < l_selectedIds.size(); i++)
					{
						// Entries must be exactly "pointerId#workflowId"; any other shape is
						// treated as an internal error.
						final String[] l_ids = l_selectedIds.get(i).split("#"); // NOI18N

						if (l_ids.length != 2)
							throw new JetEngineException("loadOldestPointersForExecution returned " + l_selectedIds.get(i)); // NOI18N

						l_pointer = lockAndCheckPointer(l_ids[0], l_ids[1], true, false);

						if (l_pointer != null)
							return l_pointer;
					}
				}
				catch (DeadlockJetEngineException l_e)
				{
					// The counter and last deadlock are passed to the executor, which decides
					// whether to run the whole selection again.
					l_retries++;
					l_exception = l_e;
					if (l_context != null)
						l_context.rollbackContext();
				}

			} while (WorkflowExecutor.getInstance().retryAfterDeadlock(l_retries, l_exception) == true);
		}
		catch (BridelinException e)
		{
			// An LDAP sleep state is never attributed to a workflow, so the workflow is not marked
			// as causing the failure.
			if (e.isWrappedInstanceOf(LdapSleepStateException.class) == false && l_workflowToAbort != null)
			{
				try
				{
					if (l_context != null)
						l_context.rollbackContext();
				}
				catch (BridelinException e2)
				{
					XSSLog.logException(0, "somewhere", "Rollback failed", e2);
				}

				JetEngineException e3 = new JetEngineException(e);
				e3.setCausingWorkflowId(l_workflowToAbort);
				throw e3;
			}

			throw new JetEngineException(e);
		}
		finally
		{
			try
			{
				// Always release the selecting context, whichever path left the method.
				if (l_context != null)
					l_context.rollbackContext();
			}
			catch (BridelinException e)
			{
				throw new JetEngineException(e);
			}
		}

		// Reached when retries stop after a deadlock or no candidate could be locked.
		return null;
	}


	/**
	 * Two-phase lock: first reads the pointer's execution user under an admin context, then rolls
	 * back and reopens a context as that user to load, lock and refresh the workflow and pointer.
	 * Returns null if the pointer is gone, cannot be locked, is no longer ready, or its execution
	 * user changed between the two reads. On a non-null result the returned pointer's context is
	 * left open (not rolled back) for the caller to use and finish.
	 */
	public static ExecutionPointer lockAndCheckPointer(String p_pointerId, String p_workflowId,
	                 boolean p_checkReadyForExecution, boolean p_checkCustomExecution) throws JetEngineException
	{
		Context l_newContext = null;

		try
		{

			// Using of separate contexts for read and write guarantee
			// that read context won't have any lock on objects before it is put to load pointers

			UserBase l_execUser = null;
			ExecutionPointer l_pointerToReturn = null;

			try
			{
				l_newContext = AdminUtil.getContextForAdmin("lockAndCheckPointer"); // NOI18N

				ExecutionPointer l_newPointer = null;
				Workflow l_workflow = Workflow.loadWorkflowById(p_workflowId, true, l_newContext);

				if (l_workflow != null)
					l_newPointer = ExecutionPointer.loadPointerById(p_pointerId, l_workflow, l_newContext);

				if (l_newPointer != null && p_checkReadyForExecution &&
				    l_newPointer.isReadyForExecution(p_checkCustomExecution) == false)
				{
					return null;
				}

				if (l_newPointer == null)
					return null;

				l_execUser = l_newPointer.getExecutionUser();

				// Drop references to objects of the first context before rolling it back, so
				// nothing from the read-only pass is used under the locking context.
				l_newPointer = null;
				l_workflow = null;
				l_newContext.rollbackContext();
				l_newContext = null;

				// A pointer without an execution user is locked under an admin context; otherwise
				// the work runs as that user.
				if (l_execUser == null)
					l_newContext = AdminUtil.getContextForAdmin("lockAndCheckPointer"); // NOI18N
				else
				{
					l_newContext = ContextFactory.create(l_execUser, null);
				}

				l_workflow = Workflow.loadWorkflowById(p_workflowId, true, l_newContext);

				if (l_workflow != null)
				{
					l_newPointer = ExecutionPointer.loadPointerById(p_pointerId, l_workflow, l_newContext);
				}

				if (l_newPointer != null)
				{
					try
					{
						// Another transaction may have changed the pointer since it was read; an
						// out-of-sync pointer is treated as not available rather than as an error.
						l_newPointer.ensureLockedAndRefreshed();
					}
					catch (InstanceOutOfSyncException l_ice)
					{
						// the pointer could not be locked and refreshed, skip it

						l_newPointer = null;
					}
				}

				// Readiness is checked again after locking because the first check was made
				// without a lock and may be stale.
				if (l_newPointer != null && p_checkReadyForExecution &&
				    l_newPointer.isReadyForExecution(p_checkCustomExecution) == false)
				{
					// the pointer is no longer ready for execution

					l_newPointer = null;
				}

				// skip the pointer if its execution user changed since it was read first

				if (l_newPointer != null)
				{
					final UserBase l_newExecUser = l_newPointer.getExecutionUser();

					// The user comparison covers all null combinations: null to non-null, non-null
					// to null, and differing principal IDs all reject the pointer.
					if (l_newExecUser == null && l_execUser != null)
						return null;

					if (l_execUser == null && null != l_newExecUser)
						return null;

					if (l_execUser != null && l_newExecUser != null &&
						l_execUser.getPrincipalID().equals(l_newExecUser.getPrincipalID()) == false)
					{
						return null;
					}
				}

				if (l_newPointer != null)
					l_pointerToReturn = l_newPointer;
			}
			catch (JetEngineException e)
			{
				throw e;
			}
			catch (BridelinException e)
			{
				throw new JetEngineException(e);
			}
			finally
			{
				// The context is rolled back only when nothing is returned; a returned pointer
				// keeps its locking context open.
				if (l_pointerToReturn == null && l_newContext != null)
				{
					l_newContext.rollbackContext();
				}
			}

			return l_pointerToReturn;
		}
		catch (JetEngineException e)
		{
			throw e;
		}
		catch (BridelinException e)
		{
			throw new JetEngineException(e);
		}
	}




	public static WorkflowExecutionInstance constructInstance(Workflow p_workflow) throws JetEngineException
	{
		WorkflowExecutionInstance l_inst = (WorkflowExecutionInstance)
					ContextHolderManager.getInstance().findInstance(p_workflow.getInstanceId(),
					WorkflowExecutionInstance.class, p_workflow.getContext());

		if (l_inst != null)
			return l_inst;

		return new WorkflowExecutionInstance(p_workflow);
	}



	@Override
	protected void refreshInstance(boolean p_withLock) throws JetEngineException
	{
		throw new JetEngineException("Should never be called since the instance is always locked from the beginning"); // NOI18N
	}


	/**
	 * Without a task action the pointer moves straight to the single next node; otherwise
	 * afterFinished runs first.
	 */
	private void doCompleted(TaskNode p_node, ExecutionPointer p_pointer) throws JetEngineException
	{
		if (p_node == null || p_node.getName() == null || p_node.getName().length() == 0)
			throw new JetEngineException("Internal error, invalid current node", m_workflow.getInstanceId()); // NOI18N

		// Do we have the afterFinished?
		TaskAction l_action = instantiateTaskAction(p_node);

		if (l_action == null)
		{
			// that means go to next item without invocation of afterFinish
			Node l_newNode = getTheOnlyNextNode(p_node);
			p_pointer.changeNodeName(l_newNode.getName());
			p_pointer.changeState(ExecutionPointer.State.BEFORE_NODE);
		}
		else
			p_pointer.changeState(ExecutionPointer.State.EXECUTE_AFTERFINISHED);

		return;
	}



	// Performs action related to ExecutionPointer.State.EXECUTE_AFTERFINISHED state
	private void doAfterAfterFinished(TaskNode p_node, ExecutionPointer p_pointer) throws JetEngineException
	{
		String l_result = p_pointer.getTransitionToTake();
		String l_actionClassName = p_node.getTaskAction();
		Node l_newNode = null;

		if (l_result == null)
			l_result = "";

		// An empty transition here means afterFinished asked to go into the task list, which is
		// allowed only for prepare or timerTriggered.
		if (l_result.equals(""))
		{
			// Not allowed
			throw new JetEngineException("afterFinished in " + l_actionClassName + " returned " +
			            "PUT_INTO_TASKLIST which is not allowed for afterFinished." +
						" This can only be returned in prepare or timerTriggered",
						m_workflow.getInstanceId());
		}
		else if (l_result.equals(".anyTransition")) // NOI18N
		{
			l_newNode = getTheOnlyNextNode(p_node);
		}
		else	// tran name
		{
			Transition l_trans = p_node.getLeavingTransition(l_result);

			if (l_trans == null)
			{
				throw new JetEngineException("afterFinished in " + l_actionClassName + " returned " + l_result + // NOI18N
					" transition name which was not found in node " + p_node.getName(), // NOI18N
					m_workflow.getInstanceId());
			}

			l_newNode = l_trans.getTo();
		}

		p_pointer.changeNodeName(l_newNode.getName());
		p_pointer.changeState(ExecutionPointer.State.BEFORE_NODE);
	}



	private void doBeforePrepare(TaskNode p_node, ExecutionPointer p_pointer) throws JetEngineException
	{
		// Do we have the prepare?

		TaskAction l_action = instantiateTaskAction(p_node);

		// Without a task action the task goes straight into the task list and its first timer is
		// scheduled.
		if (l_action == null)
		{
			Task l_task = getTaskForTaskNode(p_node);

			// No prepare method. We have to put into task list
			l_task.setStatus(ProcessBase.Status.RUNNING);
			p_pointer.changeState(ExecutionPointer.State.WAITING);
			// create the next timer of the task
			TimerManager.createNextTimer(m_workflow.getProcessDefinition(), l_task, null, m_workflow.getContext());
		}
		else
			p_pointer.changeState(ExecutionPointer.State.EXECUTE_PREPARE);
	}


	private void doAfterPrepare(TaskNode p_node, ExecutionPointer p_pointer) throws JetEngineException
	{
		String l_prepareResult = p_pointer.getTransitionToTake();

		if (l_prepareResult == null)
			l_prepareResult = "";

		Task l_task = getTaskForTaskNode(p_node);

		// An empty prepare result puts the task into the task list: RUNNING task, WAITING pointer,
		// next timer.
		if (l_prepareResult.equals(""))
		{
			// Put into the task list
			l_task.setStatus(ProcessBase.Status.RUNNING);
			p_pointer.changeState(ExecutionPointer.State.WAITING);
			TimerManager.createNextTimer(m_workflow.getProcessDefinition(), l_task, null, m_workflow.getContext());
		}
		else if (l_prepareResult.equals(".anyTransition")) // NOI18N
		{
			// find the only transition
			Node l_node = getTheOnlyNextNode(p_node);
			Transition l_trans = p_node.getLeavingTransitionToNode(l_node);

			p_pointer.changeTransitionToTake(l_trans.getName());
			p_pointer.changeState(ExecutionPointer.State.COMPLETED);
			l_task.setStatus(ProcessBase.Status.COMPLETED);
		}
		else	// tran name
		{
			if (l_prepareResult == null || l_prepareResult.length() == 0)
				throw new JetEngineException("Prepare method of " +  p_node.getTaskAction() + " return string is null which is not possible", // NOI18N
											m_workflow.getInstanceId());

			Transition l_trans = p_node.getLeavingTransition(l_prepareResult);

			if (l_trans == null)
			{
				throw new JetEngineException("Prepare method of " +  p_node.getTaskAction() + // NOI18N
					" returned invalid " + // NOI18N
					"transition name " +  l_prepareResult, // NOI18N
					m_workflow.getInstanceId());
			}

			p_pointer.changeTransitionToTake(l_trans.getName());
			p_pointer.changeState(ExecutionPointer.State.COMPLETED);
			l_task.setStatus(ProcessBase.Status.COMPLETED);
		}
	}


	private Task getTaskForTaskNode(TaskNode p_node) throws JetEngineException
	{
		// Exactly one task per task node is required; zero or several are errors.
		Task[] l_tasks = m_workflow.getTasksForNodeName(p_node.getName());

		if (l_tasks.length == 0)
			throw new JetEngineException("Cound not find any prepared task for workflow ID " +
				m_workflow.getInstanceId() + " node " + p_node.getName(), m_workflow.getInstanceId()); // NOI18N

		if (l_tasks.length > 1)
			throw new JetEngineException("More than 1 task pro node not supported, workflow ID " +
				m_workflow.getInstanceId() + " node " + p_node.getName(), m_workflow.getInstanceId()); // NOI18N

		return l_tasks[0];
	}


	private void doBeforeHook(TaskNode p_node, ExecutionPointer p_pointer) throws JetEngineException
	{
		TaskAction l_action = instantiateTaskAction(p_node);

		if (l_action != null && (l_action instanceof TaskActionHooks))
		{
			try
			{
				((TaskActionHooks) l_action).prepareHook();
			}
			catch (WorkflowException e)
			{
				throw new JetEngineException(e, m_workflow.getInstanceId());
			}
		}

		p_pointer.changeState(ExecutionPointer.State.BEFORE_PREPARE);
	}


	private void doBeforeNode(ProcessDefinition p_definition, Node p_node, ExecutionPointer p_pointer) throws JetEngineException
	{
		if (p_node instanceof TaskNode)
		{
			// Handle the actor variable and create a task

			String l_actorVar = ((TaskNode) p_node).getActorVariable();
			VariableStorage.SimpleVariableInfo l_varInfo = null;

			if (l_actorVar != null && !l_actorVar.equals("")) // NOI18N
			{
				l_varInfo = VariableStorage.getSimpleVariableValue(m_workflow.getInstanceId(), VariableStorage.Scope.WORKFLOW_GLOBAL,
								VariableStorage.Visibility.PUBLIC, l_actorVar, m_workflow.getContext());
			}

			Task[] l_existingTasks = m_workflow.getTasksForNodeName(p_node.getName());

			// The state is set before the task checks; a thrown exception aborts the transaction
			// in any case.
			p_pointer.changeState(ExecutionPointer.State.BEFORE_HOOK);

			if (l_existingTasks.length > 1)
				throw new JetEngineException("There is more than 1 task for node " + p_node.getName() + // NOI18N
					" in workflow " + m_workflow.getInstanceId(), m_workflow.getInstanceId()); // NOI18N

			Task l_newTask;

			// An existing task is reused when the node is reached again and reset to NOT_STARTED.
			if (l_existingTasks.length == 1)
			{
				l_newTask = l_existingTasks[0];
				l_newTask.setStatus(ProcessBase.Status.NOT_STARTED);
			}
			else	// the task doesn't exist
			{
				l_newTask = m_workflow.createNewTask(p_node.getName());
			}

			// An empty or missing actor variable leaves the task unassigned.
			if (l_varInfo != null && l_varInfo.m_value != null && l_varInfo.m_value.length() > 0)
			{
				// The actor variable contains some value. We can assign the task immediately
				ActorValue l_actVal = createActorValueFromEngineValue(l_varInfo);
				l_newTask.assignTo(l_actVal);
			}
		}
		else if (p_node instanceof StartNode)
		{
			Node l_newNode = getTheOnlyNextNode(p_node);
			p_pointer.changeNodeName(l_newNode.getName());
		}
		else if (p_node instanceof JoinNode)
		{
			// A join child always has a fork or join parent; the first child to arrive moves the
			// parent from the fork onto this join.
			ExecutionPointer l_parent = p_pointer.getParent();

			if (l_parent == null)
				throw new JetEngineException("Join node " + p_node.getName() + " is in " + // NOI18N
							"BEFORE state but has no parent. That should never happen." + // NOI18N
							" The uppermost join node should be in WAITING_FOR_CHILDREN state", // NOI18N
							m_workflow.getInstanceId());

			// Check the node the parent is on

			Node l_parentNode = p_definition.getNode(l_parent.getNodeName());

			if (l_parentNode == null)
				throw new JetEngineException("Parent EP of " + p_node.getName() + " has no valid node name", // NOI18N
							m_workflow.getInstanceId());

			if (l_parentNode instanceof ForkNode)
			{
				// Put the parent into waiting_for_children

				l_parent.changeNodeName(p_node.getName());
				l_parent.changeState(ExecutionPointer.State.WAITING_FOR_CHILDREN);
			}
			else if (l_parentNode instanceof JoinNode)
			{
				// Parent must be in the WAITING_FOR_CHILDREN state on the same join node as we are

				if (l_parent.getState() != ExecutionPointer.State.WAITING_FOR_CHILDREN)
				{
					throw new JetEngineException("Parent of EP on node " + p_node.getName() + " should be " +
					    "waiting on children but he is not", m_workflow.getInstanceId()); // NOI18N
				}

				if (l_parentNode.getName().equals(p_node.getName()) == false)
				{
					throw new JetEngineException("Parent of EP is on join node " + l_parentNode.getName() +
					    " and EP itself is on join node " + p_node.getName(), // NOI18N
						m_workflow.getInstanceId());
				}
			}
			else
			{
				throw new JetEngineException("Parent of EP on node " + p_node.getName() + // NOI18N
							" should be waiting on fork or join but he is not", // NOI18N
							m_workflow.getInstanceId());
			}

			// If it is the only child of parent, then the parent put
			// into BEFORE as well and child is removed

			int l_children = l_parent.getNumberOfChildren();

			if (l_children == 0)
			{
				throw new JetEngineException("Jet engine internal error," + // NOI18N
					" parent always must have at least one child here",   // NOI18N
					 m_workflow.getInstanceId());
			}

			// The last child to arrive releases the parent past the join; each child pointer is
			// deleted when it arrives.
			if (l_children == 1)
			{
				Node l_node = getTheOnlyNextNode(p_node);
				l_parent.changeNodeName(l_node.getName());
				l_parent.changeState(ExecutionPointer.State.BEFORE_NODE);
			}

			p_pointer.delete();
		}
		else if (p_node instanceof ForkNode)
		{
			Transition[] l_transes = p_node.getLeavingTransitions();

			for (Transition l_trans : l_transes)
			{
				// One child pointer per leaving transition; the fork pointer waits until they
				// join.
				p_pointer.createChild(l_trans.getTo().getName());
			}

			p_pointer.changeState(ExecutionPointer.State.WAITING_FOR_CHILDREN);
		}
		else if (p_node instanceof EndNode)
		{
			end(false);
		}
	}


	private ActorValue createActorValueFromEngineValue(VariableStorage.SimpleVariableInfo l_info) throws JetEngineException
	{
		try
		{
			if (l_info.m_type == VariableStorage.ValueType.USER_ACTOR)
				return ValueFactory.createActorValue(l_info.m_value, "USER"); // NOI18N
			else if (l_info.m_type == VariableStorage.ValueType.GROUP_ACTOR)
				return ValueFactory.createActorValue(l_info.m_value, "GROUP"); // NOI18N
			else if (l_info.m_type == VariableStorage.ValueType.ABILITY_ACTOR)
				return ValueFactory.createActorValue(l_info.m_value, "ABILITY"); // NOI18N

			throw new JetEngineException("Unknown actor variable type", m_workflow.getInstanceId()); // NOI18N
		}
		catch (WorkflowException e)
		{
			throw new JetEngineException(e, m_workflow.getInstanceId());
		}
	}



	private Node getTheOnlyNextNode(Node p_originalNode) throws JetEngineException
	{
		Transition[] l_transes = p_originalNode.getLeavingTransitions();

		// A node with exactly two transitions where one is the built-in error transition gets a
		// dedicated message, since that case usually comes from error handling added when the node
		// was built.
		if (l_transes.length != 1)
		{
			if (l_transes.length == 2 && (l_transes[0].getName().equals(ERROR_TRANSITION_NAME)
				|| l_transes[1].getName().equals(ERROR_TRANSITION_NAME)))
			{
				throw new JetEngineException("The node " + p_originalNode.getName() + " has two transitions, not one. In some of your custom actions " +   // NOI18N
					"you assume that it has only one leaving transition (probably " + // NOI18N
					"by returning TAKE_THE_ONLY_TRANSITION). You forgot that your " + // NOI18N
					"node contains the inbuilt error handling logic which has been " + // NOI18N
					"probably added using the WorkflowBuilder.addNode method. There is " + // NOI18N
					"a boolean parameter deciding if you want to add error handling " + // NOI18N
					"logic to the node. If you want to use TAKE_THE_ONLY_TRANSITION to " + // NOI18N
					"get out of that node you need to set that parameter to false."); // NOI18N
			}

			throw new JetEngineException("Node " + p_originalNode.getName() + " has more than 1 leaving transition which is not expected", m_workflow.getInstanceId()); // NOI18N
		}

		return l_transes[0].getTo();
	}


	private void nodeStateNotSupported(Node p_node, ExecutionPointer.State p_state) throws JetEngineException
	{
		throw new JetEngineException("Node " + p_node.getName() + " is in not supoprted state " + p_state.toString(), m_workflow.getInstanceId());
	}


	/**
	*  Instantiates task action feature for this node and workflow.
	*  Returns null for nodes with no task action. Throws exception if
	*  the task action cannot be instantiated.
	*  The task action is bound to the only task of this node.
	*/

	private TaskAction instantiateTaskAction(TaskNode p_node) throws JetEngineException
	{
		String l_taskAction = p_node.getTaskAction();

		// A null or empty task action class means the node has none, and null is returned.
		if (!"".equals(l_taskAction) && l_taskAction != null) // NOI18N
		{
			Task l_task = getTaskForTaskNode(p_node);
			TaskAction l_action = null;

			try
			{
				l_action = TaskInstanceImpl.instantiateTaskAction(l_taskAction, l_task);
			}
			catch (WorkflowException e)
			{
				throw new JetEngineException(e, m_workflow.getInstanceId());
			}

			if (l_action == null)
				throw new JetEngineException("Error instantiating the task action class " + l_taskAction, m_workflow.getInstanceId()); // NOI18N
			else
				return l_action;
		}

		return null;
	}



	/**
	  *	Calculates the size of the random choice set used for fetching a random workflow:
	  * the executor threads times the configured multiplier (in percent), at most the cache init size.
	  */
	private static int getNumberOfRandomChoiceSet() throws JetEngineException
	{
		// Example: 4 executor threads with the default multiplier 300 give 4*300/100 = 12, capped
		// at the definition cache init size. Integer division rounds down, so a small product can
		// give 0.
		int l_numberOfRunningThreads = WorkflowExecutor.getInstance().getNumberOfExecutorThreadsInInstallation();
		int l_cacheInitSize = DefinitionLRUCache.getCacheInitSize();
		int l_threadPoolSize = (l_numberOfRunningThreads *
				RuntimeProperties.getInstance().getIntegerValue("WorkflowExecutionInstance.randomChoiceMultiplier", 300)) / 100; // NOI18N

		return (l_threadPoolSize < l_cacheInitSize ? l_threadPoolSize : l_cacheInitSize);
	}
}
