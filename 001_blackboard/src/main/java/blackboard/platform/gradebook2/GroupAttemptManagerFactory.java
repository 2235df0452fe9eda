package blackboard.platform.gradebook2;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.gradebook2.impl.GroupAttemptManagerImpl;

/**
 * Factory for the group attempt manager.
 */
public class GroupAttemptManagerFactory
{
  /**
   * The manager that runs each call in a transaction - class-load singleton
   */
  private static final GroupAttemptManager MANAGER;

  /**
   * The manager that runs in the caller's transaction, if any - class-load singleton
   */
  private static final GroupAttemptManager MANAGER_NO_TRANSACTION = new GroupAttemptManagerImpl();

  /**
   * Static initializers run in textual order, so MANAGER_NO_TRANSACTION is already set here;
   * moving this block above that field would wrap null.
   */
  static
  {
    // Both managers share one implementation instance; only this one runs each call in its own
    // transaction.
    MANAGER = TransactionInterfaceFactory.getInstance(GroupAttemptManager.class, MANAGER_NO_TRANSACTION);
  }

  private GroupAttemptManagerFactory()
  {
  }

  public static GroupAttemptManager getInstance()
  {
    return MANAGER;
  }

  /**
   * @return the manager without its own transaction, for callers that already run in one
   */
  public static GroupAttemptManager getInstanceNoTransaction()
  {
    return MANAGER_NO_TRANSACTION;
  }
}
