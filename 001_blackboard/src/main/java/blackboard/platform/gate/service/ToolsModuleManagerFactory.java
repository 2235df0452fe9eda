package blackboard.platform.gate.service;

import java.util.Collection;

/**
 * Gives the registered {@link ToolsModuleManager}s.
 */
public class ToolsModuleManagerFactory
{
  private ToolsModuleManagerFactory()
  {
  }

  /**
   * @return the managers registered (by the platform) for {@link ToolsModuleManager#EXTENSION_POINT}
   */
  public static Collection<ToolsModuleManager> getToolsModuleManagers()
  {
    // Delegates to ToolsModuleManager.Factory, with no caching or filtering here.
    return ToolsModuleManager.Factory.getInstances();
  }
}
