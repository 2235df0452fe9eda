package blackboard.platform.extension.impl;

import blackboard.platform.extension.Module;

import java.util.Map;

/**
 * A registered module with its extension points and extensions keyed by their id within the module.
 */
public interface ModuleDefinition extends Module
{
  void setNamespace( String namespace );

  /**
   * Keyed by each point's id within this module.
   */
  Map<String, ExtensionPointDefinition> getExtensionPoints();

  /**
   * Keyed the same way, by extension id.
   */
  Map<String, ExtensionDefinition> getExtensions();
}
