package blackboard.platform.messagequeue.impl.activemq;

import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.CONNECTION_POOL_INIT;
import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.CONNECTION_POOL_MAX_IDLE;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.util.StringUtil;

import java.util.Map;

import javax.jms.Connection;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.StackObjectPool;

/**
 * Handles pooling of ActiveMQConnections
 */
public class ActiveMQConnectionPool
{
  /**
   * Pool of JMS connections for one ActiveMQ instance. makeObject creates a connection,
   * activateObject starts it on borrow, passivateObject stops it on return, and destroyObject
   * closes it.
   */
  private final ObjectPool _pool;
  private static final int DEFAULT_MAX_IDLE = 5;
  private static final int DEFAULT_INIT_IDLE = 5;

  /**
   *  Create a connection pool given a configured ActiveMQConnectionFactory and
   *  a map with the key-value pairs found within the <code>queue</code> element.
   *  <code>ActiveMQConnectionPool</code> looks for the following properties: maxIdleConnections
   *  and initConnections
   *
   *  @param factory the configured <code>ActiveMQConnectionFactory</code>
   *  @param config the config property map, pass in an empty map if you do not wish to configure any of the properties
   */
  public ActiveMQConnectionPool(ActiveMQConnectionFactory factory,
      Map<String, String> config)
  {
    String maxIdleStr = config.get(CONNECTION_POOL_MAX_IDLE);
    String initIdleStr = config.get(CONNECTION_POOL_INIT);

    int maxIdle;
    try
    {
      // A missing or empty value falls back to 5. A value that isn't a number is logged and also
      // falls back to 5.
      maxIdle = StringUtil.notEmpty(maxIdleStr) ?
          Integer.parseInt(maxIdleStr) : DEFAULT_MAX_IDLE;
    }
    catch(NumberFormatException e)
    {
      LogServiceFactory.getInstance().logError(
          "maxIdleConnections isn't a number, using the default value.", e);
      maxIdle = DEFAULT_MAX_IDLE;
    }

    int initIdle;
    try
    {
      initIdle = StringUtil.notEmpty(initIdleStr) ?
          Integer.parseInt(initIdleStr) : DEFAULT_INIT_IDLE;
    }
    catch(NumberFormatException e)
    {
      LogServiceFactory.getInstance().logError(
          "initConnections isn't a number, using the default value.", e);
      initIdle = DEFAULT_INIT_IDLE;
    }

    // StackObjectPool takes (factory, maxIdle, initIdleCapacity). The last argument sizes the idle
    // stack. Connections are made by makeObject on demand, when a borrow finds none idle.
    _pool = new StackObjectPool(new ActiveMQConnectionObjectFactory(factory),
                                maxIdle, initIdle);
  }

  /**
   *  Close pool and all underlying connections
   */
  public void shutdown() throws MessageQueueException
  {
    try
    {
      // Closing the pool destroys the idle connections, which closes them.
      _pool.close();
    }
    catch(Exception e)
    {
      throw new MessageQueueException("Couldn't shut down connection pool.", e);
    }
  }

  /**
   *  Retrieve a Connection from the pool
   */
  public Connection get() throws MessageQueueException
  {
    try
    {
      // Borrowing starts the connection through activateObject. A failure to create or start it
      // comes back as MessageQueueException.
      return (Connection)_pool.borrowObject();
    }
    catch(Exception e)
    {
      throw new MessageQueueException(
          "Couldn't get a connection from the pool.", e);
    }
  }

  /**
   *  Return a Connection to the pool
   */
  public void release(Connection con) throws MessageQueueException
  {
    try
    {
      // Returning stops the connection through passivateObject. Once maxIdle connections are idle,
      // the pool closes one instead of keeping it.
      _pool.returnObject(con);
    }
    catch(Exception e)
    {
      throw new MessageQueueException("Couldn't return connection to the pool",
                                      e);
    }
  }

  /**
   *
   * Internal ObjectFactory for Pool
   */
  private static class ActiveMQConnectionObjectFactory extends BasePoolableObjectFactory
  {
    private ActiveMQConnectionFactory _factory;

    public ActiveMQConnectionObjectFactory(ActiveMQConnectionFactory factory)
    {
      _factory = factory;
    }

    @Override
    public Object makeObject() throws Exception
    {
      return _factory.createConnection();
    }

    @Override
    public void destroyObject(Object obj) throws Exception
    {
      Connection c = (Connection)obj;
      c.close();
    }

    @Override
    public void activateObject(Object obj) throws Exception
    {
      // Started on borrow so sessions on this connection can receive messages.
      Connection c = (Connection)obj;
      c.start();
    }

    @Override
    public void passivateObject(Object obj) throws Exception
    {
      Connection c = (Connection)obj;
      // Stopped on return so an idle pooled connection delivers nothing.
      c.stop();
    }
  }
}
