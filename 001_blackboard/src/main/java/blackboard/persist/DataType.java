package blackboard.persist;

import blackboard.platform.api.PublicAPI;

import java.io.Serializable;

/**
 * Identifies the type of a persistent object by its class.
 */
@PublicAPI
public class DataType implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** Type of ids which do not belong to any persistent class. */
  public static final DataType NULL_DATA_TYPE = new DataType(Object.class);

  private final Class<?> _typeClass;

  public DataType(Class<?> typeClass)
  {
    _typeClass = typeClass;
  }

  public Class<?> getTypeClass()
  {
    return _typeClass;
  }

  /**
   * @return the fully qualified name of the type class.
   */
  public String getName()
  {
    return _typeClass.getName();
  }

  /**
   * Name of the database loader registered for the type: the simple class name followed by
   * "DbLoader" (Content -> ContentDbLoader).
   */
  public static String toDbLoaderType(DataType dataType)
  {
    // Only the simple name is used, so two classes with the same simple name map to the same
    // loader.
    return dataType.getTypeClass().getSimpleName() + "DbLoader";
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    // Equality is by class only, so a deserialized copy equals the constant it was written from.
    return obj instanceof DataType && _typeClass.equals(((DataType) obj)._typeClass);
  }

  @Override
  public int hashCode()
  {
    return _typeClass.hashCode();
  }

  @Override
  public String toString()
  {
    return getName();
  }
}
