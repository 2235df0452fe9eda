package blackboard.platform.module;

import blackboard.data.navigation.PaletteItemControl;
import blackboard.platform.gate.service.RegisteredToolsModuleTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges the Tools module tools and the registered section tools into one list.
 */
public class ToolModuleAndSectionConsolidater
{
  /**
   * The Tools module tools in their order, followed by the section tools in theirs.
   */
  public List<ToolModuleAndSectionTool> buildMyBbToolSectionList(List<PaletteItemControl> toolModuleTools,
      List<RegisteredToolsModuleTool> sectionTools)
  {
    // Tools module entries first, then section tools; nothing is sorted or merged, so a tool in
    // both lists appears twice. Neither list may be null.
    List<ToolModuleAndSectionTool> result = new ArrayList<ToolModuleAndSectionTool>();
    for (PaletteItemControl pic : toolModuleTools)
    {
      result.add(new ToolModuleAndSectionTool(pic));
    }
    for (RegisteredToolsModuleTool tool : sectionTools)
    {
      result.add(new ToolModuleAndSectionTool(tool));
    }
    return result;
  }
}
