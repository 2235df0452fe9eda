package blackboard.db.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * Proxy around a pooled connection handed out by a {@link SafetyNetConnectionPool}. Closing the
 * proxy does not close the pooled connection; it only marks the proxy closed, so a connection
 * closed by mistake still goes back to the pool on release.
 */
public class SafetyNetConnection implements InvocationHandler
{
  private final Connection _connection;
  private boolean _closed = false;

  private SafetyNetConnection(Connection connection)
  {
    _connection = connection;
  }

  /**
   * The proxy implements Connection only, so casting it to a driver-specific connection type
   * fails.
   */
  public static Connection wrap(Connection con)
  {
    return (Connection) Proxy.newProxyInstance(SafetyNetConnection.class.getClassLoader(),
                                               new Class<?>[] { Connection.class },
                                               new SafetyNetConnection(con));
  }

  /**
   * @return the pooled connection behind a safety-net proxy, or null if the connection is not
   *         such a proxy.
   */
  public static Connection unwrap(Connection con)
  {
    // Null, plain connections and proxies with another handler all give null.
    if (con != null && Proxy.isProxyClass(con.getClass()))
    {
      InvocationHandler handler = Proxy.getInvocationHandler(con);
      if (handler instanceof SafetyNetConnection)
      {
        return ((SafetyNetConnection) handler)._connection;
      }
    }
    return null;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    // Only the no-argument close is caught; the pooled connection stays open for the pool to
    // reuse.
    if ("close".equals(name) && method.getParameterTypes().length == 0)
    {
      _closed = true;
      return null;
    }
    if ("isClosed".equals(name) && method.getParameterTypes().length == 0)
    {
      // True after the proxy's close even though the pooled connection is still open.
      return _closed || _connection.isClosed();
    }
    if ("equals".equals(name) && args != null && args.length == 1)
    {
      // Identity of the proxy: two proxies over the same pooled connection are not equal.
      return proxy == args[0];
    }
    if ("hashCode".equals(name) && method.getParameterTypes().length == 0)
    {
      // Matches the identity equals above.
      return System.identityHashCode(proxy);
    }
    try
    {
      return method.invoke(_connection, args);
    }
    catch (InvocationTargetException e)
    {
      // Rethrows the driver's own exception, such as SQLException, instead of the reflection
      // wrapper.
      throw e.getCause();
    }
  }
}
