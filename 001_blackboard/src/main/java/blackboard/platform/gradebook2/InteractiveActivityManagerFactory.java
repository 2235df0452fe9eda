package blackboard.platform.gradebook2;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.gradebook2.impl.InteractiveActivityManagerImpl;

/**
 * Factory for the interactive activity manager.
 */
public class InteractiveActivityManagerFactory
{
  /**
   * The only instance handed out, with each call in its own transaction; there is no instance
   * without one.
   */
  private static final InteractiveActivityManager MANAGER = TransactionInterfaceFactory.getInstance(
      InteractiveActivityManager.class, new InteractiveActivityManagerImpl() );

  private InteractiveActivityManagerFactory()
  {
  }

  public static InteractiveActivityManager getInstance()
  {
    return MANAGER;
  }
}
