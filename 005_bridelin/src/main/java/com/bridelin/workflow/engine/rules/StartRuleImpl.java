/*
 * Wraps a Reactor precondition or condition as a rule whose condition is a ConditionImpl tree,
 * built once in the constructor by ConditionImpl.constructCondition against the root process. Both
 * constructors reach the same factory; getCondition only returns the tree built there.
 */
package com.bridelin.workflow.engine.rules;

import com.oakgrovesystems.reactor.processMediation.ProcessCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessPrecondition;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.rules.StartRule;
import com.bridelin.workflow.api.engine.rules.conditions.Condition;
import com.bridelin.workflow.engine.ProcessImpl;
import com.bridelin.workflow.engine.rules.conditions.ConditionImpl;

/**
 * StartRule implementation
 */
public class StartRuleImpl implements StartRule {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/rules/StartRuleImpl.java#13 $");
    }

    ///////////////////////////////////////
    // START OF StartRule IMPLEMENTATION
    ///////////////////////////////////////
    public Condition getCondition() {
        return m_condition;
    }

    ////////////////////////////////
    // END OF StartRule IMPLEMENTATION
    ////////////////////////////////

    public StartRuleImpl(ProcessPrecondition p_processPrecondition, ProcessImpl p_rootProcess) throws WorkflowException {
        // The precondition is not a condition itself, so its inner condition is unwrapped first. A
        // WorkflowException from the factory propagates, so no rule is returned with an unbuilt
        // condition.
        m_condition = ConditionImpl.constructCondition(p_processPrecondition.getCondition(), p_rootProcess);
    }

    /**
     * Takes a bare condition, with no precondition wrapper to unwrap.
     */
    public StartRuleImpl(ProcessCondition p_processCondition, ProcessImpl p_rootProcess) throws WorkflowException {
        m_condition = ConditionImpl.constructCondition(p_processCondition, p_rootProcess);
    }

    ////////////////
    // Member data
    ////////////////
    private ConditionImpl m_condition;
}
