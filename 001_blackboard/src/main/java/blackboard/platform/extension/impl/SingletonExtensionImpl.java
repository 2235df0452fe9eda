/*
 * Wraps another extension definition so that it is served as one shared instance. Descriptive
 * calls go straight to the delegate, and isSingleton reports true. newInstance reads a Guava
 * loading cache that has a single key, so the delegate's newInstance runs on the first request and
 * its result is reused after that. invalidate marks the wrapper unusable, empties the cache and
 * clears the target of this id's proxy handler in ExtensionProxyFactory, so both new requests and
 * existing proxies fail rather than reach the old object.
 */
package blackboard.platform.extension.impl;

import blackboard.platform.extension.ExtensionInstantiationException;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.Module;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.util.ExceptionUtil;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Properties;
import java.util.concurrent.ExecutionException;

/**
 * Adds singleton capabilities for an ExtensionDefinition via Guava cache.
 */
public class SingletonExtensionImpl implements ExtensionDefinition
{
  private final ExtensionDefinition _delegate;
  /**
   * Holds at most one entry, under SINGLETON_KEY. The loader runs only on a miss, so the delegate
   * is asked again only after invalidateAll.
   */
  private final LoadingCache<String, Object> _singletonCache;
  // This val is used as the (only) key here as each singleton has its own
  // cache instance.
  private final String SINGLETON_KEY = "singleton.key";

  /**
   * Set only by invalidate and never reset, so an invalidated wrapper refuses every later request.
   */
  private boolean _invalid;
  
  public SingletonExtensionImpl(ExtensionDefinition delegate)
  {
    _delegate = delegate;
    _singletonCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Object>() {

      @Override
      public Object load(String key)
      {
        try
        {
          // A throwable from the delegate is wrapped in ExtensionInstantiationException. That type
          // is unchecked, which is why load can throw it without a throws clause.
          return _delegate.newInstance();
        }
        catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          throw new ExtensionInstantiationException(t);
        }

      }
      
    });
  }
  
  public ExtensionPoint getExtensionPoint()
  {
    return _delegate.getExtensionPoint();
  }

  public String getExtensionPointIdentifier()
  {
    return _delegate.getExtensionPointIdentifier();
  }

  public Module getModule()
  {
    return _delegate.getModule();
  }

  public String getModuleIdentifier()
  {
    return _delegate.getModuleIdentifier();
  }

  public String getUniqueIdentifier()
  {
    return _delegate.getUniqueIdentifier();
  }

  public Properties getProperties()
  {
    return _delegate.getProperties();
  }

  public Object newInstance() throws ExtensionInstantiationException
  {
    // Checked before the cache, because invalidateAll leaves the cache empty and a plain get would
    // otherwise quietly load a new singleton.
    if (_invalid)
    {
      String msg = "This extension is invalid. Please ensure that your code is not holding extension references longer than necessary."; //$NON-NLS-1$
      throw new ExtensionInstantiationException(msg);
    }
    try
    {
      return _singletonCache.get(SINGLETON_KEY);
    }
    catch (ExecutionException e)
    {
      throw new ExtensionInstantiationException(e);
    }
  }

  public boolean isFromPlugin()
  {
    return _delegate.isFromPlugin();
  }

  public ExtensionSourceInfo getSourceInfo()
  {
    return _delegate.getSourceInfo();
  }

  public boolean isSingleton()
  {
    return true;
  }

  public ExtensionSource getSource()
  {
    return _delegate.getSource();
  }

  public ExtensionImplTemplate getTemplate()
  {
    return _delegate.getTemplate();
  }

  public void invalidate()
  {
    // The order matters: the flag goes up first, then the cached instance is dropped, then the
    // proxy handler's target is set to null. After that, a call through any proxy obtained earlier
    // throws IllegalStateException.
    synchronized (this)
    {
      _invalid = true;
      // clear the cache, so it will not hold on to any references to singletons
      _singletonCache.invalidateAll();
      ExtensionProxyFactory.invalidateSingleton(getUniqueIdentifier());
    }
  }
}
