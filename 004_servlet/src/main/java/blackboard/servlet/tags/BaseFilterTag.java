package blackboard.servlet.tags;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base of the tags adding an option to a filter of the enclosing FilterListTag: names the filter,
 * its title and script, and the value currently filtered by.
 */
public abstract class BaseFilterTag extends TagSupport
{
  private static final long serialVersionUID = 1L;

  /** The name of the filter (its select). */
  protected String _name;
  /** The title shown for the filter; its name when not set. */
  protected String _displayTitle;
  /** Script run when the filter's select changes. */
  protected String _onchange;
  /** Whether the filter starts with an "all" option. */
  protected boolean _defaultAll;
  /** The value currently filtered by; empty or "ALL" filters nothing out. */
  protected String _filterValue;

  /**
   * Nothing here resets the fields. A handler the container reuses keeps its earlier values unless
   * a subclass clears them.
   */
  public void setName(String name)
  {
    _name = name;
  }

  public void setDisplayTitle(String displayTitle)
  {
    _displayTitle = displayTitle;
  }

  public void setOnchange(String onchange)
  {
    _onchange = onchange;
  }

  public void setDefaultAll(boolean defaultAll)
  {
    _defaultAll = defaultAll;
  }

  public void setFilterValue(String filterValue)
  {
    _filterValue = filterValue;
  }
}
