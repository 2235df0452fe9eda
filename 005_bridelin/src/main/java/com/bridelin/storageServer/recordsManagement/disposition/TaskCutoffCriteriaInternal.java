/*
 * Internal task cutoff criteria, built either directly from a process definition, task name and
 * Ability, or from a stored activity definition. attemptToCreate accepts only activities whose
 * TYPE operand is TASK_CUTOFF_CRITERIA and reads the task name and ability key from the TASK and
 * ABILITY operands.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.recordsManagement.disposition.CutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.TaskCutoffCriteria;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

public class TaskCutoffCriteriaInternal extends TaskCutoffCriteria {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/TaskCutoffCriteriaInternal.java#11 $");
  }

  public TaskCutoffCriteriaInternal(final ProcessDefinition p_process, final String p_taskName, final Ability p_ability,
      final Context p_context) throws BridelinException {
    super(p_process, p_taskName, p_ability, p_context);
  }

  /**
   * Any other TYPE yields null so another factory can be tried. On a match, the private
   * constructor receives the label as id and the ability as its key string rather than as an
   * Ability object.
   */
  public static CutoffCriteria attemptToCreate(final ActivityDefinition p_activity, final Context p_context) throws BridelinException {
    if (p_activity.getOperand("TYPE").getValue().equals("TASK_CUTOFF_CRITERIA")) {
      return new TaskCutoffCriteriaInternal(p_activity.getLabel(), p_activity.getOperand("TASK").getValue(),
          p_activity.getOperand("ABILITY").getValue(), p_context);
    } else {
      return null;
    }
  }

  private TaskCutoffCriteriaInternal(final String p_id, final String p_taskName, final String p_abilityKey, final Context p_context)
      throws BridelinException {
    super(p_id, p_taskName, p_abilityKey, p_context);
  }
}
