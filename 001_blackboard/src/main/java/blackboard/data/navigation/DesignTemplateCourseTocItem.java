package blackboard.data.navigation;

/**
 * A design template menu entry as listed for editing: the entry with the label to show and, for
 * a tool link, its tool.
 */
public class DesignTemplateCourseTocItem
{
  private final DesignTemplateCourseToc _toc;
  private final String _label;
  private final NavigationApplication _application;

  public DesignTemplateCourseTocItem( DesignTemplateCourseToc toc, String label, NavigationApplication application )
  {
    // Values are kept exactly as passed, with no null checks, and cannot be replaced afterwards.
    _toc = toc;
    _label = label;
    _application = application;
  }

  public DesignTemplateCourseToc getCourseToc()
  {
    return _toc;
  }

  public String getLabel()
  {
    return _label;
  }

  public NavigationApplication getApplication()
  {
    return _application;
  }
}
