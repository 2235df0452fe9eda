package blackboard.platform.coursemap;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;

/**
 * Use this factory to retrieve the {@link CourseMapManager}.
 */
public class CourseMapManagerFactory
{
  /**
   * The implementation is named by class name, so this package imports nothing from the impl
   * package.
   */
  private static final IFactory<CourseMapManager> FACTORY =
      SingletonFactory.getFactory( "blackboard.platform.coursemap.impl.CourseMapManagerImpl" );

  private CourseMapManagerFactory()
  {
  }

  public static CourseMapManager getInstance()
  {
    return FACTORY.getInstance();
  }
}
