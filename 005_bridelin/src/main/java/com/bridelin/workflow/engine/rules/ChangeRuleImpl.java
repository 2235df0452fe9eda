package com.bridelin.workflow.engine.rules;

import com.oakgrovesystems.reactor.processMediation.ProcessChangeCondition;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.rules.ChangeRule;
import com.bridelin.workflow.api.engine.rules.actions.Action;
import com.bridelin.workflow.engine.ProcessImpl;
import com.bridelin.workflow.engine.rules.actions.ActionImpl;

/**
 * Change rule implementation
 */
public class ChangeRuleImpl extends StartRuleImpl implements ChangeRule {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/rules/ChangeRuleImpl.java#13 $");
    }

    ///////////////////////////////////////
    // START OF ChangeRule IMPLEMENTATION
    ///////////////////////////////////////

    public Action getAction() {
        // Always one of the concrete actions built in the constructor; never null once
        // construction succeeds.
        return m_action;
    }

    ////////////////////////////////
    // END OF ChangeRule IMPLEMENTATION
    ////////////////////////////////

    /**
     * Builds the rule's condition and its resulting action.
     *
     * @param p_changeCondition change condition
     * @param p_rootProcess root process
     */
    public ChangeRuleImpl(ProcessChangeCondition p_changeCondition, ProcessImpl p_rootProcess) throws WorkflowException {
        // The change condition is passed straight to the ProcessCondition constructor, so it
        // becomes this rule's condition; the parent constructor must run first, so an invalid
        // condition fails before the action is built.
        super(p_changeCondition.getCondition(), p_rootProcess);
        // Throws WorkflowException for an unrecognised change type or an unresolvable status,
        // leaving no half-built rule.
        m_action = ActionImpl.constructAction(p_changeCondition.getResultingChange(), p_rootProcess);
    }

    ////////////////
    // Member data
    ////////////////
    private ActionImpl m_action;

}
