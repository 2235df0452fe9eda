/*
 * Represents an operand update as a policy event holding only the security context. There is no
 * activity or status to resolve, so toString returns a fixed name.
 */
package com.bridelin.workflow.event;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.events.OperandUpdated;

public class OperandUpdatedImpl
  extends PolicyEventImpl
  implements OperandUpdated
{

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/event/OperandUpdatedImpl.java#14 $");
  }

  public String toString()
  {
    return "OperandUpdated";
  }
    
  protected OperandUpdatedImpl(Context p_context)
  {
    super(p_context);
  }

}
