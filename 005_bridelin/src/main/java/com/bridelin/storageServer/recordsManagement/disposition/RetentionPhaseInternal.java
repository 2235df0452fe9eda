package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionDesignBase;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhase;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ProcessDefinition;

/**
 * This object represents both a retention stage and the state transition that signifies
 * the occurrence of that retention stage.  Please read the disposition documentation
 * for a more thorough explanation of state transitions and retention stages.
 *
 */
public class RetentionPhaseInternal extends RetentionPhase {

    static {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/RetentionPhaseInternal.java#11 $");
    }

    
    /**
     * PUBLIC API.  Creates a retention phase with the given name and
     * description on the given virtual server.
     */
    public RetentionPhaseInternal(String p_name, String p_description, VirtualServer p_vServer, Context p_context)
    throws BridelinException
    {
	super(p_name, p_description, p_vServer, p_context);
    }

    /**
     * Return a new instance of this subclass.
     *
     * @param p_process The candidate ProcessDefinition
     *
     * @return A new RetentionPhase if p_process corresponds to an RetentionPhase, and 
     * null otherwise.
     */
    public static RetentionPhase attemptToCreate(ProcessDefinition p_process)
    throws InternalException
    {
	try {
	    // Any other TYPE value yields null, which getNamedObject passes through as not found.
	    if ( !p_process.getOperand("TYPE")
		 .getValue().equals("RETENTION_PHASE") ) {
		return null;
	    } else {
		String l_id = p_process.getLabel();
		// Only the label is kept as the ID; the name and description are not loaded here.
		return new RetentionPhaseInternal(l_id);
	    }
	} catch(WorkflowException l_we) {
	    throw new InternalException("RetentionPhaseInternal:57", l_we);
	}
    }

    @Override
    public String getID() {
	return super.getID();
    }

    /**
     * Construct an instance of this class using important
     * instance variables as parameters.
     *
     * @param p_id The ID corresponding to this object.
     */
    protected RetentionPhaseInternal(String p_id)
    {
	super(p_id);
    }

    @Override
    protected DispositionDesignBase getNamedObject(String     p_newName,
						   VirtualServer p_vServer,
						   Context          p_context)
    throws BridelinException
    {
	// A missing process yields null rather than an exception.
	ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByNameAndType(p_newName, "RETENTION_PHASE", p_vServer, "FIND_PROCESS",  p_context);
	if(l_process == null) {
	    return null;
	}
	return attemptToCreate(l_process);
    }
}
