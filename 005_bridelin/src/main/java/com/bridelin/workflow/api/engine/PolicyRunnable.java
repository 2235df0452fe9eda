/*
 * Exposes the event, policy and activity of a runnable to workflow policy code, and leaves
 * performAction for subclasses to implement. The event and policy getters return inherited fields
 * as they are. getActivity builds an activity from the reactor process ID and caches it. It
 * rebuilds the activity whenever it is called with a different context object.
 */
package com.bridelin.workflow.api.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.Reactor;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.events.PolicyEvent;
import com.bridelin.workflow.engine.ActivityImpl;
import com.bridelin.workflow.engine.PolicyRunnableImpl;

abstract public class PolicyRunnable extends PolicyRunnableImpl
{

    static {
        ClassVersionCache.addClass(
                "$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/api/engine/PolicyRunnable.java#1 $");
    }

    public PolicyEvent getEvent() throws WorkflowException {
        return m_event;
    }

    public Activity getActivity(Context p_context) throws WorkflowException {
        // Identity comparison: a cached activity is reused only for the exact same context object.
        // An equal but distinct context causes a new lookup that overwrites the cache.
        if (m_activity == null || m_activity.getContext() != p_context) {
            try {
                m_activity = ActivityImpl.constructActivityImpl(
                        (com.oakgrovesystems.reactor.processMediation.Process) Reactor.dereference(m_reactorProcessID,
                                com.oakgrovesystems.reactor.processMediation.Process.class, p_context),
                        p_context);
            } catch (WorkflowException p_wfe) {
                // The failure is logged and rethrown unchanged, and m_activity keeps its previous
                // value, so the next call tries again.
                XSSLog.logException(53,
                        "PolicyRunnable:65",
                        p_wfe);
                throw p_wfe;
            }
        }

        return m_activity;
    }

    public Policy getPolicy() throws WorkflowException {
        return m_policy;
    }

    @Override
    abstract public void performAction(Context p_context);
}
