package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.TimerDefinition;

/**
 * YearlyTimerDefinition allows a timer to check for an occurrence once a year.
 */
public interface YearlyTimerDefinition extends TimerDefinition
{
   /**
     * Get the day when timer will occur.
     *
     * @return day when timer will occur
     */
    public int getDay();
    
    /**
     * Get the month when timer will occur.
     *
     * @return month when timer will occur
     */
    public int getMonth();
   
    /**
     * Set the day when timer will occur.
    *
    * @param p_day The day when timer will occur.
    */
    public void setDay(int p_day) throws WorkflowException;
    
    /**
     * Set the month of when timer will occur.
     *
     * @param p_month The month of the timer
     */
    public void setMonth(int p_month) throws WorkflowException;
   
} //YearlyTimerDefinition
