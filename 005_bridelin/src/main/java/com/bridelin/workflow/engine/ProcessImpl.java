/*
 * Wraps a Reactor process as the root of a workflow. The constructors build an activity over it
 * and make it its own root process. delete() asks Reactor to remove the process by its id, using
 * this object's context.
 */
package com.bridelin.workflow.engine;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.ReactorObjects;
import com.oakgrovesystems.reactor.requests.Delete;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.Reactor;
import com.bridelin.workflow.api.WorkflowException;

public class ProcessImpl extends ActivityImpl implements com.bridelin.workflow.api.engine.Process
{
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/ProcessImpl.java#21 $");}
    
    public ProcessImpl(com.oakgrovesystems.reactor.processMediation.Process p_process,
                       Context p_context) throws WorkflowException 
    {
        // Delegates with a new, empty ReactorObjects, so callers without a cache can still build a
        // process.
        this(p_process, new ReactorObjects(), p_context);
    }
    
    public ProcessImpl(com.oakgrovesystems.reactor.processMediation.Process p_process,
                       ReactorObjects p_cachedObjects,
                       Context p_context) throws WorkflowException    
    {
        // The activity base is set up first with the context. The object then registers itself as
        // its own root process, since it has no parent.
        super(p_process, p_context);
        
        // Since we are the root process, we're our own
        // root process.
        
        setRootProcess(this);
    }
    
    /**
     * Delete this process, including any of its content from the db
     */
    public void delete() throws WorkflowException
    {
        Delete l_delete = new Delete();

        // The request targets the process id wrapped as a ReactorObjectId and is typed as the
        // Process API interface. It is sent with this wrapper's context.
        l_delete.setId(new ReactorObjectId(getProcess().getId()));
        l_delete.setType(com.bridelin.workflow.api.engine.Process.class);

        Reactor.request(l_delete, getContext());
    }
}
