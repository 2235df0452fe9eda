/*
 * Adds to a timer definition a day of the month and a month at which it is due, read and changed
 * through paired getters and setters.
 */
package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.TimerDefinition;

public interface YearlyTimerDefinition extends TimerDefinition
{
    int getDay();

    int getMonth();

    void setDay(int p_day) throws WorkflowException;
    void setMonth(int p_month) throws WorkflowException;

}
