package blackboard.platform.reporting;

/**
 * Thrown when a reporting operation (loading, running or storing a report) fails.
 */
public class ReportingException extends RuntimeException
{
  /**
   * Unchecked, so callers are not forced to catch it, unlike ImportValidationException.
   */
  private static final long serialVersionUID = 1L;

  public ReportingException()
  {
    super();
  }

  public ReportingException( String message )
  {
    super( message );
  }

  public ReportingException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public ReportingException( Throwable cause )
  {
    super( cause );
  }
}
