package blackboard.platform.gradebook2;

/**
 * Thrown when a gradebook operation fails.
 */
public class GradebookException extends RuntimeException
{
  /**
   * Unchecked, so callers need not declare it. The serial version is fixed.
   */
  private static final long serialVersionUID = 1L;

  public GradebookException()
  {
    super();
  }

  public GradebookException( String message )
  {
    super( message );
  }

  public GradebookException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public GradebookException( Throwable cause )
  {
    super( cause );
  }
}
