package com.bridelin.workflow.api.graph.def;

import com.bridelin.workflow.api.WorkflowException;

import java.util.Date;

/**
 * A node that runs a task action for an actor, and can hold timers.
 */
public interface TaskNode extends Node
{
    /**
     * Adds a timer expiring the given number of seconds after the task starts.
     */
    public RelativeTimerDefinition addRelativeTimer(String p_timerName, long p_seconds) throws WorkflowException;

    /**
     * Adds a timer expiring at the given date.
     */
    public AbsoluteTimerDefinition addAbsoluteTimer(String p_timerName, Date p_dueDate) throws WorkflowException;

    /**
     * Returns the timer with the given name.
     */
    public TimerDefinition getTimer(String p_name);

    public TimerDefinition[] getTimers();

    public void removeTimer(TimerDefinition p_timer);

    /** Returns the name of the variable holding the actor of the task */
    public String getActorVariable();

    /**
     * Sets the name of the variable holding the actor.
     */
    public void setActorVariable(String p_variableName) throws WorkflowException;

    /** Sets the class name of the task action and its argument */
    public void setTaskAction(String p_className, String p_argument) throws WorkflowException;

    /** Returns the class name of the task action */
    public String getTaskAction();

    /**
     * Returns the argument of the task action.
     */
    public String getTaskActionArgument();

    public void setTaskActionArgument(String p_argument) throws WorkflowException;
}
