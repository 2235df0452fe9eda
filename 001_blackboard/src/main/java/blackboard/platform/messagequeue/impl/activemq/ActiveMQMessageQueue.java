/*
 * Sends and receives messages on one named ActiveMQ queue. Each send borrows a pooled connection
 * and returns it afterwards. Registering a handler creates an ActiveMQMessageQueueConsumer, which
 * runs its own threads on connections from the same pool. _consumer is the only mutable state: at
 * most one handler is registered at a time, and a second registration fails until
 * removeMessageHandler or shutdown clears it. JMS work runs inside AccessController.doPrivileged,
 * and checked failures are unwrapped from PrivilegedActionException back into
 * MessageQueueException.
 */
package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueueMessage;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * An implementation of MessageQueue backed by ActiveMQ.
 */
public class ActiveMQMessageQueue implements MessageQueue
{
  /**
   * Queue name used for sending here and for receiving in the consumer.
   */
  private final String _identifier;
  private final Map<String, String> _config;

  private final ActiveMQConnectionPool _connectionPool;
  /**
   * Non-null exactly while a handler is registered, which is what getHasMessageHandler reports.
   */
  private ActiveMQMessageQueueConsumer _consumer;

  /**
   * The constructor. The configuration map is passed on to the consumers
   * created when a message handler is registered.
   *
   * @param identifier the unique identifier of this MessageQueue
   * @param connectionPool the ActiveMQConnectionPool configured for this ActiveMQ instance
   * @param config the configuration of this ActiveMQ queue
   */
  public ActiveMQMessageQueue(String identifier,
      ActiveMQConnectionPool connectionPool, Map<String, String> config)
  {
    _identifier = identifier;

    _config = config;
    _connectionPool = connectionPool;
  }

  /**
   * Removes the MessageHandler
   *
   * @throws JMSException
   */
  public void shutdown() throws JMSException
  {
    removeMessageHandler();
  }

  @Override
  public void sendMessage(final MessageQueueMessage message)
      throws MessageQueueException
  {
    try
    {
      // Permission checks stop at this class's own frame, so callers with fewer permissions can
      // still open JMS resources. doPrivileged wraps the checked MessageQueueException in a
      // PrivilegedActionException, which is unwrapped below.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run() throws MessageQueueException
        {
          Connection con = null;
          Session session = null;
          MessageProducer producer = null;
          try
          {
            try
            {
              con = _connectionPool.get();
              // A non-transacted AUTO_ACKNOWLEDGE session delivers the send at once, with no
              // commit needed.
              session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
              producer = session.createProducer(
                  session.createQueue(_identifier));
              MapMessage toSend = session.createMapMessage();
              // The message content is copied into a JMS MapMessage, and the send-time preparation
              // is applied to it afterwards.
              ActiveMQMessageQueueMessage.toMapMessage(message, toSend);
              ActiveMQMessageQueueMessage.prepareToSendJMS(toSend);
              producer.send(toSend);
            }
            finally
            {
              // Resources are closed in the reverse order of creation, and the connection goes
              // back to the pool even when the send throws.
              if (producer != null)
              {
                producer.close();
              }

              if (session != null)
              {
                session.close();
              }

              if (con != null)
              {
                _connectionPool.release(con);
              }
            }
            return null;
          }
          catch(JMSException e)
          {
            throw new MessageQueueException("Could not send message.", e);
          }
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // Only checked exceptions arrive here. A MessageQueueException is rethrown as it is, and any
      // other cause is wrapped in one.
      Exception cause = e.getException();
      if(cause instanceof MessageQueueException)
      {
        throw (MessageQueueException)cause;
      }
      else
      {
        throw new MessageQueueException(cause);
      }
    }
  }

  // Note, do not provide javadocs. We want clients to program to the interface.
  @Override
  public void setMessageHandler(MessageQueueHandler handler)
    throws IllegalStateException, MessageQueueException
  {
    // Defaults to one consumer thread, not exclusive.
    setMessageHandler(handler, 1, false);
  }
  
  // Note, do not provide javadocs. We want clients to program to the interface.
  @Override
  public void setMessageHandler(MessageQueueHandler handler, boolean exclusive)
    throws IllegalStateException, MessageQueueException
  {
    setMessageHandler(handler, 1, exclusive);
  }
  
  // Note, do not provide javadocs. We want clients to program to the interface.
  @Override
  public void setMessageHandler(MessageQueueHandler handler, int count)
    throws IllegalStateException, MessageQueueException
  {
    setMessageHandler(handler, count, false);
  }
  
  private void setMessageHandler(final MessageQueueHandler handler, final int count,
                                 final boolean exclusive)
    throws IllegalStateException, MessageQueueException
  {
    // One handler per queue; callers must remove the current handler before setting another.
    if(_consumer != null)
    {
      throw new IllegalStateException("Message handler is already registered.");
    }

    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run() throws MessageQueueException
        {
          // The consumer is stored before start() launches its threads; for example, count 3 gives
          // three threads that all receive from this queue.
          _consumer = new ActiveMQMessageQueueConsumer(_identifier, handler,
                              _connectionPool, count, exclusive, _config);
          _consumer.start();
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      Exception cause = e.getException();
      if(cause instanceof MessageQueueException)
      {
        throw (MessageQueueException)cause;
      }
      else
      {
        throw new MessageQueueException(cause);
      }
    }
  }

  @Override
  public void removeMessageHandler()
  {
    if(_consumer != null)
    {
      AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        @Override
        public Object run()
        {
          // stop() waits for the consumer threads to finish, and only then is the field cleared so
          // a new handler can be registered.
          _consumer.stop();
          _consumer = null;
          return null;
        }
      });
    }
  }

  @Override
  public boolean getHasMessageHandler()
  {
    return (_consumer != null);
  }

  public String getIdentifier()
  {
    return _identifier;
  }
}
