package blackboard.servlet.data;

/**
 * A divider between the entries of an action bar; it has no label and leads nowhere.
 */
public class ActionDividerBean implements ActionOption
{
  public String getOptionLabel()
  {
    // Empty, not null: a divider has neither a label nor a target.
    return "";
  }

  public String getOptionValue()
  {
    return "";
  }
}
