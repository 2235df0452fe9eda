package com.bridelin.workflow.jetengine.instances;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.graph.def.ProcessDefinitionImpl;
import com.bridelin.workflow.jetengine.IdGenerator;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.TimerManager;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.WorkflowExecutor;
import com.bridelin.workflow.jetengine.definitions.DefinitionStorage;
import com.bridelin.workflow.jetengine.instances.sql.WorkflowSql;
import com.bridelin.workflow.jetengine.search.CompoundSearch;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

/**
 * An instance of a workflow definition.
 */
public class Workflow extends ProcessBase {

  /**
   * Locks applied on a workflow
   */
  public enum Locks {
    GLOBAL
  }

  /**
   * Name of internal variable for holding the file's retention time in a
   * Workflow instance
   */
  public static final String FILE_RETENTION_TIME = "fileRetentionTime";

  /**
   * Creates a new workflow from a definition.
   *
   * @param p_definition The definition from which the workflow is defined
   * @param p_context The surrounding context
   * @return A newly created workflow
   * @throws JetEngineException If creation of the workflow fails in any way
   */
  public static Workflow createNewWorkflow(ProcessDefinitionImpl p_definition, Context p_context)
      throws JetEngineException {
    // An empty validation result means the definition is valid. Any other text is the error and
    // stops creation before anything is stored.
    String l_validate = p_definition.validate();
    if (l_validate.length() > 0)
      throw new JetEngineException("Trying to start a workflow in an invalid definition. Error: " + l_validate);
    // The definition and the variables are written through a separate context for the same user
    // and committed there, so they persist on their own. The workflow row itself is written later
    // through the caller's context, so it commits or rolls back with the caller's transaction.
    Context l_localContext = null;
    try {
      l_localContext = dupeContext(p_context);
      DefinitionStorage l_defStorage = DefinitionStorage.getInstance();
      // The definition is stored as a new copy, so this workflow keeps its own id for it. delete()
      // removes that copy again.
      String l_definitionId = l_defStorage.storeNewDefinition(p_definition, l_localContext);
      try {
        // The definition is committed before the variables are created, so it is already stored
        // when they are written.
        l_localContext.commitContext();
      } catch (BridelinException e) {
        throw new JetEngineException(e);
      }
      JDBCConnection l_dbcon = null;

      // Find a unique id from the id generator
      String l_id = IdGenerator.getUniqueId(IdGenerator.IdType.WORKFLOW_ID, IdGenerator.UNKNOWN_WORKFLOW_ID);

      // Create all the variables as appropriate
      VariableDefinition[] l_varDefs = p_definition.getVariableDefinitions();
      // Only variables that have a default value go into the cache handed to the new instance.
      // Variables without one are read from storage on first access.
      Map<String, VariableValue> l_varCache = new HashMap<String, VariableValue>();
      for (VariableDefinition l_variableDefinition : l_varDefs) {
        VariableStorage.ValueType l_valueType = null;
        VariableValue l_defaultValue = null;
        try {
          // The value type comes from the default value if there is one, otherwise from the declared type
          l_defaultValue = l_variableDefinition.getDefaultValue();
          if (l_defaultValue != null) {
            // If the default value's type and the declared type differ, the default value's type
            // wins. The same choice feeds the custom type below, so the two stay consistent.
            l_valueType = convertVariableValue2ValueType(l_defaultValue);
          } else {
            l_valueType = convertVariableType2ValueType(l_variableDefinition.getVariableType());
          }
          String l_strValue =
              convertVariableValue2JetEngineValue(l_variableDefinition.getDefaultValue());
          VariableStorage.createVariable(l_id, null, VariableStorage.Scope.WORKFLOW_GLOBAL,
              VariableStorage.Visibility.PUBLIC, l_variableDefinition.getVariableName(), l_valueType,
              createCustomTypeFromVariableType(l_defaultValue != null ? l_defaultValue.getType()
                  : l_variableDefinition.getVariableType()), l_strValue, l_localContext, false);
          // The cached value is the same default value that was just written, so the cache and
          // storage agree at creation.
          if (l_defaultValue != null) {
            l_varCache.put(l_variableDefinition.getVariableName(), l_defaultValue);
          }
        } catch (WorkflowException l_ex) {
          throw new JetEngineException(l_ex);
        }
        // Each variable is committed as soon as it is created, so the ones already created stay
        // stored even if a later one fails.
        try {
          l_localContext.commitContext();
        } catch (BridelinException e) {
          throw new JetEngineException(e);
        }
      }

      // Create the reserved variables, for persistency control.
      VariableStorage.createVariable(l_id, null, VariableStorage.Scope.WORKFLOW_GLOBAL,
          VariableStorage.Visibility.INTERNAL, PERSISTENT_WORKFLOW_FLAG, VariableStorage.ValueType.INTEGER,
          "XX", "1", l_localContext, false);
      try {
        l_localContext.commitContext();
      } catch (BridelinException e) {
        throw new JetEngineException(e);
      }
      try {
        // Actually store the workflow as needed in the database (always Not started)
        l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        WorkflowSql l_sqlClass = (WorkflowSql) l_dbcon.sqlClassLookup(Workflow.class.getName());
        l_sqlClass.storeWorkflow(l_id, l_definitionId, ProcessBase.Status.NOT_STARTED.getDbCode(), l_dbcon);
        // Create the workflow instance
        Workflow l_workflow =
            new Workflow(l_id, ProcessBase.Status.NOT_STARTED, p_definition, l_definitionId, l_varCache, p_context);
        // Since this has just been created, we will lock it at creation.
        l_workflow.setLocked();
        return l_workflow;
      } catch (BridelinException l_ex) {
        throw new JetEngineException(l_ex);
      }
    } finally {
      // Everything written through the local context has been committed by this point. Rolling
      // back only discards work left uncommitted by an exception, and the rollback runs on both
      // success and failure.
      if (l_localContext != null) {
        try {
          l_localContext.rollbackContext();
        } catch (BridelinException e) {
          throw new JetEngineException(e);
        }
      }
    }
  }

  /**
   * Load an existing workflow from an ID
   *
   * @param p_id The ID of the workflow to load
   * @param p_lock true if the row should be locked until this instance has been committed, false otherwise.
   * @param p_context The context to associate with the workflow
   * @return The loaded workflow associated with the given id, or null if not found
   * @throws JetEngineException if loading the workflow fails
   */
  public static Workflow loadWorkflowById(String p_id, boolean p_lock, Context p_context) throws JetEngineException {
    JDBCResultSetWrapper l_rset = null;
    JDBCConnection l_dbcon = null;
    // An instance already held for this id and context is returned as is. p_lock is then not
    // applied, so the caller gets the existing lock state.
    ContextHolder l_ctxHolder =
        ContextHolderManager.getInstance().findInstance(p_id, Workflow.class, p_context);
    if (l_ctxHolder != null) {
      return (Workflow) l_ctxHolder;
    }
    try {
      try {
        l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        WorkflowSql l_workflowSql = (WorkflowSql) l_dbcon.sqlClassLookup(Workflow.class.getName());
        l_rset = l_workflowSql.loadWorkflowById(p_id, p_lock, l_dbcon);
        if (l_rset != null && l_rset.next()) {
          Status l_status = Status.valueOf(l_rset.getInt("STATUS"));
          String l_definitionId = l_rset.getString("DEFINITION_ID");
          // getLong returns 0 for a SQL NULL, so wasNull() is what tells an unset date apart from
          // the epoch. The same pattern is used for every date column below.
          Timestamp l_startDate = new Timestamp(l_rset.getLong("START_DATE"));
          if (l_rset.wasNull()) {
            l_startDate = null;
          }
          Timestamp l_endDate = new Timestamp(l_rset.getLong("END_DATE"));
          if (l_rset.wasNull()) {
            l_endDate = null;
          }
          // Dates read here are cached at construction. The definition itself is loaded lazily in
          // getProcessDefinition().
          return new Workflow(p_id, l_status, l_startDate, l_endDate, p_lock, l_definitionId, p_context);
        } else {
          return null; // not found
        }
      } catch (BridelinException l_ex) {
        throw new JetEngineException(l_ex);
      } finally {
        if (l_rset != null) {
          l_rset.close();
        }
      }
    } catch (InternalException l_ie) {
      throw new JetEngineException(l_ie);
    }
  }

  /**
   * Get the requested variable value from this package
   *
   * @param p_visibility Visibility of the variable
   * @param p_variableName The name of the variable
   * @param p_type A reference to the class that describes the requested type
   * @return The variable value
   * @throws JetEngineException for an odd assortment of conditions, mostly it means that the thing asked for wasn't
   *           found
   */
  @Override
  public VariableValue getVariableValue(VariableStorage.Visibility p_visibility, String p_variableName,
      VariableValue p_type) throws JetEngineException {
    VariableValue l_variableValue = getVariableValueFromCache(p_visibility, p_variableName);
    if (l_variableValue == null) {
      // Get the needed information from the database
      VariableStorage.SimpleVariableInfo l_simpleVariableInfo =
          VariableStorage.getSimpleVariableValue(getInstanceId(), VariableStorage.Scope.WORKFLOW_GLOBAL,
              p_visibility, p_variableName, getContext());
      if (l_simpleVariableInfo == null) {
        // The instance is refreshed before the error is thrown. If the workflow row itself is
        // gone, the refresh throws InstanceOutOfSyncException instead of the missing-variable
        // error.
        refreshInstance(false);
        throw new JetEngineException("Workflow " + getInstanceId() + " has no variable named " + p_variableName);
      } else {
        try {
          // A stored value without a custom type cannot be mapped back to a variable definition,
          // so it is rejected rather than guessed.
          if (l_simpleVariableInfo.m_customType == null) {
            throw new JetEngineException("Variable " + p_variableName
                + " has no custom type, cannot create VariableValue");
          }
          VariableDefinition l_varDef = getVariableDefinitionForCustomType(l_simpleVariableInfo.m_customType);
          // A null or empty stored string both become a typed null value, never a missing
          // variable.
          if (l_simpleVariableInfo.m_value == null || l_simpleVariableInfo.m_value.length() == 0) {
            l_variableValue = createNullValue(l_varDef);
          } else {
            // Get the value, need to translate from Jet Engine values
            l_variableValue =
                convertJetEngineValue2VariableValue(l_simpleVariableInfo.m_type, l_varDef,
                    l_simpleVariableInfo.m_value, getContext());
          }
          // A loaded value is cached under its visibility and name. Later reads skip the database
          // until refreshInstance() clears the cache.
          putVariableValueIntoCache(p_visibility, p_variableName, l_variableValue);
        } catch (WorkflowException l_ex) {
          throw new JetEngineException(l_ex, getInstanceId());
        }
      }
    }
    return l_variableValue;
  }

  @Override
  public boolean hasVariable(VariableStorage.Visibility p_visibility, String p_variableName) throws JetEngineException {
    // A hit in the cache answers true without touching storage. Only a miss queries the database.
    VariableValue l_variableValue = getVariableValueFromCache(p_visibility, p_variableName);
    if (l_variableValue == null) {
      VariableStorage.SimpleVariableInfo l_simpleVariableInfo =
          VariableStorage.getSimpleVariableValue(getInstanceId(), VariableStorage.Scope.WORKFLOW_GLOBAL,
              p_visibility, p_variableName, getContext());
      return l_simpleVariableInfo != null;
    }
    return true;
  }

  @Override
  public boolean canWriteVariables() throws JetEngineException {
    return true;
  }

  /**
   * Set the variable value
   * 
   * @param p_visibility Which visibility the variable has
   * @param p_variableName The name of the variable
   * @param p_value The new value to write
   * @throws JetEngineException If this process instance can not write variables for any reason
   */
  @Override
  public void setVariableValue(VariableStorage.Visibility p_visibility, String p_variableName, VariableValue p_value)
      throws JetEngineException {
    // The row lock and a refresh come before any write. This makes the status and variables
    // current before the check below.
    ensureLockedAndRefreshed();
    if (!canWriteVariables()) {
      throw new InstanceOutOfSyncException(getInstanceId(), getContext());
    }
    // Verify things and write to the database as well as alter the cached value
    if (p_value == null) {
      // Keep the stored type of the existing variable and clear its value
      VariableStorage.SimpleVariableInfo l_var =
          VariableStorage.getSimpleVariableValue(getInstanceId(), VariableStorage.Scope.WORKFLOW_GLOBAL, p_visibility,
              p_variableName, getContext());
      if (l_var == null) {
        throw new JetEngineException("Trying to set a non-existing variable " + p_variableName, getInstanceId());
      }
      VariableStorage.setSimpleVariableValue(getInstanceId(), VariableStorage.Scope.WORKFLOW_GLOBAL, p_visibility,
          p_variableName, l_var.m_type, l_var.m_customType, null, getContext());
    } else {
      VariableStorage.setSimpleVariableValue(getInstanceId(), VariableStorage.Scope.WORKFLOW_GLOBAL, p_visibility,
          p_variableName, convertVariableValue2ValueType(p_value),
          createCustomTypeFromVariableType(p_value.getType()), convertVariableValue2JetEngineValue(p_value),
          getContext());
    }
    // The cache receives exactly the value written, null included, so it matches what was stored.
    putVariableValueIntoCache(p_visibility, p_variableName, p_value);

  }

  /**
   * Returns all the tasks that are in the workflow, with the exception of tasks that are not yet available to users
   *
   * @return The tasks for the workflow
   */
  public Task[] getTasks() throws JetEngineException {
    JDBCResultSetWrapper l_rset = null;
    JDBCConnection l_dbcon = null;
    ArrayList<Task> l_taskList = new ArrayList<Task>();
    Task[] l_tasks = null;
    try {
      try {
        l_dbcon = ((ContextImpl) getContext()).getBaseDBConnection();
        WorkflowSql l_workflowSql = (WorkflowSql) l_dbcon.sqlClassLookup(Workflow.class.getName());
        // Tasks whose status is not started are excluded by the query. getTasksForNodeName() does
        // not exclude them.
        l_rset = l_workflowSql.findTasksExceptForNotStarted(l_dbcon, getInstanceId());
        ContextHolderManager l_ctxHolderManager = ContextHolderManager.getInstance();
        ContextHolder l_ctxHolder = null;
        while (l_rset.next()) {
          // A task already held for this context is reused, so two callers in one context see the
          // same Task object and its state.
          l_ctxHolder =
              l_ctxHolderManager.findInstance(l_rset.getString("ID"), Task.class, getContext());
          if (l_ctxHolder != null) {
            l_taskList.add((Task) l_ctxHolder);
          } else {
            l_taskList.add(new Task(
                l_rset.getString("ID"),
                this,
                ProcessBase.Status.valueOf(l_rset.getInt("STATUS")),
                l_rset.getString("NODE_NAME"),
                l_rset.getLong("START_TAG")
              ));
          }
        }
        // An empty result gives a zero-length array, never null.
        l_tasks = new Task[l_taskList.size()];
        l_taskList.toArray(l_tasks);
        return l_tasks;
      } catch (BridelinException l_ex) {
        throw new JetEngineException(l_ex, getInstanceId());
      } finally {
        if (l_rset != null) {
          l_rset.close();
        }
      }
    } catch (InternalException l_ie) {
      throw new JetEngineException(l_ie, getInstanceId());
    }
  }

  /**
   * Returns all the tasks from a given node name that are in the workflow.
   *
   * @param p_nodeName The name of a task node to find tasks for
   * @return All of the tasks from the given node
   */
  public Task[] getTasksForNodeName(String p_nodeName) throws JetEngineException {
    JDBCResultSetWrapper l_rset = null;
    JDBCConnection l_dbcon = null;
    ArrayList<Task> l_taskList = new ArrayList<Task>();
    Task[] l_tasks = null;
    try {
      try {
        l_dbcon = ((ContextImpl) getContext()).getBaseDBConnection();
        WorkflowSql l_workflowSql = (WorkflowSql) l_dbcon.sqlClassLookup(Workflow.class.getName());
        l_rset = l_workflowSql.findTasksForNodeName(l_dbcon, p_nodeName, getInstanceId());
        ContextHolderManager l_ctxHolderManager = ContextHolderManager.getInstance();
        ContextHolder l_ctxHolder = null;

        while (l_rset.next()) {
          l_ctxHolder = l_ctxHolderManager.findInstance(l_rset.getString("ID"), Task.class, getContext());
          if (l_ctxHolder != null) {
            l_taskList.add((Task) l_ctxHolder);
          } else {
            l_taskList.add(new Task(
                l_rset.getString("ID"),
                this,
                ProcessBase.Status.valueOf(l_rset.getInt("STATUS")),
                l_rset.getString("NODE_NAME"),
                l_rset.getLong("START_TAG")
              ));
          }
        }
        l_tasks = new Task[l_taskList.size()];
        // toArray is skipped for an empty list. Either way the result is an array sized to the
        // list, so zero tasks give an empty array.
        if (l_taskList.size() > 0) {
          l_taskList.toArray(l_tasks);
        }

        return l_tasks;
      } catch (BridelinException l_ex) {
        throw new JetEngineException(l_ex, getInstanceId());
      } finally {
        if (l_rset != null) {
          l_rset.close();
        }
      }
    } catch (InternalException l_ie) {
      throw new JetEngineException(l_ie, getInstanceId());
    }
  }

  /**
   * Sets the persistent tag (user changeable) of the workflow. If successfully set, the caller is responsible for
   * committing the changes.
   *
   * @param p_persist true if the workflow should stick around, false if it could be removed if not used.
   * @throws JetEngineException If a failure is encountered
   */
  public void setPersistent(boolean p_persist) throws JetEngineException {
    VariableStorage.SimpleVariableInfo l_info = VariableStorage.getSimpleVariableValue(getInstanceId(),
        VariableStorage.Scope.WORKFLOW_GLOBAL, VariableStorage.Visibility.INTERNAL, PERSISTENT_WORKFLOW_FLAG,
        getContext());
    // A missing flag means persistent. Only the stored value "0" means not persistent; any other
    // stored value reads as persistent.
    boolean l_currState = true; // default to persisted
    if (l_info != null) {
      l_currState = !l_info.m_value.equals("0");
    }
    // The row is only locked and refreshed when the value actually changes. Setting the current
    // state again is a no-op that needs no lock.
    if (p_persist != l_currState) {
      // Need to update
      ensureLockedAndRefreshed();
      // Only allow changing persistency for not started or running workflow
      Status l_status = getStatus();
      // The status check comes after the refresh, so it uses the database status rather than a
      // stale cached one.
      if (l_status != Status.NOT_STARTED && l_status != Status.RUNNING) {
        throw new JetEngineException("Cannot change persistency state for already finished workflow.",
            getInstanceId());
      }
      // A workflow without a stored flag gets one created here, for example one created before the
      // flag existed in storage.
      if (l_info == null) {
        VariableStorage.createVariable(getInstanceId(), null, VariableStorage.Scope.WORKFLOW_GLOBAL,
            VariableStorage.Visibility.INTERNAL, PERSISTENT_WORKFLOW_FLAG, VariableStorage.ValueType.INTEGER,
            "XX", p_persist ? "1" : "0", getContext(), true);
      } else {
        VariableStorage.setSimpleVariableValue(getInstanceId(), VariableStorage.Scope.WORKFLOW_GLOBAL,
            VariableStorage.Visibility.INTERNAL, PERSISTENT_WORKFLOW_FLAG, VariableStorage.ValueType.INTEGER,
            "XX", p_persist ? "1" : "0", getContext());
      }
    }
  }

  /**
   * Returns the persistent setting for this workflow.
   *
   * @return true if user has marked this workflow as persistent (default) and not removable. If the user has marked it
   *         as non-persistent, it may be cleaned up automatically.
   * @throws JetEngineException on failure
   */
  public boolean isPersistent() throws JetEngineException {
    VariableStorage.SimpleVariableInfo l_info =
        VariableStorage.getSimpleVariableValue(getInstanceId(), VariableStorage.Scope.WORKFLOW_GLOBAL,
            VariableStorage.Visibility.INTERNAL, PERSISTENT_WORKFLOW_FLAG, getContext());
    // The same rule as setPersistent(): absent or not "0" means persistent.
    if (l_info == null) {
      // No persistent flag stored for this workflow, treat it as persistent.
      return true;
    } else {
      return !l_info.m_value.equals("0");
    }
  }

  /**
   * Sets the file retention time of a file under process
   * 
   * @param p_retentionTime
   * @throws JetEngineException
   */
  public void setFileRetentionTime(Timestamp p_retentionTime) throws JetEngineException {
    VariableStorage.SimpleVariableInfo l_info =
        VariableStorage.getSimpleVariableValue(getInstanceId(), VariableStorage.Scope.WORKFLOW_GLOBAL,
            VariableStorage.Visibility.INTERNAL, FILE_RETENTION_TIME, getContext());

    // Null is rejected after the read, so a null argument still costs one storage lookup before
    // the exception.
    if (p_retentionTime == null) {
      throw new JetEngineException("Retention time can't be null!");
    }

    if (l_info == null) {
      // The time is stored as epoch milliseconds in text. For example, a Timestamp of 1000 ms is
      // stored as "1000".
      VariableStorage.createVariable(
        getInstanceId(), null, VariableStorage.Scope.WORKFLOW_GLOBAL, VariableStorage.Visibility.INTERNAL,
        FILE_RETENTION_TIME, VariableStorage.ValueType.TIMESTAMP, "XX", Long.toString(p_retentionTime.getTime()),
        getContext(), true);
    } else {
      // Comparison uses the stored milliseconds, so a value equal to the current one causes no
      // write.
      Timestamp l_currValue = l_info.m_value == null ? null : new Timestamp(Long.parseLong(l_info.m_value));
      if (!ObjectUtils.equals(p_retentionTime, l_currValue)) {
        VariableStorage.setSimpleVariableValue(
          getInstanceId(), VariableStorage.Scope.WORKFLOW_GLOBAL, VariableStorage.Visibility.INTERNAL,
          FILE_RETENTION_TIME, VariableStorage.ValueType.TIMESTAMP, "XX", Long.toString(p_retentionTime.getTime()),
          getContext());
      }
    }
  }

  public Timestamp getFileRetentionTime() throws JetEngineException {
    Timestamp l_retValue = null;
    VariableStorage.SimpleVariableInfo l_info = VariableStorage.getSimpleVariableValue(getInstanceId(),
        VariableStorage.Scope.WORKFLOW_GLOBAL, VariableStorage.Visibility.INTERNAL, FILE_RETENTION_TIME,
        getContext());
    if (l_info != null) {
      // A missing variable and a null stored value both give null.
      l_retValue = l_info.m_value == null ? null : new Timestamp(Long.parseLong(l_info.m_value));
    }
    return l_retValue;
  }

  /**
   * Create a task within this workflow that performs the given task node. The workflow must be running and the node
   * must exist in its definition.
   *
   * @param p_nodeName The name of the node in the workflow definition
   * @return A task from the definition
   */
  public Task createNewTask(String p_nodeName) throws JetEngineException {
    // The lock and refresh come before the status check, so a workflow aborted elsewhere is seen
    // as not running.
    ensureLockedAndRefreshed();
    if (getStatus() != Status.RUNNING) {
      throw new JetEngineException("Cannot create tasks for workflow which is not running", getInstanceId());
    }
    // Fetch the definition so that we can validate things
    if (getProcessDefinition().getNode(p_nodeName) == null) {
      throw new JetEngineException("Node " + p_nodeName + " doesn't exist in the WF definition.", getInstanceId());
    }
    return Task.createNewTask(this, p_nodeName);
  }

  /**
   * Returns the ID for the definition of this workflow
   *
   * @return a definition's string identifier
   */
  public String getDefinitionId() {
    return m_definitionId;
  }

  /**
   * Returns the complete definition of this workflow.
   *
   * @return the PD for this process.
   * @throws JetEngineException if the definition cannot be returned for some reason
   */
  public ProcessDefinition getProcessDefinition() throws JetEngineException {
    // The definition is loaded at most once per instance. A workflow created by
    // createNewWorkflow() already has it cached.
    if (!m_cachedFlag.get(CachedMember.M_PROCESS_DEFINITION)) {
      String l_definitionId = getDefinitionId();
      if (l_definitionId == null) {
        throw new JetEngineException("Could not find definition id for workflow with id " + getInstanceId(),
            getInstanceId());
      }
      ProcessDefinitionImpl l_definition =
          DefinitionStorage.getInstance().loadDefinition(l_definitionId, getContext());
      if (l_definition == null) {
        // The refresh runs before the error, so a workflow that itself disappeared surfaces as
        // InstanceOutOfSyncException.
        refreshInstance(false);
        throw new JetEngineException("Could not find definition with id " + l_definitionId
            + " for workflow with id " + getInstanceId(), getInstanceId());
      }
      // The loaded copy is made read-only because it is shared by every caller of this instance.
      // Changes to it would not reach storage anyway.
      l_definition.setReadOnly("This process definition is stored as a read-only object with the "
          + "instance, it cannot " + "be changed");
      // We have the definition, so lets cache it and return it
      m_processDefinition = l_definition;
      m_cachedFlag.put(CachedMember.M_PROCESS_DEFINITION, true);

    }
    return m_processDefinition;
  }

  /**
   * Return the start timestamp for the workflow
   *
   * @return The start timestamp, or null if not set
   * @throws JetEngineException for anything out of the ordinary (usually that should not happen)
   */
  @Override
  public Timestamp getStartTimestamp() throws JetEngineException {
    // The start date is cached after the first read. refreshInstance() and setStartTimestamp()
    // refill the cache directly.
    if (!m_cachedFlag.get(CachedMember.M_START_TIMESTAMP)) {
      JDBCResultSetWrapper l_rset = null;
      JDBCConnection l_dbcon = null;
      Timestamp l_startTimestamp = null;
      try {
        try {
          l_dbcon = ((ContextImpl) getContext()).getBaseDBConnection();
          WorkflowSql l_workflowSql = (WorkflowSql) l_dbcon.sqlClassLookup(Workflow.class.getName());
          l_rset = l_workflowSql.getStartTimestamp(l_dbcon, getInstanceId());
          // A missing row means the workflow was removed. A present row with a NULL date gives
          // null, not an error.
          if (l_rset.next()) {
            l_startTimestamp = new Timestamp(l_rset.getLong("START_DATE"));
            if (l_rset.wasNull()) {
              l_startTimestamp = null;
            }
          } else {
            // Should be found! So no result is something very extreme!
            refreshInstance(false);
            throw new JetEngineException("Not able to get start timestamp for workflow with id: "
                + getInstanceId());
          }
        } catch (BridelinException l_ex) {
          throw new JetEngineException(l_ex, getInstanceId());
        } finally {
          if (l_rset != null) {
            l_rset.close();
          }
        }
      } catch (InternalException l_ie) {
        throw new JetEngineException(l_ie, getInstanceId());
      }
      m_startTimestamp = l_startTimestamp;
      m_cachedFlag.put(CachedMember.M_START_TIMESTAMP, true);
    }
    return m_startTimestamp;
  }

  /**
   * Return the end timestamp for the workflow
   *
   * @return The end timestamp, or null if not set
   * @throws JetEngineException for anything out of the ordinary (usually that should not happen)
   */
  @Override
  public Timestamp getEndTimestamp() throws JetEngineException {
    // This is the same caching and NULL handling as getStartTimestamp(), for the end date.
    if (!m_cachedFlag.get(CachedMember.M_END_TIMESTAMP)) {
      JDBCResultSetWrapper l_rset = null;
      JDBCConnection l_dbcon = null;
      Timestamp l_endTimestamp = null;
      try {
        try {
          l_dbcon = ((ContextImpl) getContext()).getBaseDBConnection();
          WorkflowSql l_workflowSql = (WorkflowSql) l_dbcon.sqlClassLookup(Workflow.class.getName());
          l_rset = l_workflowSql.getEndTimestamp(l_dbcon, getInstanceId());
          if (l_rset.next()) {
            l_endTimestamp = new Timestamp(l_rset.getLong("END_DATE"));
            if (l_rset.wasNull()) {
              l_endTimestamp = null;
            }
          } else {
            // Should be found! So no result is something very extreme!
            refreshInstance(false);
            throw new JetEngineException("Not able to get end timestamp for workflow with id: "
                + getInstanceId());
          }
        } catch (BridelinException l_ex) {
          throw new JetEngineException(l_ex, getInstanceId());
        } finally {
          if (l_rset != null) {
            l_rset.close();
          }
        }
      } catch (InternalException l_ie) {
        throw new JetEngineException(l_ie, getInstanceId());
      }
      m_endTimestamp = l_endTimestamp;
      m_cachedFlag.put(CachedMember.M_END_TIMESTAMP, true);
    }
    return m_endTimestamp;
  }

  /**
   * Sets the status of this workflow package. Note that this should be used with great care! Only set the status to
   * either RUNNING or NOT_STARTED. Setting it to some other value may cause havoc.
   *
   * @param p_newStatus The new status to use
   * @throws JetEngineException If status is already completed or aborted
   */
  @Override
  public void setStatus(Status p_newStatus) throws JetEngineException {
    // The lock and refresh come before the check, so the terminal status tested is the one in the
    // database.
    ensureLockedAndRefreshed();
    // Can't set from "ended" to "started" or similar
    if (getStatus() == Status.COMPLETED || getStatus() == Status.ABORTED)
      throw new JetEngineException("Changing status from completed or aborted not allowed", getInstanceId());
    JDBCConnection l_dbcon = null;
    int l_status = p_newStatus.getDbCode();
    try {
      l_dbcon = ((ContextImpl) getContext()).getBaseDBConnection();
      WorkflowSql l_workflowSql = (WorkflowSql) l_dbcon.sqlClassLookup(Workflow.class.getName());
      // The database row is updated first. The cached status changes only if that write succeeded.
      l_workflowSql.setStatus(getInstanceId(), l_status, l_dbcon);
    } catch (BridelinException l_ex) {
      throw new JetEngineException(l_ex, getInstanceId());
    }
    // If everything went ok, be sure to cache the new status
    super.setStatus(p_newStatus);
    // Set the end date for completed or aborted workflows
    if (p_newStatus == Status.COMPLETED || p_newStatus == Status.ABORTED) {
      // Entering COMPLETED or ABORTED stamps the end time once. setEndTimestamp() throws if an end
      // time already exists, so a workflow whose end date was set earlier fails here after its
      // status has already changed.
      setEndTimestamp(new Timestamp(new Date().getTime()));
    }
  }

  /**
   * Delete the workflow entry from the database. Result cannot be undone. Delete the referenced definition as well.
   * Only completed or aborted workflows can be deleted.
   *
   * @throws JetEngineException An odd assortment of errors related to the operation can be thrown
   */
  public void delete() throws JetEngineException {
    // Only terminal workflows can be deleted. The lock keeps another context from changing the
    // status during the delete.
    ensureLockedAndRefreshed();
    if (getStatus() != Status.COMPLETED && getStatus() != Status.ABORTED) {
      throw new JetEngineException("Only completed or aborted worfklow can be deleted! " + "Workflow id is "
          + getInstanceId() + ".", getInstanceId());
    }
    // Delete the definition of this workflow.
    DefinitionStorage.getInstance().removeDefinition(getDefinitionId(), getContext());
    // Delete all variables.
    VariableStorage.deleteAllFlowVariables(getInstanceId(), getContext());
    // Delete all timers
    TimerManager.discardAllTimersOfWorkflow(getInstanceId(), getContext());
    // Delete all the execution pointers
    ExecutionPointer.discardAllPointersOfWorkflow(getInstanceId(), getContext());
    JDBCConnection l_dbcon = null;
    try {
      l_dbcon = ((ContextImpl) getContext()).getBaseDBConnection();
      WorkflowSql l_workflowSql = (WorkflowSql) l_dbcon.sqlClassLookup(Workflow.class.getName());
      // Tasks are deleted before the workflow row they belong to.
      l_workflowSql.deleteAllWorfklowTasks(getInstanceId(), l_dbcon);
      l_workflowSql.deleteWorfklow(getInstanceId(), l_dbcon);
    } catch (BridelinException l_ex) {
      throw new JetEngineException(l_ex, getInstanceId());
    }

  }

  /**
   * Set the end timestamp for this workflow. Only doable once.
   *
   * @param p_timestamp The end timestamp for this workflow
   * @throws JetEngineException If this workflow already has a set end timestamp.
   */
  @Override
  public void setEndTimestamp(Timestamp p_timestamp) throws JetEngineException {
    ensureLockedAndRefreshed();
    // The end date can only be written once. Any non-null stored value blocks a second write.
    if (getEndTimestamp() != null)
      throw new JetEngineException("It is not allowed to change the end time stamp of a workflow",
          getInstanceId());
    JDBCConnection l_dbcon = null;
    try {
      l_dbcon = ((ContextImpl) getContext()).getBaseDBConnection();
      WorkflowSql l_workflowSql = (WorkflowSql) l_dbcon.sqlClassLookup(Workflow.class.getName());
      l_workflowSql.setEndTimestamp(getInstanceId(), p_timestamp, l_dbcon);
    } catch (BridelinException l_ex) {
      throw new JetEngineException(l_ex, getInstanceId());
    }
    // The cache is filled with the written value, so no reread is needed.
    m_endTimestamp = p_timestamp;
    m_cachedFlag.put(CachedMember.M_END_TIMESTAMP, true);
  }

  /**
   * Set the start timestamp for this workflow.
   *
   * @param p_timestamp The start timestamp for this workflow
   * @throws JetEngineException If storing the start timestamp fails.
   */
  @Override
  public void setStartTimestamp(Timestamp p_timestamp) throws JetEngineException {
    // Unlike the end date, the start date can be overwritten any number of times.
    ensureLockedAndRefreshed();
    JDBCConnection l_dbcon = null;
    try {
      l_dbcon = ((ContextImpl) getContext()).getBaseDBConnection();
      WorkflowSql l_workflowSql = (WorkflowSql) l_dbcon.sqlClassLookup(Workflow.class.getName());
      l_workflowSql.setStartTimestamp(getInstanceId(), p_timestamp, l_dbcon);
    } catch (BridelinException l_ex) {
      throw new JetEngineException(l_ex, getInstanceId());
    }
    m_startTimestamp = p_timestamp;
    m_cachedFlag.put(CachedMember.M_START_TIMESTAMP, true);
  }

  /**
   * Aborts this workflow and all its associated tasks and nodes.
   *
   * @throws JetEngineException
   */
  public void abort() throws JetEngineException {
    ensureLockedAndRefreshed();
    // Abort and start both go through a fresh execution instance built on this locked workflow.
    // end(true) is the aborting end.
    WorkflowExecutionInstance l_inst = WorkflowExecutionInstance.constructInstance(this);
    l_inst.end(true);
  }

  /**
   * Starts the process instance in normal mode.
   *
   * @throws JetEngineException
   */
  public void start() throws JetEngineException {
    ensureLockedAndRefreshed();
    WorkflowExecutionInstance l_inst = WorkflowExecutionInstance.constructInstance(this);
    l_inst.startWorkflow();
  }

  /**
   * Check if the compound search matches any existing workflow.
   *
   * @param p_query The query, must be rooted in some workflow
   * @param p_countOnly true when only the matching count should be returned, false to get a list of all matching IDs
   * @param p_context The context to use
   * @return An array of those workflows that meet the search criteria (if appropriate) and the count of ALL such flows
   *         that match the count criteria.
   * @throws JetEngineException
   */
  public static VariableStorage.SearchResult searchForWorkflows(CompoundSearch p_query, boolean p_countOnly,
      Context p_context) throws JetEngineException {
    return VariableStorage.search(p_query, true, p_countOnly, p_context);
  }

  /**
   * Sets the current connection/context to have low back end deadlock priority, if the database type supports low
   * deadlock priority.
   *
   * @param p_context The context for the update
   * @throws JetEngineException If the setting fails
   */
  public static void setLowDeadlockPriority(Context p_context) throws JetEngineException {
    WorkflowExecutor l_executor = WorkflowExecutor.getInstance();
    // The executor holds a shared flag. Once the database reports no support, later calls skip the
    // lookup entirely.
    if (l_executor.isSettingDeadlockPrioritySupported()) {
      JDBCConnection l_dbcon = null;
      try {
        l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        WorkflowSql l_workflowSql = (WorkflowSql) l_dbcon.sqlClassLookup(Workflow.class.getName());
        if (l_workflowSql.isSettingDeadlockPrioritySupported()) {
          l_workflowSql.setLowDeadlockPriority(l_dbcon);
        } else {
          // The executor is marked as not supporting this, so the check is not repeated on every
          // call.
          l_executor.setSettingDeadlockPriorityNotSupported();
        }
      } catch (BridelinException l_ex) {
        throw new JetEngineException(l_ex);
      }
    }
  }

  /**
   * Sets a searching alias for a given variable name
   * 
   * @param p_variableName the variable for which we want to set an alias
   * @param p_alias The alias we want to set for the given variable name
   * @throws JetEngineException
   */
  public void setSearchingAliasForVariableName(String p_variableName, String p_alias) throws JetEngineException {
    VariableStorage.setSearchingAliasForVariableName(getInstanceId(), p_variableName, p_alias, getContext());
  }

  /**
   * Get the searching alias for a given variable name
   * 
   * @param p_variableName
   * @return The searching alias
   * @throws JetEngineException
   */
  public String getSearchingAliasForVariableName(String p_variableName) throws JetEngineException {
    return VariableStorage.getSearchingAliasForVariableName(getInstanceId(), p_variableName, getContext());
  }

  /**
   * Locks this workflow if it hasn't been done so already. Locking a workflow will in effect mean that a row-lock will
   * be done on the database record for this workflow instance.
   *
   * @throws JetEngineException Problems for various reasons
   */
  public void lock() throws JetEngineException {
    // Locking goes through a refresh with a row lock. That also reloads dates, status and clears
    // cached variables, so the locked instance is current.
    if (!isLocked()) {
      refreshInstance(true);
    }
  }

  public void interconnectVariableWithTask(String p_variableName, String p_taskId) throws JetEngineException {
    VariableStorage.interconnectVariableWithTask(getInstanceId(), p_variableName, p_taskId, getContext());
  }

  /**
   * Sets the technical instance flag for this workflow
   * 
   * @param p_value If the workflow is technical or not
   */
  public void setTechnicalInstance(boolean p_value) {
    m_isTechnicalInstance = p_value;
  }

  /**
   * Checks whether this workflow instance is technical or not
   * 
   * @return <code>true</code> if this workflow is a technical instance
   */
  public boolean isTechnicalInstance() {
    return m_isTechnicalInstance;
  }

  /**
   * Refreshes the database state of this instance.
   *
   * @param p_withLock true if a lock should be placed on the database, and the instance locked
   * @throws JetEngineException on problems below
   */
  @Override
  public void refreshInstance(boolean p_withLock) throws JetEngineException {
    // A refresh always reloads dates and status and drops cached variables. The definition stays
    // cached because a workflow's definition copy does not change.
    String l_id = getInstanceId();
    JDBCResultSetWrapper l_rset = null;
    JDBCConnection l_dbcon = null;
    try {
      try {
        l_dbcon = ((ContextImpl) getContext()).getBaseDBConnection();
        WorkflowSql l_workflowSql = (WorkflowSql) l_dbcon.sqlClassLookup(Workflow.class.getName());
        l_rset = l_workflowSql.loadWorkflowById(l_id, p_withLock, l_dbcon);
        // A missing row means the workflow was deleted or never committed. That is reported as out
        // of sync rather than as not found.
        if (!l_rset.next()) {
          throw new InstanceOutOfSyncException(l_id, getContext());
        }
        // Fill the cache information
        m_startTimestamp = new Timestamp(l_rset.getLong("START_DATE"));
        if (l_rset.wasNull()) {
          m_startTimestamp = null;
        }
        m_endTimestamp = new Timestamp(l_rset.getLong("END_DATE"));
        if (l_rset.wasNull()) {
          m_endTimestamp = null;
        }
        // The base class setter only updates the cached status. Using this class's override would
        // write back to the database and demand a lock.
        super.setStatus(Status.valueOf(l_rset.getInt("STATUS")));
        m_cachedFlag.put(CachedMember.M_START_TIMESTAMP, true);
        m_cachedFlag.put(CachedMember.M_END_TIMESTAMP, true);
        // Be sure to remove all variables from cache, they aren't current
        clearVariableCache();
      } catch (JetEngineException l_ex) {
        throw l_ex;
      } catch (BridelinException l_ex) {
        throw new JetEngineException(l_ex, getInstanceId());
      } finally {
        if (l_rset != null) {
          l_rset.close();
        }
      }
    } catch (InternalException l_ie) {
      throw new JetEngineException(l_ie, getInstanceId());
    }
  }

  // Data members
  private Timestamp m_startTimestamp = null;
  private Timestamp m_endTimestamp = null;
  private ProcessDefinition m_processDefinition = null;
  private String m_definitionId = null;
  private boolean m_isTechnicalInstance = false;

  /**
   * These are the members loaded lazily. Each needs a flag because null is a valid cached value
   * for the dates.
   */
  private enum CachedMember {
    M_START_TIMESTAMP, M_END_TIMESTAMP, M_PROCESS_DEFINITION
  }

  // Flags indicating whether values have been fetched (true) or not (false)
  private HashMap<CachedMember, Boolean> m_cachedFlag = new HashMap<CachedMember, Boolean>();

  /**
   * This is the internal variable name for the persistent flag. Its stored value is "1" or "0".
   */
  private static final String PERSISTENT_WORKFLOW_FLAG = "persistent";

  /**
   * A locked instance, either full lock in the database or a simpler in-memory lock on a specific row which we promise
   * to be careful with. The row lock is for use during updates
   *
   * @param p_id The id of the workflow
   * @param p_status The status of this flow
   * @param p_startDate The start date timestamp
   * @param p_endDate The end date timestamp
   * @param p_locked true if the database entry is completely locked, false otherwise
   * @param p_definitionId The id of the definition of this workflow
   * @param p_context The context of this object
   */
  Workflow(String p_id, Status p_status, Timestamp p_startDate, Timestamp p_endDate, boolean p_locked,
      String p_definitionId, Context p_context) throws JetEngineException {
    super(p_id, p_status, null, p_context);
    m_definitionId = p_definitionId;
    m_startTimestamp = p_startDate;
    m_endTimestamp = p_endDate;

    // Now, be sure that everything is set that should be set. No "null"
    // fetched values in here, we already know the stuff
    for (CachedMember l_cacheMember : CachedMember.values()) {
      m_cachedFlag.put(l_cacheMember, false);
    }
    m_cachedFlag.put(CachedMember.M_START_TIMESTAMP, true);
    m_cachedFlag.put(CachedMember.M_END_TIMESTAMP, true);
    // If it was created as "locked", then we must set that lock
    if (p_locked) {
      // p_locked reflects a row lock already taken by the load query. It only needs recording on
      // the instance.
      setLocked();
    }
  }

  /**
   * Constructor used when a workflow is newly created, with its definition already at hand
   *
   * @param p_id The id of the workflow
   * @param p_status The status of this flow
   * @param p_definition The definition of this workflow
   * @param p_definitionId The definition id of this workflow
   * @param p_cachedGlobalVariables The cached global variables for this workflow
   * @param p_context The context to use
   */
  Workflow(String p_id, Status p_status, ProcessDefinitionImpl p_definition, String p_definitionId,
      Map<String, VariableValue> p_cachedGlobalVariables, Context p_context) throws JetEngineException {
    super(p_id, p_status, p_cachedGlobalVariables, p_context);
    m_processDefinition = p_definition;
    m_definitionId = p_definitionId;
    m_startTimestamp = null;
    m_endTimestamp = null;
    // Be sure that fetched values are now described as such.
    for (CachedMember l_cacheMember : CachedMember.values()) {
      m_cachedFlag.put(l_cacheMember, false);
    }
    // A new workflow has its definition in hand and no dates yet, so every member counts as
    // cached.
    m_cachedFlag.put(CachedMember.M_PROCESS_DEFINITION, true);
    m_cachedFlag.put(CachedMember.M_END_TIMESTAMP, true);
    m_cachedFlag.put(CachedMember.M_START_TIMESTAMP, true);
  }


  /**
   * Creates a new transaction context for the same user, so that work can be committed separately from the
   * surrounding transaction.
   *
   * @param p_context The context which a new one should be generated from
   * @return A new transaction context
   */
  private static Context dupeContext(Context p_context) throws JetEngineException {
    try {
      // The new context is a separate transaction for the same user. Committing or rolling it back
      // does not affect the caller's context.
      return ContextFactory.create(p_context.getContextUser(), null);
    } catch (BridelinException e) {
      throw new JetEngineException(e);
    }
  }

  static {
    ClassVersionCache
        .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/instances/Workflow.java#22 $");
  }

}
