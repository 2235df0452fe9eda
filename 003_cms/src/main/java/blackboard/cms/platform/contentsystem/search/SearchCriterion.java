package blackboard.cms.platform.contentsystem.search;

import java.util.List;

/**
 * One condition of a content system search: an entry property compared with a value. It writes
 * itself as a DASL where condition (see DaslQuery for the namespace prefixes); subclasses build
 * conditions of their own.
 */
public class SearchCriterion
{
  /** The searchable entry properties. */
  public enum Attribute
  {
    /** The full path of the entry. */
    FullPath(SearchPropertyFactory.STORAGE_SERVER_NAMESPACE, "fullpath"),
    /** The name of the entry. */
    Name(SearchPropertyFactory.DAV_NAMESPACE, "displayname"),
    /** The principal ID of the entry's owner. */
    Owner(SearchPropertyFactory.DAV_NAMESPACE, "owner");

    private final String _namespace;
    private final String _propertyName;

    private Attribute(String namespace, String propertyName)
    {
      _namespace = namespace;
      _propertyName = propertyName;
    }

    public String getNamespace()
    {
      return _namespace;
    }

    public String getPropertyName()
    {
      return _propertyName;
    }
  }

  /** How the property is compared with the value. */
  public enum Operator
  {
    EQUALS("eq"), LIKE("like");

    private final String _element;

    private Operator(String element)
    {
      _element = element;
    }

    /**
     * @return the local name of the DASL operator element
     */
    public String getElement()
    {
      return _element;
    }
  }

  /**
   * These stay null for subclasses built through the protected constructor. Those subclasses
   * override appendDasl, which reads _operator and _attribute.
   */
  private Attribute _attribute;
  private String _value;
  private Operator _operator;

  public SearchCriterion(Attribute attribute, String value, Operator operator)
  {
    _attribute = attribute;
    _value = value;
    _operator = operator;
  }

  protected SearchCriterion()
  {
  }

  public Attribute getAttribute()
  {
    return _attribute;
  }

  public String getValue()
  {
    return _value;
  }

  public Operator getOperator()
  {
    return _operator;
  }

  /**
   * Appends this condition as a DASL where condition.
   */
  public void appendDasl(StringBuilder sb)
  {
    sb.append("<D:").append(_operator.getElement()).append('>');
    SearchPropertyFactory.appendProp(sb, _attribute);
    // The value is XML escaped, so characters such as "&" and "<" are written as entities.
    sb.append("<D:literal>").append(SearchPropertyFactory.escapeXml(_value)).append("</D:literal>");
    sb.append("</D:").append(_operator.getElement()).append('>');
  }

  /**
   * Appends the criteria joined by a DASL "and" or "or"; a single criterion is appended alone,
   * and no criterion at all gives a condition no entry meets.
   */
  protected static void appendOperation(StringBuilder sb, String operation, List<SearchCriterion> criteria)
  {
    if (criteria.isEmpty())
    {
      // No entry is both a collection and not one. The empty list therefore matches nothing for
      // "and" as well as "or".
      sb.append("<D:and><D:is-collection/><D:not><D:is-collection/></D:not></D:and>");
      return;
    }
    if (criteria.size() == 1)
    {
      // A single criterion is written without an "and" or "or" wrapper around one child.
      criteria.get(0).appendDasl(sb);
      return;
    }
    // The operation string is written as the element name unchecked, so callers pass only "and" or
    // "or".
    sb.append("<D:").append(operation).append('>');
    for (SearchCriterion criterion : criteria)
    {
      criterion.appendDasl(sb);
    }
    sb.append("</D:").append(operation).append('>');
  }
}
