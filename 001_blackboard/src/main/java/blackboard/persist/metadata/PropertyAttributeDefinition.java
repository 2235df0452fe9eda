package blackboard.persist.metadata;

/**
 * Definition of an attribute holding a value of the entity itself.
 */
public interface PropertyAttributeDefinition extends AttributeDefinition
{
  /** The types of attribute values. */
  enum ValueType
  {
    Boolean, Integer, Long, Float, Date, DateTime, Time, ShortString, MediumString, LongString, UnlimitedString,
    FormattedText, Enum, UniqueId
  }

  ValueType getValueType();

  /** @return true if the values are restricted to a list ({@link EnumeratedAttributeDefinition}). */
  boolean isEnumerated();

  /** @return the value of the attribute on the entity. */
  Object getValue(Object entity);
}
