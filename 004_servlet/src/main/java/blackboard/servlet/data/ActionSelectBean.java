package blackboard.servlet.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An action of an action bar offering a choice of options, plain or in groups; the bar renders it
 * as a menu, or as a single action when it has fewer than two plain options.
 */
public class ActionSelectBean extends ActionItemBean
{
  /**
   * The plain options. Grouped options live in their own groups instead.
   */
  private final List<ActionOption> _options = new ArrayList<ActionOption>();
  private final List<ActionOptionGroup> _optionGroups = new ArrayList<ActionOptionGroup>();
  private final boolean _rightAlign;
  /** The position the bar rendered the select at. */
  private int _selectIndex;

  public ActionSelectBean(String title, String href, String imgUrl, String target, String folder, boolean rightAlign)
  {
    super(title, href, imgUrl, target, folder);
    _rightAlign = rightAlign;
  }

  public List<ActionOption> getOptions()
  {
    return _options;
  }

  public List<ActionOptionGroup> getOptionGroups()
  {
    return _optionGroups;
  }

  /**
   * @return true when the options are not in groups
   */
  public boolean isSimpleOptionList()
  {
    // Decided by the groups alone. A select with any group is not simple, even if it also has
    // plain options.
    return _optionGroups.isEmpty();
  }

  public boolean isRightAlign()
  {
    return _rightAlign;
  }

  public int getSelectIndex()
  {
    return _selectIndex;
  }

  /**
   * Set by the bar while rendering. It is 0 until then.
   */
  public void setSelectIndex(int selectIndex)
  {
    _selectIndex = selectIndex;
  }
}
