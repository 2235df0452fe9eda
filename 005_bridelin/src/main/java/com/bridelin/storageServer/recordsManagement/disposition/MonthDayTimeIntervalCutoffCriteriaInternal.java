package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.disposition.CutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.MonthDayTimeIntervalCutoffCriteria;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

/**
 * This is an implementation of a cutoff that happens on a given month
 * and day.
 *
 */
public class MonthDayTimeIntervalCutoffCriteriaInternal extends MonthDayTimeIntervalCutoffCriteria {

    static {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/MonthDayTimeIntervalCutoffCriteriaInternal.java#11 $");
    }


    /**
     * PUBLIC API.  Creates a month/day cutoff criteria for the given process.
     */
    public MonthDayTimeIntervalCutoffCriteriaInternal(ProcessDefinition p_process, int p_intervalType, int p_month, int p_day, Context p_context)
    throws BridelinException
    {
	super(p_process, p_intervalType, p_month, p_day, p_context);
    }

    /**
     * Return a new instance of this subclass.
     * 
     * @param p_activity The candidate ActivityDefinition
     * @param p_context The caller's context
     * 
     * @return A new CutoffCriteria if p_activity corresponds to an MonthDayTimeIntervalCutoffCriteria, and 
     * null otherwise.
     */
    public static CutoffCriteria attemptToCreate(ActivityDefinition p_activity,
						 Context           p_context)
    throws StorageServerException
    {
	try {
	    // Any other TYPE value yields null, so a caller can go on to try the next cutoff criteria
	    // subclass.
	    if ( !p_activity.getOperand("TYPE").getValue()
		 .equals("MONTH_DAY_TIME_INTERVAL_CUTOFF_CRITERIA") ) {
		return null;
	    } else {
		String id               = p_activity.getLabel();
		int l_intervalType      = Integer.parseInt( p_activity.getOperand("TIME_INTERVAL").getValue() );
		// MONTH and DAY are parsed as given, with no range check in this method; a non-numeric
		// value throws NumberFormatException, which is not caught here.
		int l_month             = Integer.parseInt( p_activity.getOperand("MONTH").getValue() );
		int l_day               = Integer.parseInt( p_activity.getOperand("DAY").getValue() );
		// The protected constructor used here takes neither context nor virtual server, and the
		// month and day come before the ID.
		return new MonthDayTimeIntervalCutoffCriteriaInternal(l_month, l_day, id, l_intervalType);
	    }
	} catch(WorkflowException l_we) {
	    // Only WorkflowException is wrapped here; number parse errors propagate unchanged.
	    throw new StorageServerException("MonthDayTimeIntervalCutoffCriteriaInternal:58", l_we, p_context);
	}
    }

    /** 
     * Construct an instance of this class using important
     * instance variables as parameters.
     *
     * @param p_month The month to trigger the cutoff.
     * @param p_day The day to trigger the cutoff.
     * @param p_id The ID corresponding to this object. 
     * @param p_timeInterval The time interval type of this cutoff.
     */
    protected MonthDayTimeIntervalCutoffCriteriaInternal(int p_month,
							 int p_day,
							 String p_id,
							 int    p_timeInterval)
    {
	super(p_month, p_day, p_id, p_timeInterval);
    }
}
