package blackboard.util;

import blackboard.platform.intl.LocaleManagerFactory;

/**
 * Facts about the locale of the current context.
 */
public class LocaleUtil
{
  private static final String LEFT = "left";
  private static final String RIGHT = "right";

  private LocaleUtil()
  {
  }

  /**
   * @return true if the current locale is written left to right.
   */
  public static boolean isLeftToRight()
  {
    // The locale comes from the locale manager of the current context, so the answer can differ
    // from one request or thread to the next.
    return LocaleManagerFactory.getInstance().getLocale().getIsLeftToRight();
  }

  /**
   * Turns a side given for a left-to-right layout into the side for the current locale: "left"
   * and "right" are swapped in a right-to-left locale; other values are returned unchanged.
   */
  public static String getAlignAttrValue( String side )
  {
    if ( isLeftToRight() )
    {
      return side;
    }
    // Only "left" and "right" are swapped, in any case. Null and other values, e.g. "center", come
    // back unchanged.
    if ( LEFT.equalsIgnoreCase( side ) )
    {
      return RIGHT;
    }
    return RIGHT.equalsIgnoreCase( side ) ? LEFT : side;
  }
}
