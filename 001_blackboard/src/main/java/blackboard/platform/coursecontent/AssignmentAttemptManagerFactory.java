/*
 * Holds one shared AssignmentAttemptManager: an AssignmentAttemptManagerImpl wrapped by
 * TransactionInterfaceFactory when the class loads. getInstance returns that same object on every
 * call.
 */
package blackboard.platform.coursecontent;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.coursecontent.impl.AssignmentAttemptManagerImpl;

public class AssignmentAttemptManagerFactory
{
  private static final AssignmentAttemptManager _manager = TransactionInterfaceFactory.getInstance(
      AssignmentAttemptManager.class, new AssignmentAttemptManagerImpl());

  public static AssignmentAttemptManager getInstance()
  {
    return _manager;
  }

}
