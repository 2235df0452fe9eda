package blackboard.persist.metadata;

/**
 * A relationship to objects chosen with a picker: they are identified by one attribute and shown
 * by another.
 */
public interface PickerRelationship extends Relationship
{
  /**
   * Attribute whose value identifies a picked object.
   */
  PropertyAttributeDefinition getIdAttributeDefinition();

  /**
   * Attribute whose value is shown for a picked object.
   */
  PropertyAttributeDefinition getDisplayAttributeDefinition();

  /** @return the URL of the page where the related objects are picked. */
  String getPickerUrl();
}
