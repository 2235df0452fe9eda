/*
 * Turns workflow activity definitions into superseded cutoff criteria, or builds the criteria
 * directly from a process definition and context. The public constructor handles direct creation,
 * and the static factory rebuilds criteria from a stored activity definition.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.recordsManagement.disposition.CutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.SupersededCutoffCriteria;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

public class SupersededCutoffCriteriaInternal extends SupersededCutoffCriteria {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/SupersededCutoffCriteriaInternal.java#11 $");
  }

  public SupersededCutoffCriteriaInternal(final ProcessDefinition p_process, final Context p_context) throws BridelinException {
    super(p_process, p_context);
  }

  /**
   * Returns null rather than throwing when the TYPE operand names another kind, so callers can
   * offer the same activity to several factories in turn. On a match, the activity label becomes
   * the criteria id.
   */
  public static CutoffCriteria attemptToCreate(final ActivityDefinition p_activity, final Context p_context)
      throws BridelinException {
    if (p_activity.getOperand("TYPE").getValue().equals("SUPERSEDED_CUTOFF_CRITERIA")) {
      return new SupersededCutoffCriteriaInternal(p_activity.getLabel(), p_context);
    } else {
      return null;
    }
  }

  private SupersededCutoffCriteriaInternal(final String p_id, final Context p_context) throws BridelinException {
    super(p_id, p_context);
  }
}
