/*
 * Builds an SDK-side condition tree from a Reactor ProcessCondition. constructCondition strips
 * inversions into a single negation flag, then matches the remaining node by type. Conjunctions
 * and disjunctions become And and Or nodes whose children are built by recursion. Status and state
 * tests become leaf conditions resolved against the root process. Any other type throws
 * WorkflowException.
 */
package com.bridelin.workflow.engine.rules.conditions;

import com.oakgrovesystems.reactor.processMediation.ProcessCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionConjunction;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionDisjunction;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionInversion;
import com.oakgrovesystems.reactor.processMediation.ProcessHasStatusCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessStateEqualsCondition;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.rules.conditions.Condition;
import com.bridelin.workflow.engine.ProcessImpl;

import java.util.Iterator;

/**
 * Abstract parent class of all condition implementations
 */
public abstract class ConditionImpl implements Condition {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/rules/conditions/ConditionImpl.java#14 $");
    }

    ///////////////////////////
    // Begin interface Condition
    ///////////////////////////

    /**
     * Is this condition negated?
     *
     * @return is this condition negated?
     */
    public boolean isNot() {
        return m_isNegated;
    }

    /////////////////////////
    // End interface Condition
    /////////////////////////

    /**
     * Protected constructor. Instances should be constructed by calling ConditionImpl.constructCondition
     *
     * @param p_isNegated is this statement negated?
     */
    protected ConditionImpl(boolean p_isNegated) {
        m_isNegated = p_isNegated;
    }

    /**
     * Create a condition that the SDK client can interact with from a ProcessCondition instance
     *
     * @param p_processCondition process condition (coming from Reactor)
     * @param p_rootProcess root
     * @return condition instance
     */
    public static ConditionImpl constructCondition(ProcessCondition p_processCondition, ProcessImpl p_rootProcess) throws WorkflowException {
        // Starts false and flips once for each inversion wrapper peeled off.
        boolean l_isNegated = false;

        // Collapses a chain of inversions into one flag. For example,
        // inversion(inversion(conjunction)) loops twice, with the flag going false, true, false,
        // and yields a non-negated AndImpl; three wrappers yield a negated one.
        while (p_processCondition instanceof ProcessConditionInversion) {
            p_processCondition = ((ProcessConditionInversion) p_processCondition).getProcessCondition();
            l_isNegated = !l_isNegated;
        }

        // The flag applies only to this node. Children go through a fresh recursive call, which
        // starts its own flag at false, so a negation never leaks into them.
        if (p_processCondition instanceof ProcessConditionConjunction) {
            AndImpl l_and = new AndImpl(l_isNegated);

            // An empty conjunction produces an AndImpl with no children. Recursion depth follows
            // the nesting depth of the Reactor tree, and a failing child aborts the whole build.
            Iterator l_it = ((ProcessConditionConjunction) p_processCondition).getConditions().iterator();
            while (l_it.hasNext()) {
                l_and.addConditionImpl(constructCondition((ProcessCondition) l_it.next(), p_rootProcess));
            }

            return l_and;
        }

        // Same construction as the conjunction branch, but it yields an OrImpl.
        if (p_processCondition instanceof ProcessConditionDisjunction) {
            OrImpl l_or = new OrImpl(l_isNegated);

            Iterator l_it = ((ProcessConditionDisjunction) p_processCondition).getConditions().iterator();
            while (l_it.hasNext()) {
                l_or.addConditionImpl(constructCondition((ProcessCondition) l_it.next(), p_rootProcess));
            }

            return l_or;

        }

        if (p_processCondition instanceof ProcessHasStatusCondition) {
            ProcessHasStatusCondition l_hasStatus = (ProcessHasStatusCondition) p_processCondition;
            // The leaf resolves both ids against the root process in its constructor and may
            // throw.
            return new HasCurrentStatusImpl(l_isNegated, l_hasStatus.getProcessId(), l_hasStatus.getStatusId(), p_rootProcess);
        }

        if (p_processCondition instanceof ProcessStateEqualsCondition) {
            ProcessStateEqualsCondition l_hasState = (ProcessStateEqualsCondition) p_processCondition;
            return new StateEqualsImpl(l_isNegated, l_hasState.getProcessId(), l_hasState.getState(), p_rootProcess);
        }

        // Also reached when a null condition is passed in, or when unwrapping an inversion returns
        // null, because every instanceof test is then false.
        throw new WorkflowException("Invalid ProcessCondition");
    }

    /**
     * Whether or not this instance is negated
     */
    private boolean m_isNegated = false;
}
