package blackboard.persist;

/**
 * Id of a new object of a given data type whose key is assigned from the database sequence
 * when the object is first persisted. Until then it is not set.
 */
public class SequenceId extends UnsetId
{
  private static final long serialVersionUID = 1L;

  public SequenceId(DataType dataType)
  {
    super(dataType);
  }

  @Override
  public boolean equals(Object other)
  {
    // Each new id stands for a different, not yet stored object.
    return this == other;
  }

  @Override
  public int hashCode()
  {
    // Identity hash to match identity equality, replacing UnsetId's constant 0.
    return System.identityHashCode(this);
  }

  @Override
  public String toString()
  {
    return "SequenceId{dataType=" + getDataType() + "}";
  }
}
