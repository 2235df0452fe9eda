/*
 * Table-of-contents display size, written as the lowercase constant name, so Maximized becomes
 * "maximized".
 */
package blackboard.servlet.tags.ngui.learningUnit;

import blackboard.util.StringUtil;

public enum TocSize {
  Minimized, Maximized, Normal;

  public String toExternalString() {
    return name().toLowerCase();
  }

  /**
   * Matching ignores case; null, empty or unknown text returns null.
   */
  public static TocSize fromExternalString(String str) {
    if (StringUtil.isEmpty(str))
      return null;
    for (TocSize size : values())
      if (str.equalsIgnoreCase(size.toExternalString()))
        return size;

    return null;
  }
}
