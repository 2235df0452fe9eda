package blackboard.persist.metadata;

import java.util.List;

/**
 * Definition of an attribute whose values are restricted to a list.
 */
public interface EnumeratedAttributeDefinition extends PropertyAttributeDefinition
{
  /** One allowed value of an enumerated attribute. */
  interface EnumeratedValue
  {
    /** @return the value as held by the entity. */
    Object getEnumValue();

    /** @return the value as stored and exchanged as text. */
    String getExternalString();

    /**
     * Text shown for the value; for class-derived enumerations it equals the external string.
     */
    String getLabel();

    boolean isAvailable();
  }

  /**
   * The values that fromEnumValue and fromExternalString search, in list order.
   */
  List<EnumeratedValue> getEnumeratedValues();

  /** @return the listed value for the entity's value, or null. */
  EnumeratedValue fromEnumValue(Object enumValue);

  /** @return the listed value with the external string, or null. */
  EnumeratedValue fromExternalString(String externalString);
}
