package blackboard.platform.extension.source;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.extension.impl.ExtensionManagerImpl;

/**
 * Adds and removes the sources whose modules make up the extension registry.
 */
public interface ExtensionSourceManager
{
  /**
   * Hands out the same manager object that ExtensionRegistryFactory returns.
   */
  IFactory<ExtensionSourceManager> Factory = SingletonFactory.getFactory( ExtensionManagerImpl.getInstance() );

  void addExtensionSource( ExtensionSource source );

  void removeExtensionSource( ExtensionSource source );
}
