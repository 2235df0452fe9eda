package com.bridelin.webui.workflow;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.Timezone;
import com.bridelin.webui.WebuiLog;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Due dates of workflow tasks as shown to a user.
 */
public class WorkflowCalendarUtil
{
    /**
     * @param p_base the date to count from; null counts from now
     * @param p_days the number of days to add
     * @param p_timezoneCode the user's timezone code
     * @return the date p_days days after p_base, in the user's timezone
     */
    public static Calendar offsetToCalendar(Calendar p_base, int p_days, String p_timezoneCode)
    {
        // Stays null when no code is given, the code is unknown or the lookup fails. Each of these
        // falls back to the server's default zone below.
        TimeZone l_zone = null;
        try
        {
            Timezone l_timezone = (p_timezoneCode == null) ? null : Timezone.findTimezone(p_timezoneCode);
            if (l_timezone != null)
            {
                l_zone = l_timezone.getJavaTimeZone();
            }
        }
        catch (BridelinException l_xe)
        {
            WebuiLog.logError("WorkflowCalendarUtil:34", "Cannot find timezone " + p_timezoneCode, l_xe);
        }
        // The zone only decides how days are counted. The instant still comes from p_base, or from
        // now.
        Calendar l_cal = Calendar.getInstance(l_zone != null ? l_zone : TimeZone.getDefault());
        if (p_base != null)
        {
            // Copies only the instant, so the result keeps the user's zone rather than the zone of
            // p_base.
            l_cal.setTimeInMillis(p_base.getTimeInMillis());
        }
        // Calendar days in the user's zone keep the wall-clock time across a DST change, so a day
        // can be 23 or 25 hours. Example: Mar 1 10:00 plus 3 gives Mar 4 10:00. A negative p_days
        // counts back.
        l_cal.add(Calendar.DAY_OF_MONTH, p_days);
        return l_cal;
    }
}
