package blackboard.platform.navigation.tab;

import blackboard.platform.navigation.tab.impl.TabManagerImpl;

/**
 * Returns the TabManager.
 */
public class TabManagerFactory
{
  /**
   * One instance, created when the class loads and shared by all callers and threads.
   */
  private static final TabManager INSTANCE = new TabManagerImpl();

  public static TabManager getInstance()
  {
    return INSTANCE;
  }
}
