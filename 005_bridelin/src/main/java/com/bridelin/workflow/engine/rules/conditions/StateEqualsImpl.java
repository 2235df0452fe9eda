package com.bridelin.workflow.engine.rules.conditions;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.rules.conditions.StateEquals;
import com.bridelin.workflow.engine.ActivityImpl;
import com.bridelin.workflow.engine.ProcessImpl;

/**
 * StateEquals implementation
 *
 */
public class StateEqualsImpl extends ConditionImpl implements StateEquals {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/rules/conditions/StateEqualsImpl.java#13 $");
    }

    ///////////////////////////////////////
    // START OF StateEquals IMPLEMENTATION
    ///////////////////////////////////////

    public Activity getActivity() throws WorkflowException {
        return m_activity;
    }

    public int getState() {
        return m_state;
    }

    ///////////////////////////////////////
    // END OF StateEquals IMPLEMENTATION
    ///////////////////////////////////////


    /**
     * Protected constructor. Instances are created only by ConditionImpl.constructCondition
     *
     * @param p_isNegated is this statement negated?
     * @param p_activityReactorId Reactor-ID of the activity
     * @param p_state the state
     * @param p_rootActivity root activity
     * @throws WorkflowException if any errors were encountered during construction
     */
    protected StateEqualsImpl(boolean p_isNegated, ReactorObjectId p_activityReactorId, int p_state, ProcessImpl p_rootActivity) throws WorkflowException {
        super(p_isNegated);
        m_activityReactorId = p_activityReactorId;
        m_state = p_state;

        // The activity comes from the condition's process ID; the parameter is the root process
        // despite its name.
        m_activity = p_rootActivity.findActivityImpl(m_activityReactorId.toString());
        // A missing activity fails construction, so getActivity never returns null; the state
        // itself is not validated.
        if (m_activity == null) {
            throw new WorkflowException("Error resolving activity");
        }
    }

    /**
     * Kept only as the lookup key; it is not read after construction.
     */
    private ReactorObjectId m_activityReactorId;
    private ActivityImpl m_activity;
    private int m_state;
}
