package blackboard.data.gradebook.impl;

/**
 * An attempt of a course member at a gradable item.
 */
public interface IAttempt
{
  /** The grading state of an attempt. */
  public enum Status
  {
    /**
     * Only COMPLETED counts as complete for the last-attempt filter; NEEDS_GRADING does not.
     */
    NOT_ATTEMPTED, ABANDONED, IN_PROGRESS, SUSPENDED, CANCELLED, NEEDS_GRADING, COMPLETED
  }

  public Status getStatus();

  public void setStatus( Status status );

  public float getScore();

  public void setScore( float score );
}
