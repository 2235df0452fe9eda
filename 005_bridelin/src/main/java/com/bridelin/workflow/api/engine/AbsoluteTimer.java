package com.bridelin.workflow.api.engine;

import java.util.Calendar;

/**
 * A timer that expires once at a given point in time.
 */
public interface AbsoluteTimer extends Timer
{
    /** Returns the time at which the timer expires */
    public Calendar getCalendar();
}
