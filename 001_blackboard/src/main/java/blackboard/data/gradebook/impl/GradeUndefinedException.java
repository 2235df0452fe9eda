package blackboard.data.gradebook.impl;

/**
 * Thrown when a grade cannot be shown or scaled because its scale or score is not defined.
 */
public class GradeUndefinedException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Carries only a message; no cause is attached.
   */
  public GradeUndefinedException( String message )
  {
    super( message );
  }
}
