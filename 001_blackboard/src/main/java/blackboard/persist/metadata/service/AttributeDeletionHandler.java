package blackboard.persist.metadata.service;

/**
 * Work done in the database when an attribute definition is removed.
 */
public interface AttributeDeletionHandler
{
  /**
   * Removal has no rollback step in this interface, unlike creation.
   */
  void handleRemove() throws Exception;
}
