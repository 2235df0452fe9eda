/*
 * Wraps a reactor process-finished notification as a policy event. PolicyEventImpl.getEvent
 * supplies the process ID and context; the ID becomes an ActivityImpl only when getActivity is
 * first called, through the inherited resolveActivity.
 */
package com.bridelin.workflow.event;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.events.ActivityFinished;
import com.bridelin.workflow.engine.ActivityImpl;

public class ActivityFinishedImpl
  extends PolicyEventImpl
  implements ActivityFinished
{

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/event/ActivityFinishedImpl.java#16 $");
  }
  
  public Activity getActivity()
    throws WorkflowException
  {
    // The lookup runs once and is then cached. If it throws, the field stays null, so the next
    // call tries again.
    if (m_activity == null)
    {
      m_activity = resolveActivity(m_processID, getContext());
    }
    return m_activity;
  }

  public String toString()
  {
    // Building the label resolves the activity as a side effect. A WorkflowException falls back to
    // the default Object string instead of escaping.
    try
    {
      return "ActivityFinished [" + getActivity().getLabel() + "]";
    }
    catch (WorkflowException l_we)
    {
      return super.toString();
    }
  }
  
  protected ActivityFinishedImpl(String p_processID, Context p_context)
  {
    super(p_context);
    m_processID = p_processID;
  }

  private ActivityImpl m_activity;
  private String m_processID;

}
