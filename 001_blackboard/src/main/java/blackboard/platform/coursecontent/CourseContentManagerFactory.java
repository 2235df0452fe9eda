/*
 * Supplies one shared CourseContentManager: a CourseContentManagerImpl wrapped by
 * TransactionInterfaceFactory at class load and returned unchanged by every getInstance call.
 */
package blackboard.platform.coursecontent;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.coursecontent.impl.CourseContentManagerImpl;

public class CourseContentManagerFactory
{
  private static final CourseContentManager _manager = TransactionInterfaceFactory.getInstance(
      CourseContentManager.class, new CourseContentManagerImpl());
  
  public static CourseContentManager getInstance()
  {
    return _manager;
  }
  
}
