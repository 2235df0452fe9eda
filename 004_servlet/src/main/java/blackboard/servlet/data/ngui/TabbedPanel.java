package blackboard.servlet.data.ngui;

/**
 * One panel of a tabbed panel set: the tab's title and the panel's content markup.
 */
public class TabbedPanel
{
  private final String _title;
  /**
   * Markup held as given; nothing here escapes it.
   */
  private final String _content;

  public TabbedPanel(String title, String content)
  {
    _title = title;
    _content = content;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getContent()
  {
    return _content;
  }
}
