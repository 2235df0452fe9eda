package blackboard.platform.integration;

/**
 * Thrown when a user authenticated correctly but must change the password before continuing.
 */
public class PasswordChangeRequiredException extends Exception
{
  /**
   * Checked, so callers must handle the required change explicitly. It is kept separate from
   * PasswordChangeForcedException.
   */
  private static final long serialVersionUID = 1L;

  public PasswordChangeRequiredException()
  {
    super();
  }

  public PasswordChangeRequiredException( String message )
  {
    super( message );
  }

  public PasswordChangeRequiredException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public PasswordChangeRequiredException( Throwable cause )
  {
    super( cause );
  }
}
