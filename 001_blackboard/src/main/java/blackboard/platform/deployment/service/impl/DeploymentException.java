package blackboard.platform.deployment.service.impl;

/**
 * Thrown when a deployment cannot be delivered.
 */
public class DeploymentException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public DeploymentException()
  {
    super();
  }

  public DeploymentException( String message )
  {
    super( message );
  }

  /**
   * Keeps the cause, so the failure that stopped delivery stays in the stack trace.
   */
  public DeploymentException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public DeploymentException( Throwable cause )
  {
    super( cause );
  }
}
