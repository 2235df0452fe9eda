/*
 * Caches Identifiable objects for one plugin, keeping each cache apart by a name built from the
 * vendor id, the handle and the cached class. Subclasses pass in the type, vendor and handle, and
 * may add lookup keys through the getKeys(Object) hook. Single-object lookups return null for a
 * hit whose runtime class is not the cache type or a subtype of it, and list lookups are not
 * supported. Settings are the base settings with a classpath properties file loaded over them, and
 * flushCaches drops every Ehcache region whose name starts with a plugin's prefix.
 */
package blackboard.platform.plugin;

import blackboard.data.Identifiable;
import blackboard.persist.AbstractObjectCache;
import blackboard.persist.CacheEh;
import blackboard.persist.CacheProperties;
import blackboard.persist.Id;
import blackboard.persist.cache.CacheEhService;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public abstract class PluginObjectCache<T extends Identifiable> extends AbstractObjectCache<T>
{
  private final Class<T> _cacheType;
  private final String _vendorId;
  private final String _handle;

  protected PluginObjectCache(Class<T> cacheType, String vendorId, String handle)
  {
    _cacheType = cacheType;
    _vendorId = vendorId;
    _handle = handle;
  }

  @Override
  protected CacheProperties getCacheProperties(String cacheName)
  {
    // The cacheName argument is ignored: the properties are always named after the cached class.
    return new PluginCacheProperties(getPluginCacheName());
  }

  @Override
  protected final String getCacheName()
  {
    // For example, vendor "vx", handle "tools" and type com.x.Item give
    // "plugin.vx_tools.com.x.Item", which begins with the prefix that flushCaches matches.
    return getPluginCachePrefix(_vendorId, _handle) + "." + getPluginCacheName();
  }

  @Override
  public T getById(Id id)
  {
    // A hit of an incompatible class comes back as null, so callers treat it as a miss instead of
    // failing on a cast.
    return filterUnassignableResults(super.getById(id));
  }

  @Override
  protected T getByKey(String key, String prefix)
  {
    return filterUnassignableResults(super.getByKey(key, prefix));
  }

  @Override
  protected List<T> getList(String key)
  {
    // Any list lookup on a plugin cache throws, so subclasses must look objects up only by id or
    // by key.
    throw new IllegalStateException("Method not implemented for PluginObjectCache");
  }

  @Override
  protected final List<String> getKeys(T t)
  {
    // The (Object) cast selects the overridable overload instead of recursing into this final
    // method; a null result means the subclass adds no extra keys.
    List<String> keys = super.getKeys(t);
    List<String> pluginKeys = getKeys((Object) t);
    if (null != pluginKeys)
    {
      keys.addAll(pluginKeys);
    }

    return keys;
  }

  /**
   * Default hook that adds no keys. Override it to return extra lookup keys for an object.
   */
  protected List<String> getKeys(Object t)
  {
    return null;
  }

  private T filterUnassignableResults(T t)
  {
    // Both a null entry and an entry that is not an instance of the cache type give null.
    if (null != t && _cacheType.isAssignableFrom(t.getClass()))
    {
      return t;
    }

    return null;
  }

  private String getPluginCacheName()
  {
    return _cacheType.getName();
  }

  private static String getPluginCachePrefix(String vendorId, String handle)
  {
    return "plugin." + vendorId + "_" + handle;
  }

  protected static void flushCaches(String vendorId, String handle)
  {
    // Removes every region for this vendor and handle at once, whatever class each one caches.
    CacheEh ehCache = CacheEhService.Factory.getInstance().getCache();
    String prefix = getPluginCachePrefix(vendorId, handle);
    for (String cacheName : ehCache.getCacheNames())
    {
      if (cacheName.startsWith(prefix))
      {
        ehCache.removeCache(cacheName);
      }
    }
  }

  /**
   * The leading slash makes getResourceAsStream search from the classpath root. The lookup uses
   * the concrete subclass's class, so the file is found through that class's loader.
   */
  protected String getSettingsFileName()
  {
    return "/plugin-cache-settings.properties";
  }

  private class PluginCacheProperties extends CacheProperties
  {

    public PluginCacheProperties(String name)
    {
      super(name);
    }

    @Override
    protected Properties loadCacheSettings()
    {
      try
      {
        Properties props = super.loadCacheSettings();
        Class<?> clazz = PluginObjectCache.this.getClass();

        InputStream iStream = clazz.getResourceAsStream(PluginObjectCache.this.getSettingsFileName());

        // A missing file only logs a warning and keeps the base settings. Any exception instead
        // makes the method return null.
        if (null == iStream)
        {
          String msg = "Cannot find " + PluginObjectCache.this.getSettingsFileName() + " for " + clazz.getCanonicalName();
          LogServiceFactory.getInstance().logWarning(msg);
        }
        else
        {
          props.load(iStream);
        }

        return props;
      }
      catch (Exception e)
      {
        Log log = LogServiceFactory.getInstance().getDefaultLog();
        log.logError("Unable to read cache settings for " + getClass(), e);
        return null;
      }
    }
  }
}
