package blackboard.persist.metadata.service;

import blackboard.persist.metadata.AttributeDefinition;

/**
 * Provides the deletion handler of an attribute definition.
 */
public interface AttributeDeletionHandlerFactory
{
  /**
   * The handler returned acts for this one definition's removal.
   */
  AttributeDeletionHandler getDeleteHandler(AttributeDefinition definition);
}
