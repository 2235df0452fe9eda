package blackboard.persist.metadata;

/**
 * A relationship to text values.
 */
public interface StringRelationship extends Relationship
{
}
