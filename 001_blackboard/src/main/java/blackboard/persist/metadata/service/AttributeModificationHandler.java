package blackboard.persist.metadata.service;

/**
 * Handles both the creation and the removal of an attribute definition.
 */
public interface AttributeModificationHandler extends AttributeCreationHandler, AttributeDeletionHandler
{
}
