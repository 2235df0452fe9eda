package blackboard.platform.integration.provider;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.exchange.AnnouncementXO;

/**
 * Defines a connector that provides integration for announcements.
 *
 */
@PublicAPI
public interface AnnouncementProvider extends IntegrationProvider
{
  /**
   * Pushes announcement data to an external system.
   *
   * @param xo AnnouncementXO containing announcement data to create.
   * @throws IntegrationException
   */
  public void createAnnouncement(AnnouncementXO xo)
  throws IntegrationException;

  /**
   * Deletes an announcement in an external system based on data in the given AnnouncementXO.
   *
   * @param xo AnnouncementXO containing data pointing to the announcement to delete.
   * @throws IntegrationException
   */
  public void deleteAnnouncement(AnnouncementXO xo)
  throws IntegrationException;
}
