package blackboard.platform.integration.extension;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.service.IntegrationEventListener;

/**
 * Listener for changes to the integration setup or status.
 * 
 */
@PublicAPI
public abstract class AbstractIntegrationEventListener
  implements IntegrationEventListener
{
  /**
   * @see blackboard.platform.integration.service.IntegrationEventListener#integrationDeleted(blackboard.persist.Id)
   */
  public void integrationDeleted(Id integrationId)
  {
    // default implementation does nothing
  }

  /**
   * @see blackboard.platform.integration.service.IntegrationEventListener#userDeintegrated(blackboard.persist.Id)
   */
  public void userDeintegrated(Id userId)
  {
    // default implementation does nothing
  }

}
