package blackboard.servlet.data;

/**
 * One option of a filter bar select: the label shown, the value compared with the list elements,
 * and whether it is the current filter.
 */
public class FilterSelectOption
{
  private final String _name;
  private final String _value;
  /**
   * Written as given when the select is printed; the filter's current value is not consulted for
   * it.
   */
  private final boolean _selected;

  public FilterSelectOption(String name, String value, boolean selected)
  {
    _name = name;
    _value = value;
    _selected = selected;
  }

  public String getName()
  {
    return _name;
  }

  public String getValue()
  {
    return _value;
  }

  public boolean getSelected()
  {
    return _selected;
  }
}
