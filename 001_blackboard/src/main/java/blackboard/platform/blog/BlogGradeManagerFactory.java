package blackboard.platform.blog;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.blog.impl.BlogGradeManagerImpl;

public final class BlogGradeManagerFactory
{
  private BlogGradeManagerFactory()
  {
  }

  private static BlogGradeManager _manager =
      TransactionInterfaceFactory.getInstance(BlogGradeManager.class, new BlogGradeManagerImpl());

  /**
   * @return an instance of BlogGradeManager
   */
  public static BlogGradeManager getInstance()
  {
    return _manager;
  }
  
  /**
   * Get the instance does not have transaction support. Care must taken when using
   * this method. 
   * @return a new BlogGradeManager without transaction support
   */
  public static BlogGradeManager getInstanceNoTransaction()
  {
    // Returns a fresh unwrapped instance on every call, so @Transaction annotations have no effect
    // through it.
    return new BlogGradeManagerImpl();
  }
}
