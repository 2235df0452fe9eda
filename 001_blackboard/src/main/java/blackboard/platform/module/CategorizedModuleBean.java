package blackboard.platform.module;

import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleCategory;

/**
 * A portal module together with its category.
 */
public class CategorizedModuleBean
{
  private final Module _module;
  private final ModuleCategory _category;

  /**
   * @param category null when the module has no category
   */
  public CategorizedModuleBean(Module module, ModuleCategory category)
  {
    _module = module;
    _category = category;
  }

  public Module getModule()
  {
    return _module;
  }

  public ModuleCategory getCategory()
  {
    // Null when the module has no category, so callers must check.
    return _category;
  }
}
