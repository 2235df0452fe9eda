/*
 * Gives attribute creation and attribute deletion the same view-rebuilding behaviour. Each request
 * gets a new CustomObjectViewHandler bound to the given definition, so no handler state is shared
 * between events.
 */
package blackboard.caliper.persist.metadata.service.impl;

import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.service.AttributeCreationHandler;
import blackboard.persist.metadata.service.AttributeCreationHandlerFactory;
import blackboard.persist.metadata.service.AttributeDeletionHandler;
import blackboard.persist.metadata.service.AttributeDeletionHandlerFactory;

public class CustomObjectViewHandlerFactory implements AttributeCreationHandlerFactory, 
  AttributeDeletionHandlerFactory {

  @Override
  public AttributeCreationHandler getCreateHandler(AttributeDefinition definition) {
    return new CustomObjectViewHandler(definition);
  }

  @Override
  public AttributeDeletionHandler getDeleteHandler(AttributeDefinition definition) {
    return new CustomObjectViewHandler(definition); 
  }

}
