package blackboard.persist.metadata;

/**
 * Definition of an attribute relating an entity to other objects.
 */
public interface RelationshipAttributeDefinition extends AttributeDefinition
{
  /**
   * Raw type: the holder, related and key types are left open by the definition.
   */
  Relationship getRelationship();
}
