package blackboard.servlet.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled group of the options of an action bar select.
 */
public class ActionOptionGroup
{
  private final String _label;
  private final List<ActionOption> _options = new ArrayList<ActionOption>();

  public ActionOptionGroup(String label)
  {
    _label = label;
  }

  public String getLabel()
  {
    return _label;
  }

  public List<ActionOption> getOptions()
  {
    // The live list. Options are added to it directly and keep the order in which they were added.
    return _options;
  }
}
