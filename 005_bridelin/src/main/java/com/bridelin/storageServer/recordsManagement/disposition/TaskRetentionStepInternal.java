/*
 * Internal task retention step that is rebuilt from a stored activity definition or written back
 * out as workflow activities. attemptToCreate matches a TASK_RETENTION_STEP activity and rebuilds
 * the step from the parent process and the activity label. copyAsChildWithStartRule creates a task
 * activity for the step's task name and ability, plus a main activity, and tags both with the
 * phase process label. Workflow errors raised while reading operands surface as InternalException.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhase;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionStep;
import com.bridelin.storageServer.api.recordsManagement.disposition.TaskRetentionStep;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

public class TaskRetentionStepInternal extends TaskRetentionStep {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/TaskRetentionStepInternal.java#11 $");
  }

  public TaskRetentionStepInternal(final RetentionPhase p_phase, final RetentionStep p_previousStep, final String p_taskName,
      final Ability p_ability, final Context p_context) throws BridelinException {
    super(p_phase, p_previousStep, p_taskName, p_ability, p_context);
  }

  /**
   * Returns null for any other TYPE so callers can try other step kinds. On a match, the parent
   * process, the activity label as id, and the context go to the private constructor.
   */
  protected static RetentionStep attemptToCreate(final ProcessDefinition p_parent, final ActivityDefinition p_activity,
      final Context p_context) throws BridelinException {
    try {
      if (!DispositionRuleUtil.getOperandByName(p_activity, "TYPE").getValue().equals("TASK_RETENTION_STEP")) {
        return null;
      }
      return new TaskRetentionStepInternal(p_parent, p_activity.getLabel(), p_context);
    } catch (final WorkflowException l_we) {
      // Workflow errors are wrapped in InternalException to keep the declared BridelinException
      // contract.
      throw new InternalException("TaskRetentionStep:123", l_we);
    }
  }

  @Override
  protected ActivityDefinition copyAsChildWithStartRule(final ProcessDefinition p_process,
      final ActivityDefinition p_previousActivity, final VirtualServer p_vServer, final ProcessDefinition p_phaseProcess,
      final Context p_context) throws BridelinException {
    // The task activity must exist before the main activity, since it is passed into
    // createNewMainActivity.
    final ActivityDefinition l_newTaskActivity = createNewTaskActivity(getTaskName(), getAbility(), p_process);
    final String l_phaseID = p_phaseProcess.getLabel();
    // Both new activities get the phase process label under PHASE_ID.
    DispositionRuleUtil.setOperandValue(l_newTaskActivity, RetentionPhaseUtil.PHASE_ID, l_phaseID);

    // The main activity is built with this step's id, the new task activity and the previous
    // activity handed in by the caller. It is the only activity returned.
    final ActivityDefinition l_newMainActivity = createNewMainActivity(p_process, getID(), l_newTaskActivity, p_previousActivity);
    DispositionRuleUtil.setOperandValue(l_newMainActivity, RetentionPhaseUtil.PHASE_ID, l_phaseID);

    return l_newMainActivity;
  }

  /**
   * Takes the phase as a process definition instead of a RetentionPhase, plus a RetentionResult,
   * and passes them all to TaskRetentionStep.
   */
  protected TaskRetentionStepInternal(final ProcessDefinition p_phaseProcess, final RetentionStep p_previousStep,
      final String p_taskName, final Ability p_ability, final RetentionResult p_result, final Context p_context)
      throws BridelinException {
    super(p_phaseProcess, p_previousStep, p_taskName, p_ability, p_result, p_context);
  }

  private TaskRetentionStepInternal(final ProcessDefinition p_parent, final String p_id, final Context p_context) throws BridelinException {
    super(p_parent, p_id, p_context);
  }
}
