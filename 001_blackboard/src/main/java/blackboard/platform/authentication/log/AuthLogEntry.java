package blackboard.platform.authentication.log;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationOneTimeEvent;
import blackboard.platform.authentication.EventType;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.impl.LogEntry;
import blackboard.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * LogEntry wrapper for authentication events.
 * 
 * Methods are provided to render timestamps and messages to a string, as well as resolve the username to its 
 * unique Id and the authentication provider's external string.
 *
 */
public class AuthLogEntry extends LogEntry
{
  /**
   * Token text in log lines is passed through truncateString with this limit.
   */
  private static final int MAX_TOKEN_LENGTH = 36;
  private AuthenticationEvent _event;
  
  /**
   * Creates a log entry with the specified message, locale and error for an authentication event.
   *
   * @param message The message
   * @param locale The locale
   * @param error The exception that caused the message
   * @param event AuthenticationEvent containing log data
   */
  public AuthLogEntry(String message, BbLocale locale, Throwable error, AuthenticationEvent event)
  {
    super(message, locale, error);
    setEvent(event);
  }

  /**
   * Creates a log entry with the specified message and error for an authentication event.
   *
   * @param message The message
   * @param t The exception that caused the message
   * @param event AuthenticationEvent containing log data
   */
  public AuthLogEntry(String message, Throwable t, AuthenticationEvent event)
  {
    super(message, t);
    setEvent(event);
  }

  /**
   * Creates a log entry with the specified message for an authentication event.
   *
   * @param message The message
   * @param event AuthenticationEvent containing log data
   */
  public AuthLogEntry(String message, AuthenticationEvent event)
  {
    super(message);
    setEvent(event);
  }
  
  public void setEvent(AuthenticationEvent event)
  {
    _event = event;
  }
  
  public AuthenticationEvent getEvent()
  {
    return _event;
  }

  /**
   * Returns an empty string for events that are not one-time, so callers append it only after
   * checking getIsOneTime.
   */
  private String getOneTimeTokenString()
  {
    String ret = "";
    if (getIsOneTime()) {
      ret = StringUtil.truncateString(((AuthenticationOneTimeEvent)_event).getOneTimeTicket(), MAX_TOKEN_LENGTH);
    }
    return ret;
  }
  
  /**
   * Returns true when the event relates to a one time login
   * @return if the event was for a one time login.
   */
  private boolean getIsOneTime()
  {
    return _event instanceof AuthenticationOneTimeEvent;
  }
  
  /**
   * Is this log constructed by a failure to create a login.  Must be a one time event. 
   * @return true if a one time event has no ticket
   */
  private boolean getIsOneTimeLoginCreationFailure()
  {
    // A one-time event with a null ticket counts as a failed login creation. The cast runs only
    // after the instanceof check has passed.
    return getIsOneTime() && ((AuthenticationOneTimeEvent)_event).getOneTimeTicket() == null;
  }
  
  /**
   * Determine the log severity based on the event
   * @return 8 for non-logout one time events, 2 for other unsuccessful outcomes, otherwise 0
   */
  private int getLogSeverity()
  {
    int val = 0;

    // The one-time check comes first, so a failed one-time login gets 8 rather than 2. One-time
    // logouts fall through to the outcome test.
    if (!EventType.getIsLogout(_event.getEventType()) && getIsOneTime()) {
      val = 8;
    } else if (!EventType.getIsOutcomeSuccess(_event.getEventType())) {
      val = 2;
    }
    return val;
  }
  
  /**
   * Descriptive message for the log entry
   * @return string message.
   */
  private String getLogText()
  {
    String ret = "";

    // Event types with no case here keep the empty string. Error and Info return the event message
    // as is, which may be null; toString writes a null as empty.
    switch (_event.getEventType()) {
    case Login:
    case LegacyLogin:
      ret = "login succeeded";
      if (getIsOneTime()) {
        ret += String.format(" for token <%s>", getOneTimeTokenString());
      }
      break;

    case FailedLogin_Username:
      ret = "login failed";
      if (getIsOneTime()) {
        ret += String.format(" due to invalid token <%s>", getOneTimeTokenString());
      }
    break;
    
    case FailedLogin_Password:
      ret = "login failed";
      if (getIsOneTime()) {
        ret += String.format(" due to invalid code for token <%s>", getOneTimeTokenString());
      }
    break;
    
    case Logout:
    case LegacyLogout:
      ret = "logout succeeded";
      break;
      
    case SessionExpire:
    case LegacySessionExpire:
        ret = "session expired";
        break;
        
    case Error:
      ret = _event.getMessage();
      break;
      
    case Info:
      ret = _event.getMessage();
      break;
      
    case LoginCreated:
      if (getIsOneTimeLoginCreationFailure()) {
        ret = "one time login not created";
      } else {
        ret = "one time login created";
      }
      
      break;
    }
    return ret;
  }

  /**
   * Format the event timestamp, falling back to the default time zone if the formatter has none
   * @return string representation of the time as MMM dd yyyy HH:mm:ss.SSS zzz
   */
  private String getFormattedDate()
  {
    // A new formatter is built on every call, so no formatter instance is shared between calls.
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss.SSS zzz");
    if (null == dateFormat.getTimeZone()) {
      dateFormat.setTimeZone(TimeZone.getDefault());
    }
    return dateFormat.format(_event.getTimestamp());
  }

  /**
   * Get the user's unique Id if valid
   * @param username name of user to resolve
   * @return unique Id for the user 
   */
  private String getUserIdFromUserName(String username)
  {
    // Any failure, including an unknown or null username, yields an empty string instead of an
    // exception.
    String ret = "";

    try {
      User u = UserDbLoader.Default.getInstance().loadByUserName(username);
      ret = u.getId().toExternalString();
    } catch (Exception e) {
    }

    return ret;
  }
  
  /**
   * Get the external form of the auth provider Id
   * @return external vendor string for the provider
   */
  private String getAuthProviderId()
  {
    Id ret = _event.getAuthenticationProviderId();
    // A missing provider Id, or the UNSET_ID instance, is logged as an empty value.
    if (ret != null && ret != Id.UNSET_ID) {
      return ret.toExternalString();
    } else {
      return "";
    }
  }
  
  /**
   * Human readable name for the event
   * @return descriptor for the event which occurred
   */
  private String getEventName()
  {
    // Event types with no case here, such as Info, keep "message".
    String eventName = "message";

    switch (_event.getEventType()) {
    case Login:
    case LegacyLogin:
      eventName = "login succeeded";
      break;
    case FailedLogin_Username:
    case FailedLogin_Password:
      eventName = "login failed";
      break;
    case Logout:
    case LegacyLogout:
      eventName = "logout succeeded";
      break;
    case SessionExpire:
    case LegacySessionExpire:
        eventName = "session expired";
        break;
    case Error:
      eventName = "error";
      break;
    case LoginCreated:
      eventName = getIsOneTimeLoginCreationFailure() ? "login not created" : "login created";
      break;
    }
    return eventName;
  }
  
  /**
   * toString() method overridden to provide a message of key=value pairs separated by '|', with '=' and '|'
   * in values escaped by a backslash.
   * 
   * @return String representation of the log entry
   */
  public String toString()
  {
    String delimiter = "|";
    String eq = "=";
    String appVer = "Unknown";

    // Any failure reading the version leaves "Unknown" in app_ver.
    try {
      appVer = ConfigurationServiceFactory.getInstance().getBbProperty( "bbconfig.version.number" );
    }
    catch(Exception e) {
    }

    String authProviderId = getAuthProviderId();
    boolean isSuccess = EventType.getIsOutcomeSuccess(_event.getEventType());

    //Key,Value pairs and order for CEF mapping
    LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
    // The insertion order of this LinkedHashMap is the field order of the output line.
    attrs.put("timestamp", getFormattedDate());
    attrs.put("app_vend", "blackboard");
    attrs.put("app_name", "learn"); 
    attrs.put("app_ver", appVer); 
    // This is the enum ordinal, so reordering EventType constants or inserting new ones changes
    // the logged codes.
    attrs.put("evt_code", _event.getEventType().ordinal() + "");
    attrs.put("evt_name", getEventName());
    attrs.put("sev", getLogSeverity() + "");
    attrs.put("cat", "authentication");
    attrs.put("authnprovider", authProviderId);
    attrs.put("dhost", _event.getDestServer());
    attrs.put("outcome", (isSuccess ? "success" : "failure"));
    attrs.put("src_ip", _event.getOriginIp());
    attrs.put("duid", getUserIdFromUserName(_event.getUsername()));
    // The username is passed through truncateString with a limit of 255.
    attrs.put("duser", StringUtil.truncateString(_event.getUsername(), 255));
    attrs.put("text", getLogText());
    attrs.put("authnmethod", getIsOneTime() ? "one time login tool" : "login page");
    attrs.put("http_useragent", _event.getUserAgent());
    
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : attrs.entrySet()) {
      sb.append(e.getKey());
      sb.append(eq);
      // A null value becomes empty. '=' is escaped before '|', so "a=b|c" is written as "a\=b\|c".
      sb.append(StringUtil.replace(
                                StringUtil.replace((e.getValue() == null ? "" : e.getValue()), 
                                                   eq, 
                                                   ("\\" + eq)), 
                                delimiter, 
                                ("\\" + delimiter)));
      sb.append(delimiter);
    }
    // Drops the trailing delimiter. The map always holds entries, so the builder is never empty at
    // this point.
    sb.deleteCharAt(sb.length()-1);
    
    return sb.toString();
  }
}
