package blackboard.servlet.tags.grid.impl;

/**
 * A named attribute of a grid part, as submitted in a hidden field.
 */
public class ElementAttribute
{
  private final String _name;
  private final String _value;

  /**
   * Name and value are fixed at construction.
   */
  public ElementAttribute(String name, String value)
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
