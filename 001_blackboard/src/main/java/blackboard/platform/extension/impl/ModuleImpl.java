/*
 * Holds one namespace plus two maps keyed by module id, one of extension point definitions and one
 * of extension definitions. The lookup methods read these maps, and the map getters hand out the
 * live maps, so entries put through them are what later lookups find.
 */
package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;

import java.util.HashMap;
import java.util.Map;

public class ModuleImpl implements ModuleDefinition
{

  private final Map<String,ExtensionPointDefinition> _extensionPoints = new HashMap<String,ExtensionPointDefinition>();
  private final Map<String,ExtensionDefinition> _extensions = new HashMap<String,ExtensionDefinition>();
  private String _namespace;
  
  public ModuleImpl(String namespace)
  {
    _namespace = namespace;
  }
  
  public String getNamespace()
  {
    return _namespace;
  }
  
  public void setNamespace(String namespace)
  {
    _namespace = namespace;
  }

  /**
   * Returns null when nothing is stored under the id; the same holds for getExtension.
   */
  public ExtensionPoint getExtensionPoint(String moduleId)
  {
    return _extensionPoints.get(moduleId);
  }

  public Extension getExtension(String moduleId)
  {
    return _extensions.get(moduleId);
  }

  public Map<String, ExtensionPointDefinition> getExtensionPoints()
  {
    return _extensionPoints;
  }

  public Map<String, ExtensionDefinition> getExtensions()
  {
    return _extensions;
  }

}
