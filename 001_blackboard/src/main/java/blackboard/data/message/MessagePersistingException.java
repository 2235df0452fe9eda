package blackboard.data.message;

/**
 * Thrown when a message box, folder, message or attachment cannot be written or deleted.
 */
public class MessagePersistingException extends Exception
{
  private static final long serialVersionUID = 1L;

  public MessagePersistingException( String message )
  {
    super( message );
  }

  /**
   * Used when wrapping an IOException or other failure, so the cause stays in the chain.
   */
  public MessagePersistingException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
