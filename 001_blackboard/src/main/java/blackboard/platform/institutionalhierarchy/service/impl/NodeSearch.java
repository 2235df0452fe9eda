package blackboard.platform.institutionalhierarchy.service.impl;

/**
 * Criteria for finding nodes: a field, an operator and a value (case is ignored).
 */
public class NodeSearch
{
  public enum SearchKey
  {
    Name, BatchUid, Description
  }

  public enum SearchOperator
  {
    Contains, Equals, StartsWith, NotBlank
  }

  private final SearchKey _key;
  private final SearchOperator _operator;
  private final String _value;

  public NodeSearch( SearchKey key, SearchOperator operator, String value )
  {
    _key = key;
    _operator = operator;
    _value = value;
  }

  public SearchKey getKey()
  {
    return _key;
  }

  public SearchOperator getOperator()
  {
    return _operator;
  }

  public String getValue()
  {
    return _value;
  }

  /**
   * @return true when the field value meets the criteria
   */
  public boolean matches( String fieldValue )
  {
    // Both sides are lower-cased so every operator ignores case. A null field or value counts as
    // "", so Contains and StartsWith with a null value match every field.
    String field = null == fieldValue ? "" : fieldValue.toLowerCase();
    String value = null == _value ? "" : _value.toLowerCase();
    switch ( _operator )
    {
      case Equals:
        return field.equals( value );
      case StartsWith:
        return field.startsWith( value );
      // NotBlank ignores the search value. A field of only whitespace counts as blank.
      case NotBlank:
        return field.trim().length() > 0;
      // Contains is the fallback for any operator not handled above.
      default:
        return field.contains( value );
    }
  }
}
