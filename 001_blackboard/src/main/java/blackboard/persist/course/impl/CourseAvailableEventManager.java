package blackboard.persist.course.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.log.LogServiceFactory;

/**
 * Passes course available events to every handler registered under
 * CourseAvailableEventListener.EXTENSION_POINT, one handler at a time.
 */
public class CourseAvailableEventManager extends BaseEventManager<CourseAvailableEventListener>
{
  /**
   * The one shared instance; the constructor is protected.
   */
  public static final IFactory<CourseAvailableEventManager> Factory = SingletonFactory
      .getFactory(new CourseAvailableEventManager());

  protected CourseAvailableEventManager()
  {
  }

  /**
   * Tells the handlers that the course was saved as available; a failing handler is logged and
   * the rest still receive the event.
   */
  public void registerCourseAvailable(Course course, Course oldCourse)
  {
    // A null course is ignored, and no handler is called.
    if (null == course)
    {
      return;
    }
    for (CourseAvailableEventListener listener : getHandlers())
    {
      try
      {
        listener.courseAvailable(course, oldCourse);
      }
      catch (Exception e)
      {
        // The course id is logged so the failing course can be traced.
        LogServiceFactory.getInstance().logError("Course available listener failed for course "
                                                 + course.getCourseId(), e);
      }
    }
  }

  @Override
  protected String getExtensionName()
  {
    return CourseAvailableEventListener.EXTENSION_POINT;
  }
}
