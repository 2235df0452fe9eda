package blackboard.platform.modulepage;

import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.Tab;

/**
 * A module page of a course: a course menu entry (toc) showing a tab of portal modules.
 */
public class CourseModulePage
{
  /**
   * Both fixed at construction; createPage saves both before building this.
   */
  private final CourseToc _courseToc;
  private final Tab _tab;

  public CourseModulePage(CourseToc courseToc, Tab tab)
  {
    _courseToc = courseToc;
    _tab = tab;
  }

  public CourseToc getCourseToc()
  {
    return _courseToc;
  }

  public Tab getTab()
  {
    return _tab;
  }
}
