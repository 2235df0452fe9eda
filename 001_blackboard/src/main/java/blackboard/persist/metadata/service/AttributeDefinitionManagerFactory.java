package blackboard.persist.metadata.service;

import blackboard.platform.BbServiceManager;

/**
 * Access to the attribute definition manager service.
 */
public final class AttributeDefinitionManagerFactory
{
  private AttributeDefinitionManagerFactory()
  {
  }

  public static AttributeDefinitionManager getInstance()
  {
    // Looked up on every call; nothing is cached in this class.
    return (AttributeDefinitionManager) BbServiceManager.safeLookupService(AttributeDefinitionManager.class);
  }
}
