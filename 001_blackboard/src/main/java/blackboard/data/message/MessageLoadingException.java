package blackboard.data.message;

/**
 * Thrown when a message box, folder, message or attachment cannot be read.
 */
public class MessageLoadingException extends Exception
{
  private static final long serialVersionUID = 1L;

  public MessageLoadingException( String message )
  {
    super( message );
  }

  /**
   * Used when wrapping an IOException, so the underlying cause stays in the chain.
   */
  public MessageLoadingException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
