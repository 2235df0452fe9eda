package blackboard.persist.metadata;

import blackboard.persist.metadata.impl.BasePropertyDefinition;

/**
 * Definition of an attribute holding a value of the entity itself.
 */
public interface PropertyAttributeDefinition extends AttributeDefinition
{
  /** The types of attribute values. */
  enum ValueType
  {
    Boolean, Integer, Long, Float, Date, DateTime, Time, ShortString, MediumString, LongString, UnlimitedString,
    FormattedText, Enum, UniqueId,
    /** the Id of a user, shown through the user it loads */
    LoadableUserId,
    /** the Id of a course, shown through the course it loads */
    LoadableCourseId
  }

  ValueType getValueType();

  /** @return true if the values are Ids of objects that are loaded to be shown. */
  default boolean isIdValueType()
  {
    return BasePropertyDefinition.isIdValueType( getValueType() );
  }

  /** @return true if the values are restricted to a list ({@link EnumeratedAttributeDefinition}). */
  boolean isEnumerated();

  /** @return the value of the attribute on the entity. */
  Object getValue(Object entity);
}
