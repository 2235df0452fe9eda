package blackboard.servlet.tags;

/**
 * The breadcrumb bar tag under its legacy name: the breadcrumbs lead to the navigation item given
 * by its handle.
 */
public class BreadcrumbBarTag extends blackboard.servlet.tags.ngui.BreadcrumbBarTag
{
  private static final long serialVersionUID = 1L;

  /**
   * @param handle handle of the navigation item the breadcrumbs lead to
   */
  public void setHandle( String handle )
  {
    // The handle attribute is another name for navItem; both set the same value.
    setNavItem( handle );
  }
}
