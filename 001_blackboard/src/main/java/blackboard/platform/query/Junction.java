package blackboard.platform.query;

/**
 * Criteria joined by AND or OR.
 */
public interface Junction extends Criterion
{
  /**
   * Returns the junction so calls can be chained.
   */
  Junction add(Criterion criterion);

  /**
   * True when no criterion was added; nulls are not counted.
   */
  boolean isEmpty();
}
