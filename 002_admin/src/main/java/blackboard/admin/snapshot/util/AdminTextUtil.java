package blackboard.admin.snapshot.util;

import blackboard.admin.data.course.AdminCourse;

/**
 * Text helpers for the data integration log and feed values.
 */
public class AdminTextUtil
{
  /**
   * Formats an elapsed time in milliseconds as hh:mm:ss.mmm.
   */
  public static String getInterval(long elapsedMillis)
  {
    long ms = elapsedMillis % 1000;
    long s = (elapsedMillis / 1000) % 60;
    long m = (elapsedMillis / 60000) % 60;
    long h = elapsedMillis / 3600000;
    return String.format("%02d:%02d:%02d.%03d", h, m, s, ms);
  }

  /**
   * Replaces each character that is not a letter, a digit or one of the valid id characters of
   * AdminCourse with an underscore.
   */
  public static String replaceIllegalChars(String value)
  {
    if (value == null)
    {
      return null;
    }
    String valid = new String(AdminCourse.getValidChars());
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray())
    {
      sb.append(Character.isLetterOrDigit(c) || valid.indexOf(c) >= 0 ? c : '_');
    }
    return sb.toString();
  }
}
