package blackboard.platform.course;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.course.impl.CourseEnrollmentManagerImpl;

/**
 * Factory to retrieve the {@link CourseEnrollmentManager}; its calls run in the transactions their methods declare.
 */
public class CourseEnrollmentManagerFactory
{
  /**
   * Built once when the class loads. Every caller shares this wrapped instance, so calls go
   * through the transaction wrapper rather than straight to the implementation.
   */
  private static final CourseEnrollmentManager INSTANCE = TransactionInterfaceFactory.getInstance( CourseEnrollmentManager.class, new CourseEnrollmentManagerImpl() );

  private CourseEnrollmentManagerFactory()
  {
  }

  public static CourseEnrollmentManager getInstance()
  {
    return INSTANCE;
  }
}
