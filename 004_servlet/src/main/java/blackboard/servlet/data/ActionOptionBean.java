package blackboard.servlet.data;

/**
 * One option of an action bar select: its label and the value (URL) it leads to.
 */
public class ActionOptionBean implements ActionOption
{
  private final String _optionLabel;
  private final String _optionValue;

  /**
   * Both values are stored as given. A null is not replaced.
   */
  public ActionOptionBean(String optionLabel, String optionValue)
  {
    _optionLabel = optionLabel;
    _optionValue = optionValue;
  }

  public String getOptionLabel()
  {
    return _optionLabel;
  }

  public String getOptionValue()
  {
    return _optionValue;
  }
}
