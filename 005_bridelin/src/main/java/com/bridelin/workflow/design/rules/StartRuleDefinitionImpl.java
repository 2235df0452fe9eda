/*
 * Holds one optional condition for a rule and turns it into process-mediation objects. Each assign
 * method replaces the single m_condition with a new condition of the matching kind and returns it
 * for further setup. getPrecondition wraps the condition in a ProcessPrecondition. The
 * constructors can instead rebuild the condition from an existing ProcessPrecondition or
 * ProcessCondition through ConditionDefinitionImpl.constructCondition. resolveReactorReferences
 * and deleteReferencesTo pass the activity on to the condition.
 */
package com.bridelin.workflow.design.rules;

import com.oakgrovesystems.reactor.processMediation.ProcessCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessPrecondition;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.StatusDefinition;
import com.bridelin.workflow.api.design.rules.StartRuleDefinition;
import com.bridelin.workflow.api.design.rules.conditions.AndDefinition;
import com.bridelin.workflow.api.design.rules.conditions.ConditionDefinition;
import com.bridelin.workflow.api.design.rules.conditions.HasCurrentStatusDefinition;
import com.bridelin.workflow.api.design.rules.conditions.OrDefinition;
import com.bridelin.workflow.api.design.rules.conditions.StateEqualsDefinition;
import com.bridelin.workflow.design.ActivityDefinitionImpl;
import com.bridelin.workflow.design.rules.conditions.AndDefinitionImpl;
import com.bridelin.workflow.design.rules.conditions.ConditionDefinitionImpl;
import com.bridelin.workflow.design.rules.conditions.HasCurrentStatusDefinitionImpl;
import com.bridelin.workflow.design.rules.conditions.OrDefinitionImpl;
import com.bridelin.workflow.design.rules.conditions.StateEqualsDefinitionImpl;

public class StartRuleDefinitionImpl implements StartRuleDefinition {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/rules/StartRuleDefinitionImpl.java#18 $");
    }

    /**
     * Shared with subclasses; ChangeRuleDefinitionImpl reads it to build its change condition. It
     * stays null until a condition is assigned or constructed, and removeCondition sets it back to
     * null.
     */
    protected ConditionDefinitionImpl m_condition;

    /**
     * Assigns an "and" condition.
     */
    public AndDefinition assignAndCondition() {
        // Replaces any earlier condition. The returned object is the same instance, so changes
        // made through it change this rule's condition.
        m_condition = new AndDefinitionImpl();
        return (AndDefinition) m_condition;
    }

    /**
     * Assigns an "or" condition.
     */
    public OrDefinition assignOrCondition() {
        m_condition = new OrDefinitionImpl();
        return (OrDefinition) m_condition;
    }

    /**
     * Assigns a "has current status" condition.
     *
     * @param p_activity The activity to query.
     * @param p_currentStatus The status to check.
     * @return The new condition.
     */
    public HasCurrentStatusDefinition assignHasCurrentStatusCondition(
        ActivityDefinition p_activity, StatusDefinition p_currentStatus)
    {
        m_condition = new HasCurrentStatusDefinitionImpl(p_activity, p_currentStatus);
        return (HasCurrentStatusDefinition) m_condition;
    }

    /**
     * Assigns a "state equals" condition.
     *
     * @param p_activity The activity to query.
     * @param p_state The state to check against.
     * @return The new condition.
     */
    public StateEqualsDefinition assignStateEqualsCondition(
        ActivityDefinition p_activity, int p_state)
    {
        m_condition = new StateEqualsDefinitionImpl(p_activity, p_state);
        return (StateEqualsDefinition) m_condition;
    }

    public ConditionDefinition getCondition()
    {
        return m_condition;
    }

    public ProcessPrecondition getPrecondition() {
        // Yields null rather than an empty precondition when no condition is set.
        return (m_condition == null ? null :
            new ProcessPrecondition(m_condition.getProcessCondition()));
    }

    public void resolveReactorReferences(ActivityDefinitionImpl p_activity)
        throws WorkflowException
    {
        // Requires a condition to be set, since m_condition is dereferenced directly.
        m_condition.resolveReactorReferences(p_activity);
    }

    public boolean deleteReferencesTo(ActivityDefinition p_activity)
        throws WorkflowException
    {
        // When the condition's own deleteReferencesTo returns true, the whole condition is dropped
        // from this rule.
        if (m_condition != null && m_condition.deleteReferencesTo(p_activity)) {   
            removeCondition();
        }
        // True whenever the rule ends up with no condition, including when it had none before the
        // call.
        return (m_condition == null);
    }

    public void removeCondition()
    {
        m_condition = null;
    }

    public StartRuleDefinitionImpl(ProcessPrecondition p_processPrecondition)
        throws WorkflowException
    {
        // Rebuilds the condition from an existing precondition by passing its inner
        // ProcessCondition to the factory.
        m_condition = ConditionDefinitionImpl.constructCondition(
            p_processPrecondition.getCondition());
    }

    public StartRuleDefinitionImpl() {}

    /**
     * Lets subclasses pass a bare ProcessCondition. ChangeRuleDefinitionImpl uses it with the
     * condition taken from a ProcessChangeCondition.
     */
    protected StartRuleDefinitionImpl(ProcessCondition p_processCondition)
        throws WorkflowException
    {
        m_condition = ConditionDefinitionImpl.constructCondition(p_processCondition);
    }
}
