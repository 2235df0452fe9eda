package blackboard.servlet.data;

/**
 * One entry (caret link) of a caret list: a titled link with a description, in a sub group of
 * the list.
 */
public class CaretBean
{
  private final String _title;
  private final String _description;
  private final String _href;
  private final String _target;
  /** The name of the group the entry is listed in */
  private String _subGroup;
  /** Handle of the navigation item the entry was made from */
  private String _internalHandle;

  /**
   * Only the sub group can change after construction. The internal handle is null until it is set.
   */
  public CaretBean(String title, String description, String href, String target, String subGroup)
  {
    _subGroup = subGroup;
    _title = title;
    _description = description;
    _href = href;
    _target = target;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getDescription()
  {
    return _description;
  }

  public String getHref()
  {
    return _href;
  }

  public String getTarget()
  {
    return _target;
  }

  public String getSubGroup()
  {
    return _subGroup;
  }

  /**
   * Changing the group of an entry already added to a CaretGroup does not move it to another
   * group.
   */
  public void setSubGroup(String subGroup)
  {
    _subGroup = subGroup;
  }

  public String getInternalHandle()
  {
    return _internalHandle;
  }

  public void setInternalHandle(String internalHandle)
  {
    _internalHandle = internalHandle;
  }
}
