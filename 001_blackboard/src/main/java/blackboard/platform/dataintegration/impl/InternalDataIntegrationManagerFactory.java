package blackboard.platform.dataintegration.impl;

import blackboard.base.IFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.dataintegration.DataIntegrationManager;

/**
 * This factory class provides methods for creating an instance of the DataIntegrationManager appropriate for use in
 * API code.
 */
@PublicAPI
public interface InternalDataIntegrationManagerFactory extends IFactory<DataIntegrationManager>
{
  /**
   * Extension point definition.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.internalDataIntegrationManagerFactory";

  /**
   * Overrides the IFactory.getInstance method to avoid casting the result.
   * 
   * @return an instance of the DataIntegrationManager.
   */
  DataIntegrationManager getInstance();
}
