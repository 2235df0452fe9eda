package blackboard.platform.nautilus.service.internal;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Factory for the InternalDiscoveryManager, which is the implementation registered at its extension
 * point.
 */
public class InternalDiscoveryManagerFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.internalDiscoveryManager";

  public static InternalDiscoveryManager getInstance()
  {
    return ExtensionRegistryFactory.getInstance().getExtension( EXTENSION_POINT );
  }
}
