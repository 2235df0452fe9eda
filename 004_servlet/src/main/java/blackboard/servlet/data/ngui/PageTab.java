package blackboard.servlet.data.ngui;

/**
 * One tab of a page's tab bar: a titled link, one tab of the bar being the active one.
 */
public class PageTab
{
  private String _title;
  private String _url;
  /**
   * Each tab holds its own flag; nothing here keeps the other tabs of the bar inactive.
   */
  private boolean _active;

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public boolean getActive()
  {
    return _active;
  }

  public void setActive(boolean active)
  {
    _active = active;
  }
}
