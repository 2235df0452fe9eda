/*
 * Returns one CourseManagerImpl built at class load as the shared CourseManager, an instance
 * separate from the one CourseManagerExFactory holds.
 */
package blackboard.data.course;

import blackboard.data.course.impl.CourseManagerImpl;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public class CourseManagerFactory 
{
  private static final CourseManager INSTANCE = new CourseManagerImpl();
  
  public static CourseManager getInstance()
  {
    return INSTANCE;
  }
}
