package blackboard.util;

import java.text.DecimalFormat;

/**
 * Formats sizes in bytes for display.
 */
public class UnitUtil
{
  private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

  private UnitUtil()
  {
  }

  /**
   * @return the size in the largest unit (powers of 1024) that keeps it at least 1, e.g. "1.5 MB";
   *         null for null.
   */
  public static String toUnitbytes( Long bytes )
  {
    return bytes == null ? null : toUnitbytes( bytes.longValue() );
  }

  public static String toUnitbytes( long bytes )
  {
    double value = bytes;
    int unit = 0;
    // Scaling stops at PB, so larger sizes stay in PB above 1024. abs makes negative sizes scale
    // the same way.
    while ( Math.abs( value ) >= 1024 && unit < UNITS.length - 1 )
    {
      value /= 1024;
      unit++;
    }
    // Bytes show no decimals and larger units show one, e.g. 1572864 gives "1.5 MB". The decimal
    // separator follows the default locale.
    return new DecimalFormat( unit == 0 ? "0" : "0.#" ).format( value ) + " " + UNITS[ unit ];
  }
}
