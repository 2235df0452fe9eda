package blackboard.servlet.data;

/**
 * An action of an action bar: a titled link (with optional icon and target frame); as a menu
 * option its label is the title and its value the link.
 */
public class ActionItemBean implements ActionOption
{
  private final String _title;
  private final String _href;
  private final String _imgUrl;
  private final String _target;
  private final String _folder;
  /** Whether the action can be clicked; the bar sets it when it renders. */
  private boolean _active = true;

  /**
   * Every field except _active is fixed here, and _active starts true, so an action is clickable
   * unless the bar clears it.
   */
  public ActionItemBean(String title, String href, String imgUrl, String target, String folder)
  {
    _title = title;
    _href = href;
    _imgUrl = imgUrl;
    _target = target;
    _folder = folder;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getHref()
  {
    return _href;
  }

  public String getImgUrl()
  {
    return _imgUrl;
  }

  public String getTarget()
  {
    return _target;
  }

  public String getFolder()
  {
    return _folder;
  }

  public boolean isActive()
  {
    return _active;
  }

  public void setActive(boolean active)
  {
    _active = active;
  }

  /**
   * As an option, the title is shown and the href is where it leads. Neither is checked, so a null
   * title gives a null label.
   */
  public String getOptionLabel()
  {
    return _title;
  }

  public String getOptionValue()
  {
    return _href;
  }
}
