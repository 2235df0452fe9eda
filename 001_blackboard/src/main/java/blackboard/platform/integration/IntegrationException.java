package blackboard.platform.integration;

/**
 * Thrown when an operation against an external LMS integration fails.
 */
public class IntegrationException extends RuntimeException
{
  /**
   * Unchecked, so methods that throw it, such as the connector lookup in IntegrationUtils, need
   * not declare it.
   */
  private static final long serialVersionUID = 1L;

  public IntegrationException()
  {
    super();
  }

  public IntegrationException( String message )
  {
    super( message );
  }

  public IntegrationException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public IntegrationException( Throwable cause )
  {
    super( cause );
  }
}
