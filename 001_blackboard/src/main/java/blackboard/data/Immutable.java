package blackboard.data;

/**
 * An object that becomes read-only once it is marked complete; later changes throw
 * ImmutableException.
 */
public interface Immutable
{
  /**
   * Marks the object complete, so that it can no longer be changed.
   */
  public void setComplete();
}
