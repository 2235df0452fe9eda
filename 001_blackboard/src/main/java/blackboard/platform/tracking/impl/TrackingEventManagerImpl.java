package blackboard.platform.tracking.impl;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.platform.context.Context;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.tracking.TrackingEventManager;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.tracking.persist.TrackingEventDbPersister;

import javax.servlet.jsp.PageContext;

/**
 * Stores tracking events through the TrackingEventDbPersister.
 */
public class TrackingEventManagerImpl implements TrackingEventManager
{
  public void postTrackingEvent(TrackingEvent event)
  {
    // Any exception from persisting is logged, not thrown, so a failure to record does not reach
    // the caller.
    try
    {
      TrackingEventDbPersister.Default.getInstance().persist(event);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Could not record tracking event " + event.getType(), e);
    }
  }

  public void postWebTrackingEvent(String navItem, NavigationItemControl nic, Context ctx,
      PageContext pageContext, TrackingEvent.Type type)
  {
    TrackingEvent event = new TrackingEvent();
    event.setType(type);
    event.setStatus(TrackingEvent.Status.SUCCESS);
    event.setData(navItem);
    event.setUserId(ctx.getUserId());
    event.setCourseId(ctx.getCourseId());
    event.setGroupId(ctx.getGroupId());
    event.setContentId(ctx.getContentId());
    // Without a session, the session id keeps its default of 0.
    if (ctx.getSession() != null)
    {
      event.setSessionId(ctx.getSession().getBbSessionKey());
    }
    postTrackingEvent(event);
  }
}
