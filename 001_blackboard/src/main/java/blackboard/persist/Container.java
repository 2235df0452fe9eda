package blackboard.persist;

/**
 * The store objects are persisted to; knows which ids are valid within it.
 */
public interface Container
{
  /**
   * @return true if the id is set and belongs to this container.
   */
  boolean isValidId(Id id);
}
