package blackboard.platform.servlet;

/**
 * Container for HTML respresenting of a snippet required to be displayed on
 * every page of an Application UI.
 */
public class HtmlSnippet
{
  private final String _content;
  /**
   * True places the snippet at the top of the page and false at the bottom. There is no third
   * position.
   */
  private final boolean _top; 
  public HtmlSnippet(String content, boolean top)
  {
    // Content is stored as given; it may be null.
    _content = content;
    _top = top;
  }
  public String getContent()
  {
    return _content;
  }
  /**
   * 
   * @return True if the content should appear at the top of the page; false if
   *         it should appear at the bottom.
   */
  public boolean getTop()
  {
    return _top;
  }
  /**
   * @return The opposite of top.
   */
  public boolean getBottom()
  {
    return !_top;
  }
}
