package blackboard.platform.authentication;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * One stored authentication event of a provider (unset provider id for the legacy path).
 */
@Table("auth_provider_log")
public class AuthenticationLogEntry extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(AuthenticationLogEntry.class);

  /**
   * Unset for events from the legacy path, per the class comment.
   */
  @Column("auth_provider_pk1")
  @RefersTo(AuthenticationProvider.class)
  private Id _authProviderId;
  @Column("event_type")
  private EventType _eventType;
  @Column("event_date")
  private Calendar _date;
  /**
   * Marked multiByte so usernames beyond single-byte characters are stored intact.
   */
  @Column(value = "username", multiByte = true)
  private String _username;
  @Column("ip_address")
  private String _ipAddress;
  /**
   * Stored as a large object, so messages are not limited to a plain column's width.
   */
  @Column(value = "message", multiByte = true, lob = true)
  private String _message;

  public AuthenticationLogEntry()
  {
  }

  public AuthenticationLogEntry(AuthenticationEvent event, String ipAddress)
  {
    _authProviderId = event.getAuthenticationProviderId();
    _eventType = event.getEventType();
    // Defaults to the time of construction; it is replaced only when the event carries a
    // timestamp.
    _date = Calendar.getInstance();
    if (event.getTimestamp() != null)
    {
      _date.setTime(event.getTimestamp());
    }
    _username = event.getUsername();
    // Taken from the argument, not from the event's origin IP.
    _ipAddress = ipAddress;
    _message = event.getMessage();
  }

  public Id getAuthProviderId()
  {
    return _authProviderId;
  }

  public void setAuthProviderId(Id authProviderId)
  {
    _authProviderId = authProviderId;
  }

  public EventType getEventType()
  {
    return _eventType;
  }

  public void setEventType(EventType eventType)
  {
    _eventType = eventType;
  }

  public Calendar getDate()
  {
    return _date;
  }

  public void setDate(Calendar date)
  {
    _date = date;
  }

  public String getUsername()
  {
    return _username;
  }

  public void setUsername(String username)
  {
    _username = username;
  }

  public String getIpAddress()
  {
    return _ipAddress;
  }

  public void setIpAddress(String ipAddress)
  {
    _ipAddress = ipAddress;
  }

  public String getMessage()
  {
    return _message;
  }

  public void setMessage(String message)
  {
    _message = message;
  }
}
