/*
 * Runs a registered handler on daemon threads. Each thread borrows one pooled connection, opens a
 * transacted session and polls the queue until told to stop. start creates and starts the
 * requested number of threads; stop flags them all before joining each one, so they wind down in
 * parallel. Each message is handled inside a session transaction: a successful handler call
 * commits the receipt, and a failed one commits the receipt together with a re-sent copy, up to a
 * retry limit taken from the config map. The user named in a message is set on the context for the
 * handler and purged afterwards.
 */
package blackboard.platform.messagequeue.impl.activemq;

import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.RETRY_COUNT;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueHandler;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class ActiveMQMessageQueueConsumer
{
  private final static int DEFAULT_RETRIES = 5;

  private final String _queueIdentifier;
  private final ActiveMQConnectionPool _connectionPool;
  private final MessageQueueHandler _handler;
  private final int _threadCount;
  private final boolean _exclusive;
  private final Map<String, String> _config;

  private final List<ConsumerThread> _consumers;

  public ActiveMQMessageQueueConsumer(
      String queueIdentifier,
      MessageQueueHandler handler,
      ActiveMQConnectionPool connectionPool,
      int threadCount,
      boolean exclusive,
      Map<String, String> config)
  {
    _queueIdentifier = queueIdentifier;
    _connectionPool = connectionPool;
    _handler = handler;
    _threadCount = threadCount;
    _exclusive = exclusive;
    _consumers = new ArrayList<ConsumerThread>(threadCount);
    _config = config;
  }

  public void start() throws MessageQueueException
  {
    try
    {
      ConsumerThread consumer = null;
      // Threads are named MessageQueueHandler-<queue>-<i>; for example, queue q with a count of 2
      // gives MessageQueueHandler-q-0 and MessageQueueHandler-q-1.
      for(int i = 0; i < _threadCount; i++)
      {
        consumer = new ConsumerThread(
                       String.format("MessageQueueHandler-%s-%d",
                       _queueIdentifier, i), _queueIdentifier,
                       _handler, _exclusive, _connectionPool, _config);
        _consumers.add(consumer);
        consumer.start();
      }
    }
    catch (Exception e)
    {
      // Stops the threads already started before the failure, so none of them keeps consuming for
      // a handler that was never registered.
      stop();
      throw new MessageQueueException("Couldn't register MessageQueueHandler",
                                      e);
    }
  }

  public void stop()
  {
    // All flags are cleared before any join, so the threads' 500 ms receive timeouts run at the
    // same time rather than one after another.
    for(ConsumerThread t : _consumers)
    {
      t.stopGracefully();
    }

    for(ConsumerThread t : _consumers)
    {
      try
      {
        t.join();
      }
      catch (InterruptedException e)
      {
        // An interrupted join is logged at debug level, and the remaining threads are still
        // joined.
        LogServiceFactory.getInstance().logDebug(
            "Interrupted while trying to wait for MessageQueue consumer thread to finish");
      }
    }
  }

  private static class ConsumerThread extends Thread implements Runnable
  {
    private final String _queueIdentifier;
    private final MessageQueueHandler _handler;
    private final ActiveMQConnectionPool _connectionPool;
    /**
     * volatile so that a stopGracefully call from another thread is seen by the receive loop.
     */
    private volatile boolean _alive;
    private int _numRetries;

    public ConsumerThread(String name, String queueIdentifier,
                         MessageQueueHandler handler, boolean exclusive,
                         ActiveMQConnectionPool connectionPool, Map<String,String> config)
    {
      super(name);
      // Daemon threads do not keep the JVM running.
      setDaemon(true);
      // An ActiveMQ destination option: with an exclusive consumer, the broker delivers the
      // queue's messages to only one consumer at a time.
      _queueIdentifier = exclusive ? queueIdentifier + "?consumer.exclusive=true"
          : queueIdentifier;
      _handler = handler;
      _connectionPool = connectionPool;
      _alive = true;

      String retriesStr = config.get(RETRY_COUNT);
      try
      {
        // A missing or empty value means 5; a non-numeric value is logged and also means 5.
        _numRetries = StringUtil.isEmpty(retriesStr) ? DEFAULT_RETRIES :
            Integer.parseInt(retriesStr);
      }
      catch(NumberFormatException e)
      {
        LogServiceFactory.getInstance().logError(
            "retryCount isn't a number, using the default value", e);
        _numRetries = DEFAULT_RETRIES;
      }
    }

    @Override
    public void run()
    {
      Connection con = null;
      Session session = null;
      MessageConsumer consumer = null;

      try
      {
        try
        {
          con = _connectionPool.get();
          // In a transacted session, a received message leaves the queue only when
          // session.commit() runs, and a retry sent in the same transaction is committed together
          // with that removal.
          session = con.createSession(true, Session.SESSION_TRANSACTED);
          consumer = session.createConsumer(session.createQueue(_queueIdentifier));
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logError(
            String.format("Error starting message handler for queue: %s",
                _queueIdentifier), e);
          // A setup failure ends the thread before the loop. consumer may then be null, but the
          // loop never uses it because _alive is false.
          _alive = false;
        }

        while(_alive)
        {
          try
          {
            // Receive a message with a 500 millisecond timeout
            Message msg = consumer.receive(500L);
            // The 500 ms timeout returns null on an idle queue, so the loop rechecks _alive at
            // least that often; a null result just goes round again.
            if(msg != null)
            {
              if(msg instanceof MapMessage)
              {
                MapMessage mapMsg = (MapMessage)msg;
                try
                {
                  // Set the user information on the ctx for ACL checking, etc
                  setContext(mapMsg);

                  // Pass off the message to the handler, commit it, if it fails
                  // add it to the queue again but do not pass it off to the
                  // handler.
                  _handler.onMessage(new ActiveMQMessageQueueMessage(mapMsg));
                  session.commit();
                }
                catch(Exception e)
                {
                  // If we catch an exception at this level, it means that the handler
                  // failed to process the message at all, so we re-queue it to try
                  // again.  If it fails after _numRetries or more, it's removed
                  // from the queue and logged as an error.
                  int retryCount = mapMsg.getIntProperty("retryCount");
                  // With the default limit of 5, a failed message whose retryCount property is 4
                  // is copied with prepareToRetryJMS and sent to the back of this queue. One at 5
                  // is logged as an error and dropped.
                  if(retryCount  < _numRetries)
                  {
                    LogServiceFactory.getInstance().logDebug(
                        "Message processing failed, putting back on the end of the queue",
                        e);
                    MapMessage retryMsg = session.createMapMessage();
                    ActiveMQMessageQueueMessage.prepareToRetryJMS(mapMsg,
                                                                  retryMsg);
                    MessageProducer send = session.createProducer(
                                              session.createQueue(_queueIdentifier));
                    send.send(retryMsg);
                    send.close();
                  }
                  else
                  {
                    LogServiceFactory.getInstance().logError(
                        String.format("Could not process message after trying %d times",
                            retryCount), e);
                  }
                  // Commits in both branches so that the failed original is removed; in the retry
                  // branch, the copy's send is committed in the same transaction.
                  session.commit();
                }
                finally
                {
                  // This is called after every message is handled, regardless of
                  // whether it is success or fail.
                  purgeContext();
                }
              }
              else
              {
                // Any message that is not a MapMessage is logged, and the commit below removes it
                // from the queue without calling the handler.
                LogServiceFactory.getInstance().logError(String.format(
                    "Received an unexpected message from queue: %s",
                    _queueIdentifier));

                // Just ack the unknown message, we don't know what it is so
                // we can't log it interestingly for the admin at this level.
                session.commit();
              }
            }
          }
          catch (JMSException e)
          {
            LogServiceFactory.getInstance().logError(String.format(
               "Error receiving message from queue: %s", _queueIdentifier), e);
            // A JMS failure while receiving, or one thrown while re-sending or committing after a
            // handler failure, ends this thread, and nothing here restarts it.
            _alive = false;
          }
        }
      }
      finally
      {
        try
        {
          // Cleanup runs however the loop ended: resources are closed in reverse order and the
          // connection is returned to the pool. An error here is logged, not thrown.
          if(consumer != null)
          {
            consumer.close();
          }

          if (session != null)
          {
            session.close();
          }

          if(con != null)
          {
            _connectionPool.release(con);
          }
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logError(String.format(
                  "Error stopping message queue handler for queue: %s",
                  _queueIdentifier), e);
        }
      }
    }

    /**
     *  Sets the context with our user information
     */
    private void setContext(Message msg) throws Exception
    {
      // The current context is cast to ContextImpl so that the user id can be set; a message
      // without a bbUser property leaves the user unset.
      ContextImpl ctx = (ContextImpl)ContextManagerFactory.getInstance().getContext();
      String userIdStr = msg.getStringProperty("bbUser");
      if(StringUtil.notEmpty(userIdStr))
      {
        ctx.setUserId(Id.generateId(User.DATA_TYPE, userIdStr));
      }
    }

    /**
     *  Resets all internal Context information to remove the users information
     */
    private void purgeContext()
    {
      // Purging after each message keeps one message's user from being seen while the next one is
      // handled.
      ContextManagerFactory.getInstance().purgeContext();
    }

    /**
     *  Stops the thread gracefully
     */
    public void stopGracefully()
    {
      // Only sets the flag; the thread exits once its current receive or handler call returns.
      _alive = false;
    }
  }
}
