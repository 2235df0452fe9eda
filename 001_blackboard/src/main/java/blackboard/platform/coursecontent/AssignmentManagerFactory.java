/*
 * Exposes a single AssignmentManager, built once at class load by wrapping a new
 * AssignmentManagerImpl through TransactionInterfaceFactory; getInstance always returns it.
 */
package blackboard.platform.coursecontent;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.coursecontent.impl.AssignmentManagerImpl;

public class AssignmentManagerFactory
{
  private static final AssignmentManager _manager = TransactionInterfaceFactory
    .getInstance(AssignmentManager.class, new AssignmentManagerImpl());
  
  public static AssignmentManager getInstance()
  {
    return _manager;
  }
}
