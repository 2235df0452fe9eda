/*
 * Internal transfer retention result: a retention action of kind TRANSFER together with a transfer
 * location. attemptToCreate rebuilds it from a stored activity whose TYPE is RETENTION_ACTION and
 * whose RETENTION_ACTION operand is TRANSFER. copyAsChildWithStartRule writes it back out by
 * adding the action and location operands to the activity the superclass builds. The operand
 * written on output is the same one attemptToCreate checks on input.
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
import com.bridelin.storageServer.api.recordsManagement.disposition.TransferRetentionResult;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

public class TransferRetentionResultInternal extends TransferRetentionResult {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/TransferRetentionResultInternal.java#11 $");
  }

  public TransferRetentionResultInternal(final RetentionPhase p_phase, final RetentionStep p_previousStep, final String p_location,
      final Context p_context) throws BridelinException {
    super(p_phase, p_previousStep, p_location, p_context);
  }

  /**
   * Both tests must pass: any other TYPE, or a RETENTION_ACTION activity with a different action
   * value, returns null. Because TYPE is checked first and the condition short-circuits, the
   * RETENTION_ACTION operand is read only for retention action activities.
   */
  public static RetentionResult attemptToCreate(final ProcessDefinition p_parent, final ActivityDefinition p_activity)
      throws InternalException {
    try {
      //Only a retention action of type TRANSFER yields a transfer result.
      if (!DispositionRuleUtil.getOperandByName(p_activity, "TYPE").getValue().equals("RETENTION_ACTION")
          || !DispositionRuleUtil.getOperandByName(p_activity, "RETENTION_ACTION").getValue().equals("TRANSFER")) {
        return null;
      }
      return new TransferRetentionResultInternal(p_parent, p_activity.getLabel());
    } catch (final WorkflowException l_we) {
      throw new InternalException("TransferRetentionResultInternal:59", l_we);
    }
  }

  @Override
  protected ActivityDefinition copyAsChildWithStartRule(final ProcessDefinition p_process,
      final ActivityDefinition p_fromActivity, final VirtualServer p_vServer, final ProcessDefinition p_phaseProcess,
      final Context p_context) throws BridelinException {
    // The superclass builds the base activity first, and the two operands below are added to it.
    // The copy then carries the RETENTION_ACTION value that attemptToCreate matches on, plus the
    // transfer location.
    final ActivityDefinition l_activity = super
        .copyAsChildWithStartRule(p_process, p_fromActivity, p_vServer, p_phaseProcess, p_context);
    l_activity.addOperand("RETENTION_ACTION", "TRANSFER");
    l_activity.addOperand("TRANSFER_LOCATION", getTransferLocation());
    return l_activity;
  }

  protected TransferRetentionResultInternal(final ProcessDefinition p_phaseProcess, final RetentionStep p_previousStep,
      final String p_location, final Context p_context) throws BridelinException {
    super(p_phaseProcess, p_previousStep, p_location, p_context);
  }

  /**
   * This constructor throws WorkflowException directly, and attemptToCreate converts it to
   * InternalException.
   */
  private TransferRetentionResultInternal(final ProcessDefinition p_process, final String p_id) throws WorkflowException,
      InternalException {
    super(p_process, p_id);
  }
}
