package blackboard.platform.extension;

import blackboard.platform.extension.source.ExtensionSourceInfo;

import java.util.Properties;

/**
 * A registered implementation of an {@link ExtensionPoint}, declared by a {@link Module}.
 */
public interface Extension
{
  ExtensionPoint getExtensionPoint();

  String getExtensionPointIdentifier();

  Module getModule();

  /**
   * The module's namespace.
   */
  String getModuleIdentifier();

  /**
   * @return the module namespace plus the extension id, unique across all modules
   */
  String getUniqueIdentifier();

  Properties getProperties();

  /**
   * @return a new (or, for singletons, the shared) instance of this extension
   */
  Object newInstance() throws ExtensionInstantiationException;

  /**
   * True when the extension came from a plug-in rather than the platform.
   */
  boolean isFromPlugin();

  ExtensionSourceInfo getSourceInfo();

  boolean isSingleton();
}
