package blackboard.servlet.data.ngui;

/**
 * One label and value pair describing an item, as shown in metadata lists, canvas items and
 * hierarchy list items.
 */
public class ItemDetail
{
  private final String _label;
  private final String _value;
  /**
   * Any argument may be null; nothing here checks them.
   */
  private final String _id;
  /** Id of the element the label is for */
  private final String _labelFor;
  /** CSS class of the value cell */
  private final String _tdClassName;
  /** CSS class of the label cell */
  private final String _thClassName;

  /**
   * Of the last two, the value cell's class comes first and the label cell's second.
   */
  public ItemDetail(String label, String value, String id, String labelFor, String tdClassName, String thClassName)
  {
    _label = label;
    _value = value;
    _id = id;
    _labelFor = labelFor;
    _tdClassName = tdClassName;
    _thClassName = thClassName;
  }

  public String getLabel()
  {
    return _label;
  }

  public String getValue()
  {
    return _value;
  }

  public String getId()
  {
    return _id;
  }

  public String getLabelFor()
  {
    return _labelFor;
  }

  public String getTdClassName()
  {
    return _tdClassName;
  }

  public String getThClassName()
  {
    return _thClassName;
  }
}
