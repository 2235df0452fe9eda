package blackboard.text.html;

/**
 * HTML that shows a file inline in the page (image, audio, video or Flash player).
 */
public class EmbeddedObject
{
  private final StringBuilder _html;

  public EmbeddedObject(CharSequence html)
  {
    _html = new StringBuilder(html);
  }

  /**
   * Returns the builder itself, so a caller's edits change this object's HTML.
   */
  public StringBuilder getHtml()
  {
    return _html;
  }
}
