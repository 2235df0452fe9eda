package blackboard.platform.attributelist;

import blackboard.persist.metadata.PropertyAttributeDefinition;

/**
 * A column of an attribute list: the attribute it shows.
 */
public interface AttributeColumn
{
  /**
   * @return the definition of the attribute shown in the column
   */
  PropertyAttributeDefinition getAttribute();

  /**
   * @return true when the column shows the attribute of a referenced object rather than of the
   *         listed object itself
   */
  boolean isReference();
}
