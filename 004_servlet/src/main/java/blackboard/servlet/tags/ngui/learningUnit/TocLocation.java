/*
 * Placement of the table of contents, written as lowercase strings and parsed back ignoring case.
 */
package blackboard.servlet.tags.ngui.learningUnit;

import blackboard.util.StringUtil;

public enum TocLocation {
  Bottom, Side;

  public String toExternalString() {
    return name().toLowerCase();
  }

  /**
   * Null, empty or unmatched input gives null; "SIDE" gives Side.
   */
  public static TocLocation fromExternalString(String str) {
    if (StringUtil.isEmpty(str))
      return null;
    for (TocLocation location : values())
      if (str.equalsIgnoreCase(location.toExternalString()))
        return location;

    return null;
  }
}
