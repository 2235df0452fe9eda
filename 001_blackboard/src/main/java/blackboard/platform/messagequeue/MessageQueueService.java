package blackboard.platform.messagequeue;

/**
 * Gives the message queues by name.
 */
public interface MessageQueueService
{
  /**
   * The queue with this identifier, created on first use.
   */
  public MessageQueue getQueue(String identifier) throws MessageQueueException;
}
