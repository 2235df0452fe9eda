package blackboard.data.gradebook.impl;

/**
 * Thrown when an outcome definition has no outcome for the requested course membership.
 */
public class NoSuchOutcomeException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Thrown by OutcomeDefinition.findOutcome with the requested membership id in the message.
   */
  public NoSuchOutcomeException( String message )
  {
    super( message );
  }
}
