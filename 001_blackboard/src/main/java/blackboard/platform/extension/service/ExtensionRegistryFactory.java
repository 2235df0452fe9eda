package blackboard.platform.extension.service;

import blackboard.platform.extension.impl.ExtensionManagerImpl;

/**
 * Use this factory to retrieve the {@link ExtensionRegistry}.
 */
public class ExtensionRegistryFactory
{
  /**
   * Static access only; never instantiated.
   */
  private ExtensionRegistryFactory()
  {
  }

  public static ExtensionRegistry getInstance()
  {
    // The registry is the extension manager singleton itself.
    return ExtensionManagerImpl.getInstance();
  }
}
