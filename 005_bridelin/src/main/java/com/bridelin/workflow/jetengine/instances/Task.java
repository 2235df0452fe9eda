package com.bridelin.workflow.jetengine.instances;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.roles.AbilityImpl;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.graph.data.ActorValueImpl;
import com.bridelin.workflow.graph.data.VariableValueImpl;
import com.bridelin.workflow.jetengine.IdGenerator;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.VariableStorage.Scope;
import com.bridelin.workflow.jetengine.VariableStorage.SearchResult;
import com.bridelin.workflow.jetengine.VariableStorage.SimpleVariableInfo;
import com.bridelin.workflow.jetengine.VariableStorage.Visibility;
import com.bridelin.workflow.jetengine.instances.sql.TaskSql;
import com.bridelin.workflow.jetengine.search.ComplexSearch;
import com.bridelin.workflow.jetengine.search.CompoundSearch;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Class holds data about task execution.
 *
 */
public class Task extends ProcessBase
{
	/**
	 * Constructor for transient task.
	 * @param p_id
	 * @param p_workflow
	 * @param p_status
	 * @param p_nodeName
	 * @throws JetEngineException
	 */
	Task (String p_id, Workflow p_workflow, Status p_status, String p_nodeName, long p_uniqueStartTag) throws JetEngineException
	{
		super (p_id, p_status, null, p_workflow.getContext());

		// Mark this task as locked (if parent workflow is locked)
		if (p_workflow.isLocked())
			this.setLocked();

		m_nodeName = p_nodeName;
		m_worfklow = p_workflow;
		m_uniqueStartTag = p_uniqueStartTag;

		// Mark that no value ever loaded from the DB
		for (CachedMember l_cacheMember : CachedMember.values())
			m_cachedFlag.put (l_cacheMember, false);		
	}

	/**
	 * @return Returns unique start tag of the task.
	 */
	public long getUniqueStartTag ()
	{
		return m_uniqueStartTag;
	}

	/**
	 * @return Returns timestamp of the task end. Returns null if no end date set.
	 */
	public Timestamp getEndTimestamp () throws JetEngineException
	{
		// Check if use stored end date in instance cache or not
		if (!m_cachedFlag.get(CachedMember.M_END_TIMESTAMP).booleanValue())
		{
			// load end date from DB
			JDBCResultSetWrapper l_rset = null;
			JDBCConnection l_dbcon = null;

			Timestamp l_endTimestamp = null;

			try
			{
				try
				{
					l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
					TaskSql l_TaskSql = (TaskSql)l_dbcon.sqlClassLookup (Task.class.getName());
					l_rset = l_TaskSql.getEndTimestamp (l_dbcon, this.getInstanceId());

					if (l_rset.next())
					{
						// getLong returns 0 for SQL NULL, so wasNull below turns that case back
						// into null instead of a 1970 timestamp.
						l_endTimestamp = new Timestamp(l_rset.getLong ("END_DATE"));
						
						if (l_rset.wasNull())
							l_endTimestamp = null;
					}
					else
					{
						// refresh current task instance status
						refreshInstance(false);

						throw new JetEngineException ("Not able to get end timestamp for task with id: " + this.getInstanceId());
					}
				}
				catch (BridelinException l_ex)
				{
					throw new JetEngineException (l_ex, m_worfklow.getInstanceId());
				}
				finally
				{
					if (l_rset != null)
						l_rset.close();
				}

			}
			catch (InternalException l_ie)
			{
				throw new JetEngineException (l_ie, m_worfklow.getInstanceId());
			}
			
			m_endTimestamp = l_endTimestamp;
			m_cachedFlag.put (CachedMember.M_END_TIMESTAMP, true);
		}

		return m_endTimestamp;
	}

	/**
	 * @return Returns timestamp when task execution was started. Null if task hasn't started yet.
	 */
	public Timestamp getStartTimestamp () throws JetEngineException
	{
		// Check if use stored start date in instance cache or not
		if (!m_cachedFlag.get(CachedMember.M_START_TIMESTAMP).booleanValue())
		{
			// load start date from DB
			JDBCResultSetWrapper l_rset = null;
			JDBCConnection l_dbcon = null;

			Timestamp l_startTimestamp = null;

			try
			{
				try
				{
					l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
					TaskSql l_TaskSql = (TaskSql)l_dbcon.sqlClassLookup (Task.class.getName());
					l_rset = l_TaskSql.getStartTimestamp (l_dbcon, this.getInstanceId());

					if (l_rset.next())
					{
						l_startTimestamp = new Timestamp(l_rset.getLong ("START_DATE"));

						if (l_rset.wasNull())
							l_startTimestamp = null;
					}
					else
					{
						// refresh current task instance status
						refreshInstance(false);

						throw new JetEngineException ("Not able to get start timestamp for task with id: " + this.getInstanceId());
					}
				}
				catch (BridelinException l_ex)
				{
					throw new JetEngineException (l_ex, m_worfklow.getInstanceId());
				}
				finally
				{
					if (l_rset != null)
						l_rset.close();
				}

			}
			catch (InternalException l_ie)
			{
				throw new JetEngineException (l_ie, m_worfklow.getInstanceId());
			}
			
			m_startTimestamp = l_startTimestamp;
			m_cachedFlag.put(CachedMember.M_START_TIMESTAMP, true);
		}

		return m_startTimestamp;
	}

	/**
	 * @return Return node name of the task.
	 */
	public String getTaskNodeName ()
	{
		return m_nodeName;
	}

	/**
	 * @return Returns the task node of the workflow definition this task belongs to.
	 * @throws JetEngineException 
	 */
	public TaskNode getTaskNode () throws JetEngineException
	{
		Node l_node;
		l_node = m_worfklow.getProcessDefinition().getNode(m_nodeName);

		if (l_node != null)
			return (TaskNode)l_node;
		else
			throw new JetEngineException ("Task node " + m_nodeName + " wasn't found in workflow definition.", m_worfklow.getInstanceId());
	}

	/**
	 * @return Returns parent workflow object.
	 */
	public Workflow getParentWorkflow ()
	{
		return m_worfklow;
	}

	/**
	 * Get VariableValue object of a particular task variable.
	 * @param p_visibility
	 * @param p_variableName
	 * @return
	 * @throws JetEngineException 
	 */
	public VariableValue getVariableValue (Visibility p_visibility, String p_variableName, VariableValue p_type) throws JetEngineException
	{
		boolean l_isLocalVariable = false;
		
		VariableValue l_variableValue = getVariableValueFromCache(p_visibility, p_variableName);
		
		//pseudo def to hold this variable with its data type
		VariableDefinition l_varDef = null;
		try {
			// A throwaway definition is built only to attach the requested type to a variable
			// definition used for conversion. p_type must be non-null because its type is read
			// here.
			ProcessDefinition l_def = DefinitionFactory.createDefinition("pseudo");
			l_varDef = l_def.addVariableDefinition(p_variableName, p_type.getType(), p_type);
		} catch (WorkflowException e) {
			throw new JetEngineException(e, this.getParentWorkflow().getInstanceId());
		}

		if (l_variableValue == null)
		{
			// try to load simple variable if exists
			SimpleVariableInfo l_simpleVariableInfo = VariableStorage.getSimpleVariableValue (this.getInstanceId(), Scope.TASK_LOCAL, p_visibility, 
																																													p_variableName, this.getContext());
	
			l_isLocalVariable = true;
			if (l_simpleVariableInfo == null)
			{
				// Refresh current instance object to read from DB to avoid reading old variables (missed execution node)
				refreshInstance(false);
				throw new JetEngineException ("Task local variable " + p_variableName + " does not exist in task " + this.getInstanceId() + 
																			 " or it is not a local variable.", this.getParentWorkflow().getInstanceId());
			}
	
			try {
				// An empty stored string is treated the same as a null one, so an empty value
				// becomes a typed null value.
				if (l_simpleVariableInfo.m_value == null || l_simpleVariableInfo.m_value.length() == 0)
					l_variableValue = createNullValue(l_varDef);
				else
					l_variableValue = convertJetEngineValue2VariableValue(l_simpleVariableInfo.m_type, l_varDef, l_simpleVariableInfo.m_value, 
																															getContext());
	
				// Add variable to cache to avoid DB reading on next read
				if (l_isLocalVariable)
					putVariableValueIntoCache(p_visibility, p_variableName, l_variableValue);
			} catch (WorkflowException l_ex) {
				throw new JetEngineException (l_ex, m_worfklow.getInstanceId());
			}
		}

		return l_variableValue;
	}

	/**
	 * Return true if task variable exists in task.
	 * @param p_visibility
	 * @param p_variableName
	 * @return
	 * @throws JetEngineException 
	 */
	public boolean hasVariable (Visibility p_visibility, String p_variableName) throws JetEngineException
	{
		VariableValue l_variableValue = getVariableValueFromCache(p_visibility, p_variableName);
		SimpleVariableInfo l_simpleVariableInfo = null;

		if (l_variableValue == null)
		{
			// try to load simple variable if exists
			l_simpleVariableInfo = VariableStorage.getSimpleVariableValue (this.getInstanceId(), Scope.TASK_LOCAL, p_visibility, 
																																		 p_variableName, this.getContext());

			// This only reads. A variable is found either in the cache or in task local storage,
			// and workflow globals are not checked.
			return (l_simpleVariableInfo != null);
		}

		return true;
	}

	/**
	 * @return True if task variables are writable.   
	 */
	public boolean canWriteVariables () throws JetEngineException
	{
		// Checke current task state
		if (this.getStatus() == Status.RUNNING || this.getStatus() == Status.NOT_STARTED)
		{
			return true;
		}
		else if (this.getStatus() == Status.COMPLETED)
		{
			// Check if there are activies waiting for the task to finish
			// In this case workflow can be notified and so workflow definition
			// may use task local variables before leaving node
			ExecutionPointer l_pointer = ExecutionPointer.loadPointerByTaskNode(this.getParentWorkflow(), this.getTaskNodeName()); 
			if (l_pointer == null)
				return false;
			else
			{
				if (l_pointer.getState () == ExecutionPointer.State.EXECUTE_AFTERFINISHED)
					return true;
				else
					return false;
			}
		}
		else
		{
			return false;
		}
	}

	
	/**
	 * Change status of the current task to Completed.
	 * Also the initialization of the next workflow execution step takes place from here. 
	 * @throws JetEngineException 
	 */
	public void setCompleted() throws JetEngineException
	{
		// Load instance data
		this.ensureLockedAndRefreshed();

		// Check if task can be marked as completed 
		if (this.getStatus() != Status.RUNNING)
		{
			// Current instance is locked by workflow instance and may be out-dated
			// Throw exception indicating that user have to retry after loading fresh instance of Task
			throw new InstanceOutOfSyncException(this.getInstanceId(), this.getContext());
		}

		// Get Workflow execution engine instance associated with parent workflow object
		WorkflowExecutionInstance l_inst = WorkflowExecutionInstance.constructInstance (getParentWorkflow());

		// Change task status to completed
		this.setStatus(Status.COMPLETED);

		// Task has been finished
		// Continue on execution
		l_inst.onTaskCompleted (this);
	}

	/**
	 * Create local variable in the task with given name, type and value
	 * @param p_visibility - The visibility of the variable which will be created.
	 * @param p_name - The name of the variable which will be created.
	 * @param p_value - The value of the variable which will be created.
	 * @throws JetEngineException 
	 */
	public void createLocalVariable (Visibility p_visibility, String p_name, VariableValue p_value) throws JetEngineException
	{
		// Lock instance before changing task local variable value
		ensureLockedAndRefreshed();

		// Check if just read variable is not global variable
		SimpleVariableInfo l_simpleVariableInfo = VariableStorage.getSimpleVariableValue (this.getInstanceId(), Scope.TASK_LOCAL, p_visibility, p_name, this.getContext());

		if (l_simpleVariableInfo == null)
		{
			// Check also global workflow variables
			l_simpleVariableInfo = VariableStorage.getSimpleVariableValue (this.getParentWorkflow().getInstanceId(), Scope.WORKFLOW_GLOBAL, p_visibility, p_name, this.getContext());

			if (l_simpleVariableInfo != null)
				throw new JetEngineException ("Variable " + p_name + " already exists in workflow " + this.getParentWorkflow().getInstanceId(), this.m_worfklow.getInstanceId());

			Scope l_scope = VariableStorage.Scope.TASK_LOCAL;
			// The cast assumes callers pass the engine's own VariableValue implementation. Any
			// other implementation fails here with a ClassCastException.
			VariableValueImpl l_valueImpl = (VariableValueImpl)p_value;

			VariableStorage.createVariable(this.m_worfklow.getInstanceId(), this.getInstanceId(), l_scope, p_visibility,
																		 p_name, convertVariableValue2ValueType (p_value), null, 
																		 convertVariableValue2JetEngineValue(l_valueImpl), this.getContext(), true);

			// Store variable in cache
			putVariableValueIntoCache(p_visibility, p_name, p_value);
		}
		else
		{
			throw new JetEngineException ("The variable " + p_name + " already exists in task " + this.getInstanceId(), this.m_worfklow.getInstanceId());
		}
	}

	/**
	 * Set the value for the variable from the task scope. Note that initially the variable
	 * must be created in the current workflow using the 'createLocalVariable()' method.
	 * In this moment the variable will only be set to the new value.
	 * @param p_visibility The visibility of the set variable.
	 * @param p_variableName The variable name which is going to be set.
	 * @param p_value The new value for the variable which is going to be set.
	 * @throws JetEngineException 
	 */
	public void setVariableValue (Visibility p_visibility, String p_variableName, VariableValue p_value) throws JetEngineException
	{
		// Load instance before changing task local variable value
		this.ensureLockedAndRefreshed();

		// Check if task variables can be set
		// Throw exception indicating that user have to retry after loading fresh instance of Task
		if (!canWriteVariables())
			throw new InstanceOutOfSyncException(this.getInstanceId(), this.getContext());

		SimpleVariableInfo l_simpleVariableInfo = VariableStorage.getSimpleVariableValue (this.getInstanceId(), Scope.TASK_LOCAL, p_visibility, p_variableName, this.getContext());

		if (l_simpleVariableInfo == null)
		{
			throw new JetEngineException ("Varible " + p_variableName + " doesn't exist.", this.m_worfklow.getInstanceId());
		}
		
		// A null value keeps the stored type and custom type, so only the value is cleared. A null
		// is also put into the cache.
		if (p_value == null) {
			VariableStorage.setSimpleVariableValue (this.getInstanceId(), Scope.TASK_LOCAL, p_visibility, 
																							p_variableName, l_simpleVariableInfo.m_type, 
																							l_simpleVariableInfo.m_customType, null, this.getContext());
		}
		else
		{
			// Set variable new value
			VariableStorage.setSimpleVariableValue (this.getInstanceId(), 
																							Scope.TASK_LOCAL, p_visibility, 
																							p_variableName, convertVariableValue2ValueType (p_value), 
																							createCustomTypeFromVariableType(p_value.getType()), 
																							convertVariableValue2JetEngineValue(p_value),
																							this.getContext());
		}

		// Store variable in cache
		putVariableValueIntoCache(p_visibility, p_variableName, p_value);
	}

	/**
	 * Assign task to certain actor. Actor can be group, user or ability.
	 * @param p_actor
	 * @throws JetEngineException 
	 */
	public void assignTo (ActorValue p_actor) throws JetEngineException
	{
		// Load instance before changing task local variable value
		this.ensureLockedAndRefreshed();
		if (this.canWriteVariables() == false)
			throw new InstanceOutOfSyncException(this.getInstanceId(), this.getContext());

		try
		{
			JDBCConnection l_dbcon = null;
			int l_internalPrincipalId = 0;
			TaskActorType l_actorType = TaskActorType.USER;
			
			// A null actor is stored as principal 0 with type USER. getAssignedTo reads any id
			// that is 0 or less back as "no actor".
			if (p_actor != null)
			{
				l_actorType = convertActorValue2ActorType(p_actor);
				// If given actor represents an ability retrieve it ID from storage API
				if ("ABILITY".equals(p_actor.getPrincipalType()))
				{
					Ability l_ability = AbilityImpl.findAbilityByKey(p_actor.getPrincipalID(), getContext());
					
					if (l_ability == null)
						throw new JetEngineException ("Trying to assign a task to a non-existant ability key = " + p_actor.getPrincipalID(), this.getParentWorkflow().getInstanceId());
					
					l_internalPrincipalId = ((AbilityImpl)l_ability).getID();
				}
				else
				{
					// Get actor internal id
					String l_principalId = p_actor.getPrincipalID();
					// Fall back to the public no-user principal if the principal doesn't exist
					if (PrincipalManager.findPrincipal(l_principalId) == null)
						l_principalId = "NO_USER@PUBLIC";
					
					l_internalPrincipalId = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", l_principalId, getContext());
				}
			}
	
			// store actor of the task
			l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
			TaskSql l_taskSql = (TaskSql)l_dbcon.sqlClassLookup (Task.class.getName());
			l_taskSql.setActor (this.getInstanceId(), l_internalPrincipalId, l_actorType.getDbCode(), l_dbcon);
		}
		catch (BridelinException l_ex)
		{
			throw new JetEngineException (l_ex, this.m_worfklow.getInstanceId());
		}
		
		// Store actor value in instance cache
		m_actor = p_actor;
		// The cache keeps the caller's ActorValue as given, even when the stored principal fell
		// back to the no-user principal above.
		m_cachedFlag.put(CachedMember.M_ACTOR, true);
	}
	
	/**
	 * Return object describing actor task assigned to
	 * @return ActorValue
	 * @throws JetEngineException 
	 */
	public ActorValue getAssignedTo () throws JetEngineException 
	{
		if (m_cachedFlag.get(CachedMember.M_ACTOR).booleanValue() == false)
		{
			JDBCResultSetWrapper l_rset = null;
			JDBCConnection l_dbcon = null;
	
			int l_internalPrincipalId = 0;
			int l_actorTypeIntVal = 0;
			
			String l_principalId = null;
			
			try
			{
				TaskActorType l_actorType;
				try
				{
					l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
					TaskSql l_TaskSql = (TaskSql)l_dbcon.sqlClassLookup (Task.class.getName());
					l_rset = l_TaskSql.getActor (l_dbcon, this.getInstanceId());
					if (l_rset.next())
					{
						l_internalPrincipalId = l_rset.getInt ("ACTOR");
						l_actorTypeIntVal = l_rset.getInt ("ACTOR_TYPE");

						// close result set as soon as possible
						if (l_rset != null)
						{
							l_rset.close();
							l_rset = null;
						}
						
						l_actorType = TaskActorType.valueOf(l_actorTypeIntVal);

						if (l_actorType == TaskActorType.ABILITY)
						{
							// Look for ability
							l_rset = l_TaskSql.getAbilityUniqueKey(l_dbcon, l_internalPrincipalId);
							if (l_rset.next() == false)
								throw new JetEngineException ("Ability with id " + l_internalPrincipalId + " wasn't found.");
							
							l_principalId = l_rset.getString ("UNIQUE_KEY");
						}
						else
						{
							// Only ids greater than zero are resolved. Zero marks an unassigned
							// task.
							if (l_internalPrincipalId > 0)
							{
								l_principalId = PrincipalIDCache.getPrincipalID ("BRIDELIN_POOL", l_internalPrincipalId, 
																														 getContext()).getPrincipalID();
							}
							else
							{
								// Special case. Actor value is null
								l_principalId = null;
							}
						}
					}
					else
					{
						// refresh current task instance status
						refreshInstance(false);
						
						throw new JetEngineException ("Not able to get actor for task " + this.getInstanceId());
					}
				}
				catch (BridelinException l_ex)
				{
					throw new JetEngineException (l_ex, this.m_worfklow.getInstanceId());
				}
				finally
				{
					if (l_rset != null)
						l_rset.close();
				}
				
				// getPrincipalId != null indicates that actor is not null
				if (l_principalId != null)
    			m_actor = new ActorValueImpl (l_principalId, l_actorType.getActorType());
    		else
    			m_actor = null;

				m_cachedFlag.put (CachedMember.M_ACTOR, true);
			}
			catch (InternalException l_ie)
			{
				throw new JetEngineException(l_ie, m_worfklow.getInstanceId());
			} catch (WorkflowException l_ie) {
				throw new JetEngineException(l_ie, m_worfklow.getInstanceId());
			}

		}
		
		return m_actor;
	}

	public void changeExecutionUser(String p_principalId) throws JetEngineException
	{
		// Lock current workflow
		this.ensureLockedAndRefreshed();
		
		// Checke current task status is it valid phase to change execution user
		if (this.getStatus() == ProcessBase.Status.ABORTED || 
				this.getStatus() == ProcessBase.Status.COMPLETED)
			throw new JetEngineException ("Cannot change execution user on a task which is no more running", this.m_worfklow.getInstanceId());
			
		
		// Get EP associated with current task
		ExecutionPointer l_pointer = ExecutionPointer.loadPointerByTaskNode(this.getParentWorkflow(), this.getTaskNodeName()); 
		if (l_pointer == null)
			throw new JetEngineException ("The task for which you are trying to set the execution user does not have any EP yet", this.m_worfklow.getInstanceId());

		// Change execution user
		UserBase l_user;
		try
		{
			l_user = InternalUsersUtil.findUserCached(p_principalId);
		}
		catch(BridelinException e)
		{
			throw new JetEngineException(e, this.m_worfklow.getInstanceId());
		}
	
		if (l_user == null)
			throw new JetEngineException ("The user you are trying to store as the new execution user was not found", this.m_worfklow.getInstanceId());
		
		// Store new execution user in EP
		l_pointer.setExecutionUser(l_user);
	}
	
	/**
	 * Set task status. This method will change also start and end date associated with DB record.
	 * Set status is just doing raw change of DB record. All execution engine related business logic 
	 * is separated from it by location in different class. 
	 * @param p_newStatus
	 * @throws JetEngineException 
	 */
	@Override
	public void setStatus(Status p_newStatus) throws JetEngineException 
	{
		// Load instance before changing task local variable value
		this.ensureLockedAndRefreshed();

		// RUNNING cannot go straight to NOT_STARTED. A restart must pass through COMPLETED first,
		// so the run gets an end date before its dates are reset.
		if (p_newStatus == Status.NOT_STARTED && this.getStatus() == Status.RUNNING)
			throw new JetEngineException ("It is not allowed to turn tasks from RUNNING to NOT_STARTED in one step. " +
																		"When restarting tasks you should go over COMPLETED status.",
																		this.m_worfklow.getInstanceId());

		// Reset start and end date of the task
		if (p_newStatus == Status.NOT_STARTED && this.getStatus() != Status.NOT_STARTED)
		{
			// reset dates and start tag
			this.setStartTimestamp(null);
			this.setEndTimestamp(null);

			// Increment start tag
			this.incrementStartTag();
		}

		// Initiate timestamp for task start when status changes from not started to completed
		if ((p_newStatus == Status.COMPLETED) && this.getStatus() == Status.NOT_STARTED)
		{
			this.setStartTimestamp(new Timestamp(new java.util.Date().getTime()));

			// Increment start tag
			this.incrementStartTag();
		}

		// Initiate timestamp for task start when status changes to running
		if (p_newStatus == Status.RUNNING && this.getStatus() != p_newStatus)
		{
			this.setStartTimestamp(new Timestamp(new java.util.Date().getTime()));

			// Increment start tag
			this.incrementStartTag();
		}
		
		// Set timestamp for task end when status changes from anything to COMPLETED or ABORTED
		if ((p_newStatus == Status.ABORTED || p_newStatus == Status.COMPLETED) && this.getStatus() != p_newStatus)
		{
			this.setEndTimestamp(new Timestamp(new java.util.Date().getTime()));
		}
		
		JDBCConnection l_dbcon = null;
		try
		{
			// store status of the task
			l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
			TaskSql l_taskSql = (TaskSql)l_dbcon.sqlClassLookup (Task.class.getName());
			l_taskSql.setStatus (this.getInstanceId(), p_newStatus.getDbCode(), l_dbcon);
		}
		catch (BridelinException l_ex)
		{
			throw new JetEngineException (l_ex, this.m_worfklow.getInstanceId());
		}
		
		// The in-memory status changes only after the DB update succeeds. The date checks above
		// read the old status through getStatus(), so this call must stay last.
		super.setStatus(p_newStatus);

	}

	/**
	 * Set task start date
	 * @param p_timestamp
	 * @throws JetEngineException 
	 */
	@Override
	public void setStartTimestamp (Timestamp p_timestamp) throws JetEngineException
	{
		// Load instance before changing task local variable value
		this.ensureLockedAndRefreshed();

		JDBCConnection l_dbcon = null;
		try
		{
			// set start date of the task
			l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
			TaskSql l_taskSql = (TaskSql)l_dbcon.sqlClassLookup (Task.class.getName());
			l_taskSql.setStartTimestamp (this.getInstanceId(), p_timestamp, l_dbcon);
		}
		catch (BridelinException l_ex)
		{
			throw new JetEngineException (l_ex, this.m_worfklow.getInstanceId());
		}
		
		// Increment start tag
		this.incrementStartTag();

		// Store value in cache
		m_startTimestamp = p_timestamp;
		m_cachedFlag.put(CachedMember.M_START_TIMESTAMP, true);
	}

	/**
	 * Set task end date. This method doesn't change task status. If you want to set status use setStatus().
	 * @param p_timestamp
	 * @throws JetEngineException 
	 */
	@Override
	public void setEndTimestamp(Timestamp p_timestamp) throws JetEngineException 
	{
		// Load instance before changing task local variable value
		this.ensureLockedAndRefreshed();

		// This enforces start <= end when both are set. An end date may only be set after a start
		// date exists, but a null end date is always accepted.
		if (p_timestamp != null && this.getStartTimestamp() != null && 
				p_timestamp.before(this.getStartTimestamp()))
			throw new JetEngineException ("End time of task can not be be older than start time.");
		else if (p_timestamp != null && this.getStartTimestamp() == null)
			throw new JetEngineException ("Can not set end time of task to not null value while start time is null.");

		
		JDBCConnection l_dbcon = null;
		try
		{
			// set end date of the task
			l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
			TaskSql l_taskSql = (TaskSql)l_dbcon.sqlClassLookup (Task.class.getName());
			l_taskSql.setEndTimestamp (this.getInstanceId(), p_timestamp, l_dbcon);
		}
		catch (BridelinException l_ex)
		{
			throw new JetEngineException (l_ex, this.m_worfklow.getInstanceId());
		}
		
		// Store value in cache
		m_endTimestamp = p_timestamp;
		m_cachedFlag.put (CachedMember.M_END_TIMESTAMP, true);
	}
	
	/**
	 * Return task object by given task id and its context.
	 * @param p_taskId
	 * @param p_context
	 * @return
	 * @throws JetEngineException 
	 */
	public static Task loadTaskById (String p_taskId, Context p_context) throws JetEngineException
	{
		JDBCResultSetWrapper l_rset = null;
		JDBCConnection l_dbcon = null;
		Workflow l_workflow = null;
		Status l_status = null;
		String l_nodeName = null;
		String l_processId = null;
		long l_startTag = 0;
		
		ContextHolderManager l_ctxHolderManager = ContextHolderManager.getInstance();
		ContextHolder l_ctxHolder = null;
		Task l_task = null;
		
		// Look if instance is already loaded in context holder
		l_ctxHolder = l_ctxHolderManager.findInstance(p_taskId, Task.class, p_context);
		if (l_ctxHolder == null)
		{
			try
			{
				try
				{
					l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
					TaskSql l_TaskSql = (TaskSql)l_dbcon.sqlClassLookup (Task.class.getName());
					l_rset = l_TaskSql.getTaskInfo(l_dbcon, p_taskId);
					if (l_rset.next())
					{
						l_processId = l_rset.getString ("PROCESS_ID");
						l_status = Status.valueOf(l_rset.getInt ("STATUS"));
						l_nodeName = l_rset.getString ("NODE_NAME");
						l_startTag = l_rset.getLong ("START_TAG");
					}
					else
					{
						// task doesn't exists.
						return null;
					}
				}
				catch (BridelinException l_ex)
				{
					throw new JetEngineException (l_ex);
				}
				finally
				{
					if (l_rset != null)
						l_rset.close();
				}
			}
			catch (InternalException l_ie)
			{
				throw new JetEngineException(l_ie);
			}
	
			// Load workflow associated with the task
			// Specify "false" to avoid locking
			l_workflow = Workflow.loadWorkflowById(l_processId, false, p_context);
			if (l_workflow == null)
				return null;  // Workflow wasn't found
			
			l_task = new Task (p_taskId, l_workflow, l_status, l_nodeName, l_startTag);
	
			return l_task;
		}
		else
		{
			l_task = (Task)l_ctxHolder;

			return l_task;
		}
	}
	
	/**
	 * Special method returns list of task ids matching given filter conditions.
	 * @param p_query
	 * @param p_context
	 * @return
	 * @throws JetEngineException 
	 */
	public static String[] searchForTasks (ComplexSearch p_query, Context p_context) throws JetEngineException
	{
		return VariableStorage.search(p_query, false, p_context);
	}

	public static SearchResult searchForTasks (CompoundSearch p_query, boolean p_countOnly, Context p_context) throws JetEngineException
	{
		return VariableStorage.search(p_query, false, p_countOnly, p_context);
	}
	
	/**
	 * Refresh task instance information from the DB.
	 * See ProcessBase.refreshInstance() to get more details.  
	 */
	@Override
	protected void refreshInstance (boolean p_withLock) throws JetEngineException
	{
		// Save task start tag
		long l_originalStartTag = this.getUniqueStartTag();

		// Lock or refresh parent workflow object
		if (p_withLock)
			this.getParentWorkflow().ensureLockedAndRefreshed();
		else
			this.getParentWorkflow().refreshData();

		// Load task DB record
		JDBCResultSetWrapper l_rset = null;
		JDBCConnection l_dbcon = null;
		
		Status l_status = null;
		Timestamp l_startDate = null;
		Timestamp l_endDate = null;
		int l_internalPrincipalId = 0;
		int l_actorTypeIntVal = 0;

		String l_principalId = null;
		TaskActorType l_actorType = null;
		long l_startTag = 0;

		try
		{
			try
			{
				l_dbcon = ((ContextImpl)this.getContext()).getBaseDBConnection();
				TaskSql l_TaskSql = (TaskSql)l_dbcon.sqlClassLookup (Task.class.getName());
				l_rset = l_TaskSql.getTaskInfo(l_dbcon, this.getInstanceId());
				if (l_rset.next())
				{
					l_status = Status.valueOf(l_rset.getInt ("STATUS"));
					l_startTag = l_rset.getLong ("START_TAG");
					l_startDate = new Timestamp(l_rset.getLong("START_DATE"));
					if (l_rset.wasNull())
						l_startDate = null;

					l_endDate = new Timestamp(l_rset.getLong("END_DATE"));
					if (l_rset.wasNull())
						l_endDate = null;

					l_internalPrincipalId = l_rset.getInt ("ACTOR");
					l_actorTypeIntVal = l_rset.getInt ("ACTOR_TYPE");

					// close result set as soon as possible
					if (l_rset != null)
					{
						l_rset.close();
						l_rset = null;
					}
					
					l_actorType = TaskActorType.valueOf(l_actorTypeIntVal);

					if (l_actorType == TaskActorType.ABILITY)
					{
						// Look for ability
						l_rset = l_TaskSql.getAbilityUniqueKey(l_dbcon, l_internalPrincipalId);
						if (l_rset.next() == false)
							throw new JetEngineException ("Ability with id " + l_internalPrincipalId + " wasn't found.");
						
						l_principalId = l_rset.getString ("UNIQUE_KEY");
					}
					else
					{
						if (l_internalPrincipalId > 0)
						{
							l_principalId = PrincipalIDCache.getPrincipalID ("BRIDELIN_POOL", l_internalPrincipalId, 
																													 getContext()).getPrincipalID();
						}
						else
						{
							// Special case. Actor value is null
							l_principalId = null;
						}
					}
				}
				else
				{
					// Tell client to refresh current workflow instance
					throw new InstanceOutOfSyncException(this.getInstanceId(), this.getContext());
				}
			}
			catch (BridelinException l_ex)
			{
				throw new JetEngineException (l_ex, this.getParentWorkflow().getInstanceId());
			}
			finally
			{
				if (l_rset != null)
				{
					l_rset.close();
					l_rset = null;
				}
			}
			
			// getPrincipalId != null indicates that actor is not null
			if (l_principalId != null)
    		m_actor = new ActorValueImpl (l_principalId, l_actorType.getActorType());
    	else
    		m_actor = null;

			m_cachedFlag.put (CachedMember.M_ACTOR, true);

			m_startTimestamp = l_startDate;
			m_cachedFlag.put(CachedMember.M_START_TIMESTAMP, true);

			m_endTimestamp = l_endDate;
			m_cachedFlag.put (CachedMember.M_END_TIMESTAMP, true);

			// This uses the base class setter, not the overridden one, so a refresh only copies
			// the stored status into memory. The override would lock the task, write to the DB,
			// move the dates and bump the start tag.
			super.setStatus(l_status);
			
			// clear variable cache
			clearVariableCache();
			
			// Make sure task instance didn't change
			// Apply check after all local member variables has been read.
			// Otherwise after throwing exception there may be errors when using member variables. 
			m_uniqueStartTag = l_startTag;
			long l_newStartTag = this.getUniqueStartTag();
			// The start tag changes whenever the task is restarted or its start date is set, so a
			// different tag after reload means this object now describes another run of the task.
			// The check comes last so the members above are already consistent when the exception
			// is thrown.
			if (l_newStartTag != l_originalStartTag)
				throw new InstanceOutOfSyncException(this.getInstanceId(), this.getContext());
		}
		catch (JetEngineException l_e)
		{
			throw l_e;
		}
		catch (InternalException l_ie)
		{
			throw new JetEngineException(l_ie, this.getParentWorkflow().getInstanceId());
		} catch (WorkflowException l_ie) {
			throw new JetEngineException(l_ie, this.getParentWorkflow().getInstanceId());
		}
	}

	/**
	 * Static method for constructing instance of Task object. To increase sync of the in memory task object
	 * with DB record object will maintain also start tag of the task.
	 * @param p_workflow - Reference to the parent workflow object
	 * @param p_nodeName - The method will create a task with then name: p_nodeName
	 * @return Created Task.
	 * @throws JetEngineException 
	 */
	static Task createNewTask (Workflow p_workflow, String p_nodeName) throws JetEngineException
	{
		// Get context object
		Context l_context = p_workflow.getContext();
		JDBCConnection l_dbcon = null;
		String l_taskId = null;

		try
		{
			l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
	
			TaskSql l_taskSql = (TaskSql)l_dbcon.sqlClassLookup (Task.class.getName());
			
			// Prepare unique task id here instead of doing it implicitly inside taskSql class
			l_taskId = IdGenerator.getUniqueId(IdGenerator.IdType.TASK_ID, p_workflow.getInstanceId());
			
			// Store task
			l_taskSql.storeTask(l_taskId, p_workflow.getInstanceId(), p_nodeName, Status.NOT_STARTED.getDbCode(), 0, TaskActorType.USER.getDbCode(), l_dbcon);
		}
		catch (BridelinException l_ex)
		{
			throw new JetEngineException (l_ex, p_workflow.getInstanceId());
		}

		// Locking will be done by parent workflow instance
		// Just signal that workflow should be locked here
		if (!p_workflow.isLocked())
			throw new JetEngineException("Workflow should be locked here " + p_workflow.getInstanceId(), p_workflow.getInstanceId());

		// Construct Task object
		return new Task (l_taskId, p_workflow, Status.NOT_STARTED, p_nodeName, 0);
	}
	
	/**
	 * Abort all tasks of a given workflow.
	 * @param p_workflow
	 * @throws JetEngineException
	 */
	static void abortAllTasksOfWorkflow (Workflow p_workflow) throws JetEngineException
	{
		// Get context object
		Context l_context = p_workflow.getContext();
		JDBCConnection l_dbcon = null;
		
		try
		{
			l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();

			// Load task based SQL class
			TaskSql l_taskSql = (TaskSql)l_dbcon.sqlClassLookup (Task.class.getName());
			
			l_taskSql.abortAllTasksOfWorkflow(p_workflow.getInstanceId(), l_dbcon);
		}
		catch (BridelinException l_ex)
		{
			throw new JetEngineException (l_ex, p_workflow.getInstanceId());
		}
		
		return;
	}


	private void incrementStartTag () throws JetEngineException
	{
		// The new tag is written to the DB before it is kept in memory, so a failed update leaves
		// the in-memory tag unchanged.
		long l_uniqueStartTag = IdGenerator.getNextUniqueInt();
		Context l_context = this.getContext();
		JDBCConnection l_dbcon = null;
		
		try
		{
			l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();

			// Load task based SQL class
			TaskSql l_taskSql = (TaskSql)l_dbcon.sqlClassLookup (Task.class.getName());
			
			l_taskSql.updateStartTag(this.getInstanceId(), l_uniqueStartTag, l_dbcon);
		}
		catch (BridelinException l_ex)
		{
			throw new JetEngineException (l_ex, this.getParentWorkflow().getInstanceId());
		}

		m_uniqueStartTag = l_uniqueStartTag;
	}

	private TaskActorType convertActorValue2ActorType (ActorValue p_actorValue) throws JetEngineException
	{
		String l_principalType = p_actorValue.getPrincipalType();
		TaskActorType l_actorType = null;

		// Only "USER", "GROUP" and "ABILITY" are accepted. Any other type, including a different
		// case, throws, and a null type throws NullPointerException.
		if (l_principalType.equals("USER"))
			l_actorType = TaskActorType.USER;
		else if (l_principalType.equals("GROUP"))
			l_actorType = TaskActorType.GROUP;
		else if (l_principalType.equals("ABILITY"))
			l_actorType = TaskActorType.ABILITY;
		else
			throw new JetEngineException ("Illegal principal type.");

		return l_actorType;
	}

	/**
	 * These DB codes (1, 2, 3) are the values stored in the ACTOR_TYPE column. Changing them would
	 * misread existing rows.
	 */
	public enum TaskActorType
	{
		USER (USER_INT_VAL),
		GROUP (GROUP_INT_VAL),
		ABILITY (ABILITY_INT_VAL);
		
		TaskActorType (int p_dbCode) 
		{
			m_dbCode = p_dbCode;
		}
		
	 	public int getDbCode ()
	  {
			return m_dbCode;
		}
		
	 	public String getActorType () throws JetEngineException
	 	{
	 		String l_actorType;
	 		
 			switch (m_dbCode)
 			{
	 			case USER_INT_VAL: l_actorType = "USER"; break;
	 			case GROUP_INT_VAL: l_actorType = "GROUP"; break;
	 			case ABILITY_INT_VAL: l_actorType = "ABILITY"; break;
	 			
	 			default:
	 				throw new JetEngineException ("Illegal DB value of task actor type.");
 			}
	 		
	 		return l_actorType;
	 	}
		
		public static TaskActorType valueOf (int p_type) throws JetEngineException
		{
			TaskActorType l_actorType;
			
			switch (p_type)
			{
				case USER_INT_VAL: l_actorType = USER; break;
				case GROUP_INT_VAL: l_actorType = GROUP; break;
				case ABILITY_INT_VAL: l_actorType = ABILITY; break;
				
				default:
					// The message says "status", but this maps actor type codes. Any code other
					// than 1 to 3 throws.
					throw new JetEngineException ("Illegal DB value of task status.");
			}
			
			return l_actorType;
		}

		
		private int m_dbCode = 0;
	};
	
	private static final int USER_INT_VAL = 1;
	private static final int GROUP_INT_VAL = 2;
	private static final int ABILITY_INT_VAL = 3;

	private String m_nodeName = null;
	private Workflow m_worfklow = null;
	private Timestamp m_startTimestamp = null;
	private Timestamp m_endTimestamp = null;
	private ActorValue m_actor = null;
	
	private enum CachedMember
	{
		M_START_TIMESTAMP,
		M_END_TIMESTAMP,
		M_ACTOR
	};

	
	/**
	 * Each flag records whether the matching member already holds the DB value. Every flag starts
	 * false in the constructor, so the getters query the DB on first use. A null stored value is
	 * cached as well.
	 */
	private HashMap<CachedMember, Boolean> m_cachedFlag = new HashMap<CachedMember, Boolean>();

	private long m_uniqueStartTag = 0;
	
	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/instances/Task.java#16 $");
	}
}
