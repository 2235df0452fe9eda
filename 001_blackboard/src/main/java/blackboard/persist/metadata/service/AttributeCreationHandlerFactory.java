package blackboard.persist.metadata.service;

import blackboard.persist.metadata.AttributeDefinition;

/**
 * Provides the creation handler of an attribute definition.
 */
public interface AttributeCreationHandlerFactory
{
  /**
   * The handler returned acts for this one definition.
   */
  AttributeCreationHandler getCreateHandler(AttributeDefinition definition);
}
