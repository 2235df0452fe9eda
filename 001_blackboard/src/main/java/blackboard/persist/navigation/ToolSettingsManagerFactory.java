package blackboard.persist.navigation;

import blackboard.platform.BbServiceManager;

/**
 * Access to the tool settings manager service.
 */
public final class ToolSettingsManagerFactory
{
  /**
   * Not instantiable; only the static lookup is offered.
   */
  private ToolSettingsManagerFactory()
  {
  }

  public static ToolSettingsManager getInstance()
  {
    // The service is looked up again on every call; nothing is held here.
    return (ToolSettingsManager) BbServiceManager.safeLookupService(ToolSettingsManager.class);
  }
}
