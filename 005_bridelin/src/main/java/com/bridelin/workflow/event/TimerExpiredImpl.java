/*
 * Represents an expired timer as a policy event. Unlike the other events, it receives an already
 * resolved activity from PolicyEventImpl.getEvent and simply returns it.
 */
package com.bridelin.workflow.event;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.events.TimerExpired;
import com.bridelin.workflow.engine.ActivityImpl;

public class TimerExpiredImpl
  extends PolicyEventImpl
  implements TimerExpired
{

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/event/TimerExpiredImpl.java#14 $");
  }
  
  public Activity getActivity()
  {
    return m_activity;
  }


  public String toString()
  {
    return "TimerExpired";
  }
  
  protected TimerExpiredImpl(ActivityImpl p_activity)
  {
    // The context is taken from the activity itself, so the activity passed in must be non-null.
    super(p_activity.getContext());
    m_activity = p_activity;
  }

  private ActivityImpl m_activity;

}
