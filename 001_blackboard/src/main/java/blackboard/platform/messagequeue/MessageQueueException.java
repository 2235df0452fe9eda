package blackboard.platform.messagequeue;

/**
 * A message queue could not be reached, or a message not sent or handled.
 */
public class MessageQueueException extends Exception
{
  /**
   * Fixed so the serialized form stays stable as long as this class does not change.
   */
  private static final long serialVersionUID = 1L;

  public MessageQueueException(String message)
  {
    super(message);
  }

  public MessageQueueException(Throwable cause)
  {
    super(cause);
  }

  public MessageQueueException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
