package com.bridelin.workflow.api.design;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.rules.ChangeRuleDefinition;
import com.bridelin.workflow.api.design.rules.StartRuleDefinition;

import java.util.Calendar;

/**
 * Design of an activity: its operands, statuses, policies, actors, rules, timers and
 * child activities.
 */
public interface ActivityDefinition extends WorkflowObjectDefinitionBase
{
    /** Adds an operand with the given label and initial value */
    public OperandDefinition addOperand(String p_label, String p_initialValue) throws WorkflowException;

    /** Returns the operand with the given label, or null */
    public OperandDefinition getOperand(String p_label) throws WorkflowException;

    public OperandDefinition[] getOperands() throws WorkflowException;

    /** Adds a status with the given label */
    public StatusDefinition addStatus(String p_label) throws WorkflowException;

    public StatusDefinition[] getStatuses() throws WorkflowException;

    /** Adds a policy run on the given event */
    public PolicyDefinition addPolicy(String p_description, String p_eventProcessID, String p_eventObjectID) throws WorkflowException;

    public PolicyDefinition[] getPolicies() throws WorkflowException;

    /** Adds a child activity with the given label */
    public ActivityDefinition addActivity(String p_label) throws WorkflowException;

    /** Removes a child activity and all references to it */
    public void removeActivity(ActivityDefinition p_activity) throws WorkflowException;

    /** Returns the child activity with the given label, or null */
    public ActivityDefinition getActivity(String p_label) throws WorkflowException;

    public ActivityDefinition[] getActivities() throws WorkflowException;

    /**
     * This adds an actor for the given ability with the given roles.
     */
    public ActorDefinition addAbilityActor(String p_abilityID, String p_roles) throws WorkflowException;

    public ActorDefinition[] getActors() throws WorkflowException;

    /**
     * A start rule starts this activity once its condition holds.
     */
    public StartRuleDefinition addStartRule() throws WorkflowException;

    public StartRuleDefinition[] getStartRules() throws WorkflowException;

    /**
     * A change rule performs its action on this activity once its condition holds.
     */
    public ChangeRuleDefinition addChangeRule() throws WorkflowException;

    public ChangeRuleDefinition[] getChangeRules() throws WorkflowException;

    /**
     * The timer expires p_seconds after the activity starts.
     */
    public RelativeTimerDefinition addRelativeTimer(String p_label, long p_seconds) throws WorkflowException;

    public RelativeTimerDefinition[] getRelativeTimers() throws WorkflowException;

    /**
     * The timer expires once, at p_time.
     */
    public AbsoluteTimerDefinition addAbsoluteTimer(String p_label, Calendar p_time) throws WorkflowException;

    public AbsoluteTimerDefinition[] getAbsoluteTimers() throws WorkflowException;

    /**
     * The timer expires every year on the given month and day.
     */
    public RepeatingTimerDefinition addRepeatingTimer(String p_label, int p_month, int p_day) throws WorkflowException;

    public RepeatingTimerDefinition[] getRepeatingTimers() throws WorkflowException;

    /**
     * TimerDefinition is the common supertype of the relative, absolute and repeating kinds, so
     * the returned array can hold any of them.
     */
    public TimerDefinition[] getTimers() throws WorkflowException;

    /** Deletes this activity */
    public void delete() throws WorkflowException;
}
