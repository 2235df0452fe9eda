package blackboard.platform.blog;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.blog.impl.BlogManagerImpl;

public final class BlogManagerFactory
{
  private BlogManagerFactory()
  {
  }

  /**
   * One transaction-wrapped instance is built when the class loads and then shared.
   * getInstanceNoTransaction returns a new, unwrapped instance on every call.
   */
  private static BlogManager _manager =
      TransactionInterfaceFactory.getInstance( BlogManager.class, new BlogManagerImpl() );

  /**
   * @return an instance of BlogManager
   */
  public static BlogManager getInstance()
  {
    return _manager;
  }

  /**
   * Get an instance without transaction support, for callers already inside a transaction.
   * @return a new BlogManager without transaction support
   */
  public static BlogManager getInstanceNoTransaction()
  {
    return new BlogManagerImpl();
  }
}
