package blackboard.platform.authentication;

import blackboard.persist.Id;
import blackboard.platform.session.BbSession;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Something that happened during authentication (login, logout, expiry, failure), with the
 * request details it happened in.
 */
public class AuthenticationEvent
{
  private final EventType _eventType;
  private final Date _timestamp;
  private final String _username;
  private final String _message;
  private final Id _authenticationProviderId;
  private final BbSession _session;
  private final String _originIp;
  private final String _destServer;
  private final String _userAgent;

  public AuthenticationEvent(EventType eventType, Date timestamp, String username, String message, Id apId,
                             BbSession session)
  {
    // Without a request, origin IP, server name and user agent are all null.
    this(eventType, timestamp, username, message, apId, session, null);
  }

  public AuthenticationEvent(EventType eventType, Date timestamp, String username, String message, Id apId,
                             BbSession session, HttpServletRequest request)
  {
    _eventType = eventType;
    _timestamp = timestamp;
    _username = username;
    _message = message;
    _authenticationProviderId = apId;
    _session = session;
    // Request details are copied out here, so the event holds no request and still has them after
    // the request ends.
    _originIp = (request == null) ? null : request.getRemoteAddr();
    _destServer = (request == null) ? null : request.getServerName();
    // Null when the request carries no User-Agent header.
    _userAgent = (request == null) ? null : request.getHeader("User-Agent");
  }

  public EventType getEventType()
  {
    return _eventType;
  }

  public Date getTimestamp()
  {
    return _timestamp;
  }

  public String getUsername()
  {
    return _username;
  }

  public String getMessage()
  {
    return _message;
  }

  public Id getAuthenticationProviderId()
  {
    return _authenticationProviderId;
  }

  public BbSession getSession()
  {
    return _session;
  }

  public String getOriginIp()
  {
    return _originIp;
  }

  public String getDestServer()
  {
    return _destServer;
  }

  public String getUserAgent()
  {
    return _userAgent;
  }
}
