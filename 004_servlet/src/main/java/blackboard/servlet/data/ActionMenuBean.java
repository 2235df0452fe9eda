package blackboard.servlet.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled menu of actions in an action bar.
 */
public class ActionMenuBean implements ActionOption
{
  private final String _title;
  private final List<ActionOption> _menuItems = new ArrayList<ActionOption>();

  public ActionMenuBean(String title)
  {
    _title = title;
  }

  public String getTitle()
  {
    return _title;
  }

  public List<ActionOption> getMenuItems()
  {
    // The live list. Entries are added through it and keep the order in which they were added.
    return _menuItems;
  }

  public String getOptionLabel()
  {
    return _title;
  }

  /**
   * Empty: a menu leads nowhere itself, only its items do.
   */
  public String getOptionValue()
  {
    return "";
  }
}
