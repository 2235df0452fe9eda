package blackboard.platform.proxytool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the id a proxy tool gave to its content item, carried in the item's body as the "extId"
 * parameter of the tool's link.
 */
public class ContentBodyTextHelper
{
  /**
   * The id ends at &, a quote, whitespace or an angle bracket: "x?extId=42&a=1" gives "42".
   */
  private static final Pattern EXT_ID = Pattern.compile("extId=([^&\"'\\s<>]+)");

  private final String _extId;

  public ContentBodyTextHelper(String bodyText)
  {
    // Only the first match counts; a null body throws NullPointerException.
    Matcher m = EXT_ID.matcher(bodyText);
    _extId = m.find() ? m.group(1) : null;
  }

  /**
   * The tool's id of the item; null when the body carries none.
   */
  public String getExtId()
  {
    return _extId;
  }
}
