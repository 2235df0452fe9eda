package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionDesignBase;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRule;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhase;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ProcessDefinition;

/**
* The implementation of the <code>DispositionRule</code> interface.
* @see DispositionRule
* @see DispositionRuleUtil
*/
public class DispositionRuleInternal extends DispositionRule {

	public DispositionRuleInternal(String p_name, String p_description, VirtualServer p_vServer, Context p_context) throws BridelinException {
		super( p_name, p_description, p_vServer, p_context );
	}

	/** 
	* Create an internal BridelinDR Object from the given process
	* definition.
	* @param p_process The workflow process definition to 
	* convert
	* @return An BridelinDR object resulting from the
	* passed in process definition or null if the process 
	* definition is not a valid BridelinDR
	* @exception InternalException Thrown if things break down
	* in an unexpected manner
	*/		
	public static DispositionRule attemptToCreate(ProcessDefinition p_process) throws InternalException
	{
		try {
		
			// Throws NullPointerException if the process has no TYPE operand or its value is null;
			// only a WorkflowException is wrapped below.
			String l_ruleType = DispositionRuleUtil.getOperandByName( p_process, "TYPE" ).getValue();
			// Any process whose TYPE is not exactly "DISPOSITION_RULE" is not a rule, and null is
			// returned instead of an error.
			if ( !l_ruleType.equals ( "DISPOSITION_RULE" ) ) return( null );
			
			// The process label becomes the rule ID, so the label and the ID must stay in step.
			return( new DispositionRuleInternal(p_process.getLabel()) );
		}catch( WorkflowException l_we ){
			// The workflow failure is kept as the cause of the InternalException.
			throw( new InternalException( "DispositionRuleInternal:65", l_we ) );
		}
	}
	
	/**
	* Returns the ID of this BridelinDR object.
	* @return The ID of this BridelinDR object
	*/
	public String getID()
	{
		return super.getID();
	}
	
	protected DispositionRuleInternal(String p_id) {
		super(p_id);
	}

	/**
	* Returns an instance of <code>DispositionDesignBase</code> using 
	* the given disposition rule/schedule name and the virtual server.
	* @param p_newName  The new name of the requested disposition rule.
	* @param p_vServer  The virtual server in which the requested disposition rule resides.
	* @param p_context  The Bridelin Context object.	
	* @return DispositionDesignBase  An instance of a <code>DispositionDesignBase</code> object. 
	* @exception BridelinException
	* @see DispositionDesignBase
	*/
	protected DispositionDesignBase getNamedObject(String p_newName, VirtualServer p_vServer, Context p_context) throws BridelinException {

		ProcessDefinition l_process = 
			DispositionRuleUtil.findProcessDefinitionByNameAndType(p_newName, "DISPOSITION_RULE", p_vServer, "FIND_PROCESS", p_context);
		
		// A missing process gives null; attemptToCreate can still return null if the type does not
		// match.
		if ( l_process == null ) return( null );

		return( attemptToCreate( l_process ) );
		
	}
	
	protected void internalAddRetentionPhase(RetentionPhase p_phase, ProcessDefinition p_ruleProcess, Context p_context) throws BridelinException {
		super.internalAddRetentionPhase( p_phase, p_ruleProcess, p_context );
	}
	
	  static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/DispositionRuleInternal.java#13 $");
	  }

}
