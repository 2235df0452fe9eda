/*
 * Action that carries the target state from a Reactor state change as a plain int. There is no
 * lookup or validation.
 */
package com.bridelin.workflow.engine.rules.actions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.engine.rules.actions.ChangeState;

/**
 * Change state action implementation
 */
public class ChangeStateImpl extends ActionImpl implements ChangeState {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/rules/actions/ChangeStateImpl.java#13 $");
    }

    ///////////////////////////////////////
    // START OF ChangeState IMPLEMENTATION
    ///////////////////////////////////////


    public int getState() {
        return m_state;
    }

    ////////////////////////////////
    // END OF ChangeState IMPLEMENTATION
    ////////////////////////////////

    protected ChangeStateImpl(int p_state) {
        // Any int is stored exactly as ProcessStateChange.getNewState returned it, with no range
        // check.
        m_state = p_state;
    }

    ////////////////
    // Member data
    ////////////////
    private int m_state;

}
