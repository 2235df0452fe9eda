package blackboard.platform.blti;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.blti.impl.BasicLTIContentManagerImpl;

/**
 * Factory to retrieve the {@link BasicLTIContentManager}; its calls run in the transactions their methods declare.
 */
public class BasicLTIContentManagerFactory
{
  /**
   * Created once when the class loads. Every caller shares this wrapped instance, so the
   * implementation must hold no per-caller state.
   */
  private static final BasicLTIContentManager INSTANCE = TransactionInterfaceFactory.getInstance( BasicLTIContentManager.class, new BasicLTIContentManagerImpl() );

  private BasicLTIContentManagerFactory()
  {
  }

  public static BasicLTIContentManager getInstance()
  {
    return INSTANCE;
  }
}
