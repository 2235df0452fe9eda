package blackboard.portal.view.service;

import blackboard.platform.gate.service.AbstractToolsModuleManager;

import org.eclipse.birt.report.model.api.util.StringUtil;

/**
 * The class extending the AbstractToolsModuleManager to compute whether the tools in the
 * Building Block need to be excluded from the MyBlackboard Tools Tab.
 *
 */
public class CoreToolsModuleManager extends AbstractToolsModuleManager
{
  /**
   * If the Building Block needs to be excluded from the MyBlackboard Tools Tab
   *
   * @return true if the Building Block needs to be excluded from the MyBlackboard
   *         Tools Tab, null otherwise.
   */
  @Override
  public Boolean shouldExcludeFromMyBbToolsSection(
          String internalHandle)
  {
    //personal info is the only core tool excluded; all others return null.
    Boolean shouldExcludeFromMyBbToolsSection = null;

    // The comparison is exact and case-sensitive, so a handle differing only in case is not
    // excluded. A null handle is not excluded and returns null.
    if (StringUtil.isEqual("my_inst_personal_info", internalHandle))
    {
      shouldExcludeFromMyBbToolsSection = Boolean.TRUE;
    }
    // Null means this manager has no opinion on the tool; false is never returned.
    return shouldExcludeFromMyBbToolsSection;
  }
}
