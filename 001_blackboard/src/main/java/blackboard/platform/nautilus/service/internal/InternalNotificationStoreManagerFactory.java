package blackboard.platform.nautilus.service.internal;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Factory for the InternalNotificationStoreManager, which is the implementation registered at its
 * extension point.
 */
public class InternalNotificationStoreManagerFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.internalNotificationStoreManager";

  public static InternalNotificationStoreManager getInstance()
  {
    return ExtensionRegistryFactory.getInstance().getExtension( EXTENSION_POINT );
  }
}
