/*
 * Turns a Reactor ProcessChange into one of three action subclasses by testing its runtime type. A
 * status addition or removal becomes an action whose status is resolved against the root process.
 * A state change becomes an action that keeps only the new state int. Any other change raises
 * WorkflowException.
 */
package com.bridelin.workflow.engine.rules.actions;

import com.oakgrovesystems.reactor.processMediation.ProcessChange;
import com.oakgrovesystems.reactor.processMediation.ProcessStateChange;
import com.oakgrovesystems.reactor.processMediation.ProcessStatusAddition;
import com.oakgrovesystems.reactor.processMediation.ProcessStatusRemoval;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.rules.actions.Action;
import com.bridelin.workflow.engine.ProcessImpl;

/**
 * Abstract parent class of all action implementations
 */
public abstract class ActionImpl implements Action {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/rules/actions/ActionImpl.java#13 $");
    }

    public static ActionImpl constructAction(ProcessChange p_change, ProcessImpl p_rootProcess) throws WorkflowException {
        if (p_change instanceof ProcessStatusAddition) {
            // The status id is handed on unresolved; the subclass constructor does the lookup and
            // may throw.
            return new AddCurrentStatusImpl(((ProcessStatusAddition) p_change).getNewStatusId(), p_rootProcess);
        }

        if (p_change instanceof ProcessStatusRemoval) {
            return new RemoveCurrentStatusImpl(((ProcessStatusRemoval) p_change).getOldStatusId(), p_rootProcess);
        }

        if (p_change instanceof ProcessStateChange) {
            return new ChangeStateImpl(((ProcessStateChange) p_change).getNewState());
        }

        // A null change also ends here, because instanceof is false for null, so it raises this
        // exception rather than a NullPointerException.
        throw new WorkflowException("Invalid action");
    }

}
