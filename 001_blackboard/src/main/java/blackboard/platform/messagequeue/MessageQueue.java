package blackboard.platform.messagequeue;

/**
 * A named queue of messages, shared by all nodes of the cluster.
 */
public interface MessageQueue
{
  public void sendMessage(MessageQueueMessage message) throws MessageQueueException;

  /**
   * Registers the handler of the queue's messages, on one thread.
   *
   * @throws IllegalStateException when a handler is already registered
   */
  public void setMessageHandler(MessageQueueHandler handler) throws IllegalStateException, MessageQueueException;

  /**
   * As setMessageHandler(handler); exclusive makes this node the only consumer of the queue.
   */
  public void setMessageHandler(MessageQueueHandler handler, boolean exclusive)
      throws IllegalStateException, MessageQueueException;

  /**
   * As setMessageHandler(handler), with count threads handling messages.
   */
  public void setMessageHandler(MessageQueueHandler handler, int count)
      throws IllegalStateException, MessageQueueException;

  public void removeMessageHandler();

  /**
   * While true, setMessageHandler throws IllegalStateException.
   */
  public boolean getHasMessageHandler();
}
