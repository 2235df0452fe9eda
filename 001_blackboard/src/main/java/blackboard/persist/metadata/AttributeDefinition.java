package blackboard.persist.metadata;

import blackboard.persist.DataType;

/**
 * Definition of an attribute of an entity type: its name, display label and visibility.
 */
public interface AttributeDefinition
{
  /**
   * Name the attribute is looked up by; class-derived properties also use it as their label.
   */
  String getName();

  String getLabel();

  /** @return the data type of the entities the attribute belongs to. */
  DataType getEntityDataType();

  boolean isUserVisible();

  /** @return true if the value must not be shown to users without rights to it. */
  boolean isSecure();
}
