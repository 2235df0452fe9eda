package blackboard.platform.nautilus;

/**
 * Thrown when a notification cannot be created, stored or loaded.
 */
public class NotificationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * This exception is unchecked, so it can pass through callers without being declared, unlike
   * DistributionException.
   */
  public NotificationException()
  {
    super();
  }

  public NotificationException( String message )
  {
    super( message );
  }

  public NotificationException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public NotificationException( Throwable cause )
  {
    super( cause );
  }
}
