package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.disposition.CutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.DateCutoffCriteria;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.AbsoluteTimerDefinition;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

import java.util.Calendar;

/**
 * Date cutoff criteria backed by an activity with an absolute timer and DAY, MONTH and YEAR
 * operands.
 */
public class DateCutoffCriteriaInternal extends DateCutoffCriteria
{

    static
    {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/DateCutoffCriteriaInternal.java#11 $");
    }

    public DateCutoffCriteriaInternal(
        ProcessDefinition p_process,
        int p_month,
        int p_day,
        int p_year,
        Context p_context) throws BridelinException
    {
        super(p_process, p_month, p_day, p_year, p_context);
    }

    /**
     * Attempts to return an internal DateCutoffCriteria implementation from the specified activity.  If the fields describe a different type of cutoff criteria
     * <code>null</code> is returned.
     * @param p_activity The activity that may describe a DateCutoffCriteria
     * @param p_context The security context.
     * @return <code>null</code> if the references activity does not describe a date cutoff criteria; the criteria implementation otherwise.
     */
    public static CutoffCriteria attemptToCreate( ActivityDefinition p_activity, Context p_context )
        throws StorageServerException
    {
        try
        {
            // Returns null for any TYPE other than "DATE_CUTOFF_CRITERIA", letting callers try
            // other criteria types.
            if ( !p_activity.getOperand( "TYPE" ).getValue().equals( "DATE_CUTOFF_CRITERIA" ) )
                return null;

            String l_id = p_activity.getLabel();

            // The activity must have at least one absolute timer. Only the first timer's calendar
            // is used.
            AbsoluteTimerDefinition l_timer = p_activity.getAbsoluteTimers()[0];

            // The operands must be integer strings. A NumberFormatException is not caught here and
            // escapes unwrapped.
            int l_day = Integer.parseInt(p_activity.getOperand("DAY").getValue());
            int l_month = Integer.parseInt(p_activity.getOperand("MONTH").getValue());
            int l_year = Integer.parseInt(p_activity.getOperand("YEAR").getValue());

            // The private constructor takes day before month, unlike the public one, which takes
            // month before day.
            return new DateCutoffCriteriaInternal( l_id, l_timer.getCalendar(), l_day, l_month, l_year);
        }
        catch ( WorkflowException l_we )
        {
            throw new StorageServerException( "DateCutoffCriteria:115", l_we, p_context );
        }
    }

    private DateCutoffCriteriaInternal( String p_id, Calendar p_calendar,
                                  int p_day, int p_month, int p_year) {
        super( p_id, p_calendar, p_day, p_month, p_year);
    }
}
