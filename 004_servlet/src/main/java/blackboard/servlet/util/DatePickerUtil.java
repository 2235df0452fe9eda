package blackboard.servlet.util;

import blackboard.servlet.tags.ngui.picker.BaseDatePickerTag;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Converts between calendars and the date time strings the date pickers submit, which are in
 * {@link BaseDatePickerTag#INTERNAL_DATETIME_FORMAT} whatever the user's locale.
 */
public class DatePickerUtil
{
  private DatePickerUtil()
  {
  }

  /**
   * @return the calendar in the pickers' internal format, or null for a null calendar
   */
  public static String pickerDatetimeCalToStr(Calendar cal)
  {
    if (cal == null)
    {
      return null;
    }
    // A new formatter per call, since SimpleDateFormat is not thread-safe and these methods are
    // static.
    SimpleDateFormat format = new SimpleDateFormat(BaseDatePickerTag.INTERNAL_DATETIME_FORMAT);
    // Formats in the calendar's own zone, so the string shows its wall-clock time and not the JVM
    // default zone's.
    format.setTimeZone(cal.getTimeZone());
    return format.format(cal.getTime());
  }

  /**
   * Parses a date time string in the pickers' internal format, keeping only the date: the time of
   * day is set to midnight.
   *
   * @throws IllegalArgumentException if the string is not in that format
   */
  public static Calendar pickerDatetimeStrToCalDateOnly(String datetime)
  {
    // Both the parse and this calendar use the JVM default time zone.
    Calendar cal = Calendar.getInstance();
    try
    {
      cal.setTime(new SimpleDateFormat(BaseDatePickerTag.INTERNAL_DATETIME_FORMAT).parse(datetime));
    }
    catch (ParseException e)
    {
      throw new IllegalArgumentException("Not a picker date time: " + datetime, e);
    }
    // HOUR_OF_DAY, not HOUR, so the result is midnight whatever AM/PM the parsed time had. Only a
    // ParseException becomes an IllegalArgumentException.
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal;
  }
}
