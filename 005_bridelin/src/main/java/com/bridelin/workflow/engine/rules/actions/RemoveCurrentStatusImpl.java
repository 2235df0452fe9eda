/*
 * Action that holds the status named by a Reactor status removal. The constructor resolves that
 * status on the root process from the string form of the id. A failed lookup throws, so getStatus
 * on a constructed instance never returns null.
 */
package com.bridelin.workflow.engine.rules.actions;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Status;
import com.bridelin.workflow.api.engine.rules.actions.RemoveCurrentStatus;
import com.bridelin.workflow.engine.ProcessImpl;
import com.bridelin.workflow.engine.StatusImpl;

/**
 * Remove current status action implementation
 */
public class RemoveCurrentStatusImpl extends ActionImpl implements RemoveCurrentStatus {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/rules/actions/RemoveCurrentStatusImpl.java#13 $");
    }

    ///////////////////////////////////////
    // START OF RemoveCurrentStatus IMPLEMENTATION
    ///////////////////////////////////////


    public Status getStatus() {
        return m_status;
    }

    ////////////////////////////////
    // END OF RemoveCurrentStatus IMPLEMENTATION
    ////////////////////////////////


    protected RemoveCurrentStatusImpl(ReactorObjectId p_statusReactorId, ProcessImpl p_rootProcess) throws WorkflowException {
        m_statusReactorId = p_statusReactorId;
        // The key is the id's toString value; a null id throws NullPointerException here instead
        // of the WorkflowException below.
        m_status = p_rootProcess.findStatusImpl(m_statusReactorId.toString());
        // Rejects ids that the root process cannot map to a status.
        if (m_status == null) {
            throw new WorkflowException("Error resolving status");
        }
    }

    ////////////////
    // Member data
    ////////////////
    private StatusImpl m_status;
    /**
     * The raw Reactor id, kept beside the resolved StatusImpl.
     */
    private ReactorObjectId m_statusReactorId;
}
