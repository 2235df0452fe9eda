package blackboard.data;

/**
 * Thrown on an attempt to change a value that is read-only.
 */
public class ImmutableException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Uses a generic message for callers that have nothing more specific to report.
   */
  public ImmutableException()
  {
    super( "The object can not be modified." );
  }

  public ImmutableException( String message )
  {
    super( message );
  }
}
