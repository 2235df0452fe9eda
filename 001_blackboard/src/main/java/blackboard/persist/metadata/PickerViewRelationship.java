package blackboard.persist.metadata;

/**
 * A picker relationship whose related objects are shown read-only.
 */
public interface PickerViewRelationship extends PickerRelationship
{
}
