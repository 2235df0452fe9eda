package com.bridelin.workflow.design.rules;

import com.oakgrovesystems.reactor.processMediation.ProcessChangeCondition;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.StatusDefinition;
import com.bridelin.workflow.api.design.rules.ChangeRuleDefinition;
import com.bridelin.workflow.api.design.rules.actions.ActionDefinition;
import com.bridelin.workflow.api.design.rules.actions.AddCurrentStatusDefinition;
import com.bridelin.workflow.api.design.rules.actions.ChangeStateDefinition;
import com.bridelin.workflow.api.design.rules.actions.RemoveCurrentStatusDefinition;
import com.bridelin.workflow.design.ActivityDefinitionImpl;
import com.bridelin.workflow.design.rules.actions.ActionDefinitionImpl;
import com.bridelin.workflow.design.rules.actions.AddCurrentStatusDefinitionImpl;
import com.bridelin.workflow.design.rules.actions.ChangeStateDefinitionImpl;
import com.bridelin.workflow.design.rules.actions.RemoveCurrentStatusDefinitionImpl;

public class ChangeRuleDefinitionImpl extends StartRuleDefinitionImpl implements ChangeRuleDefinition {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/rules/ChangeRuleDefinitionImpl.java#17 $");
    }

    /**
     * The only action of this rule; each assign method replaces any earlier one.
     */
    private ActionDefinitionImpl m_action;

    /**
     * The action that is assigned by this rule.
     *
     * @return The action that will happen when the condition is true.
     */
    public ActionDefinition getAction() {
        return m_action;
    }

    /**
     * Assigns an "add current status" action.
     *
     * @param p_status The status to add.
     * return The new action.
     */
    public AddCurrentStatusDefinition assignAddCurrentStatusAction(
        StatusDefinition p_status)
    {
        AddCurrentStatusDefinitionImpl l_addCurrentStatus = new AddCurrentStatusDefinitionImpl(p_status);
        m_action = l_addCurrentStatus;
        return l_addCurrentStatus;
    }

    /**
     * Assigns a "remove current status" action.
     *
     * @param p_status The status to remove.
     * return The new action.
     */
    public RemoveCurrentStatusDefinition assignRemoveCurrentStatusAction(
        StatusDefinition p_status)
    {
        RemoveCurrentStatusDefinitionImpl l_removeCurrentStatus = new RemoveCurrentStatusDefinitionImpl(p_status);
        m_action = l_removeCurrentStatus;
        return l_removeCurrentStatus;
    }

    /**
     * Assigns a "change state" action.
     *
     * @param p_state The state to change to.
     * @return The new action.
     */
    public ChangeStateDefinition assignChageStateAction(int p_state) {
        ChangeStateDefinitionImpl l_changeState = new ChangeStateDefinitionImpl(p_state);
        m_action = l_changeState;
        return l_changeState;
    }

    /**
     * A rule gives a change condition only when it has both a condition and an action; otherwise
     * the result is null.
     */
    public ProcessChangeCondition getChangeCondition() 
    {
	if (m_condition != null && m_action != null)
	    return new ProcessChangeCondition(m_condition.getProcessCondition(), 
					      m_action.getProcessChange());
	else return null;
    }

    public void resolveReactorReferences(ActivityDefinitionImpl p_activity)
        throws WorkflowException
    {
        super.resolveReactorReferences(p_activity);
        // The action is resolved after the condition; if either is null, a NullPointerException is
        // thrown.
        m_action.resolveReactorReferences(p_activity);
    }

    /** Removes the condition of this rule. */
    public void removeCondition()
    {
        super.removeCondition();
    }

    public ChangeRuleDefinitionImpl(ProcessChangeCondition p_changeCondition) 
        throws WorkflowException
    { 
	super(p_changeCondition.getCondition());
	// The action is rebuilt from the stored resulting change, while the condition is rebuilt by
	// the superclass constructor.
	m_action = ActionDefinitionImpl.constructAction(p_changeCondition.getResultingChange());
    }

    /**
     * Leaves both the condition and the action null until they are assigned.
     */
    public ChangeRuleDefinitionImpl() { super(); }
}
