package com.bridelin.workflow.api.design;

/**
 * A timer that expires every year on a given month and day.
 */
public interface RepeatingTimerDefinition extends TimerDefinition
{
    /** Returns the month on which the timer fires */
    public int getMonthTrigger();

    /** Returns the day of the month on which the timer fires */
    public int getDayTrigger();
}
