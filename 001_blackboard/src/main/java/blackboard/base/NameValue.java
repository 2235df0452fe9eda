package blackboard.base;

/**
 * An immutable name and value pair of strings.
 */
public class NameValue
{
  private final String _name;
  private final String _value;

  /**
   * Either part may be null; neither is checked.
   */
  public NameValue( String name, String value )
  {
    _name = name;
    _value = value;
  }

  public String getName()
  {
    return _name;
  }

  public String getValue()
  {
    return _value;
  }
}
