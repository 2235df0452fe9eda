/*
 * Wraps one named ehcache region behind typed get, put and remove calls, and creates the region on
 * first use. Each instance holds one CacheManager, built at most once from a configuration named
 * "CacheEhImpl". Every operation goes through getNativeCache. If the region is not there yet, it
 * is registered through the CacheEhService, using injected properties or, failing those, the
 * getCacheProperties hook, and cacheAdded then runs. Every put variant funnels into putInternal.
 */
package blackboard.persist.dao.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import blackboard.persist.CacheEh;
import blackboard.persist.CacheProperties;
import blackboard.persist.cache.CacheEhService;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.Configuration;

/**
 * Abstract base class for caches backed by a native ehcache.
 *
 *
 *
 * @param <K> the type of keys held by the cache
 * @param <V> the type of values held by the cache
 */
public abstract class AbstractNativeEhCache<K, V> {


  private final CacheEhService _cacheService;

  private final String _cacheName;

  private final Configuration _config;

  private final Optional<CacheProperties> _cacheProperties;

  /**
   * Memoising means CacheManager.create runs once per instance, on the first getNativeCache call
   * rather than in the constructor.
   */
  private final Supplier<CacheManager> _cacheManagerSupplier = Suppliers
      .memoize(new Supplier<CacheManager>() {

        @Override
        public CacheManager get() {
          return CacheManager.create(_config);
        }
      });

  protected AbstractNativeEhCache(final String cacheName,
      final CacheEhService cacheService,
      final Optional<CacheProperties> cacheProperties) {

    _cacheName = checkNotNull(cacheName);
    _cacheService = checkNotNull(cacheService);
    _cacheProperties = checkNotNull(cacheProperties);
    _config = new Configuration();
    _config.setName("CacheEhImpl");

  }

  /**
   * The first lookup runs without a lock. The second, under the instance lock, stops two threads
   * from both registering the region. If the manager still returns null after addCache,
   * checkNotNull throws, and cacheAdded is not called.
   */
  protected final Cache getNativeCache() {
    final CacheManager manager = _cacheManagerSupplier.get();
    Cache cache = manager.getCache(_cacheName);
    if(null == cache) {

      // This is a double-checked lock.
      synchronized(this) {
        cache = manager.getCache(_cacheName);
        if (null == cache) {
          final CacheEh cacheEh = _cacheService.getCache();
          // Injected properties take precedence. Without them the overridable hook is used, and by
          // default it returns new CacheProperties(cacheName).
          final CacheProperties cacheProperties = (_cacheProperties.isPresent()) ? _cacheProperties.get() : getCacheProperties(_cacheName);
          cacheEh.addCache(_cacheName, cacheProperties);

          cache = checkNotNull(manager.getCache(_cacheName),
              "The cache manager returned null for a newly added cache");
          cacheAdded(cache);
        }
      }

    }
    return cache;

  }

  /** Hook to do additional initialization once the cache is added */
  protected void cacheAdded(Cache cache){
    // Default does nothing
  }

  /**
   * Subclasses that wish to configure their own caches can provide an implementation for this
   * method.
   *
   * @param cacheName The name of the cache to create
   * @return A properties instance that defines the configuration of the cache.
   */
  protected CacheProperties getCacheProperties(final String cacheName) {
    return new CacheProperties(cacheName);

  }

  public final String getCacheName() {
    // Reading the name forces the region to be created if it does not exist yet.
    return getNativeCache().getName();
  }

  public final void put(final K key, final V value) {
    put(key, value, false);
  }

  /**
   * With eternal true, the element is marked eternal before it is stored.
   */
  public final void put(final K key, final V value, final boolean eternal) {
    putInternal(key, value, false, false, eternal);
  }

  public final void putQuiet(final K key, final V value) {
    putQuiet(key, value, false);
  }

  public final void putQuiet(final K key, final V value, final boolean eternal) {
    putInternal(key, value, false, true, eternal);
  }

  public final void putIfAbsent(final K key, final V value) {
    putIfAbsent(key, value, false);
  }

  public final void putIfAbsent(final K key, final V value, final boolean eternal) {
    putInternal(key, value, true, false, eternal);
  }

  /**
   * A null key or value throws NullPointerException. Passing both onlyIfAbsent and quiet throws
   * IllegalArgumentException, though the public callers never do: put passes (false, false),
   * putQuiet (false, true) and putIfAbsent (true, false).
   */
  private void putInternal(final K key, final V value, final boolean onlyIfAbsent,
      final boolean quiet, final boolean eternal) {
    checkNotNull(key);
    checkNotNull(value);
    checkArgument(!onlyIfAbsent || !quiet, "onlyIfAbsent and quiet are mutually exclusive");

    final Element element = new Element(key, value);
    if (eternal) {
      element.setEternal(true);
    }
    final Cache cache = getNativeCache();
    if (onlyIfAbsent) {
      cache.putIfAbsent(element);
    } else {
      if (quiet) {
        cache.putQuiet(element);
      } else {
        cache.put(element);
      }
    }
    // This check runs only when assertions are enabled. With putIfAbsent on an existing key the
    // old element stays, so the check still passes.
    assert cache.get(key) != null : "The key just put did not return an element: " + key;
  }

  public final Optional<V> get(final K key) {
    checkNotNull(key);

    final Element element = getNativeCache().get(key);
    // A missing element and an element whose stored value is null both give absent. The value is
    // cast to V without checking.
    return element == null ? Optional.<V>absent() : Optional.fromNullable((V) element.getObjectValue());
  }

  public final void remove(final K key) {
    checkNotNull(key);
    final Cache cache = getNativeCache();
    cache.remove(key);
    assert cache.get(key) == null;
  }

  public List<K> getKeys(){
    return getNativeCache().getKeys();
  }

  public final void removeAll() {
    getNativeCache().removeAll();
  }

  /**
   * These lock helpers act on a single key. Each acquire must be matched by a release on the same
   * key, or other callers needing that key's lock will block.
   */
  protected final void acquireReadLock(final K key) {
    getNativeCache().acquireReadLockOnKey(key);
  }

  protected final void releaseReadLock(final K key) {
    getNativeCache().releaseReadLockOnKey(key);
  }

  protected final void acquireWriteLock(final K key) {
    getNativeCache().acquireWriteLockOnKey(key);
  }

  protected final void releaseWriteLock(final K key) {
    getNativeCache().releaseWriteLockOnKey(key);
  }



}
