package blackboard.platform.messagequeue;

/**
 * Receives the messages of a queue. A handler that throws gets the message again later, up to the
 * queue's retry count.
 */
public interface MessageQueueHandler
{
  /**
   * Any exception, not only MessageQueueException, causes the message to be delivered again.
   */
  public void onMessage(MessageQueueMessage message) throws Exception;
}
