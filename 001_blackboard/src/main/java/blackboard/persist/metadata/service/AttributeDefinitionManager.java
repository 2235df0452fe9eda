package blackboard.persist.metadata.service;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.ReferenceAttribute;

import java.util.List;

/**
 * Access to the attribute definitions of entity types.
 */
public interface AttributeDefinitionManager
{
  /** @return the property attribute of the type with the name, or null. */
  PropertyAttributeDefinition getPropertyDefinition(DataType dataType, String name);

  /** @return the attributes of the type that refer to objects of other types. */
  List<ReferenceAttribute> getReferenceAttributes(DataType dataType);

  /** @return the id of the object the entity refers to through the attribute, or null. */
  Id getReferenceId(Object entity, AttributeDefinition definition);
}
