package blackboard.persist.metadata;

/**
 * A picker relationship whose related objects are shown read-only.
 */
public interface PickerViewRelationship extends PickerRelationship
{
  /** @return the URL of the page showing a related object. */
  String getViewUrl();
}
