/*
 * Represents an actor update as a policy event that carries only the security context. It names no
 * activity or status, and its string form is the fixed event name.
 */
package com.bridelin.workflow.event;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.events.ActorUpdated;

public class ActorUpdatedImpl
  extends PolicyEventImpl
  implements ActorUpdated
{

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/event/ActorUpdatedImpl.java#14 $");
  }

  public String toString()
  {
    return "ActorUpdated";
  }
    
  protected ActorUpdatedImpl(Context p_context)
  {
    super(p_context);
  }

}
