/*
 * Internal superseded retention step that can be read back from a stored activity definition and
 * written out again as workflow activities. attemptToCreate recognises a SUPERSEDED_RETENTION_STEP
 * activity and rebuilds the step from its label. copyAsChildWithStartRule emits a superseded
 * activity and a main activity into a target process and tags both with the phase process label.
 * The constructors delegate straight to SupersededRetentionStep for the phase-object,
 * phase-process and id-only cases.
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
import com.bridelin.storageServer.api.recordsManagement.disposition.SupersededRetentionStep;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

public class SupersededRetentionStepInternal extends SupersededRetentionStep {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/SupersededRetentionStepInternal.java#11 $");
  }

  public SupersededRetentionStepInternal(final RetentionPhase p_phase, final RetentionStep p_previousStep,
      final Context p_context) throws BridelinException {
    super(p_phase, p_previousStep, p_context);
  }

  /**
   * Yields null for any other TYPE so callers can try other step kinds. The activity label becomes
   * the step id, and WorkflowException from reading operands surfaces as InternalException.
   */
  protected static RetentionStep attemptToCreate(final ProcessDefinition p_parent, final ActivityDefinition p_activity,
      final Context p_context) throws BridelinException {
    try {
      if (!DispositionRuleUtil.getOperandByName(p_activity, "TYPE").getValue().equals("SUPERSEDED_RETENTION_STEP")) {
        return null;
      }
      return new SupersededRetentionStepInternal(p_activity.getLabel());
    } catch (final WorkflowException l_we) {
      // Workflow errors while reading operands are rethrown as InternalException, so callers only
      // see BridelinException types.
      throw new InternalException("SupersededRetentionStep:112", l_we);
    }
  }

  @Override
  protected ActivityDefinition copyAsChildWithStartRule(final ProcessDefinition p_process,
      final ActivityDefinition p_previousActivity, final VirtualServer p_vServer, final ProcessDefinition p_phaseProcess,
      final Context p_context) throws BridelinException {
    // The superseded activity is created first because createNewMainActivity takes it as an
    // argument.
    final ActivityDefinition l_newSupersededActivity = createNewSupersededActivity(p_process);
    // Both new activities carry the phase process label under RetentionPhaseUtil.PHASE_ID.
    final String l_phaseID = p_phaseProcess.getLabel();
    DispositionRuleUtil.setOperandValue(l_newSupersededActivity, RetentionPhaseUtil.PHASE_ID, l_phaseID);

    // The main activity gets this step's id, the new superseded activity and the previous activity
    // passed in by the caller. Only the main activity is returned.
    final ActivityDefinition l_newMainActivity = createNewMainActivity(p_process, getID(), l_newSupersededActivity, p_previousActivity);
    DispositionRuleUtil.setOperandValue(l_newMainActivity, RetentionPhaseUtil.PHASE_ID, l_phaseID);

    return l_newMainActivity;
  }

  protected SupersededRetentionStepInternal(final ProcessDefinition p_phaseProcess, final RetentionStep p_previousStep,
      final RetentionResult p_result, final Context p_context) throws BridelinException {
    super(p_phaseProcess, p_previousStep, p_result, p_context);
  }

  private SupersededRetentionStepInternal(final String p_id) throws BridelinException {
    super(p_id);
  }
}
