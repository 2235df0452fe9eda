package blackboard.portal.data;

/**
 * Reads and writes the {@link ExtraInfo} settings of an include-URL module: the source URL, how many
 * hours its body is cached, the cached HTML and the time (epoch milliseconds) of the last fetch.
 */
public class IncludeUrlExtraInfoUtil
{
  public static final String URL = "url";
  public static final String HOURS_CACHED = "hours_cached";
  public static final String HTML = "html";
  /**
   * Last fetch time as a string of epoch milliseconds, e.g. "1000" is one second after the epoch.
   */
  public static final String STR_LAST_UPDATED = "str_last_updated";
  /**
   * Key of the older timestamp, kept only so clearLastUpdated can remove it.
   */
  public static final String LAST_UPDATED = "last_updated";

  private IncludeUrlExtraInfoUtil()
  {
  }

  public static String getUrl( ExtraInfo info )
  {
    return info.getValue( URL );
  }

  /**
   * Returns the raw string, or null when unset; the caller converts it to a number.
   */
  public static String getHoursCached( ExtraInfo info )
  {
    return info.getValue( HOURS_CACHED );
  }

  public static void setHtml( ExtraInfo info, String html )
  {
    info.setValue( HTML, html );
  }

  public static String getStrLastUpdated( ExtraInfo info )
  {
    return info.getValue( STR_LAST_UPDATED );
  }

  public static void setStrLastUpdated( ExtraInfo info, String lastUpdated )
  {
    info.setValue( STR_LAST_UPDATED, lastUpdated );
  }

  /**
   * Drops the old date-typed timestamp, superseded by {@link #STR_LAST_UPDATED}.
   */
  public static void clearLastUpdated( ExtraInfo info )
  {
    info.clearEntry( LAST_UPDATED );
  }
}
