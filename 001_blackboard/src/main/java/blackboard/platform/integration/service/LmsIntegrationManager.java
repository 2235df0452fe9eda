package blackboard.platform.integration.service;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.LmsIntegration;

import java.util.List;

/**
 * getIntegrationById may return null, which is why LmsProviderFactory checks its result and throws
 * when nothing is found.
 */
@PublicAPI
public interface LmsIntegrationManager
{
  /**
   * Retrieves an LmsIntegration by Id.
   *  
   * @param id
   *          the Integration Id to retrieve
   * @return the LmsIntegration that matches the provided Id.
   */
  public LmsIntegration getIntegrationById(Id id)
  throws IntegrationException;
  
  /**
   * Retrieves an LmsIntegration by GLC Id.
   *  
   * @param glcId
   *          the GLC Id as a String
   * @return the LmsIntegration that matches the provided GLC Id,
   *         null if no Integration found with the provided glcId
   */
  public LmsIntegration getIntegrationByGlcId(String glcId)
  throws IntegrationException;
  
  /**
   * Retrieves a list of all Integrations in the system, modified by
   * security settings
   *  
   * @return a list of all LmsIntegrations
   */
  public List<LmsIntegration> getAllIntegrations()
  throws IntegrationException;

  /**
   * Retrieves a Blackboard Learn-provisioned Integration that
   * is specially marked as hidden
   *  
   * @return the one hidden Integration
   */
  public LmsIntegration getHiddenIntegration()
  throws IntegrationException;
}
