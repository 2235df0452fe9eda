/*
 * Static constants and helpers for workflow data migration, working on a JDBC Connection the
 * caller supplies. The database helpers all follow one pattern: prepare a statement keyed by a
 * process real id, principal key or ability name, read only the first row, close resources in a
 * finally block, and wrap any SQLException in a WorkflowException. Other helpers build prefixed
 * variable names, map principal types to actor type names, Base64-decode stored values and parse
 * stored date text into Timestamps. Task70 uses these constants and methods when it loads a task,
 * so renaming a constant changes the keys and labels it reads and writes.
 */
package com.bridelin.workflow.upgrade.migrate70to71;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XY_ABILITIES;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.ValueFactory;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility class containing constants and common methods
 */
public class MigrationUtil 
{      
  static
  { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/MigrationUtil.java#16 $"); }
  
  
  /**
   * Only USER_ACTOR, GROUP_ACTOR and ABILITY_ACTOR are used in this class: convertPrincipalType
   * returns their toString names, such as "GROUP_ACTOR".
   */
  public static enum ValueType71
  {
    STRING,
    LONG_STRING, 
    INTEGER,
    TIMESTAMP,
    USER_ACTOR,
    GROUP_ACTOR,
    ABILITY_ACTOR
  };
    
  public static final String ATTR_OWNER = "owner_id";
  public static String DEFAULT_DEFINITION_LABEL = "XL";
  public static String DEFAULT_DEFINITION_NAME = "XD";
  public static final String WORKFLOW_MIGRATED = "__MIGRATION_TO71_COMPLETED__";
  
  /**
   * Together with OP_NODE_NAME this forms the operand label "WFOP.NODE_NAME", which Task70 uses to
   * find a task's node name in XWF_OPERAND.
   */
  public static final String OPERAND_NAME_PREFIX = "WFOP.";
  public static final String OP_NODE_NAME = "NODE_NAME";
  
  /**
   * These are column names of XWF_PROCESS, pasted straight into loadDate's SELECT text rather than
   * bound as parameters.
   */
  public static final String START_DATE = "STARTDATE";
  public static final String END_DATE = "ENDDATE";
  
  public static final String GLOBAL_VAL_PREFIX = "GLOBVAL.";
  public static final String LOCAL_VAL_PREFIX = "LOCVAL.";
  
  public static final String DEFINITION_NAME_PREFIX = "NWFD_";
  
  public static final String VARIABLE_COMMENTS = "comments";
  public static final String VARIABLE_ERROR_REASON = "taskErrorReason";
  public static final String VARIABLE_ACTOR = "taskActor";
  public static final String VARIABLE_IS_LATE = "isTaskLate";
  public static final String VARIABLE_TASK_STATUS = "taskStatus";
  public static final String VARIABLE_RUNTIME_CLASS = "runtimeClass";
  public static final String VARIABLE_INSTRUCTIONS = "instructions";
  
  public static final int ACTIVITY_STATE_UNSTARTED = 1;
  public static final int ACTIVITY_STATE_STARTED = 2;
  public static final int ACTIVITY_STATE_FINISHED = 3;
  public static final int ACTIVITY_STATE_ABORTED = 4;
  
  public static final String DOCFLOW_PACKAGE_70 = "com.bridelin.workflow.docflow.";
  public static final String DOCFLOWJET_PACKAGE_71 = "com.bridelin.workflow.docflowjet.";
  
  public static final String APPROVAL_ACTION_CLASS_NAME =   "com.bridelin.webview.workflow.extensions.approval.ApprovalAction";
  public static final String APPROVAL_STATUS_DECISION_ACTION = "com.bridelin.webview.workflow.extensions.approval.ApprovalStatusDecisionAction";  
  
  /**
   * Evaluates to "com.bridelin.workflow.docflow.SpecialTaskAction"; Task70 treats a node as
   * special only when its userTaskAction variable equals this exact string.
   */
  public static final String SPECIAL_TASK_NODE_ACTION = DOCFLOW_PACKAGE_70 + "SpecialTaskAction";
  public static final String EXCEPTION_CATCHER_TASK_ACTION = DOCFLOWJET_PACKAGE_71 + "ExceptionCatcherTaskAction";
  /**
   * Stored by Task70 as the runtimeClass variable of special task nodes.
   */
  public static final String SPECIAL_TASK_NODE_RUNTIME_DATA_CLASS = "com.bridelin.workflow.api.docflow.TaskRuntimeData";
  public static final String EXEC_ERROR_NODE = "XYT_EXERRNODE___";
  public static final String VAR_COME_FROM = "xyt_ex_cf__";
  public static final String DEFAULT_TRANSITION_NAME = "DF_TRANS";
  
  public static final String CUSTOM_TYPE_BOOLEAN = "B";
  public static final String CUSTOM_TYPE_STRING = "S";
  public static final String CUSTOM_TYPE_LONG_STRING = "L";
  public static final String CUSTOM_TYPE_INTEGER = "I";
  public static final String CUSTOM_TYPE_ACTOR = "A";
  public static final String CUSTOM_TYPE_TIMESTAMP = "T";
  
  public static int MAX_STRING_LENGTH71 = 255;
  public static final int MAX_MULT_VAL_COLUMN_LENGTH71 = 900;
  
  public static final String XM_MESSAGE_WF_TASK_ERROR_EXEC_USER = "The workflow could not continue. The execution user context is missing or invalid. An Error Resolution task has been assigned to the workflow owner to resolve this problem.";
  public static final String WF_REACTOR_OBJECT_ID_VAR = "workflowReactorobjectId";
  
  public static String VARIABLE_WORKFLOW_NAME = "workflowName";
  public static String VARIABLE_TEMPLATE_OWNER = "templateOwner";
  public static final String VARIABLE_TEMPLATE_XML = "templateXml";
  public static final String VARIABLE_TEMPLATE_METADATA = "templateMetaXml";
  
  /*Task Local variables*/
  public static final String DOCFLOW_VAR_PREFIX = "docflowVar_";
  /**
   * Used by createStepSpecificVariableName, while DOCFLOW_VAR_PREFIX is used by
   * getRealVariableName.
   */
  public static final String DOCFLOW_STEPVAR_PREFIX = "docflowStepVar_";
  public static final String VARIABLE_STEP_ID = "stepId";
  
  /**
   * Task70 writes this as the taskStatus of special task nodes.
   */
  public static final String TASK_ABORTED = "TASK_ABORTED";
  public static final String TASK_COMPLETED = "TASK_COMPLETED";
  
  public static final String GLOBVAL_FLOW_STATUS_VAR_NAME = "flowStatus";
  public static final String GLOBVAL_FLOW_STATUS_VAR_VALUE_ABORTED = "DF_ABORTED";
  
  /**
   * Starting comments value Task70 gives special task nodes.
   */
  public static final String EMPTY_COMMENTS_XML = "<comments></comments>";
  
  public static final String VARIABLE_STEP_EXECUTION_USER = "stepExecutionUser";  
  public static final String VARIABLE_USER_TASK_ACTION = "userTaskAction";
  
  /**
   * Ability name getDefaultAssignee looks up to find the default assignee.
   */
  private static final String XY_ABILITY_WORKFLOW_ADMIN = "XY_ABILITY_WORKFLOW_ADMIN";
  
  /**
   * Get the reactor object ID from real ID
   * @param p_realId
   * @return
   * @throws WorkflowException
   */
  public static String getIdFromRealId(long p_realId, Connection p_dbcon) throws WorkflowException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try
    {
      try
      {
        // Only the first matching row is read, so duplicate REALID rows would not be detected.
        l_stmt = p_dbcon.prepareStatement("SELECT REACTOROBJECTID FROM XWF_PROCESS WHERE REALID=?");

        l_stmt.setLong(1, p_realId);
        l_rset = l_stmt.executeQuery();      
        if(l_rset.next())
        {
          return l_rset.getString(1);
        }
        // A missing row is reported as a WorkflowException instead of returning null, so callers
        // always get a non-null id or an exception.
        throw new WorkflowException(WorkflowMigrator70to71.class.getName()+":334 Cannot convert real ID to reactor object ID");
      }
      finally
      {
        // Closing happens inside the outer try, so a failure while closing is also wrapped as a
        // WorkflowException.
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
   * @param p_dateType column name, STARTDATE or ENDDATE
   * @param p_realId
   * @param p_dbcon 
   * @return
   * @throws WorkflowException
   * @throws com.bridelin.common.api.NoValueException
   * @throws com.bridelin.storageServer.api.installer.InstallModelException
   */
  public static Timestamp loadDate(String p_dateType, long p_realId, Connection p_dbcon) throws WorkflowException, NoValueException, InstallModelException
  {  
    Timestamp l_date = null;
    
    try
    {
      PreparedStatement l_stmt = null;
      ResultSet l_rset = null;  
      try
      {

        // The column name is concatenated into the SQL, so p_dateType must be a real column such
        // as START_DATE or END_DATE; only the real id is bound.
        l_stmt = p_dbcon.prepareStatement("SELECT " + p_dateType + " FROM XWF_PROCESS WHERE REALID=? ");
        
        l_stmt.setLong(1, p_realId);
        l_rset = l_stmt.executeQuery();    
        
        // No matching row, a null column or an empty string all leave l_date null, so callers must
        // accept a null date.
        if(l_rset.next())
        { 
          String l_strDate = l_rset.getString(1);
          if(l_strDate != null && l_strDate.length() > 0)
            l_date = convertReactorDate2TimeStamp(l_strDate);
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
    return l_date;
  }

  /**
   * 
   * @param p_nodeName
   * @param p_baseName
   * @return 
   */
  public static String getRealVariableName(String p_nodeName, String p_baseName)
  {
    // Example: node "Review" and base "comments" give "docflowVar_Review_comments".
    return DOCFLOW_VAR_PREFIX + p_nodeName + "_" + p_baseName;
  }
  
  /**
   * Generates Step Specific variable name
   * 
   * @param p_stepID
   * @param p_baseName
   * @return 
   */
  public static String createStepSpecificVariableName(int p_stepID, String p_baseName)
  {
    // Example: step 7 and base "stepId" give "docflowStepVar_7_stepId".
    return DOCFLOW_STEPVAR_PREFIX + p_stepID + "_" + p_baseName;    
  }
  
  /**
   * Finds the UNIQUE_KEY of the XY_ABILITY_WORKFLOW_ADMIN ability and wraps it in an ActorValue of
   * type "ABILITY". If no row exists it throws, so it never returns null.
   */
  public static ActorValue getDefaultAssignee(Connection p_dbcon) throws WorkflowException
  {
    ActorValue l_defaultAssignee = null;
    try
    {
      PreparedStatement l_stmt = null;
      ResultSet l_rset = null;
      try
      {
        l_stmt = p_dbcon.prepareStatement("SELECT UNIQUE_KEY FROM XY_ABILITIES WHERE ABILITY_NAME = ?");
        l_stmt.setString(1, XY_ABILITY_WORKFLOW_ADMIN);
        l_rset = l_stmt.executeQuery();
        if(l_rset.next())
        {
          String l_workflowAbilityDbKey = l_rset.getString("UNIQUE_KEY");
          l_defaultAssignee = ValueFactory.createActorValue(l_workflowAbilityDbKey, "ABILITY");
        }
        else 
        {
          throw new WorkflowException("Workflow ability key not found.");
        }
      }
      finally
      {
        if(l_stmt != null)
          l_stmt.close();
      }
    }
    catch(SQLException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
    return l_defaultAssignee;
  }
  
  /**
   * the user's/group's PK from XY_PRINCIPAL_LOOKUPS table or an ability PK from XY_ABILITIES table
   * 
   * @param p_principalId
   * @param p_principalType
   * @param p_dbcon
   * @param p_dbInfo
   * @return
   * @throws WorkflowException 
   */
  public static int convertPrincipalId(String p_principalId, String p_principalType, Connection p_dbcon, DatabaseInfoImpl p_dbInfo) throws WorkflowException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    
    try
    {
      try
      {
        // Any type other than "ABILITY", including "USER", "GROUP" or null, takes the
        // principal-lookup branch below.
        if("ABILITY".equals(p_principalType))
        {
          // The placeholder text comes from p_dbInfo.getVarcharStmtParam for the UNIQUE_KEY
          // column. The setString(1, ...) call that follows assumes that text holds exactly the
          // first bind parameter.
          l_stmt = p_dbcon.prepareStatement("SELECT ABILITY_ID FROM XY_ABILITIES WHERE UNIQUE_KEY=" + p_dbInfo.getVarcharStmtParam(XY_ABILITIES.UNIQUE_KEY));
          l_stmt.setString(1, p_principalId);
          l_rset = l_stmt.executeQuery();

          // When the key is not found, the result falls back to the internal id of principal
          // "NO_USER@PUBLIC", looked up as a USER through the same method.
          if(l_rset.next())
            return l_rset.getInt(1);
          else
            return convertPrincipalId("NO_USER@PUBLIC", "USER", p_dbcon, p_dbInfo);
        }    
        else
        {
          // Users and groups resolve through XY_PRINCIPAL_LOOKUPS to their INTERNAL_PRINCIPAL_ID,
          // using the first matching row.
          l_stmt = p_dbcon.prepareStatement("SELECT INTERNAL_PRINCIPAL_ID FROM XY_PRINCIPAL_LOOKUPS WHERE PRINCIPAL_ID=?");
          l_stmt.setString(1, p_principalId);
          l_rset = l_stmt.executeQuery();

          if(l_rset.next())
          {          
            return l_rset.getInt(1);
          }
          else
            return convertPrincipalId("NO_USER@PUBLIC", "USER", p_dbcon, p_dbInfo);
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
  }
  
  /**
   * @param p_principalType
   * @return
   * @throws InvalidDataException 
   */
  public static String convertPrincipalType(String p_principalType) throws InvalidDataException
  {
    // p_principalType must not be null because equals is called on it. For example, "USER" maps to
    // "USER_ACTOR", and any other value throws InvalidDataException.
    if(p_principalType.equals("USER"))
      return ValueType71.USER_ACTOR.toString();
    else if(p_principalType.equals("GROUP"))
      return ValueType71.GROUP_ACTOR.toString();
    else if(p_principalType.equals("ABILITY"))
      return ValueType71.ABILITY_ACTOR.toString();
    else 
      throw new InvalidDataException(WorkflowMigrator70to71.class.getName()+":321 Unknown principal type");
  }
  
  /**
   * Returns "" for null input or a null decode result. Otherwise it decodes the Base64 text and
   * reads the bytes back as UTF-8.
   */
  public static String decodeLongValue(String p_value)
  {
    if(p_value == null)
      return "";
    byte[] l_decodedArray = Base64.decodeBase64(p_value.getBytes(StandardCharsets.UTF_8));
    return (l_decodedArray == null) ? "" : new String(l_decodedArray, StandardCharsets.UTF_8);
  }
  
  /**
   * Used by loadDate to turn stored date text into a Timestamp. A ParseException is rethrown as a
   * WorkflowException that keeps only the exception's toString text.
   */
  private static Timestamp convertReactorDate2TimeStamp(String p_date) throws WorkflowException
  {
    try
    {
      // A new formatter is made on every call because SimpleDateFormat is not thread-safe. The
      // pattern matches text such as "2010-03-05T14:20:00Z". The 'Z' is a literal, so the
      // formatter's time zone is set to UTC explicitly.
      SimpleDateFormat l_formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      l_formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      
      Date l_date = l_formatter.parse(p_date);
      // The Timestamp is built from the parsed epoch milliseconds, so it represents the UTC
      // instant given by the text.
      return new Timestamp(l_date.getTime());
    }
    catch(ParseException l_ex)
    {
      throw new WorkflowException(l_ex.toString());
    }
  }
}
