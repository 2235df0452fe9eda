package blackboard.platform.messagequeue.impl.activemq;

import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.messagequeue.MessageQueueMessage;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * A MessageQueueMessage carried as a JMS MapMessage. The JMS properties "bbUser" (the sending
 * user, set as the receiver's context user) and "retryCount" travel with it.
 */
public class ActiveMQMessageQueueMessage implements MessageQueueMessage
{
  /**
   * Sent as a JMS property rather than a map value, so it never appears among getNames.
   */
  private static final String BB_USER = "bbUser";

  /**
   * HashMap: names come back in no particular order.
   */
  private final Map<String, Object> _values = new HashMap<String, Object>();

  public ActiveMQMessageQueueMessage()
  {
  }

  /**
   * Copies the values of a received message.
   */
  public ActiveMQMessageQueueMessage(MapMessage mapMsg) throws JMSException
  {
    for (Enumeration<?> names = mapMsg.getMapNames(); names.hasMoreElements();)
    {
      String name = (String) names.nextElement();
      // Only map values are copied; JMS properties such as retryCount and bbUser are not.
      _values.put(name, mapMsg.getObject(name));
    }
  }

  public Set<String> getNames()
  {
    // The live key set: removing a name from it removes that value.
    return _values.keySet();
  }

  public Object get(String name)
  {
    return _values.get(name);
  }

  public void set(String name, Object value)
  {
    _values.put(name, value);
  }

  /**
   * Copies the values of the message into the JMS message.
   */
  public static void toMapMessage(MessageQueueMessage message, MapMessage mapMsg) throws JMSException
  {
    for (String name : message.getNames())
    {
      // JMS setObject accepts only Strings, boxed primitives and byte arrays, matching
      // MessageQueueMessage.set; other values throw a JMSException.
      mapMsg.setObject(name, message.get(name));
    }
  }

  /**
   * Marks a new message: no retries yet, sent by the context user.
   */
  public static void prepareToSendJMS(MapMessage mapMsg) throws JMSException
  {
    // Starts at 0; each retry adds one, so the third retry carries 3.
    mapMsg.setIntProperty(ActiveMQConstants.RETRY_COUNT, 0);
    Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
    if (Id.isValid(userId))
    {
      mapMsg.setStringProperty(BB_USER, userId.toExternalString());
    }
  }

  /**
   * Copies a failed message into a new one, counting one more retry.
   */
  public static void prepareToRetryJMS(MapMessage failedMsg, MapMessage retryMsg) throws JMSException
  {
    for (Enumeration<?> names = failedMsg.getMapNames(); names.hasMoreElements();)
    {
      String name = (String) names.nextElement();
      // The body of a received JMS message is read-only, so the retry is a new message holding the
      // same values.
      retryMsg.setObject(name, failedMsg.getObject(name));
    }
    // Relies on the retryCount set by prepareToSendJMS: 0 becomes 1 on the first retry.
    retryMsg.setIntProperty(ActiveMQConstants.RETRY_COUNT, failedMsg.getIntProperty(ActiveMQConstants.RETRY_COUNT) + 1);
    // The user is carried over only when the failed message had one.
    if (failedMsg.propertyExists(BB_USER))
    {
      retryMsg.setStringProperty(BB_USER, failedMsg.getStringProperty(BB_USER));
    }
  }
}
