/*
 * A retention result that also holds an accede location. The first two constructors create a new
 * result. After the superclass sets it up, they find the activity labelled with this result's ID
 * in the phase process, which is either looked up by phase ID or passed in. They then add
 * ACCEDE_LOCATION and RETENTION_ACTION operands to that activity. The third constructor reads the
 * location back from an existing process's main activity. Equality and hashing use only the ID.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

public abstract class AccedeRetentionResult extends RetentionResult
{
	static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/AccedeRetentionResult.java#18 $");
    }

    private String m_location;


    public String getAccedeLocation()
    {
        return m_location;
    }

	public boolean equals(Object p_object)
	{
		if ( !(p_object instanceof AccedeRetentionResult) ) return false;
		AccedeRetentionResult p_step = (AccedeRetentionResult)p_object;
		// Two results with the same ID are equal whatever their locations, which keeps equals
		// consistent with hashCode. A null ID from getID() throws NullPointerException here.
		if (p_step.getID().equals( getID() )) return true;
		return false;
	}

	public int hashCode()
	{
		return getID().hashCode();
	}

	/**
	 * Constructs the result within the given phase and adds the accede
	 * location and the accede retention action to this result's activity
	 * in the phase's rule process.
	 */
    protected AccedeRetentionResult(RetentionPhase p_phase, RetentionStep p_previousStep, String p_location, Context p_context) throws BridelinException
    {
    	super(p_phase, p_previousStep, p_context);

    	ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(p_phase.getID(), "MODIFY_PROCESS" , p_context);
    	// getID() must already have been set by the superclass constructor, because it is the
    	// label used to find this result's activity.
    	ActivityDefinition l_activity = DispositionRuleUtil.getChildActivityWithLabel(l_process,getID());

    	l_activity.addOperand("ACCEDE_LOCATION", p_location);
    	m_location = p_location;
    	l_activity.addOperand("RETENTION_ACTION", "ACCEDE");
    }

	protected AccedeRetentionResult(ProcessDefinition p_phaseProcess, RetentionStep p_previousStep, String p_location, Context p_context) throws BridelinException
    {
        super(p_phaseProcess, p_previousStep, p_context);

        ActivityDefinition l_activity = DispositionRuleUtil.getChildActivityWithLabel(p_phaseProcess,getID());

        l_activity.addOperand("ACCEDE_LOCATION", p_location);
        m_location = p_location;
        l_activity.addOperand("RETENTION_ACTION", "ACCEDE");
    }


    /**
     * Loads an existing result: the ID is passed in and no operands are added. The location comes
     * from the ACCEDE_LOCATION operand already stored on the main activity.
     */
    protected AccedeRetentionResult(ProcessDefinition p_process, String p_id) throws WorkflowException, InternalException{
        super(p_id);

        ActivityDefinition l_activity = getMainActivity(p_process);
        m_location = DispositionRuleUtil.getOperandByName(l_activity, "ACCEDE_LOCATION").getValue();
    }
}
