package blackboard.platform.messagequeue;

import java.util.Set;

/**
 * A message: named values sent through a MessageQueue.
 */
public interface MessageQueueMessage
{
  /**
   * The names that get returns a value for.
   */
  public Set<String> getNames();

  /**
   * The value under the name; null when there is none.
   */
  public Object get(String name);

  /**
   * Sets a value; values are Strings, boxed primitives or byte arrays.
   */
  public void set(String name, Object value);
}
