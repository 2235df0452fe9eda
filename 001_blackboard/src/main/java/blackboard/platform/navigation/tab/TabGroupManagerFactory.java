package blackboard.platform.navigation.tab;

import blackboard.platform.navigation.tab.impl.TabGroupManagerImpl;

/**
 * Returns the TabGroupManager.
 */
public class TabGroupManagerFactory
{
  /**
   * One instance, created when the class loads and shared by all callers and threads.
   */
  private static final TabGroupManager INSTANCE = new TabGroupManagerImpl();

  public static TabGroupManager getInstance()
  {
    return INSTANCE;
  }
}
