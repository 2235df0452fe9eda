/*
 * Holds the display state of one tab group: the TabGroup itself plus colour, style, URL, corner
 * stub and an active flag, all through plain getters and setters with no checks or derived values.
 */
package blackboard.portal.view;

import blackboard.data.navigation.TabGroup;

public class TabGroupBean 
{
  private TabGroup  _tabGroup;
  /**
   * Starts false, so a group is shown as inactive until setActive(true) is called.
   */
  private boolean   _isActive = false;

  private String    _color;
  private String    _style;
  private String    _url;
  private String    _cornerStub;

  public String getColor()
  {
    return _color;
  }

  public void setColor(String color)
  {
    _color = color;
  }

  public boolean isActive()
  {
    return _isActive;
  }

  public void setActive(boolean isActive)
  {
    _isActive = isActive;
  }

  public String getStyle()
  {
    return _style;
  }

  public void setStyle(String style)
  {
    _style = style;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public TabGroup getTabGroup()
  {
    return _tabGroup;
  }

  public void setTabGroup(TabGroup tabGroup)
  {
    _tabGroup = tabGroup;
  }

  public String getCornerStub()
  {
    return _cornerStub;
  }

  public void setCornerStub(String cornerStub)
  {
    _cornerStub = cornerStub;
  }
}
