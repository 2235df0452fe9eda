package blackboard.platform.integration.service;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.IntegrationException;

/**
 * Implementations are found through the extension point named by EXTENSION_POINT, so that string
 * must not change.
 */
@PublicAPI
public interface IntegrationEventListener
{
  /**
   * Blackboard extension point name for integration event listener
   */
  public static final String EXTENSION_POINT = "blackboard.platform.integration.integrationEventListener";
  
  /**
   * Use this method to perform any cleanup when an Integration is deleted.
   * 
   * @param id - ID of the Integration to be deleted
   * @throws IntegrationException
   */
  public void integrationDeleted(Id id)
  throws IntegrationException;
  
  /**
   * Use this method to perform any cleanup when a User is released from an
   * Integration.
   * 
   * @param id - ID of the User being released
   * @throws IntegrationException
   */
  public void userDeintegrated(Id id)
  throws IntegrationException;
}
