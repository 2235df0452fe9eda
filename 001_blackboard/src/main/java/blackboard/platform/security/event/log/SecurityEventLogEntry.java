package blackboard.platform.security.event.log;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.impl.LogEntry;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class extends LogEntry in order to format a log entry differently. This class also includes the SecurityEvent
 * which contains all of the user fields that are printed to the log.
 */
public class SecurityEventLogEntry extends LogEntry
{

  /**
   * Maximum length of a single attribute value in the log line; userName uses its own limit of
   * 255.
   */
  private static final int DEFAULT_MAX_LEN = 1023; // Security Log default for single value len:1023
  /**
   * Limit for the msg attribute, which may include a full stack trace.
   */
  private static final int MESSAGE_MAX_LEN = 5000;

  private SecurityEvent _event;

  public SecurityEventLogEntry(String message, SecurityEvent event)
  {
    super(message);
    setEvent(event);
  }

  public SecurityEventLogEntry(String message, Throwable t, SecurityEvent event)
  {
    super(message, t);
    setEvent(event);
  }

  public SecurityEventLogEntry(String message, BbLocale locale, Throwable t, SecurityEvent event)
  {
    super(message, locale, t);
    setEvent(event);
  }

  public SecurityEvent getEvent()
  {
    return _event;
  }

  private void setEvent(SecurityEvent event)
  {
    _event = event;
  }

  /**
   * Format the event timestamp using the system default time zone. Return the date in the following format:
   * 
   * <pre>
   *  MMM dd yyyy HH:mm:ss.SSS zzz
   * </pre>
   * 
   * @return String formatted date
   */
  protected String getFormattedDate()
  {
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss.SSS zzz");

    // Ensures a time zone is set so the "zzz" field is filled in.
    if (null == dateFormat.getTimeZone())
    {
      dateFormat.setTimeZone(TimeZone.getDefault());
    }

    return dateFormat.format(_event.getTimestamp());
  }

  /**
   * Format the given string by replacing line terminator characters with line escape characters (i.e. "\n"),
   * dropping carriage returns and escaping the "|" separator.
   * 
   * @param str String to format
   * @return String formatted string, or an empty string for null
   */
  public static String getFormattedString(String str)
  {
    if (null == str)
    {
      return "";
    }

    String result = str;
    // "\r\n" must be replaced before the lone "\n" and "\r" cases, or it would turn into two
    // escapes.
    result = result.replace("\r\n", "\\n");
    result = result.replace("\n", "\\n");
    result = result.replace("\r", "");
    // Escapes the separator used between attributes so a value cannot start a new attribute.
    result = result.replace("|", "\\|");

    return result;
  }

  public static String getFormattedString(String str, int maxLength)
  {
    // Truncation happens after escaping, so the limit counts the added backslashes and may cut an
    // escape in half.
    return StringUtil.truncateString(getFormattedString(str), maxLength);
  }

  /**
   * Get the String Security Event message from the SecurityEvent and Exception
   * 
   * @return String
   */
  private String getMessage()
  {
    StringBuilder sb = new StringBuilder();
    
    sb.append(_event.getMessage());
    if (null != _event.getException())
    {
      // The stack trace is placed inside the message and then flattened by getFormattedString into
      // one line.
      sb.append(String.format(" Threw: [%s]", ExceptionUtil.getStackTrace(_event.getException())));
    }
    
    return getFormattedString(sb.toString(), MESSAGE_MAX_LEN);
  }

  @Override
  public String toString()
  {
    String appVer = "Unknown";

    // Any failure reading the version leaves "Unknown" so that the log entry is still produced.
    try
    {
      appVer = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.version.number");
    }
    catch (Exception e)
    {
      // Do nothing since if the app version could not be determined, "Unknown" is used.
    }

    boolean isSuccess = _event.getIsSuccess();
    String destServer = getFormattedString(_event.getDestServer(), DEFAULT_MAX_LEN);
    String originIp = getFormattedString(_event.getOriginIp(), DEFAULT_MAX_LEN);
    String userId = getFormattedString(_event.getUserId(), DEFAULT_MAX_LEN);
    String userName = getFormattedString(_event.getUserName(), 255); // Security Log constant attribute. UserName
                                                                     // supported up to 255 only.
    String userAgent = getFormattedString(_event.getUserAgent(), DEFAULT_MAX_LEN);
    // requestUrl and sessionId are escaped but not truncated.
    String requestUrl = getFormattedString(_event.getRequestUrl());
    String sessionId = getFormattedString(_event.getSessionId());
    String action = _event.getAction();

    // LinkedHashMap keeps insertion order, so attributes are always written in the order put here,
    // with additional properties last.
    LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
    
    /// Add standard values to attribute list and all other non-standard attributes. ///
    
    attrs.put("timestamp", getFormattedDate());
    attrs.put("app_vend", "blackboard");
    attrs.put("app_name", "learn");
    attrs.put("app_ver", getFormattedString(appVer));
    attrs.put("evt_code", String.valueOf(_event.getEventType().getCode()));
    attrs.put("evt_name", getFormattedString(_event.getName()));
    attrs.put("sev", getFormattedString(String.valueOf(_event.getSeverity()), DEFAULT_MAX_LEN));
    attrs.put("cat", getFormattedString(_event.getEventType().getCategory(), DEFAULT_MAX_LEN));
    attrs.put("outcome", isSuccess ? "success" : "failure");
    attrs.put("dhost", destServer);
    attrs.put("src_ip", originIp);
    attrs.put("suid", userId);
    attrs.put("suser", userName);
    attrs.put("session_id", sessionId);
    attrs.put("msg", getMessage());
    attrs.put("http_useragent", userAgent);
    attrs.put("act", getFormattedString(action, DEFAULT_MAX_LEN));
    attrs.put("request", requestUrl);

    for (String key : _event.getEventType().getAdditionalProperties())
    {
      String cleanedKey = getFormattedString(key, DEFAULT_MAX_LEN);

      // A key that is empty after escaping is dropped rather than written as "=value".
      if (StringUtil.notEmpty(cleanedKey))
      {
        // A type-specific key equal to a standard name replaces that standard value in place,
        // keeping its position.
        attrs.put(cleanedKey, getFormattedString(_event.getAdditionalPropertyValue(key), DEFAULT_MAX_LEN));
      }
    }

    // Append attributes to log string
    StringBuilder sb = new StringBuilder();
    String value;
    
    for (Map.Entry<String, String> entry : attrs.entrySet())
    {
      value = ((entry.getValue() == null) ? "" : entry.getValue());

      sb.append(entry.getKey());
      sb.append("=");
      // Values have their "|" escaped once by getFormattedString; "=" is
      // escaped so key=value parsing stays unambiguous.
      sb.append(StringUtil.replace(value, "=", "\\="));
      sb.append("|");
    }

    // Removes the trailing "|"; attrs always holds the standard entries, so the builder is never
    // empty here.
    sb.deleteCharAt(sb.length() - 1);

    return sb.toString();
  }

}
