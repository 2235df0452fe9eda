/*
 * Action that holds the status named by a Reactor status addition. The constructor looks the
 * status up on the root process by the string form of its id. It throws rather than keep a null,
 * so a constructed instance always returns a non-null status.
 */
package com.bridelin.workflow.engine.rules.actions;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Status;
import com.bridelin.workflow.api.engine.rules.actions.AddCurrentStatus;
import com.bridelin.workflow.engine.ProcessImpl;
import com.bridelin.workflow.engine.StatusImpl;

/**
 * Add current status action implementation
 */
public class AddCurrentStatusImpl extends ActionImpl implements AddCurrentStatus {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/rules/actions/AddCurrentStatusImpl.java#13 $");
    }

    ///////////////////////////////////////
    // START OF AddCurrentStatus IMPLEMENTATION
    ///////////////////////////////////////


    public Status getStatus() {
        return m_status;
    }

    ////////////////////////////////
    // END OF AddCurrentStatus IMPLEMENTATION
    ////////////////////////////////

    protected AddCurrentStatusImpl(ReactorObjectId p_statusReactorId, ProcessImpl p_rootProcess) throws WorkflowException {
        m_statusReactorId = p_statusReactorId;
        // The lookup key is the id's toString value, so a null id fails here with a
        // NullPointerException before any check.
        m_status = p_rootProcess.findStatusImpl(m_statusReactorId.toString());
        // Stops construction when the id names no status in the root process.
        if (m_status == null) {
            throw new WorkflowException("Error resolving status");
        }
    }

    ////////////////
    // Member data
    ////////////////
    private StatusImpl m_status;
    /**
     * The id as received from Reactor, kept beside the resolved status.
     */
    private ReactorObjectId m_statusReactorId;
}
