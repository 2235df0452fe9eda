/*
 * Signals misuse of a ContextHolder: getContext throws it once the holder has been invalidated,
 * and ContextHolderManager.registerNewInstance throws it for a duplicate id, class and context.
 */
package com.bridelin.workflow.jetengine.instances;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.jetengine.JetEngineException;

public class InvalidContextBasedInstanceException extends JetEngineException
{
  public InvalidContextBasedInstanceException( ContextHolder p_instance )
  {
    // The message names the holder's class and its toString() text.
    super( "Attempt to use an internal context after the context has been committed or rolled back. Instance: " + p_instance.getClass().getName() + " " + p_instance.toString() );
  } // constructor

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/instances/InvalidContextBasedInstanceException.java#6 $");
  } // static
} // class InvalidContextBasedInstanceException
