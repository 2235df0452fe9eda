/*
 * Hands out one CourseManagerImpl, created when the class loads, as the shared CourseManagerEx for
 * every caller.
 */
package blackboard.data.course;

import blackboard.data.course.impl.CourseManagerImpl;

public class CourseManagerExFactory 
{
  private static final CourseManagerEx INSTANCE = new CourseManagerImpl();
  
  public static CourseManagerEx getInstance()
  {
    return INSTANCE;
  }
}
