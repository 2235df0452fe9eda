package blackboard.platform.authentication;

import blackboard.persist.Id;
import blackboard.platform.session.BbSession;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * An authentication event of the one-time login tool; carries the one-time ticket (null when the
 * one-time login could not be created).
 */
public class AuthenticationOneTimeEvent extends AuthenticationEvent
{
  private final String _oneTimeTicket;

  /**
   * All arguments but the ticket pass unchanged to AuthenticationEvent. The ticket may be null.
   */
  public AuthenticationOneTimeEvent(EventType eventType, Date timestamp, String username, String message, Id apId,
                                    BbSession session, HttpServletRequest request, String oneTimeTicket)
  {
    super(eventType, timestamp, username, message, apId, session, request);
    _oneTimeTicket = oneTimeTicket;
  }

  public String getOneTimeTicket()
  {
    return _oneTimeTicket;
  }
}
