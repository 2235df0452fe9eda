package blackboard.data.coursemap;

import blackboard.data.navigation.CourseToc;

/**
 * A course map item for an entry of the course menu.
 */
public class CourseTocItem extends MapItem
{
  protected final CourseToc _toc;
  private final boolean _isOpenInParentWindow;

  public CourseTocItem( CourseToc toc, String iconUrl, String viewUrl, String editUrl, boolean isAvailable,
                        boolean isOpenInParentWindow )
  {
    // The menu label becomes the title, and a menu entry is never marked as in a lesson.
    super( toc.getLabel(), iconUrl, viewUrl, editUrl, isAvailable, false );
    _toc = toc;
    _isOpenInParentWindow = isOpenInParentWindow;
  }

  public CourseToc getCourseToc()
  {
    return _toc;
  }

  public boolean isOpenInParentWindow()
  {
    return _isOpenInParentWindow;
  }

  public boolean getIsDivider()
  {
    return _toc.getTargetType() == CourseToc.Target.DIVIDER;
  }

  public boolean getIsSubheader()
  {
    return _toc.getTargetType() == CourseToc.Target.SUBHEADER;
  }

  /**
   * True for a menu entry that leads to a help page.
   */
  public boolean getIsHelp()
  {
    // The handle is matched ignoring case; a null handle gives false.
    return "help".equalsIgnoreCase( _toc.getInternalHandle() );
  }

  /**
   * True for a content area with nothing in it.
   */
  public boolean getIsEmptyContainer()
  {
    // Only content areas are checked for emptiness; every other target gives false.
    return _toc.getTargetType() == CourseToc.Target.CONTENT && _toc.getContentEmpty();
  }
}
