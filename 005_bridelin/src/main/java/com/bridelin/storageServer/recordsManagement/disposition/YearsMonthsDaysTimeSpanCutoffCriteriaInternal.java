/*
 * Builds a years-months-days time span cutoff criteria from a workflow activity definition, and
 * otherwise passes its constructor arguments straight to the public criteria type. attemptToCreate
 * reads the activity's TYPE operand first and returns null when it names another kind of criteria,
 * so null means "not this kind" rather than an error. On a match it parses the YEARS, MONTHS and
 * DAYS operands as integers and uses the activity label as the id. Workflow errors while reading
 * operands are rethrown as StorageServerException.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.disposition.CutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.YearsMonthsDaysTimeSpanCutoffCriteria;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

public class YearsMonthsDaysTimeSpanCutoffCriteriaInternal 
	extends YearsMonthsDaysTimeSpanCutoffCriteria
{
	public YearsMonthsDaysTimeSpanCutoffCriteriaInternal (ProcessDefinition p_process, int p_years, int p_months, int p_days, Context p_context)
		throws BridelinException
	{
		super (p_process, p_years, p_months, p_days, p_context);
	}


	/**
	 * Builds the cutoff criteria from the activity's YEARS, MONTHS and DAYS operands, which are stored in separate fields.
	 * Returns null if the activity is not a years-months-days time span cutoff criteria.
 	 */
	public static CutoffCriteria attemptToCreate (ActivityDefinition p_activity, Context p_context)
		throws StorageServerException
	{
		try
		{
			// The TYPE check comes before any parsing, so the YEARS, MONTHS and DAYS operands of
			// an activity of another type are never read.
			if (!p_activity.getOperand ("TYPE").getValue().equals ("YEARS_MONTHS_DAYS_TIME_SPAN_CUTOFF_CRITERIA"))
				return null;
			String l_id = p_activity.getLabel();
			// Integer.parseInt throws the unchecked NumberFormatException on non-numeric text,
			// which the WorkflowException handler below does not catch, so it reaches the caller
			// unchanged.
			int l_years = Integer.parseInt (p_activity.getOperand ("YEARS").getValue());
			int l_months = Integer.parseInt (p_activity.getOperand ("MONTHS").getValue());
			int l_days = Integer.parseInt (p_activity.getOperand ("DAYS").getValue());
			// Uses the protected constructor, which takes the label as id instead of a process
			// definition and context.
			return new YearsMonthsDaysTimeSpanCutoffCriteriaInternal (l_years, l_months, l_days, l_id);
		}
		catch(WorkflowException l_we)
			{ throw new StorageServerException ("YearsMonthsDaysTimeSpanCutoffCriteriaInternal:61", l_we, p_context); }
	}

	protected YearsMonthsDaysTimeSpanCutoffCriteriaInternal (int p_years, int p_months, int p_days, String p_id)
	{
		super (p_years, p_months, p_days, p_id);
	}

	/**
	 * Registers this class's version string with ClassVersionCache once, when the class is loaded.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/YearsMonthsDaysTimeSpanCutoffCriteriaInternal.java#11 $");
	}
}
