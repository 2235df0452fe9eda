/*
 * A WorkflowException with a fixed message that is never logged automatically.
 */
package com.bridelin.workflow.api;

import com.bridelin.common.api.ClassVersionCache;

public class TaskAlreadyCompletedException extends WorkflowException
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/TaskAlreadyCompletedException.java#6 $");
  }
  
  /**
   * Returning false skips the log that the parent constructor would otherwise write.
   */
  protected boolean shouldBeAutomaticallyLogged()
  {
    return false;
  }
  
  public TaskAlreadyCompletedException()
  {
    super("Task already completed");
  }
  
};
