/*
 * Internal timer retention step whose period is held as years, months and days. It can be created
 * directly from a phase and previous step, or rebuilt from a stored TIMER_RETENTION_STEP activity
 * through attemptToCreate. copyAsChildWithStartRule writes it out as a single main activity
 * carrying the period and the phase id. Unlike the task and superseded steps, it creates no
 * separate child activity.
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
import com.bridelin.storageServer.api.recordsManagement.disposition.TimerRetentionStep;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

public class TimerRetentionStepInternal extends TimerRetentionStep {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/TimerRetentionStepInternal.java#11 $");
  }

  public TimerRetentionStepInternal(final RetentionPhase p_phase, final RetentionStep p_previousStep, final int p_years,
      final int p_months, final int p_days, final Context p_context) throws BridelinException {
    super(p_phase, p_previousStep, p_years, p_months, p_days, p_context);
  }

  /**
   * Returns null for other TYPE values. NumberFormatException is declared because the id-based
   * constructor declares it, and WorkflowException from reading operands becomes
   * InternalException.
   */
  protected static RetentionStep attemptToCreate(final ProcessDefinition p_parent, final ActivityDefinition p_activity)
      throws NumberFormatException, BridelinException {
    try {
      if (!DispositionRuleUtil.getOperandByName(p_activity, "TYPE").getValue().equals("TIMER_RETENTION_STEP")) {
        return null;
      }
      return new TimerRetentionStepInternal(p_parent, p_activity.getLabel());
    } catch (final WorkflowException l_we) {
      throw new InternalException("TimerRetentionStep:109", l_we);
    }
  }

  @Override
  protected ActivityDefinition copyAsChildWithStartRule(final ProcessDefinition p_process,
      final ActivityDefinition p_fromActivity, final VirtualServer p_vServer, final ProcessDefinition p_phaseProcess,
      final Context p_context) throws NumberFormatException, BridelinException {
    // Only one activity is created here. The period from getYears, getMonths and getDays goes
    // straight into the main activity, which is built together with p_fromActivity.
    final String l_phaseID = p_phaseProcess.getLabel();
    final ActivityDefinition l_newMainActivity = createNewMainActivity(p_process, getID(), getYears(), getMonths(), getDays(),
        p_fromActivity);
    // The phase process label is stored as the PHASE_ID operand of the new activity.
    DispositionRuleUtil.setOperandValue(l_newMainActivity, RetentionPhaseUtil.PHASE_ID, l_phaseID);
    return l_newMainActivity;
  }

  protected TimerRetentionStepInternal(final ProcessDefinition p_phaseProcess, final RetentionStep p_previousStep,
      final int p_years, final int p_months, final int p_days, final RetentionResult p_result, final Context p_context)
      throws BridelinException {
    super(p_phaseProcess, p_previousStep, p_years, p_months, p_days, p_result, p_context);
  }

  /**
   * Within this class, only attemptToCreate calls this constructor.
   */
  private TimerRetentionStepInternal(final ProcessDefinition p_parent, final String p_id) throws NumberFormatException,
      BridelinException {
    super(p_parent, p_id);
  }
}
