package blackboard.servlet.data;

/**
 * One crumb of a breadcrumb bar: a label, linking to the page it names when there is an href.
 */
public class Breadcrumb
{
  private final String _label;
  private final String _href;
  /** Frame the link opens in, or null */
  private final String _target;

  /**
   * A null href gives a crumb shown as plain text. A null target leaves the frame unnamed.
   */
  public Breadcrumb(String label, String href, String target)
  {
    _label = label;
    _href = href;
    _target = target;
  }

  public String getLabel()
  {
    return _label;
  }

  public String getHref()
  {
    return _href;
  }

  public String getTarget()
  {
    return _target;
  }
}
