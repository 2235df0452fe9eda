package blackboard.platform.module;

import blackboard.data.navigation.PaletteItemControl;
import blackboard.platform.gate.service.RegisteredToolsModuleTool;

/**
 * One entry of the My Blackboard tool list: either a tool of the Tools module or a tool registered
 * for the tools section.
 */
public class ToolModuleAndSectionTool
{
  /**
   * Exactly one field is set, chosen by the constructor used; isSectionTool tells which.
   */
  private final PaletteItemControl _paletteItemControl;
  private final RegisteredToolsModuleTool _sectionTool;

  public ToolModuleAndSectionTool(PaletteItemControl paletteItemControl)
  {
    _paletteItemControl = paletteItemControl;
    _sectionTool = null;
  }

  public ToolModuleAndSectionTool(RegisteredToolsModuleTool sectionTool)
  {
    _paletteItemControl = null;
    _sectionTool = sectionTool;
  }

  /**
   * True for a registered section tool, false for a Tools module tool.
   */
  public boolean isSectionTool()
  {
    // A null passed to the section constructor leaves both fields null, and the entry then counts
    // as a Tools module tool.
    return _sectionTool != null;
  }

  /**
   * The Tools module tool; null for a section tool.
   */
  public PaletteItemControl getPaletteItemControl()
  {
    return _paletteItemControl;
  }

  /**
   * The registered section tool; null for a Tools module tool.
   */
  public RegisteredToolsModuleTool getSectionTool()
  {
    return _sectionTool;
  }
}
