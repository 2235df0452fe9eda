package blackboard.platform.integration;

/**
 * Thrown when a user authenticated correctly but the password change is forced by the integration.
 */
public class PasswordChangeForcedException extends Exception
{
  /**
   * Checked, unlike IntegrationException, so callers must handle the forced change explicitly.
   */
  private static final long serialVersionUID = 1L;

  public PasswordChangeForcedException()
  {
    super();
  }

  public PasswordChangeForcedException( String message )
  {
    super( message );
  }

  public PasswordChangeForcedException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public PasswordChangeForcedException( Throwable cause )
  {
    super( cause );
  }
}
