package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.recordsManagement.disposition.CutoffInternal;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.storageServer.recordsManagement.disposition.RetentionPhaseUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.OperandDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

import java.util.HashSet;

/**
 * <p>A <code>DispositionRule</code> defines a retention policy as a
 * <code>Cutoff</code> followed by a sequence of reusable
 * <code>RetentionPhase</code>'s.
 *
 * @see DispositionManager
 * @see DispositionSchedule
 * @see RetentionPhase
 */
public abstract class DispositionRule extends DispositionDesignBase {

//------------------------static------------------------

    static {
        // Registers this file's revision header with the version cache when the class is first
        // loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/DispositionRule.java,v 1.17 2006/12/08 21:57:50 devuser1 Exp $");
    }

    /**
     * Each call takes a new value from the "disposition_rules" sequence, so two rules never share
     * an ID; the result looks like "DISPOSITION_RULE_42" when the sequence returns 42.
     */
    private static String getNewID()
            throws BridelinException {
        return new StringBuffer().append("DISPOSITION_RULE_").append(SequenceGenerator.getNextval("disposition_rules")).toString();
    }

//------------------------real methods------------------------

    /**
     * <p>Gets the <code>Cutoff</code> for this <code>DispositionRule</code>.
     * If the <code>DispositionRule</code> did not already have a <code>Cutoff</code>,
     * it will be added.
     *
     * <p>A cutoff is the event which defines the start of the
     * retention schedule.
     *
     * @param p_context the context of the operation
     * @return the cutoff for this <code>DispositionRule</code>
     * @exception BridelinException if there is an error in either the implementation,
     *             the communication to the server, or an internal error.
     * @see Cutoff
     * @see DispositionRule
     */
    public Cutoff getCutoff(Context p_context)
            throws BridelinException {
        // The cutoff is the first activity that CutoffInternal accepts; any later cutoff
        // activities are never looked at.
        ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(getID(), "FIND_PROCESS", p_context);
        ActivityDefinition[] l_activities = l_process.getActivities();
        for (int i = 0; i < l_activities.length; i++) {
            Cutoff l_cutoff = CutoffInternal.attemptToCreate(l_activities[i], getVirtualServer(p_context));
            if (l_cutoff != null) {
                return l_cutoff;
            }
        }
        // No activity is a cutoff, so one is created here, which means a plain getter can change
        // the rule and raise a modified event.
        return addCutoff(p_context);
    }

    /**
     * <p>Adds a <code>RetentionPhase</code> to the list of disposition steps.
     * The steps and the retention result of the phase are copied into
     * this rule, so the <code>RetentionPhase</code> should have them
     * added before calling this method.
     *
     * @param p_phase the <code>RetentionPhase</code> to be added to the rule.
     * @param p_context the context of the operation
     * @exception BridelinException if there is an error in either the implementation,
     *             the communication to the server, or an internal error.
     * @see DispositionRule
     * @see  RetentionPhase
     */
    public void addRetentionPhase(RetentionPhase p_phase, Context p_context)
            throws BridelinException {
        // The process is opened for modification before the phase's activities are copied into it.
        ProcessDefinition l_ruleProcess = DispositionRuleUtil.findProcessDefinitionByID(getID(), "MODIFY_PROCESS", p_context);
        internalAddRetentionPhase(p_phase, l_ruleProcess, p_context);
        // The modified event is queued only after the copy returns; if the copy throws, no event
        // is recorded.
        DispositionRuleUtil.addDispositionRuleEventToTransactionalDataMap(
                getID(),
                getName(p_context),
                getVirtualServer(p_context),
                "DISPOSITION_RULE_MODIFIED",
                p_context
        );
    }

    /**
     * <p>Returns an array of <code>RetentionPhase</code>'s that are assigned to this <code>DispositionRule</code>.
     *
     * @param p_context the context of the operation.
     * @return non-null array of <code>RetentionPhase</code>'s assigned to this <code>DispositionRule</code>.
     * @exception BridelinException if there is an error in either the implementation,
     *             the communication to the server, or an internal error.
     * @see RetentionPhase
     */
    public RetentionPhase[] getRetentionPhases(Context p_context)
            throws BridelinException {
        // A set drops phases found on several activities, since every copied step and result holds
        // the same phase ID; the order of the returned array is therefore not the order of the
        // phases.
        HashSet l_phaseSet = new HashSet();
        ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(getID(), "FIND_PROCESS", p_context);
        ActivityDefinition[] l_activities = l_process.getActivities();
        for (int i = 0; i < l_activities.length; i++) {
            OperandDefinition l_phaseOperand = DispositionRuleUtil.getOperandByName(l_activities[i], RetentionPhaseUtil.PHASE_ID);
            if (l_phaseOperand != null) {
                String l_phaseID = l_phaseOperand.getValue();
                // Each phase is looked up again by ID, so the result shows what is stored now, not
                // the object that was passed when the phase was added.
                RetentionPhase l_phase = DispositionManager.findRetentionPhaseByID(l_phaseID, p_context);
                l_phaseSet.add(l_phase);
            }
        }
        // An empty array, never null, comes back when no activity holds a phase ID.
        return (RetentionPhase[]) l_phaseSet.toArray(new RetentionPhase[0]);
    }

    /**
     * <p>Removes a <code>RetentionPhase</code> from the list of disposition steps.
     *
     * @param p_phase the <code>RetentionPhase</code> to be removed from this <code>DispositionRule</code>.
     * @param p_context the context of the operation
     * @exception BridelinException if there is an error in either the implementation,
     *             the communication to the server, or an internal error.
     * @see DispositionRule
     * @see RetentionPhase
     */
    public void removePhase(RetentionPhase p_phase, Context p_context)
            throws BridelinException {
        try {

            // Every activity whose phase ID matches is removed, which covers all the steps and the
            // result copied from that phase.
            ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(getID(), "MODIFY_PROCESS", p_context);
            ActivityDefinition[] l_activities = l_process.getActivities();
            for (int i = 0; i < l_activities.length; i++) {

                OperandDefinition l_phaseOperand = DispositionRuleUtil.getOperandByName(l_activities[i], RetentionPhaseUtil.PHASE_ID);
                if (l_phaseOperand != null) {
                    String l_phaseID = l_phaseOperand.getValue();
                    if (p_phase.getID().equals(l_phaseID)) {
                        // The activity array was read before this loop, so removing entries does
                        // not change what the loop visits.
                        l_process.removeActivity(l_activities[i]);
                    }
                }
            }

            // The modified event is queued even when no activity matched the phase.
            DispositionRuleUtil.addDispositionRuleEventToTransactionalDataMap(
                    getID(),
                    getName(p_context),
                    getVirtualServer(p_context),
                    "DISPOSITION_RULE_MODIFIED",
                    p_context
            );

        } catch (WorkflowException l_we) {
            // Workflow failures are wrapped so callers only have to handle BridelinException.
            throw new StorageServerException("DispositionRule:144", l_we, p_context);
        }
    }

    /**
     * <p>Implements equals.
     */
    public boolean equals(Object p_object) {
        // Equality depends on the ID alone, so two rule objects loaded separately with the same ID
        // compare equal.
        if (!(p_object instanceof DispositionRule)) {
            return false;
        }
        DispositionRule l_rule = (DispositionRule) p_object;
        if (l_rule.getID().equals(getID())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * <p>Implements hashCode.
     */
    public int hashCode() {
        // Built from the ID, the same field equals uses, so it stays consistent with equals.
        return getID().hashCode();
    }

    protected DispositionRule(String p_name, String p_description, VirtualServer p_vServer, Context p_context)
            throws BridelinException {
        // The new ID has to exist before the process can be looked up under it, which is why it is
        // made in the super call.
        super(getNewID(), p_name, p_description, p_vServer, p_context);

        ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(getID(), "CREATE_PROCESS", p_context);
        // The schedule operand starts as an empty string and the entry operand as "default"; both
        // are filled in per instance later.
        l_process.addOperand("DISPOSITION_SCHEDULE", "");
        l_process.addOperand("FILE_SYSTEM_ENTRY", "default");

        DispositionRuleUtil.addDispositionScheduleStartPolicy(l_process);
    }

    protected String getType() {
        return "DISPOSITION_RULE";
    }

    /**
     * Phase steps are chained in array order after the cutoff, each new activity started by the
     * one before it, and the retention result comes last.
     */
    protected void internalAddRetentionPhase(RetentionPhase p_phase, ProcessDefinition p_ruleProcess, Context p_context)
            throws BridelinException {
        RetentionStep[] l_steps = p_phase.getSteps(p_context);
        // This may add a cutoff if the rule has none, so there is always an activity to start the
        // chain from.
        Cutoff l_cutoff = getCutoff(p_context);
        ProcessDefinition l_phaseProcess = DispositionRuleUtil.findProcessDefinitionByID(p_phase.getID(), "FIND_PROCESS", p_context);
        ActivityDefinition l_cutoffActivity = DispositionRuleUtil.getChildActivityWithLabel(p_ruleProcess, l_cutoff.getID());

        VirtualServer l_vServer = getVirtualServer(p_context);
        ActivityDefinition l_startFromActivity = l_cutoffActivity;
        // A null step array is accepted; in that case the result follows the cutoff directly.
        if (l_steps != null) {
            for (int i = 0; i < l_steps.length; i++) {
                l_startFromActivity = l_steps[i].copyAsChildWithStartRule(
                        p_ruleProcess,
                        l_startFromActivity,
                        l_vServer,
                        l_phaseProcess,
                        p_context
                );
            }
        }

        RetentionResult l_result = p_phase.getRetentionResult(p_context);
        l_startFromActivity = l_result.copyAsChildWithStartRule(
                p_ruleProcess,
                l_startFromActivity,
                l_vServer,
                l_phaseProcess,
                p_context
        );
    }

    /**
     * Wraps an existing ID without reading from or writing to the store.
     */
    protected DispositionRule(String p_id) {
        super(p_id);
    }

    private Cutoff addCutoff(Context p_context)
            throws BridelinException {
        // The constructor is given this rule, and a modified event follows it.
        Cutoff l_cutoff = new CutoffInternal(this, p_context);
        DispositionRuleUtil.addDispositionRuleEventToTransactionalDataMap(
                getID(),
                getName(p_context),
                getVirtualServer(p_context),
                "DISPOSITION_RULE_MODIFIED",
                p_context
        );
        return l_cutoff;
    }
}
