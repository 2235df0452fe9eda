/*
 * Gives a read-only view of a Reactor policy bound to a client context. Each getter casts the
 * wrapped process mediation object to the Reactor Policy type and reads one of its fields.
 */
package com.bridelin.workflow.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.engine.Policy;

/**
* Wraps a Reactor policy
*/
public class PolicyImpl extends ProcessObjectImpl implements Policy
{
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/PolicyImpl.java#13 $");}
    
    /**
    * @see Policy#getEventName
    */
    public String getEventName()
    {
        return ((com.oakgrovesystems.reactor.processMediation.Policy)m_pmo).getEventName();
    }
    
    /**
    * @see Policy#getClassName
    */
    public String getClassName()
    {
        // The class name comes from the policy's source code field. Policy runners treat this
        // value as a class name and strip the default package prefix from it for logging.
        return ((com.oakgrovesystems.reactor.processMediation.Policy)m_pmo).getSourceCode();
    }
    
    /**
    * Constructs a policy implementation
    */
    protected PolicyImpl(com.oakgrovesystems.reactor.processMediation.Policy p_policy,
                         Context p_context)
    {
        // The context is stored by the base wrapper and returned by getContext.
        super(p_policy, p_context);
    }
}
