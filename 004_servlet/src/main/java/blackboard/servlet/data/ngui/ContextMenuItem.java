/*
 * Represents one context-menu entry with title, URL, id, tooltip, click handler, target,
 * navigation override, CSS class and a label flag. The shorter constructors chain to the longer
 * ones, and a copy constructor duplicates every field from another item. Ordering, equality and
 * hashing look only at the title, so two items with the same title count as equal whatever their
 * URLs.
 */
package blackboard.servlet.data.ngui;

/**
 * Data object that is populated at runtime with values needed to fill a context menu item.
 */
public class ContextMenuItem implements Comparable<ContextMenuItem>
{
  private String _title;

  private String _url;

  private String _id;

  private String _toolTip;

  private String _onClick;

  private String _target;

  private String _overwriteNavItem;

  private String _cssClass;
  
  private boolean _isLabel;

  /**
   * Leaves every field at its Java default: null strings and isLabel false.
   */
  public ContextMenuItem()
  {

  }

  public ContextMenuItem(String title, String url, String id, String toolTip, String onClick)
  {
    this(title, url, id, toolTip, onClick, false);
  }
  
  /**
   * Sets target to null and leaves the navigation override and CSS class null.
   */
  public ContextMenuItem(String title, String url, String id, String toolTip, String onClick, boolean isLabel)
  {
    _title = title;
    _url = url;
    _id = id;
    _toolTip = toolTip;
    _onClick = onClick;
    _target = null;
    _isLabel = isLabel;
  }

  public ContextMenuItem(String title, String url, String id, String toolTip, String onClick, String target, String overwriteNavItem,
      String cssClass)
  {
    this(title, url, id, toolTip, onClick, target, overwriteNavItem, cssClass, false);
  }
  
  public ContextMenuItem(String title, String url, String id, String toolTip, String onClick, String target, String overwriteNavItem,
      String cssClass, boolean isLabel)
  {
    _title = title;
    _url = url;
    _id = id;
    _toolTip = toolTip;
    _onClick = onClick;
    _target = target;
    _overwriteNavItem = overwriteNavItem;
    _cssClass = cssClass;
    _isLabel = isLabel;
  }

  /**
   * Copies all nine fields from src; a null src throws NullPointerException.
   */
  public ContextMenuItem(ContextMenuItem src)
  {

    _title = src._title;

    _url = src._url;

    _id = src._id;

    _toolTip = src._toolTip;

    _onClick = src._onClick;

    _target = src._target;
    
    _overwriteNavItem = src._overwriteNavItem;
    
    _cssClass = src._cssClass;
    
    _isLabel = src._isLabel;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public String getId()
  {
    return _id;
  }

  public void setToolTip(String toolTip)
  {
    _toolTip = toolTip;
  }

  public String getToolTip()
  {
    return _toolTip;
  }

  public void setOnClick(String click)
  {
    _onClick = click;
  }

  public String getOnClick()
  {
    return _onClick;
  }

  public void setTarget(String target)
  {
    _target = target;
  }

  public String getTarget()
  {
    return _target;
  }

  /**
   * No setter exists; the CSS class can only come from the eight- or nine-argument constructor or
   * from the copy constructor.
   */
  public String getCssClass()
  {
    return _cssClass;
  }
  
  public boolean getIsLabel()
  {
    return _isLabel;
  }

  public void setIsLabel(boolean isLabel)
  {
    this._isLabel = isLabel;
  }
  
  
  @Override
  public int compareTo(ContextMenuItem o)
  {
    // Compares the other item's title to this one's, which reverses natural String order, so a
    // sort puts "Zebra" before "Apple". Both titles must be non-null, or String.compareTo throws
    // NullPointerException.
    return o.getTitle().compareTo(_title);
  }

  public String getOverwriteNavItem()
  {
    return _overwriteNavItem;
  }

  public void setOverwriteNavItem(String navItem)
  {
    _overwriteNavItem = navItem;
  }

  @Override
  public boolean equals(Object o)
  {

    // Delegates to compareTo, so equality means equal titles; a null title on either side throws
    // NullPointerException.
    if (o instanceof ContextMenuItem) {
      return (0 == this.compareTo((ContextMenuItem) o));
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Hashes only the title, matching equals; a null title hashes to 31 * 1 + 0 = 31.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_title == null) ? 0 : _title.hashCode());
    return result;
  }

}
