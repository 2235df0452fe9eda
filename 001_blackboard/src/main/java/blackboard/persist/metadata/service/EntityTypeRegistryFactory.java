package blackboard.persist.metadata.service;

import blackboard.platform.BbServiceManager;

/**
 * Access to the entity type registry service.
 */
public final class EntityTypeRegistryFactory
{
  private EntityTypeRegistryFactory()
  {
  }

  public static EntityTypeRegistry getInstance()
  {
    // Looked up on every call; nothing is cached in this class.
    return (EntityTypeRegistry) BbServiceManager.safeLookupService(EntityTypeRegistry.class);
  }
}
