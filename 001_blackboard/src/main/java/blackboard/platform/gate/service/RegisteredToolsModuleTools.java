package blackboard.platform.gate.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the tools the registered {@link ToolsModuleManager}s add to the tools module.
 */
public class RegisteredToolsModuleTools
{
  private RegisteredToolsModuleTools()
  {
  }

  /**
   * @return one tool per manager that registers one, in manager order
   */
  public static List<RegisteredToolsModuleTool> getRegisteredToolsModuleTools()
  {
    // A new list on every call. Managers returning null add nothing, so the list may be empty.
    List<RegisteredToolsModuleTool> tools = new ArrayList<RegisteredToolsModuleTool>();
    for ( ToolsModuleManager mgr : ToolsModuleManagerFactory.getToolsModuleManagers() )
    {
      RegisteredToolsModuleTool tool = mgr.getRegisteredToolsModuleTool();
      if ( null != tool )
      {
        tools.add( tool );
      }
    }
    return tools;
  }
}
