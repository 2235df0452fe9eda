/*
 * Builds and rewires the workflow activity that stands for a retention phase's final action inside
 * the phase's process definition. A creating constructor takes a fresh ID, adds a child activity
 * labelled with that ID, and chains its start rule after the previous step's main activity, or
 * after the process itself when there is no previous step. The activity gets a TYPE marker, a
 * PHASE_ID operand, a policy, off-hold status and empty date operands. startAfter later moves the
 * activity behind a different predecessor, which RetentionPhase uses when steps are reordered or
 * deleted. The wrapper keeps only the ID, and every lookup goes back through the process by that
 * label.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.storageServer.recordsManagement.disposition.RetentionPhaseUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.OperandDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;
import com.bridelin.workflow.api.design.rules.StartRuleDefinition;
import com.bridelin.workflow.api.design.rules.conditions.AndDefinition;

public abstract class RetentionResult
    {
    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/RetentionResult.java#18 $");
        }
    /**
     * Creates this result's activity under parentProcess, chained after previousActivity. It then
     * points PHASE_ID at pRtnPhasePD's label instead of parentProcess's label, updating the
     * operand if it is found and adding it if not.
     */
    protected ActivityDefinition copyAsChildWithStartRule(ProcessDefinition parentProcess, ActivityDefinition previousActivity,
                                                            VirtualServer pVs, ProcessDefinition pRtnPhasePD,
                                                            Context client_context)
            throws BridelinException
        {
        ActivityDefinition curActivity = createNewMainActivity(parentProcess, this.getID(), previousActivity);

        String rtnPhaseID = pRtnPhasePD.getLabel();
        OperandDefinition existingPhaseID = DispositionRuleUtil.getOperandByName(curActivity, RetentionPhaseUtil.PHASE_ID);
        if(existingPhaseID != null)
            {
            existingPhaseID.setValue(rtnPhaseID);
            }
        else
            {
            curActivity.addOperand(RetentionPhaseUtil.PHASE_ID, rtnPhaseID);
            }

        return curActivity;
        }
    protected RetentionResult(RetentionPhase retPhase, RetentionStep previousStep, Context client_context) throws BridelinException
        {
        // The ID must be set before createNewMainActivity, because the new activity is labelled
        // with getID().
        m_id = getNewID();

        ProcessDefinition rtnPhaseDef = DispositionRuleUtil.findProcessDefinitionByID(retPhase.getID(), "MODIFY_PROCESS", client_context);
        // With no previous step the result comes first in the phase, so rtnPhaseDef itself acts as
        // the predecessor whose state and off-hold status gate the start.
        if(previousStep == null)
            {
            ActivityDefinition curActivity = createNewMainActivity(rtnPhaseDef, this.getID(), rtnPhaseDef);
            DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(curActivity);
            }
        else
            {
            ActivityDefinition curActivity = createNewMainActivity(rtnPhaseDef, this.getID(),
                    previousStep.getMainActivity(rtnPhaseDef));
            DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(curActivity);
            }
        }
    /**
     * Same as the constructor above, but uses an already-located process definition instead of
     * looking the phase's process up by ID.
     */
    protected RetentionResult(ProcessDefinition rtnPhaseDef, RetentionStep previousStep,
                                Context client_context) throws BridelinException
        {
        m_id = getNewID();
        if(previousStep == null)
            {
            ActivityDefinition curActivity = createNewMainActivity(rtnPhaseDef, this.getID(), rtnPhaseDef);
            DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(curActivity);
            }
        else
            {
            ActivityDefinition curActivity = createNewMainActivity(rtnPhaseDef, this.getID(),
                    previousStep.getMainActivity(rtnPhaseDef));
            DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(curActivity);
            }
        }
    /**
     * Rewraps an existing result by ID; nothing is added to any process.
     */
    protected RetentionResult(String ID)
        {
        m_id = ID;
        }
    /**
     * Adds a child activity with the given label to parentProcess and sets its operands, policy
     * and off-hold status. It links the activity after previousActivity last, once the activity
     * exists. Any WorkflowException along the way becomes an InternalException.
     */
    protected ActivityDefinition createNewMainActivity(ProcessDefinition parentProcess, String ID,
                                                         ActivityDefinition previousActivity)
            throws InternalException
        {
        try
            {
            ActivityDefinition newActivity = parentProcess.addActivity(ID);
            // Marks the activity as a retention action rather than a retention step.
            newActivity.addOperand("TYPE", "RETENTION_ACTION");
            newActivity.addOperand(RetentionPhaseUtil.PHASE_ID, parentProcess.getLabel());
            newActivity.addPolicy(RETENTION_ACTION_POLICY,
                                   "ProcessStarted", RETENTION_ACTION_POLICY);
            DispositionRuleUtil.addOffHoldStatus(newActivity);
            // Both date operands start as empty strings.
            newActivity.addOperand("DATE_COMPLETED", "");
            newActivity.addOperand("EXPECTED_DATE_COMPLETED", "");
            this.startAfter(previousActivity, newActivity);
            return newActivity;
            }
        catch(WorkflowException we)
            {
            throw new com.bridelin.common.InternalException("RetentionResult:102", we);
            }
        }
    protected String getID()
        {
        return m_id;
        }
    /**
     * Finds the child activity whose label equals this result's ID; the ID is the only link
     * between wrapper and activity.
     */
    protected ActivityDefinition getMainActivity(ProcessDefinition rtnPhaseDefinition)
            throws InternalException
        {
        return DispositionRuleUtil.getChildActivityWithLabel(rtnPhaseDefinition, this.getID());
        }
    /**
     * Looks up this result's own activity in parentPhaseProcess and re-gates it after
     * previousActivity. RetentionPhase calls this after reordering steps or removing the last
     * step, so the result stays at the end of the chain.
     */
    protected void startAfter(ActivityDefinition previousActivity, ProcessDefinition parentPhaseProcess)
            throws InternalException
        {
        ActivityDefinition thisActivity = DispositionRuleUtil.getChildActivityWithLabel(parentPhaseProcess, this.getID());
        startAfter(previousActivity, thisActivity);
        }
    /**
     * Reuses the first start rule, or adds one when there are none. Extra start rules are only
     * logged, and only when workflow tracing is on; they are never changed. The rule's AND
     * condition requires previousActivity to be in state 3 and to have its off-hold status as
     * current status.
     */
    protected static void startAfter(ActivityDefinition previousActivity, ActivityDefinition thisActivity) throws InternalException
        {
        try
            {
            StartRuleDefinition[] thisActStartRuleDefs = thisActivity.getStartRules();
            if(XSSLog.m_bWorkflowTrace && thisActStartRuleDefs.length > 1)
                {
                XSSLog.log(51, "RetentionResult:157", "Possible error condition: # of start rules = " + thisActStartRuleDefs.length);
                }

            StartRuleDefinition startRule = null;

            if(thisActStartRuleDefs.length == 0)
                startRule = thisActivity.addStartRule();
            else
                startRule = thisActStartRuleDefs[0];

            AndDefinition startAnd = startRule.assignAndCondition();
            startAnd.addStateEqualsCondition(previousActivity, 3);
            startAnd.addHasCurrentStatusCondition(previousActivity, DispositionRuleUtil.getOffHoldStatus(previousActivity));
            }
        catch(WorkflowException we)
            {
            throw new InternalException("RetentionResult:145", we);
            }
        }
    /**
     * Draws from the same "disposition_other_objects" sequence that RetentionPhase uses for its
     * IDs, so numbers never repeat across the two prefixes; for example, a next value of 42 gives
     * "RETENTION_ACTION_42".
     */
    private static String getNewID() throws BridelinException
        {
        return "RETENTION_ACTION_" + SequenceGenerator.getNextval("disposition_other_objects");
        }
    // ID of the object that this object wraps around
    protected String m_id;
    /**
     * Policy class name passed to addPolicy as both the first and the third argument, with
     * "ProcessStarted" between them.
     */
    private static final String RETENTION_ACTION_POLICY = "com.bridelin.storageServer.recordsManagement.disposition.RetentionActionPolicy";
    }
