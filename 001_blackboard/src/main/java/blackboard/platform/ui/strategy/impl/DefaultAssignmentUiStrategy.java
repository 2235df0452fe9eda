package blackboard.platform.ui.strategy.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.course.CourseChecker;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.ui.strategy.AssignmentUiStrategy;
import blackboard.platform.ui.strategy.BaseUiStrategy;

/**
 * Handles normal courses and organizations, and needs the modify-course-content entitlement for
 * every operation, including View.
 */
public class DefaultAssignmentUiStrategy extends BaseUiStrategy implements AssignmentUiStrategy
{
  public DefaultAssignmentUiStrategy()
  {
    super();
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canHandle(Course course)
  {
    // The same checker covers both kinds, so the registry picks this strategy for courses and
    // organizations alike.
    final CourseChecker  checker = CourseChecker.getInstance(course);
    return checker.isNormalCourse() || checker.isOrganization();    
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEntitled()
  {
    // The operation is not consulted: view, create, edit and delete all need the same entitlement.
    return SecurityUtil.userHasEntitlement(CourseEntitlement.MODIFY_COURSE_CONTENT.getEntitlementUid());
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public String getBaseNavigationItem()
  {
    // Null means no base navigation item is supplied for breadcrumbs.
    return null;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getParentNavigationItem()
  {
    return null;
  }    
  
  /**
   * {@inheritDoc}
   * The default assignment strategy will always return "ctrl_panel" as the value
   * for the environment.
   */
  @Override
  public String getBreadcrumbEnvironment()
  {
    // Non-empty, so the breadcrumb renderer wraps its output in a div with the "ctrl_panel" class.
    return "ctrl_panel";
  }
  
  /**
   * {@inheritDoc}
   * The default assignment strategy always returns false: we are not suppressing content hierarchy.  
   */  
  @Override
  public boolean getBreadcrumbSuppressContentHierarchy()
  {
    return false;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getBreadcrumbSkipCrossCourseMenu()
  {
    return false;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public String getReturnUrl(Id targetContentId)
  {
    // The course id comes from the current context, not from the course this strategy was matched
    // against.
    return PlugInUtil.getEditableContentReturnURL(targetContentId, getContext().getCourseId());
  }
  /**
   * {@inheritDoc}
   * Always returns true.
   */
  @Override
  public boolean getShouldRenderDueDate()
  {
    return true;
  }
  /**
   * {@inheritDoc}
   * Always returns true.
   */
  @Override
  public boolean getShouldRenderRecipients()
  {
    return true;
  }
  /**
   * {@inheritDoc}
   * Always returns "LOCAL_OR_CS_FILE".
   */
  @Override
  public String getFilePickerMode()
  {
    return "LOCAL_OR_CS_FILE";
  }
  

}
