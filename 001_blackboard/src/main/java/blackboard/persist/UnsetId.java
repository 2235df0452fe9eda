package blackboard.persist;

/**
 * An id which holds no value; used for objects that are not yet persisted.
 */
public class UnsetId extends Id
{
  private static final long serialVersionUID = 1L;

  public UnsetId()
  {
    super(DataType.NULL_DATA_TYPE);
  }

  public UnsetId(DataType dataType)
  {
    super(dataType);
  }

  @Override
  public boolean isSet()
  {
    // Never set, so DatabaseContainer.isValidId rejects it and XmlIdAdapter writes null for it.
    return false;
  }

  @Override
  public boolean equals(Object other)
  {
    // All unset ids are equal whatever their data type.
    return other instanceof UnsetId;
  }

  @Override
  public int compareTo(Id other)
  {
    // Unset ids sort before all set ids.
    return other instanceof UnsetId ? 0 : -1;
  }

  @Override
  public int hashCode()
  {
    // Constant, because all unset ids are equal.
    return 0;
  }

  @Override
  public String toExternalString()
  {
    return "";
  }

  @Override
  public String toString()
  {
    return "UnsetId";
  }

  @Override
  public void setContainer()
  {
    // an unset id belongs to no container
  }
}
