/*
 * Builds a CourseCourseManager by passing a new CourseCourseManagerImpl to
 * TransactionInterfaceFactory on each getInstance call, rather than caching one instance.
 */
package blackboard.data.course;

import blackboard.data.course.impl.CourseCourseManagerImpl;
import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.api.PublicAPI;

/**
 * <p>Factory to get a new instance of CourseCourseManager</p>
 * 
 */
@PublicAPI
public class CourseCourseManagerFactory
{
  public static CourseCourseManager getInstance()
  {
    return TransactionInterfaceFactory.getInstance(
        CourseCourseManager.class, new CourseCourseManagerImpl());
  }
}
