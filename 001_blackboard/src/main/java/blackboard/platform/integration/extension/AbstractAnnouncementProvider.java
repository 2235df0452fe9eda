/*
 * Base for announcement providers that keeps the integration context from
 * AbstractIntegrationProvider. Both announcement operations throw IntegrationException until a
 * subclass overrides them.
 */
package blackboard.platform.integration.extension;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.exchange.AnnouncementXO;
import blackboard.platform.integration.provider.AnnouncementProvider;

@PublicAPI
public abstract class AbstractAnnouncementProvider extends
    AbstractIntegrationProvider implements AnnouncementProvider
{
  /**
   * @see blackboard.platform.integration.provider.AnnouncementProvider#createAnnouncement(blackboard.platform.integration.exchange.AnnouncementXO)
   */
  public void createAnnouncement(AnnouncementXO annc)
  {
    // The announcement argument is never read here; creation fails for every input.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.AnnouncementProvider#deleteAnnouncement(blackboard.platform.integration.exchange.AnnouncementXO)
   */
  public void deleteAnnouncement(AnnouncementXO announcementXO)
  {
    // Deletion likewise fails for every argument unless overridden.
    throw new IntegrationException("Method not implemented");
  }
}
