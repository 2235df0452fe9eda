package blackboard.platform.extension.source;

import java.util.List;

/**
 * A set of module definitions together with the class loader for their classes.
 */
public interface ExtensionSource
{
  List<ModuleTemplate> getModules();

  /**
   * Loads the classes named in this source's module declarations.
   */
  ClassLoader getClassLoader();

  ExtensionSourceInfo getSourceInfo();
}
