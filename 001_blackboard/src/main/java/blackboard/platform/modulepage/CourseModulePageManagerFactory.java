package blackboard.platform.modulepage;

import blackboard.platform.modulepage.impl.CourseModulePageManagerImpl;

/**
 * Returns the CourseModulePageManager.
 */
public class CourseModulePageManagerFactory
{
  /**
   * One shared manager, made when the class loads; it keeps no state.
   */
  private static final CourseModulePageManager INSTANCE = new CourseModulePageManagerImpl();

  public static CourseModulePageManager getInstance()
  {
    return INSTANCE;
  }
}
