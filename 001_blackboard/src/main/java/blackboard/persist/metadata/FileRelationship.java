package blackboard.persist.metadata;

/**
 * A relationship to files of the content system.
 */
public interface FileRelationship extends Relationship
{
}
