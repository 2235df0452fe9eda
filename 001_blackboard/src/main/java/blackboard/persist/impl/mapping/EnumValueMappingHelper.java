package blackboard.persist.impl.mapping;

/**
 * Converts Java enum constants to and from their database values: the values of an
 * {@link EnumValueMapping} annotation on the enum, or the constant names if it has none.
 */
public final class EnumValueMappingHelper
{
  private EnumValueMappingHelper()
  {
  }

  /** @return the database value of the constant, or null for null. */
  public static String getMapping(Enum<?> value)
  {
    if (value == null)
    {
      return null;
    }
    EnumValueMapping mapping = value.getDeclaringClass().getAnnotation(EnumValueMapping.class);
    if (mapping != null)
    {
      // Reordering the enum's constants changes which value each one stores.
      return mapping.values()[value.ordinal()];
    }
    return value.name();
  }

  /** @return the constant stored as the database value, or null if none is. */
  public static <E extends Enum<E>> E getEnum(Class<E> enumClass, String dbValue)
  {
    if (dbValue == null)
    {
      return null;
    }
    // A linear, case-sensitive match without trimming; if two constants share a value, the first
    // declared wins.
    for (E constant : enumClass.getEnumConstants())
    {
      if (dbValue.equals(getMapping(constant)))
      {
        return constant;
      }
    }
    return null;
  }
}
