package blackboard.platform.nautilus;

/**
 * Thrown when a notification cannot be distributed to its recipients.
 */
public class DistributionException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * This is a checked exception, so callers of postNotifications must handle or declare it.
   */
  public DistributionException()
  {
    super();
  }

  public DistributionException( String message )
  {
    super( message );
  }

  public DistributionException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public DistributionException( Throwable cause )
  {
    super( cause );
  }
}
