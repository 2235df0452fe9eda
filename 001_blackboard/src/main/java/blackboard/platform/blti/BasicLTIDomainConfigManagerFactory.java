package blackboard.platform.blti;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.blti.impl.BasicLTIDomainConfigManagerImpl;

/**
 * Factory to retrieve the {@link BasicLTIDomainConfigManager}; its calls run in the transactions their methods declare.
 */
public class BasicLTIDomainConfigManagerFactory
{
  /**
   * Created once when the class loads. All callers share this wrapped instance, so the
   * implementation must keep no per-caller state.
   */
  private static final BasicLTIDomainConfigManager INSTANCE = TransactionInterfaceFactory.getInstance( BasicLTIDomainConfigManager.class, new BasicLTIDomainConfigManagerImpl() );

  private BasicLTIDomainConfigManagerFactory()
  {
  }

  public static BasicLTIDomainConfigManager getInstance()
  {
    return INSTANCE;
  }
}
