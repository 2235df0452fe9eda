package blackboard.platform.dataintegration.impl;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Retriever for the data integration log utility manager.
 *
 *
 */
@PublicAPI
public class InternalDataIntegrationLogUtilManagerFactory 
{

  /** The internal data integration log util manager. */
  private static final InternalDataIntegrationLogUtilManager _manager = (InternalDataIntegrationLogUtilManager) ExtensionRegistryFactory.getInstance().getExtension(
                                                                          InternalDataIntegrationLogUtilManager.EXTENSION_POINT);

  /**
   * Retrieve the data integration log util manager instance.
   * 
   * @return InternalDataIntegrationLogUtilManager The internal data integration log util manager instance.
   */
  public static InternalDataIntegrationLogUtilManager getInstance()
  {
    // Resolved once at class load; every caller shares the same manager instance, and it is null
    // if no extension was registered.
    return _manager;
  }

}
