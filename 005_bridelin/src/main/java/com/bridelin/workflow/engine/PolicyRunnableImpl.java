/*
 * Runs a Reactor policy action on a thread. Reactor first hands in the policy and its triggering
 * event through the setters. run() then wraps them in client objects with a security context,
 * optionally writes a trace line, and calls the subclass's performAction. When the thread has no
 * context, run() creates an admin context, commits it on success and rolls it back on failure. Any
 * throwable is logged and not rethrown.
 */
package com.bridelin.workflow.engine;

import com.oakgrovesystems.reactor.PolicyAction;
import com.oakgrovesystems.reactor.ReactorEvent;
import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.client.NavigatorProxy;
import com.oakgrovesystems.reactor.processMediation.Policy;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.ThreadContext;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.Reactor;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.events.PolicyEvent;
import com.bridelin.workflow.event.PolicyEventImpl;
import com.bridelin.workflow.graph.util.ReactorExecutionException;

/**
* Base class for policy implementations executed within a thread
*/
public abstract class PolicyRunnableImpl implements PolicyAction
{
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/PolicyRunnableImpl.java#22 $");}

    /**
     * Set by run() before performAction, so subclasses can read it there; this holds for m_policy
     * as well.
     */
    protected PolicyEvent m_event;
    protected PolicyImpl m_policy;
    /**
     * Filled by setPolicy from the policy's process.
     */
    protected ReactorObjectId m_reactorProcessID;
    /**
     * Built lazily only when workflow tracing is on, so it may still be null inside performAction.
     */
    protected Activity m_activity;
    private Policy m_reactorPolicy;
    private ReactorEvent m_reactorEvent;

    /**
     * Stripped from policy class names to shorten log labels, for example
     * "com.bridelin.webui.workflow.Foo" is logged as "Foo".
     */
    private static final String DEFAULT_PACKAGE = "com.bridelin.webui.workflow.";
    
    
    /**
     * Accepts the navigator proxy without keeping it.
     */
    public void setNavigator(NavigatorProxy p_proxy) 
    {
    }
    
    /**
     * Must be called before run(), which wraps this policy and dereferences its process.
     */
    public void setPolicy(Policy p_policy)
    {
        m_reactorPolicy = p_policy;
        m_reactorProcessID = p_policy.getProcess();
    }
    
    public void setTriggeringEvent(ReactorEvent p_event)
    {
        m_reactorEvent = p_event;
    }
    
    /**
     * Executes a policy.
     */
    public void run()
    {
        Context l_context = null;
        boolean l_localContext = false;
        
        try
        {
            try
            {
            	// The thread's existing context is reused. Only when there is none is an admin
            	// context created, attached and flagged local, so only a context created here is
            	// committed or rolled back here.
            	l_context = ThreadContext.getThreadContext();
                if( l_context == null )
                {
            	    l_context = AdminUtil.getContextForAdmin("WorkflowPolicyRunner");
            	    ThreadContext.associateThreadContext(l_context);
            	    l_localContext = true;
                }

                m_policy = new PolicyImpl(m_reactorPolicy, l_context);
                m_event = PolicyEventImpl.getEvent(m_reactorEvent, l_context);
                
                // getClassName must not return null here, or startsWith throws and the run ends in
                // the catch below.
                String l_prettyClassName = m_policy.getClassName();
                if( l_prettyClassName.startsWith(PolicyRunnableImpl.DEFAULT_PACKAGE) )
	                l_prettyClassName = l_prettyClassName.substring(PolicyRunnableImpl.DEFAULT_PACKAGE.length());
                
                if (XSSLog.m_bWorkflowTrace)
                {
                    if(m_activity == null)
                    {
                        // Resolves the owning activity by dereferencing the policy's process
                        // through Reactor, for the trace label only.
                        m_activity = ActivityImpl.constructActivityImpl((com.oakgrovesystems.reactor.processMediation.Process)Reactor.dereference(m_reactorPolicy.getProcess(), com.oakgrovesystems.reactor.processMediation.Process.class, l_context), 
                                                                        l_context);
                    }
                    
                    XSSLog.log(51, 
                               l_prettyClassName,
                               "on [" + m_activity.getLabel() + "] triggered by " + m_event + " flowID = " + m_reactorPolicy.getRootProcessId());
                }
                
                performAction(l_context);
                
                // Commits and detaches only a local context. The variable is then cleared so the
                // finally block will not roll back work that was already committed.
                if(l_localContext)
                {
                    l_context.commitContext();
                    ThreadContext.disassociateThreadContext();
                }
                l_context = null;
                
                if (XSSLog.m_bWorkflowTrace)
                    XSSLog.log(51, l_prettyClassName, "on [" + m_activity.getLabel() + "]: complete");
                
            }
            finally
            {
            	// Reached with a non-null local context only when something threw before the clear
            	// above, so that context is rolled back and detached.
            	if( null != l_context && l_localContext )
            	{
				    l_context.rollbackContext();
				    ThreadContext.disassociateThreadContext();
            	}
            }
    	}
        catch( Throwable t )
        {
        	// Every throwable ends here and is logged, so the thread returns normally whatever the
        	// policy did.
        	XSSLog.logException(53, "PolicyRunnableImpl:28", t);
        	try
        	{
        		throw new ReactorExecutionException(l_context);
        	}
        	catch( ReactorExecutionException ree ){}
        }
    }
    
    /**
     * Does the policy's work with the same context used to wrap m_policy and m_event.
     */
    public abstract void performAction(Context p_context);
}
