package blackboard.platform.tracking;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.platform.context.Context;
import blackboard.platform.tracking.data.TrackingEvent;

import javax.servlet.jsp.PageContext;

/**
 * Records user activity. Failures are logged and never reach the caller, so tracking cannot break
 * the action being tracked.
 */
public interface TrackingEventManager
{
  /**
   * Posts an event the caller has already filled in; postWebTrackingEvent builds one from a
   * context.
   */
  public void postTrackingEvent(TrackingEvent event);

  /**
   * Records access to a page, identified by its navigation item handle, for the user, course,
   * group and content of the context.
   */
  public void postWebTrackingEvent(String navItem, NavigationItemControl nic, Context ctx,
      PageContext pageContext, TrackingEvent.Type type);
}
