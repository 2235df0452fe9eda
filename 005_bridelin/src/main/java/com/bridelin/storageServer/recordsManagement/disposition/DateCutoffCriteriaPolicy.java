/*
 * Drives a date-based cutoff criteria activity from its DAY, MONTH and YEAR operands. When the
 * activity starts, it is completed at once if that date has already passed. On any other event,
 * the date is stamped as both the actual and the expected completion, and the change is cascaded
 * through the root process. Errors are logged rather than thrown.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.PolicyRunnable;
import com.bridelin.workflow.api.events.ActivityStarted;

import java.sql.Timestamp;
import java.util.Calendar;

public class DateCutoffCriteriaPolicy extends PolicyRunnable
{

    static
    {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/DateCutoffCriteriaPolicy.java#13 $");
    }

    public DateCutoffCriteriaPolicy()
    {
    }

    public void performAction( Context p_context )
    {

        //get activity
        try
        {
            Activity l_activity = getActivity( p_context );

            int l_day = Integer.parseInt(l_activity.getOperand("DAY").getValue());
            int l_month = Integer.parseInt(l_activity.getOperand("MONTH").getValue());
            int l_year = Integer.parseInt(l_activity.getOperand("YEAR").getValue());

            // Starts from the current moment, so the time of day stays current. MONTH goes
            // straight into Calendar.MONTH, which counts from 0 (0 is January, 11 is December).
            // The default lenient calendar rolls an out-of-range day forward, so day 31 in a
            // 30-day month becomes the 1st of the next month.
            Calendar l_calendar = Calendar.getInstance();
            l_calendar.set( Calendar.DATE, l_day);
            l_calendar.set(Calendar.MONTH, l_month);
            l_calendar.set(Calendar.YEAR, l_year);

            if(getEvent() instanceof ActivityStarted)
            {
                //mark the activity done if its date has already passed
                if(l_calendar.before(Calendar.getInstance()))
                    l_activity.setDone();
            }
            else
            {
                DispositionScheduleUtil.setDateCompleted(new Timestamp(l_calendar.getTimeInMillis()), l_activity);
                DispositionScheduleUtil.setExpectedDateCompleted(new Timestamp(l_calendar.getTimeInMillis()), l_activity);
                DispositionScheduleUtil.cascadeChanges(l_activity, l_activity.getRootProcess(), false, p_context);
            }
        }
        catch ( BridelinException l_xe )
        {
            XSSLog.logException( 53, "DateCutoffCriteriaPolicy:69", l_xe );
        }
        catch ( Exception l_e )
        {
            // A non-numeric DAY, MONTH or YEAR raises NumberFormatException, which lands here and
            // is only logged.
            XSSLog.logException( 53, "DateCutoffCriteriaPolicy:71", l_e );
        }
    }
}
