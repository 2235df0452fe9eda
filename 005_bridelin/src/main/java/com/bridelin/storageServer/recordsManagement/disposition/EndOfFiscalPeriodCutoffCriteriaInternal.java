package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.disposition.CutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.EndOfFiscalPeriodCutoffCriteria;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

/**
 * This is an implementation of a cutoff that happens at the end of a 
 * fiscal period.
 *
 */
public class EndOfFiscalPeriodCutoffCriteriaInternal extends EndOfFiscalPeriodCutoffCriteria {

    static {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/EndOfFiscalPeriodCutoffCriteriaInternal.java#12 $");
    }


    /**
     * PUBLIC API.  Creates an end-of-fiscal-period cutoff criteria for the
     * given process.
     */
    public EndOfFiscalPeriodCutoffCriteriaInternal(int p_intervalType, ProcessDefinition p_process, Context p_context)
    throws BridelinException
    {
	super(p_intervalType, p_process, p_context);
    }

    /**
     * Return a new instance of this subclass.
     * 
     * @param p_activity The candidate ActivityDefinition
     * @param p_context The caller's context
     * 
     * @return A new CutoffCriteria if p_activity corresponds to an EndOfFiscalPeriodCutoffCriteria, and 
     * null otherwise.
     */
    public static CutoffCriteria attemptToCreate(ActivityDefinition p_activity,
						 Context           p_context)
    throws StorageServerException
    {
	try {
	    // Any other TYPE value yields null, so callers can try each criteria subclass in turn
	    // until one accepts the activity.
	    if ( !p_activity.getOperand("TYPE").getValue()
		 .equals("END_OF_FISCAL_PERIOD_CUTOFF_CRITERIA") ) {
		return null;
	    } else {
		String id               = p_activity.getLabel();
		// TIME_INTERVAL must hold an integer; a non-numeric value throws NumberFormatException,
		// which is not caught here and is not wrapped.
		int l_intervalType      = Integer.parseInt( p_activity.getOperand("TIME_INTERVAL").getValue() );
		// VIRTUAL_SERVER is read through DispositionRuleUtil rather than getOperand directly, and
		// it must also parse as an integer.
		int l_vServerID         = Integer.parseInt( DispositionRuleUtil.getOperandByName(p_activity, "VIRTUAL_SERVER").getValue() );
		return new EndOfFiscalPeriodCutoffCriteriaInternal(id, l_intervalType, l_vServerID, p_context);
	    }
	} catch(InternalException l_ie) {
	    // InternalException and WorkflowException are both rethrown as StorageServerException, so
	    // callers only need to handle one checked type.
	    throw new StorageServerException("EndOFFiscalPeriodCutoffCriteriaInternal:61", l_ie, p_context);
	} catch(WorkflowException l_we) {
	    throw new StorageServerException("EndOFFiscalPeriodCutoffCriteriaInternal:63", l_we, p_context);
	}
    }

    /** 
     * Construct an instance of this class using important
     * instance variables as parameters.
     *
     * @param p_id The ID of the <code>ActivityDefinition</code> which
     * corresponds to this cutoff criteria.
     *
     * @param p_timeInterval The time interval type of this cutoff.
     *
     * @param p_vServerID The virtual server on which this definition exists
     * @param p_context The current context
     * @throws StorageServerException If an exception occurs
     */
    protected EndOfFiscalPeriodCutoffCriteriaInternal(String p_id,
						      int    p_timeInterval,
						      int    p_vServerID,
						      Context p_context)
    throws StorageServerException
    {
	// This constructor rebuilds an instance from stored operands, while the public constructor
	// creates a new definition on a process.
	super(p_id, p_timeInterval, p_vServerID, p_context);
    }
}
