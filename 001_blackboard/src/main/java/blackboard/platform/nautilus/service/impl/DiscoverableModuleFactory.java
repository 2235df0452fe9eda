package blackboard.platform.nautilus.service.impl;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.nautilus.DiscoverableModule;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives access to the discoverable modules registered at the discoverable module extension point.
 */
public class DiscoverableModuleFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.discoverableModule";

  private DiscoverableModuleFactory()
  {
  }

  /**
   * @return all registered discoverable modules
   */
  public static Collection<DiscoverableModule> getDiscoverableModules()
  {
    // The extension registry is queried again on every call; nothing is cached here.
    return ExtensionRegistryFactory.getInstance().getExtensions( EXTENSION_POINT );
  }

  /**
   * @return per source type of each registered module, that module's map from an event type to the
   *         event type its settings are registered under
   */
  public static Map<String, Map<String, String>> getEventTypeToSettingsEventTypeMap()
  {
    Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
    for ( DiscoverableModule module : getDiscoverableModules() )
    {
      // Keyed by source type. If two modules report the same source type, the one met later in
      // iteration replaces the earlier one's map.
      result.put( module.getSourceInfo().getType(), module.getEventTypeToSettingsEventTypeMap() );
    }
    return result;
  }
}
