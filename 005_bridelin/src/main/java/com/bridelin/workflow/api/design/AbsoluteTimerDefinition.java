package com.bridelin.workflow.api.design;

import java.util.Calendar;

/**
 * A timer that expires once at a given point in time.
 */
public interface AbsoluteTimerDefinition extends TimerDefinition
{
    /** Returns the time at which the timer expires */
    public Calendar getCalendar();

    /** Sets the time at which the timer expires */
    public void setCalendar(Calendar p_calendar);
}
