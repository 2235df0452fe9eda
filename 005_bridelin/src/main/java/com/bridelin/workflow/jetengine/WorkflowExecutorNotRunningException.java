package com.bridelin.workflow.jetengine;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Exception to thrown when the workflow instance cannot be used because the executor has been stopped.
 */
public class WorkflowExecutorNotRunningException extends JetEngineException
{

  /**
   * Takes no cause; the message points the user to the system log for the reason the executor
   * stopped.
   */
  public WorkflowExecutorNotRunningException()
  {
    //constructor to throw when the workflow cannot be created because the executor is not currently running.
    super("Cannot start workflows because the workflow executor is not running. " +
        "Consult the system log to find out the cause.");
  }

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/WorkflowExecutorNotRunningException.java#2 $");
  }
}
