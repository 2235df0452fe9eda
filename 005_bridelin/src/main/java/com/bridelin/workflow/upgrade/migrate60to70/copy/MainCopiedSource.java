/*
 * Collects constants shared by the migration code: fully qualified class names kept as strings,
 * transition and variable names, text-protocol prefixes, two status enums and a set of index
 * values, plus three small static helpers. None of it is mutable state, and loading the class only
 * runs the static registration. ApprovalStep uses it when building graph nodes. It passes
 * NAME_ApprovalTaskRuntimeData, NAME_ApprovalAction and NAME_ApprovalStatusDecisionAction as node
 * class names, and joins status-variable names with constructArgument to form a decision node's
 * argument.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy;

import com.bridelin.common.api.ClassVersionCache;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * Default eProcess v.6.0 Main class properties container
 */
public class MainCopiedSource

{
  static
  {
    // Runs once, when the class is first loaded, and records its identifier string with
    // ClassVersionCache.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/MainCopiedSource.java#9 $");
  }

  /**
   * Class names are plain strings, so reading these constants never loads the named classes;
   * renaming a target class needs a matching manual edit here.
   */
  public static final String NAME_ExtensibleTaskRuntimeData = "com.bridelin.webview.workflow.extensibility.def.ExtensibleTaskRuntimeData";
  public static final String NAME_ExtensibleTaskAction      = "com.bridelin.webview.workflow.extensibility.exe.ExtensibleTaskAction";

  public static final String NAME_ErrorTaskRuntimeData     = "com.bridelin.webview.workflow.extensibility.def.ErrorTaskRuntimeData";
  public static final String NAME_NoopAction               = "com.bridelin.webview.workflow.extensibility.exe.NoopAction";
  public static final String NAME_NoopStep                 = "com.bridelin.webview.workflow.extensibility.def.NoopStep";
  public static final String NAME_ServiceNodeAction        = "com.bridelin.workflow.api.docflow.ServiceNodeAction";
  public static final String NAME_FinishingNodeAction      = "com.bridelin.workflow.docflow.FinishingNodeAction";
  public static final String NAME_SecurityContextErrorAction = "com.bridelin.workflow.docflow.SecurityContextErrorAction";
  public static final String NAME_SpecialTaskAction = "com.bridelin.workflow.docflow.SpecialTaskAction";

  // 2.2. Related step classes
  public static final String NAME_ApprovalAction = "com.bridelin.webview.workflow.extensions.approval.ApprovalAction";

  public static final String NAME_IfDecisionAction             = "com.bridelin.webview.workflow.extensibility.exe.IfDecisionAction";
  /**
   * ApprovalStep passes this name as the action of its decision nodes, together with
   * NAME_ApprovalAction and NAME_ApprovalTaskRuntimeData for its task nodes.
   */
  public static final String NAME_ApprovalStatusDecisionAction = "com.bridelin.webview.workflow.extensions.approval.ApprovalStatusDecisionAction";
  public static final String NAME_ApprovalStep                 = "com.bridelin.webview.workflow.extensions.approval.ApprovalStep";
  public static final String NAME_RestartOrAbortAction         = "com.bridelin.webview.workflow.extensions.control.RestartOrAbortAction";
  public static final String NAME_RestartOrAbortStep           = "com.bridelin.webview.workflow.extensions.control.RestartOrAbortStep";
  public static final String NAME_RestartOrAbortTaskRuntimeData = "com.bridelin.webview.workflow.extensions.control.RestartOrAbortTaskRuntimeData";
  public static final String NAME_ExceptionCatcherTaskAction   = "com.bridelin.workflow.docflow.ExceptionCatcherTaskAction";
  public static final String NAME_TaskRuntimeData              = "com.bridelin.workflow.api.docflow.TaskRuntimeData";
  public static final String NAME_ApprovalTaskRuntimeData      = "com.bridelin.webview.workflow.extensions.approval.ApprovalTaskRuntimeData";
  public static final String NAME_ParameterCollectionRtData    = "com.bridelin.webview.workflow.extensibility.def.ParameterCollectionRtData";

  public static final String VARIABLE_USER_TASK_ACTION         = "userTaskAction";

  // 4. Transitions
  public static final String TRANS_INCOMING         = "EXEC_ERROR_TRANS";

  // 5. Variables
  public static final String VAR_COME_FROM          = "xyt_ex_cf__";

  // 6. Outgoing transition names prefix
  public static final String TRANS_OUTGOING_PREFIX  = "EXTRAN__";

  // 7. Text protocol
  public static final String EXECUTE_TRANSITION     = "exec_trans";
  public static final String GLOBAL_VAL_PREFIX      = "GLOBVAL.";
  public static final String LOCAL_VAL_PREFIX       = "LOCVAL.";

  public static final String DEFINITION_NAME_PREFIX = "NWFD_";

  public static final String STATUS_TASKRUN         = "STATUS.RUNSTATUS";

  /**
   * The constants are declared in this order, so ordinal() runs from DF_RUNNING at 0 to DF_ERROR
   * at 3; anything stored by ordinal depends on that order.
   */
  static public enum FlowStatus
  {
    DF_RUNNING, DF_COMPLETED, DF_ABORTED, DF_ERROR;
  }
  
  static public enum TaskStatus
  {
    TASK_RUNNING, TASK_ERROR, TASK_COMPLETED, TASK_ABORTED;
  }
  
  /**
   * Consecutive values 0 through 5 with no gaps, so they can index a six-slot array; changing one
   * shifts every position that relies on them.
   */
  public static final int LABEL         = 0;
  public static final int OWNER         = 1;
  public static final int DESCRIPTION   = 2;
  public static final int LAST_MODIFIED = 3;
  public static final int MODIFIED_BY   = 4;
  public static final int SHIPPED_BY_BRIDELIN = 5;
  
  // 2.1. Common step base variables
  static public final String VARIABLE_APPROVAL_STATUS_BASE = "approvalStatus";
  /**
   * These hold the same string values as the matching constants in ApprovalStep, which starts each
   * generated task's status variable at APPROVAL_TASK_STATUS_NOT_APPROVED.
   */
  static public final String APPROVAL_TASK_STATUS_SKIPPED = "apptask_skipped";
  static public final String APPROVAL_TASK_STATUS_NOT_APPROVED = "apptask_not_approved";
  static public final String APPROVAL_TASK_STATUS_ABSTAINED = "apptask_abstained";
  static public final String APPROVAL_TASK_STATUS_APPROVED = "apptask_approved";
  static public final String NOTAPPROVED_TRANSITION_NAME = "NOT_APPROVED_TRANSITION";
  static public final String VARIABLE_APPROVAL_MANDATORY = "app_isMandatory";
  static public final String VARIABLE_APPROVAL_REVIEW = "app_isReview";
  static public final String VARIABLE_INSTRUCTIONS = "instructions";
  
  //Restart and Abort step variables
  static public final String RESTART_WORKFLOW_TRANSITION = "RE_WF";
  static public final String ABORT_WORKFLOW_TRANSITION = "AB_WF";
  static public final String VARIABLE_RESTART = "REVAR";
  
  //version attribute
  static public final String ATTR_VERSION = "version";
  
  /**
   * Utility method to decode a Base64 encoded value
   * @param p_value the value
   * @return the decoded value, or an empty string if the value is null
   */
  public static String decodeLongValue(String p_value)
  {
    // A null input yields an empty string, so callers never receive null from this method.
    if (p_value == null)
      return "";

    // The text is turned into UTF-8 bytes before decoding, and the decoded bytes are read back as
    // UTF-8, so the result matches the original text only if that text was UTF-8 when it was
    // encoded.
    byte[] l_decodedArray = Base64.decodeBase64(p_value.getBytes(StandardCharsets.UTF_8));
    // Guards against a null decoder result in the same way as a null input.
    return l_decodedArray == null ? "" : new String(l_decodedArray, StandardCharsets.UTF_8);
  }
  
  /**
   * Constructs an argument from an array, which looks like 'name1#name2#name3'
   * @param p_names The names to construct the argument from
   * @return The names joined with '#'
   */
  public static String constructArgument(String[] p_names)
  {
    // Built by repeated concatenation. Trace for {"a","b","c"}: "a", "a#", "a#b", "a#b#", "a#b#c".
    // One name comes back unchanged, an empty array gives "", and a null array throws
    // NullPointerException when its length is read.
    String l_res = "";
    for (int i = 0; i < p_names.length; i++)
    {
      l_res += p_names[i];
      // The separator goes only between elements, never after the last one.
      if (i < p_names.length - 1)
        l_res += "#";
    }
    return l_res;
  }
  
  /**
   * Generates so-called empty DataComments xml.
   * Convenience method which could be useful when needed to set minimal empty comments xml
   * into XML left from previous version of eProcess.
   * @return empty node of DataComments format.
   */
  public static String getEmptyCommentsXml()
  {
    // Returns a comments root element with no children, as a literal string.
    return "<comments></comments>";
  }
}
