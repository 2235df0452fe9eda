/*
 * Represents a status being added to a process as a policy event. It holds the process ID, status
 * ID and context. Each ID is resolved independently on first request via the inherited helpers,
 * into an ActivityImpl or a StatusImpl, and the result is cached in the matching field.
 */
package com.bridelin.workflow.event;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.Status;
import com.bridelin.workflow.api.events.StatusAdded;
import com.bridelin.workflow.engine.ActivityImpl;
import com.bridelin.workflow.engine.StatusImpl;

public class StatusAddedImpl
  extends PolicyEventImpl
  implements StatusAdded
{

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/event/StatusAddedImpl.java#16 $");
  }
  
  public Activity getActivity()
    throws WorkflowException
  {
    if (m_activity == null)
    {
      m_activity = resolveActivity(m_processID, getContext());
    }
    return m_activity;
  }

  public Status getStatus()
    throws WorkflowException
  {
    // Only a successful lookup is cached; if resolveStatus throws, the field stays null and a
    // later call retries.
    if (m_status == null)
    {
      m_status = resolveStatus(m_statusID, getContext());
    }
    return m_status;
  }

  public String toString()
  {
    try
    {
      // The status is resolved before the activity, so if it throws, the activity lookup is
      // skipped and the default Object string is returned.
      return "StatusAdded [" + getStatus().getLabel() + "] on [" +
        getActivity().getLabel() + "]";
    }
    catch (WorkflowException l_we)
    {
      return super.toString();
    }
  }
  
  protected StatusAddedImpl(String p_processID, String p_statusID, Context p_context)
  {
    super(p_context);
    m_processID = p_processID;
    m_statusID = p_statusID;
  }

  private StatusImpl m_status;
  private ActivityImpl m_activity;
  private String m_processID;
  private String m_statusID;

}
