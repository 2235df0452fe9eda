package blackboard.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Helpers for Calendar values.
 */
public class CalendarUtil
{
  private CalendarUtil()
  {
  }

  /**
   * @return the calendar formatted with the SimpleDateFormat pattern, or null for null.
   */
  public static String calendarToString( Calendar cal, String format )
  {
    if ( cal == null )
    {
      return null;
    }
    // A new formatter on each call, since SimpleDateFormat is not thread-safe.
    SimpleDateFormat sdf = new SimpleDateFormat( format );
    // Formats in the calendar's own time zone, not the JVM default.
    sdf.setTimeZone( cal.getTimeZone() );
    return sdf.format( cal.getTime() );
  }

  /**
   * @return the calendar the text stands for in the SimpleDateFormat pattern, or null if it is
   *         empty or does not match.
   */
  public static Calendar stringToCalendar( String str, String format )
  {
    if ( StringUtil.isEmpty( str ) )
    {
      return null;
    }
    try
    {
      Calendar cal = Calendar.getInstance();
      // Parses in the default time zone with a lenient formatter, so out-of-range fields roll over
      // instead of failing. An invalid pattern throws rather than returning null.
      cal.setTime( new SimpleDateFormat( format ).parse( str ) );
      return cal;
    }
    catch ( ParseException e )
    {
      return null;
    }
  }

  /**
   * Compares the days (year, month and day of month) of the calendars, ignoring the time of day.
   *
   * @return negative, zero or positive as cal1's day is before, the same as or after cal2's.
   */
  public static int compareToDate( Calendar cal1, Calendar cal2 )
  {
    int diff = cal1.get( Calendar.YEAR ) - cal2.get( Calendar.YEAR );
    if ( diff == 0 )
    {
      // The result is a difference, not just a sign. Same year, day 31 against day 32 gives -1;
      // across years, only the year difference counts.
      diff = cal1.get( Calendar.DAY_OF_YEAR ) - cal2.get( Calendar.DAY_OF_YEAR );
    }
    return diff;
  }

  /**
   * @return true if now lies between start and end; a null bound leaves that side open.
   */
  public static boolean isCurrentInDateRange( Calendar start, Calendar end )
  {
    Calendar now = Calendar.getInstance();
    // Both bounds are inclusive.
    return ( start == null || !now.before( start ) ) && ( end == null || !now.after( end ) );
  }

  /**
   * @return a random moment between min and max (min when max is not after it).
   */
  public static Calendar getRandomDateInRange( Calendar min, Calendar max )
  {
    long from = min.getTimeInMillis();
    long to = max.getTimeInMillis();
    // The clone keeps min's time zone and is returned unchanged when max is not after min.
    Calendar result = (Calendar) min.clone();
    if ( to > from )
    {
      // nextLong's bound is exclusive, so +1 makes max reachable. For example, from 1000 to 1003
      // gives nextLong(4), which maps to 1000..1003.
      result.setTimeInMillis( from + ThreadLocalRandom.current().nextLong( to - from + 1 ) );
    }
    return result;
  }
}
