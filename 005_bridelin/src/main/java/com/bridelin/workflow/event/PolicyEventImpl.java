/*
 * Turns raw reactor events into typed policy events and holds what the subclasses share. getEvent
 * picks a subclass from the event name and pulls process and status IDs from the event's attribute
 * map, or the scope node for timers. It passes them with the caller's context to that subclass's
 * constructor. Subclasses keep the IDs and later call resolveActivity or resolveStatus with
 * getContext() to dereference them through Reactor under the same context.
 */
package com.bridelin.workflow.event;

import com.oakgrovesystems.reactor.ReactorEvent;
import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.processMediation.Status;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.Reactor;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.events.PolicyEvent;
import com.bridelin.workflow.engine.ActivityImpl;
import com.bridelin.workflow.engine.StatusImpl;

public class PolicyEventImpl
  implements PolicyEvent
{
  /**
   * Keys looked up in a reactor event's attribute map; the value found under each is cast to
   * String.
   */
  public final static String PROCESS_ID = "ProcessID";
  public final static String STATUS_ID = "StatusID";

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/event/PolicyEventImpl.java#18 $");
  }
    
  /**
   * Names are tested in order with case-sensitive equals, and the first match decides the
   * subclass. For example, an event named StatusAddition carrying ProcessID and StatusID
   * attributes becomes a StatusAddedImpl holding both IDs, still unresolved. Only the TimerExpired
   * branch dereferences anything at this point.
   */
  public static PolicyEvent getEvent(ReactorEvent p_event, Context p_context)
    throws WorkflowException
  {
    if (p_event.getEventName().equals("ProcessStarted"))
    {
      return new ActivityStartedImpl(getProcessIDFromEventAttributes(p_event),
                                     p_context);
    }
    if (p_event.getEventName().equals("ProcessFinished"))
    {
      return new ActivityFinishedImpl(getProcessIDFromEventAttributes(p_event),
                                      p_context);
    }
    if (p_event.getEventName().equals("StatusAddition"))
    {
      return new StatusAddedImpl(getProcessIDFromEventAttributes(p_event),
                                 getStatusIDFromEventAttributes(p_event),
                                 p_context);
    }
    if (p_event.getEventName().equals("StatusRemoval"))
    {
      return new StatusRemovedImpl(getProcessIDFromEventAttributes(p_event),
                                   getStatusIDFromEventAttributes(p_event),                                  
                                   p_context);
    }
    if (p_event.getEventName().equals("OperandUpdated"))
    {
      return new OperandUpdatedImpl(p_context);
    }
    if (p_event.getEventName().equals("ActorUpdated"))
    {
      return new ActorUpdatedImpl(p_context);
    }
    if (p_event.getEventName().equals("TimerExpired"))
    {
      return new TimerExpiredImpl(getActivityFromEventScope(p_event, p_context));
    }

    // Unrecognized names are logged and yield null, so callers must handle a null result.
    XSSLog.log(53,
               "ActivityChangedImpl:58",
               "Unknown ReactorEvent [" + p_event.getEventName() + "]");
    return null;
  }
  
  protected PolicyEventImpl(Context p_context)
  {
    // Kept for subclasses, which read it back through getContext() when resolving their IDs.
    m_context = p_context;
  }
  
  protected ActivityImpl resolveActivity(String p_processID, Context p_context)
    throws WorkflowException
  {
    // Wraps the ID in a ReactorObjectId, then has Reactor dereference it as a process-mediation
    // Process under the given context. That Process is what ActivityImpl is built from. Each call
    // does a fresh lookup, which is why subclasses cache the result.
    ReactorObjectId l_rid = new ReactorObjectId(p_processID);
    return ActivityImpl.constructActivityImpl((com.oakgrovesystems.reactor.processMediation.Process) Reactor.dereference(l_rid, com.oakgrovesystems.reactor.processMediation.Process.class, p_context),
                                              p_context);
  }
  protected StatusImpl resolveStatus(String p_statusID, Context p_context)
    throws WorkflowException
  {
    // Same pattern as resolveActivity, but dereferences a reactor Status and wraps it in a
    // StatusImpl.
    ReactorObjectId l_rid = new ReactorObjectId(p_statusID);
    return new StatusImpl((Status) Reactor.dereference(l_rid, Status.class, p_context),
                          p_context);
  }

  protected Context getContext()
  {
    return m_context;
  }

  private static String getProcessIDFromEventAttributes(ReactorEvent p_event)
    throws WorkflowException
  {
    // A missing ProcessID attribute is logged and gives null rather than an exception. getEvent
    // still builds the event, and the null ID is handed to its constructor.
    if (!(p_event.getEventAttributes().containsKey(PROCESS_ID)))
    {
      XSSLog.log(53,
                 "PolicyEventImpl:93",
                 "ReactorEvent missing ProcessID attribute");
      return null;
    }
    else
    {
      return (String) p_event.getEventAttributes().get(PROCESS_ID);
    }
  }
  private static String getStatusIDFromEventAttributes(ReactorEvent p_event)
    throws WorkflowException
  {
    // Mirrors the ProcessID check for the StatusID key, logging and returning null when it is
    // absent.
    if (!(p_event.getEventAttributes().containsKey(STATUS_ID)))
    {
      XSSLog.log(53,
                 "PolicyEventImpl:94",
                 "ReactorEvent missing StatusID attribute");
      return null;
    }
    else
    {
      return (String) p_event.getEventAttributes().get(STATUS_ID);
    }
  }

  private static ActivityImpl getActivityFromEventScope(ReactorEvent p_event, Context p_context)
    throws WorkflowException 
  {
    // Timer events identify their process through the event's scope node rather than an attribute.
    // The activity is resolved here at once rather than lazily, and a missing scope is logged and
    // yields null.
    if (p_event.getScopeNodeId() == null)
    {
      XSSLog.log(53,
                 "PolicyEventImpl:95",
                 "ReactorEvent missing scope");
      return null;
    }
    else
    {
      ReactorObjectId l_rid = p_event.getScopeNodeId();
      return ActivityImpl.constructActivityImpl((com.oakgrovesystems.reactor.processMediation.Process) Reactor.dereference(l_rid, com.oakgrovesystems.reactor.processMediation.Process.class, p_context),
                                                p_context);
    }
  }
  
  private Context m_context;
}
