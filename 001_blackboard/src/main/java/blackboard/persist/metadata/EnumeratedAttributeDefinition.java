package blackboard.persist.metadata;

import java.util.List;

/**
 * Definition of an attribute whose values are restricted to a list.
 */
public interface EnumeratedAttributeDefinition extends PropertyAttributeDefinition
{
  List<EnumeratedValue> getEnumeratedValues();

  /** @return the listed value for the entity's value, or null. */
  EnumeratedValue fromEnumValue(Object enumValue);

  /** @return the listed value with the external string, or null. */
  EnumeratedValue fromExternalString(String externalString);
}
