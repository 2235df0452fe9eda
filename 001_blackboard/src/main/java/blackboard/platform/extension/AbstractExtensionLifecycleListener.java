package blackboard.platform.extension;

/**
 * Base listener that ignores every event; subclasses override the events they care about.
 */
public abstract class AbstractExtensionLifecycleListener implements ExtensionLifecycleListener
{
  /**
   * Does nothing; override it to react to registrations.
   */
  @Override
  public void extensionRegistered(String extensionPoint, String extensionId)
  {
  }

  /**
   * Does nothing; override it to react to removals.
   */
  @Override
  public void extensionUnregistered(String extensionPoint, String extensionId)
  {
  }
}
