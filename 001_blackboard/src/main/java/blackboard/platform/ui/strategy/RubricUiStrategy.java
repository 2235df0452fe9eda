package blackboard.platform.ui.strategy;

import blackboard.data.course.Course;

import javax.servlet.http.HttpServletRequest;

/**
 * Rubric pages use the same course-matched loading as assignments, but the return URL takes no
 * target id here.
 */
public interface RubricUiStrategy extends CourseUiStrategy
{
  /**
   * Get the return URL to be used for internal navigation.
   * 
   * @return the return URL to be used for internal navigation.
   */
  public String getReturnUrl();
  
  /**
   * Same meaning as in AssignmentUiStrategy: true skips the course-menu parts of the breadcrumb.
   */
  public boolean getBreadcrumbSkipCrossCourseMenu();
  
  public String getBreadcrumbEnvironment();
  
  /**
   * Used to load the RubricUiStrategy from 'plug-ins' (aka the registry). 
   * 
   *
   */
  public final static class Default
  {
    /**
     * Like AssignmentUiStrategy.Default, this throws a NullPointerException at init when no
     * registered strategy handles the course.
     */
    public static RubricUiStrategy getInstance(HttpServletRequest request, 
                                                   Course course, 
                                                   Operation operation)
    {
      final UiStrategyFactory f = UiStrategyFactory.getInstance();
      final RubricUiStrategy strategy = f.loadCourseStrategy("blackboard.platform.rubricUiStrategy", course);
      strategy.init(request, operation);
      return strategy;      
    }
  }
}
