package com.bridelin.workflow.api.engine;

/**
 * A timer that expires every year on a given month and day.
 */
public interface RepeatingTimer extends Timer
{
    /**
     * Returns the month on which the timer expires each year.
     */
    public int getMonthTrigger();

    /**
     * Returns the day of that month on which it expires.
     */
    public int getDayTrigger();
}
