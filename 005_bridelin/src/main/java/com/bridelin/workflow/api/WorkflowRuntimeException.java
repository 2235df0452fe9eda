package com.bridelin.workflow.api;

import com.bridelin.common.api.ClassVersionCache;

/**
* Represents a runtime error moving a Workflow graph execution forward
*/

public class WorkflowRuntimeException extends RuntimeException
{
   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/api/WorkflowRuntimeException.java#1 $");
   }
   
   
   /**
   * Constructor
   * @param p_msg The error reported by the runtime
   */
   public WorkflowRuntimeException (String p_msg)
   {
      super(p_msg);
   }

   /**
   * Constructor
   * @param p_exception The exception that caused runtime failure
   */
   public WorkflowRuntimeException (Throwable p_exception)
   {
      // The cause is attached with initCause rather than through a super constructor, so
      // getMessage() stays null and does not repeat the cause's text.
      initCause(p_exception);
   }
}
