package blackboard.servlet.data;

import blackboard.servlet.util.TagUtil;

import java.util.Comparator;

/**
 * Describes one cell of a legacy list row; name and comparator decide whether the column can be
 * sorted and how.
 */
public class ListElementBean {

  private String _width;
  private String _abbr;
  private String _href;
  /**
   * The label defaults to an empty string, but the constructor overwrites every default, including
   * this one, with whatever is passed, null included.
   */
  private String _label = "";
  private String _content;
  private String _name;
  /**
   * Kept as a wildcard type; ListRenderer uses it as a raw comparator over the list objects, so it
   * must accept those objects.
   */
  private Comparator<?> _comparator;
  private boolean _nowrap;
  /**
   * The horizontal alignment defaults to the natural relative alignment and the vertical one to
   * middle, but only where the fields keep their initial values.
   */
  private String _align = TagUtil.getAlignAttrValue(TagUtil.RelativeAlignment.NATURAL);
  private String _valign = "middle";

  /**
   * Creates an instance of ListElementBean
   * 
   * @param width Sets the width attribute of this table data cell
   */
  public ListElementBean(String width,
                         String abbr,
                         String href,
                         String label,
                         String content,
                         String name,
                         Comparator<?> comparator,
                         boolean nowrap,
                         String align,
                         String valign)
  {
    super();
    _width = width;
    _abbr = abbr;
    _href = href;
    _label = label;
    _content = content;
    _name = name;
    _comparator = comparator;
    _nowrap = nowrap;
    _align = align;
    _valign = valign;
  }

  public void setWidth(String width)
  {
    _width = width;
  }

  public String getWidth()
  {
    return _width;
  }

  public void setAbbr(String abbr)
  {
    _abbr = abbr;
  }

  public String getAbbr()
  {
    return _abbr;
  }

  public void setHref(String href)
  {
    _href = href;
  }

  public String getHref()
  {
    return _href;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public void setContent(String cnt)
  {
    _content = cnt;
  }

  public String getContent()
  {
    return _content;
  }

  /**
   * Returned as a raw type so callers can pass it straight to Collections.sort over an untyped
   * list.
   */
  public Comparator getComparator()
  {
    return _comparator;
  }

  public void setComparator(Comparator<?> comparator)
  {
    _comparator = comparator;
  }

  /**
   * Returns the current nowrap setting
   * 
   * @return The value the nowrap flag is set to
   */
  public boolean getNowrap()
  {
    return _nowrap;
  }

  /**
   * 
   * Sets the nowrap attribute of the table data cell
   * 
   * @param val The value to set the nowrap attribute to
   *            e.g. nowrap="nowrap"
   */
  public void setNowrap(boolean val)
  {
    _nowrap = val;
  }

  /**
   * Returns the current value of the align attribute (e.g. left, right, center, etc)
   * 
   * @return the current value of the align attribute
   */
  public String getAlign()
  {
    return _align;
  }

  /**
   * 
   * Sets the horizontal alignment for the cell (e.g. left, right, center, etc)
   * 
   * @param val The value the align attribute is being set to
   *            e.g. align="left"
   */
  public void setAlign(String val)
  {
    _align = val;
  }

  /**
   * Returns the current value of the valign attribute (e.g. top, middle, bottom, etc)
   * 
   * @return the current value of the valign attribute
   */
  public String getValign()
  {
    return _valign;
  }

  /**
   * 
   * Sets the vertical alignment for the table data cell (e.g. top, middle, bottom, etc)
   * 
   * @param val The value the valign attribute will be set to
   *            e.g. valign="top"
   */
  public void setValign(String val)
  {
    _valign = val;
  }

}
