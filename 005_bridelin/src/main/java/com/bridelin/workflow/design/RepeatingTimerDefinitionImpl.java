package com.bridelin.workflow.design;

import com.oakgrovesystems.reactor.processMediation.TimerSpec;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.RepeatingTimerDefinition;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * RepeatingTimerDefinitionImpl provides an implementation of the
 * RepeatingTimerDefinition API.
 */
public class RepeatingTimerDefinitionImpl extends TimerDefinitionImpl implements RepeatingTimerDefinition {
    /**
     * Month of the year, 1 to 12, as written into the cron month field.
     */
    private int m_month;
    /**
     * Day of the month, or -1 for the last day of the month, which is written as "L" in the cron
     * expression.
     */
    private int m_day;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/RepeatingTimerDefinitionImpl.java#11 $");
    }

    /**
     * Public constructor for a timer described by cron.
     *
     * @param p_timerspec The timerspec containing the cron expression we are
     *   mimicking. The cron expression SHOULD be in the form:
     *   <tt>0 0 0 d m ? time-zone</tt>.
     */
    public RepeatingTimerDefinitionImpl(TimerSpec p_timerspec) throws WorkflowException {
        // set the label from the description
        setLabel(p_timerspec.getDescription());

        // parse the schedule expression to get the month and day
        // scheduleExpression is of format 0 0 0 %d %m %s [%d]
        StringTokenizer l_tokenizer = new StringTokenizer(p_timerspec.getScheduleExpression().toUpperCase());

        // seconds
        if (l_tokenizer.hasMoreTokens()) {
            l_tokenizer.nextToken();
        } else {
            // The tokens are read in a fixed order, so a short expression fails at the first field
            // it lacks instead of reading a later field into the wrong slot.
            throw new IllegalStateException("Missing seconds token");
        }

        // minutes
        if (l_tokenizer.hasMoreTokens()) {
            l_tokenizer.nextToken();
        } else {
            throw new IllegalStateException("Missing minutes token");
        }

        // hours
        if (l_tokenizer.hasMoreTokens()) {
            l_tokenizer.nextToken();
        } else {
            throw new IllegalStateException("Missing hours token");
        }

        // day of month
        if (l_tokenizer.hasMoreTokens()) {
            String l_dayOfMonthStr = l_tokenizer.nextToken();
            // The expression was upper-cased above, so a lower-case "l" is also taken as the last
            // day of the month.
            if (l_dayOfMonthStr.equals("L")) {
                m_day = -1;
            } else {
                // A day token such as "15W" or "?" throws NumberFormatException here; only a plain
                // number or "L" is accepted.
                m_day = Integer.parseInt(l_dayOfMonthStr);
            }
        } else {
            throw new IllegalStateException("Missing day-of-month token");
        }
       
        // month
        if (l_tokenizer.hasMoreTokens()) {
            // The month must be numeric; a name such as "JAN" throws NumberFormatException. Tokens
            // after the month are not read.
            m_month = Integer.parseInt(l_tokenizer.nextToken());
        } else {
            throw new IllegalStateException("Missing month token");
        }
       
        // keep the given timerspec instead of building a new one
        m_timerspec = p_timerspec;
    }

    /**
     * Constructs a timer that is triggered on the given month and day. To
     * specify the last day of the month, pass in -1 for the day.
     *
     * @param p_label A user-friendly label for the timer.
     * @param p_month The month in which the timer is to be triggered. Must
     *    be an integer between 1 and 12 (inclusive).
     * @param p_day The day of the month on which the timer is to be
     *    triggered. For the last day of the month, pass in -1. Otherwise, it
     *    must be between 1 and the maximum number of days in the given month.
     * @exception IllegalArgumentException if the month or day are out of
     *    range.
     */
    public RepeatingTimerDefinitionImpl(
        String p_label, int p_month, int p_day)
    {
        // If the month or day are out of range, throw an exception
        if (p_month < 1 || p_month > 12) {
            throw new IllegalArgumentException("Month out of range: " + p_month);
        } else if (p_day != -1) {
            // The year 2000 is a leap year, so February 29 passes this check. A lenient
            // GregorianCalendar rolls an invalid day over, e.g. April 31 becomes May 1, and the
            // changed day of month shows it was out of range.
            Calendar l_cal = new GregorianCalendar(2000, p_month - 1, p_day);
            if (l_cal.get(Calendar.DAY_OF_MONTH) != p_day)
                throw new IllegalArgumentException("Day out of range: " + p_day);
        }

        m_month = p_month;
        m_day = p_day;

        // setLabel clears m_timerspec, so the timer spec is rebuilt from the month and day on the
        // next getTimerSpec call.
        setLabel(p_label);
    }

    /**
     * Returns the month in which the timer is triggered.
     */
    public int getMonthTrigger() { return m_month; }

    /**
     * Sets the month in which the timer is triggered.
     *
     * @param p_month The month in which the timer is to be triggered. Must
     *    be an integer between 1 and 12 (inclusive).
     * @exception IllegalArgumentException if the month is out of range.
     */
    public void setMonthTrigger(int p_month) {
        // Changing the month clears a cached m_timerspec but does not recheck the current
        // day against the new month.
        if (p_month < 1 || p_month > 12)
            throw new IllegalArgumentException("Month out of range: " + p_month);

        m_month = p_month;
        m_timerspec = null;
    }

    /**
     * Returns the day of the month on which the timer is triggered. If the
     * timer is triggered on the last day of the month, the return value will
     * be -1.
     */
    public int getDayTrigger() { return m_day; }

    /**
     * Sets the day in which the timer is triggered. To specify the last day
     * of the month, pass in -1 for the day.
     *
     * @param p_day The day of the month on which the timer is to be
     *    triggered. For the last day of the month, pass in -1. Otherwise, it
     *    must be between 1 and the maximum number of days in the given month.
     * @exception IllegalArgumentException if the day is out of range.
     */
    public void setDayTrigger(int p_day) {
        if (p_day != -1) {
            // The day is checked against the month set at the time of the call, so set the month
            // before the day.
            Calendar l_cal = new GregorianCalendar(2000, m_month - 1, p_day);
            if (l_cal.get(Calendar.DAY_OF_MONTH) != p_day)
                throw new IllegalArgumentException("Day out of range: " + p_day);
        }

        // Changing the day clears a cached m_timerspec.
        m_day = p_day;
        m_timerspec = null;
    }

    /**
     * Returns a cron schedule expression corresponding to the monthly trigger.
     */
    public TimerSpec getTimerSpec(String p_processId) throws WorkflowException {
        // A spec given to the constructor, or one built by an earlier call, is returned as is,
        // even when p_processId differs.
        if (m_timerspec != null) {
            return m_timerspec;
        }

        TimerSpec l_spec = new TimerSpec();
        String l_dayOfMonth = m_day == -1 ? "L" : ("" + m_day);
        // The timer fires at midnight on the given day and month; "?" leaves the day-of-week field
        // unset. For example, day -1 and month 2 give "0 0 0 L 2 ?".
        l_spec.setScheduleExpression("0 0 0 " + l_dayOfMonth + " " + m_month + " ?");
        createEvent(l_spec, p_processId);
        m_timerspec = l_spec;
        return l_spec;
    }
}
