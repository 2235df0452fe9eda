package blackboard.persist.metadata.impl;

import blackboard.persist.metadata.PropertyAttributeDefinition;

/**
 * Helpers for property attribute definitions.
 */
public final class BasePropertyDefinition
{
  private BasePropertyDefinition()
  {
  }

  /** @return true if values of the type are object ids. */
  public static boolean isIdValueType(PropertyAttributeDefinition.ValueType type)
  {
    return type == PropertyAttributeDefinition.ValueType.LoadableUserId
        || type == PropertyAttributeDefinition.ValueType.LoadableCourseId;
  }
}
