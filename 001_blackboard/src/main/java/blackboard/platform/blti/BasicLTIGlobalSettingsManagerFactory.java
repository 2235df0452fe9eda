package blackboard.platform.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;

/**
 * Factory to retrieve the {@link BasicLTIGlobalSettingsManager}.
 */
public class BasicLTIGlobalSettingsManagerFactory
{
  /**
   * Loaded by class name, so renaming or moving the implementation fails only at run time, not at
   * compile time.
   */
  private static final IFactory<BasicLTIGlobalSettingsManager> FACTORY =
      SingletonFactory.getFactory( "blackboard.platform.blti.impl.BasicLTIGlobalSettingsManagerImpl" );

  private BasicLTIGlobalSettingsManagerFactory()
  {
  }

  public static BasicLTIGlobalSettingsManager getInstance()
  {
    return FACTORY.getInstance();
  }
}
