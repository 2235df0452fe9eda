/*
 * Loads one task from the process tables by its real id and holds the result as an object with
 * getters and a few setters. load first stores the connection and DatabaseInfoImpl in static
 * fields that the private loaders read, so these loaders work only after load has set them, and
 * every Task70 shares the latest values. load then reads the state and node name, may add default
 * variables to the caller's map for special task nodes, and loads the actor, the timer, the start
 * and end dates and the reactor object id. Any failure aborts the load, so no partly built Task70
 * is returned.
 */
package com.bridelin.workflow.upgrade.migrate70to71;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Class representing task
 */
public class Task70 
{ 
  static
  { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/Task70.java#10 $"); }

  
  private String m_taskNodeName;
  private Workflow70.State m_state;
  private ActorValue m_actor;
  /**
   * Null unless the task is STARTED and is not a special task node.
   */
  private Timer70 m_timer;
  private Timestamp m_startDate;
  /**
   * Either date may be null when the stored column is empty; setEndDate can replace the end date
   * afterwards.
   */
  private Timestamp m_endDate;
  private long m_realId;
  /**
   * Reactor object id read from XWF_PROCESS for this real id.
   */
  private String m_id;
  /**
   * Taken as given from the caller of load; it is never read from the database.
   */
  private boolean m_isRealTask;
  /**
   * Static and overwritten by every load call, so all instances and concurrent loads share the
   * most recent connection and database info.
   */
  private static Connection m_dbcon;
  private static DatabaseInfoImpl m_dbInfo;
  
  /**
   * ACE_TYPE codes from XWF_PROCESS_ACE that getActorType maps to actor type names. Note that
   * TITLE_TYPE maps to "ABILITY".
   */
  private final static int USER_TYPE = 3;
  private final static int TITLE_TYPE = 4;
  private final static int GROUP_TYPE = 5;
  
  /**
   * ACE_ROLE value that marks the row naming the task's actor.
   */
  private final static String TASK_ACTOR_ROLE = "TASK_ACTOR_ROLE";
  
  public String getTaskNodeName()
  {
    return m_taskNodeName;
  }
  
  /**
   * 
   * @param p_realId
   * @return
   * @throws NoValueException
   * @throws InstallModelException
   * @throws WorkflowException 
   */
  public static Task70 load(long p_realId, HashMap<String, VariableValue> p_variables, boolean p_isRealTask, Connection p_dbcon, DatabaseInfoImpl p_dbInfo) throws NoValueException, InstallModelException, WorkflowException
  {
    // These must be set before any private loader runs, because those loaders use the static
    // fields rather than parameters.
    m_dbcon = p_dbcon;
    m_dbInfo = p_dbInfo;
    
    Workflow70.State l_state = loadState(p_realId);
    String l_taskNodeName = loadTaskNodeName(p_realId);
    // This may add entries to the caller's map in place. It runs before loadTimer, which also
    // reads that map.
    loadVariables(p_variables, l_taskNodeName, p_dbcon);
    // Constructor arguments are evaluated left to right, so the actor, timer, start date, end date
    // and id are queried in that order.
    return new Task70(l_taskNodeName, l_state, 
                      loadActor(p_realId),
                      loadTimer(l_state, p_variables, l_taskNodeName, p_realId),
                      MigrationUtil.loadDate(MigrationUtil.START_DATE, p_realId, p_dbcon), 
                      MigrationUtil.loadDate(MigrationUtil.END_DATE, p_realId, p_dbcon), 
                      p_realId, MigrationUtil.getIdFromRealId(p_realId, p_dbcon), p_isRealTask);
  }  
  
  public Workflow70.State getState()
  {
    return m_state;
  }
  
  public void setState(Workflow70.State p_state)
  {
    m_state = p_state;
  }

  public ActorValue getActor()
  {
    return m_actor;
  }

  public void setActor(ActorValue p_actor)
  {
    m_actor = p_actor;
  }
  
  public Timer70 getTimer()
  {
    return m_timer;
  }
  
  public Timestamp getStartDate()
  {
    return m_startDate;
  }
  
  public Timestamp getEndDate()
  {
    return m_endDate;
  }
  
  /**
   * Sets task EndDate
   * @param p_timestamp
   */
  public void setEndDate(Timestamp p_timestamp)
  {
    m_endDate = p_timestamp;
  }
  
  public long getRealId()
  {
    return m_realId;
  }
  
  public String getId()
  {
    return m_id;
  }
  
  public boolean isRealTask()
  {
    return m_isRealTask;
  }
  
  /**
   * Private, so instances come only from load.
   */
  private Task70(String p_taskNodeName, Workflow70.State p_state, ActorValue p_actor, Timer70 p_timer, Timestamp p_startDate, Timestamp p_endDate, long p_realId, String p_id, boolean p_isRealTask)
  {
    m_taskNodeName = p_taskNodeName;
    m_state = p_state;
    m_actor = p_actor;
    m_timer = p_timer;
    m_startDate = p_startDate;
    m_endDate = p_endDate;
    m_realId = p_realId;
    m_id = p_id;
    m_isRealTask = p_isRealTask;
  }
  
  /**
   * Return the name of the task node
   * @param p_realId
   * @return
   * @throws WorkflowException 
   */
  private static String loadTaskNodeName(long p_realId) throws NoValueException, InstallModelException, WorkflowException
  {
    try
    {
      PreparedStatement l_stmt = null;
      ResultSet l_rset = null;
      try
      {
        // Looks for the operand labelled "WFOP.NODE_NAME" whose PROCESS is this real id, and uses
        // the first row's INDEXVALUE as the node name. If no row exists it throws
        // InvalidDataException, a WorkflowException.
        l_stmt = m_dbcon.prepareStatement("SELECT INDEXVALUE FROM XWF_OPERAND WHERE LABEL=? AND PROCESS=?");
        l_stmt.setString(1, MigrationUtil.OPERAND_NAME_PREFIX + MigrationUtil.OP_NODE_NAME);
        l_stmt.setLong(2, p_realId);
        l_rset = l_stmt.executeQuery();

        if(l_rset.next())
        {
          return l_rset.getString(1);
        }
        else
          throw new InvalidDataException(Task70.class.getName()+":110 Node name was not found for task ("+p_realId+")");
      }
      finally
      {
        if(l_rset != null)
          l_rset.close();
        if(l_stmt != null)
          l_stmt.close();
      } 
    }
    catch(SQLException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
  }
  
  /**
   * Loads state taking from the state column.
   * 
   * @param p_realId
   * @return
   * @throws com.bridelin.common.api.NoValueException
   * @throws com.bridelin.storageServer.api.installer.InstallModelException 
   */
  private static Workflow70.State loadState(long p_realId) throws NoValueException, InstallModelException, WorkflowException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    
    try
    {
      l_stmt = m_dbcon.prepareStatement("SELECT STATE FROM XWF_PROCESS WHERE REALID=?");
      l_stmt.setLong(1, p_realId);
      l_rset = l_stmt.executeQuery();
      // The integer STATE column is converted by Workflow70.State.valueOf. A missing row raises a
      // WorkflowException instead of returning null.
      if(l_rset.next())
        return Workflow70.State.valueOf(l_rset.getInt(1));
      else 
        throw new WorkflowException(Task70.class.getName()+":142 State can not be loaded for task("+p_realId+")");
    } 
    catch(SQLException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
    finally
    {
      // Each close failure is rethrown as a WorkflowException, which replaces any exception
      // already leaving the try block.
      if(l_stmt != null)
        try{ l_stmt.close(); } catch(SQLException ex){throw new WorkflowException(ex);}
      if(l_rset != null)
        try{ l_rset.close(); } catch(SQLException ex){throw new WorkflowException(ex);}
    }
  }
  
  /**
   * Loads task actor from the database
   * 
   * @param p_realId
   * @return task actor, or null if none is assigned
   * @throws com.bridelin.common.api.NoValueException
   * @throws com.bridelin.storageServer.api.installer.InstallModelException
   * @throws WorkflowException if the database access fails or the actor type is unknown
   */
  private static ActorValue loadActor(long p_realId) throws NoValueException, InstallModelException, WorkflowException
  {
    try
    {
      PreparedStatement l_stmt = null;
      ResultSet l_rset = null;
      try
      {
        // Selects the ACE row whose ASSIGNEE is this real id and whose role is TASK_ACTOR_ROLE.
        // Only the first row is used, and no row makes this method return null.
        l_stmt = m_dbcon.prepareStatement("SELECT NAME, ACE_TYPE FROM XWF_PROCESS_ACE WHERE ASSIGNEE=? AND ACE_ROLE=?");
        l_stmt.setLong(1, p_realId);
        l_stmt.setString(2, TASK_ACTOR_ROLE);
        l_rset = l_stmt.executeQuery(); 
        
        if(l_rset.next())
        {
          // An ACE_TYPE code outside the three known ones makes getActorType throw, which aborts
          // the load.
          return ValueFactory.createActorValue(l_rset.getString(1), getActorType(l_rset.getInt(2)));
        }
      }
      finally
      {
        if(l_rset != null)
          l_rset.close();
        if(l_stmt != null)
          l_stmt.close();
      }
    } 
    catch(SQLException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
    return null;
  }
  
  /**
   * Loads the current task timer  
   * 
   * @param l_state
   * @param p_variables
   * @param p_taskNodeName
   * @param p_realId
   * @return Task timer
   * @throws WorkflowException
   * @throws NoValueException
   * @throws InstallModelException 
   */
  private static Timer70 loadTimer(Workflow70.State l_state, HashMap<String, VariableValue> p_variables, String p_taskNodeName, long p_realId) throws WorkflowException, NoValueException, InstallModelException
  {
    // The timer is loaded only when the task is STARTED and is not a special task node; in every
    // other case the task has no timer.
    if(l_state.equals(Workflow70.State.STARTED) && !isSpecialTaskNode(p_variables, p_taskNodeName))
    {
      return Timer70.load(p_realId, m_dbcon, m_dbInfo);
    }
    else
      return null;
  }
  
  /**
   * Returns the actor type supported by reactor API
   * 
   * @param p_reactorActorType
   * @return actor type supported by reactor API
   * @throws WorkflowException 
   */
  private static String getActorType(int p_reactorActorType) throws WorkflowException
  {
    // Example: ACE_TYPE 4 (TITLE_TYPE) gives "ABILITY", and 3 gives "USER".
    if(p_reactorActorType == USER_TYPE) //user
      return "USER";
    else if(p_reactorActorType == GROUP_TYPE) //group
      return "GROUP";
    else if(p_reactorActorType == TITLE_TYPE) //title
      return "ABILITY";
    else throw new WorkflowException("Unknown Reactor actor type");
  }
  
  /**
   * 
   * @param p_taskNodeName
   * @param p_dbcon
   * @throws WorkflowException 
   */
  private static void loadVariables(HashMap<String, VariableValue> p_variables, String p_taskNodeName, Connection p_dbcon) throws WorkflowException
  {
    // Ordinary task nodes leave the map unchanged.
    if(isSpecialTaskNode(p_variables, p_taskNodeName))
    {
      addMissingVariables(p_variables, p_taskNodeName, p_dbcon);
    }    
  }
  
  /**
   * Puts six entries under node-prefixed names, replacing any existing values with the same keys.
   * For node "N1", "docflowVar_N1_taskStatus" becomes TASK_ABORTED. The returned map is the same
   * object that was passed in.
   */
  private static HashMap<String, VariableValue> addMissingVariables(HashMap<String, VariableValue> p_variables, String p_nodeName, Connection p_dbcon) throws WorkflowException
  {
    p_variables.put(MigrationUtil.getRealVariableName(p_nodeName, MigrationUtil.VARIABLE_COMMENTS), ValueFactory.createStringValue(MigrationUtil.EMPTY_COMMENTS_XML));
    p_variables.put(MigrationUtil.getRealVariableName(p_nodeName, MigrationUtil.VARIABLE_RUNTIME_CLASS), ValueFactory.createStringValue(MigrationUtil.SPECIAL_TASK_NODE_RUNTIME_DATA_CLASS));
    // The error reason is stored as a string value created from null.
    p_variables.put(MigrationUtil.getRealVariableName(p_nodeName, MigrationUtil.VARIABLE_ERROR_REASON), ValueFactory.createStringValue(null));
    p_variables.put(MigrationUtil.getRealVariableName(p_nodeName, MigrationUtil.VARIABLE_IS_LATE), ValueFactory.createBooleanValue(false));
    p_variables.put(MigrationUtil.getRealVariableName(p_nodeName, MigrationUtil.VARIABLE_TASK_STATUS), ValueFactory.createStringValue(MigrationUtil.TASK_ABORTED));
    // getDefaultAssignee throws if the admin ability row is missing, which aborts the whole load.
    p_variables.put(MigrationUtil.getRealVariableName(p_nodeName, MigrationUtil.VARIABLE_ACTOR), MigrationUtil.getDefaultAssignee(p_dbcon)); //default=workflow admin ability
    return p_variables;
  }
  
  private static boolean isSpecialTaskNode(HashMap<String, VariableValue> p_variables, String p_taskNodeName) throws WorkflowException
  {
    // The value stored under "docflowVar_<node>_userTaskAction" must be a StringValue, or the cast
    // fails. The node counts as special only when that string equals SPECIAL_TASK_NODE_ACTION.
    VariableValue p_taskAction = p_variables.get(MigrationUtil.getRealVariableName(p_taskNodeName, MigrationUtil.VARIABLE_USER_TASK_ACTION));  
    if(p_taskAction != null &&  MigrationUtil.SPECIAL_TASK_NODE_ACTION.equals(((StringValue)p_taskAction).getStringVal()))
      return true;
    return false;    
  }
}
