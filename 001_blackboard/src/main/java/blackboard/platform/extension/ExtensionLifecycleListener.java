package blackboard.platform.extension;

/**
 * Told when extensions are registered with or removed from the registry. Listeners are themselves
 * extensions of {@link #EXTENSION_POINT}.
 */
public interface ExtensionLifecycleListener
{
  String EXTENSION_POINT = "blackboard.platform.extensionLifecycleListener";

  /**
   * extensionId is the extension's unique identifier, made of the namespace plus the id.
   */
  void extensionRegistered(String extensionPoint, String extensionId);

  void extensionUnregistered(String extensionPoint, String extensionId);
}
