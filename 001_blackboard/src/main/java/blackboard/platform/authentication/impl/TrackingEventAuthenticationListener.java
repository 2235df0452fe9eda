/*
 * Turns authentication events into tracking events and posts them to the tracking event manager.
 * onAuthenticationEvent sends each event type to a matching private method, and each one builds a
 * TrackingEvent from the event's session. A successful login also writes the user's last login
 * date, so an error there reaches whoever fired the event.
 */
package blackboard.platform.authentication.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersisterEx;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.session.BbSession;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * Sends login/logout events to the TrackingEventManager.
 */
public class TrackingEventAuthenticationListener implements AuthenticationListener
{
  /**
   * {@value}
   */
  public static final String EXTENSION_ID = "blackboard.platform.trackingEventAuthListener";

  /**
   * {@inheritDoc}
   */
  public void onAuthenticationEvent(AuthenticationEvent event)
  {
    // Event types with no case here are ignored; there is no default branch.
    switch (event.getEventType())
    {
      case Login:
        trackLogin(event.getSession());
        break;

      case FailedLogin_Password:
      case FailedLogin_Username:
        trackFailedLogin(event);
        break;

      case Logout:
        trackLogout(event.getSession());
        break;

      case SessionExpire:
        trackSessionExpired(event.getSession());
        break;

    }
  }

  private void trackLogin(BbSession session)
  {
    TrackingEvent event = new TrackingEvent();
    event.setType(TrackingEvent.Type.LOGIN_ATTEMPT);
    event.setStatus(TrackingEvent.Status.SUCCESS);
    event.setData("Login succeeded.");
    event.setSessionId(session.getBbSessionKey());
    event.setUserId(session.getUserId());

    // The tracking event is posted before the user update, so it stays posted even if the update
    // below fails.
    TrackingEventManagerFactory.getInstance().postTrackingEvent(event);

    //updating user's last login date
    try
    {
      // Reloads the user by the session's user id and stamps the current time as the last login
      // date.
      User user = UserDbLoader.Default.getInstance().loadById(session.getUserId());
      user.setLastLoginDate(Calendar.getInstance());
      UserDbPersisterEx.Default_2.getInstance().persist(user, true);
    }
    catch (Exception e)
    {
      String msg = String.format("Error updating user last login date. [%s]", e.getMessage());
      // Wraps any failure with its message, so an error while loading or saving the user stops the
      // login event from completing.
      throw new PersistenceRuntimeException(msg, e);
    }
  }

  private void trackFailedLogin(AuthenticationEvent authEvent)
  {
    BbSession session = authEvent.getSession();
    String eventData = "Login failed";
    String username = session.getUserName();
    if (StringUtil.notEmpty(username))
    {
      // Parts are added only when present, for example "Login failed for userid jdoe : bad
      // password", or just "Login failed" with neither.
      eventData += " for userid " + username;
    }
    if (StringUtil.notEmpty(authEvent.getMessage()))
    {
      eventData += " : " + authEvent.getMessage();
    }
    TrackingEvent event = new TrackingEvent();
    event.setType(TrackingEvent.Type.LOGIN_ATTEMPT);
    event.setStatus(TrackingEvent.Status.FAILURE);
    event.setData(eventData);
    event.setSessionId(session.getBbSessionKey());
    event.setUserId(session.getUserId());

    TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
  }

  private void trackSessionExpired(BbSession session)
  {
    TrackingEvent event = new TrackingEvent();
    event.setType(TrackingEvent.Type.SESSION_TIMEOUT);
    event.setStatus(TrackingEvent.Status.SUCCESS);
    // The data is the session key placed between "_" and "_1".
    event.setData("_" + session.getBbSessionKey() + "_1");
    event.setSessionId(session.getBbSessionKey());
    event.setUserId(session.getUserId());

    TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
  }

  private void trackLogout(BbSession session)
  {
    TrackingEvent event = new TrackingEvent();
    event.setType(TrackingEvent.Type.LOGOUT);
    event.setStatus(TrackingEvent.Status.SUCCESS);
    event.setData("Logout succeeded.");
    Id userId = session.getUserId();
    // No session id is set for logouts, and the user id is set only when the session has one.
    if (userId != null)
    {
      event.setUserId(userId);
    }

    TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
  }
}
