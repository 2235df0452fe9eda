package com.bridelin.workflow.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.engine.Status;

/**
* Wraps a Reactor status.
*/
public class StatusImpl extends ProcessObjectImpl implements Status
{
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/StatusImpl.java#14 $");}
    
    /**
    * Constructs a status implementation
    * @param p_status the Reactor status that this implementation gives a view of 
    * @param p_context the client context.
    */
    public StatusImpl(com.oakgrovesystems.reactor.processMediation.Status p_status,
                      Context p_context)
    {
        // The status keeps the client context it was created under.
        super(p_status, p_context);
    }
                                   
    /**
    * @return the reactor status implementation backing the client object
    */
    protected com.oakgrovesystems.reactor.processMediation.Status getStatus()
    {
        // The cast assumes this wrapper was built around a Reactor status, which the constructor
        // enforces.
        return (com.oakgrovesystems.reactor.processMediation.Status)m_pmo;
    }
}
