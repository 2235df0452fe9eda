package blackboard.platform.tracking.data;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity of one product instance, reported in the product tracking export.
 */
public class ProductInstanceActivity
{
  /**
   * The date format of the export.
   */
  private static final String EXPORT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /**
   * Formats a date for the export.
   */
  public static String formatDate(Date date)
  {
    // A new SimpleDateFormat is made per call, because SimpleDateFormat instances are not
    // thread-safe and must not be shared.
    return new SimpleDateFormat(EXPORT_DATE_FORMAT).format(date);
  }
}
