package blackboard.platform.ui.strategy;

import blackboard.data.course.Course;
import blackboard.persist.Id;

import javax.servlet.http.HttpServletRequest;

/**
 * A course UI strategy that controls how the assignment pages are rendered.
 * 
 *
 */
public interface AssignmentUiStrategy extends CourseUiStrategy
{
  /**
   * Gets the breadcrumb "environment" which, if non-empty, will tell the parent
   * breadcrumb renderer to output a div with the specified value as a CSS
   * classname.
   * 
   * @return The breadcrumb "Environment".
   */
  public String getBreadcrumbEnvironment();

  /**
   * Gets whether or not Content Hierarchy should be rendered in the breadcrumb.
   * 
   * @return True if Content Hierarchy should be suppressed, false otherwise.
   */
  public boolean getBreadcrumbSuppressContentHierarchy();

  /**
   * Gets whether or not the breadcrumb should render the Course Menu components
   * such as COURSE_MANAGEMENT_BREADCRUMB and CLASSIC_CC_COURSE_MODULE_PAGE.
   * 
   * @return True if the Course Menu components should be skipped, false otherwise.
   */
  public boolean getBreadcrumbSkipCrossCourseMenu();
  
  /**
   * Get the return URL to be used for internal navigation.
   * 
   * @return the return URL to be used for internal navigation.
   */
  public String getReturnUrl(Id targetContentId);
  
  /**
   * Returns whether or not the assignment 'due date' should be provided and 
   * rendered on the assignment create/edit pages.
   * 
   * @return True if the due date should be provided and rendered on the assignment create/edit pages,
   *         false otherwise.   
   */
  public boolean getShouldRenderDueDate();
  
  /**
   * Returns whether or not the assignment 'recipients' should be provided and 
   * rendered on the assignment create/edit pages.
   * 
   * @return True if the recipients should be provided and rendered on the assignment create/edit pages,
   *         false otherwise.   
   */
  public boolean getShouldRenderRecipients();
  
  /**
   * Returns the mode that should be used with the file picker
   * 
   * @return The file picker mode.
   */
  public String getFilePickerMode();
  
  /**
   * Used to load the AssignmentUiStrategy from 'plug-ins' (aka the registry). 
   * 
   *
   */
  public final static class Default
  {
    /**
     * Loads the first registered strategy whose canHandle accepts the course and binds it to this
     * request and operation. Every call builds a fresh factory and runs init, so the result
     * carries the state of one request and should not be shared across requests.
     */
    public static AssignmentUiStrategy getInstance(HttpServletRequest request, 
                                                   Course course, 
                                                   Operation operation)
    {
      final UiStrategyFactory f = UiStrategyFactory.getInstance();
      // loadCourseStrategy returns null when no extension matches or loading fails, and the init
      // call below would then throw a NullPointerException, so callers get a strategy or an
      // exception, never null.
      final AssignmentUiStrategy strategy = f.loadCourseStrategy("blackboard.platform.assignmentUiStrategy", course);
      // init must come before returning, because getRequest, getOperation and checkEntitled read
      // the fields it sets.
      strategy.init(request, operation);
      return strategy;
    }    
  }
}
