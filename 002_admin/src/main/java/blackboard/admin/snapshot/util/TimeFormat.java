package blackboard.admin.snapshot.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Conversions between feed date strings, calendars and SQL timestamps.
 */
public class TimeFormat
{
  /**
   * Feed dates are ISO dates (yyyy-MM-dd).
   */
  public static final String DEFAULT_FORMAT = "yyyy-MM-dd";

  public static Calendar stringToCalendar(String value)
  {
    return stringToCalendar(value, DEFAULT_FORMAT);
  }

  /**
   * Parses the value with the given pattern; returns null for a null, empty or unparsable value.
   */
  public static Calendar stringToCalendar(String value, String format)
  {
    if (value == null || value.trim().length() == 0)
    {
      return null;
    }
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    sdf.setLenient(false);
    try
    {
      Calendar cal = Calendar.getInstance();
      cal.setTime(sdf.parse(value.trim()));
      return cal;
    }
    catch (ParseException e)
    {
      return null;
    }
  }

  public static String calendarToString(Calendar cal)
  {
    return cal == null ? null : new SimpleDateFormat(DEFAULT_FORMAT).format(cal.getTime());
  }

  public static Timestamp calendarToTimestamp(Calendar cal)
  {
    return cal == null ? null : new Timestamp(cal.getTimeInMillis());
  }
}
