package blackboard.cms.platform.contentsystem.search;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Builds the property parts of DASL searches: property elements and like patterns.
 */
public class SearchPropertyFactory
{
  public static final String DAV_NAMESPACE = "DAV:";
  /** The document server's own namespace, holding its properties (such as fullpath). */
  public static final String STORAGE_SERVER_NAMESPACE = "http://www.bridelin.com/namespaces/StorageServer";

  /** Position of the wildcard for formatWildcard: after the value (starts with). */
  public static final int WILDCARD_AFTER = 0;
  /** Position of the wildcard for formatWildcard: before the value (ends with). */
  public static final int WILDCARD_BEFORE = 1;
  /** Position of the wildcard for formatWildcard: on both sides (contains). */
  public static final int WILDCARD_AROUND = 2;

  /**
   * @param value the literal part of the pattern
   * @param position where the wildcard goes: WILDCARD_AFTER, WILDCARD_BEFORE or WILDCARD_AROUND
   * @return the DASL like pattern
   */
  public static String formatWildcard(String value, int position)
  {
    // Any position other than WILDCARD_BEFORE or WILDCARD_AROUND, unknown values included, gets
    // the trailing wildcard. For example, ("abc", WILDCARD_AROUND) gives "%abc%".
    switch (position)
    {
      case WILDCARD_BEFORE:
        return "%" + value;
      case WILDCARD_AROUND:
        return "%" + value + "%";
      default:
        return value + "%";
    }
  }

  /**
   * Appends the DASL prop element naming the attribute's property.
   */
  public static void appendProp(StringBuilder sb, SearchCriterion.Attribute attribute)
  {
    // Only DAV: properties take the D prefix. Every other namespace is written as X, so the
    // enclosing search must bind X to the property's namespace.
    String prefix = DAV_NAMESPACE.equals(attribute.getNamespace()) ? "D" : "X";
    sb.append("<D:prop><").append(prefix).append(':').append(attribute.getPropertyName()).append("/></D:prop>");
  }

  /**
   * A null value is escaped as the empty string, so the result is never null.
   */
  public static String escapeXml(String value)
  {
    return StringEscapeUtils.escapeXml(value == null ? "" : value);
  }
}
