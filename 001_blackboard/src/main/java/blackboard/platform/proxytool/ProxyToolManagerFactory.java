package blackboard.platform.proxytool;

import blackboard.platform.proxytool.impl.ProxyToolManagerImpl;

/**
 * Returns the ProxyToolManager.
 */
public class ProxyToolManagerFactory
{
  /**
   * Created once at class load and shared by every caller.
   */
  private static final ProxyToolManager INSTANCE = new ProxyToolManagerImpl();

  public static ProxyToolManager getInstance()
  {
    return INSTANCE;
  }
}
