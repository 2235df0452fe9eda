package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.plugin.PlugInUtilEx;
import blackboard.util.ThreadUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Wraps extension targets in dynamic proxies of the extension point's interface. Singleton
 * extensions share one invocation handler per unique identifier, so every proxy handed out for
 * that identifier sees later target changes and invalidation.
 */
public class ExtensionProxyFactory
{
  private static Map<String, ExtensionInvocationHandler> SINGLETON_HANDLER_CACHE = Collections.synchronizedMap(new HashMap<String, ExtensionInvocationHandler>());
  /**
   * Locks are created once per unique identifier and never removed. Lock lookups and creation are
   * synchronized on this map.
   */
  private static Map<String, ReadWriteLock> SINGLETON_LOCKS = new HashMap<String, ReadWriteLock>();

  /**
   * Returns null if no singleton with this identifier has gone through getInstance, so callers
   * must only use the result where such a call is guaranteed.
   */
  private static ReadWriteLock getLock(String uid)
  {
    synchronized (SINGLETON_LOCKS)
    {
      return SINGLETON_LOCKS.get(uid);
    }
  }

  /**
   * The check and the insert run under the map's monitor, so two threads asking for the same new
   * identifier get the same lock instead of two.
   */
  private static ReadWriteLock createLock(String uid)
  {
    synchronized (SINGLETON_LOCKS)
    {
      ReadWriteLock lock = SINGLETON_LOCKS.get(uid);
      if (lock == null)
      {
        lock = new ReentrantReadWriteLock();
        SINGLETON_LOCKS.put(uid, lock);
      }
      return lock;
    }
  }

  /**
   * Creates a proxy for the given target that implements the extension point's type.
   * Calls through the proxy run with the extension's plug-in and class loader as context.
   * 
   * @param target
   *          the object calls are delegated to
   * @param ext
   *          the extension to create a reference to
   * @return the new proxy.
   * @throws IllegalArgumentException
   *           if the proxy cannot be created
   */
  @SuppressWarnings("unchecked")
  public static final <T> T getInstance(final Object target, final Extension ext) throws IllegalArgumentException
  {
    ExtensionPoint extensionPoint = ext.getExtensionPoint();
    final Class<?> pointType = extensionPoint.getExtensionType();
    // make sure we use the classloader from the extension type.
    final ClassLoader pointClassLoader = pointType.getClassLoader();
    try
    {
      // Creates the handler and proxy with the extension type's loader as the context loader. Any
      // exception, including one from the handler constructor, becomes an
      // IllegalArgumentException.
      return (T)ThreadUtil.callWithContextClassLoader(new Callable<Object>()
      {
        public Object call() throws Exception
        {
          ExtensionInvocationHandler handler = null;
          // if singleton, get from cache and update it
          if (ext.isSingleton())
          {
            // The write lock keeps invoke from reading a half-updated handler while the target and
            // extension are replaced.
            ReadWriteLock lock = createLock(ext.getUniqueIdentifier());
            try
            {
              // ensure proxy can be used after exception by wrapping in try-finally
              lock.writeLock().lock();
              handler = SINGLETON_HANDLER_CACHE.get(ext.getUniqueIdentifier());
              // if singleton handler not initialised yet, then create new one
              // and put it in the cache
              if (handler == null)
              {
                handler = new ExtensionInvocationHandler(target, ext);
                SINGLETON_HANDLER_CACHE.put(ext.getUniqueIdentifier(), handler);
              }
              else
              {
                // update ext and target as these may have changed 
                handler.setExtension(ext);
                handler.setTarget(target);
              }
            }
            finally
            {
              lock.writeLock().unlock();
            }
              
          }
          else
          {
            handler = new ExtensionInvocationHandler(target, ext);
          }
          // The proxy implements only the extension point type, so casting it to the concrete
          // target class fails; use getUnwrappedInstance instead.
          return Proxy.newProxyInstance(pointClassLoader, new Class[] { pointType }, handler);
        }
      }, pointClassLoader);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e);
    }
  }


  /**
   * Invalidates a singleton - the next request will create a new one.  It sets the target
   * on the singleton invoker to <null> instead of removing it from the cache.
   * @param uid the unique identifier of the singleton extension
   */
  public static void invalidateSingleton(String uid)
  {
    // A handler exists only if getInstance created it, and getInstance also created the lock, so
    // getLock cannot return null here.
    ExtensionInvocationHandler handler = SINGLETON_HANDLER_CACHE.get(uid);
    if (handler != null)
    {
      ReadWriteLock lock = getLock(uid);
      try
      {
        // ensure proxy can be used after exception by wrapping in try-finally
        lock.writeLock().lock();
        // set invalid by setting target to <null>, dropping the reference to the object.
        handler.setTarget(null);
      }
      finally
      {
        lock.writeLock().unlock();
      }
    }
  }
  
  /**
   * Throws if the argument is not a proxy built by this factory. Returns null after the singleton
   * has been invalidated.
   */
  public static Object getUnwrappedInstance(Object proxyObject)
  {
    return ((ExtensionInvocationHandler)Proxy.getInvocationHandler(proxyObject)).getTarget();
  }
  private final static class ExtensionInvocationHandler implements InvocationHandler
  {
    
    public ExtensionInvocationHandler(Object target, Extension extension)
    {
      setExtension(extension);
      setTarget(target);
    }
    
    private Extension  _extension;
    private Object     _target;

    private Object getTarget()
    {
      return _target;
    }

    private void setTarget(Object target)
    {
      _target = target;
    }
    
    private void setExtension(Extension ext)
    {
      _extension = ext;
    }

    // Delegates the call to the target in the context of the extension's plug-in.
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
    {
      // For non-singletons the lock may be null, but it is only used when isSingleton is true.
      ReadWriteLock lock = getLock(_extension.getUniqueIdentifier());
      try
      {
        if (_extension.isSingleton())
        {
          // we are reading the target in the invocation - just put in a read lock
          lock.readLock().lock();
        }
        // A null target means invalidateSingleton ran. Callers must fetch a new instance rather
        // than keep the proxy.
        if (_target == null)
        {
          String msg = "The extension target is invalid.  Please get a new instance of the extension from the extension framework.";
          throw new IllegalStateException(msg);
        }
        // The target runs with its own plug-in as the current plug-in and its own class loader as
        // the context loader.
        return PlugInUtilEx.callWithCurrentPlugInAndContextClassLoader(new Callable<Object>()
        {
          public Object call() throws Exception
          {
            return method.invoke(_target, args);
          }
        }, _extension.getSourceInfo().getVendorId(), _extension.getSourceInfo().getHandle(), _target.getClass()
            .getClassLoader());
      }
      catch (InvocationTargetException err)
      {
        // rethrow original exception
        throw err.getTargetException();
      }
      finally
      {
        if (_extension.isSingleton())
        {
          lock.readLock().unlock();
        }
      }
    }
  }
}
