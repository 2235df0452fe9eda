/*
 * Leaf condition that tests whether an activity has a given status. The constructor records the
 * negation flag and both Reactor ids, then resolves the status and the activity on the root
 * process by the ids' string forms. It throws if either lookup fails, so a constructed instance
 * always holds both objects, and the getters just return them.
 */
package com.bridelin.workflow.engine.rules.conditions;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.Status;
import com.bridelin.workflow.api.engine.rules.conditions.HasCurrentStatus;
import com.bridelin.workflow.engine.ActivityImpl;
import com.bridelin.workflow.engine.ProcessImpl;
import com.bridelin.workflow.engine.StatusImpl;

/**
 * HasCurrentStatus implementation
 */
public class HasCurrentStatusImpl extends ConditionImpl implements HasCurrentStatus {


    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/rules/conditions/HasCurrentStatusImpl.java#13 $");
    }


    ///////////////////////////////////////
    // START OF HasCurrentStatus IMPLEMENTATION
    ///////////////////////////////////////

    public Activity getActivity() throws WorkflowException {
        return m_activity;
    }

    public Status getStatus() throws WorkflowException {
        return m_status;
    }

    ////////////////////////////////
    // END OF HasCurrentStatus IMPLEMENTATION
    ////////////////////////////////

    protected HasCurrentStatusImpl(boolean p_isNegated, ReactorObjectId p_activityReactorId, ReactorObjectId p_statusReactorId, ProcessImpl p_rootProcess) throws WorkflowException {
        super(p_isNegated);
        m_activityReactorId = p_activityReactorId;
        m_statusReactorId = p_statusReactorId;
        // Both lookups run before either check. When both fail, the status error is the one
        // reported.
        m_status = p_rootProcess.findStatusImpl(m_statusReactorId.toString());
        // A null activity id throws NullPointerException here, as a null status id does on the
        // line above.
        m_activity = p_rootProcess.findActivityImpl(m_activityReactorId.toString());
        if (m_status == null) {
            throw new WorkflowException("Error resolving status");
        }
        // Reached only after the status has resolved.
        if (m_activity == null) {
            throw new WorkflowException("Error resolving activity");
        }
    }

    ////////////////
    // Member data
    ////////////////
    private StatusImpl m_status;
    private ReactorObjectId m_statusReactorId;
    private ActivityImpl m_activity;
    /**
     * Both raw ids are kept alongside the resolved objects.
     */
    private ReactorObjectId m_activityReactorId;
}
