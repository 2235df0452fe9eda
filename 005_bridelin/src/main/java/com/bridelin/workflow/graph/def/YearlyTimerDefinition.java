package com.bridelin.workflow.graph.def;

import com.bridelin.workflow.api.graph.def.TimerDefinition;

/**
 * Timer that fires once a year on a fixed day and month.
 */
public interface YearlyTimerDefinition extends TimerDefinition
{
    /**
     * Together with getMonth() gives the yearly firing date; each has its own setter.
     */
    int getDay();

    int getMonth();

    void setDay(int p_day);

    void setMonth(int p_month);
}
